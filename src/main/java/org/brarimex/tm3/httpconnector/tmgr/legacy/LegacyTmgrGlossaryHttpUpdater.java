/*
 * Adds single terms to a remote legacy glossary server by posting a form to the ADD_TERM path. The
 * project name from the connection info is sent as the project short code, and term attributes are
 * flattened into description strings. Batch add and both remove operations throw
 * UnsupportedOperationException. The connector and its connection info are fixed in the
 * constructor.
 */
package org.brarimex.tm3.httpconnector.tmgr.legacy;

import java.net.HttpURLConnection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.core.utils.StringPair;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.glossary.TermAttribute;
import org.brarimex.tm3.httpconnector.tmgr.TmgrGlossaryHttpConnectionInfo;

public class LegacyTmgrGlossaryHttpUpdater implements IGlossaryUpdater {

	private static final Log _logger = LogFactory.getLog(LegacyTmgrGlossaryHttpUpdater.class);

	private TmgrGlossaryHttpConnectionInfo _connectionInfo;

	private LegacyTmgrGlossaryHttpConnector _connector;

	/**
	 * A null connector is rejected at once, and connection info of another type fails the cast
	 * with a ClassCastException.
	 */
	public LegacyTmgrGlossaryHttpUpdater(LegacyTmgrGlossaryHttpConnector connector) {
		if (connector == null) {
			throw new RuntimeException(Messages.getString("LegacyTmgrGlossaryHttpUpdater.0")); //$NON-NLS-1$
		}

		_connector = connector;
		_connectionInfo = (TmgrGlossaryHttpConnectionInfo) _connector.getConnectionInfo();
	}

	@Override
	public boolean addTerm(Term term, UpdateOption option) throws TmException {
		LegacyTmgrGlossaryHttpConnector connector = getConnector();

		LegacyTmgrServerInfo serverInfo = (LegacyTmgrServerInfo) connector.getServerInfo();

		String userId = serverInfo.getUserId();
		String projectShortCode = getConnectionInfo().getProjectName();

		String sourceLocale = term.getSourceLocale().getCode();
		String targetLocale = term.getTargetLocale().getCode();

		String sourceDescriptions = buildDescriptionsLine(term.getSourceAttributes());
		String targetDescriptions = buildDescriptionsLine(term.getTargetAttributes());

		String connectedUrl = _connector.getConnectedUrl();

		String result = null;

		try {
			HttpURLConnection connection = LegacyTmgrHttpUtils.getConnection(connectedUrl,
					LegacyTmgrResourceLocator.ADD_TERM);

			LegacyTmgrHttpUtils.sendForm(connection, true,
					new StringPair[] {
							new StringPair(LegacyTmgrTransferElement.PROJECT_SHORT_CODE.name(), projectShortCode),
							new StringPair(LegacyTmgrTransferElement.SOURCE_LOCALE.name(), sourceLocale),
							new StringPair(LegacyTmgrTransferElement.TARGET_LOCALE.name(), targetLocale),
							new StringPair(LegacyTmgrTransferElement.SOURCE_TERM.name(), term.getSource()),
							new StringPair(LegacyTmgrTransferElement.SOURCE_DESCRIPTION.name(), sourceDescriptions),
							new StringPair(LegacyTmgrTransferElement.TARGET_TERM.name(), term.getTarget()),
							new StringPair(LegacyTmgrTransferElement.TARGET_DESCRIPTION.name(), targetDescriptions),
							new StringPair(LegacyTmgrTransferElement.USER_ID.name(), userId) });

			result = LegacyTmgrHttpUtils.buildString(connection);
		} catch (Exception e) {
			if (_logger.isWarnEnabled()) {
				_logger.warn(Messages.getString("LegacyTmgrGlossaryHttpUpdater.1") //$NON-NLS-1$
						.concat(String.valueOf(e.getMessage())));
			}
		}

		return result != null;
	}

	@Override
	public BatchProcessResult addTerms(List<Term> terms, UpdateOption option) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAllTerms() throws TmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeTerm(Term term) throws TmException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Each attribute's toString is followed by the separator, including after the last one, so two
	 * attributes give A, separator, B, separator. A null or empty list gives an empty string.
	 */
	private String buildDescriptionsLine(List<TermAttribute> attributes) {
		StringBuilder builder = new StringBuilder();
		if (CollectionUtils.isNotEmpty(attributes)) {
			for (TermAttribute att : attributes) {
				builder.append(att.toString());
				// record separator symbol between attributes
				builder.append((char) 0x241E);
			}
		}

		return builder.toString();
	}

	private TmgrGlossaryHttpConnectionInfo getConnectionInfo() {
		return _connectionInfo;
	}

	private LegacyTmgrGlossaryHttpConnector getConnector() {
		return _connector;
	}

}
