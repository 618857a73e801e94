/*
 * Pseudo-translates XLIFF documents by running each segment's source text through literal
 * search-and-replace rules and writing the result as the segment's target. Rules are resolved for
 * each source/target language pair in a fixed order: the user configuration first, then a rule
 * file on the classpath, then the system configuration. The resolved rules are cached by pair.
 * pseudoTranslate registers a phase and walks every paragraph and segment. A MutableInt passed
 * down from process carries the paragraph's remaining length budget, so each segment's text is cut
 * to what earlier segments left over.
 */
package org.brarimex.tm3.pseudotranslator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.PhaseHelper;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

public class PseudoTranslator extends SystemConfigurable {
    private ProcessStatusListener listener;
    /**
     * Keyed by the two uppercase language codes, for example "EN-DE". Entries are never removed,
     * so once a pair is resolved, a later setConfiguration does not change that pair's rules.
     */
    private HashMap<String, PseudoTranslationRules> cache = new HashMap<String, PseudoTranslationRules>();
    /**
     * The rule set used by pseudoTranslateText; pseudoTranslate reassigns it from each document's
     * locales before any text is processed.
     */
    private PseudoTranslationRules pseudoRules;
    private Configuration config;
    /**
     * Fixed when the object is built and passed to registerPhase for every document this instance
     * handles.
     */
    private Date sessionDate = new Date();
    
    public PseudoTranslator() {
        super("properties/pseudotranslation/pseudotranslator.properties");
    }
    
    public PseudoTranslator(Configuration userConfig, Locale sourceLocale, Locale targetLocale) {
        this();
        config = userConfig;
        // Resolves rules at once from the given locales; pseudoTranslate resolves them again from
        // the document, and the cache makes that cheap when the pair is the same.
        pseudoRules = getRules(userConfig, sourceLocale, targetLocale);
    }
    
