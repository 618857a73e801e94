/*
 * Callback that reports an intermediate highlighting result together with a description of the
 * phase that produced it.
 */
package org.brarimex.tm3.commonlayer.util.highlight;

public interface HighlightLogger {

  void log(HighlightingInternalResult result, String phaseDescription);
}
