/*
 * Splits a paragraph's content into segments. segment(XliffParagraphHolder) reads per-paragraph
 * flags and may normalize whitespace. It then flattens the content to text in which tags count as
 * their equivalent text, asks the SegmenterStrategy for break offsets in that text, and maps the
 * offsets back onto the tagged content in splitSegment. The resulting lists pass through a
 * simplifier, can be collapsed to the first segment, and are written back to the paragraph along
 * with the simplifier used and, for the x-srt datatype, the paragraph maxlen. The strategy must be
 * set before segmenting, and so must the simplifier unless a paragraph is marked not to be
 * normalized; the content being split is held in instance fields during each call.
 */
package org.brarimex.tm3.segmenter.segmenter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.api.DatatypeUtils;
import org.brarimex.tm3.segmenter.SegmentSimplifierStrategy;
import org.brarimex.tm3.segmenter.SegmentationUtils;
import org.brarimex.tm3.segmenter.Segmenter;
import org.brarimex.tm3.segmenter.SegmenterStrategy;
import org.brarimex.tm3.segmenter.util.NormalizeWSUtil;
import org.brarimex.tm3.util.XliffHelper;

/**
 * Breaks paragraphs into segments using a {@link SegmenterStrategy}.
 * 
 */
public class SegmenterImpl implements Segmenter {

    /**
     * Inner class used to hold the position that the previous iterator segmented
     * on.
     */
    private final class BreakPosition {
        /**
         * Offset in the tag-stripped text at which a segment ends, as returned by the strategy;
         * equals() compares only this value, so the list of positions can drop repeated offsets
         * with contains().
         */
        public int split = 0;

        /**
         * The constructor for the BreakPosition class.
         * 
         * @param pos
         *            An integer that represents the splitting position.
         */
        public BreakPosition(int pos) {
            super();
            split = pos;
        }

        @Override
        public String toString() {
            return String.valueOf(split);
        }

        /*
         * Two break positions are equal when they split at the same position.
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof BreakPosition)) {
                return false;
            }
            return this.split == ((BreakPosition) obj).split;
        }
    }

    private static final Log logger = LogFactory
            .getLog(SegmenterImpl.class);

    // segmentation locale
    private Locale locale;
    
    // segmentation algorithm
    private SegmenterStrategy strategy;
    
    /**
     * Turns the raw segment lists into their final layout; used whenever normalization is not
     * suppressed, and recorded on the paragraph after every segment(holder) call.
     */
    private SegmentSimplifierStrategy simplifier; 

    // segmenter.firstSegmentOnly
    private boolean m_firstSegmentOnly = false;
    // segmenter.normalizewhitespace
    private boolean normalizeWs = false;
    // segmenter.normalizewhitespace.exceptions
    private String[] normalizeWsExceptions = null;

    // The content currently being segmented.
    private List<TextHolder> m_segment;

    // Text of the current content with tags removed.
    private String m_segmentWithoutTags;

