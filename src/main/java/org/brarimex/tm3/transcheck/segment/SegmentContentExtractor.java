/*
 * Copies the text holders (tags and text) of an XLIFF content into a new list, either from its
 * accepted-changes view or its plain view. A null content yields an empty list instead of failing.
 */
package org.brarimex.tm3.transcheck.segment;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;

/**
 * Utility class for segment.
 */
public class SegmentContentExtractor {

  /**
   * Extracts segment elements with accepted changes: tags and text.
   *
   * @param content
   * @return list of elements from segment
   */
  public List<TextHolder> extractContentElementsWithAcceptedChanges(AbstractXliffContent content) {
    return content == null ? new ArrayList<>() : extractElements(content.getAcceptedChangesTextHolderIterator());
  }

  public List<TextHolder> extractContentElements(AbstractXliffContent content) {
    return content == null ? new ArrayList<>() : extractElements(content.getTextHolderIterator());
  }
  
  private List<TextHolder> extractElements(Iterable<TextHolder> iterator) {
    List<TextHolder> extractedTagsAndTexts = new ArrayList<>();

    // The iterable handed in must really be an AbstractXliffContent.TextHolderIterator, because it
    // is cast and walked as an iterator; any other Iterable type fails here with a
    // ClassCastException.
    AbstractXliffContent.TextHolderIterator it = (AbstractXliffContent.TextHolderIterator) iterator;
    while (it.hasNext()) {
      TextHolder tmpText = it.next();
      extractedTagsAndTexts.add(tmpText);
    }

    return extractedTagsAndTexts;
  }

}
