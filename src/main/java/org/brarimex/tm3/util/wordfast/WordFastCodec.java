package org.brarimex.tm3.util.wordfast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.XliffTmSegmentMatch;

public class WordFastCodec {

    /**
     * Pattern to match Wordfast's &t<ID>;, &f<ID>;, &j<ID>;, &t=.*?; and
     * &'CHARCODE; escapes.
     */
    public static Pattern s_ampersands = Pattern.compile("&((t=(\\\\;|[^;])*?)|([tfj][12#A-¥])|('[A-Fa-f0-9]{1,2}));",
            Pattern.DOTALL);
    /**
     * Pattern to match XLIFF inline elements that carry an ID attribute. The tag
     * name can be retrieved from matcher group 1 or 6, the ID from group 3 or 8
     * and the content of paired elements from group 4. This pattern is used to
     * replace tag elements with an encoding of unique (potentialy per segment)
     * IDs.
     */
    protected static Pattern s_tagsWithId = Pattern.compile(
            "<(bpt|ept|it|ph|g|ut)[^>]*?(\\bid=\"([^\"]+)\")[^>]*?(?<!/)>(.*?)</(\\1)>|<(bx|ex|it|x|ut)[^>]*?(\\bid=\"([^\"]+)\")[^>]*?>",
            Pattern.DOTALL);
    /**
     * Mapping of Wordfast character codes
     */
    protected static HashMap<String, String> s_codeToChar = s_createCodeToCharMap();

    /**
     * Decode a Wordfast TXLF segment
     */
    public static String decodeSource(String source, Map<Integer, Integer> tags) {

        // if there are no potential Wordfast escapes, don't parse it

        if (source.indexOf('&') == -1) {
            // No '&' means no escapes: only XML escaping is needed, and tags stays untouched.
            return encodeXmlEntities(source);
        }
        return decodeWfSource(source, tags);
    }

    /**
     * Decode a Wordfast TXLF target segment using the tags collected from its
     * source.
     */
    public static String decodeTarget(String target, Map<Integer, Integer> tags) {

        // if there are no potential Wordfast escapes, don't parse it

        if (target.indexOf('&') == -1) {
            return encodeXmlEntities(target);
        }
        return decodeWfTarget(target, tags);
    }

