package org.brarimex.tm3.wfa.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.wfa.WfaApiVersion;

@SuppressWarnings("nls")
public class WfaConnectionString {
	public static WfaConnectionString getInstance() {
		return new WfaConnectionString();
	}

	private Map<String, String> _params;

	private WfaConnectionString() {
		_params = new LinkedHashMap<String, String>();
		_params.clear();
	}

	public String createAndDisplayName() throws TmURIParseException {
		StringBuilder result = new StringBuilder();
		result.append(getProtocol());
		result.append("://");
		result.append(getAdress());
		result.append('?');

		result.append("version");
		result.append('=');
		result.append(getVersionAsString());
		result.append('&');
		result.append("wfakey");
		result.append('=');
		result.append(isSecure() ? "*****" : getKey());

		if (getSourceLocale() != null) {
			result.append('&');
			result.append("src");
			result.append('=');
			result.append(getSourceLocale().getCode());
		}

		if (getTargetLocale() != null) {
			result.append('&');
			result.append("tgt");
			result.append('=');
			result.append(getTargetLocale().getCode());
		}

		return result.toString();
	}

	public WfaConnectionString fromText(String binText) throws TmURIParseException {
		if (StringUtils.isEmpty(binText)) {
			throw new TmURIParseException(Messages.getString("WfaConnectionString.0"));
		}
		// Returns this so that getInstance().fromText(text) can be chained.
		procesUrl(binText);
		return this;

	}

	/**
	 * Drops one trailing slash before appending the version path, so the join does not double the
	 * slash, and leaves a URL that already ends with that path unchanged.
	 */
	public String getAdress(String startUrl, WfaApiVersion version) {
		if (startUrl.endsWith(version.getUrlPath())) {
			return startUrl;
		}

		if (startUrl.endsWith("/")) {
			startUrl = startUrl.substring(0, startUrl.length() - 1);
		}

		startUrl = startUrl.concat(version.getUrlPath());
		return startUrl;
	}

	public String getKey() {
		return _params.get("wfakey");
	}

	public Locale getSourceLocale() {
		// Builds a new Locale from the stored code on each call; returns null when the parameter
		// was not given.
		if (_params.containsKey("src")) {
			return Locale.makeLocale(_params.get("src"));
		} else {
			return null;
		}
	}

	public Locale getTargetLocale() {
		if (_params.containsKey("tgt")) {
			return Locale.makeLocale(_params.get("tgt"));
		} else {
			return null;

		}
	}

	public String getUrl() {
		StringBuilder result = new StringBuilder();
		result.append(isSecure() ? "https://" : "http://");
		result.append(getCleanAdress());
		result.append(getVersion().getUrlPath());
		return result.toString();
	}

	public WfaApiVersion getVersion() {
		// putVersion stores the enum constant name, so valueOf here reverses it.
		return WfaApiVersion.valueOf(_params.get("version"));
	}

	private void checkLocale(String value) throws TmURIParseException {
		try {
			// Any exception from makeLocale becomes a parse error naming the value.
			Locale.makeLocale(value);
		} catch (Exception e) {
			throw new TmURIParseException(String.format(Messages.getString("WfaConnectionString.1"), value));
		}
	}

	private void checkRequiredParams() throws TmURIParseException {
		for (String param : ConnectionStringConstants.REQUIRED) {
			if (!_params.containsKey(param)) {
				throw new TmURIParseException(String.format(Messages.getString("WfaConnectionString.2"), param));
			}
		}
	}

	private String getAdress() {
		return _params.get("adress");
	}

	private String getCleanAdress() {
		String result = _params.get("adress");
		// The condition is "> 0", so a slash at index 0 is kept and the address is not cut there.
		if (result.indexOf("/") > 0) {
			result = result.substring(0, result.indexOf("/"));
		}
		return result;
	}

	private String getProtocol() {
		return _params.get("protocol");
	}

	/**
	 * Maps back to the short form that putVersion accepts, so a display string parses again to the
	 * same version.
	 */
	private String getVersionAsString() throws TmURIParseException {

		WfaApiVersion version = getVersion();
		switch (version) {
		case WFA_API_01:
			return "V1";
		case WFA_API_02:
			return "V2";
		case WFA_API_03:
			return "V3";
		default:
			throw new TmURIParseException(String.format(Messages.getString("WfaConnectionString.3"), version));
		}

	}

