/*
 * Writes pseudo-expanded targets into the segments of each paragraph passed to process, and
 * reports progress through the analyzer callback. initialize reads the expansion percentage and
 * creates the hidden-segments filter, so it must run before beginDocument, process or endDocument,
 * which all use that filter. beginDocument records the document name and resets the paragraph
 * counter. process counts the paragraph, reports progress, drops hidden segments and sends each
 * remaining segment, with a length budget shared across the paragraph, to pseudoExpandSegment. The
 * phase name and total paragraph count come from their setters and feed the targets and the
 * progress figure.
 */
package org.brarimex.tm3.pseudotranslator;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerComponent;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.AnalyzerNotificationCallback;
import org.brarimex.tm3.analyzer.InitializeException;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.leveragesupport.HiddenSegmentsFilter;
import org.brarimex.tm3.leveragesupport.hiddensegments.HiddenSegmentsFilterImpl;
import org.brarimex.tm3.util.XliffHelper;

/**
 * PseudoExpanderAnalyzerComponent
 */
public class PseudoExpanderAnalyzerComponent implements AnalyzerComponent
{
    /**
     * Analyzer componentid
     */
    public static final String COMPONENTID = "pseudoexpander";

    /**
     * PSEUDOEXPANDER EXPANSION.
     */
    public static final String CONFIG_PSEUDOEXPANDER_EXPANSION = COMPONENTID + ".expansion";

    private static final Log LOGGER = LogFactory.getLog(PseudoExpanderAnalyzerComponent.class);

    /**
     * Created in initialize and null before then, so the document and paragraph methods depend on
     * that call.
     */
    private HiddenSegmentsFilter _hiddenSegmentsFilter;
    /**
     * Name of the document being processed; it is sent with every progress report.
     */
    private String currentDocument;
    /**
     * Paragraphs seen in the current document, counting empty ones; reset in beginDocument.
     */
    private int currentParagraphCount = 0;

    /**
     * Fraction appended to each segment's last text holder; set from configuration in initialize,
     * and 0.15 until then.
     */
    private float _expansion = 0.15f;

    private AnalyzerNotificationCallback listener;

    /**
     * Written onto every new target; stays null unless setPhasename is called.
     */
    private String phasename;

    /**
     * Denominator of the progress percentage; while it is 0, the reported progress is 0.
     */
    private int totalParagraphCount = 0;

    /**
     * Begin document
     *
     * @param document document
     */
    public void beginDocument(AnalysisDocument document)
    {
        currentDocument = document.getName();
        currentParagraphCount = 0;
        // The same filter instance is reused for every document, and initializeFilter is called on
        // it before each one.
        getHiddenSegmentsFilter().initializeFilter();
    }

    /**
     * End document
     *
     * @param document document
     */
    public void endDocument(AnalysisDocument document)
    {
        if (getHiddenSegmentsFilter().getCountOfHiddenSegments() > 0)
        {
            LOGGER.warn(String.format("Count of hidden segments %s in file %s",
                getHiddenSegmentsFilter().getCountOfHiddenSegments(), document.getName()));
        }
        // Cleared at the end of each document, so setTotalParagraphCount must be called again
        // before the next document or its progress stays at 0.
        totalParagraphCount = 0;
    }

    /**
     * End session
     */
    public void endSession()
    {
    }

    /**
     * Returns component id
     *
     * @return component id
     */
    public String getComponentId()
    {
        return COMPONENTID;
    }