    /**
     * Turns Wordfast escapes in a source into XLIFF. Each &t, &f and &j escape becomes an <x> with
     * IDs 1, 2, 3... in order of appearance. tags records the Wordfast ID (letter minus 64) to the
     * first XLIFF ID for that letter, and decodeWfTarget needs that same map. Example:
     * "&tA;Hi&tB;" gives <x ... id="1"/>Hi<x ... id="2"/> with tags {1=1, 2=2}.
     */
    public static String decodeWfSource(String source, Map<Integer, Integer> tags) {

        StringBuffer result = new StringBuffer();

        // fix invalid &; escapes

        source = fixInvalidWordfastAmpersands(source);

        // wordfast sometimes uses the same ID twice. this change the IDs to make
        // each one unique

        source = fixDuplicateTags(source);

        // parse & escapes

        Matcher matcher = s_ampersands.matcher(source);

        int pos = 0;
        String match = null;
        String replacement = null;

        // Counter shared by &t, &f and &j escapes. fixDuplicateTags ran first, so each letter
        // reaches the tags map once.
        int idAttr = 1;

        while (matcher.find(pos)) {

            match = matcher.group();

            // for sources, tag escapes generate XLIFF <x> tags with new IDs;
            // targets retrieve them by the same mapping

            replacement = null;

            // basics: &'E0; &'UNICODECODE;

            if (match.charAt(1) == '\'') {
                // Map keys are upper-case, so "&'e0;" must be upper-cased before lookup.
                match = match.toUpperCase(Locale.US.getJdkLocale());
                if (s_codeToChar.containsKey(match)) {
                    replacement = encodeXmlEntities(s_codeToChar.get(match));
                } else {
                    // Codes missing from the map are parsed as hex: "&'7E;" yields "7E", code unit
                    // 0x7E. The pattern allows only one or two hex digits, so the parse succeeds
                    // here.
                    String code = match.substring(2, match.length() - 1);
                    replacement = encodeXmlEntities(decodeUnicodeCode(code));
                }
            }

            // source tag: &t(A-Z); and others

            else if (match.charAt(1) == 't') {
                char ch2 = match.charAt(2);
                // &t=...; is target-only; a source containing one is rejected.
                if (ch2 == '=') {
                    String message = "invalid additional target tag `" + match + "' in source segment\n" + source;
                    throw new RuntimeException(message);
                }

                // newline

                else if (ch2 == '#') {
                    replacement = " ";
                }

                // omit &t1; and &t2;

                else if (ch2 == '1' || ch2 == '2') {
                    replacement = "";
                } else {
                    // 'A' (65) maps to Wordfast ID 1, 'B' to 2; letters past 'Z' continue upward.
                    int id = ch2 - 64;
                    // Only the first occurrence of a letter is recorded; a mapping already in the
                    // map is kept.
                    if (!tags.containsKey(id)) {
                        tags.put(id, idAttr);
                    }
                    replacement = "<x ctype=\"x-unknown\" id=\"" + idAttr + "\"/>";
                    idAttr++;
                }
            }

            // field &f(A-Z): field start or column break
            // jump &j(A-Z): jump/hyperlink start

            else if (match.charAt(1) == 'f' || match.charAt(1) == 'j') {
                String type = match.charAt(1) == 'f' ? "x-field" : (match.charAt(1) == 'j' ? "x-jump" : "x-unknown");
                // &f and &j share the key space of &t: &fA; and &tA; both map to key 1.
                int x = match.charAt(2) - 64;
                if (!tags.containsKey(x)) {
                    tags.put(x, idAttr);
                }
                replacement = "<x ctype=\"" + type + "\" id=\"" + idAttr + "\"/>";
                idAttr++;
            }

            // error

            if (replacement == null) {
                String message = "unknown Wordfast & escape `" + match + "' in\n" + source;
                throw new RuntimeException(message);
            }

            result.append(encodeXmlEntities(source.substring(pos, matcher.start())));
            result.append(replacement);

            pos = matcher.end();
        }
        result.append(encodeXmlEntities(source.substring(pos)));
        return result.toString();
    }

    /**
     * Decodes a target with the map filled by decodeWfSource for the same segment. Duplicates are
     * not renumbered here: a repeated letter refers to the same source tag and gets the same XLIFF
     * ID.
     */
    public static String decodeWfTarget(String target, Map<Integer, Integer> tags) {

        StringBuffer result = new StringBuffer();

        // fix invalid &; escapes

        target = fixInvalidWordfastAmpersands(target);

        // parse & escapes

        Matcher matcher = s_ampersands.matcher(target);

        int pos = 0;
        String match = null;
        String replacement = null;

        int anonymousTagCount = 1;

        while (matcher.find(pos)) {

            match = matcher.group();

            replacement = null;

            // basics: &'E0; &'UNICODECODE;

            if (match.charAt(1) == '\'') {
                match = match.toUpperCase(Locale.US.getJdkLocale());
                if (s_codeToChar.containsKey(match)) {
                    replacement = encodeXmlEntities(s_codeToChar.get(match));
                } else {
                    String code = match.substring(2, match.length() - 1);
                    replacement = encodeXmlEntities(decodeUnicodeCode(code));
                }
            }

            // target only tag: &t=.*?; becomes <ph>

            else if (match.charAt(1) == 't') {
                char ch2 = match.charAt(2);
                if (ch2 == '=') {
                    String tag = match.substring(3, match.length() - 1);
                    tag = tag.replaceAll("\\\\;", ";");
                    // Target-only tags get negative IDs (-1, -2, ...), so they never collide with
                    // the positive IDs of source tags. Escaped "\;" inside the tag is unescaped
                    // first.
                    replacement = "<ph ctype=\"x-unknown\" id=\"-" + anonymousTagCount + "\">" + encodeXmlEntities(tag)
                            + "</ph>";
                    anonymousTagCount++;
                }

                // newline

                else if (ch2 == '#') {
                    replacement = " ";
                }

                // omit &t1; and &t2; in target

                else if (ch2 == '1' || ch2 == '2') {
                    replacement = "";
                } else {
                    int id = match.charAt(2) - 64;
                    Integer idAttr = tags.get(id);
                    // A &t letter unknown to the source is dropped, whereas an unknown &f or &j
                    // letter below throws.
                    if (idAttr == null) {
                        replacement = "";
                    } else {
                        replacement = "<x ctype=\"x-unknown\" id=\"" + idAttr + "\"/>";
                    }
                }
            }

            // field &f(A-Z): field start or column break
            // jump &j(A-Z): jump/hyperlink start

            else if (match.charAt(1) == 'f' || match.charAt(1) == 'j') {
                String type = match.charAt(1) == 'f' ? "x-field" : (match.charAt(1) == 'j' ? "x-jump" : "x-unknown");
                int id = match.charAt(2) - 64;
                Integer idAttr = tags.get(id);
                if (idAttr == null) {
                    String message = "Wordfast code in target refers to non-existing code in source\n" + target;
                    throw new RuntimeException(message);
                }
                replacement = "<x ctype=\"" + type + "\" id=\"" + idAttr + "\"/>";
            }

            // error

            if (replacement == null) {
                String message = "unknown Wordfast & escape `" + match + "' in\n" + target;
                throw new RuntimeException(message);
            }

            result.append(encodeXmlEntities(target.substring(pos, matcher.start())));
            result.append(replacement);
            pos = matcher.end();
        }

        result.append(encodeXmlEntities(target.substring(pos)));
        return result.toString();
    }

