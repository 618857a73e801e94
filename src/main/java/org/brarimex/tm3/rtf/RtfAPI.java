/*
 * parse builds a tree of Group items: nested groups, merged text strings and Control words with an
 * optional numeric parameter. optimize only reshapes that tree. getCleanedFile walks it depth
 * first, giving each group a copy of its parent's State. All output goes through one Output per
 * call, which buffers \'hh bytes until decoded, keeps hidden text for marker scanning and gathers
 * target tag text until its run ends. tagStyle stays -1 until the stylesheet group has been
 * walked.
 */
package org.brarimex.tm3.rtf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.rtf.RtfDocument.Control;
import org.brarimex.tm3.rtf.RtfDocument.Group;

/**
 * Reads RTF files and takes the text out of them. The cleaned text of a bilingual RTF (segments
 * marked {0&gt;source&lt;}NN{&gt;target&lt;0} in hidden marker text, the source hidden too) keeps
 * the visible text and the targets and drops the hidden text, the markers and the sources. The
 * visible text outside the segments is taken as XML; the targets are plain text, and their runs in
 * the tw4winInternal style are inline tags.
 */
public final class RtfAPI
{
    private static final String EOL = System.getProperty("line.separator");

    /** Groups whose content is no document text. */
    private static final Set<String> DESTINATIONS = new HashSet<String>(Arrays.asList("fonttbl", "colortbl",
            "stylesheet", "info", "pict", "header", "headerl", "headerr", "headerf", "footer", "footerl", "footerr",
            "footerf", "footnote", "fldinst", "object", "listtable", "listoverridetable", "revtbl", "rsidtbl",
            "generator", "xmlnstbl", "themedata", "colorschememapping", "datastore", "latentstyles"));

    private static final Pattern MARKER = Pattern.compile("\\{0>|<\\}\\d*\\{>|<0\\}");

    /** A TMX inline tag with its content (group 2). */
    private static final Pattern INLINE = Pattern.compile("<(bpt|ept|it|ph|ut)\\b[^>]*>(.*?)</\\1>", Pattern.DOTALL);

    private RtfAPI()
    {
    }

    /** Parses an RTF file; p_debug prints the size of the parse tree to stderr. */
    public static RtfDocument parse(String p_fileName, boolean p_debug) throws IOException
    {
        // ISO-8859-1 turns each byte into one char of the same value, so no byte is lost or merged
        // while parsing.
        String rtf = FileUtils.readFileToString(new File(p_fileName), StandardCharsets.ISO_8859_1);
        Group root = new Group();
        Deque<Group> stack = new ArrayDeque<Group>();
        Group current = root;
        int tokens = 0;
        for (int i = 0, n = rtf.length(); i < n; i++)
        {
            char c = rtf.charAt(i);
            tokens++;
            if (c == '{')
            {
                Group g = new Group();
                current.items.add(g);
                stack.push(current);
                current = g;
            }
            else if (c == '}')
            {
                // An unmatched closing brace returns to the root instead of failing on an empty
                // stack.
                current = stack.isEmpty() ? root : stack.pop();
            }
            else if (c == '\\' && i + 1 < n)
            {
                char d = rtf.charAt(++i);
                if (Character.isLetter(d))
                {
                    int start = i;
                    while (i < n && Character.isLetter(rtf.charAt(i)))
                        i++;
                    String name = rtf.substring(start, i);
                    int numStart = i;
                    if (i < n && rtf.charAt(i) == '-')
                        i++;
                    while (i < n && Character.isDigit(rtf.charAt(i)))
                        i++;
                    // A parameter exists only when digits follow; a lone '-' is consumed but gives
                    // null. Example: \li-720 gives name li and param -720.
                    Integer param = i > numStart && !(i == numStart + 1 && rtf.charAt(numStart) == '-')
                            ? Integer.valueOf(rtf.substring(numStart, i)) : null;
                    // a space ends the control word and belongs to it
                    if (i >= n || rtf.charAt(i) != ' ')
                        i--;
                    // i now points at the word's last character or its ending space, so the loop's
                    // i++ resumes right after it.
                    current.items.add(new Control(name, param));
                }
                else if (d == '\'' && i + 2 < n)
                {
                    // The two characters after the quote are read as a hex byte and skipped; the
                    // Control keeps the byte, not a character.
                    current.items.add(new Control("'", Integer.valueOf(rtf.substring(i + 1, i + 3), 16)));
                    i += 2;
                }
                else
                {
                    // Any other character is a one-character control symbol, such as \~, \* or a
                    // backslash before a line break.
                    current.items.add(new Control(String.valueOf(d), null));
                }
            }
            else if (c != '\r' && c != '\n')
            {
                // Raw CR and LF are dropped; line ends come from \par and \line instead.
                addText(current.items, String.valueOf(c));
            }
        }
        if (p_debug)
            System.err.println("RTF " + p_fileName + ": " + tokens + " characters parsed");
        return new RtfDocument(root);
    }

