/*
 * Declares the views that source and target content give of their text: plain text, text with
 * whitespace, XLIFF markup, markup for TM, text content and text holders. Each view comes in three
 * forms: current, with tracked changes accepted, and with them rejected. The interface also covers
 * placeable replacement and rewriting from built translatable content.
 */
package org.brarimex.foundation3.xliff.model;

import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

/**
 * Interface XliffContent encapsulates all the methods for Source and Target
 * that manipulate their Foundation content.
 * 
 *
 */
public interface XliffContent {

    String extractTextOnly();
    
    String extractAcceptedChangesTextOnly();
    
    String extractRejectedChangesTextOnly();
    
    /**
     * The plain view returns an Iterable, while the accepted and rejected views return the
     * concrete AbstractXliffContent.TextHolderIterator type.
     */
    Iterable<TextHolder> getTextHolderIterator();
    
    AbstractXliffContent.TextHolderIterator getAcceptedChangesTextHolderIterator();
    
    AbstractXliffContent.TextHolderIterator getRejectedChangesTextHolderIterator();
    
    String getTextWithWhite();
    
    String getAcceptedChangesTextWithWhite();
    
    String getRejectedChangesTextWithWhite();

    String getXliffContent();
    
    String getAcceptedChangesXliffContent();

    String getRejectedChangesXliffContent();
    
    String getXliffContentForTm();
    
    String getAcceptedChangesXliffContentForTm();
    
    String getRejectedChangesXliffContentForTm();

    String getXliffTextContent();
    
    String getAcceptedChangesXliffTextContent();

    String getRejectedChangesXliffTextContent();

    String replacePlaceables(String translation);

    void update(TranslatableContentBuilder.TranslatableContent translatableContent);
}
