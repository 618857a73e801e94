/*
 * Builds, once at construction, a detached paragraph-content element that joins the content of
 * every segment of a paragraph, using each segment's target or its source. The constructor first
 * updates whitespace (in target mode only) and converts isolated tags, then walks the segments in
 * order and feeds plain text and placeables into a SEGMENT content builder. Each placeable's inner
 * content is rebuilt along the way, and a sub element that names another paragraph is replaced by
 * that paragraph's plain text. provideXliffContent returns the built element, and update always
 * throws, so the content cannot be changed through this class.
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

/**
 * XLIFF paragraph content with translations.
 * Opening tags get a rid attribute that is unique across the segment.
 * */
public class XliffTranslatedParagraphContent extends AbstractTranslatedParagraphContent {

    private static final Log _logger = LogFactory.getLog(XliffTranslatedParagraphContent.class);

    private static final String PARAGRAPH_CONTENT = "paragraph-content";

    /**
     * Built once by the constructor; provideXliffContent returns this same element every time.
     */
    private Element _paragraphContentElement;

    /**
     * Taken from the paragraph so that sub elements can look up the paragraphs they name by id.
     */
    private XliffDocument _document;

    /**
     * True means each segment uses its target unless the target is null or EXCLUDED; false means
     * the source is always used.
     */
    private boolean _isTarget;

    /**
     * Defaults to target mode.
     */
    public XliffTranslatedParagraphContent(XliffParagraph paragraph) {
        this(paragraph, true);
    }

    public XliffTranslatedParagraphContent(XliffParagraph paragraph, boolean isTarget) {
        super(paragraph);
        _document = paragraph.getDocument();
        _isTarget = isTarget;

        // Both steps change the paragraph before createParagraphContent reads its segments, so the
        // built element shows their result.
        if (_isTarget) {
            paragraph.updateFEWhitespace();
        }
        new PhantomTagConverter().unbreakIsolated(paragraph);
        _paragraphContentElement = createParagraphContent(paragraph);
    }

    @Override
    public void update(TranslatableContentBuilder.TranslatableContent content) {
        // Instances cannot be updated; the content is fixed when the object is constructed.
        throw new UnsupportedOperationException(Messages.getString("XliffTranslatedParagraphContent.7")); //$NON-NLS-1$
    }

