/*
 * Connects to a WFA translation memory over HTTP. A component factory supplies three parts: a
 * method builder that creates requests, an HttpExecutor that sends them, and a parser factory that
 * reads the responses. Connecting parses a ServerInfo and hands it to the builder and the parser
 * factory before the session date is started. WfaTmSearcher and WfaTmUpdater send all their
 * requests through execute. That method turns executor, parser and connection-type failures into
 * TmException subtypes. Only searching and updating are offered.
 */
package org.brarimex.tm3.wfa;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.HttpClient;
import org.brarimex.foundation3.httpclient.IHttpResponseParser;
import org.brarimex.foundation3.httpclient.impl.HttpExecutor;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionException;
import org.brarimex.tm3.api.ITmBrowser;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmExporter;
import org.brarimex.tm3.api.ITmImporter;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.TmUnauthorizedIoException;
import org.brarimex.tm3.api.TmWrongConnectionTypeException;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;
import org.brarimex.tm3.wfa.util.HttpResponseParserFactoryV1;
import org.brarimex.tm3.wfa.util.IHttpMethodBuilder;
import org.brarimex.tm3.wfa.util.IHttpResponseParserFactory;
import org.brarimex.tm3.wfa.util.WfaComponentFactory;
import org.brarimex.tm3.wfa.util.WfaErrorHandler;

public class WfaTmConnector extends AbstractConnector implements ITmConnector {

  private static final Log _logger = LogFactory.getLog(WfaTmConnector.class);

  private IHttpMethodBuilder _adapter;
  private HttpExecutor _executor;
  private IHttpResponseParserFactory _parserFactory;

  /**
   * makeComponentFactory is called from inside the constructor, so a subclass override runs before
   * that subclass's own fields are initialised; all three components are built from the same
   * connection info.
   */
  protected WfaTmConnector(WfaTmConnectionInfo connectionInfo, HttpClient client) {
    super(connectionInfo);
    WfaComponentFactory componentFactory = makeComponentFactory();
    _adapter = componentFactory.createAdapter(connectionInfo);
    _executor = componentFactory.createHttpCommandExecutor(client);
    _parserFactory = componentFactory.createHttpResponseParser(connectionInfo);
  }

  @Override
  public ITmBrowser getBrowser() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ITmExporter getExporter() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ITmImporter getImporter() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ITmSearcher getSearcher() {
    return new WfaTmSearcher(this);
  }

  @Override
  public ITmUpdater getUpdater() {
    return new WfaTmUpdater(this);
  }

  @Override
  public boolean isMt() {
    return false;
  }

  /**
   * Requires both a server info and a connection info to be present; neither the server nor the
   * connection may be flagged read-only, checked through the TmConnectionInfo cast.
   */
  @Override
  public boolean isUpdateable() {
    return ((getServerInfo() != null) && (getConnectionInfo() != null) && !getServerInfo().isReadOnly())
            && !((TmConnectionInfo) getConnectionInfo()).isReadOnly();
  }

  /**
   * The ServerInfo parsed from the connect response is given to the parser factory and the method
   * builder before the session date is initialised, so requests and parsers built afterwards can
   * use it.
   */
  @Override
  protected ServerInfo connectInternal() throws TmException {
    BaseHttpRequest method = _adapter.buildConnectHttpMethod();
    ServerInfo result = execute(method, getParserFactory().createConnectionParser());

    _parserFactory.addServerInfo(result);
    _adapter.addServerInfo(result);

    // init session timeout
    _adapter.initSessionDate();

    return result;
  }

  /**
   * Any failure while disconnecting is logged as a warning and swallowed, so disconnecting never
   * throws.
   */
  @Override
  protected void disconnectInternal() {
    try {
      execute(getAdapter().buildDisconnectHttpMethod(), getParserFactory().createDisconnectParser());
    } catch (Exception e) {
      if (_logger.isWarnEnabled()) {
        _logger.warn(e.getMessage());
      }
    }
  }

  /**
   * A WfaHttpResponseParserException flagged as disconnected becomes TmUnauthorizedIoException,
   * and any other parser failure becomes TmParseException with the same message and cause.
   * Executor failures go to WfaErrorHandler, and a WfaWrongConnectionTypeException becomes
   * TmWrongConnectionTypeException.
   */
  protected <T> T execute(BaseHttpRequest method, IHttpResponseParser<T> responseParser)
          throws TmParseException, TmException {
    try {
      return _executor.execute(method, responseParser);
    } catch (WfaHttpResponseParserException e) {
      if (e.isDisconnected()) {
        throw new TmUnauthorizedIoException(Messages.getString("WfaTmConnector.0"), e.getCause()); //$NON-NLS-1$
      }
      throw new TmParseException(e.getMessage(), e.getCause());
    } catch (HttpClientExecutionException e) {
      WfaErrorHandler.handleExecutorException(e);
    } catch (WfaWrongConnectionTypeException e) {
      throw new TmWrongConnectionTypeException(e.getMessage(), e.getCause());
    }
    // Reached only when WfaErrorHandler returns without throwing, in which case the caller
    // receives null.
    return null;
  }

  protected IHttpMethodBuilder getAdapter() {
    return _adapter;
  }

  protected HttpExecutor getExecutor() {
    return _executor;
  }

  protected IHttpResponseParserFactory getParserFactory() {
    return _parserFactory;
  }

  protected WfaComponentFactory makeComponentFactory() {
    return new WfaComponentFactory();
  }

  protected void setAdapter(IHttpMethodBuilder adapter) {
    this._adapter = adapter;
  }

  protected void setExecutor(HttpExecutor executor) {
    this._executor = executor;
  }

  protected void setParserFactory(HttpResponseParserFactoryV1 parserFactory) {
    this._parserFactory = parserFactory;
  }

  protected void setParserFactory(IHttpResponseParserFactory parserFactory) {
    this._parserFactory = parserFactory;
  }
}