    /**
     * The constructor that takes in the locale to be used for the iterator.
     * 
     */
    public SegmenterImpl(Locale locale) {
        this.locale = locale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setConfiguration(Configuration config) {
        // Each call resets firstSegmentOnly to false unless the key is present, whereas
        // normalizewhitespace falls back to the value already held, so a later configuration
        // without that key keeps the earlier setting.
        m_firstSegmentOnly = ConfigurationHelper.getBooleanValue(config, "segmenter.firstSegmentOnly", false);
        normalizeWs = ConfigurationHelper.getBooleanValue(config, "segmenter.normalizewhitespace", this.normalizeWs);
        // Passed with the paragraph datatype to NormalizeWSUtil.canNormalizeWhitespace; a missing
        // key yields an empty array from Configuration.getStringArray.
        normalizeWsExceptions = config.getStringArray("segmenter.normalizewhitespace.exceptions");
    }
    
    public void setSegmentSimplifier(SegmentSimplifierStrategy simplifier) {
        this.simplifier = simplifier;
    }
    
    /**
     * The method used to set the SegmentationStrategy to be used in this
     * segmentation.
     * 
     * @param strategy
     *            The SegmentationStrategy to be used.
     */
    public void setSentenceBreakStreategy(SegmenterStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public int segment(XliffParagraphHolder holder) {

        XliffParagraph paragraph = holder.getParagraph();
        // get the datatype
        String datatype = DatatypeUtils.getDatatype(paragraph);
        
        // A flag is set only when its attribute equals "true" exactly; a missing attribute or any
        // other value leaves segmentation and normalization on.
        boolean dontSegment = "true".equals(paragraph.getUserAttributes().get("dont-segment"));
        boolean dontNormalize = "true".equals(paragraph.getUserAttributes().get("dont-normalize"));
        
        // remove the temp atts
        paragraph.removeUserAttribute("dont-segment");
        // Both attributes are dropped once read, so a second call on the same paragraph segments
        // and normalizes as if they had never been set.
        paragraph.removeUserAttribute("dont-normalize");
        
        // Paragraphs whose extype is "sheetname" are never normalized, whatever their attributes
        // say.
        if ("sheetname".equals(paragraph.getExtype())) {
            dontNormalize = true;
        }

        List<TextHolder> content = SegmentationUtils.getContentAsList(paragraph);
        
        List<List<TextHolder>> segments;
        
        // With dont-segment the whole content becomes one segment, and the whitespace
        // normalization inside the private segment method is skipped too.
        if (dontSegment) {
            segments = new ArrayList<>();
            segments.add(content);
        } else {
            segments = segment(content, datatype, dontNormalize);
        }
        
        // The count is taken before simplification and before collapsing to the first segment, so
        // it reports how many lists the splitting produced, not how many end up on the paragraph.
        int segmentCount = segments.size();
        
        // simplify segments and whitespace
        if (dontNormalize) {
            // When normalization is off, a SegmentSimplifierNone is used instead of the injected
            // simplifier, yet the simplifier recorded below is still the injected one.
            SegmentSimplifierNone dummySimplifier = new SegmentSimplifierNone(null);
            dummySimplifier.simplifySegments(segments);
        } else {
            simplifySegments(segments);
        }
        
        // use the first segment only
        if (this.m_firstSegmentOnly) {
            // Collapsing comes after simplification because useFirstSegmentOnly reads the
            // simplified layout by index.
            segments = useFirstSegmentOnly(segments);
        }
        
        SegmentationUtils.setParagraphSegments(paragraph, segments);
        
        // record the simplifier used
        SegmentationUtils.recordSimplifier(paragraph, simplifier);
        
        // Runs after the segments are set, since it copies maxlen onto the paragraph's current
        // segments.
        propagateMaxlenToSegments(paragraph);
        
        return segmentCount;

    }

    /**
     * A convenient method used to break down a String into sentences using
     * breaking rules contained in the SentenceBreakStrategy.
     * 
     * @param paragraph
     *            String to be broken.
     * @return ArrayList containing split String sentences.
     */
    @Override
    public List<String> segment(String paragraph) {
        // Each piece runs from the previous break offset to the next one, starting at 0; empty
        // pieces are skipped, and text after the last offset returned is not added. For "Hi. Yo."
        // with offsets 4 and 7 the result is "Hi. " and "Yo.".
        ArrayList<String> result = new ArrayList<>();
        strategy.setText(paragraph);
        int iEnd, iPos = 0;
        iEnd = strategy.next();
        while (iEnd != SegmenterStrategy.DONE) {
            if (iPos != iEnd) {
                result.add(paragraph.substring(iPos, iEnd));
            }
            iPos = iEnd;
            iEnd = strategy.next();
        }
        return result;
    }

    // if no break positions were returned, the original content is kept as a
    // single segment
    private List<List<TextHolder>> copyOriginalParagraph(List<TextHolder> segment) {
        ArrayList<List<TextHolder>> result = new ArrayList<>();
        result.add(segment);
        return result;
    }

    // returns the text of the content, with tags replaced by their equivalent text
    private String removeTags(List<TextHolder> segment) {
        // Tags contribute their equivalent text when it is non-empty and nothing otherwise, so the
        // break offsets computed on this string include those characters; splitSegment subtracts
        // them again as it passes each tag.
        StringBuffer result = new StringBuffer();
        int max = segment.size();
        for (int i = 0; i < max; i++) {
            TextHolder obj = segment.get(i);
            if (obj instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) obj;
                if (StringUtils.isNotEmpty(tag.getEquivText())) {
                    result.append(tag.getEquivText());
                }
            } else {
                result.append(obj.getText());
            }
        }
        return result.toString();
    }

    // do actual segmentation of certain paragraph
    private List<List<TextHolder>> segment(List<TextHolder> segment, String datatype, boolean dontNormalize) {
        // Normalization needs the normalizewhitespace setting on, the paragraph not flagged, and
        // the datatype accepted given the configured exceptions.
        if (!dontNormalize && this.normalizeWs && NormalizeWSUtil.canNormalizeWhitespace(this.normalizeWsExceptions, datatype)) {
            segment = XliffHelper.normalizeWhitespace(segment);
        }

        // The content and its flattened text are overwritten on each call, so one instance
        // segments one paragraph at a time.
        m_segment = segment;
        // remove tags for analysis
        m_segmentWithoutTags = removeTags(m_segment);

        if (logger.isDebugEnabled()) {
            logger.debug("Segmenting `" + m_segmentWithoutTags + "'");
        }
        // collect the distinct break positions
        ArrayList<BreakPosition> breakPositions = new ArrayList<>();

        strategy.setText(m_segmentWithoutTags);
        int iEnd = strategy.next();
        // Offsets are kept in the order the strategy returns them; splitSegment walks them in that
        // order and relies on them not decreasing.
        while (iEnd != SegmenterStrategy.DONE) {
            BreakPosition pos = new BreakPosition(iEnd);
            if (!breakPositions.contains(pos)) {
                breakPositions.add(pos);
            }
            iEnd = strategy.next();
        }

        // split the content with tags at the break positions
        return splitSegment(m_segment, breakPositions);

    }

    /**
     * The simplifier rewrites the passed list in place, and segment(holder) goes on using that
     * same list.
     */
    private void simplifySegments(List<List<TextHolder>> segments) {
        simplifier.simplifySegments(segments);
    }

    // splits the paragraph with tags at the break positions
    private static final int INFINITY = 10000000;

    /**
     * Walks the content front to back, consuming the passed list with remove(0), so the caller's
     * list is empty afterwards unless there were no positions. offset counts the plain-text
     * characters consumed so far. split is the next break offset moved into the same coordinates
     * by subtracting splitAdjust, the total equivalent-text length of the tags passed so far.
     */
    private List<List<TextHolder>> splitSegment(List<TextHolder> paragraph, List<BreakPosition> positions) {
        if (positions.size() == 0) {
            return copyOriginalParagraph(paragraph);
        }
        ArrayList<List<TextHolder>> result = new ArrayList<>();
        ArrayList<TextHolder> segment = new ArrayList<>();
        Iterator<BreakPosition> positionIterator = positions.iterator();
        int offset = 0;
        int splitAdjust = 0;
        int split = positionIterator.next().split - splitAdjust;
        while (paragraph.size() > 0) {
            TextHolder obj = paragraph.remove(0);
            if (obj instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) obj;
                String equivText = tag.getEquivText();
                int equivTextLen = 0;
                if (StringUtils.isNotEmpty(equivText)) {
                    equivTextLen = equivText.length();
                    // A tag whose equivalent text has length 1 moves the current split and every
                    // later one a character to the left, because that character appears in the
                    // analysed string but is never added to offset.
                    split -= equivTextLen;
                    splitAdjust += equivTextLen;
                }
                // Tags decide a boundary only while further positions remain; the last position is
                // consumed only by text, and a tag at or after it simply joins the current
                // segment.
                if ((split <= offset) && positionIterator.hasNext()) {
                    /*
                     * since tags can be converted to text, need to adjust the
                     * value of the splitting position so comparisons with the
                     * offset work correctly
                     */
                    if (((split == offset) && tag.isOpeningTag()) || ((split + equivTextLen == offset) && tag.isStandalone())) {
                        // The tag opens the new segment when it is an opening tag exactly at the
                        // break, or a standalone tag whose equivalent text ends at the break.
                        result.add(segment);
                        segment = new ArrayList<TextHolder>();
                        segment.add(tag);
                    } else {
                        // Any other tag at the break, for example a closing tag, ends the current
                        // segment.
                        segment.add(tag);
                        result.add(segment);
                        segment = new ArrayList<TextHolder>();
                    }
                    split = positionIterator.next().split - splitAdjust;
                } else {
                    segment.add(tag);
                }
            } else {
                // segmenter only works with text
                String text = obj.getText();

                // the whole text belongs to the current segment
                if ((split - offset) >= text.length()) {
                    // Text holders are recreated as plain TextHolder objects from their text, both
                    // here and when cut below.
                    segment.add(new TextHolder(text));
                    offset += text.length();
                } else {
                    // calculate how much text belongs to the current segment
                    while ((split - offset) < text.length()) {
                        // Cuts at the break, closes the segment, and repeats while another break
                        // falls inside the rest. For the single text "Hello. World." with
                        // positions 7 and 13, the cut at 7 gives "Hello. ". split then becomes 13,
                        // and 13 - 7 = 6 covers the 6-character rest, so "World." opens the next
                        // segment and the loop ends.
                        String first = text.substring(0, split - offset);
                        String remainder = text.substring(split - offset);
                        segment.add(new TextHolder(first));
                        result.add(segment);
                        segment = new ArrayList<TextHolder>();
                        offset += first.length();
                        text = remainder;
                        if (positionIterator.hasNext()) {
                            split = positionIterator.next().split - splitAdjust;

                            if ((split - offset) >= text.length()) {
                                segment.add(new TextHolder(text));
                                offset += text.length();
                                text = "";
                            }
                        } else {
                            // With no positions left, split is pushed past any offset, so all
                            // remaining text of this and later holders stays in the current
                            // segment.
                            split = INFINITY;
                            if (text.length() > 0) {
                                segment.add(new TextHolder(text));
                                offset += text.length();
                                text = "";
                            }
                        }
                    }
                }
            }
        }

        if (segment.size() > 0) {
            result.add(segment);
        }

        // A trailing segment holding only tags and whitespace-only text is merged into the one
        // before it, so a break near the end never leaves a final segment without content.
        if (result.size() > 1) {
            List<TextHolder> last = result.get(result.size() - 1);
            List<TextHolder> nextToLast = result.get(result.size() - 2);

            boolean blank = true;
            for (TextHolder holder : last) {
                if (!(holder instanceof TypedPlaceable)
                        && StringUtils.isNotBlank((holder).getText())) {
                    blank = false;
                    break;
                }
            }
            if (blank) {
                nextToLast.addAll(last);
                result.remove(last);
                return result;
            } else {
                return result;
            }
        } else {
            return result;
        }
    }

