/*
 * Contract for a counting algorithm: count or countText fills internal tallies, which the getters
 * read until the next count or reset, and getType names the algorithm.
 */
package org.brarimex.tm3.wordcounter;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.placeables.TextHolder;

public interface WordCounterStrategy {

  void count(List<TextHolder> segment);

  void countText(String text);

  int getCharCount();

  int getFarEastCharCount();

  int getNonWordCount();

  int getTagCount();

  default List<String> getTokenTypes() {
    return List.of();
  }

  String getType();

  int getWordAlphaNumericCount();

  int getWordCount();

  int getWordNumericCount();

  void reset();

  void setConfiguration(Configuration config);
}
