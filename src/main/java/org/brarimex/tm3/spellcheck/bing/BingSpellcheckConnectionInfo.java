/*
 * Holds the settings for the spell-check service: API key, market locale code, spell mode and the
 * largest text piece to send. The piece limit is fixed in the constructor from the locale, the
 * mode and the requested length. The request URL is built from the endpoint plus the locale and
 * mode query parameters.
 */
package org.brarimex.tm3.spellcheck.bing;

import org.brarimex.tm3.api.spellcheck.SpellCheckConnectionInfo;

public class BingSpellcheckConnectionInfo extends SpellCheckConnectionInfo {

  public static final String ENDPOINT = "https://api.cognitive.microsoft.com/bing/v7.0/spellcheck";
  public static final String PARAMETERS = "?mkt=%s&mode=%s";

  private static final long serialVersionUID = 1L;

  private String _apiKey;
  private String _localeCode;
  private final int _maxTextLenght;
  private BingSpellMode _spellMode;

  public BingSpellcheckConnectionInfo() {
    // A requested length of 0 leaves the limit at the calculator's supported maximum.
    this(null, null, null, 0);
  }

  public BingSpellcheckConnectionInfo(String apiKey, String localeCode, BingSpellMode mode,
      int maxTextLenght) {
    setApiKey(apiKey);
    setLocaleCode(localeCode);
    setSpellMode(mode);
    // Computed once; changing the locale or mode later through the setters does not change it.
    _maxTextLenght = provideMaxTextLength(localeCode, mode, maxTextLenght);
  }

  public String getApiKey() {
    return _apiKey;
  }

  public String getLocaleCode() {
    return _localeCode;
  }

  public int getMaxTextLenght() {
    return _maxTextLenght;
  }

  public BingSpellMode getSpellMode() {
    return _spellMode;
  }

  /**
   * With the system property tm3.bing.host set (e.g. "http://127.0.0.1:8080") the same path is
   * asked of that host instead.
   */
  public String provideUrlWithParameters() {
    String host = System.getProperty("tm3.bing.host");
    // The pattern strips the scheme and host from the endpoint, so only its path is appended to
    // the property's host; the query parameters are added in both cases.
    return (host == null ? ENDPOINT : host + ENDPOINT.replaceFirst("^[a-z]+://[^/?]*", "")) + provideUrlParameters();
  }

  public void setApiKey(String apiKey) {
    _apiKey = apiKey;
  }

  public void setLocaleCode(String localeCode) {
    _localeCode = localeCode;
  }

  public void setSpellMode(BingSpellMode spellMode) {
    _spellMode = spellMode;
  }

  @Override
  public String toString() {
    String result = super.toString();
    // Falls back to the request URL when the parent gives no text.
    if (result == null) {
      result = provideUrlWithParameters();
    }
    return result;
  }

  private int calculateMaxTextLength(int modeMaxSupportedLength, int requestedLength) {
    // Takes the smaller of the two: supported 10000 and requested 1500 gives 1500, while requested
    // 20000 gives 10000.
    return requestedLength <= modeMaxSupportedLength ? requestedLength : modeMaxSupportedLength;
  }

  private int provideMaxTextLength(String localeCode, BingSpellMode mode, int requestedTextLenght) {
    BingMaxSupportedCharactersCalculator calculator = new BingMaxSupportedCharactersCalculator();
    int maxSupportedLength = calculator.provideMaxTextLength(localeCode, mode);
    return requestedTextLenght == 0 ? maxSupportedLength
        : calculateMaxTextLength(maxSupportedLength, requestedTextLenght);
  }

  private String provideUrlParameters() {
    String mkt = getLocaleCode();
    String mode = getSpellMode().getMode();
    return String.format(PARAMETERS, mkt, mode);
  }
}