    /**
     * Encodes the XLIFF content of a source as a Wordfast segment.
     */
    public static String encodeXliff(XliffSource s) {
        return encodeXliffSource(s.getXliffContent(), new HashMap<String, Character>());
    }

    /**
     * Replaces each XLIFF inline element with &tA;, &tB;, ... in order of appearance, dropping any
     * element content. The ID attribute to letter mapping goes into tags for encodeXliffTarget.
     * Text between elements is entity-decoded, then Wordfast-encoded. A repeated ID attribute
     * throws.
     */
    public static String encodeXliffSource(String s, Map<String, Character> tags) {
        StringBuffer result = new StringBuffer();
        // count keeps incrementing past 'Z'. s_ampersands recognises letters only from 'A' to '¥',
        // that is 101 tags per segment.
        char count = 'A';

        Matcher matcher = s_tagsWithId.matcher(s);
        int pos = 0;

        while (matcher.find(pos)) {
            int start = matcher.start();
            int end = matcher.end();

            // segment tag ID: check the two groups in the pattern that contain an ID

            String idAttr = matcher.group(3);
            // Group 3 holds the ID for paired elements and group 8 for empty ones; only one
            // alternative matches.
            if (StringUtils.isEmpty(idAttr)) {
                idAttr = matcher.group(8);
            }

            if (StringUtils.isEmpty(idAttr)) {
                throw new RuntimeException("XLIFF tag without ID attribute in `" + s + "'");
            }
            result.append(encodeUnicodeChars(XmlUtils.decodeXmlEntities(s.substring(pos, start))));

            Character tagChar = tags.get(idAttr);
            if (tagChar != null) {
                throw new RuntimeException("duplicate ID attribute " + idAttr + " in segment `" + s + "'");
            }
            tags.put(idAttr, Character.valueOf(count));
            result.append("&t").append(count).append(";");

            pos = end;
            count++;
        }
        result.append(encodeUnicodeChars(XmlUtils.decodeXmlEntities(s.substring(pos))));
        return result.toString();
    }

