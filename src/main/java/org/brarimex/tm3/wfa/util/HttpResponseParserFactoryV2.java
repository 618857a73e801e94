/*
 * Turns JSON response bodies from the WFA server into connection info, glossary terms and
 * translation-memory matches, through anonymous IHttpResponseParser objects returned by the
 * factory methods. Every parser first passes the body through initTopObject, which throws
 * WfaHttpResponseParserException for non-JSON text, unparsable JSON or an "API error" entry. The
 * connection parser stores the repository name in _serverName, and the term and TM parsers copy it
 * into each result, so a connect parse should come before any search parse. Locales, connection
 * name, glossary mode, date format and session date come from inherited members.
 */
package org.brarimex.tm3.wfa.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.IHttpResponseParser;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetEngine;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.SystemAttributeEnum;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.util.wordfast.WordFastCodec;
import org.brarimex.tm3.wfa.IWfaConnectionInfo;
import org.brarimex.tm3.wfa.WfaHttpResponseParserException;
import org.brarimex.tm3.wfa.WfaServerInfo;
import org.brarimex.tm3.wfa.WfaWrongConnectionTypeException;

/**
 * WFA.
 * 
 * 
 */
public class HttpResponseParserFactoryV2 extends BaseComponent implements
		IHttpResponseParserFactory {

	private static final String API_ERROR_KEY = "API error";

	private static final String CONNECTIONS_KEY = "connections";

	private static final String DISCONNECTED_ERROR_VALUE = "DISCONNECTED";

	private static final String ERROR_KEY = "error";

	private static final String GLOS_KEY = "glos";

	private static final Log LOG = LogFactory
			.getLog(HttpResponseParserFactoryV2.class);

	private static final String NAME_KEY = "name";

	private static final String NOT_VALID_JSON = "NOT_VALID_JSON";

	private static final String READONLY_KEY = "readonly";

	private static final String SUCCESS = "success";

	private static final String TERMS = "terms";

	private static final String TMS_KEY = "tms";

	private static final String TUS = "tus";

	private static final String WORKGROUP_KEY = "wkgid";

	/**
	 * Repository name from the last successful connection parse; it stays null until then, and
	 * search results copy whatever value it holds when they are parsed.
	 */
	private String _serverName;

	/**
	 * Calls the inherited initSessionDate at construction, so getSessionDate has a value before
	 * any search parser uses it as a fallback creation date.
	 */
	public HttpResponseParserFactoryV2(IWfaConnectionInfo connectionInfo) {
		super(connectionInfo);
		initSessionDate();
	}

	/**
	 * @see org.brarimex.tm3.wfa.util.IHttpResponseParserFactory#createConnectionParser()
	 */
	@Override
	public IHttpResponseParser<ServerInfo> createConnectionParser() {
		// Returns the first repository with both languages non-empty, taken from the first
		// connection entry that has one. A connection counts as matching only if it holds a "glos"
		// array in glossary mode or a "tms" array otherwise.
		return new IHttpResponseParser<ServerInfo>() {

			@Override
			public ServerInfo parse(String response) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(response);
				}

				try {
					JSONObject top = initTopObject(response);

					// json-lib's getJSONArray throws JSONException when "connections" is absent,
					// which ends in the generic "Unexpected parse exception" below.
					JSONArray connections = top.getJSONArray(CONNECTIONS_KEY);
					String type = isGlossary() ? GLOS_KEY : TMS_KEY;
					boolean founded = false;
					for (int i = 0; i < connections.size(); i++) {
						JSONObject connection = connections.getJSONObject(i);
						if (!connection.containsKey(type)) {
							continue;
						}

						JSONArray reps = connection.getJSONArray(type);
						// Every matching connection must carry an "error" key: getString throws
						// JSONException if it is missing. A non-empty value is reported as a
						// server error.
						String error = connection.getString(ERROR_KEY);
						if (StringUtils.isNotEmpty(error)) {
							throw new WfaHttpResponseParserException(
									String.format(
											"Server error: %s.", error)); //$NON-NLS-1$
						}

						// Set once a matching connection is seen, even if none of its repositories
						// has both languages; such a response skips the wrong-type error and
						// reaches the generic throw at the end.
						founded = true;
						if (reps != null) {
							// get data
							for (int j = 0; j < reps.size(); j++) {
								JSONObject rep = reps.getJSONObject(j);

								String src = rep.getString("srcLang");
								String trg = rep.getString("trgLang");
								// Repositories missing either language are skipped, and the loop
								// goes on to the next one, then to the next connection.
								if (StringUtils.isNotEmpty(src)
										&& StringUtils.isNotEmpty(trg)) {
									WfaServerInfo wfaServerInfo = new WfaServerInfo(
											getConnectionName(), Locale.makeLocale(src),
											Locale.makeLocale(trg), null);
									wfaServerInfo.setType(WfaServerInfo.Type.WFA);
									wfaServerInfo.setGlossary(isGlossary());
									String name = rep.getString(NAME_KEY);
									if (isGlossary()) {
										wfaServerInfo.setGlossaryName(name);
									} else {
										wfaServerInfo.setTmName(name);
									}
									// Shared state: later term and TM parsers read this name for
									// setServerName.
									_serverName = name;
									wfaServerInfo.setName(name);
									wfaServerInfo.setReadOnly(rep
											.getBoolean(READONLY_KEY));
									wfaServerInfo
											.setWorkgroup(connection.getString(WORKGROUP_KEY));
									wfaServerInfo.setUserName(connection
											.getString("userId"));

									return wfaServerInfo;
								}
							}
						}
					}

					// No connection had the requested kind. The message names the opposite kind as
					// the key's type; for example, glossary mode with only "tms" arrays reports
					// "You try to connect to glos , but wfa key is for tms."
					if (!founded) {
						String responseType = (!isGlossary()) ? GLOS_KEY : TMS_KEY;
						throw new WfaWrongConnectionTypeException(
								String.format(
										"Wrong connection type. You try to connect to %s , but wfa key is for %s.",
										type, responseType)); //$NON-NLS-1$
					}
				} catch (JSONException e) {
					if (LOG.isErrorEnabled()) {
						LOG.error(String.format(
								"Connect parse exception: %s.", response), e); //$NON-NLS-1$
					}
				}

				// Reached after a JSONException, or when matching connections held no repository
				// with both languages.
				throw new WfaHttpResponseParserException(
						"Unexpected parse exception."); //$NON-NLS-1$
			}
		};
	}

	/**
	 * @see org.brarimex.tm3.wfa.util.IHttpResponseParserFactory#createDisconnectParser()
	 */
	@Override
	public IHttpResponseParser<Void> createDisconnectParser() {
		return new IHttpResponseParser<Void>() {

			@Override
			public Void parse(String response) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(response);
				}

				try {
					// Only checks that the body is a valid, error-free JSON object; JSON parse
					// errors are logged and ignored, and the result is always null.
					initTopObject(response);
				} catch (JSONException e) {
					if (LOG.isErrorEnabled()) {
						LOG.error(String.format(
								"Disconnect parse exception: %s.", response), //$NON-NLS-1$
								e);
					}

					// Do nothing. disconnect failed.
				}

				return null;
			}
		};
	}

	/**
	 * @see org.brarimex.tm3.wfa.util.IHttpResponseParserFactory#createGlossarySearchParser(java.lang.String,
	 *      int)
	 */
	@Override
	public IHttpResponseParser<List<Term>> createGlossarySearchParser(
			final String glossaryName, final int maxResult) {
		return new IHttpResponseParser<List<Term>>() {

			@Override
			public List<Term> parse(String response) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(response);
				}

				try {
					JSONObject top = initTopObject(response);

					List<Term> result = new ArrayList<Term>();
					// A response without "terms" is an empty search, not an error.
					if (!top.containsKey(TERMS)) {
						return result;
					}

					JSONArray list = top.getJSONArray(TERMS);
					// Caps the number of terms read at maxResult; for example, 12 terms with
					// maxResult 5 yields the first 5, and a maxResult of 0 or less yields an empty
					// list.
					int size = (list.size() > maxResult) ? maxResult : list
							.size();
					for (int i = 0; i < size; i++) {
						JSONObject jsonObject = list.getJSONObject(i);
						Term term = new Term(jsonObject
								.getString("source"),
								getSourceLocale(), jsonObject
										.getString("target"),
								getTargetLocale());
						term.setGlossaryName(glossaryName);
						term.setServerName(_serverName);
						// The term id combines the glossary id and the term id through
						// WfaIdHelper.implode.
						term.setId(WfaIdHelper.implode(jsonObject
								.getString("gloId"), jsonObject
								.getString("termId")));
						Map<GlossaryField, String> metadataMap = new HashMap<GlossaryField, String>();
						String comment = jsonObject
								.getString("comment");
						// Each of "comment" and "F2" must be present, since getString throws
						// otherwise, but an empty value adds no metadata entry.
						String id = jsonObject.getString("F2");
						if (!StringUtils.isEmpty(comment)) {
							metadataMap.put(GlossaryField.DESCRIPTION, comment);
						}
						if (!StringUtils.isEmpty(id)) {
							metadataMap.put(GlossaryField.ID, id);
						}
						term.setMetadata(metadataMap);
						result.add(term);
					}

					return result;
				} catch (JSONException e) {
					if (LOG.isErrorEnabled()) {
						LOG.error(String.format(
								"Parse tu search results exception: %s.", //$NON-NLS-1$
								response), e);
					}

					throw new WfaHttpResponseParserException(String.format(
							"Parse tu search results failed.")); //$NON-NLS-1$
				}
			}
		};
	}

	/**
	 * @see org.brarimex.tm3.wfa.util.IHttpResponseParserFactory#createSimpleValidationParser()
	 */
	@Override
	public IHttpResponseParser<Void> createSimpleValidationParser() {
		return new IHttpResponseParser<Void>() {

			@Override
			public Void parse(String response) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(response);
				}

				try {
					JSONObject top = initTopObject(response);
					// Accepts two shapes. Without top-level "success" or "error", every entry in
					// the "tms" or "glos" array must have an empty "error" and "success" true;
					// otherwise the top-level values decide.
					if (!top.containsKey(SUCCESS)
							&& !top.containsKey(ERROR_KEY)) {
						String type = isGlossary() ? GLOS_KEY : TMS_KEY;
						JSONArray reps = top.getJSONArray(type);
						for (int j = 0; j < reps.size(); j++) {
							JSONObject rep = reps.getJSONObject(j);
							String error = rep.getString(ERROR_KEY);
							if (StringUtils.isNotEmpty(error)) {
								throw new WfaHttpResponseParserException(
										String.format(
												"Server error: %s.", error)); //$NON-NLS-1$
							}

							if (!rep.getBoolean(SUCCESS)) {
								throw new WfaHttpResponseParserException(
										String.format(
												"Parse simple validate failed.")); //$NON-NLS-1$
							}
						}
					} else {
						// "success" is tested before "error", so a false success gives the generic
						// failure message even when an error text is present, and an object with
						// only "error" fails in getBoolean with a JSONException.
						if (!top.getBoolean(SUCCESS)) {
							throw new WfaHttpResponseParserException(
									String.format(
											"Parse simple validate failed.")); //$NON-NLS-1$
						}

						String error = top.getString(ERROR_KEY);
						if (StringUtils.isNotEmpty(error)) {
							throw new WfaHttpResponseParserException(
									String.format(
											"Server error: %s.", error)); //$NON-NLS-1$
						}
					}
				} catch (JSONException e) {
					if (LOG.isErrorEnabled()) {
						LOG.error(String.format(
								"Simple validate parse exception: %s.", response), e); //$NON-NLS-1$
					}

					throw new WfaHttpResponseParserException(
							String.format("Parse simple validate failed.")); //$NON-NLS-1$
				}

				return null;
			}
		};
	}

	/**
	 * @see org.brarimex.tm3.wfa.util.IHttpResponseParserFactory#createTmConcordanceSearchParser(int)
	 */
	@Override
	public IHttpResponseParser<List<XliffTmSegment>> createTmConcordanceSearchParser(
			final int maxResult) {
		return new IHttpResponseParser<List<XliffTmSegment>>() {

			@Override
			public List<XliffTmSegment> parse(String response) {
				return parseTmSearchInternal(maxResult, response);
			}
		};
	}

	/**
	 * @see org.brarimex.tm3.wfa.util.IHttpResponseParserFactory#createTmResultSearchParser(int)
	 */
	@Override
	public IHttpResponseParser<List<TmSearchResult>> createTmResultSearchParser(
			final int maxResult) {
		return new IHttpResponseParser<List<TmSearchResult>>() {

			@Override
			public List<TmSearchResult> parse(String response) {
				return parseTmResultInternal(maxResult, response);
			}

			private List<TmSearchResult> parseTmResultInternal(int maxResult,
					String response) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(response);
				}

				try {
					JSONObject top = initTopObject(response);

					List<TmSearchResult> results = new ArrayList<TmSearchResult>();
					if (!top.containsKey(TUS)) {
						return results;
					}

					JSONArray list = top.getJSONArray(TUS);
					// Same capping as the other list parsers: at most maxResult units, none when
					// maxResult is 0 or less.
					int size = (list.size() > maxResult) ? maxResult : list
							.size();
					for (int i = 0; i < size; i++) {
						JSONObject jsonObject = list.getJSONObject(i);

						TmSearchResult result = new TmSearchResult();
						result.setSource(jsonObject
								.getString("source"));
						result.setTarget(jsonObject
								.getString("target"));
						// "score" is optional, and a missing key leaves the result's default
						// score; "source", "target", "date", "userId" and the four attribute keys
						// are required, and a missing one fails the whole parse.
						if (jsonObject.containsKey("score")) {
							result.setScore(jsonObject.getInt("score"));
						}

						Map<String, String> attributeMap = new HashMap<String, String>();
						addToAttributes(SystemAttributeEnum.CUSTOM,
								"attribute1", jsonObject, attributeMap);
						addToAttributes(SystemAttributeEnum.FILENAME,
								"attribute2", jsonObject, attributeMap);
						addToAttributes(SystemAttributeEnum.PROJECT,
								"attribute3", jsonObject, attributeMap);
						addToAttributes(SystemAttributeEnum.STATUS,
								"attribute4", jsonObject, attributeMap);
						result.setAttributes(attributeMap);

						String temp;
						// A non-empty date is parsed with the inherited DATE_FORMAT and stored as
						// epoch milliseconds; a text the format rejects raises ParseException,
						// which also fails the whole parse.
						if (!StringUtils.isEmpty(temp = jsonObject
								.getString("date"))) {
							result.setCreationDate(DATE_FORMAT.parse(temp)
									.getTime());
						} else {
							// Without a date, the session date is used when isUseSessionDate is
							// true; otherwise the creation date is null.
							result.setCreationDate(isUseSessionDate() ? getSessionDate()
									.getTime() : null);
						}

						result.setCreationUser(jsonObject
								.getString("userId"));
						result.setTmName(getConnectionName());
						result.setServerName(_serverName);
						result.setIsRemote(true);
						result.setMt(false);
						// Workgroup is always the fixed value "1" for WFA results, whatever the
						// response holds.
						result.setWorkgroup("1"); //$NON-NLS-1$
						results.add(result);
					}

					return results;
				} catch (JSONException e) {
					if (LOG.isErrorEnabled()) {
						LOG.error(String.format(
								"Parse tu search results exception: %s.", //$NON-NLS-1$
								response), e);
					}

					throw new WfaHttpResponseParserException(String.format(
							"Parse tu search results failed.")); //$NON-NLS-1$
				} catch (java.text.ParseException e) {
					if (LOG.isErrorEnabled()) {
						LOG.error(String.format(
								"Parse tu search results exception: %s.", //$NON-NLS-1$
								response), e);
					}

					throw new WfaHttpResponseParserException(String.format(
							"Parse tu search results failed.")); //$NON-NLS-1$
				}
			}
		};
	}

	/**
	 * @see org.brarimex.tm3.wfa.util.IHttpResponseParserFactory#createTmSearchParser(int)
	 */
	@Override
	public IHttpResponseParser<List<XliffTmSegment>> createTmSearchParser(
			final int maxResult) {
		return new IHttpResponseParser<List<XliffTmSegment>>() {

			@Override
			public List<XliffTmSegment> parse(String response) {
				return parseTmSearchInternal(maxResult, response);
			}
		};
	}

	/**
	 * Copies one attribute from the JSON unit into the map under the system attribute's own name;
	 * for example, "attribute2": "a.doc" becomes an entry under FILENAME's attribute name. Empty
	 * values and a null att are skipped, but a missing key throws JSONException to the calling
	 * parser.
	 */
	private void addToAttributes(SystemAttributeEnum att, String key,
			JSONObject jsonObject, Map<String, String> attributeMap) {
		String value = jsonObject.getString(key);
		if (StringUtils.isNotEmpty(value) && (att != null)) {
			attributeMap.put(att.attribute(), value);
		}
	}

	/**
	 * Common entry step for every parser: returns the parsed object, or throws
	 * WfaHttpResponseParserException with one of three error texts. These are the raw body when it
	 * is not JSON-like, NOT_VALID_JSON when parsing fails, or the "API error" value.
	 */
	private JSONObject initTopObject(String response) {
		String error = null;
		JSONObject top = null;
		// JSONUtils.mayBeJSON only looks at the text's outline, so a body that passes can still
		// fail in fromObject below.
		if (!JSONUtils.mayBeJSON(response)) {
			error = response;
		} else {
			try {
				top = JSONObject.fromObject(response);
				if (top.containsKey(API_ERROR_KEY)) {
					error = top.getString(API_ERROR_KEY);
				}
			} catch (Exception e) {
				// Any failure here, including a JSON array that fromObject cannot turn into an
				// object, is reduced to the NOT_VALID_JSON marker.
				error = NOT_VALID_JSON;
			}
		}

		if (error == null) {
			return top;
		}

		// The second constructor argument is true only when the error text is exactly
		// "DISCONNECTED".
		throw new WfaHttpResponseParserException(
				String.format("Server error: %s.", error),
				DISCONNECTED_ERROR_VALUE.equals(error));
	}

	/**
	 * Shared by the TM search and concordance parsers. Each unit's WordFast-coded source and
	 * target become XLIFF elements wrapped in an XliffTmSegment with the connection's locales,
	 * attributes, combined tm/tu id and creation data.
	 */
	private List<XliffTmSegment> parseTmSearchInternal(int maxResult,
			String response) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(response);
		}

		try {
			JSONObject top = initTopObject(response);

			List<XliffTmSegment> result = new ArrayList<XliffTmSegment>();
			if (!top.containsKey(TUS)) {
				return result;
			}

			JSONArray list = top.getJSONArray(TUS);
			// At most maxResult units are converted; 0 or a negative value gives an empty list.
			int size = (list.size() > maxResult) ? maxResult : list.size();
			for (int i = 0; i < size; i++) {
				JSONObject jsonObject = list.getJSONObject(i);

				// The same tag map goes to decodeSource and then to decodeTarget, so anything the
				// source decode records is visible to the target decode. Keep the source call
				// first.
				Map<Integer, Integer> wfTags = new HashMap<Integer, Integer>();
				String sourceContent = WordFastCodec.decodeSource(
						jsonObject.getString("source"), wfTags);
				String targetContent = WordFastCodec.decodeTarget(
						jsonObject.getString("target"), wfTags);

				Element targetElement = XliffUtils
						.createTargetElement(targetContent);

				XliffTarget xliffTarget = new XliffTarget(targetElement, null);
				if (jsonObject.containsKey("score")) {
					xliffTarget.updateScore(jsonObject.getInt("score"));
				}

				Element sourceElement = XliffUtils
						.createSegmentElement(sourceContent);
				XliffSource xliffSource = new XliffSource(sourceElement, null);

				XliffTmSegment segment = new XliffTmSegment(xliffSource,
						getSourceLocale(), xliffTarget, getTargetLocale());

				Map<String, String> attributeMap = new HashMap<String, String>();
				addToAttributes(SystemAttributeEnum.CUSTOM, "attribute1",
						jsonObject, attributeMap);
				addToAttributes(SystemAttributeEnum.FILENAME, "attribute2",
						jsonObject, attributeMap);
				addToAttributes(SystemAttributeEnum.PROJECT, "attribute3",
						jsonObject, attributeMap);
				addToAttributes(SystemAttributeEnum.STATUS, "attribute4",
						jsonObject, attributeMap);
				segment.setAttributeMap(attributeMap);

				segment.setTmId(WfaIdHelper.implode(
						jsonObject.getString("tmId"),
						jsonObject.getString("tuId")));

				String temp;
				// Unlike TmSearchResult, the segment stores the parsed Date itself rather than
				// milliseconds, and the session-date fallback is also a Date.
				if (!StringUtils
						.isEmpty(temp = jsonObject.getString("date"))) {
					segment.setCreationDate(DATE_FORMAT.parse(temp));
				} else {
					segment.setCreationDate(isUseSessionDate() ? getSessionDate()
							: null);
				}

				segment.setCreationUser(jsonObject.getString("userId"));
				segment.setTmName(getConnectionName());
				segment.setServerName(_serverName);
				// Only XliffTmSegment results carry the secondary flag and the WF_ANYWHERE_TM
				// target engine; TmSearchResult results do not.
				segment.setSecondary(isSecondary());
				segment.setRemote(true);
				segment.setMt(false);
				segment.setWorkgroup("1"); //$NON-NLS-1$
				segment.setTargetEngine(XliffTargetEngine.WF_ANYWHERE_TM);
				result.add(segment);
			}

			return result;
		} catch (JSONException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error(String.format("Parse tu search results exception: %s.", //$NON-NLS-1$
						response), e);
			}

			throw new WfaHttpResponseParserException(String.format(
					"Parse tu search results failed.")); //$NON-NLS-1$
		} catch (java.text.ParseException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error(String.format("Parse tu search results exception: %s.", //$NON-NLS-1$
						response), e);
			}

			throw new WfaHttpResponseParserException(String.format(
					"Parse tu search results failed."));
		}
	}
}
