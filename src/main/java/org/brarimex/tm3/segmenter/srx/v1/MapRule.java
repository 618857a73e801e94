package org.brarimex.tm3.segmenter.srx.v1;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * Java representation of an SRX maprule element.
 * A MapRule consists of a list of LanguageMaps plus a reference name.
 * 
 *
 */
public class MapRule
    implements
        SrxConstants
{
    private String name;
    /**
     * Order matters. SrxFile.getRules stops at the first LanguageMap whose pattern matches, so an
     * earlier map wins over a later one.
     */
    private ArrayList<LanguageMap> languageMaps = new ArrayList<LanguageMap>();

    //********************************************************************************
    //* Constructors
    //********************************************************************************

    /**
     * Constructs an empty MapRule
     */
    public
        MapRule
        ()
    {
    }

    /**
     * Constructs a MapRule based on the XML passed in.
     *
     * @param p_root The Element that is the root of the MapRule.
     */
    public
        MapRule
        (Element p_root)
    {
        init(p_root);
    }

    /**
     * Constructs an empty MapRule with the given name.
     *
     * @param name The name for the MapRule.
     */
    public
        MapRule(String name)
    {
        this.name = name;
    }

    //********************************************************************************
    //* Initialization
    //********************************************************************************

    private void
        init
        (Element p_root)
    {
        // init runs only from the constructor, so the list is already empty. Clearing keeps
        // exactly this element's maps.
        clearLanguageMaps();
        // This is null if the attribute is absent. Rule lookup in SrxFile never uses this name;
        // getXml only writes it back out.
        name = p_root.attributeValue(MAPRULENAME);

        // Only direct languagemap children are read, in document order, which sets their
        // precedence in SrxFile.getRules.
        for (Iterator<Element> it = p_root.elementIterator(LANGUAGEMAP); it.hasNext();)
        {
            Element item;
            LanguageMap map;
            
            item = it.next();
            map = new LanguageMap(item);
            addLanguageMap(map);
        }
    }

    //********************************************************************************
    //* Getters/setters
    //********************************************************************************

    /**
     * Gets the name for this MapRule.
     *
     * @return The name for this MapRule.
     */
    public
        String
        getName
        ()
    {
        return name;
    }

    /**
     * Gets the list of LanguageMaps in this MapRule.
     *
     * @return The list of LanguageMaps in this MapRule.
     */
    public
        ArrayList<LanguageMap>
        getLanguageMaps
        ()
    {
        // This is the field itself, not a copy. Adding or removing maps here changes which rules
        // SrxFile.getRules returns.
        return languageMaps;
    }

    /**
     * Clears all LanguageMaps from this MapRule.
     */
    public
        void
        clearLanguageMaps
        ()
    {
        languageMaps.clear();
    }

    /**
     * Adds a LanguageMap to this MapRule.
     *
     * @param arg The LanguageMap to add to the collection.
     */
    public
        void
        addLanguageMap
        (LanguageMap arg)
    {
        languageMaps.add(arg);
    }

    //********************************************************************************
    //* Output
    //********************************************************************************

    /**
     * Gets the XML representation of this MapRule.
     * <p>
     *
     * @return This object as an XML String.
     */
    public
        String
        getXml
        ()
    {
        StringBuffer result;
        LanguageMap map;
        
        result = new StringBuffer(128);
        // The four-space indent nests inside maprules. Each LanguageMap appends its own line at
        // six spaces.
        result.append("    <").append(MAPRULE).append(" ").append(MAPRULENAME).append("=\"").append(name).append("\">\n");
        for (int i = 0, max = languageMaps.size(); i < max; i++)
        {
            map = languageMaps.get(i);
            result.append(map.getXml());
        }
        result.append("    </").append(MAPRULE).append(">\n");

        return result.toString();
    }
    
}
