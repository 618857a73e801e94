/*
 * Rewrites Trados TMX files so that inline tags carrying embedded RTF markup become shorter and
 * consistent between the source and target of each translation unit. The command-line entry or one
 * of the process overloads loads a dom4j document and runs process(Document). That method reads
 * the header's source language, then passes every tu either to preProcessTu or to convertTu.
 * convertTu runs a fixed sequence of per-segment passes on the source and target seg elements;
 * each pass edits the segment's content list in place. The three tag-count counters live on the
 * instance, so their totals add up across every document one converter handles.
 */
package org.brarimex.tm3.tmx.convertprocessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class fixes Trados TMX.
 * 
 */
public class TradosRtfConverter extends AbstractXmlConvertProcessor {
    /**
     * Shared by every instance; all progress and diagnostic text is sent both here and to speak().
     */
    static Logger logger = LoggerFactory.getLogger(TradosRtfConverter.class);

    public static final boolean debug = false;
    public static final String s_TOOLNAME = "TDC TradosRtfConverter";
    public static final String s_TOOLVERSION = "1.0";
    public static final String USER_SYSTEM = "system";

    /**
     * Tallies of source segments by child-element count (0, 1 to 4, 5 or more), filled in by
     * convertTu and reported at the end of process(Document). They are never reset, so when main2
     * reuses one converter for several files they hold running totals.
     */
    final MutableInt cntSrcNoTags = new MutableInt(0);
    final MutableInt cntSrcFewTags = new MutableInt(0);
    final MutableInt cntSrcManyTags = new MutableInt(0);

    /**
     * Loads the file, converts it, and writes the result back under the same file name only when
     * process(Document) returns true, which happens for any non-null document.
     */
    @Override
    public void process(String fileName, String locale) throws IOException {
        Document doc = getDocument(fileName);
        if (process(doc, locale)) {
            writeDocument(doc, fileName);
        }
    }

    /**
     * Returns false without writing when the stream does not yield a document; otherwise the
     * converted document goes to the writer and true is returned.
     */
    @Override
    public boolean process(InputStream xml, Writer writer, String locale) throws IOException {
        Document doc = getDocument(xml);
        if (doc == null) {
            return false;
        }
        if (process(doc, locale)) {
            writeDocument(doc, writer);
            return true;
        }
        return false;
    }

