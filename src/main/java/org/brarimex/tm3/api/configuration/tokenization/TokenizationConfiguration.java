/*
 * Holds tokenization options. It has four boolean switches for the built-in currency, datetime,
 * number and percentage tokens, a list of custom regex tokens and a list of token strings.
 */
package org.brarimex.tm3.api.configuration.tokenization;

import java.util.ArrayList;
import java.util.List;

public class TokenizationConfiguration {

  /**
   * All four built-in switches start true, so a new configuration enables every built-in token
   * until a setter turns one off.
   */
  private boolean _currencyEnabled = true;

  private boolean _datetimeEnabled = true;

  private boolean _numberEnabled = true;

  private boolean _percentageEnabled = true;

  private List<RegexpCustomToken> _regexpCustomTokens;

  private List<String> _tokens;

  /**
   * Both lists start empty rather than null. The getters hand out these live lists, so callers can
   * add entries by changing them directly.
   */
  public TokenizationConfiguration() {
    _regexpCustomTokens = new ArrayList<>();
    _tokens = new ArrayList<>();
  }

  public List<RegexpCustomToken> getRegexpCustomTokens() {
    return _regexpCustomTokens;
  }

  public List<String> getTokens() {
    return _tokens;
  }

  public boolean isCurrencyEnabled() {
    return _currencyEnabled;
  }

  public boolean isDatetimeEnabled() {
    return _datetimeEnabled;
  }

  public boolean isNumberEnabled() {
    return _numberEnabled;
  }

  public boolean isPercentageEnabled() {
    return _percentageEnabled;
  }

  public void setCurrencyEnabled(boolean currencyEnabled) {
    this._currencyEnabled = currencyEnabled;
  }

  public void setDatetimeEnabled(boolean datetimeEnabled) {
    this._datetimeEnabled = datetimeEnabled;
  }

  public void setNumberEnabled(boolean numberEnabled) {
    this._numberEnabled = numberEnabled;
  }

  public void setPercentageEnabled(boolean percentageEnabled) {
    this._percentageEnabled = percentageEnabled;
  }

  public void setRegexpCustomTokens(List<RegexpCustomToken> regexpCustomTokens) {
    this._regexpCustomTokens = regexpCustomTokens;
  }

}
