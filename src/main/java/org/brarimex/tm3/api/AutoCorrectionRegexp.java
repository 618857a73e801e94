/*
 * Pairs a compiled regular expression with an XliffTargetReplacement type. The pattern is compiled
 * once in the constructor, so an invalid expression fails there with PatternSyntaxException. With
 * the one-argument constructor, the type stays null until setAutoCorrectionType is called.
 */
package org.brarimex.tm3.api;

import java.util.regex.Pattern;

import org.brarimex.foundation3.xliff.model.XliffTargetReplacement;

public class AutoCorrectionRegexp {

  private XliffTargetReplacement _autoCorrectionType;

  private Pattern pattern;

  public AutoCorrectionRegexp(String regexp, XliffTargetReplacement autoCorrectionType) {
    this(regexp);
    _autoCorrectionType = autoCorrectionType;
  }

  public AutoCorrectionRegexp(String regexp) {
    // UNICODE_CASE only affects case-insensitive matching, so matching stays case-sensitive unless
    // the expression itself turns on case folding, for example with (?i).
    pattern = Pattern.compile(regexp, Pattern.UNICODE_CASE);
  }

  public XliffTargetReplacement getAutoCorrectionType() {
    return _autoCorrectionType;
  }

  public Pattern getPattern() {
    return pattern;
  }

  public String getRegexp() {
    // Pattern.toString returns the source expression passed to compile.
    return pattern.toString();
  }

  public void setAutoCorrectionType(XliffTargetReplacement autoCorrectionType) {
    this._autoCorrectionType = autoCorrectionType;
  }

}