    /**
     * Encode Wordfast target (value element) appropriately from extracted tags
     * representing the source
     */
    public static String encodeXliffTarget(String s, Map<String, Character> tags) {
        // The source must be encoded first with the same map (see fillXliffTmSegmentMatch). An
        // element whose ID the source has becomes the same &t letter.
        StringBuffer result = new StringBuffer();

        Matcher matcher = s_tagsWithId.matcher(s);
        int pos = 0;

        while (matcher.find(pos)) {
            int start = matcher.start();
            int end = matcher.end();

            // segment tag name: match either group 1 (for bpt, ept, it, ph, g, ut)
            // or group 6 (for bx, ex, it, x, ut)

            String tagName = matcher.group(1);
            String tagContent = matcher.group(4);

            // same for ID, check the two groups

            String idAttr = matcher.group(3);

            if (StringUtils.isEmpty(tagName)) {
                tagName = matcher.group(6);
            }
            if (StringUtils.isEmpty(idAttr)) {
                idAttr = matcher.group(8);
            }

            if (StringUtils.isEmpty(idAttr)) {
                throw new RuntimeException("XLIFF tag without ID attribute in `" + s + "'");
            }

            result.append(encodeUnicodeChars(XmlUtils.decodeXmlEntities(s.substring(pos, start))));

            Character tagChar = tags.get(idAttr);
            if (tagChar != null) {
                result.append("&t").append(tagChar.charValue()).append(";");
            } else { // generate tag that need only occur in target
                     // in order to be well-formed WF/XLIFF, only place content
                     // if start AND end are present

                if (!"bx".equals(tagName) && !"ex".equals(tagName) && !"x".equals(tagName)) {
                    // Paired element absent from the source: its content travels inside &t=...;.
                    // Unmatched bx, ex and x carry no content and are dropped.
                    result.append("&t=");

                    // Semicolons are escaped so the escape's closing ';' stays unambiguous. "a;b"
                    // becomes "a\;b", which s_ampersands accepts and decodeWfTarget reverses.
                    result.append(XmlUtils.decodeXmlEntities(tagContent).replaceAll(";", "\\\\;"));

                    result.append(";");
                }
            }
            pos = end;
        }
        result.append(encodeUnicodeChars(XmlUtils.decodeXmlEntities(s.substring(pos))));
        return result.toString();
    }

    /**
     * Encodes the XML entities lt, gt and amp in a segment and returns the
     * encoded string.
     */
    public static String encodeXmlEntities(String s) {
        // Null and empty input are returned unchanged. Only <, > and & are escaped; quotes pass
        // through.
        if (StringUtils.isEmpty(s)) {
            return s;
        }

        StringBuffer result = new StringBuffer();
        int max = s.length();
        char ch;
        for (int i = 0; i < max; i++) {
            ch = s.charAt(i);
            switch (ch) {
            case '<':
                result.append("&lt;");
                break;
            case '>':
                result.append("&gt;");
                break;
            case '&':
                result.append("&amp;");
                break;
            default:
                result.append(ch);
            }
        }

        return result.toString();
    }

    /**
     * Fills a list of TM segment matches with fresh
     * {@link XliffTmSegmentMatch}. Bad TUs are logged.
     */
    public static void fillTmSegmentMatches(Log log, List<TmSegmentMatch> matches, XliffTmSegment segment) {

        // Any Throwable, including the encoders' RuntimeExceptions for missing or duplicate IDs,
        // drops this match and is logged rather than propagated.
        try {
            XliffTmSegmentMatch match = new XliffTmSegmentMatch(segment);
            fillXliffTmSegmentMatch(match);
            ((List) matches).add(match);
        } catch (Throwable ex) {
            // With debug enabled the entry still goes out at info level, but with the stack trace.
            if (log.isDebugEnabled()) {
                log.info("Ignoring bad TU in tm " + segment.getTmName() + ".\nSource: "
                        + segment.getSource().getXliffContent() + "\nTarget: " + segment.getTarget().getXliffContent(),
                        ex);
            } else if (log.isInfoEnabled()) {

                // If there was a problem, only output on info when the odd problem TU occurs
                // so as not to pollute the log

                log.info("Ignoring bad TU in tm " + segment.getTmName() + ".\nSource: "
                        + segment.getSource().getXliffContent() + "\nTarget: " + segment.getTarget().getXliffContent());
            }
        }
    }