    /**
     * Appends one segment's holders to the builder in list order. makePlaceableRidUnique gets a
     * separate copy of the whole list, so every opening tag is checked against all holders of the
     * segment, including the ones after it. Text holders whose text is null or empty are skipped.
     */
    private void copyFromTextHolderIterator(List<TextHolder> segmentTextHolders,
                                            TranslatableContentBuilder contentBuilder) {
        List<TextHolder> allSegmentTextHolders = new ArrayList<TextHolder>(segmentTextHolders);
        for (TextHolder textHolder : segmentTextHolders) {
            if (textHolder instanceof TypedPlaceable) {
                TypedPlaceable typedPlaceable = (TypedPlaceable) textHolder;
                // The placeable's inner content is rebuilt before the placeable is added, so sub
                // elements that name a paragraph are already expanded when it reaches the builder.
                PlaceableContentBuilder.PlaceableContent placeableContent =
                                                  createPlaceableConent(typedPlaceable.getTextHolderIterator());
                typedPlaceable.setContent(placeableContent);
                if (typedPlaceable.isOpeningTag()) {
                    makePlaceableRidUnique(typedPlaceable, allSegmentTextHolders);
                }
                // Isolated placeables go through a separate builder call from paired ones.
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
     * The builder's output is wrapped in an element from XliffUtils; only that element's child
     * nodes are moved under a new paragraph-content element, and the wrapper itself is dropped.
     */
    private Element createParagraphContent(XliffParagraph paragraph) {
        TranslatableContentBuilder contentBuilder =
                                                  new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        createParagraphContentInternal(paragraph, contentBuilder);
        Element temp = XliffUtils.createElementFromContent(contentBuilder.getTranslatableContent().getContent());
        Element result = DocumentHelper.createElement(PARAGRAPH_CONTENT);
        result.content().addAll(temp.content());
        return result;
    }

    /**
     * Segments are appended in iterator order into the one shared builder. For example, with
     * _isTarget true, a segment whose target is EXCLUDED contributes its source; with _isTarget
     * false, the source is used even when a target exists.
     */
    private void createParagraphContentInternal(XliffParagraph paragraph, TranslatableContentBuilder contentBuilder) {
        XliffParagraph.XliffSegmentIterator segmentIterator = paragraph.getSegmentsIterator();
        Iterator iterator = segmentIterator.iterator();
        while (iterator.hasNext()) {
            XliffSegment segment = (XliffSegment) iterator.next();
            // Each segment is unsimplified before its source or target is read.
            segment.unsimplify();

            if (_logger.isDebugEnabled()) {
                _logger.debug(String.format(Messages.getString("XliffTranslatedParagraphContent.0"), segment.getId())); //$NON-NLS-1$
            }

            XliffSource source = segment.getSource();
            XliffTarget target = segment.getTarget();
            if (_isTarget && null != target && XliffTargetStateEnum.EXCLUDED != target.getState()) {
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
     * Rebuilds a placeable's inner content. A sub with a non-blank paragraph id becomes the
     * referenced paragraph's text, or nothing at all if no paragraph has that id; a sub with a
     * blank id stays a sub element with a null id plus its datatype and type; any other holder
     * adds its text.
     */
    private PlaceableContentBuilder.PlaceableContent createPlaceableConent(TypedPlaceable.TextHolderIterator textHolderIterator) {
        PlaceableContentBuilder builder = new XliffPlaceableContentBuilder();
        for (TextHolder textHolder : textHolderIterator) {
            if (textHolder instanceof XliffSub) {
                XliffSub sub = (XliffSub) textHolder;
                String paragraphId = sub.getParagraphId();
                if (StringUtils.isNotBlank(paragraphId)) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(Messages.getString("XliffTranslatedParagraphContent.3")); //$NON-NLS-1$
                    }

                    XliffParagraph paragraph = getDocument().getParagraphById(paragraphId);
                    if (paragraph != null) {
                        if (_logger.isDebugEnabled()) {
                            _logger.debug(String.format(Messages.getString("XliffTranslatedParagraphContent.4"), //$NON-NLS-1$
                                                        paragraphId));
                        }

                        // getTextHolderAsList throws if the referenced paragraph holds any
                        // placeable, so only a paragraph of plain text can be inlined.
                        for (TextHolder holder : getTextHolderAsList(paragraph)) {
                            builder.addText(holder.getText());
                        }
                    } else {
                        if (_logger.isDebugEnabled()) {
                            _logger.debug(Messages.getString("XliffTranslatedParagraphContent.5")); //$NON-NLS-1$
                        }
                    }
                } else {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(Messages.getString("XliffTranslatedParagraphContent.8")); //$NON-NLS-1$
                    }
                    builder.addSubElement(null, sub.getDatatype(), sub.getType());
                }
            } else {
                builder.addText(textHolder.getText());
            }
        }
        return builder.getPlaceableContent();
    }

    private XliffDocument getDocument() {
        return _document;
    }

    /**
     * Flattens every segment of a referenced paragraph into one list of text holders. This picks
     * the target whenever it is non-null in target mode, and does not check for the EXCLUDED
     * state. A RuntimeException is thrown as soon as any placeable is found.
     */
    private List<TextHolder> getTextHolderAsList(XliffParagraph paragraph) {
        List<TextHolder> textHolders = new ArrayList<TextHolder>();
        Iterator iterator = paragraph.getSegmentsIterator().iterator();
        while (iterator.hasNext()) {
            XliffSegment segment = (XliffSegment) iterator.next();
            // Unsimplified before reading, as in the main build loop.
            segment.unsimplify();
            XliffSource source = segment.getSource();
            XliffTarget target = segment.getTarget();
            AbstractXliffContent.TextHolderIterator textHolderIterator;
            if (_isTarget && null != target) {
                textHolderIterator = target.getTextHolderIterator();
            } else {
                textHolderIterator = source.getTextHolderIterator();
            }
            for (TextHolder textHolder : textHolderIterator) {
                if (textHolder instanceof TypedPlaceable) {
                    throw new RuntimeException(Messages.getString("XliffTranslatedParagraphContent.6")); //$NON-NLS-1$
                }
                textHolders.add(textHolder);
            }
        }
        return textHolders;
    }

    @Override
    protected Element provideXliffContent() {
        return _paragraphContentElement;
    }
}
