package org.brarimex.tm3.pseudotranslator;

import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;

/**
 * Bean with information about the pseudotranslated paragraph
 */
public class PseudoTranslateInfoBean implements AnalyzerComponentInfo {

}