    public static void fillXliffTmSegmentMatch(XliffTmSegmentMatch match) {
        Map<String, Character> tags = new HashMap<String, Character>();
        // Order matters: encoding the source fills tags, which the target encoding reads.
        match.setWfSourceContent(encodeXliffSource(match.getXliffSourceContent(), tags));
        match.setWfTargetContent(encodeXliffTarget(match.getXliffTargetContent(), tags));
    }

    /**
     * ensures that all tags are unique
     */
    public static String fixDuplicateTags(String s) {
        // Example: "&tA;&tA;&tB;" has highest tag 'B', so the second &tA; becomes &tC;, giving
        // "&tA;&tC;&tB;". The seen set is keyed by character and shared by &t, &f and &j; &t=
        // escapes are left alone.
        StringBuffer result = new StringBuffer();

        HashSet<Integer> tags = new HashSet<Integer>();

        int pos = 0;
        StringBuffer replacement = null;

        // New letters start above the highest &t, &f or &j character so they cannot clash with an
        // existing letter. They still match s_ampersands on decoding while they stay at or below '¥'.
        int nextTag = getMaxTag(s) + 1;

        Matcher matcher = s_ampersands.matcher(s);

        while (matcher.find(pos)) {
            String match = matcher.group();

            replacement = new StringBuffer(match);

            // tags that may need a new ID: &tLETTER;, &fLETTER;, &jLETTER;

            if (match.charAt(1) == 't' || match.charAt(1) == 'f' || match.charAt(1) == 'j') {
                if (match.charAt(1) == 't' && (match.charAt(2) == '=' || match.charAt(2) == '#'
                        || match.charAt(2) == '1' || match.charAt(2) == '2')) {
                }
                // don't do target-only tags
                else {
                    int tag = match.charAt(2);
                    if (tags.contains(tag)) {
                        replacement.setCharAt(2, (char) (nextTag++));
                    } else {
                        tags.add(tag);
                    }
                }
            }

            result.append(s.substring(pos, matcher.start()));
            result.append(replacement);

            pos = matcher.end();
        }

        result.append(s.substring(pos));

        return result.toString();
    }

    /**
     * Returns the shared static map itself; changes to it affect all decoding.
     */
    public static HashMap<String, String> getWordfastEntityMap() {
        return s_codeToChar;
    }

