package org.brarimex.tm3.breakiterator;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.Text;

/**
 * Class to provide sentences from a string. Breaking is set using setText(), then iteration is performed using a
 * combination of next() and current().
 */
public class TradosSentenceBreakIterator implements MyBreakIterator {

    /** Logger used to log messages */
    private Log m_logger = LogFactory.getLog(TradosSentenceBreakIterator.class);

    // End of Sentence Punctuation token characters
    private char[] esps =
        new char[] { '.', '?', '!', ':',
            '\t' };

    // Locale of the text being tokenized
    private Locale locale;

    private CharacterIterator iterator;

    // Current position of the iteration.
    private int pos = 0;

    /**
     * The locale must be non-null, since the constructor queries it to extend the default ESP
     * list.
     */
    public TradosSentenceBreakIterator(Locale locale) {
        this.locale = locale;
        // Both helpers only add counterparts of characters already in esps, so they must run after
        // esps is set.
        addFarEastESPs();
        addArabicESPs();
    }

    /**
     * This method is ordinarily used to set the ESP (end of sentence punctuation characters) by the user before
     * tokenizing the document. There are special character sequences recognised here: <br/>
     * "<b>tab</b>" - tab <br/>
     * "<b>nl</b>" - newline
     * "<b>cr</b>" - carriage return
     * "<b>space</b>"
     * @param config Configuration containing the user array.
     */
    @Override
    public void setConfiguration(Configuration config) {
        // An absent key yields an empty array, which leaves the current ESPs unchanged.
        String[] chars =
            config.getStringArray("breakiterator.strategy.sentence.trados.esps");
        if (m_logger.isDebugEnabled()) {
            StringBuffer sb =
                new StringBuffer("TradosSentenceBreakIterator.esps=");
            sb.append(chars.length).append(" ");
            for (int f = 0, len = chars.length; f < len; f++) {
                sb.append(StringEscapeUtils.escapeJava(chars[f]));
            }
            m_logger.debug(sb);
        }
        boolean prohibitAutoConfig =
            ConfigurationHelper.getBooleanValue(config,
                                                "segmenter.prohibit.automatic.configuration",
                                                false);
        ArrayList<String> temp = new ArrayList<String>();
        for (int f = 0, len = chars.length; f < len; f++) {
            String tmp = chars[f];
            if ((tmp != null) && (tmp.length() != 0) && !StringUtils.isEmpty(tmp)) {
                if (tmp.equals("tab"))
                    tmp = "\t";
                else if (tmp.equals("nl"))
                    tmp = "\n";
                else if (tmp.equals("cr"))
                    tmp = "\r";
                else if (tmp.equals("space"))
                    tmp = " ";
                // Names other than those above contribute only their first character, so ".;" adds
                // only '.'.
                String newChar = String.valueOf(tmp.charAt(0));
                // Duplicates are dropped, and first-seen order is kept.
                if (temp.indexOf(newChar) < 0) {
                    temp.add(newChar);
                }
            }
        }
        // A non-empty list replaces the ESPs, including the locale extras added in the
        // constructor. Those extras come back only if auto-configuration is allowed.
        if (temp.size() > 0) {
            esps = new char[temp.size()];
            for (int i = 0, len = temp.size(); i < len; i++) {
                esps[i] = temp.get(i).charAt(0);
            }
            if (!prohibitAutoConfig) {
                // Add in all the Far East and Arabic variations
                addFarEastESPs();
                addArabicESPs();
            }
        }
        if (m_logger.isDebugEnabled())
            m_logger.debug("TradosSentenceBreakIterator using esps "
                           + StringEscapeUtils.escapeJava(ArrayUtils.toString(this.esps)));
    }

    /**
     * @return Returns the type of class, e.g. "jdk", "icu", "trados" or "srx"
     */
    public String getType() {
        return "trados";
    }

    /**
     * @param it Sets the input text for the next and current algorithms
     */
    @Override
    public void setText(CharacterIterator it) {
        iterator = it;
        pos = 0;
    }

    /**
     * @param text Sets the input text for the next and current algorithms
     */
    @Override
    public void setText(String text) {
        iterator = new StringCharacterIterator(text);
        pos = 0;
    }

    /**
     * @return Returns the position in the text currently selected.
     */
    @Override
    public int current() {
        // This is the last value returned by next(), or 0 after setText.
        return pos;
    }

