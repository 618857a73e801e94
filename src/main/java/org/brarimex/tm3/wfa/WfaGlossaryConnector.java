/*
 * Connects to a WFA glossary over HTTP and acts as the shared gateway for the searchers and
 * updaters it hands out. The constructor builds three collaborators from one component factory: a
 * request builder, an executor bound to the given HTTP client, and a response parser factory.
 * Searchers and updaters reach these through the protected getters and send every request through
 * execute, which turns WFA-specific failures into TmException subtypes. Connecting passes the
 * returned server info to the parser factory and the builder, so later requests follow a
 * successful connect.
 */
package org.brarimex.tm3.wfa;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.HttpClient;
import org.brarimex.foundation3.httpclient.IHttpResponseParser;
import org.brarimex.foundation3.httpclient.impl.HttpExecutor;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionException;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.TmUnauthorizedIoException;
import org.brarimex.tm3.api.TmWrongConnectionTypeException;
import org.brarimex.tm3.api.glossary.GlossaryConnectionInfo;
import org.brarimex.tm3.api.glossary.IGlossaryBrowser;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossaryExporter;
import org.brarimex.tm3.api.glossary.IGlossaryImporter;
import org.brarimex.tm3.api.glossary.IGlossarySearcher;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;
import org.brarimex.tm3.wfa.util.IHttpMethodBuilder;
import org.brarimex.tm3.wfa.util.IHttpResponseParserFactory;
import org.brarimex.tm3.wfa.util.WfaComponentFactory;
import org.brarimex.tm3.wfa.util.WfaErrorHandler;

public class WfaGlossaryConnector extends AbstractConnector implements IGlossaryConnector
{
	private static final Log _logger = LogFactory.getLog(WfaGlossaryConnector.class);

	private IHttpMethodBuilder _adapter;
	private HttpExecutor _executor;
	private IHttpResponseParserFactory _parserFactory;
		
	protected WfaGlossaryConnector(WfaGlossaryConnectionInfo connectionInfo, HttpClient client)
	{		
		super(connectionInfo);
		// makeComponentFactory can be overridden, but it runs inside this constructor, before any
		// subclass constructor body has run.
		WfaComponentFactory factory = makeComponentFactory();
		_adapter = factory.createAdapter(connectionInfo);
		_executor = factory.createHttpCommandExecutor(client);
		_parserFactory = factory.createHttpResponseParser(connectionInfo);
	}
	
	@Override
	public IGlossaryBrowser getBrowser() throws TmException 
	{
		// Browsing, export, import and property access are not offered; these methods throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public IGlossaryExporter getExporter() 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public IGlossaryImporter getImporter() 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getProperty(String key) throws TmException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public IGlossarySearcher getSearcher() 
	{
		// Each call returns a new searcher bound to this connector.
		return new WfaGlossarySearcher(this);
	}

	@Override
	public IGlossaryUpdater getUpdater() 
	{
		return new WfaGlossaryUpdater(this);
	}

	@Override
	public void setProperty(String key, String value) throws TmException
	{
		throw new UnsupportedOperationException();
	}
	@Override
	protected ServerInfo connectInternal() throws TmException
	{
		BaseHttpRequest method = _adapter.buildConnectHttpMethod();
		
		ServerInfo result = execute(method, getParserFactory().createConnectionParser());
		
		// Hands the server info to both collaborators and then starts the session date on the
		// builder, before the result goes back to the base connect logic.
		getParserFactory().addServerInfo(result);
		_adapter.addServerInfo(result);
		_adapter.initSessionDate();
		
		return result;
	}

	@Override
	protected void disconnectInternal()
	{
		BaseHttpRequest method = getAdapter().buildDisconnectHttpMethod();
		
		// Failures while sending or parsing the disconnect request are only logged at warn level
		// and are not rethrown.
		try
		{
			execute(method, getParserFactory().createDisconnectParser());
		}
		catch (Exception e)
		{
			if (_logger.isWarnEnabled())
			{
				_logger.warn(e.getMessage());
			}
		}
	}

	/**
	 * Runs a request and parses its response. A parser exception flagged as disconnected becomes
	 * TmUnauthorizedIoException, any other parser exception becomes TmParseException, and a
	 * wrong-connection-type exception becomes TmWrongConnectionTypeException. HTTP execution
	 * failures go to WfaErrorHandler; if it returns without throwing, the caller receives null.
	 */
	protected <T> T execute(BaseHttpRequest method, IHttpResponseParser<T> responseParser) throws TmParseException, TmException
	{
		try
		{
			return _executor.<T>execute(method, responseParser);
		}
		catch (WfaHttpResponseParserException e)
		{
			if (e.isDisconnected())
			{
				throw new TmUnauthorizedIoException(Messages.getString("WfaGlossaryConnector.0"), e.getCause()); //$NON-NLS-1$
			}
			else
			{
				throw new TmParseException(e.getMessage(), e.getCause());
			}
		}
		catch (HttpClientExecutionException e)
		{
			WfaErrorHandler.handleExecutorException(e);
			
			return null;
		}
		catch (WfaWrongConnectionTypeException e)
		{
			throw new TmWrongConnectionTypeException(e.getMessage(), e.getCause());
		}
	}
	
	protected IHttpMethodBuilder getAdapter()
	{
		return _adapter;
	}

	protected HttpExecutor getExecutor()
	{
		return _executor;
	}
	
	protected IHttpResponseParserFactory getParserFactory()
	{
		return _parserFactory;
	}

	protected WfaComponentFactory makeComponentFactory()
	{
		return new WfaComponentFactory();
	}

	protected void setAdapter(IHttpMethodBuilder adapter)
	{
		_adapter = adapter;
	}

	protected void setExecutor(HttpExecutor executor)
	{
		_executor = executor;
	}

	protected void setParserFactory(IHttpResponseParserFactory parserFactory)
	{
		_parserFactory = parserFactory;
	}
	
	@Override
	public boolean isUpdateable()
	{
		// Updateable only once a connect has produced server info and when neither the server nor
		// the glossary connection is marked read-only; the cast expects the info to be a
		// GlossaryConnectionInfo.
		return getServerInfo() != null && 
			   getConnectionInfo() != null && 
			   !getServerInfo().isReadOnly() &&
			   !((GlossaryConnectionInfo) getConnectionInfo()).isReadOnly();
	}
}
