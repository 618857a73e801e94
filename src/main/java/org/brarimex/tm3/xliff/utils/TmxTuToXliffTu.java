/*
 * Converts TMX inline markup in translation units to XLIFF inline markup in place, and splits
 * sub-flow text out into separate units. Every tmxToXliff overload, and tmxSegmentToXliff, ends in
 * tmxToXliff(Element), which renames the segment's direct child tags, maps their attributes and
 * numbers tags without x from above the highest x. extractSubs treats variant 0 as the source and
 * variant 1 as the target.
 */
package org.brarimex.tm3.xliff.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.XliffConstants;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;

public class TmxTuToXliffTu
{
    private static final Log _logger = LogFactory.getLog(TmxTuToXliffTu.class);

    /**
     * Applies XmlUtils.removeElementsPullupContent with "hi" to the segment of every variant.
     */
    public void removeHiElements(Tu tu)
    {
        ArrayList<Tuv> tuvs = tu.getTuvs();
        for (Tuv tuv : tuvs)
        {
            XmlUtils.removeElementsPullupContent(tuv.getSegment(), "hi");
        }
    }

    public void tmxToXliff(Tu tu)
    {
        ArrayList<Tuv> tuvs = tu.getTuvs();
        for (Tuv tuv : tuvs)
        {
            tmxToXliff(tuv);
        }
    }
    
    public void tmxSegmentToXliff(Tuv tuv)
    {
        Element seg = tuv.getSegment();
        tmxToXliff(seg);
        tuv.setSegment(seg);
    }
    

    /**
     * Builds one two-variant unit per paired sub, keeping each side's language: source <bpt
     * x="1">..<sub>A</sub></bpt> with target <bpt x="1">..<sub>B</sub></bpt> yields one unit with
     * segments A and B. A unit with fewer than two variants throws IndexOutOfBoundsException.
     */
    public List<Tu> extractSubs(Tu tu)
    {
        ArrayList<Tu> result = new ArrayList<Tu>();
        
        Tuv srcTuv = tu.getTuvs().get(0);
        Tuv trgTuv = tu.getTuvs().get(1);

        Element srcSeg = srcTuv.getSegment();
        Element trgSeg = trgTuv.getSegment();
        
        // With no sub under the source, nothing is extracted and neither segment changes.
        if (srcSeg.selectSingleNode(".//sub") == null)
            return result;
        
        // Only direct children of the source are tried, though their partners may sit at any depth
        // in the target.
        List<Element> tags = srcSeg.elements();
        for (Element srcTag : tags)
        {
            Element trgTag = getMatchingTag(srcTag, trgSeg);
            if (trgTag == null)
                continue;
            List<Element> srcSubs = srcTag.selectNodes(".//sub");
            List<Element> trgSubs = trgTag.selectNodes(".//sub");
            if (srcSubs.size() != trgSubs.size())
                continue; // source and target should always have matching subs
            // The i-th source sub is paired with the i-th target sub, in document order.
            for (int i = 0, max = srcSubs.size(); i < max; i++)
            {
                Element srcSub = srcSubs.get(i);
                Element trgSub = trgSubs.get(i);
                
                Tu newTu = new Tu();
                Tuv newSrcTuv = new Tuv();
                newSrcTuv.setSegment(srcSub);
                newSrcTuv.setLanguage(srcTuv.getLanguage());
                Tuv newTrgTuv = new Tuv();
                newTrgTuv.setSegment(trgSub);
                newTrgTuv.setLanguage(trgTuv.getLanguage());
                newTu.addTuv(newSrcTuv);
                newTu.addTuv(newTrgTuv);
                result.add(newTu);
            }
        }
        
        // Remove all <sub> 
        List<Element> nukableSubs = srcSeg.selectNodes(".//sub");
        // Runs after the loop so the lists above stay intact; subs of unmatched tags, or of tags
        // with unequal counts, are removed too without producing a unit.
        for (Element nukableSub : nukableSubs)
            nukableSub.detach();
        nukableSubs = trgSeg.selectNodes(".//sub");
        for (Element nukableSub : nukableSubs)
            nukableSub.detach();
       
        return result;
    }


    
    public void tmxToXliff(Tuv tuv)
    {
        Element seg = tuv.getSegment();
        tmxToXliff(seg);
        tuv.setSegment(seg);
    }
    