    /**
     * Initialization
     *
     * @param defaultConfiguration configuration
     * @param callback callback
     *
     * @throws InitializeException
     */
    public void initialize(AnalyzerConfiguration defaultConfiguration, AnalyzerNotificationCallback callback)
        throws InitializeException
    {
        // Kept for speak, which sends progress only once this is set.
        listener = callback;
        _hiddenSegmentsFilter = new HiddenSegmentsFilterImpl();

        try
        {
            // Read as a whole percentage from "pseudoexpander.expansion", with 15 as the default
            // when the key is absent.
            int value = defaultConfiguration.getConfiguration().getInt(CONFIG_PSEUDOEXPANDER_EXPANSION, 15);

            // 0 is allowed here; pseudoExpandText still appends one character in that case.
            if(value < 0 || value > 100)
            {
                throw new InvalidArgumentException("expansion percentage " + value + " must be in range [0..100]") ;
            }
            _expansion = value / 100.0f;
        }
        catch(UserAbortException ex)
        {
            // Rethrown unchanged so that an abort is not turned into an initialization failure.
            throw ex;
        }
        catch(Throwable ex)
        {
            // Any other throwable, such as a non-integer setting or the range error above, is
            // reported as InitializeException with the cause attached.
            throw new InitializeException("cannot initialize pseudoexpander", ex);
        }
    }

    /**
     * Process pseudo extender compnonent
     *
     * @param paragraphHolder XliffParagraphHolder
     *
     * @return PseudoExpandInfoBean
     */
    @Override
    public PseudoExpandInfoBean process(XliffParagraphHolder paragraphHolder) { 
        
        // Counted before the empty check, so empty paragraphs still move progress forward.
        currentParagraphCount++;
        // Reports progress with an empty message; the percentage uses the count that was just
        // incremented.
        speak("");
        PseudoExpandInfoBean result = new PseudoExpandInfoBean();
        XliffParagraph paragraph = paragraphHolder.getParagraph();

        // If the paragraph has no segments then it's wrong to process it
        if (paragraph.isEmpty())
        {
            // An empty paragraph gets no targets; the returned bean carries no data either way.
            return result;
        }
        
        int limit = paragraph.getMaxlen();
        // A max length of zero or below is treated as unlimited.
        if(limit <= 0)limit = Integer.MAX_VALUE;
        // One budget for the whole paragraph; each segment leaves only its unused part for the
        // next one.
        MutableInt maxlen = new MutableInt(limit);

        List<XliffSegment> segmentsRaw = XliffHelper.getSegmentsAsList(paragraph);
        // Hidden segments are removed here, so their targets are not rewritten and they use none
        // of the budget.
        segmentsRaw = getHiddenSegmentsFilter().filterHiddenSegments(segmentsRaw);

        for(XliffSegment segment :segmentsRaw)
        {
            // Segments are expanded in list order, so earlier segments claim the budget first.
            pseudoExpandSegment(paragraph, segment, phasename, maxlen);
        }

        return result;
    }

    /**
     * Set phase name
     *
     * @param phasename phase name
     */
    public void setPhasename(String phasename)
    {
        this.phasename = phasename;
    }

    /**
     * set total paragraph count
     *
     * @param totalParagraphCount paragraph count
     */
    public void setTotalParagraphCount(int totalParagraphCount)
    {
        this.totalParagraphCount = totalParagraphCount;
    }


    /**
     * Returns HiddenSegmentsFilter
     *
     * @return HiddenSegmentsFilter
     */
    private HiddenSegmentsFilter getHiddenSegmentsFilter()
    {
        return _hiddenSegmentsFilter;
    }

    /**
     * Copies content and expands the last non-tag text fragment as we go.
     *
     * @param content   XliffContent
     * @param maxlen    MutableInt
     *
     * @return TranslatableContent
     */
    private TranslatableContentBuilder.TranslatableContent pseudoExpandContent(XliffContent content, MutableInt maxlen)
    {
        XliffTranslatableContentBuilder contentbuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);

        List<TextHolder> contentholders = XliffUtils.getContentAsList(content);
        StringBuffer fulltext = new StringBuffer();
        // Stays 0 when no holder is text; index 0 is then a placeable, so none of the text
        // branches below runs.
        int lastTextIndex = 0;

        for(int i=0, size=contentholders.size(); i<size; i++)
        {
            TextHolder contentholder = contentholders.get(i);
            // First pass: joins the text of every non-placeable holder in order and remembers the
            // index of the last one.
            if(!((Object)contentholder instanceof TypedPlaceable))
            {
                fulltext.append(contentholder.getText());
                lastTextIndex = i;
            }
        }

