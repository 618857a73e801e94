package org.brarimex.tm3.httpconnector.servlet.legacy;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.core.utils.StringPair;
import org.brarimex.foundation3.io.utils.CsvLineParser;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LiteTmQuery;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.commonlayer.util.ConnectionString;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsExceptionValue;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.resolver.model.TmUpdateRequest;
import org.brarimex.tm3.httpconnector.resolver.model.TmsKey;
import org.brarimex.tm3.httpconnector.servlet.ITmsOperations;
import org.brarimex.tm3.httpconnector.servlet.ITmsOperationsFactory;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnectionInfo;
import org.brarimex.tm3.httpconnector.util.ErrorHandler;
import org.brarimex.tm3.httpconnector.util.LegacyTmsServletUtils;

/**
 * Legacy API Call Servlet implementation
 */
public class LegacyTmsServlet extends HttpServlet {
	private static final long serialVersionUID = 7803761743941368958L;

	/**
	 * Log
	 */
	private static final Log LOG = LogFactory.getLog(LegacyTmsServlet.class);

	/**
	 * TM data store operations
	 */
	private ITmsOperationsFactory _operationsFactory;

	@Override
	public void init() throws ServletException {
		// HttpServlet calls this no-argument init after the config is stored, so
		// getServletContext() is usable here.
		_operationsFactory = (ITmsOperationsFactory) getServletContext()
				.getAttribute(ConnectionString.ConnectionStringContext.TM.get(false));
	}

	/**
	 * The function to handle concordance search
	 *
	 * @param req  - Request object
	 * @param resp - Response object
	 * @throws Exception - If it cannot complete during running
	 */
	private void handleConcordance(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		LegacyTmsServletUtils.fillContent(resp, "text/plain");

		TmConcordanceQuery tmQuery = LegacyTmsServletUtils.getTmConcordanceQuery(req);
		TmsKey ticket = LegacyTmsServletUtils.getKey(req);

		Page<XliffTmSegment> res = _operationsFactory.getOperations(ticket).concordanceSearch(tmQuery);
		LegacyTmsServletUtils.writeSearchResult(resp, res, true);
	}

	/**
	 * The function to handle connect
	 *
	 * @param req  - Request object
	 * @param resp - Response object
	 * @throws Exception - If it cannot complete during running
	 */
	private void handleConnect(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		LegacyTmsServletUtils.fillContent(resp, "application/x-www-form-urlencoded");

		TmsKey ticket = LegacyTmsServletUtils.getKey(req);
		// Connect sends an empty connection info; only the key comes from the request.
		ServerInfo info = _operationsFactory.getOperations(ticket).connect(new TmsHttpConnectionInfo());
		LegacyTmsServletUtils.writeServerInfo(resp, info, ticket);
	}

	/**
	 * The function to handle disconnect
	 *
	 * @param req  - Request object
	 * @param resp - Response object
	 * @throws Exception - If it cannot complete during running
	 */
	private void handleDisconnect(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		LegacyTmsServletUtils.fillContent(resp, "text/plain");

		TmsKey ticket = LegacyTmsServletUtils.getKey(req);
		_operationsFactory.getOperations(ticket).disconnect();
		LegacyTmsServletUtils.writeBoolean(resp, true);
	}

	/**
	 * The function to return error result
	 *
	 * @param e    - The exception occurred during execution
	 * @param req  - Request object
	 * @param resp - Response object
	 * @throws IOException In case of an I/O error
	 */
	private void handleError(Exception e, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Exceptions that are not OperationsException, such as TmException or an index error from
		// malformed input, are all reported as EXECUTION.
		OperationsExceptionValue eVal = OperationsExceptionValue.EXECUTION;
		if (e instanceof OperationsException) {
			eVal = ((OperationsException) e).getValue();
		}
		TmException exception = ErrorHandler.getException(eVal, null);

		if (LOG.isErrorEnabled() && exception != null) {
			LOG.error(exception.getMessage(), e);
		}

		// reset() discards status, headers and any buffered output the failed handler wrote. It
		// throws IllegalStateException if the response is already committed.
		resp.reset();
		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		LegacyTmsServletUtils.fillContent(resp, "application/x-www-form-urlencoded");

		PrintWriter writer = resp.getWriter();
		try {
			// The error code sent is always "0"; only the message varies.
			LegacyTmsServletUtils.writeForm(writer, new StringPair[] {
					new StringPair(TransferElement.ERROR_CODE.name(), "0"),
					new StringPair(TransferElement.ERROR_MESSAGE.name(), exception.getMessage()) });
		} finally {
			writer.close();
		}
	}

