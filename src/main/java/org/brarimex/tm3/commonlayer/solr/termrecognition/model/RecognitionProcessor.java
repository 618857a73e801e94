/*
 * Holds the match post-processor built by the factory; the setter replaces it, and the field is
 * also reachable from within this package.
 */
package org.brarimex.tm3.commonlayer.solr.termrecognition.model;

import org.brarimex.foundation3.solr.IMatchPostProcessor;

public class RecognitionProcessor {
  IMatchPostProcessor _processor;

  public RecognitionProcessor(IMatchPostProcessor processor) {
    _processor = processor;
  }

  @SuppressWarnings("rawtypes")
  public IMatchPostProcessor getMatchProcessor() {
    return _processor;
  }

  @SuppressWarnings("rawtypes")
  public void setMatchProcessor(IMatchPostProcessor processor) {
    _processor = processor;
  }
}
