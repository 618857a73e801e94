package org.brarimex.tm3.pseudotranslator;

/**
 * Bean for holding pseudotranslator rule
 * A single pseudotrans rules is used for foreign expansion
 */
public class PseudoTranslationRule
{
  private String search;
  private String replace;
  /**
   * Percentage relative to text size; the initializer is always replaced by the constructor
   * argument.
   */
  private int  expansion = 1; //(percentage;relative to text size)

  public PseudoTranslationRule(String search, String replace, int expansion)
  {
    this.search = search;
    this.replace = replace;
    this.expansion = expansion;
  }
  public String getSearch()
  {
    return search;
  }
  public String getReplace()
  {
    return replace;
  }
  public int getExpansion()
  {
    return expansion;
  }
}
