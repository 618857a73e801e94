/*
 * Builds and tears down repository providers for the translation checks: blacklists, glossaries
 * and spell checkers, from local files, GL server URLs, term manager URLs, Hunspell dictionaries
 * or the Microsoft Office checker. A local file is first given a fresh Solr index directory named
 * after the file. Its terms are imported through a short-lived connector, and only then is the
 * returned provider connected. The dispose methods disconnect a provider and delete the same index
 * directory, so they must get the same filename that was used at creation. Checked exceptions are
 * rethrown as RuntimeException.
 */
package org.brarimex.tm3.transcheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.encoding.CharsetPrinter;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.blacklist.IBlacklistConnector;
import org.brarimex.tm3.api.blacklist.IBlacklistImporter;
import org.brarimex.tm3.api.blacklist.IBlacklistReader;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossaryImporter;
import org.brarimex.tm3.api.glossary.IGlossaryReader;
import org.brarimex.tm3.commonlayer.AbstractRepositoriesProvider;
import org.brarimex.tm3.commonlayer.BlacklistRepositoriesProvider;
import org.brarimex.tm3.commonlayer.ConnectorProvider;
import org.brarimex.tm3.commonlayer.GlossaryRepositoriesProvider;
import org.brarimex.tm3.commonlayer.SpellCheckRepositoriesProvider;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.gltm.GLGlossaryConnectionInfo;
import org.brarimex.tm3.gltm.GLGlossaryConnector;
import org.brarimex.tm3.httpconnector.HttpConnectorProvider;
import org.brarimex.tm3.httpconnector.tmgr.TmgrBlacklistHttpConnectionInfo;
import org.brarimex.tm3.httpconnector.tmgr.TmgrGlossaryHttpConnectionInfo;
import org.brarimex.tm3.solr.LocalSolrRepositoryManager;
import org.brarimex.tm3.solr.SolrConnectorProvider;
import org.brarimex.tm3.solr.blacklist.model.BlacklistUrlProtocol;
import org.brarimex.tm3.solr.blacklist.model.LocalSolrBlacklistConnectionInfo;
import org.brarimex.tm3.solr.blacklist.wf.WfImportReader;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.GlossaryUrlProtocol;
import org.brarimex.tm3.solr.glossary.info.LocalSolrGlossaryConnectionInfo;
import org.brarimex.tm3.spellcheck.DefaultSpellCheckConnectorProvider;
import org.brarimex.tm3.spellcheck.msoffice.MsOfficeSpellCheckConnectionInfo;
import org.brarimex.tm3.transcheck.spellcheck.HunspellConnector;

public class RepositoryProviderHelper {

    /**
     * Suffix that turns a source file path into its index directory: the local protocol prefix,
     * then the path, then this suffix. For "data/terms.txt" the directory part is
     * "data/terms.txt.index". Create and dispose methods rebuild this string independently, so
     * both must keep the same form.
     */
    private static final String INDEXDIR = ".index";

    /**
     * One static instance shared by every createHunspellSpellcheckProvider call.
     */
    private static final HunspellConnector _hunspellConnector = new HunspellConnector();

