package org.brarimex.tm3.tmx.utils;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
    // Debug Logger
    static Logger logger = LoggerFactory.getLogger(Util.class);

    /**
     * True if any seg under any direct tuv child holds at least one element child, meaning an
     * inline tag. Segments containing only text give false.
     */
    public static boolean containsTags(Element p_tu) {
        List<Element> segs = p_tu.selectNodes("tuv/seg");
        int max = segs.size();
        for (int i = 0; i < max; i++) {
            Element seg = segs.get(i);
            if (containsTags2(seg))
                return true;
        }
        return false;
    }

    private static boolean containsTags2(Element p_seg) {
        int max = p_seg.nodeCount();
        for (int i = 0; i < max; i++) {
            Node child = p_seg.node(i);
            if (child instanceof Element)
                return true;
        }
        return false;
    }

    public static void convertTUTmxTagsToUt(Element p_tu) {
        List<Element> segs = p_tu.selectNodes("tuv/seg");
        int max = segs.size();
        for (int i = 0; i < max; i++) {
            Element seg = segs.get(i);
            convertSegmentTmxTagsToUt(seg);
        }
    }

    /**
     * Only direct child elements of the seg are renamed; their content is left as is. Numbering
     * restarts at 1 for each seg in document order, so bpt then ept becomes ut x="1" and ut x="2".
     */
    public static void convertSegmentTmxTagsToUt(Element p_seg) {
        List<Element> tags = p_seg.elements();
        int max = tags.size();
        for (int i = 0; i < max; i++) {
            Element tag = tags.get(i);
            tag.setName("ut");
            tag.attributes().clear();
            tag.addAttribute("x", String.valueOf(i + 1));
            tag.addAttribute("type", "unknown");
        }
    }

    /**
     * Convert a string to the Wordfast locale format. <br>
     * <i>i.e.</i> <br>
     * en --> EN <br>
     * en_US --> EN-US <br>
     * en_us --> EN-US <br>
     * EN --> EN <br>
     * EN_US --> EN-US <br>
     * EN-US --> EN-US <br>
     *
     * @param locale
     * @return the converted locale, or null if blank or not of length 2 or 5
     */
    public static String toWordFastLocaleFormat(String locale) {
        if (StringUtils.isBlank(locale))
            return null;

        // Locale.ROOT keeps upper-casing independent of the default locale. For length 5, position
        // 2 is replaced by "-" whatever character it holds, so pt_br gives PT-BR. Other lengths,
        // such as zh-Hans, give null.
        if (locale.length() == 2)
            return locale.toUpperCase(Locale.ROOT);
        else if (locale.length() == 5)
            return locale.substring(0, 2).toUpperCase(Locale.ROOT) + "-" + locale.substring(3, 5).toUpperCase(Locale.ROOT);
        else
            return null;
    }
}