    public void setConfiguration(Configuration userConfig) {
        config = userConfig;
    }
    
    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }
    
    /**
     * Each source is used only if everything before it produced no rules, so user rules fully hide
     * the rule file and the system rules.
     */
    private PseudoTranslationRules getRules(Configuration userConfig, Locale sourceLocale, Locale targetLocale) {
        String srcLocale = normalizeLocale(sourceLocale);
        String trgLocale = normalizeLocale(targetLocale);
        String key = srcLocale + "-" + trgLocale;
        PseudoTranslationRules result = cache.get(key);
        if (result!=null) {
            return result;
        }
        result = new PseudoTranslationRules();
        result.loadUserConfig(userConfig);
        // If user rules are empty, first try to load default file for locale
        if (result.getRules().size() == 0) {
            // For EN to DE, the rule file tried is pseudotranslator-EN-DE.properties, then EN-XX,
            // then XX-DE.
            Configuration config = loadRuleFile(srcLocale, trgLocale);
            result.loadUserConfig(config);
        }

        // If still no rules defined, use system rules 
        if (result.getRules().size() == 0) {
            result.loadSystemConfig(getSystemConfiguration());
        }
        cache.put(key, result);
        return result;
    }

    private Configuration loadRuleFile(String srcLocale, String trgLocale) {
        PropertiesConfiguration result = new PropertiesConfiguration();
        InputStream stream;
        // The conditions short-circuit, so stream holds the first resource found, or null if none
        // of the three exists.
        if ((stream = getRuleStream(srcLocale, trgLocale))!=null
         || (stream = getRuleStream(srcLocale, "XX"))!=null
         || (stream = getRuleStream("XX", trgLocale))!=null) {
        }
        // When no file is found, an empty configuration is returned, which lets getRules fall
        // through to the system rules.
        if (stream!=null) {
            try {
                result.load(stream);
            }
            catch(ConfigurationException ex) {
                // A rule file that is present but cannot be parsed stops the run instead of being
                // skipped.
                throw new RuntimeException(ex);
            }
            finally {
                try {
                    stream.close();
                }
                catch(IOException ex) {
                    // Ignored: the rules are already loaded or loading has failed.
                }
            }
        }
        return result;
    }

    private InputStream getRuleStream(String srcLocale, String trgLocale) {
        return getClass().getClassLoader().getResourceAsStream("properties/pseudotranslation/pseudotranslator-"+srcLocale+"-"+trgLocale+".properties");
    }

    private String normalizeLocale(Locale locale) {
        // Only the language part of the locale is used, and it is uppercased with ROOT so the key
        // does not depend on the default locale. For example, "en" becomes "EN".
        return locale.getLanguage().toUpperCase(java.util.Locale.ROOT);
    }

    public void pseudoTranslate(XliffDocument document) {
        pseudoRules = getRules(config, document.getSourceLocale(), document.getTargetLocale());
        
        String phaseid = PhaseHelper.registerPhase(document, 
                                                   "pseudotranslation", 
                                                   sessionDate);

        XliffDocument.XliffParagraphIterator it = document.getParagraphIterator();
        while(it.hasNext()) {
            process(it.next(), phaseid);
            }
        }

    private void process(XliffParagraph paragraph, String phaseName) {
        int temp = paragraph.getMaxlen();
        // A paragraph maxlen of zero or less means there is no length limit.
        if (temp<=0) temp = Integer.MAX_VALUE;
        // Shared by every segment of the paragraph, so each segment uses up part of one common
        // budget.
        MutableInt maxlen = new MutableInt(temp);
        Iterator iterator = paragraph.getSegmentsIterator().iterator();
        while (iterator.hasNext()) {
            XliffSegment segment = (XliffSegment)iterator.next();
            pseudoTranslateSegment(paragraph, segment, phaseName, maxlen);
        }
        paragraph.update();
    }

    /**
     * A segment with its own maxlen runs against that limit, and afterwards the paragraph budget
     * is reduced by what the segment used. Example: paragraph budget 50, segment maxlen 20, text
     * uses 12; the content step leaves 8, so the budget becomes 50 - (20 - 8) = 38.
     */
    public void pseudoTranslateSegment(XliffParagraph paragraph, XliffSegment segment, String phaseName, MutableInt maxlen) {
        int paraMaxlen = maxlen.intValue();
        int segmentMaxlen = segment.getMaxlen();
        if (segmentMaxlen>0) maxlen.setValue(segmentMaxlen);
        
        segment.updateTarget(pseudoTranslateContent(segment.getSource(), maxlen));
        // The target is marked score 0 and needs-translation so it cannot be taken for a real
        // translation.
        segment.getTarget().updateScore(0);
        segment.getTarget().updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
        segment.getTarget().updatePhaseName(phaseName);
        if (segmentMaxlen>0) maxlen.setValue(Math.max(0, paraMaxlen - (segmentMaxlen - maxlen.intValue())));
    }

    /**
     * Placeables are always copied, even after the budget is used up, so tags stay balanced. Only
     * text is cut. Example: with a budget of 10 and a 12-character result, only the first 10
     * characters are kept, and any text after that is dropped.
     */
    private TranslatableContentBuilder.TranslatableContent pseudoTranslateContent(XliffContent content, MutableInt maxlen) {
        XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        String translation;
        int len = 0;
        for(TextHolder obj : content.getTextHolderIterator()) {
            if(obj instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable)obj;
                if(tag.isIsolated())
                    builder.addIsolatedPlaceable(tag);
                else
                    builder.addPlaceable(tag);
            } 
            else 
            if (len>=maxlen.intValue()) {
                // Do nothing
            }
            else {
                translation = pseudoTranslateText(obj.getText());
                if (len + translation.length()>maxlen.intValue()) {
                    builder.addText(translation.substring(0, maxlen.intValue()-len));
                    len = maxlen.intValue();
                }
                else {
                    builder.addText(translation);
                    len += translation.length();
                }
            }
        }
        // Writes the unused budget back so the caller can deduct from it.
        maxlen.setValue(Math.max(0, maxlen.intValue()-len)); 
        return builder.getTranslatableContent();
    }

    private String pseudoTranslateText(String text) {
        // Rules run in order on the running result, so a later rule can match characters that an
        // earlier rule inserted.
        for(PseudoTranslationRule rule : pseudoRules.getRules()) {
            String search = rule.getSearch();
            // The random replacement is drawn once per rule for each text, so every occurrence of
            // the search string in that text gets the same string.
            String replacement = getReplacement(rule);
            // Both sides are quoted, so search strings are matched literally and any "$" or "\" in
            // the replacement is inserted as is.
            text = text.replaceAll(Pattern.quote(search), Matcher.quoteReplacement(replacement));
        }
        return text;
    }

    /**
     * Builds a string whose length is the rule's expansion, each character picked at random from
     * the replace set. An expansion of 0 gives an empty string, which deletes the matches.
     */
    private String getReplacement(PseudoTranslationRule rule) {
        // Build a string of random letters taken from the replace set
        StringBuffer result = new StringBuffer();
        String replace = rule.getReplace();
        int max = rule.getExpansion();
        for(int i = 0; i < max; i++) {
            int index = (int)(Math.random()*replace.length());
            result.append(replace.substring(index,index+1));
        }
        return result.toString();
    }

    private void speak(String message) {
        if (listener==null) return;
        try {
            listener.listen(-1, -1, message);
        } catch(IOException ex) {
            // A listener IOException is turned into a user abort, which ends the run.
            throw new UserAbortException();
        }
    }




}