    /**
     * Sets the target locale from the argument and the source locale from the header's srclang,
     * then converts each tu in body order and reports counts. Returns false only for a null
     * document.
     */
    @Override
    public boolean process(Document doc, String p_trglocale) {
        speak("Fixer: " + s_TOOLNAME);
        logger.debug("Fixer: " + s_TOOLNAME);

        if (doc == null) {
            speak("No document (null)");
            logger.warn("No document (null)");
            return false;
        }
        m_targetLocale = p_trglocale;

        Element root = doc.getRootElement();
        Element header = root.element("header");
        m_header = new TmxHeader(header);

        String creationtool = header.attributeValue("creationtool");
        m_sourceLocale = header.attributeValue("srclang");

        // A creationtool that does not contain "TRADOS" in any case, or is missing, only triggers
        // a warning; conversion still goes ahead.
        if (!StringUtils.containsIgnoreCase(creationtool, "TRADOS")) {
            StringBuffer sb = new StringBuffer(getClass().getName() + " : Warning: content is from ")
                    .append(creationtool);
            speak(sb.toString());
            logger.warn(sb.toString());
        }

        Element body = root.element("body");
        Iterator<Element> i = body.elementIterator("tu");
        while (i.hasNext()) {
            m_entryCount++;
            Element tu = i.next();
            // A tu is converted only when preProcessTu returns false; each tu is counted in
            // m_entryCount either way.
            if (!preProcessTu(tu)) {
                convertTu(tu);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("TUs processed=");
        sb.append(Integer.toString(m_entryCount));
        sb.append(", errors=");
        sb.append(Integer.toString(m_errorCount));
        speak(sb.toString());
        logger.debug(sb.toString());

        sb = new StringBuffer();
        sb.append("no tags=");
        sb.append(cntSrcNoTags.toString());
        sb.append(" few tags=");
        sb.append(cntSrcFewTags.toString());
        sb.append(" many tags=");
        sb.append(cntSrcManyTags.toString());
        speak(sb.toString());
        logger.debug(sb.toString());

        return true;
    }

    /**
     * Finds the source and target tuv through the two locales and edits their seg elements in
     * place. The source tag count chooses a counter: 0 tags counts as none, 3 as few, 7 as many.
     */
    private void convertTu(Element p_tu) {
        Element sourceTuv = getTuv(p_tu, m_sourceLocale);
        Element targetTuv = getTuv(p_tu, m_targetLocale);
        Element src = sourceTuv.element("seg");
        Element trg = targetTuv.element("seg");
        List<Element> srcTags = src.elements();
        List<Element> trgTags = trg.elements();

        if (srcTags.size() == 0) {
            cntSrcNoTags.increment();
        } else if (srcTags.size() <= 4) {
            cntSrcFewTags.increment();
        } else {
            cntSrcManyTags.increment();
        }

        // When the source has no inline tags, the target cannot be aligned with it, so the target
        // loses all its tags and keeps only the text lying directly under seg.
        if (srcTags.size() == 0 && trgTags.size() > 0) {
            // the source has no tmx tags so strip them from the target
            removePh(trg);
            // Runs before the \cs6 check, and the second pass in that method drops
            // deleted-revision text together with its tags, so that text is gone before the tags
            // are stripped.
            removeRevisionBptEpt(trg);

            Matcher m = null;
            // The pattern matches any \cs6 sequence in the serialized target, including the start
            // of longer words such as \cs60, and only causes a warning.
            m = re_tradosInlineTagStartIndicator.matcher(trg.asXML());
            if (m.find()) {
                StringBuffer sb = new StringBuffer("Check for lingering native code in the final WFTM target.")
                        .append("\n\tThis target was stripped of tmx since the source has no tmx tags.").append(trg.asXML());
                speak("------------------------");
                speak(sb.toString());
                speak("------------------------");
                logger.warn(sb.toString());
            }

            // remove all tags
            for (int i = trgTags.size() - 1; i >= 0; i--) {
                trgTags.get(i).detach();
            }
        } else {
            // source has tmx tags
            removePh(src);
            removePh(trg);

            removeRtfInText(src);
            removeRtfInText(trg);

            splitFieldPlusFormatting(src);
            splitFieldPlusFormatting(trg);

            splitHyperlinkFields(src);
            splitHyperlinkFields(trg);

            simplifyFieldFormatting(src);
            simplifyFieldFormatting(trg);

            removeImproperFieldFormatting(src);
            removeImproperFieldFormatting(trg);

            removeEmptyBptEpt(src);
            removeEmptyBptEpt(trg);

            removeRevisionBptEpt(src);
            removeRevisionBptEpt(trg);

            simplifyRtfFormatting(src);
            simplifyRtfFormatting(trg);

            // Merges text nodes left next to each other after tags were removed, so that
            // removeFormattingBptEpt sees one Text node between a bpt and its ept.
            src.normalize();
            trg.normalize();

            removeFormattingBptEpt(src);
            removeFormattingBptEpt(trg);

            normalizeRtfTags(src);
            normalizeRtfTags(trg);

            // Only reports target tags with no matching source text; removeLeftoverTargetTags then
            // removes them.
            validateTags(src, trg);

            removeLeftoverTargetTags(src, trg);
        }
    }

    /**
     * Detaches ph elements whose exact text is one of the listed RTF-only sequences. A ph holding
     * the RTF control symbol \_ becomes a text node with the non-breaking hyphen U+2011.
     */
    private void removePh(Element seg) {
        List<Element> phs = seg.elements("ph");
        for (Element ph : phs) {
            String text = ph.getText();
            if (text.equals("\\s-1 ") || text.equals("\\plain ") || text.equals("\\plain \\f4 ")
                    || text.equals("\\plain \\f72 ") || text.equals("\\plain \\f382 ") || text.equals("\\xmlopen ")
                    || text.equals("\\xmlclose ") || text.equals("\\xmlclose\\xmlclose ")) {

                ph.detach();
            } else if (text.equals("\\_")) {
                List<Node> pcontent = ph.getParent().content();
                // Replacing the node in the parent's content list keeps the hyphen at the ph's
                // position between the neighbouring text.
                pcontent.set(pcontent.indexOf(ph), DocumentHelper.createText("\u2011"));
            }
        }
        // Joins the hyphen or the text left around a removed ph into single text nodes.
        seg.normalize();
    }

    /**
     * Deletes empty SEQ, NUMPAGES or SYMBOL field groups that appear as plain text in the segment.
     * Each text node gets at most one kind of deletion because the branches are exclusive, so a
     * node holding both an empty SEQ and an empty NUMPAGES field keeps the NUMPAGES one.
     */
    private void removeRtfInText(Element seg) {
        List<Node> content = seg.content();
        for (Node node : content) {
            if (node.getNodeType() == Node.TEXT_NODE) {
                String text = node.getText();

                if (text.contains("{\\field {\\fldinst SEQ}}")) {
                    node.setText(text.replaceAll("\\{\\\\field \\{\\\\fldinst SEQ\\}\\}", ""));      //$NON-NLS-1$ //$NON-NLS-2$
                } else if (text.contains("{\\field {\\fldinst NUMPAGES}}")) {
                    node.setText(text.replaceAll("\\{\\\\field \\{\\\\fldinst NUMPAGES\\}\\}", ""));
                } else if (text.contains("{\\field {\\fldinst SYMBOL}}")) {
                    // For SYMBOL the pattern also takes an optional no-break space and one
                    // whitespace character after the group.
                    node.setText(text.replaceAll("\\{\\\\field \\{\\\\fldinst SYMBOL\\}\\}\u00a0?\\s?", ""));
                }
            }
        }
    }

    // Sample of problems this method solves, with segments from a single TM.
    // 106 <bpt i="1" x="1">{\v\cf17 {\field {\*\fldinst REF 166 \p }}}{\v\cf17
    // }{\v\cf17{\field {\fldinst PAGEREF 166 }}}</bpt>Ihre Referenzmessung<ept
    // i="1">\cf0 </ept><ph>{\field {\fldinst PAGEREF 66 }}</ph><ept
    // i="1">\cf0 </ept>\par 9.1 Bereich 1\par"}
    // 228 <bpt i="1" x="1">{\v\cf17 }</bpt><bpt i="2"
    // x="2">{\field}</bpt><bpt i="3">{\vt</bpt><bpt i="4"
    // x="4">{\*\fldinst SYMBOL}</bpt><bpt i="5">{\lang1033 SYMBOL <ex>\loch\f36
    // </ex>167<ex> \f36 \hich</ex>\f36 \}}}Sempre seguire le presenti
    // indicazioni<ept i="5">{\vt }{\field}</ept><bpt i="6">{</bpt><ept
    // i="6">\plain }}</ept>{\field {\fldinst PAGEREF 74 }}<ept
    // i="3">{\plain }{\v\cf17 {\field {\fldinst REF
    // 74}}}}</ept><bpt i="7">{\v\cf17 }</bpt><ept i="7">{\v\cf17 }</ept><bpt
    // i="8"
    // x="8">{\v\cf17{\field}{\v\cf17{\field}{\v\cf17{\field}{\v\cf17{\field}{\v\cf17{\field}{\v\cf17{\field}{\v\cf17{\field
    // {\fldinst PAGEREF 167  }}}}}}}}}</bpt/><ph>{\vt </ph>
    // 290<ept i="8">{\vt </ept>\par Sempre seguire quanto indicato nel
    // capitolo\par"}
    // 2932 <bpt i="1" x="1">{\lang1040 SEQ s_jobstr <ex>\*
    // \MERGEFORMAT</ex></bpt><ph>{\field {\fldinst SEQ}}{\v\cf17 \loch\f87
    // \hich\f87 \}}</ph><bpt i="2">{ </bpt><ph>{\lang1033\f85 \v\cf17
    // #\loch\f87 \hich\f87 \}</ph><ept i="2">\plain \lang1049\f85 \cf0
    // \ltrch\insrsid4723210 }</ept><ept i="1">\lang1033 </ept>

    // simplify these bpt content:
    // 106 <bpt i="1" x="1">{\v\cf17 {\field {\*\fldinst REF 166 \p }}}{\v\cf17
    // }{\v\cf17{\field {\fldinst PAGEREF 166 }}}</bpt>Ihre Referenzmessung<ept
    // i="1">\cf0 </ept><ph>{\field {\fldinst PAGEREF 66 }}</ph><ept
    // i="1">\cf0 </ept>\par 9.1 Bereich 1\par"}
    // 2932 <bpt i="1" x="1">{\lang1040 SEQ s_jobstr <ex>\*
    // \MERGEFORMAT</ex>}</bpt><ph>{\field {\fldinst SEQ}}{\v\cf17 \loch\f87
    // \hich\f87 \}}</ph><bpt i="2">{\lang1033\f85 \v\cf17 #\loch\f87 \hich\f87
    // \}</bpt><ph>{\lang1033\f85 \v\cf17 #\loch\f87 \hich\f87 \}</ph><ept
    // i="2">\plain \lang1049\f85 \cf0 \ltrch\insrsid4723210 }</ept><ept
    // i="1">\lang1033 }</ept>

    private void splitFieldPlusFormatting(Element seg) {
        // bpt contains a field PLUS formatting:
        // 228 <bpt i="1" x="1">{\vt{\field {\fldinst YCOORDPAGE}}}}{\plain
        // }{\v\cf17 {\field {\fldinst REF 74}}}}</bpt>
        // 452 <bpt i="1" x="1">{\v\cf17{\field
        // {\fldinst SYMBOL}}{\v\cf17 }{\v\cf17 </bpt>
        // 228 <bpt i="1" x="1">{\field}</bpt><bpt i="2">{\v\cf17
        // }</bpt><bpt i="3">{\field {\fldinst YCOORD5}}}}}}}</bpt><ex
        // name=\xmlclose\ password=\xmlclose\ id=95070480\ type=MANUAL\
        // xmlns=\http://schemas.openxmlformats.org/wordprocessingml/2006/main\/>

        // [1] field
        Pattern pattern = Pattern.compile("^\\{\\\\field \\{\\\\fldinst ([^}]+)\\}\\}(\\{.*)$");

        // For each bpt that starts with a complete unstarred field group followed by a brace
        // group, moves the field into a new ph placed just before the bpt and keeps only the brace
        // part in the bpt. Example: "{\field {\fldinst REF 64}}{\v\cf17 }" gives ph "{\field
        // {\fldinst REF 64}}" and bpt "{\v\cf17 }". The field name cannot contain "}", so the
        // match ends at the first closing brace.
        List<Element> elements = seg.elements("bpt");
        for (Element elem : elements) {
            String text = elem.getText();
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                String field = matcher.group(1);
                String formatting = matcher.group(2);
                elem.setText(formatting);
                Element ph = DocumentHelper.createElement("ph").addText("{\\field {\\fldinst " + field + "}}");
                // Inserting at the bpt's current index places the ph before it and pushes the bpt
                // one position right.
                seg.content().add(seg.content().indexOf(elem), ph);

                // check again, in case there is a second field plus formatting:
                // 318 <bpt i="2" x="2">{\field {\fldinst YCOORD7}}{\field
                // {\fldinst YCOORD}}{\v\cf17 23}{\v\cf17 \loch\f56 \hich\f56
                // \}}</bpt>
                // 1785 <bpt i="2" x="2">{\field {\fldinst REF 35}}}{\tc\f6\fs16
                // __BASE:8B4A3047-D847-454A-B7DC-6DA01D78E536\par
                // __ITEMID:4504}{\v\cf17 }{\v\cf17♦}</bpt>
                // 397 <bpt i="2" x="2">{\field {\fldinst REF 64}}{\v\cf17
                // }{\v\cf17{\field {\fldinst PAGEREF 64 }}}</bpt>
                // 59 <bpt i="2" x="2">{\field {\fldinst REF
                // _Ref25952933}}{\v\cf17 }{\v\cf17{\field {\fldinst PAGEREF
                // _Ref25952933 }}}</bpt>

                text = elem.getText();
                // A second leading field is appended to the same ph, so one ph can hold two field
                // groups; simplifyFieldFormatting later reduces that to the first.
                matcher = pattern.matcher(text);
                if (matcher.find()) {
                    field = matcher.group(1);
                    formatting = matcher.group(2);
                    elem.setText(formatting);
                    // [@i] is the same for the two fields
                    ph.addText("{\\field {\\fldinst " + field + "}}");
                }
            }

            // A third field that is still in front is left in place and only logged.
            if (elem.getText().matches("^\\{\\\\field \\{\\\\fldinst [^}]*\\}\\}\\{.*$")) {
                speak("splitFieldPlusFormatting: found " + elem.getText());
                logger.error("splitFieldPlusFormatting: found " + elem.getText());
            }
        }
    }

    /**
     * Replaces a ph holding a HYPERLINK field with a bpt/ept pair around the visible result text.
     * The field prefix up to "\fldrslt " goes into the bpt, and the text from "}}}" onwards goes
     * into the ept. Both counters start at 0 for each segment and are decremented first, so the
     * first hyperlink gets x="-1" i="-1", the second -2, and so on. These negative ids cannot
     * clash with each other within the segment.
     */
    private void splitHyperlinkFields(Element seg) {
        int xCnt = 0;
        int iCnt = 0;

        Pattern pattern = Pattern
                .compile("^(\\{\\\\field \\{(\\\\\\*)?\\\\fldinst +HYPERLINK.*?\\\\fldrslt )([^}]*?)(\\}\\}\\}.*)$");
        List<Element> elements = seg.elements("ph");
        for (Element elem : elements) {
            String text = elem.getText();
            Matcher matcher = pattern.matcher(text);
            // The display value is matched lazily and cannot contain "}", so it stops at the first
            // "}}}" that follows.
            if (matcher.find()) {
                String fieldPrefix = matcher.group(1);
                String displayValue = matcher.group(3);
                String fieldSuffix = matcher.group(4);

                Element bpt = DocumentHelper.createElement("bpt").addText(fieldPrefix);
                bpt.addAttribute("x", String.valueOf(--xCnt));
                bpt.addAttribute("i", String.valueOf(--iCnt));

                Text text1 = DocumentHelper.createText(displayValue);

                Element ept = DocumentHelper.createElement("ept").addText(fieldSuffix);
                ept.addAttribute("i", String.valueOf(iCnt));

                // The bpt goes in at the ph's index and the ph shifts right. The text then goes at
                // the ph's index plus one and the ept after it, giving bpt, ph, text, ept;
                // detaching the ph leaves bpt, text, ept.
                seg.content().add(seg.content().indexOf(elem), bpt);
                seg.content().add(seg.content().indexOf(elem) + 1, text1);
                seg.content().add(seg.content().indexOf(elem) + 2, ept);

                elem.detach();
            }
        }
    }

    /**
     * A ph made only of two unstarred field groups in a row keeps just the first. Example:
     * "{\field {\fldinst YCOORD7}}{\field {\fldinst YCOORD}}" becomes "{\field {\fldinst
     * YCOORD7}}".
     */
    private void simplifyFieldFormatting(Element seg) {
        // [1] field
        Pattern pattern = Pattern
                .compile("^\\{\\\\field \\{\\\\fldinst ([^}]+)\\}\\}\\{\\\\field \\{\\\\fldinst ([^}]+)\\}\\}$");

        List<Element> elements = seg.elements("ph");
        for (Element elem : elements) {
            String text = elem.getText();
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                String field = matcher.group(1);
                elem.setText("{\\field {\\fldinst " + field + "}}");
            }
        }
    }