    private static void addText(List<Object> p_items, String p_text)
    {
        int last = p_items.size() - 1;
        if (last >= 0 && p_items.get(last) instanceof String)
            p_items.set(last, p_items.get(last) + p_text);
        else
            p_items.add(p_text);
    }

    /** Drops empty groups and joins neighbouring texts. */
    public static void optimize(RtfDocument p_document)
    {
        optimize(p_document.root);
    }

    private static void optimize(Group p_group)
    {
        // Children are optimized first, so a group holding only empty groups is itself empty and
        // removed here.
        for (Iterator<Object> i = p_group.items.iterator(); i.hasNext();)
        {
            Object item = i.next();
            if (item instanceof Group)
                optimize((Group) item);
            if (item instanceof Group && ((Group) item).items.isEmpty())
                i.remove();
        }
        // Removing groups can leave texts side by side: "a", an empty group, "b" end as the single
        // item "ab".
        List<Object> joined = new ArrayList<Object>();
        for (Object item : p_group.items)
        {
            if (item instanceof String)
                addText(joined, (String) item);
            else
                joined.add(item);
        }
        p_group.items.clear();
        p_group.items.addAll(joined);
    }

    /**
     * The text of the document without hidden text and without the source sides of marked
     * segments; \par and \line give line ends, \tab a tab, \\uN and \'hh their characters.
     * Target text is XML-escaped, and each target tag run becomes the first unused inline tag of
     * the same content in the tu's text so far (the source tuv), else a ph holding it. p_debug
     * prints each dropped hidden run to stderr.
     */
    public static String getCleanedFile(RtfDocument p_document, boolean p_debug)
    {
        Output out = new Output(p_debug);
        walk(p_document.root, new State(), out);
        // Emits bytes still buffered after the last item and reads the markers of a trailing
        // hidden run.
        out.flush(false);
        return out.result.toString();
    }

    private static final class State
    {
        boolean hidden;
        boolean tag;
        int uc = 1;

        State copy()
        {
            State s = new State();
            s.hidden = hidden;
            s.tag = tag;
            s.uc = uc;
            return s;
        }
    }

    private static void walk(Group p_group, State p_parent, Output p_out)
    {
        State s = p_parent.copy();
        int skip = 0;
        boolean first = true;
        for (Object item : p_group.items)
        {
            if (item instanceof Group)
            {
                walk((Group) item, s, p_out);
            }
            else if (item instanceof String)
            {
                String text = (String) item;
                int drop = Math.min(skip, text.length());
                skip -= drop;
                p_out.text(text.substring(drop), s.hidden);
            }
            else
            {
                Control c = (Control) item;
                // A group starting with \* or a listed destination is skipped whole; only the
                // stylesheet is read, for the tag style.
                if (first && ("*".equals(c.name) || DESTINATIONS.contains(c.name)))
                {
                    if ("stylesheet".equals(c.name))
                        readTagStyle(p_group, p_out);
                    return;
                }
                if (skip > 0 && "'".equals(c.name))
                {
                    skip--;
                    first = false;
                    continue;
                }
                skip = 0;
                switch (c.name)
                {
                case "v":
                    // \v and \v1 hide text; \v0 shows it again.
                    s.hidden = c.param == null || c.param != 0;
                    break;
                case "plain":
                    s.hidden = false;
                    break;
                case "cs":
                    // A \cs with no parameter ends the tag run; setTag is told at once so leaving
                    // a run writes its tag before later text.
                    s.tag = c.param != null && c.param == p_out.tagStyle;
                    p_out.setTag(s.tag);
                    break;
                case "uc":
                    s.uc = c.param == null ? 1 : c.param;
                    break;
                case "ansicpg":
                    p_out.codepage = "windows-" + c.param;
                    break;
                case "par":
                case "line":
                case "\n":
                case "\r":
                    p_out.text(EOL, s.hidden);
                    break;
                case "tab":
                    p_out.text("\t", s.hidden);
                    break;
                case "~":
                    p_out.text("\u00A0", s.hidden);
                    break;
                case "_":
                    p_out.text("\u2011", s.hidden);
                    break;
                case "\\":
                case "{":
                case "}":
                    p_out.text(c.name, s.hidden);
                    break;
                case "u":
                    // Negative values wrap into the char range: -3913 gives 65536 - 3913 = 61623.
                    p_out.text(String.valueOf((char) (c.param < 0 ? c.param + 65536 : c.param)), s.hidden);
                    skip = s.uc;
                    break;
                case "'":
                    p_out.ansi(c.param, s.hidden);
                    break;
                default:
                }
            }
            first = false;
        }
        // Restoring the parent's tag state closes a tag run opened in this group, which writes the
        // tag.
        p_out.setTag(p_parent.tag);
    }