    /**
     * Only direct children are converted; deeper inline tags keep their TMX form.
     */
    public void tmxToXliff(Element seg)
    {
        if (_logger.isDebugEnabled())
            _logger.debug("TMX  : " + seg.asXML());
        // Example: children with x="2" and x="5" plus two without x get ids 2 and 5, then 6 and 7
        // in document order.
        int unassignedIdValue = getHighestIdValue(seg);        
        List<Element> tags = seg.elements();        
        for (Element tag : tags)
        {
            boolean isEptEx = false;
            
            // Convert tags from the TMX to the corresponding XLIFF tags
            if (tag.getName().equals("ut"))
            {
                // The empty forms are x, x, bx and ex for ut, ph, bpt and ept; any other tag name
                // is kept but still gets ctype and id below.
                tag.setName("ph");
                if (!tag.hasContent()) tag.setName("x");                    
            }
            else if (tag.getName().equals("ph"))
            {
                if (!tag.hasContent()) tag.setName("x");
            }
            else if (tag.getName().equals("bpt"))
            {
                if (!tag.hasContent()) tag.setName("bx");
            }
            else if (tag.getName().equals("ept"))
            {
                if (!tag.hasContent()) tag.setName("ex"); 
                // Set for every ept, even one that keeps content, so no ept gets a ctype.
                isEptEx = true;
            }
            
            // Map attributes
            
            if (isEptEx)
                tag.addAttribute("type", null); // remove the attribute
            else
            {
                // map type
                Attribute typeAttr = tag.attribute("type");
                if (typeAttr != null)
                {
                    // map the predefined types
                    tag.remove(typeAttr);
                    tag.addAttribute("ctype", mapTmxType(typeAttr.getValue()));
                }
                else
                {
                    tag.addAttribute("ctype", "x-unknown");
                }
            }
            
            // map x => id
            Attribute xAttr = tag.attribute("x");
            if (xAttr != null)
            {
                tag.remove(xAttr); 
                tag.addAttribute("id", xAttr.getValue());
            }
            else
            {
                tag.addAttribute("id", String.valueOf(unassignedIdValue++));                
            }

            // map i => rid
            Attribute iAttr = tag.attribute("i");
            if (iAttr != null)
            {
                tag.remove(iAttr);
                tag.addAttribute("rid", iAttr.getValue());
            }
            
            // map pos
            Attribute posAttr = tag.attribute("pos");
            if (posAttr != null)
            {
                // Any value other than "begin" becomes "close".
                if ("begin".equals(posAttr.getValue()))
                    posAttr.setText("open");
                else
                    posAttr.setText("close");
            }
            
            // map assoc
            Attribute assocAttr = tag.attribute("assoc");
            if (assocAttr != null)
            {
                // Anything but "p" or "f" becomes "both".
                if ("p".equals(assocAttr.getValue()))
                    assocAttr.setText("preceding");
                else if ("f".equals(assocAttr.getValue()))
                    assocAttr.setText("following");
                else
                    assocAttr.setText("both");
            }
        }
        if (_logger.isDebugEnabled())
            _logger.debug("XLIFF: " + seg.asXML());
    }
    
    /**
     * Empty or null gives "x-unknown"; values starting "x-" or listed in
     * XliffConstants.predefinedXliffCtypes pass through; "ulined" becomes "underlined"; anything
     * else is prefixed, so "foo" gives "x-foo".
     */
    private String mapTmxType(String type)
    {
        if (StringUtils.isEmpty(type))
            return "x-unknown";
        if (type.startsWith("x-") || ArrayUtils.contains(XliffConstants.predefinedXliffCtypes, type))
            return type;
        if (type.equals("ulined"))
            return "underlined";
        return "x-" + type;
    }

    /**
     * Returns one more than the largest x among direct children, or 1 when none has x; a
     * non-numeric x makes Integer.parseInt throw NumberFormatException.
     */
    private int getHighestIdValue(Element seg)
    {
        int result = 0;
        
        List<Element> tags = seg.elements();
        for (Element tag : tags)
        {
            Attribute xAttr = tag.attribute("x");
            if (xAttr != null)
                result = Math.max(result, Integer.parseInt(xAttr.getValue()));
        }
        
        return result + 1;
    }

    /**
     * Returns the first element at any depth in the target with the same x value, or null if the
     * source x is missing or blank or nothing matches.
     */
    private Element getMatchingTag(Element srcTag, Element trgSeg)
    {
        String xAttr = srcTag.attributeValue("x");
        if (StringUtils.isBlank(xAttr))
            return null;
        return (Element)trgSeg.selectSingleNode(".//*[@x='" + xAttr + "']");
    }
}