    /**
     * Keeps the first three lists and appends every later list, in place, to the third, so the
     * input's third list changes too. Five lists become three, with the lists at indexes 3 and 4
     * added to the end of index 2. Exactly three lists are returned unchanged, while fewer than
     * three raise IndexOutOfBoundsException.
     */
    private List<List<TextHolder>> useFirstSegmentOnly(List<List<TextHolder>> segments) {
        if (segments.size() == 3) {
            return segments;
        }
        ArrayList<List<TextHolder>> result = new ArrayList<>();
        result.add(segments.get(0));
        result.add(segments.get(1));
        result.add(segments.get(2));

        List<TextHolder> ws = result.get(2);
        int max = segments.size();
        for (int i = 3; i < max; i++) {
            List<TextHolder> seg = segments.get(i);
            ws.addAll(seg);
        }
        return result;
    }

    /**
     * Acts only when the paragraph has a document whose datatype is "x-srt"; every segment then
     * receives the paragraph's maxlen, replacing what it had.
     */
    public static void propagateMaxlenToSegments(XliffParagraph para) {
        String datatype = null;
        XliffDocument doc = para.getDocument();
        if (doc != null) {
            datatype = doc.getDatatype();
        }
        if (!"x-srt".equals(datatype)) {
            return;
        }
        int maxlen = para.getMaxlen();
        List<XliffSegment> segments = XliffHelper.getSegmentsAsList(para);
        int max = segments.size();
        for (int i = 0; i < max; i++) {
            XliffSegment segment = segments.get(i);
            segment.setMaxlen(maxlen);
        }
    }
    
    public Locale getLocale() {
        return locale;
    }
}
