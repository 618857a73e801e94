package org.brarimex.foundation3.placeables;

/**
 * A source with its translation and the score of that translation, as a builder takes it.
 */
public interface TranslatedContent
{
    TranslatableContentBuilder.TranslatableContent getSourceContent();

    TranslatableContentBuilder.TranslatableContent getTargetContent();

    int getTmScore();

    boolean isEmptySourceContent();

    boolean isEmptyTargetContent();
}
