/*
 * Declares the factory of response parsers. Each create method returns an IHttpResponseParser
 * typed to what its response yields. The maxResult arguments cap the list length, and the glossary
 * name is stamped on each returned term.
 */
package org.brarimex.tm3.wfa.util;

import java.util.List;

import org.brarimex.foundation3.httpclient.IHttpResponseParser;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.tm.TmSearchResult;

/**
 * WFA.
 * 
 *
 */
public interface IHttpResponseParserFactory {

	void addServerInfo(ServerInfo serverInfo);

	IHttpResponseParser<ServerInfo> createConnectionParser();
	
	/**
	 * The Void parsers return null and only report failure by throwing.
	 */
	IHttpResponseParser<Void> createDisconnectParser();

	IHttpResponseParser<List<Term>> createGlossarySearchParser(
			String glossaryName, int maxResult);

	IHttpResponseParser<Void> createSimpleValidationParser();

	IHttpResponseParser<List<XliffTmSegment>> createTmConcordanceSearchParser(
			int maxResult);

	IHttpResponseParser<List<XliffTmSegment>> createTmSearchParser(int maxResult);
	
	IHttpResponseParser<List<TmSearchResult>> createTmResultSearchParser(int maxResult);
}
