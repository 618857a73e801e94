/*
 * Holds an SRX header: the segmentsubflow and cascade settings and a list of formathandle entries.
 * It writes these, plus the opening srx root tag, as XML text. SrxFile builds it when a header
 * element ends, then sets the version read earlier from the root's version attribute.
 * SrxFile.getXml calls getSrxXml and then getHeaderXml to begin the document, and closes the root
 * after the body.
 */
package org.brarimex.tm3.segmenter.srx.v2;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * Object storing information about a header of SRX file base object
 * and translating schema version.
 */
public class SrxHeader
    implements SrxConstants
{
    /**
     * These defaults last only with the no-argument constructor; init replaces all of them except
     * the version.
     */
    private String srxVersion = "2.0";

    private String segmentsubflows = "yes";

    private String cascade = "no";

    /** Array of the format handles. */
    private ArrayList<FormatHandle> formatHandles = new ArrayList<FormatHandle>();

    /**
     * Inner class which holds the format handles.
     */
    public static class FormatHandle
    {
        /** The type of format handled.*/
        private String type = null;

        /**
         * The include attribute text, stored as read without any check.
         */
        private String include = null;

        public FormatHandle()
        {
        }

        public FormatHandle( String type, String include )
        {
            this.type = type;
            this.include = include;
        }

        public FormatHandle( Element element )
        {
            this.type = element.attributeValue( "type" );
            this.include = element.attributeValue( "include" );
        }

        public String asXML()
        {
            StringBuffer result = new StringBuffer();

            result.append( "  <formathandle" );

            // A null or empty type or include is left out. These values are not entity-encoded,
            // unlike the header attributes below.
            if ( StringUtils.isNotEmpty( this.type ) )
            {
                result.append( " type=\"" );
                result.append( type );
                result.append( "\"" );
            }

            if ( StringUtils.isNotEmpty( this.include ) )
            {
                result.append( " include=\"" );
                result.append( include );
                result.append( "\"" );
            }

            result.append( "/>\n" );

            return result.toString();
        }
    }

    public SrxHeader()
    {
    }

    public SrxHeader( Element header )
    {
        init( header );
    }

    public String getSrxVersion()
    {
        return srxVersion;
    }

    public void setSrxVersion( String p_arg )
    {
        this.srxVersion = p_arg;
    }

    public String getSrxXml()
    {
        // The version is inserted as it stands; if it was never set, it stays at the default
        // "2.0". This root tag ends its lines with CRLF, while the rest of the output uses "\n".
        return "<srx version=\"" + srxVersion + "\"\r\n" + //
            " xmlns=\"http://www.lisa.org/srx20\"\r\n" + //
            " xsi:schemaLocation=\"http://www.lisa.org/srx20 srx20.xsd\"\r\n" + //
            " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n";
    }

    /**
     * Get the XML representation of this header.
     *
     * @return XML as a string.
     */
    public String getHeaderXml()
    {
        StringBuffer result = new StringBuffer();

        result.append( "<" ).append( HEADER ).append( " " );
        result.append( SEGMENTSUBFLOW ).append( "=\"" );
        result.append( XmlUtils.encodeXmlEntities( this.segmentsubflows ) );
        result.append( "\" " );
        result.append( CASCADE ).append( "=\"" );
        result.append( XmlUtils.encodeXmlEntities( this.cascade ) );
        result.append( "\" >\n" );

        for ( int i = 0; i < formatHandles.size(); i++ )
        {
            FormatHandle handle = formatHandles.get( i );

            result.append( handle.asXML() );
        }

        result.append( "</" ).append( HEADER ).append( ">\n" );

        return result.toString();
    }

    public static int getSrxDtdVersion( String p_dtd )
    {
        // The argument is ignored, so the result is always SRX_VERSION_20 (200).
        return SrxHeader.SRX_VERSION_20;
    }

    public static String getSrxDtdFromVersion( String p_version )
    {
        // p_version must not be null, because equals is called on it. Both branches return the
        // same schema name.
        if ( p_version.equals( SrxHeader.SRX_20 ) )
            return SrxHeader.SRX_XSD_20;
        else
            return SrxHeader.SRX_XSD_20;
    }

    private void init( Element p_element )
    {
        // A missing attribute gives null here, replacing the default; getHeaderXml then hands null
        // to encodeXmlEntities.
        this.segmentsubflows = p_element.attributeValue( SEGMENTSUBFLOW );
        this.cascade = p_element.attributeValue( CASCADE );

        // The format handle
        Element node;

        // Only direct formathandle children are read, and they are appended in document order.
        // init runs only from the constructor, so the list starts empty.
        Iterator<Element> it = p_element.elementIterator( "formathandle" );

        while ( it.hasNext() )
        {
            node = it.next();
            formatHandles.add( new FormatHandle( node ) );
        }
    }
}