    /**
     * Cuts ph field text down to the bare field group in three passes over the ph elements. Pass
     * one drops trailing control words that contain no "{": "{\field {\fldinst REF 95}}\lang1033 "
     * becomes "{\field {\fldinst REF 95}}". Any other text after a field is only logged there.
     * Pass two drops a trailing brace group and logs it. Pass three handles the starred \*\fldinst
     * form and drops everything after its first "}".
     */
    private void removeImproperFieldFormatting(Element seg) {
        // formatting after field (in same {}):
        // 228 <bpt i="1" x="1">{\field}</bpt><bpt i="2">{\v\cf17
        // }</bpt><bpt i="3">{\field {\fldinst YCOORD5}}}}}}}</bpt><ex
        // 1082 <bpt i="4" x="4">{{\field {\fldrslt {\cs28}\lang1033\f5
        // \v\cf17 Text}}\lang1033 }</bpt>
        // 1610 <bpt i="1" x="1">{\sub\lang1033 }{\section }{\lang1033\cf12
        // {\field {\*\fldinst REF 95 \p }}}{\v\cf17 \loch\f48 \hich\f48 \}}</bpt><ph>{\field {\*\fldinst PAGEREF}}</ph>

        // [1] field
        Pattern pattern = Pattern.compile("^\\{\\\\field \\{\\\\fldinst ([^}]+)\\}\\}(\\\\[^{]*)$");

        List<Element> elements = seg.elements("ph");
        for (Element elem : elements) {
            String text = elem.getText();
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                String field = matcher.group(1);
                elem.setText("{\\field {\\fldinst " + field + "}}");
            } else if (elem.getText().matches("^\\{\\\\field \\{(\\\\\\*)?\\\\fldinst [^}]+\\}\\}.+$")) {
                // seems legit: "{\field {\fldinst REF 162}}}}}" where found
                speak("removeImproperFieldFormatting1: " + elem.getText());
                logger.info("removeImproperFieldFormatting1: " + elem.getText());
            }
        }

