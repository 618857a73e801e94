package org.brarimex.tm3.pseudotranslator;

import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;

/**
 * Bean with information about the pseudoexpanded paragraph
 */
public class PseudoExpandInfoBean implements AnalyzerComponentInfo {
}