        int len = 0;

        // Second pass: placeables are always copied, whatever the budget, while text is added only
        // until the budget is used up.
        for(int i=0, size=contentholders.size(); i<size; i++)
        {
            TextHolder contentholder = contentholders.get(i);

            if((Object)contentholder instanceof TypedPlaceable)
            {
                TypedPlaceable tag = (TypedPlaceable)(Object)contentholder;
                if(tag.isIsolated())
                {
                    contentbuilder.addIsolatedPlaceable(tag);
                }
                else
                {
                    contentbuilder.addPlaceable(tag);
                }
            }
            else if(len >= maxlen.intValue()){}
            else if(i < lastTextIndex)     // all but last text holder
            {
                String text = contentholder.getText();
                if(len + text.length() > maxlen.intValue())
                {
                    // Example: with 3 left, "abcd" is cut to "abc".
                    text = text.substring(0, maxlen.intValue() - len);
                }

                contentbuilder.addText(text);
                // Holders before the last are cut to the remaining budget, so len never exceeds
                // maxlen; later text is then dropped.
                len += text.length();
            }
            else if(i == lastTextIndex)
            {
                // Example at 15%: text holders "abcd" and "efgh" with a budget of 6 give fulltext
                // "abcdefgh" (8 × 0.15 = 1.2, so 1). "abcd" is added whole, "efgh" becomes
                // "efgha", and since 4 + 5 exceeds 6, only "ef" is added.
                String translation = pseudoExpandText(contentholder.getText(), fulltext.toString());

                if(len + translation.length() > maxlen.intValue())      //truncate on the last textholder
                {
                    contentbuilder.addText(translation.substring(0, maxlen.intValue() - len));
                    len = maxlen.intValue();
                }
                else
                {
                    contentbuilder.addText(translation);
                    len += translation.length();
                }
            }
        }

        // Leaves the unused budget for the next segment; clamped at 0.
        maxlen.setValue(Math.max(0, maxlen.intValue() - len));
        return contentbuilder.getTranslatableContent();
    }

    /**
     * pseudo expand segment
     *
     * @param paragraph    XliffParagraph
     * @param segment      XliffSegment
     * @param phaseName    phasename
     * @param maxlen       MutableInt
     */
    private void pseudoExpandSegment(XliffParagraph paragraph, XliffSegment segment, String phaseName, MutableInt maxlen)
    {
        // The target is replaced first; the score, state and phase setters below then act on the
        // new target.
        segment.updateTarget(pseudoExpandContent(segment.getSource(), maxlen));
        segment.getTarget().updateScore(0);
        segment.getTarget().updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
        segment.getTarget().updatePhaseName(phaseName);
    }

    /**
     * Pseude expand
     *
     * @param text      text
     * @param fulltext  fulltext
     */
    private String pseudoExpandText(String text, String fulltext)
    {
        // With no text at all there is nothing to append, so the holder's text is returned
        // unchanged.
        if(StringUtils.isEmpty(fulltext))
        {
            return text;
        }

        // Example: fulltext of 20 characters at 0.15 gives 3.0, cast to 3.
        int desiredLen = (int)((float)fulltext.length() * _expansion);

        // The suffix is a prefix of the whole segment text, not of this holder. Math.max keeps at
        // least one character: for fulltext "Hi" at 0.15, 0.3 truncates to 0, yet "H" is still
        // appended.
        return text + fulltext.substring(0,Math.max(1,desiredLen));
    }

    /**
     * Reports pseudoexpander progress.
     *
     * @param line
     */
    private void speak(String line)
    {
        // Without the callback set in initialize, progress reporting is silently skipped.
        if(listener == null)
        {
            return;
        }

        int progress = 0;

        if (totalParagraphCount > 0)
        {
            // Integer percentage: paragraph 3 of 12 gives 300 / 12 = 25.
            progress = (currentParagraphCount * 100) / totalParagraphCount;
        }

        listener.handleProgress(currentDocument, -1, -1, progress, line);
    }
}