    /**
     * Recreates a local Solr blacklist index for the file, imports the file into it, and returns a
     * connected provider over that single repository. The caller must pass the same filename to
     * disposeBlacklist to remove the index.
     */
    public static BlacklistRepositoriesProvider createBlacklistProvider(
            String filename,
            Locale sourceLocale,
            Locale targetLocale) {

        try {

            SolrConnectorProvider provider = new SolrConnectorProvider();
            String instanceDir = BlacklistUrlProtocol.LOCAL.getProtocol() + filename + INDEXDIR;

            LocalSolrRepositoryManager manager = provider.createLocalRepositoryManager();
            // Deletes any index left under the same directory before creating the repository, so
            // the import starts from an empty index rather than adding to old terms.
            manager.deleteByDirectory(instanceDir, true);
            // The repository name is the file name without its directory, e.g.
            // "/work/lists/bl.txt" gives "bl.txt".
            manager.createRepository(
                    FilenameUtils.getName(filename),
                    instanceDir,
                    sourceLocale,
                    targetLocale,
                    SolrServerType.LOCAL_BLACKLIST,
                    false,
                    null);
            List<IConnectorProvider> blacklistConnectorProviders = new ArrayList<>();
            blacklistConnectorProviders.add(provider);
            ConnectorProvider connectorProvider = new ConnectorProvider(blacklistConnectorProviders);
            LocalSolrBlacklistConnectionInfo connectionInfo = new LocalSolrBlacklistConnectionInfo(instanceDir);
            connectionInfo.setName(FilenameUtils.getName(filename));
            connectionInfo.setSource(sourceLocale);
            connectionInfo.setTarget(targetLocale);

            List<ConnectionInfo> infos = new ArrayList<>();
            infos.add(connectionInfo);
            BlacklistRepositoriesProvider result = new BlacklistRepositoriesProvider(
                    connectorProvider,
                    infos);

            // A separate connector is opened just for the import and closed in finally even when
            // the import throws, so the index is not left connected when the method fails.
            IBlacklistConnector conn = (IBlacklistConnector) connectorProvider.getConnector(connectionInfo);
            try {
                conn.connect();
                importBlacklist(conn.getImporter(), filename);
            } finally {
                conn.disconnect();
            }

            // The provider is connected only after the import has finished and its connector is
            // closed.
            result.connect();
            return result;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each of the three lists may be null or empty. Infos are collected in the order GL server
     * URLs, then term manager URLs, then local files. Local files are first turned into fresh Solr
     * repositories and have their terms imported, and only then is the combined provider
     * connected.
     */
    public static GlossaryRepositoriesProvider createGlossaryProvider(
            List<String> glossaryFiles,
            List<String> glGlossaryUrls,
            List<String> tmGlossaryUrls,
            Locale sourceLocale,
            Locale targetLocale) {

        List<ConnectionInfo> infos = new ArrayList<>();
        infos.addAll(prepareGLGLossaryConnInfos(glGlossaryUrls, sourceLocale, targetLocale));
        infos.addAll(prepareTmgrGlossaryConnInfos(tmGlossaryUrls, sourceLocale, targetLocale));

        SolrConnectorProvider solrProvider = new SolrConnectorProvider();
        Map<String, ConnectionInfo> connInfosForImport = prepareLocalConnectionInfos(
                glossaryFiles,
                sourceLocale,
                targetLocale,
                solrProvider);
        // The local infos come from a HashMap, so their order does not follow glossaryFiles. A
        // file listed twice has its repository recreated twice but leaves a single info.
        infos.addAll(connInfosForImport.values());

        // The same Solr provider that created the local repositories is put into the connector
        // provider alongside the GL and HTTP providers.
        ConnectorProvider connectorProvider = prepareConnectorProvider(solrProvider);

        // Imports must run before connectRepositoryProvider; each import connects and disconnects
        // its own connector.
        performImportLocalGlossaries(connectorProvider, connInfosForImport);

        return connectRepositoryProvider(infos, connectorProvider);
    }

    /**
     * Delegates to the shared Hunspell connector; no index directory is created here, so there is
     * nothing for the dispose methods to delete.
     */
    public static SpellCheckRepositoriesProvider createHunspellSpellcheckProvider(
            File hunspellDictionariesDirectory,
            Locale locale,
            File unpackedDictionariesDirectory) {

        return _hunspellConnector.createHunspellSpellcheckProvider(
                hunspellDictionariesDirectory,
                locale,
                unpackedDictionariesDirectory);
    }

    /**
     * Only the source locale is set on the connection info; the provider is connected before it is
     * returned.
     */
    public static SpellCheckRepositoriesProvider createMicrosoftSpellcheckProvider(Locale locale) {
        try {
            ArrayList<IConnectorProvider> spellCheckConnectorProviders = new ArrayList<>();
            spellCheckConnectorProviders.add(new DefaultSpellCheckConnectorProvider());
            ConnectorProvider connectorProvider = new ConnectorProvider(spellCheckConnectorProviders);
            ArrayList<ConnectionInfo> infos = new ArrayList<>();
            MsOfficeSpellCheckConnectionInfo info = new MsOfficeSpellCheckConnectionInfo();
            info.setSource(locale);
            infos.add(info);
            SpellCheckRepositoriesProvider result = new SpellCheckRepositoriesProvider(
                    connectorProvider,
                    infos);
            result.connect();
            return result;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds a connected blacklist provider over one term manager URL. The repository name is the
     * project name that the connection info takes from the URL. Only TmException is wrapped; other
     * runtime exceptions pass through unchanged.
     */
    public static BlacklistRepositoriesProvider createTermManagerBlacklistProvider(
            String url,
            Locale sourceLocale,
            Locale targetLocale) {
        try {
            List<IConnectorProvider> glossaryConnectorProviders = new ArrayList<>();
            glossaryConnectorProviders.add(new HttpConnectorProvider());
            ConnectorProvider connectorProvider = new ConnectorProvider(glossaryConnectorProviders);
            TmgrBlacklistHttpConnectionInfo connectionInfo = new TmgrBlacklistHttpConnectionInfo(url);
            connectionInfo.setSource(sourceLocale);
            connectionInfo.setTarget(targetLocale);
            connectionInfo.setName(connectionInfo.getProjectName());

            List<ConnectionInfo> infos = new ArrayList<>();
            infos.add(connectionInfo);
            BlacklistRepositoriesProvider result = new BlacklistRepositoriesProvider(
                    connectorProvider,
                    infos);
            result.connect();
            return result;
        } catch (TmException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Disconnects first and then deletes the index directory built from filename as in
     * createBlacklistProvider. A null provider is allowed, and a null or empty filename skips the
     * deletion, which suits providers made from a URL.
     */
    public static void disposeBlacklist(String filename, BlacklistRepositoriesProvider provider) {
        disposeProvider(provider);
        if (StringUtils.isNotEmpty(filename)) {
            try {
                SolrConnectorProvider sorlProvider = new SolrConnectorProvider();
                String instanceDir = BlacklistUrlProtocol.LOCAL.getProtocol() + filename + INDEXDIR;
                LocalSolrRepositoryManager manager = sorlProvider.createLocalRepositoryManager();
                manager.deleteByDirectory(instanceDir, true);
            } catch (TmException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Disconnects the provider, then deletes the index of every listed file. A null list skips the
     * deletion, and null or empty names inside the list are skipped.
     */
    public static void disposeGlossaries(
            List<String> glossaryFiles,
            GlossaryRepositoriesProvider glossaryProvider) {

        disposeProvider(glossaryProvider);

        if (glossaryFiles != null) {
            glossaryFiles.forEach(filename -> disposeLocalGlossary(filename));
        }
    }

    /**
     * Null-safe, so dispose calls can run even when creation failed before a provider was
     * returned.
     */
    public static void disposeProvider(AbstractRepositoriesProvider<?, ?> provider) {
        if (provider != null) {
            provider.disconnect();
        }
    }

    /**
     * Wraps the only checked failure, from construction or connect, in a RuntimeException.
     */
    private static GlossaryRepositoriesProvider connectRepositoryProvider(
            List<ConnectionInfo> infos,
            ConnectorProvider connectorProvider) {

        try {
            GlossaryRepositoriesProvider result = new GlossaryRepositoriesProvider(connectorProvider, infos);
            result.connect();
            return result;
        } catch (TmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same delete-then-create sequence as for blacklists, but uses the glossary local protocol
     * prefix and the LOCAL_GLOSSARY server type. The info is built only after the repository
     * exists; writing to Wf is turned off on it.
     */
    private static LocalSolrGlossaryConnectionInfo createLocaleGlossaryConnInfo(
            Locale sourceLocale,
            Locale targetLocale,
            SolrConnectorProvider solrProvider,
            String filename) {

        String instanceDir = GlossaryUrlProtocol.LOCAL.getProtocol() + filename + INDEXDIR;

        LocalSolrRepositoryManager manager = solrProvider.createLocalRepositoryManager();
        LocalSolrGlossaryConnectionInfo connectionInfo;
        try {
            manager.deleteByDirectory(instanceDir, true);
            manager.createRepository(
                    FilenameUtils.getName(filename),
                    instanceDir,
                    sourceLocale,
                    targetLocale,
                    SolrServerType.LOCAL_GLOSSARY,
                    false,
                    null);
            connectionInfo = new LocalSolrGlossaryConnectionInfo(instanceDir);
        } catch (TmException e) {
            throw new RuntimeException(e);
        }
        connectionInfo.setName(FilenameUtils.getName(filename));
        connectionInfo.setSource(sourceLocale);
        connectionInfo.setTarget(targetLocale);
        connectionInfo.setWriteToWf(false);
        return connectionInfo;
    }

    /**
     * Rebuilds the directory string exactly as createLocaleGlossaryConnInfo does; any difference
     * would leave the index on disk.
     */
    private static void disposeLocalGlossary(String filename) {
        if (StringUtils.isNotEmpty(filename)) {
            try {
                SolrConnectorProvider solrProvider = new SolrConnectorProvider();
                String instanceDir = GlossaryUrlProtocol.LOCAL.getProtocol() + filename + INDEXDIR;
                LocalSolrRepositoryManager manager = solrProvider.createLocalRepositoryManager();
                manager.deleteByDirectory(instanceDir, true);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * The encoding is guessed from the file before the stream is opened and is handed to the
     * reader. The stream variable stays null if opening fails, and closeQuietly is given that null
     * in finally. Terms are appended to the freshly emptied index.
     */
    private static void importBlacklist(IBlacklistImporter importer, String filename) {
        File file = new File(filename);
        InputStream stream = null;
        try {
            String encoding = new CharsetPrinter().guessEncoding(file);
            stream = new FileInputStream(file);
            IBlacklistReader reader = new WfImportReader(stream, encoding);
            importer.importTerms(reader, UpdateOption.APPEND, null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Uses the bilingual glossary WfImportReader, a different class from the blacklist reader
     * imported at the top. Try-with-resources closes the stream whether or not the import
     * succeeds.
     */
    private static void importGlossary(IGlossaryImporter importer, String filename) {
        File file = new File(filename);
        try (InputStream stream = new FileInputStream(file)) {
            String encoding = new CharsetPrinter().guessEncoding(file);
            IGlossaryReader reader = new org.brarimex.tm3.solr.glossary.bilingual.wf.WfImportReader(
                    stream,
                    encoding);
            importer.importTerms(reader, UpdateOption.APPEND, null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each map key is the original file path to read, and its value is the repository info to
     * import it into. The first failure stops the loop, leaving the remaining glossaries
     * unimported.
     */
    private static void performImportLocalGlossaries(
            ConnectorProvider connectorProvider,
            Map<String, ConnectionInfo> connInfosForImport) {

        for (Map.Entry<String, ConnectionInfo> localGlossaryEntry : connInfosForImport.entrySet()) {
            try {
                IGlossaryConnector conn = (IGlossaryConnector) connectorProvider.getConnector(
                        localGlossaryEntry.getValue());
                try {
                    conn.connect();
                    importGlossary(conn.getImporter(), localGlossaryEntry.getKey());
                } finally {
                    conn.disconnect();
                }
            } catch (TmException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reuses the caller's Solr provider instance, the one on which the local repositories were
     * created, together with new GL and HTTP providers.
     */
    private static ConnectorProvider prepareConnectorProvider(SolrConnectorProvider solrProvider) {
        List<IConnectorProvider> glossaryConnectorProviders = new ArrayList<>();
        glossaryConnectorProviders.add(new GLGlossaryConnector.GLGlossaryConnectorProvider());
        glossaryConnectorProviders.add(new HttpConnectorProvider());
        glossaryConnectorProviders.add(solrProvider);
        return new ConnectorProvider(glossaryConnectorProviders);
    }

    /**
     * Returns an empty list for a null or empty URL list. Each URL is parsed by the connection
     * info constructor, and a parse failure aborts the whole call with a RuntimeException.
     */
    private static List<ConnectionInfo> prepareGLGLossaryConnInfos(
            List<String> glServerGlossaryUrls,
            Locale sourceLocale,
            Locale targetLocale) {

        List<ConnectionInfo> infos = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(glServerGlossaryUrls)) {
            for (String gltmUrl : glServerGlossaryUrls) {
                GLGlossaryConnectionInfo connectionInfo;
                try {
                    connectionInfo = new GLGlossaryConnectionInfo(gltmUrl);
                } catch (TmException e) {
                    throw new RuntimeException(e);
                }
                connectionInfo.setSource(sourceLocale);
                connectionInfo.setTarget(targetLocale);
                // Runs after the source and target locales have been set on the info.
                connectionInfo.createAndSetDisplayName();
                infos.add(connectionInfo);
            }
        }
        return infos;
    }

    /**
     * Creates the repository for each file while building the map, so index directories already
     * exist on disk even if a later file fails. Returns an empty map for a null or empty list.
     */
    private static Map<String, ConnectionInfo> prepareLocalConnectionInfos(
            List<String> glossaryFiles,
            Locale sourceLocale,
            Locale targetLocale,
            SolrConnectorProvider solrProvider) {

        Map<String, ConnectionInfo> connInfosForImport = new HashMap<>();

        if (CollectionUtils.isNotEmpty(glossaryFiles)) {
            glossaryFiles.forEach(filename -> {
                LocalSolrGlossaryConnectionInfo connInfo = createLocaleGlossaryConnInfo(
                        sourceLocale,
                        targetLocale,
                        solrProvider,
                        filename);

                connInfosForImport.put(filename, connInfo);
            });
        }
        return connInfosForImport;
    }

    /**
     * Like the GL variant, but wraps TmURIParseException, and names each info after the project
     * name taken from its URL.
     */
    private static List<ConnectionInfo> prepareTmgrGlossaryConnInfos(
            List<String> termManagerUrls,
            Locale sourceLocale,
            Locale targetLocale) {

        List<ConnectionInfo> infos = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(termManagerUrls)) {
            for (String httpUrl : termManagerUrls) {
                TmgrGlossaryHttpConnectionInfo connectionInfo;

                try {
                    connectionInfo = new TmgrGlossaryHttpConnectionInfo(httpUrl);
                } catch (TmURIParseException e) {
                    throw new RuntimeException(e);
                }
                connectionInfo.setSource(sourceLocale);
                connectionInfo.setTarget(targetLocale);
                connectionInfo.setName(connectionInfo.getProjectName());
                infos.add(connectionInfo);
            }
        }
        return infos;
    }

    /**
     * Private constructor: the class holds only static methods and is never instantiated.
     */
    private RepositoryProviderHelper() {
    }
}
