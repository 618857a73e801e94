package org.brarimex.tm3.analyzer;

/*
 * Marker interface for storing component specific information for chaining.
 */
public interface AnalyzerComponentInfo {

}