	private void handleParam(int paramKeyFrom, int paramKeyTo, int paramValueTo, String binText)
			throws TmURIParseException {
		// The key spans [paramKeyFrom, paramKeyTo) and the value spans (paramKeyTo, paramValueTo);
		// empty keys and values are rejected. In "src=en&", from 0, '=' at 3 and '&' at 6 give key
		// "src" and value "en". In a segment with no '=', paramKeyTo still holds the previous '='
		// index, which lies before paramKeyFrom, so the segment is rejected.
		if (paramKeyFrom >= paramKeyTo + 1 || paramKeyTo + 1 >= paramValueTo || paramKeyFrom >= paramValueTo) {
			throw new TmURIParseException(String.format(Messages.getString("WfaConnectionString.4"), binText));
		}

		String key = binText.substring(paramKeyFrom, paramKeyTo);
		String value = binText.substring(paramKeyTo + 1, paramValueTo);
		// Unknown keys fail the parse; a repeated key overwrites the earlier value.
		switch (key) {
		case "wfakey":
			_params.put("wfakey", value);
			break;
		case "src":
			checkLocale(value);
			_params.put("src", value);
			break;
		case "tgt":
			checkLocale(value);
			_params.put("tgt", value);
			break;
		case "version":
			putVersion(value);
			break;
		default:
			throw new TmURIParseException(String.format(Messages.getString("WfaConnectionString.5"), key));
		}
	}

	private boolean isSecure() {
		// Boolean.valueOf gives false for a missing entry, so a string without a protocol counts
		// as not secure.
		return Boolean.valueOf(_params.get("secure"));
	}

	private void procesUrl(String url) throws TmURIParseException {
		int paramValueSeparator = 0;
		int currentStart = 0;

		char[] urlCharList = url.toCharArray();

		for (int i = 0; i < urlCharList.length; i++) {
			// A ':' is taken as the protocol end only while currentStart is still 0, so a later
			// colon such as a port is skipped. The jump of 3 steps over "://".
			if (urlCharList[i] == ':' && currentStart == 0) {
				setProtocol(url, i);
				currentStart = i + 3;
			} else if (urlCharList[i] == '?') {
				setAdrress(currentStart, i, url);
				currentStart = i + 1;
			} else if (urlCharList[i] == '=') {
				paramValueSeparator = i;
			} else if (urlCharList[i] == '&') {
				handleParam(currentStart, paramValueSeparator, i, url);
				currentStart = i + 1;
			}
		}

		// The last parameter has no trailing '&', so it is handled here; a string ending in '&'
		// leaves currentStart at the length and adds nothing.
		if (currentStart < urlCharList.length) {
			handleParam(currentStart, paramValueSeparator, urlCharList.length, url);
		}

		// The required keys are checked after the whole scan, so parameter order does not matter.
		checkRequiredParams();

	}

	private void putVersion(String version) throws TmURIParseException {
		// Accepts V1, V2 or V3 in any case and stores the matching enum constant name.
		if (!(version.equalsIgnoreCase("V1") || version.equalsIgnoreCase("V2") || version.equalsIgnoreCase("V3"))) {
			throw new TmURIParseException(String.format(Messages.getString("WfaConnectionString.6"), version));
		}

		if (version.equalsIgnoreCase("V1")) {
			_params.put("version", WfaApiVersion.WFA_API_01.toString());
		} else if (version.equalsIgnoreCase("V2")) {
			_params.put("version", WfaApiVersion.WFA_API_02.toString());
		} else {
			_params.put("version", WfaApiVersion.WFA_API_03.toString());
		}
	}

	private void setAdrress(int currentStart, int i, String url) throws TmURIParseException {
		if (currentStart >= i || i > url.length()) {
			throw new TmURIParseException(String.format(Messages.getString("WfaConnectionString.7"), url));
		}
		String address = url.substring(currentStart, i);
		if (StringUtils.isEmpty(address)) {
			throw new TmURIParseException(String.format(Messages.getString("WfaConnectionString.8"), url));
		}
		_params.put("adress", address);
	}

	private void setProtocol(String url, int i) throws TmURIParseException {
		String protocol = url.substring(0, i);
		// Protocols shorter than three characters, such as "ab", are rejected.
		if (StringUtils.isEmpty(protocol) || protocol.length() < 3) {
			throw new TmURIParseException(String.format(Messages.getString("WfaConnectionString.9"), url));
		}

		_params.put("protocol", protocol);
		// "https" yields true and "http" yields false.
		_params.put("secure", String.valueOf(protocol.endsWith("s")));
	}

}