    /**
     * @return Returns the next break position in the text, or DONE (-1) if no more breaks.
     */
    @Override
    public int next() {
        // Returns DONE at or past the end; setText must have been called first.
        if (pos >= iterator.getEndIndex())
            return DONE;

        // At the start, leading ESPs and blanks are skipped so that the first break is not at the
        // very beginning. For ". Hi." the scan starts at 'H'.
        if (pos == 0) {
            char ch = iterator.setIndex(pos);
            while ((ch != CharacterIterator.DONE)
                   && (ArrayUtils.contains(esps, ch) || Text.isBlankOrNbsp(ch)))
                ch = iterator.next();

            pos = iterator.getIndex();
            if (m_logger.isDebugEnabled() && (pos > 0))
                m_logger.debug("initial pos=" + pos + " ch="
                               + ((ch == CharacterIterator.DONE)
                                   ? "DONE"
                                   : String.valueOf(ch)));
        }

        char ch = iterator.setIndex(pos);

        // Scans to the next ESP; if there is none, pos becomes the end index.
        while ((ch != CharacterIterator.DONE) && !ArrayUtils.contains(esps, ch))
            ch = iterator.next();

        pos = iterator.getIndex();

        // The break falls after the ESP, not on it.
        if (ch != CharacterIterator.DONE) {
            ch = iterator.next();
            pos = iterator.getIndex();
        }

        if (m_logger.isDebugEnabled())
            m_logger.debug("pos=" + pos + " ch="
                           + ((ch == CharacterIterator.DONE) ? "DONE" : String.valueOf(ch)));

        //if char is whitespace, keep going until you find a non whitespace
        if (ch != CharacterIterator.DONE) {
            // Trailing blanks and non-breaking spaces stay with the preceding sentence, so "Hi.
            // Yo" breaks at 4.
            ch = iterator.setIndex(pos);

            while ((ch != CharacterIterator.DONE) && Text.isBlankOrNbsp(ch))
                ch = iterator.next();

            pos = iterator.getIndex();

            if (m_logger.isDebugEnabled())
                m_logger.debug("pos2=" + pos + " ch2="
                               + ((ch == CharacterIterator.DONE) ? "DONE" : String.valueOf(ch)));
        }

        // This is never DONE. Once the text is used up it equals the end index, and the following
        // call returns DONE.
        return pos;
    }

    /**
     * Adds Far East chars to the list of ESP chars if the selected locale is a Far East language.
     */
    private void addFarEastESPs() {
        // len is fixed before the loop, so characters appended inside it are not rescanned.
        if (locale.isJapanese() || locale.isKorean() || locale.isChinese()) {
            // add the Far East chars
            for (int i = 0, len = esps.length; i < len; i++) {
                if (esps[i] == ':')
                    esps = ArrayUtils.add(esps, (char) 0xff1a);
                else if (esps[i] == '.') {
                    esps = ArrayUtils.add(esps, (char) 0xff0e);
                    esps = ArrayUtils.add(esps, (char) 0x3002);
                    esps = ArrayUtils.add(esps, (char) 0xff61);
                }
                else if (esps[i] == '!')
                    esps = ArrayUtils.add(esps, (char) 0xff01);
                else if (esps[i] == '?')
                    esps = ArrayUtils.add(esps, (char) 0xff1f);
            }
        }
        else if (locale.isHindi()) {
            // Hindi gets this one extra ESP whatever base characters are configured.
            esps = ArrayUtils.add(esps, (char) 0x964);
        }
    }

    /**
     * Adds Arabic chars to the list of ESP chars if the selected locale is a Arabic language.
     */
    private void addArabicESPs() {
        // Only '.' and '?' have counterparts added for these locales.
        if (locale.isArabic() || locale.isFarsi() || locale.isPashto()
            || locale.isUrdu()) {
            // add the arabic chars
            for (int i = 0, len = esps.length; i < len; i++) {
                if (esps[i] == '.')
                    esps = ArrayUtils.add(esps, (char) 0x6D4);
                else if (esps[i] == '?')
                    esps = ArrayUtils.add(esps, (char) 0x61F);
            }
        }
    }

    /**
     * @return Returns the esps.
     */
    public char[] getEsps() {
        // Returns the field itself. setConfiguration and the add helpers swap in a new array
        // rather than changing this one.
        return esps;
    }
}
