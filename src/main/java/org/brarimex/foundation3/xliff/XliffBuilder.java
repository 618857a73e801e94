/*
 * Interface through which a TXLF document is assembled: target settings, editor flags and user
 * attributes are set, skeleton content and paragraphs are added, and the resulting XliffDocument
 * and file are obtained through getters.
 */
package org.brarimex.foundation3.xliff;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TranslatedContent;
import org.brarimex.foundation3.qamodel.QAModel;
import org.brarimex.foundation3.xliff.model.EditorOptions;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

/**
 * Builds a new TXLF file page by page from paragraphs, then saves it.
 */
public interface XliffBuilder {

    /**
     * configConverter supplies createConfigurationString, which turns the Configuration into the
     * text kept in the file.
     */
    void addFiltersConfiguration(Configuration configuration, XliffConfigurationConverter configConverter);

    void addFiltersVersion(String filtersVersion);

    void addPage();

    /**
     * Three overloads: from translated contents or from a translatable content, both returning the
     * paragraph created, or adding an existing paragraph.
     */
    XliffParagraph addParagraph(List<TranslatedContent> translatedContents);

    XliffParagraph addParagraph(TranslatableContentBuilder.TranslatableContent content);

    void addParagraph(XliffParagraph paragraph);

    /**
     * The skeleton can be given as a File, an InputStream or a String.
     */
    void addSkeleton(File externalSkeletonFile);

    void addSkeleton(InputStream internalSkeletonInputStream);

    void addSkeleton(String skeletonContent);

    void addUserAttribute(String key, String value);

    void addUserAttributes(Map<String, String> customAttributes);

    String getDatatype();

    String getOriginalFileName();

    int getPageCount();

    int getParagraphCount();

    Locale getSourceLocale();

    Locale getTargetLocale();

    XliffDocument getXliffDocument();

    File getXliffFile();

    boolean removeTemporaryData();

    void save(File targetFile);

    void setCanEditSource(boolean canEditSource);

    void setCanMerge(boolean canMerge);

    void setCanSplitMerge(boolean canSplitMergeInParagraph);

    void setCanUnlockExacts(boolean canUnlockExacts);

    void setGrading(EditorOptions.GradingEnum grading);

    void setOutForReview(boolean outForReview);

    void setParagraphsPerPage(int paragraphsPerPage);

    void setQaModel(QAModel qaModel);

    void setSplitFile(String splitFile);

    void setSplitFileSequence(String splitFileSequence);

    void setTargetEncoding(String encoding);

    void setTargetEol(String eol);

    void setTargetLocale(Locale locale);
}