    /** Notes the number of the tw4winInternal character style, which marks inline tags. */
    private static void readTagStyle(Group p_stylesheet, Output p_out)
    {
        // In each style subgroup, the last \cs seen before text starting with tw4winInternal
        // becomes the tag style.
        for (Object style : p_stylesheet.items)
        {
            if (!(style instanceof Group))
                continue;
            Integer cs = null;
            for (Object item : ((Group) style).items)
            {
                if (item instanceof Control && "cs".equals(((Control) item).name))
                    cs = ((Control) item).param;
                else if (cs != null && item instanceof String && ((String) item).trim().startsWith("tw4winInternal"))
                    p_out.tagStyle = cs;
            }
        }
    }

    /** Collects visible text; hidden runs are read for the segment markers and dropped. */
    private static final class Output
    {
        /**
         * result only grows, so the start offsets kept in usedTags stay valid for the whole call.
         */
        final StringBuilder result = new StringBuilder();
        final StringBuilder hiddenRun = new StringBuilder();
        final StringBuilder tagText = new StringBuilder();
        final Set<Integer> usedTags = new HashSet<Integer>();
        /**
         * \'hh bytes are buffered so a multi-byte character spread over several escapes is decoded
         * as one.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean bytesHidden;
        boolean inSource;
        boolean inTarget;
        boolean tag;
        int tagStyle = -1;
        String codepage = "windows-1252";
        final boolean debug;

        Output(boolean p_debug)
        {
            debug = p_debug;
        }

        void ansi(int p_byte, boolean p_hidden)
        {
            // Bytes of different visibility are decoded apart so each part goes to its own
            // destination.
            if (bytes.size() > 0 && bytesHidden != p_hidden)
                flushBytes();
            bytesHidden = p_hidden;
            bytes.write(p_byte);
        }

        private void flushBytes()
        {
            if (bytes.size() > 0)
            {
                String text = new String(bytes.toByteArray(), Charset.isSupported(codepage) ? Charset.forName(codepage)
                        : Charset.forName("windows-1252"));
                bytes.reset();
                put(text, bytesHidden);
            }
        }

        void text(String p_text, boolean p_hidden)
        {
            // Pending bytes go first so they keep their place before this text.
            flushBytes();
            put(p_text, p_hidden);
        }

        private void put(String p_text, boolean p_hidden)
        {
            if (p_text.isEmpty())
                return;
            if (p_hidden)
            {
                hiddenRun.append(p_text);
                return;
            }
            // Markers in the preceding hidden run must set inSource and inTarget before this text
            // is routed; flush(true) leaves bytes alone because flushBytes may be the caller.
            flush(true);
            // Target tag text waits for its run to end, other target text is escaped, text outside
            // segments goes in as is, and source text is dropped.
            if (inTarget && tag)
                tagText.append(p_text);
            else if (!inSource)
                result.append(inTarget ? XmlUtils.encodeXmlEntities(p_text) : p_text);
            else if (debug)
                System.err.println("RTF: dropped source text: " + p_text);
        }

        /** Enters or leaves a tag run; leaving a target tag run writes the tag. */
        void setTag(boolean p_tag)
        {
            if (p_tag == tag)
                return;
            flushBytes();
            tag = p_tag;
            if (tag || tagText.length() == 0)
                return;
            String text = tagText.toString();
            tagText.setLength(0);
            // The search covers only the current tu: from after the last </tu>, or from the start
            // when lastIndexOf gives -1.
            Matcher m = INLINE.matcher(result).region(result.lastIndexOf("</tu>") + 1, result.length());
            while (m.find())
            {
                // usedTags.add fails for a tag already reused, so two equal source tags map to two
                // target runs in order.
                if (XmlUtils.decodeXmlEntities(m.group(2)).equals(text) && usedTags.add(m.start()))
                {
                    result.append(m.group());
                    return;
                }
            }
            result.append("<ph>").append(XmlUtils.encodeXmlEntities(text)).append("</ph>");
        }

        void flush(boolean p_hiddenOnly)
        {
            if (!p_hiddenOnly)
                flushBytes();
            // The last marker wins: {0> enters the source, <}NN{> enters the target, and <0}
            // leaves both.
            Matcher m = MARKER.matcher(hiddenRun);
            while (m.find())
            {
                inSource = m.group().equals("{0>");
                inTarget = m.group().startsWith("<}");
            }
            if (debug && hiddenRun.length() > 0)
                System.err.println("RTF: dropped hidden text: " + hiddenRun);
            hiddenRun.setLength(0);
        }
    }
}