        // [1] field
        pattern = Pattern.compile("^\\{\\\\field \\{\\\\fldinst ([^}]+?)\\}\\}(\\{.*)$");
        // The list is fetched again, so this pass sees the text as pass one left it.
        elements = seg.elements("ph");
        for (Element elem : elements) {
            String text = elem.getText();
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                speak("removeImproperFieldFormatting2 SNH: " + elem.getText());
                logger.info("removeImproperFieldFormatting2 SNH: " + elem.getText());
                String field = matcher.group(1);
                elem.setText("{\\field {\\fldinst " + field + "}}");
            }
        }

        // [1] field
        pattern = Pattern.compile("^\\{\\\\field \\{\\\\\\*\\\\fldinst ([^}]+?)\\}.*$");
        // The rebuilt text keeps the star, so starred and unstarred fields stay apart when tags
        // are compared later.
        elements = seg.elements("ph");
        for (Element elem : elements) {
            String text = elem.getText();
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                String field = matcher.group(1);
                elem.setText("{\\field {\\*\\fldinst " + field + "}}");
            }
        }
    }

    /**
     * find() succeeds only when the text starts with "{" followed directly by a backslash and 1 to
     * 32 letters, in either case. The long bracket expression after that is optional, so it does
     * not change whether the text matches.
     */
    private static Pattern re_rtfControlWordIndicator = Pattern.compile(
            "^\\{(\\\\[a-z]{1,32}[[ ]*[\\d]*[[-][\\d]*]?[^\\\\\\D*][^\\\\\\W*]]*)",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Used only by convertTu to warn about a target that was stripped of all tags.
     */
    private static Pattern re_tradosInlineTagStartIndicator = Pattern.compile("\\\\cs6", Pattern.DOTALL);

    /**
     * Captures a \cf control word with its number as group 1 and the following backslash or space
     * as group 2.
     */
    private static Pattern re_rtfCf = Pattern.compile("(\\\\cf\\d+)(\\\\| )", Pattern.DOTALL);

    private void simplifyRtfFormatting(String text, StringBuffer newText) {
        Matcher matcher = re_rtfControlWordIndicator.matcher(text);
        if (matcher.find()) {
            newText.append("{");
            text = text.substring(1);

            // remove RTF attributes which do not do anything visually:
            text = text.replaceAll("\\\\lang\\d+", "");
            // Runs after \lang and before \fs. It needs a digit straight after \f, so \fs24 is
            // left for the next line.
            text = text.replaceAll("\\\\f\\d+", "");
            text = text.replaceAll("\\\\fs\\d+", "");
            text = text.replaceAll("\\\\cs\\d+", "");
            // \cf1 is dropped while its delimiter is kept. Values such as \cf17 are not followed
            // by a delimiter at that point, so the next line removes them.
            text = text.replaceAll("\\\\cf1(\\\\| )", "$1");
            text = text.replaceAll("\\\\cf\\d+", "");
            text = text.replaceAll("\\\\highlight\\d+", "");
            text = text.replaceAll("\\\\expndtw-?\\d+", "");
            text = text.replaceAll("\\\\fittext-?\\d+", "");
            text = text.replaceAll("\\\\chshdng-?\\d+", "");
            text = text.replaceAll("\\\\chcfpat-?\\d+", "");
            text = text.replaceAll("\\\\chcbpat-?\\d+", "");
            text = text.replaceAll("\\\\charscalex-?\\d+", "");
            text = text.replaceAll("\\\\charscaley-?\\d+", "");
            text = text.replaceAll("\\\\shad", "");
            // Hidden-text \v is removed with the other attributes. For "{\v\cf17 " this leaves
            // only a space, giving "{ ", which the caller treats as a tag with no content.
            text = text.replaceAll("\\\\v(\\\\| )", "$1");

            // Each flag is recognized only when followed by a backslash or a space, so longer
            // words that begin with the same letters are not taken. The delimiter stays in the
            // text to keep the remaining words apart.
            if (text.matches("^.*\\\\b(\\\\| ).*$")) {
                text = text.replaceAll("\\\\b(\\\\| )", "$1");
                newText.append("\\b");
            }
            if (text.matches("^.*\\\\i(\\\\| ).*$")) {
                text = text.replaceAll("\\\\i(\\\\| )", "$1");
                newText.append("\\i");
            }
            if (text.matches("^.*\\\\ul(\\\\| ).*$")) {
                text = text.replaceAll("\\\\ul(\\\\| )", "$1");
                newText.append("\\ul");
            }
            if (text.matches("^.*\\\\caps(\\\\| ).*$")) {
                text = text.replaceAll("\\\\caps(\\\\| )", "$1");
                newText.append("\\caps");
            }
            if (text.matches("^.*\\\\sub(\\\\| ).*$")) {
                text = text.replaceAll("\\\\sub(\\\\| )", "$1");
                newText.append("\\sub");
            }
            if (text.matches("^.*\\\\super(\\\\| ).*$")) {
                text = text.replaceAll("\\\\super(\\\\| )", "$1");
                newText.append("\\super");
            }

            Matcher matcher2 = re_rtfCf.matcher(text);
            if (matcher2.matches()) {
                newText.append(matcher2.group(1));
                text = matcher2.replaceAll("$2");
            }
            newText.append(text);
        } else {
            newText.append(text);
        }
    }

    /**
     * Rewrites the text of every bpt, then every ph, then every it through the string overload.
     * One buffer is reused and cleared before each tag. A result of exactly "{ " means only
     * invisible attributes were there, so the tag is removed instead of rewritten.
     */
    private void simplifyRtfFormatting(Element seg) {
        boolean debugme = false;

        StringBuffer newText = new StringBuffer();

        // <bpt> {\b\i
        // <ph> {\lang1066\f28\cf1\revised\crauth1}
        // <it> {\v preserve

        List<Element> tags = seg.elements("bpt");
        for (Element bpt : tags) {
            String text = bpt.getText();
            newText.setLength(0);
            simplifyRtfFormatting(text, newText);
            if ("{ ".equals(newText.toString())) {
                // We have opening { an ending } and some internal attributes,
                // ditch tag
                Element ept = (Element) seg.selectSingleNode("./ept[@i='" + bpt.attributeValue("i") + "']");
                bpt.detach();
                if (ept != null) {
                    ept.detach();
                }
            } else {
                if (debugme) {
                    // debugme is a local constant false, so this trace never prints.
                    System.err.println(bpt.getText() + " ----> " + newText);
                }
                bpt.setText(newText.toString());
            }
        }

        tags = seg.elements("ph");
        for (Element ph : tags) {
            String text = ph.getText();
            newText.setLength(0);
            simplifyRtfFormatting(text, newText);
            if ("{ ".equals(newText.toString())) {
                // We have opening { and ending anything, ditch tag
                ph.detach();
            } else {
                ph.setText(newText.toString());
            }
        }

        tags = seg.elements("it");
        for (Element it : tags) {
            String text = it.getText();
            newText.setLength(0);
            simplifyRtfFormatting(text, newText);
            if ("{ ".equals(newText.toString())) {
                it.detach();
            } else {
                it.setText(newText.toString());
            }
        }
    }

    /**
     * Repeatedly removes a bpt followed directly by the ept with the same i, starting again from
     * the front after each removal until a full scan changes nothing. Nested empty pairs disappear
     * from the inside out this way. The second loop removes a bpt and ept whose only content is
     * one blank Text node and keeps that whitespace. Both loops expect every bpt and ept they
     * compare to carry an i attribute.
     */
    private void removeEmptyBptEpt(Element seg) {
        List<Node> content = seg.content();
        for (boolean changed = true; changed;) {
            changed = false;

            for (int i = 0; i < content.size() - 1; i++) {
                Node n1 = content.get(i);
                Node n2 = content.get(i + 1);
                if (n1 instanceof Element && n2 instanceof Element) {
                    Element e1 = (Element) n1;
                    Element e2 = (Element) n2;
                    if (e1.getName().equals("bpt") && e2.getName().equals("ept")
                            && e1.attributeValue("i").equals(e2.attributeValue("i"))) {

                        // The higher index is removed first so that index i still points to the
                        // bpt.
                        content.remove(i + 1);
                        content.remove(i);

                        changed = true;
                        break;
                    }
                }
            }
        }
        content = seg.content();
        for (boolean changed = true; changed;) {
            changed = false;

            for (int i = 0; i < content.size() - 2; i++) {
                Node n1 = content.get(i);
                Node n2 = content.get(i + 1);
                Node n3 = content.get(i + 2);
                if (n1 instanceof Element && n2 instanceof Text && n3 instanceof Element) {
                    Element e1 = (Element) n1;
                    Text t2 = (Text) n2;
                    Element e3 = (Element) n3;
                    if (e1.getName().equals("bpt") && e3.getName().equals("ept")
                            && e1.attributeValue("i").equals(e3.attributeValue("i")) && StringUtils.isBlank(t2.getText())) {

                        // Only the two tags are removed; the blank text stays where they were.
                        content.remove(i + 2);
                        content.remove(i);

                        changed = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * The first loop removes a revision-marked pair, where the bpt contains \revised or \crauth1
     * and the ept is exactly "}", and keeps the text between them. The second loop removes any bpt
     * starting with "{" that contains \deleted, together with its matching ept and the text
     * between them. Both loops look only at pairs enclosing exactly one Text node, and they
     * restart after each removal.
     */
    private void removeRevisionBptEpt(Element seg) {
        List<Node> content = seg.content();
        boolean changed = true;
        while (changed) {
            changed = false;

            for (int i = 0; i < content.size() - 2; i++) {
                Node n1 = content.get(i);
                Node n2 = content.get(i + 1);
                Node n3 = content.get(i + 2);
                if (n1 instanceof Element && n2 instanceof Text && n3 instanceof Element) {
                    Element e1 = (Element) n1;
                    String t1 = e1.getText();
                    Element e3 = (Element) n3;
                    String t3 = e3.getText();
                    if (e1.getName().equals("bpt") && e3.getName().equals("ept")
                            && e1.attributeValue("i").equals(e3.attributeValue("i"))
                            && (t1.indexOf("\\revised") >= 0 || t1.indexOf("\\crauth1") >= 0) && t3.equals("}")) {

                        content.remove(i + 2);
                        content.remove(i);

                        changed = true;
                        break;
                    }
                }
            }
        }
        content = seg.content();
        changed = true;
        while (changed) {
            changed = false;

            for (int i = 0; i < content.size() - 2; i++) {
                Node n1 = content.get(i);
                Node n2 = content.get(i + 1);
                Node n3 = content.get(i + 2);
                if (n1 instanceof Element && n2 instanceof Text && n3 instanceof Element) {
                    Element e1 = (Element) n1;
                    String t1 = e1.getText();
                    Element e3 = (Element) n3;
                    if (e1.getName().equals("bpt") && e3.getName().equals("ept")
                            && e1.attributeValue("i").equals(e3.attributeValue("i")) && t1.startsWith("{")
                            && t1.indexOf("\\deleted") >= 0) {
                        // The three nodes are removed from the highest index down, so i, i+1 and
                        // i+2 still refer to the ept, the text and the bpt.
                        content.remove(i + 2);
                        content.remove(i + 1);
                        content.remove(i);

                        changed = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * If the bpt/ept tags surrounded blank formatting instructions like {\cf17
     * and }, they can be dumped together with the text between them in the
     * final target segment.
     */
    private void removeFormattingBptEpt(Element seg) {
        // Matches only the two exact bpt texts given and an ept of exactly "}" around a single
        // Text node. It relies on the earlier normalize so that the text between them is one node.
        // Only the tags are removed; the text stays.
        List<Node> content = seg.content();
        for (boolean changed = true; changed;) {
            changed = false;

            for (int i = 0; i < content.size() - 2; i++) {
                Node n1 = content.get(i);
                Node n2 = content.get(i + 1);
                Node n3 = content.get(i + 2);
                if (n1 instanceof Element && n2 instanceof Text && n3 instanceof Element) {
                    Element e1 = (Element) n1;
                    String t1 = e1.getText();
                    Element e3 = (Element) n3;
                    String t3 = e3.getText();
                    if (e1.getName().equals("bpt") && e3.getName().equals("ept")
                            && e1.attributeValue("i").equals(e3.attributeValue("i"))
                            && (t1.equals("{\\cf17 ") || t1.equals("{\\lang1033\\cs1\\v\\cf12\\sub  }{\\f6 "))
                            && t3.equals("}")) {
                        content.remove(i + 2);
                        content.remove(i);

                        changed = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Replaces a few exact ph texts with shorter forms. Any other text is left as it is.
     */
    private void normalizeRtfTags(Element seg) {
        List<Element> tags = seg.elements("ph");
        for (Element ph : tags) {
            String text = ph.getText();

            if (text.equals(
                    "{\\field {\\fldinst REF}}\\sectd\\ltrsect \\psz1 \\linex0\\sectlinegrid360\\sectdefaultcl\\sftnbj\\saftnnar ")
                    || text.equals(
                            "{\\field {\\fldinst REF}}\\sectd\\ltrsect\\marglsxn1440\\margrsxn1440\\margtsxn1800\\margbsxn1800 \\psz1 \\linex0\\endnhere\\sectlinegrid360\\sectdefaultcl\\sftnbj\\saftnnar ")) {
                ph.setText("{\\field {\\fldinst REF}}");
            } else if (text.equals("}{\\oldcprops}")) {
                ph.setText("}");
                // Do not translate }{\pict} into empty string
            } else if (text.equals("}{\\pict}")) {
                // Turns "}{\pict}" into "{\pict}" instead of just "}", so the picture group stays
                // in the tag.
                ph.setText("{\\pict}");
            } else if (text.equals("{\\cs20\\super\\highlight3\\f6 ") || text.equals("{\\cs20\\super\\f6 ")
                    || text.equals("{\\cs20\\super\\lang1033\\highlight3\\f5 ")) {
                ph.setText("{\\super ");
            } else if (text.equals("{\\b\\i\\f4 ")) {
                ph.setText("{\\b\\i ");
            } else if (text.equals("{\\lang1033\\cs1\\cf12\\sub  ")) {
                ph.setText("{\\sub ");
            }
        }
    }

    /**
     * Tags are compared by text only, not by name or i, so a target tag counts as found if any
     * source tag has the same text. The segment is left unchanged; unmatched tags are only
     * reported. A source with no tags returns at once.
     */
    private void validateTags(Element src, Element trg) {
        List<Element> sourceTags = src.elements();
        List<Element> targetTags = trg.elements();
        if (sourceTags.size() == 0) {
            return;
        }

        ArrayList<Element> unfoundTags = new ArrayList<Element>();

        for (Element targetTag : targetTags) {
            String targetText = targetTag.getText();
            boolean found = false;
            for (Element sourceTag : sourceTags) {
                String sourceText = sourceTag.getText();
                if (sourceText.equals(targetText)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                unfoundTags.add(targetTag);
            }
        }
        if (unfoundTags.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (Element tag : unfoundTags) {
                speak(tag.getName() + " " + tag.getText());
                sb.append(tag.getName() + " " + tag.getText() + "\n");
            }
            speak("not found in source");
            speak(src.asXML());
            speak("------------------------");
            sb.append("not found in source\n");
            sb.append(src.asXML());
            logger.debug(sb.toString());
        }
    }

    /**
     * Uses the same text-only comparison as validateTags. An unmatched target ph is detached. An
     * unmatched bpt is detached along with the ept that has the same i. Unmatched ept and it
     * elements are kept.
     */
    private void removeLeftoverTargetTags(Element src, Element trg) {
        List<Element> sourceTags = src.elements();
        List<Element> targetTags = trg.elements();

        for (Element targetTag : targetTags) {
            String targetText = targetTag.getText();
            boolean found = false;
            for (Element sourceTag : sourceTags) {
                String sourceText = sourceTag.getText();
                if (sourceText.equals(targetText)) {
                    found = true;
                    break;
                }
            }

            if (found == false) {
                if (targetTag.getName().equals("ph")) {
                    targetTag.detach();
                } else if (targetTag.getName().equals("bpt")) {
                    Element ept = (Element) trg.selectSingleNode("./ept[@i='" + targetTag.attributeValue("i") + "']");
                    targetTag.detach();
                    if (ept != null) {
                        ept.detach();
                    }
                }
            }
        }
    }

    //
    // M A I N
    //

    public static void main(String[] argv) {
        // The JVM exit status is the value main2 returns.
        System.exit(main2(argv));
    }

    /**
     * Returns 1 for bad options, a missing -t target locale or no .tmx files, -1 if anything is
     * thrown, and 0 otherwise. One converter instance handles every file.
     */
    public static int main2(String[] argv) {
        String targetLocale = null;

        try {
            Arguments getopt = new Arguments();
            getopt
                    .setUsage(new String[] { "Usage: java TradosConvertor -t targetlocale file.tmx [files...]", "",
                            "Fixes Trados TMX (containing embedded RTF markup)",
                            "\tThe declared source locale is used for source.",
                            "\t-t targetlocale: specifies the TU's target locale.",
                            "\t-h: show this help.                                      ",
                            "                                                           " });

            // 'c' is accepted as an option but does nothing.
            getopt.parseArgumentTokens(argv, new char[] { 'c', 't' });
            int c;
            while ((c = getopt.getArguments()) != -1) {
                switch (c) {
                case 't':
                    targetLocale = getopt.getStringParameter();
                    break;
                case 'c':
                    break;
                default:
                    getopt.printUsage();
                    return 1;
                }
            }

            TradosRtfConverter tradosCvt = new TradosRtfConverter();
            tradosCvt.setListener(new CommandLineListener());

            if (StringUtils.isEmpty(targetLocale)) {
                tradosCvt.speak("Target locale not specified, use '-t targetlocale'.");
                return 1;
            }

            // Leftover arguments are file names or directories to enumerate.
            List<String> fileNames = getopt.getAllFiles();

            // Expands the remaining arguments, which may be files or directories, into a list of
            // files ending in .tmx.
            fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { ".tmx" });
            if (fileNames.size() == 0) {
                getopt.printUsage();
                return 1;
            }

            tradosCvt.setTargetLocale(targetLocale);
            for (Iterator<String> iterator = fileNames.iterator(); iterator.hasNext();) {
                File inputFile = new File(iterator.next());
                // Output is written next to the input with ".xml" added, so "a.tmx" becomes
                // "a.tmx.xml" and the input file stays unchanged.
                File outputFile = new File(inputFile.getParent(), inputFile.getName() + ".xml");

                // Called before the document is loaded; processing goes on afterwards regardless
                // of its result, unless it throws.
                tradosCvt.validateDocument(inputFile.getPath());

                Document doc = tradosCvt.getDocument(inputFile.getPath());
                tradosCvt.process(doc, targetLocale);
                tradosCvt.writeDocument(doc, outputFile.getPath());
                tradosCvt.speak("Output: " + outputFile.getAbsolutePath());
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return -1;
        }
        return 0;
    }
}
