/*
 * Picks the request builder and response parser factory matching a connection's API version, so V1
 * connections get the V1 pair and V2 and V3 share the V2 pair. It also wraps an HTTP client in an
 * executor.
 */
package org.brarimex.tm3.wfa.util;

import org.apache.hc.client5.http.classic.HttpClient;
import org.brarimex.foundation3.httpclient.impl.HttpExecutor;
import org.brarimex.tm3.wfa.IWfaConnectionInfo;

public class WfaComponentFactory {

	public IHttpMethodBuilder createAdapter(IWfaConnectionInfo connectionInfo) {
		switch (connectionInfo.getApiVersion()) {
		case WFA_API_01:
			return new HttpMethodBuilderV1(connectionInfo);
		case WFA_API_02:
		case WFA_API_03:
			return new HttpMethodBuilderV2(connectionInfo);
		}
		// Reached for any version constant not listed above, so the caller receives null.
		return null;
	}

	public HttpExecutor createHttpCommandExecutor(HttpClient client) {
		return new HttpExecutor(client);
	}

	public IHttpResponseParserFactory createHttpResponseParser(IWfaConnectionInfo connectionInfo) {

		switch (connectionInfo.getApiVersion()) {
		case WFA_API_01:
			return new HttpResponseParserFactoryV1(connectionInfo);
		case WFA_API_02:
		case WFA_API_03:
			return new HttpResponseParserFactoryV2(connectionInfo);
		}
		return null;
	}

}
