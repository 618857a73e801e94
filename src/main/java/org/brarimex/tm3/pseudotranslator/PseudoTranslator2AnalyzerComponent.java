/*
 * Runs the same pseudo-expansion as an analyzer component driven by a lifecycle: initialize,
 * beginDocument, process for each paragraph, then endDocument. Before expanding, it removes hidden
 * segments through a filter and counts them so endDocument can log a warning. Segment numbering
 * and paragraph progress are tracked per document. The phase name and total paragraph count come
 * from setters, and progress is sent to the callback as a percentage of that total.
 */
package org.brarimex.tm3.pseudotranslator;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffScore;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;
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

public class PseudoTranslator2AnalyzerComponent implements AnalyzerComponent  {
    /**
     * Returned by getComponentId to identify this component.
     */
    public final static String COMPONENTID = "pseudotranslator2";

    private static final Log LOGGER = LogFactory.getLog(PseudoTranslator2AnalyzerComponent.class);
    
    private AnalyzerNotificationCallback listener;
    private String currentDocument;
    private int currentParagraphCount = 0;
    /**
     * When zero, progress is reported as 0 percent.
     */
    private int totalParagraphCount = 0;
    private int segmentCount = 0;
    /**
     * Stamped on each expanded target; set only through setPhasename.
     */
    private String phasename;
    private PseudoTranslator2Config pseudoConfig = new PseudoTranslator2Config(); 
    
    /**
     * Created in initialize, so initialize must run before beginDocument, process or endDocument.
     */
    private HiddenSegmentsFilter _hiddenSegmentsFilter;


    public PseudoTranslator2AnalyzerComponent() {
        super();
    }
    
    public String getComponentId() {
        return COMPONENTID;
    }
    
    public void initialize(AnalyzerConfiguration configuration, AnalyzerNotificationCallback callback) throws InitializeException {
        pseudoConfig = new PseudoTranslator2Config(configuration.getConfiguration());
        listener = callback;
        _hiddenSegmentsFilter = new HiddenSegmentsFilterImpl();        
    }

    public void endSession() {
    }

    /**
     * Resets the counters and the hidden-segment filter so that numbering and the hidden count
     * start again for each document.
     */
    public void beginDocument(AnalysisDocument document) {
        currentDocument = document.getName();
        currentParagraphCount = 0;
        segmentCount = 0;
        getHiddenSegmentsFilter().initializeFilter();
    }

    public void endDocument(AnalysisDocument document) {
     // log warning if some segments were hidden to advise the user 
         if (getHiddenSegmentsFilter().getCountOfHiddenSegments() > 0) {
             // Logs a warning with the number of hidden segments and the document name when the
             // filter left any segments out.
             LOGGER.warn(String.format("Count of hidden segments %s in file %s", getHiddenSegmentsFilter().getCountOfHiddenSegments(), document.getName()));
         }
        // Cleared after each document, so setTotalParagraphCount must be called again for the next
        // document, or its progress will read 0.
        totalParagraphCount = 0;
    }

    @Override
    public PseudoExpandInfoBean process(XliffParagraphHolder paragraphHolder) {
        currentParagraphCount++;
        speak("");  
        PseudoExpandInfoBean result = new PseudoExpandInfoBean();
        XliffParagraph paragraph = paragraphHolder.getParagraph(); 

        if (paragraph.isEmpty()) {
            return result;
        }
        
        List<XliffSegment> segments = XliffHelper.getSegmentsAsList(paragraph);
        // Hidden segments are dropped before numbering, so they neither get expanded nor use up a
        // segment number.
        segments = getHiddenSegmentsFilter().filterHiddenSegments(segments);
        for (XliffSegment segment : segments) {
            segmentCount++;
            pseudoExpandSegment(paragraph, segment, phasename, segmentCount);
        }
        return result;
    }
        
    /**
     * Uses the same score classification as PseudoTranslator2. Exact matches are left untouched
     * when the configuration excludes them.
     */
    private void pseudoExpandSegment(XliffParagraph paragraph, XliffSegment segment, String phaseName, int count) {
        boolean isNoMatch = false;
        boolean isFuzzyMatch = false;
        boolean isExactMatch = false;
        
        XliffTarget target = segment.getTarget();
        if (target==null) {
            isNoMatch = true;
        }
        else {
            XliffScore score = target.getScore();
            if (score==null) {
                isNoMatch = true;
            }
            else {
                int scoreValue = score.getValue();
                if (scoreValue==100) {
                    isExactMatch = true;
                }
                else
                if (scoreValue>0) {
                    isFuzzyMatch = true;
                }
                else {
                    isNoMatch = true;
                }
            }
        }
        
        if (isExactMatch && pseudoConfig.isExcludeExactMatches()) {
            return;
        }
                
        segment.updateTarget(pseudoExpandContent(segment.getSource(), isNoMatch, isFuzzyMatch, count));
        segment.getTarget().updateScore(0);
        segment.getTarget().updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
        segment.getTarget().updatePhaseName(phaseName);
    }

    /**
     * The first pass finds the first and last text holders and joins all the text. The second pass
     * copies tags unchanged and adds the prefix to the first text holder and the number and suffix
     * to the last.
     */
    private TranslatableContentBuilder.TranslatableContent pseudoExpandContent(XliffContent content, boolean isNoMatch, boolean isFuzzyMatch, int count) {
        XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        
        List<TextHolder> temp = XliffUtils.getContentAsList(content);        
        
        // Cycle through to get list of text
        StringBuffer fulltext = new StringBuffer();
        int firstTextIndex = -1;
        int lastTextIndex = 0;
        int max = temp.size();
        for (int i=0; i<max; i++) {
            TextHolder obj = temp.get(i);
            if (!(obj instanceof TypedPlaceable)) {
                fulltext.append(obj.getText());
                if (firstTextIndex<0) {
                    firstTextIndex = i;
                }
                lastTextIndex = i;
            }
        } 
        
        // Cycle through and add prefix, suffix if relevant
        max = temp.size();
        for (int i=0; i<max; i++) {
            TextHolder obj = temp.get(i);
            if(obj instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable)obj;
                if(tag.isIsolated()) {
                    builder.addIsolatedPlaceable(tag);
                }
                else {
                    builder.addPlaceable(tag);
                }
            } 
            else {
                String text = obj.getText();
                if (firstTextIndex==i) {
                    text = pseudoConfig.getPrefixExpansion(fulltext.toString(), isNoMatch, isFuzzyMatch) + text;
                }
                if (lastTextIndex==i) {
                    if (pseudoConfig.isAddSegmentCount()) {
                        text += " " + String.valueOf(count);
                    }
                    text += pseudoConfig.getSuffixExpansion(fulltext.toString(), isNoMatch, isFuzzyMatch);
                }
                builder.addText(text);
            }
        }
        return builder.getTranslatableContent();      
    }

    private void speak(String message) {
        if (listener==null) return;
        int percentage = 0;
        if (totalParagraphCount>0) {
            // Integer division rounds down. For example, paragraph 3 of 8 gives 37.
            percentage = (currentParagraphCount*100)/totalParagraphCount;        
        }
        // Unlike PseudoTranslator2, this callback raises no checked exception, so reporting
        // progress cannot abort the run from here.
        listener.handleProgress(currentDocument, -1, -1, percentage, message);
    }


    public void setPhasename(String phasename) {
        this.phasename = phasename;
    }

    public void setTotalParagraphCount(int count) {
        totalParagraphCount = count;
    }


    private HiddenSegmentsFilter getHiddenSegmentsFilter() {
        return _hiddenSegmentsFilter;
    }

}
