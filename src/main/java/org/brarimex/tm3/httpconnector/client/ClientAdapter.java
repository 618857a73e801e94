/*
 * Holds per-connection settings (target URI, protocol version, key and resolver context) and uses
 * them to build and run JSON commands. A caller sets these values, calls createCommand to get a
 * command carrying them as headers, fills the body with addToCommand, runs it with execute or
 * executeLogged, then decodes the response with getFromCommand. Resolvers are fetched from the
 * shared factory for the current version on every call, so changing the version changes the wire
 * format of later commands.
 */
package org.brarimex.tm3.httpconnector.client;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.httpclient.impl.StreamingExecutor;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.impl.DelegatingResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.ResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.Command;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.util.ErrorHandler;
import org.brarimex.tm3.httpconnector.util.HttpConnecorLogHelper;

public class ClientAdapter {
    private static final Log LOG = LogFactory.getLog(ClientAdapter.class);
    private URI _uri;
    private int _version = ResolverContext.CURRENT_VERSION;
    private String _key;
    private final IResolverFactory _factory = ResolverFactory.getInstance();
    private ResolverContext _context;

    public <F, T extends DelegatingResolver<F>> void addToCommand(JSONCommand cmd, Class<T> clazz, F set) {
        // The resolver's output becomes the whole request body, so a second call replaces the
        // first body rather than adding to it.
        cmd.out(_factory.getResolver(clazz, _version).set(set, _context));
    }

    public JSONCommand createCommand(Command cmd) throws TmException {
        JSONCommand command = new JSONCommand();
        resetCommand(command, cmd);
        return command;
    }

    public void executeLogged(StreamingExecutor executor, JSONCommand command) throws TmException {
        HttpConnecorLogHelper.logExecution(LOG, executor, command, this);
    }

    /**
     * Any executor exception goes to ErrorHandler first; if the handler returns, the command is
     * still passed to assertCommand, so it is checked even after a failed execution.
     */
    public void execute(StreamingExecutor exe, JSONCommand cmd) throws TmException {
        try {
            exe.execute(cmd);
        } catch (Exception e) {
            ErrorHandler.handleExecutorException(e);
        }
        ErrorHandler.assertCommand(cmd);
    }

    public ResolverContext getContext() {
        return _context;
    }

    public IResolverFactory getFactory() {
        return _factory;
    }

    public <F, T extends DelegatingResolver<F>> F getFromCommand(JSONCommand cmd, Class<T> clazz) {
        return _factory.getResolver(clazz, _version).get(cmd.in(), _context);
    }

    public String getKey() {
        return _key;
    }

    public URI getUri() {
        return _uri;
    }

    public int getVersion() {
        return _version;
    }

    public void resetCommand(JSONCommand command, Command cmd) throws TmException {
        // Clearing first drops the previous body and headers, so a reused command never sends
        // stale data; the version is checked before any header is written.
        command.reset();
        ErrorHandler.assertVersion(_version);
        command.setUri(_uri);
        command.setVersion(_version);
        command.setKey(_key);
        command.setCommand(cmd);
    }

    public void setContext(ResolverContext context) {
        _context = context;
    }

    public <F, T extends DelegatingResolver<F>> void setKey(Class<T> clazz, F obj) {
        // The resolver must produce a String for this type, or the cast fails with
        // ClassCastException.
        _key = (String) _factory.getResolver(clazz, _version).set(obj, _context);
    }

    public void setKey(String key) {
        _key = key;
    }

    public void setUri(URI uri) {
        _uri = uri;
    }

    public void setVersion(int version) {
        _version = version;
    }
}
