/*
 * Builds, once at construction, a detached paragraph-content element from all segments of a
 * paragraph, taking each segment's target or its source. The constructor updates whitespace (in
 * target mode only) and converts isolated tags, then feeds each segment's text and placeables in
 * order into a SEGMENT content builder. Each placeable's inner content is rebuilt so that sub
 * elements remain sub elements carrying their paragraph id, datatype and type, and no other
 * paragraph is looked up. The result is returned by provideXliffContent, and update always throws.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.PhantomTagConverter;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffSub;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

public class XliffTranslatedParagraphContent2 extends AbstractTranslatedParagraphContent {

    private static final String PARAGRAPH_CONTENT = "paragraph-content";

    private static final Log _logger = LogFactory.getLog(XliffTranslatedParagraphContent2.class);

    /**
     * True means a segment uses its target unless the target is null or EXCLUDED; false always
     * uses the source.
     */
    private boolean _isTarget;

    /**
     * Built once in the constructor and never replaced.
     */
    private Element _paragraphContentElement;

    public XliffTranslatedParagraphContent2(XliffParagraph paragraph) {
        this(paragraph, true);
    }

    public XliffTranslatedParagraphContent2(XliffParagraph paragraph, boolean isTarget) {
        super(paragraph);
        _isTarget = isTarget;

        // Both steps run before createParagraphContent so that the element is built from the
        // adjusted paragraph.
        if (_isTarget) {
            paragraph.updateFEWhitespace();
        }
        new PhantomTagConverter().unbreakIsolated(paragraph);
        _paragraphContentElement = createParagraphContent(paragraph);
    }

    @Override
    public void update(TranslatableContentBuilder.TranslatableContent content) {
        // The content is fixed at construction; updating is not supported.
        throw new UnsupportedOperationException(Messages.getString("XliffTranslatedParagraphContent.7")); //$NON-NLS-1$
    }

    /**
     * Appends one segment's holders in order. The rid check receives a copy of the full list, so
     * each opening tag is compared with every holder of the segment. Text holders with null or
     * empty text are skipped.
     */
    private void copyFromTextHolderIterator(List<TextHolder> segmentTextHolders,
                                            TranslatableContentBuilder contentBuilder) {
        List<TextHolder> allSegmentTextHolders = new ArrayList<TextHolder>(segmentTextHolders);
        for (TextHolder textHolder : segmentTextHolders) {
            if (textHolder instanceof TypedPlaceable) {
                TypedPlaceable typedPlaceable = (TypedPlaceable) textHolder;
                PlaceableContentBuilder.PlaceableContent placeableContent = createPlaceableContent(
                                                                           typedPlaceable.getTextHolderIterator());
                typedPlaceable.setContent(placeableContent);
                if (typedPlaceable.isOpeningTag()) {
                    makePlaceableRidUnique(typedPlaceable, allSegmentTextHolders);
                }
                // Isolated and paired placeables are added through different builder calls.
                if (typedPlaceable.isIsolated()) {
                    contentBuilder.addIsolatedPlaceable(typedPlaceable);
                } else {
                    contentBuilder.addPlaceable(typedPlaceable);
                }
            } else {
                String text = textHolder.getText();
                if (StringUtils.isNotEmpty(text)) {
                    contentBuilder.addText(text);
                }
            }
        }
    }

    /**
     * Only the child nodes of the element produced by XliffUtils are moved under a new
     * paragraph-content element; the wrapper element is discarded.
     */
    private Element createParagraphContent(XliffParagraph paragraph) {
        TranslatableContentBuilder contentBuilder =
                                                  new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        createParagraphContentInternal(paragraph, contentBuilder);
        Element temp = XliffUtils.createElementFromContent(contentBuilder.getTranslatableContent()
                                                                         .getContent());
        Element result = DocumentHelper.createElement(PARAGRAPH_CONTENT);
        result.content().addAll(temp.content());
        return result;
    }

    /**
     * Example: in target mode, a segment whose target state is EXCLUDED contributes its source
     * text; in source mode, the source is always used.
     */
    private void createParagraphContentInternal(XliffParagraph paragraph, TranslatableContentBuilder contentBuilder) {
        XliffParagraph.XliffSegmentIterator segmentIterator = paragraph.getSegmentsIterator();
        Iterator iterator = segmentIterator.iterator();
        while (iterator.hasNext()) {
            XliffSegment segment = (XliffSegment) iterator.next();
            // Each segment is unsimplified before its source or target is read.
            segment.unsimplify();

            if (_logger.isDebugEnabled()) {
                _logger.debug(
                        String.format(Messages.getString("XliffTranslatedParagraphContent.0"), segment.getId())); //$NON-NLS-1$
            }

            XliffSource source = segment.getSource();
            XliffTarget target = segment.getTarget();
            if (_isTarget && null != target && XliffTargetStateEnum.EXCLUDED != target
                    .getState()) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(Messages.getString("XliffTranslatedParagraphContent.1")); //$NON-NLS-1$
                }
                AbstractXliffContent.TextHolderIterator it = target.getTextHolderIterator();
                ArrayList<TextHolder> textHolders = makeList(it);
                copyFromTextHolderIterator(textHolders, contentBuilder);
            } else {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(Messages.getString("XliffTranslatedParagraphContent.2")); //$NON-NLS-1$
                }

                AbstractXliffContent.TextHolderIterator it = source.getTextHolderIterator();
                ArrayList<TextHolder> textHolders = makeList(it);
                copyFromTextHolderIterator(textHolders, contentBuilder);
            }
        }
    }

    /**
     * A sub keeps its paragraph id (possibly blank) as a sub element, while every other holder
     * contributes only its text.
     */
    private PlaceableContentBuilder.PlaceableContent createPlaceableContent(Iterable<TextHolder> textHolderIterator) {
        PlaceableContentBuilder builder = new XliffPlaceableContentBuilder();
        for (TextHolder textHolder : textHolderIterator) {
            if (textHolder instanceof XliffSub) {
                XliffSub sub = (XliffSub) textHolder;
                builder.addSubElement(sub.getParagraphId(), sub.getDatatype(), sub.getType());
            } else {
                builder.addText(textHolder.getText());
            }
        }
        return builder.getPlaceableContent();
    }

    @Override
    protected Element provideXliffContent() {
        return _paragraphContentElement;
    }
}
