/*
 * Pseudo-expands an XLIFF document instead of replacing its text: the source text of each segment
 * is kept and wrapped with a prefix and suffix from PseudoTranslator2Config. The config picks
 * these from the segment's full text and from its match category (none, fuzzy or exact), and it
 * can also add a running segment number. Exact matches can be left alone. pseudoTranslate
 * registers a phase, resets the counter and walks each paragraph and segment, writing a new target
 * for each segment it expands.
 */
package org.brarimex.tm3.pseudotranslator;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.PhaseHelper;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffScore;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

public class PseudoTranslator2 {

    private ProcessStatusListener listener;
    /**
     * Default settings apply until setConfiguration replaces them.
     */
    private PseudoTranslator2Config pseudoConfig = new PseudoTranslator2Config(); 
    private Date sessionDate = new Date();
    /**
     * Numbers segments across the whole document, starting at 1 because it is incremented before
     * use; it is reset at the start of each pseudoTranslate.
     */
    private int segmentCount = 0;


    public PseudoTranslator2() {
        super();
    }
        
    public void setConfiguration(Configuration configuration) {
        pseudoConfig = new PseudoTranslator2Config(configuration);
    }
    
    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }
    
    
    public void pseudoTranslate(XliffDocument document) {
        String phaseid = PhaseHelper.registerPhase(document, 
                                                   "pseudoexpansion", 
                                                   sessionDate);

        segmentCount = 0;
        XliffDocument.XliffParagraphIterator it = document.getParagraphIterator();
        while(it.hasNext()) {
            process(it.next(), phaseid);
            }
        }
    

    private void process(XliffParagraph paragraph, String phaseName) {
        Iterator iterator = paragraph.getSegmentsIterator().iterator();
        while (iterator.hasNext()) {
            XliffSegment segment = (XliffSegment)iterator.next();
            segmentCount++;
            pseudoTranslateSegment(paragraph, segment, phaseName, segmentCount);
        }
        paragraph.update();
    }
        
    /**
     * The category comes from the existing target: a missing target or score counts as no match,
     * 100 is exact, 1 to 99 is fuzzy, and 0 or less is no match. For example, a score of 85 is
     * fuzzy.
     */
    private void pseudoTranslateSegment(XliffParagraph paragraph, XliffSegment segment, String phaseName, int count) {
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
            // A skipped exact match keeps its current target, score and state.
            return;
        }
                
        segment.updateTarget(pseudoTranslateContent(segment.getSource(), isNoMatch, isFuzzyMatch, count));
        segment.getTarget().updateScore(0);
        segment.getTarget().updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
        segment.getTarget().updatePhaseName(phaseName);
    }

    /**
     * Two passes are needed because the prefix and suffix depend on the full text, which is only
     * known after every text holder has been seen. Example: for ["Hello ", tag, "world"], the
     * prefix goes before "Hello " and the suffix after "world", both built from "Hello world".
     */
    private TranslatableContentBuilder.TranslatableContent pseudoTranslateContent(XliffContent content, boolean isNoMatch, boolean isFuzzyMatch, int count) {
        XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        
        List<TextHolder> temp = XliffUtils.getContentAsList(content);        
        
        // Cycle through to get list of text
        StringBuffer fulltext = new StringBuffer();
        // Stays -1 if there is no text, so no prefix is added. The default of 0 for lastTextIndex
        // then never matches a text item either.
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
                // If there is a single text holder, both the prefix and the suffix are applied to
                // it.
                if (firstTextIndex==i) {
                    text = pseudoConfig.getPrefixExpansion(fulltext.toString(), isNoMatch, isFuzzyMatch) + text;
                }
                if (lastTextIndex==i) {
                    if (pseudoConfig.isAddSegmentCount()) {
                        // The number goes before the suffix, separated by a space.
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
        try {
            listener.listen(-1, -1, message);
        } catch(IOException ex) {
            throw new UserAbortException();
        }
    }




}
