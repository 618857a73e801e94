/*
 * Connects a glossary to a temporary directory through an embedded Solr client, and on disconnect
 * empties it by deleting every term. On connect it checks the stored directory and asks the client
 * to fill a server header for it. It then builds the returned server info from the connection info
 * and that header. Next it configures a new adapter with the header's collection, the locales, a
 * random sub-collection id and the directory path. The adapter is installed only after
 * assertServerInfo returns. On disconnect, terms are removed only while an adapter is set, and the
 * adapter is cleared either way.
 */
package org.brarimex.tm3.solr.glossary;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.solr.IEmbeddedSolrClient;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.model.SolrServerHeader;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.SolrServerInfo;
import org.brarimex.tm3.solr.glossary.info.TempSolrGlossaryConnectionInfo;
import org.brarimex.tm3.solr.util.ExceptionHelper;

public class TempSolrGlossaryConnector extends AbstractSolrGlossaryConnector<IEmbeddedSolrClient>
{
	private static final Log _logger = LogFactory.getLog(TempSolrGlossaryConnector.class);

	/**
	 * Directory handed to the embedded client; connectInternal refuses to connect when it is null
	 * or empty.
	 */
	public String _tempDir;

	public TempSolrGlossaryConnector(TempSolrGlossaryConnectionInfo connectionInfo,
	        IEmbeddedSolrClient client, String tempDir)
	{
		super(connectionInfo, client);
		_tempDir = tempDir;
	}

	@Override
	protected ServerInfo connectInternal() throws TmException
	{
		TempSolrGlossaryConnectionInfo info = (TempSolrGlossaryConnectionInfo) getConnectionInfo();
		SolrGlossaryAdapter adapter = getAdapterInstance(info);

		if (StringUtils.isEmpty(_tempDir))
		{
			throw new TmException(Messages.getString("TempSolrGlossaryConnector.0")); //$NON-NLS-1$
		}

		IEmbeddedSolrClient client = getClient();

		SolrServerHeader header = new SolrServerHeader();
		try
		{
			// The client fills the header from the directory. Its name becomes the adapter's
			// collection, and its version and type go into the returned info, so this call must
			// come before any of those are read.
			client.exists(_tempDir, header);
		}
		catch (Exception e)
		{
			throw ExceptionHelper.processException(e, Messages.getString("TempSolrGlossaryConnector.1")); //$NON-NLS-1$
		}

		adapter.setCollection(header.getName());

		// random sub-collection id for this connection
		String subcollection = UUID.randomUUID().toString();

		SolrServerInfo result =
		        new SolrServerInfo(info.getName(), info.getSource(), info.getTarget(),
		                header.getVersion());

		result.setReadOnly(info.isReadOnly());
		result.setType(header.getType());

		// Checked before the adapter is configured and installed, so an exception here leaves no
		// adapter set by this call.
		assertServerInfo(result);

		adapter.setSourceLocale(info.getSource());
		adapter.setTargetLocale(info.getTarget());
		adapter.setConnectionName(info.getName());
		adapter.setServerName("TempGlossary"); //$NON-NLS-1$
		adapter.setSubCollectionId(subcollection);
		adapter.setPath(_tempDir);
		adapter.setReadOnly(info.isReadOnly());

		setAdapter(adapter);

		return result;
	}

	@Override
	protected void disconnectInternal()
	{
		// Terms are deleted only when a connection installed an adapter. A failed removal is only
		// logged at warn level and does not stop the adapter being cleared below.
		if (getAdapter() != null)
		{
			try
			{
				getUpdater().removeAllTerms();
			}
			catch (TmException e)
			{
				if (_logger.isWarnEnabled())
				{
					_logger.warn(Messages.getString("TempSolrGlossaryConnector.4")); //$NON-NLS-1$
				}
			}
		}
		setAdapter(null);
	}

	@Override
	protected SolrServerType getExpectedRepositoryType()
	{
		return SolrServerType.TEMP_GLOSSARY;
	}
}
