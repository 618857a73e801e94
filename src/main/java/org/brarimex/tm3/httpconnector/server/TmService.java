package org.brarimex.tm3.httpconnector.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.commonlayer.util.ConnectionString.ConnectionStringContext;
import org.brarimex.tm3.httpconnector.servlet.impl.TmgrBlacklistServlet;
import org.brarimex.tm3.httpconnector.servlet.impl.TmgrGlossaryServlet;
import org.brarimex.tm3.httpconnector.servlet.impl.TmsServlet;
import org.brarimex.tm3.solr.SolrConnectorProvider;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.servlet.AddTermServlet;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.servlet.BatchSearchSegmentTermsServlet;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.servlet.ConcordanceSearchServlet;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.servlet.ConnectServlet;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.servlet.DisconnectServlet;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.servlet.SearchSegmentBlacklistTermsServlet;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.servlet.SearchSegmentTermsServlet;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.ResourceLocator;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;

/**
 * The HTTP TM service: Jetty on 127.0.0.1 serving the repositories under a root folder. Settings
 * (a properties file, the only argument): {@code port}, {@code root} (repository folder),
 * {@code user}, {@code password} (the credentials every key must carry) and {@code path} (the
 * service path of the connection strings, default "/tm"); {@code create} lists repositories to
 * create when missing, as blank-separated {@code <project>/<name>:<source>:<target>} (a name
 * "glossary" or "blacklist" makes that kind, any other a TM). Connection strings then read
 * {@code tm://127.0.0.1:<port><path>?tm=<project>/<tm>&usr=<user>&pwd=<password>}.
 */
public class TmService {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            usage(null);
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        } catch (IOException e) {
            usage("Cannot read the settings file: " + e.getMessage());
        }
        for (String name : new String[] { "port", "root", "user", "password" }) {
            if (settings.getProperty(name) == null) {
                usage("Setting " + name + " is missing.");
            }
        }
        try {
            Integer.parseInt(settings.getProperty("port"));
        } catch (NumberFormatException e) {
            usage("Setting port must be a number, not " + settings.getProperty("port") + ".");
        }
        start(settings).join();
    }

    private static void usage(String error) {
        if (error != null) {
            System.err.println(error);
        }
        System.err.println("Usage: TmService <settings.properties> (port, root, user, password; optional path, create)");
        System.exit(1);
    }

    /**
     * Binds the operations factories under the context attributes the servlets read, and maps the
     * servlets at the paths the clients call: {@code <path>/v2/tm}, {@code /v2/glossary},
     * {@code /v2/blacklist}, the legacy {@code <path>/service/*} (the form protocol, and the Solr
     * requests of the legacy TM connectors), and the term-manager servlets at
     * {@code <path>/glossary/connect} and the other paths of their ResourceLocator. Port 0 takes a
     * free port.
     */
    public static Server start(Properties settings) throws Exception {
        File root = new File(settings.getProperty("root"));
        for (String item : StringUtils.split(settings.getProperty("create", ""))) {
            String[] parts = item.split(":");
            File dir = new File(root, parts[0]);
            if (!dir.exists()) {
                new SolrConnectorProvider().createLocalRepositoryManager().createRepository(dir.getName(),
                        "file://" + dir.getAbsolutePath(), Locale.makeLocale(parts[1]), Locale.makeLocale(parts[2]),
                        dir.getName().equals(RepositoryOperationsFactory.GLOSSARY) ? SolrServerType.LOCAL_GLOSSARY
                                : dir.getName().equals(RepositoryOperationsFactory.BLACKLIST)
                                        ? SolrServerType.LOCAL_BLACKLIST : SolrServerType.LOCAL_TM,
                        false, null);
            }
        }
        RepositoryOperationsFactory factory = new RepositoryOperationsFactory(root, settings.getProperty("user"),
                settings.getProperty("password"));
        ServletContextHandler context = new ServletContextHandler(settings.getProperty("path", "/tm"));
        context.setAttribute(ConnectionStringContext.TM.get(false), factory);
        context.setAttribute(ConnectionStringContext.GLOSSARY.get(false), factory);
        context.setAttribute(ConnectionStringContext.BLACKLIST.get(false), factory.blacklist());
        context.addFilter(TmService::drain, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(TmsServlet.class, ConnectionStringContext.TM.get(false));
        context.addServlet(TmgrGlossaryServlet.class, ConnectionStringContext.GLOSSARY.get(false));
        context.addServlet(TmgrBlacklistServlet.class, ConnectionStringContext.BLACKLIST.get(false));
        context.addServlet(LegacySolrServlet.class, ConnectionStringContext.TM.get(true) + "/*");
        String glossary = ResourceLocator.GLOSSARY_SERVER.getValue();
        context.setAttribute(glossary, new RepositoryGlossaryServer(factory));
        Map.of(ConnectServlet.class, ResourceLocator.CONNECT, DisconnectServlet.class, ResourceLocator.DISCONNECT,
                AddTermServlet.class, ResourceLocator.ADD_TERM, SearchSegmentTermsServlet.class,
                ResourceLocator.SEARCH_SEGMENT_TERMS, BatchSearchSegmentTermsServlet.class,
                ResourceLocator.BATCH_SEGMENT_TERMS_SEARCH, ConcordanceSearchServlet.class,
                ResourceLocator.CONCORDANCE_SEARCH, SearchSegmentBlacklistTermsServlet.class,
                ResourceLocator.SEARCH_SEGMENT_BLACKLIST_TERMS)
                .forEach((servlet, path) -> context.addServlet(servlet, glossary + path.getValue()));
        Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("port"))));
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * The servlets stop reading at the end of the JSON value or form. The rest of the body (the
     * last chunk) is read here, as Jetty closes a connection whose request body was left unread,
     * and a client reusing it would then fail.
     */
    private static void drain(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        chain.doFilter(request, response);
        try {
            request.getInputStream().transferTo(OutputStream.nullOutputStream());
        } catch (IllegalStateException e) {
            request.getReader().transferTo(Writer.nullWriter());
        }
    }
}