    /**
     * Encodes tabs, line breaks, ampersands and the copyright and registered
     * signs as Wordfast character codes.
     */
    private static String encodeUnicodeChars(String s) {
        // Inverse of part of s_codeToChar. '&' becomes &'26; so a literal ampersand is never read
        // back as an escape.
        StringBuffer result = new StringBuffer();
        int max = s.length();
        char ch;
        for (int i = 0; i < max; i++) {
            ch = s.charAt(i);
            switch (ch) {
            case '\t':
                result.append("&'9;");
                break;
            case '\n':
                result.append("&'A;");
                break;
            case '\r':
                result.append("&'D;");
                break;
            case '&':
                result.append("&'26;");
                break;

            case '®':
                result.append("&'AE;");
                break;
            case '©':
                result.append("&'A9;");
                break;

            default:
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * gets the highest &t, &f or &j tag character
     */
    private static int getMaxTag(String s) {
        // 0 when there is no &t, &f or &j escape. Compares character codes, so letters past 'Z' count too.
        int result = 0;
        Matcher matcher = s_ampersands.matcher(s);
        while (matcher.find()) {
            String match = matcher.group();
            if ((match.charAt(1) == 't' || match.charAt(1) == 'f' || match.charAt(1) == 'j')
                    && match.charAt(2) != '=') {
                int tag = match.charAt(2);
                result = Math.max(result, tag);
            }
        }
        return result;
    }

    /**
     * Mapping of Wordfast character codes
     * 
     * DONT PUT &<NUMBER> &<LETTER> &t=.*; char codes here.
     */
    private static HashMap<String, String> s_createCodeToCharMap() {
        // Keys must be upper-case hex, because decoding upper-cases a match before lookup. Several
        // codes map to a plain space and do not survive a round trip. Codes missing here are
        // decoded numerically by decodeUnicodeCode.
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("&'1;", " "); // mapped to a space
        result.put("&'2;", " "); // mapped to a space
        result.put("&'9;", "\t"); // CHARACTER TABULATION; Unicode code is 0009
        result.put("&'A;", "\n"); // LINE FEED; Unicode code is 000A
        result.put("&'B;", " "); // LINE TABULATION; mapped to a space
        result.put("&'D;", "\r"); // CARRIAGE RETURN; Unicode code is 000D
        result.put("&'1E;", "‐"); // HYPHEN; Unicode code is 2010
        result.put("&'1D;", "\u00ad"); // SHY/SOFT HYPHEN; Unicode code is 00AD
        result.put("&'26;", "&"); // AMPERSAND; Unicode code is 0026
        result.put("&'60;", "`"); // GRAVE ACCENT; Unicode code is 0060
        result.put("&'80;", "€"); // Euro sign; Unicode code is 20AC
        result.put("&'82;", "‚"); // Single low-9 quotation mark; Unicode code is 201A
        result.put("&'84;", "„"); // Double low-9 quotation mark; Unicode code is 201E
        result.put("&'85;", "…"); // Horizontal ellipsis; Unicode code is 2026
        result.put("&'91;", "‘"); // Left single quotation mark; Unicode code is 2018
        result.put("&'92;", "’"); // Right single quotation mark; Unicode code is 2019
        result.put("&'93;", "“"); // Left double quotation mark; Unicode code is 201C
        result.put("&'94;", "”"); // Right double quotation mark; Unicode code is 201D
        result.put("&'95;", "•"); // Bullet; Unicode code is 2022
        result.put("&'96;", "–"); // En dash; Unicode code is 2013
        result.put("&'97;", "—"); // Em dash; Unicode code is 2014
        result.put("&'99;", "™"); // Trade mark sign; Unicode code is 2122
        result.put("&'9B;", "›"); // Single right-pointing angle quotation mark; Unicode code is 203A
        result.put("&'A0;", "\u00a0"); // NON-BREAKING SPACE; Unicode code is 00A0
        result.put("&'A9;", "©"); // COPYRIGHT SIGN; Unicode code is 00A9
        result.put("&'AB;", "«"); // LEFT-POINTING DOUBLE ANGLE QUOTATION MARK; Unicode code is 00AB
        result.put("&'AE;", "®"); // REGISTERED SIGN; Unicode code is 00AE
        result.put("&'B4;", "´"); // Acute accent; Unicode code is 00B4
        result.put("&'BB;", "»"); // RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK; Unicode code is 00BB
        result.put("&'BC;", "¼"); // Vulgar fraction one quarter; Unicode code is 00BC
        result.put("&'BD;", "½"); // Vulgar fraction one half; Unicode code is 00BD
        result.put("&'BE;", "¾"); // Vulgar fraction three quarters; Unicode code is 00BE

        return result;
    }

    /**
     * Tries to decode a hexadecimal unicode code, returns null if it is not a
     * valid code.
     */
    protected static String decodeUnicodeCode(String code) {
        try {
            // The cast keeps only the low 16 bits; within this class the pattern limits codes to
            // two hex digits.
            char codepoint = (char) Integer.parseInt(code, 16);
            return String.valueOf(codepoint);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Fixes invalid & escapes: numeric entities and bare ampersands are replaced
     * with Wordfast character codes.
     */
    protected static String fixInvalidWordfastAmpersands(String s) {
        // Rewrites two numeric entities and a space-delimited or leading bare ampersand into
        // Wordfast codes. They then decode through s_codeToChar instead of being escaped as
        // literal text, where "&#160;" would become "&amp;#160;".
        String result = s;
        result = result.replaceAll("&#160;", "&'A0;");
        result = result.replaceAll("&#174;", "&'AE;");
        result = result.replaceAll(" & ", " &'26; ");
        result = result.replaceAll("^& ", "&'26; ");
        return result;
    }
}
