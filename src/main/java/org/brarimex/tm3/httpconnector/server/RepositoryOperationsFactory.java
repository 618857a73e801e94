package org.brarimex.tm3.httpconnector.server;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.ConnectorProvider;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsExceptionValue;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.resolver.model.TmgrKey;
import org.brarimex.tm3.httpconnector.resolver.model.TmsKey;
import org.brarimex.tm3.httpconnector.servlet.ITmgrBlacklistOperations;
import org.brarimex.tm3.httpconnector.servlet.ITmgrBlacklistOperationsFactory;
import org.brarimex.tm3.httpconnector.servlet.ITmgrGlossaryOperations;
import org.brarimex.tm3.httpconnector.servlet.ITmgrGlossaryOperationsFactory;
import org.brarimex.tm3.httpconnector.servlet.ITmsOperations;
import org.brarimex.tm3.httpconnector.servlet.ITmsOperationsFactory;
import org.brarimex.tm3.solr.SolrConnectorProvider;
import org.brarimex.tm3.solr.blacklist.model.LocalSolrBlacklistConnectionInfo;
import org.brarimex.tm3.solr.glossary.info.LocalSolrGlossaryConnectionInfo;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;

/**
 * Serves the repositories under one root folder: the TM of key project/tm is {@code <root>/<project>/<tm>},
 * the glossary and the blacklist of a project are {@code <root>/<project>/glossary} and
 * {@code <root>/<project>/blacklist}. A key whose user or password differs from the configured ones is
 * refused as AUTHENTICATION, a key naming no repository as AUTHORIZATION. Keys carry a session, so every
 * client connection gets its own operations, connected to its repository, until it disconnects.
 */
public class RepositoryOperationsFactory implements ITmsOperationsFactory, ITmgrGlossaryOperationsFactory {

    public static final String GLOSSARY = "glossary";

    public static final String BLACKLIST = "blacklist";

    private final ConnectorProvider _provider = new ConnectorProvider(
            Collections.singletonList(new SolrConnectorProvider()));

    private final Map<Object, RepositoryOperations> _operations = new ConcurrentHashMap<>();

    private final File _root;

    private final String _user;

    private final String _password;

    public RepositoryOperationsFactory(File root, String user, String password) {
        _root = root;
        _user = user;
        _password = password;
    }

    @Override
    public ITmsOperations getOperations(TmsKey key) throws OperationsException {
        return (ITmsOperations) get(valid(key), key.getUser(), key.getPass(), key.getProject(), key.getTm(),
                LocalSolrTmConnectionInfo::new, TmsOperations::new);
    }

    @Override
    public ITmgrGlossaryOperations getOperations(TmgrKey key) throws OperationsException {
        return (ITmgrGlossaryOperations) get(sessionKey(valid(key), GLOSSARY), key.getUser(), key.getPass(),
                key.getProject(), GLOSSARY, LocalSolrGlossaryConnectionInfo::new, TmgrGlossaryOperations::new);
    }

    /**
     * ITmgrBlacklistOperationsFactory has the same method as the glossary factory with another
     * result, so the blacklist side is a separate object: bind this one for the blacklist servlet.
     */
    public ITmgrBlacklistOperationsFactory blacklist() {
        return key -> (ITmgrBlacklistOperations) get(sessionKey(valid(key), BLACKLIST), key.getUser(), key.getPass(),
                key.getProject(), BLACKLIST, LocalSolrBlacklistConnectionInfo::new, TmgrBlacklistOperations::new);
    }

    void remove(Object key) {
        _operations.remove(key);
    }

    /**
     * The key resolvers give null for a key of the wrong form.
     */
    private static <K> K valid(K key) throws OperationsException {
        if (key == null) {
            throw new OperationsException("Malformed key.", OperationsExceptionValue.AUTHORIZATION);
        }
        return key;
    }

    private static String sessionKey(TmgrKey key, String kind) {
        return kind + '\n' + key.getProject() + '\n' + key.getUser() + '\n' + key.getSession();
    }

    private synchronized RepositoryOperations get(Object key, String user, String password, String project, String name,
            InfoMaker infoMaker, OperationsMaker maker) throws OperationsException {
        if (!_user.equals(user) || !_password.equals(password)) {
            throw new OperationsException("Unknown user or wrong password.", OperationsExceptionValue.AUTHENTICATION);
        }
        RepositoryOperations ops = _operations.get(key);
        if (ops != null) {
            return ops;
        }
        File dir = new File(new File(_root, StringUtils.defaultString(project)), StringUtils.defaultString(name));
        if (StringUtils.isEmpty(project) || StringUtils.isEmpty(name) || !isPlainName(project) || !isPlainName(name)
                || !dir.isDirectory()) {
            throw new OperationsException(String.format("No repository %s/%s.", project, name),
                    OperationsExceptionValue.AUTHORIZATION);
        }
        try {
            ConnectionInfo info = infoMaker.make("file://" + dir.getAbsolutePath());
            info.setSessionUser(user);
            IConnector connector = _provider.getConnector(info);
            connector.connect();
            ServerInfo server = connector.getServerInfo();
            ResolverContext context = new ResolverContext();
            context.setProjectName(project);
            context.setServerName(server.getName());
            context.setConnectionName(server.getName());
            // A blacklist has one locale, its target; it stands for the source too, as in the clients' keys.
            context.setSourceLocale(server.getSourceLocale() != null ? server.getSourceLocale() : server.getTargetLocale());
            context.setTargetLocale(server.getTargetLocale());
            context.setReadOnly(Boolean.FALSE);
            ops = maker.make(this, key, connector, context);
        } catch (TmException e) {
            throw RepositoryOperations.failure(e);
        }
        _operations.put(key, ops);
        return ops;
    }

    private static boolean isPlainName(String s) {
        return !".".equals(s) && !"..".equals(s) && new File(s).getName().equals(s);
    }

    private interface InfoMaker {
        ConnectionInfo make(String url) throws TmException;
    }

    private interface OperationsMaker {
        RepositoryOperations make(RepositoryOperationsFactory factory, Object key, IConnector connector,
                ResolverContext context);
    }
}
