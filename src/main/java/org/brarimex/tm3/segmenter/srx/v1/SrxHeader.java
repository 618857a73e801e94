package org.brarimex.tm3.segmenter.srx.v1;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * Java representation of an SRX header element.
 *
 * <p>
 *
 */
public class SrxHeader
    implements
        SrxConstants
{

    /**
     * One fixed DOCTYPE is written for every version. Its system id equals SRX_DTD_10.
     */
    private static String SRX_DECLARATION = "<!DOCTYPE srx PUBLIC \"-//SRX//DTD SRX//EN\" \"srx.dtd\">";

    /**
     * These defaults apply to the empty constructor. init overwrites the two attributes, keeping
     * the default if the element lacks one.
     */
    private String srxVersion = SRX_10;

    private String segmentsubflows = "yes";

    private String includeformatting = "yes";

    private ArrayList<FormatHandle> formatHandles = new ArrayList<FormatHandle>();

    //********************************************************************************
    //* Helper Classes
    //********************************************************************************

    /**
     * Java representation of an SRX FormatHandle element.
     *
     */
    public static class FormatHandle
    {
        /**
         * Both values are null unless given. asXML leaves out any attribute that is null or empty.
         */
        private String type = null;
        private String include = null;

        /**
         * Constructs an empty FormatHandle.
         */
        public FormatHandle()
        {
        }

        /**
         * Constructs a new FormatHandle based on the passed-in data.
         *
         * @param type The type of format handle to create.
         * @param include Whether the format should be included.
         */
        public FormatHandle(String type, String include)
        {
            this.type = type;
            this.include = include;
        }

        /**
         * Constructs a new Formathandle from the Element passed in.
         *
         * @param element The Element from which to create the FormatHandle.
         */
        public FormatHandle(Element element)
        {
            this.type = element.attributeValue("type");
            this.include = element.attributeValue("include");
        }

        public String asXML()
        {
            StringBuffer result = new StringBuffer();

            // The two-space indent nests inside header. Both attribute values are written as
            // stored.
            result.append("  <formathandle");
            if (SrxHeader.isSet(type))
            {
                result.append(" type=\"");
                result.append(type);
                result.append("\"");
            }
            if (SrxHeader.isSet(include))
            {
                result.append(" include=\"");
                result.append(include);
                result.append("\"");
            }
            result.append("/>\n");

            return result.toString();
        }
    }

    //********************************************************************************
    //* Constructors
    //********************************************************************************

    /**
     * Constructs an empty SrxHeader.
     */
    public SrxHeader()
    {
    }

    /**
     * Constructs an SrxHeader based on the Element passed in.
     *
     * @param header The Element from which to construct the SrxHeader.
     */
    public SrxHeader(Element header)
    {
        init(header);
    }

    //********************************************************************************
    //* Getters/setters
    //********************************************************************************

    /**
     * Gets the SRX version for this header.
     *
     * @return The SRX version for this header.
     */
    public String getSrxVersion()
    {
        return srxVersion;
    }

    /**
     * Sets the SRX version for this header.
     *
     * @param p_arg The SRX version to set.
     */
    public void setSrxVersion(String p_arg)
    {
        srxVersion = p_arg;
    }

    //********************************************************************************
    //* Output
    //********************************************************************************

    /**
     * Gets the SRX declaration tag (DOCTYPE) for this header.
     *
     * @return The SRX declaration tag for this header.
     */
    public String getSrxDeclaration()
    {
        return SRX_DECLARATION;
    }

    /**
     * Gets the SRX XML start tag for this header.
     *
     * @return The SRX XML start tag for this header.
     */
    public String getSrxXml()
    {
        // SrxFile.getXml writes its own srx start tag instead of calling this.
        return "<" + SRX + " " + VERSION + "=\"" + this.srxVersion + "\">";
    }

    /**
     * Gets the header XML tags for the header.
     *
     * @return The header XML tags for the header.
     */
    public String getHeaderXml()
    {
        StringBuffer result = new StringBuffer();

        result.append("<").append(HEADER).append(" ");
        // These names come from constants, while init reads the same names as literals. Renaming
        // only one side breaks reading back a saved file.
        result.append(SEGMENTSUBFLOW).append("=\"").append(XmlUtils.encodeXmlEntities(segmentsubflows)).append("\" ");
        result.append(INCLUDEFORMATTING).append("=\"").append(XmlUtils.encodeXmlEntities(includeformatting)).append("\" ");
        result.append(">\n");

        for (int i = 0; i < formatHandles.size(); i++)
        {
            FormatHandle handle = formatHandles.get(i);
            result.append(handle.asXML());
        }

        result.append("</").append(HEADER).append(">\n");

        return result.toString();
    }

    //********************************************************************************
    //* Utility methods
    //********************************************************************************

    /**
     * Gets the DTD version for the provided file.
     *
     * @param p_dtd The file to examine.
     *
     * @return The integer value of the DTD version.
     */
    public static int getSrxDtdVersion(String p_dtd)
    {
        // The argument is ignored, and the result is always SRX_VERSION_10.
        return SRX_VERSION_10;
    }

    /**
     * Gets the file name for the provided SRX version.
     *
     * @param p_version The version of the SRX file.
     *
     * @return The file name to use when reading the SRX file.
     */
    public static String getSrxDtdFromVersion(String p_version)
    {
        // p_version must be non-null because equals is called on it. Both branches return the same
        // file name.
        if (p_version.equals(SRX_10))
        {
            return SRX_DTD_10;
        }

        // Default
        return SRX_DTD_10;
    }


    /**
     * Checks if the string is present
     * @param s - input string
     * @return True if the string is non-null and not empty.
     */
    private static boolean isSet(final String s)
    {
        // length() is never negative, so this is the same as length() == 0.
        if (s == null || s.length() <= 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Initializes from the Element passed in.
     *
     * @param p_element  The header Element from which to initialize.
     */
    private void init(Element p_element)
    {
        // These literals equal SEGMENTSUBFLOW and INCLUDEFORMATTING, the names getHeaderXml
        // writes.
        this.segmentsubflows = p_element.attributeValue("segmentsubflow", this.segmentsubflows);
        this.includeformatting = p_element.attributeValue("includeformatting", this.includeformatting);

        Element node;
        // Handles are appended in document order without clearing. This is fine because init runs
        // only from the constructor, when the list is empty.
        for (Iterator<Element> iter = p_element.elementIterator("formathandle"); iter.hasNext();)
        {
            node = iter.next();
            formatHandles.add(new FormatHandle(node));
        }
    }

}