	/**
	 * The function to handle segment removal
	 *
	 * @param req  - Request object
	 * @param resp - Response object
	 * @throws Exception - If it cannot complete during running
	 */
	private void handleRemove(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		LegacyTmsServletUtils.fillContent(resp, "text/plain");

		TmsKey ticket = LegacyTmsServletUtils.getKey(req);

		ITmsOperations operations = _operationsFactory.getOperations(ticket);
		ResolverContext ctx = operations.getResolverContext();

		XliffTmSegment seg = LegacyTmsServletUtils.buildXliffTmSegment(req, ctx.getSourceLocale(),
				ctx.getTargetLocale());
		operations.delete(seg);
		LegacyTmsServletUtils.writeBoolean(resp, true);
	}

	/**
	 * The function to handle search
	 *
	 * @param req  - Request object
	 * @param resp - Response object
	 * @throws Exception - If it cannot complete during running
	 */
	private void handleSearch(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		LegacyTmsServletUtils.fillContent(resp, "text/plain");
		BufferedReader reader = req.getReader();

		// The first body line is a CSV header, and the key is its third field. A header with fewer
		// than three fields throws and is reported through handleError.
		String[] headerFields = new CsvLineParser(reader.readLine()).parseLine();
		TmsKey ticket = LegacyTmsServletUtils.getKey(headerFields[2]);

		ITmsOperations operations = _operationsFactory.getOperations(ticket);
		ResolverContext ctx = operations.getResolverContext();

		// The second body line holds the query. Any lines after it are never read.
		LeverageBatchQuery<LiteTmQuery> query = LegacyTmsServletUtils.buildTmQuery(reader.readLine(),
				ctx.getSourceLocale(), ctx.getTargetLocale());
		reader.close();

		List<List<XliffTmSegment>> result = operations.leverageSearch(query);

		// Only the first list of the batch result is written, with its size passed twice and 0
		// between them. An empty batch result throws here.
		LegacyTmsServletUtils.writeSearchResult(resp,
				new Page<>(result.get(0).size(), 0, result.get(0).size(), result.get(0)), false);
	}

	/**
	 * The function to handle segment update
	 *
	 * @param req     - Request object
	 * @param resp    - Response object
	 * @param cleanup - To indicate if it cleans up previous entry
	 * @throws Exception - If it cannot complete during running
	 */
	private void handleUpdate(HttpServletRequest req, HttpServletResponse resp, boolean cleanup) throws Exception {
		LegacyTmsServletUtils.fillContent(resp, "text/plain");

		TmsKey ticket = LegacyTmsServletUtils.getKey(req);
		ITmsOperations operations = _operationsFactory.getOperations(ticket);

		// A cleanup request first connects again on the same operations object, with a generated
		// session comment, and then updates.
		if (cleanup) {
			TmsHttpConnectionInfo info = new TmsHttpConnectionInfo();
			info.setComment(LegacyTmsServletUtils.generateCleanupCommnet());
			operations.connect(info);
		}

		ResolverContext ctx = operations.getResolverContext();
		XliffTmSegment segment = LegacyTmsServletUtils.buildXliffTmSegment(req, ctx.getSourceLocale(),
				ctx.getTargetLocale());
		UpdateOption option = LegacyTmsServletUtils.getUpdateOption(req);
		TmUpdateRequest ureq = new TmUpdateRequest();
		ureq.setOption(option);
		ureq.add(segment);
		BatchProcessResult result = operations.update(ureq);
		// Exactly one segment is sent, so success means exactly one committed item.
		LegacyTmsServletUtils.writeBoolean(resp, result.getCommittedItems() == 1);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			// getPathInfo() returns null when the URL has no extra path. No equals check then
			// matches, and the request fails as "Unmapped URL path 'null'".
			String path = req.getPathInfo();
			if (ResourceLocator.CONNECT.getValue().equals(path)) {
				this.handleConnect(req, resp);
			} else if (ResourceLocator.DISCONNECT.getValue().equals(path)) {
				this.handleDisconnect(req, resp);
			} else if (ResourceLocator.SEARCH.getValue().equals(path)) {
				this.handleSearch(req, resp);
			} else if (ResourceLocator.CONCORDANCE_SEARCH.getValue().equals(path)) {
				this.handleConcordance(req, resp);
			} else if (ResourceLocator.CLEANUP_SEGMENT.getValue().equals(path)) {
				this.handleUpdate(req, resp, true);
			} else if (ResourceLocator.REMOVE_SEGMENT.getValue().equals(path)) {
				this.handleRemove(req, resp);
			} else if (ResourceLocator.UPDATE_SEGMENT.getValue().equals(path)) {
				// Both update paths share this handler without cleanup.
				this.handleUpdate(req, resp, false);
			} else if (ResourceLocator.UPDATE_SEGMENT_BY_ID.getValue().equals(path)) {
				this.handleUpdate(req, resp, false);
			} else {
				throw new TmException(String.format("Unmapped URL path '%s'.", path));
			}
		} catch (Exception e) {
			// Every exception from a handler ends here, including I/O failures and the
			// unmapped-path TmException, so doPost only throws what handleError itself throws.
			this.handleError(e, req, resp);
		}
	}

}
