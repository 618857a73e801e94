/*
 * Declares the request-building side of a WFA client. Each build method turns a query, segment,
 * term or plain string into a BaseHttpRequest, and those that read caller content may throw
 * TmParseException. addServerInfo and initSessionDate also appear in BaseComponent-style classes;
 * here they are simply part of the contract.
 */
package org.brarimex.tm3.wfa.util;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.tm.TmSearchQuery;

/**
 * WFA.
 *
 */
public interface IHttpMethodBuilder {

	void addServerInfo(ServerInfo serverInfo);

	/**
	 * Two overloads: one takes raw query text, the other a TmConcordanceQuery together with a
	 * Locale.
	 */
	BaseHttpRequest buildConcordanceSearchHttpMethod(String query) throws TmParseException;

	BaseHttpRequest buildConcordanceSearchHttpMethod(TmConcordanceQuery query, Locale locale) throws TmParseException;

	BaseHttpRequest buildConnectHttpMethod();

	BaseHttpRequest buildDisconnectHttpMethod();

	BaseHttpRequest buildRemoveSegmentHttpMethod(XliffSegment segment) throws TmParseException;

	BaseHttpRequest buildRemoveTermHttpMethod(Term term) throws TmParseException;

	BaseHttpRequest buildSearchHttpMethod(TmSearchQuery query) throws TmParseException;

	/**
	 * Search is overloaded for a TmSearchQuery and for a whole XliffSegment; update is overloaded
	 * for glossary terms and for TM segments.
	 */
	BaseHttpRequest buildSearchHttpMethod(XliffSegment segment) throws TmParseException;

	BaseHttpRequest buildSearchTermOnlyHttpMethod(String source) throws TmParseException;

	BaseHttpRequest buildUpdateHttpMethod(Term term) throws TmParseException;

	BaseHttpRequest buildUpdateHttpMethod(XliffSegment segment) throws TmParseException;

	void initSessionDate();
}
