/*
 * Converts a WinAlign TMX document in place: for each TU it pairs the source and target <ut>
 * elements, folding the tag text between an opening and a closing ut into the opening ut, and
 * turns alt or title attribute texts found inside those tags into extra TUs inserted right after
 * the TU. process walks the body's TUs and calls convertTu, which runs findUtElements, then
 * findSubs on the unchanged segments, and only then convertUtElements, because conversion detaches
 * the text nodes findSubs reads. main2 drives this from the command line and writes each result
 * next to its input with an added .xml suffix. A separate group of methods opens a UTF-16LE
 * Wordfast text file with a header and writes lines to it.
 */
package org.brarimex.tm3.tmx.convertprocessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.dom.DOMDocumentFactory;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.importexport.exportwf.FileWriter;
import org.brarimex.tm3.wf.common.WordFastDate;
import org.brarimex.tm3.wf.common.WordFastHeader;
import org.brarimex.tm3.wf.common.WordFastUsers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts WinAlign TMX content: pairs the RTF <ut> elements of each segment and adds the
 * alt/title texts found in them as separate TUs.
 */
@SuppressWarnings( { "unchecked"})
public class WinAlignConverter extends AbstractXmlConvertProcessor
{
    static Logger logger = LoggerFactory.getLogger( WinAlignConverter.class );

    /** The official name of this tool (fixer). */
    public static final String s_TOOLNAME = "TDC WinAlign-RTF";

    /** The official version of this tool (fixer). */
    public static final String s_TOOLVERSION = "1.0";
	
	// Creation id stamped on each TU added for an alt or title text, and the only user listed in
	// the Wordfast header.
	public static final String USER_ALIGN = "ALIGN!";

    // Matches tag text that ends with an alt or title attribute whose opening quote is the last
    // non-blank character: `<img src=a.gif alt="` matches, while `<b>` or `alt="x"` does not; such
    // a tag continues after the next ut pair, with the attribute value in between.
    private static Pattern re_subIndicator = Pattern.compile( "^.*?(alt|title)\\s*=\\s*[\"']\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	
	private int m_entryCount = 0;
	private int m_errorCount = 0;
	
	private String m_filename;
	
	private Date now = new Date();
	
	private FileWriter m_writer;
	 private boolean debug = false;

	@Override
	public void process(String fileName, String trglocale) throws IOException
	{
		Document doc = getDocument( fileName );
		if ( process( doc, trglocale ) )
		{
			writeDocument( doc, fileName );
		}
	}

	@Override
	public boolean process( InputStream xml, Writer writer, String trglocale ) throws IOException
	{
		Document doc = getDocument( xml );
		if ( doc == null )
		{
			return false;
		}
		else if ( process( doc, trglocale ) )
		{
			writeDocument( doc, writer );
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Processes the XML.
	 * 
	 * @param doc
	 *            a DOM4J document.
	 * @return process status.
	 */
	@Override
	public boolean process( Document doc, String trgLocale )
	{
		String creationtool;
		speak( "Fixer: " + s_TOOLNAME );
		logger.debug( "Fixer: " + s_TOOLNAME );
		if ( doc == null )
		{
			speak( "No document (null)" );
			logger.info( "No document (null)" );
			return false;
		}
		else
		{
	        // set the target locale
	        this.m_targetLocale = trgLocale;
	        // Both counters are reset on each call, so the summary line covers only this document.
	        this.m_entryCount = 0;
	        this.m_errorCount = 0;

	        // get some document properties
	        Element root = doc.getRootElement();
	        Element header = root.element( "header" );
	        this.m_header = new TmxHeader(header);
	        // With no header element, header is null and this throws outside the per-TU try, so
	        // the exception reaches the caller.
	        creationtool = header.attributeValue( "creationtool" );
	        this.m_sourceLocale = header.attributeValue( "srclang" );

	        // free form warning if the tm is NOT from WinAlign
	        if ( !StringUtils.containsIgnoreCase( creationtool, "WinAlign") )
	        {
	            StringBuffer sb = new StringBuffer();
	            sb.append( this.getClass().getName() + " : Warning: content is from " );
	            sb.append( creationtool );
	            speak( sb.toString() );
	            logger.warn( sb.toString() );
	        }

	        // process
	        
	        Element body = root.element( "body" );
	        Iterator<Element> i = body.elementIterator( "tu" );
	        while ( i.hasNext() )
	        {
	            this.m_entryCount++;
	            Element tu = i.next();
	            try
	            {
	                convertTu( tu );
	            }
	            catch ( IOException ex )
	            {
	                // An IOException stops the whole run: it is counted and reported, then
	                // rethrown unchecked, so later TUs stay unconverted.
	                m_errorCount++;
	                speak( ex.getMessage() );
	                logger.error("",ex);
	            	throw new RuntimeException(ex);
	            }
	            catch ( Throwable ex )
	            {
	                // Any other failure, such as a seg whose content does not alternate ut and
	                // text nodes as the index lookups expect, is counted and the loop moves on to
	                // the next TU.
	                m_errorCount++;
	                speak( "Error: " + ex.getMessage() );
	                logger.error("",ex);
	            }
	            if (m_entryCount % 1000 == 0)
	            	debug("Entry " + m_entryCount);
	        }

			StringBuffer sb = new StringBuffer();
			sb.append("TUs processed=");
			sb.append(Integer.toString(m_entryCount));
			sb.append(", errors=");
			sb.append(Integer.toString(m_errorCount));
			speak(sb.toString());
			logger.debug(sb.toString());
			return true;
		}
	}
	public void debug(String message)
	{
		if (debug)
			System.err.println(message);
	}
	private Set<String> getAlignUser()
	{
		HashSet<String> result = new HashSet<String>();
		result.add(USER_ALIGN);
		return result;
	}

	// Everything before the last dot: "a.b.tmx" gives "a.b"; with no dot, lastIndexOf returns -1
	// and substring throws StringIndexOutOfBoundsException.
	public String getBaseName(String name)
	{
		return name.substring(0,name.lastIndexOf("."));

	}
	// Everything after the last dot: "a.b.tmx" gives "tmx"; with no dot, -1 + 1 = 0 returns the
	// whole name.
	public String getExtension(String name)
	{
		return name.substring(name.lastIndexOf(".") + 1);

	}
	// Needs both locales set, so call it after process; with a null locale, toUpperCase throws.
	// The name is relative, so the file lands in the working directory, e.g. "wf-en-de.txt" for en
	// and de.
	public void startOutputFile()
			throws Exception
	{
		m_filename = "wf-" + m_sourceLocale + "-" + m_targetLocale + ".txt";
		debug("Writing to file " + m_filename);
		m_writer = new FileWriter(m_filename, "UTF-16LE");
		// write header
        WordFastHeader wfHeader = new WordFastHeader();
        wfHeader.setSourceLocale(this.m_sourceLocale.toUpperCase(Locale.ROOT));
        wfHeader.setTargetLocale(this.m_targetLocale.toUpperCase(Locale.ROOT));
        // The date comes from now, taken when the converter was built, so every header from one
        // instance carries the same date.
        wfHeader.setWordFastDate(WordFastDate.valueOf(now));
        wfHeader.setUnitCount(0);
            wfHeader.setWordFastUsers(new WordFastUsers(
                    getAlignUser(), true).getWordFastUsers());
        
        m_writer.writeln(wfHeader.getHeader());

	}
	// closeOutputFile and writeEntry use the writer created by startOutputFile; before that call
	// m_writer is null.
	public void closeOutputFile()
			throws IOException
	{
		m_writer.close();
	}
	public void writeEntry(String line)
			throws IOException
	{
		m_writer.writeln(line);
	}
	/**
	 * Add all matching elements in a subtree to a list of results.
	 * @param result is where to put the matching elements.
	 * @param element is the subtree to search.
	 * Recusively search the subtree and add all matching elements to the result.
	 */
	private void findUtElements( ArrayList<Element> result, Element element)
	{
		int max = element.nodeCount();
		for ( int i=0; i<max; i++)
		{
			Node child = element.node(i);
			if ( child instanceof Element )
				findUtElements( result, (Element) child );
		}
		// Children are added before the element itself, so sibling uts come in document order and
		// a nested ut precedes the ut that contains it.
		if ( element.getName().equals( "ut") )
			result.add( element );
	}
	// Reads the source in opening/closing pairs and looks at the text node right after each
	// opening ut. When that text ends in an alt or title opening quote, the text just before the
	// next opening ut is the attribute value, mapped to the target value from findTrgSub; values
	// with no target match are left out, and a repeated source value keeps the last target value.
	private HashMap<String, String> findSubs( Element srcSeg, Element trgSeg, ArrayList<Element> uts)
	{
		HashMap<String, String> result = new HashMap<String, String>();
		Element ut1;
		int i = 0;
		int max = uts.size();
		while ( i<max-1 )
		{
			ut1 = uts.get(i);
			Text tag = (Text) srcSeg.content().get( srcSeg.indexOf( ut1 ) + 1 );
			String tagText = tag.getText();
			i += 2;	// increment past next closing </ut>
			debug("check tag `" + tagText + "'");
			Element ut3;
			Text tag2;
			// Chained attributes are followed: with uts u1..u6 and texts `<img alt="`, `Logo`, `"
			// title="`, `Home`, `">` between them, the first pass maps "Logo", then tagText
			// becomes `" title="`, i becomes 4 and "Home" is mapped; i reaches 6 and the loop
			// ends.
			while ( re_subIndicator.matcher(tagText).matches() && i < max-1)	// while opening tag matches sub indicator
			{
				ut3 = uts.get(i);
				Text srcSubText = (Text) srcSeg.content().get(srcSeg.indexOf(ut3) - 1);
				tag2 = (Text) srcSeg.content().get( srcSeg.indexOf( ut3 ) + 1 );
				debug("Found sub `" + srcSubText.getText()+"'");
				// The target is searched by exact tag text, so source and target tags must be
				// identical for a value pair to be found.
				String trgSubText = findTrgSub( trgSeg, tagText );
				debug("looking for tagtext `" + tagText + "' in target, found `" + trgSubText + "'");
				if ( trgSubText != null )
					result.put( srcSubText.getText(), trgSubText );			
				tagText = tag2.getText();
				i += 2;
			}
		}		
		return result;
	}
    // Looks only at direct ut children of the target seg and, for the first ut whose following
    // text equals tagText, returns the node three positions on: ut, tag text, closing ut, value.
    // The i < max-3 guard requires three more uts after the match; a match too near the end, or
    // none, gives null.
    private String findTrgSub( Element trgSeg, String tagText )
    {
		List<Element> elements = trgSeg.elements( "ut" );
		int max = elements.size();
		for ( int i=0; i<max-2; i++)
		{
			Element ut = elements.get(i);
			Text utTag = (Text) trgSeg.content().get( trgSeg.indexOf( ut ) + 1 );
			if ( tagText.equals( utTag.getText()))
			{
				if ( i < max-3 )
				{
					return ((Text) trgSeg.content().get( trgSeg.indexOf( ut ) + 3 )).getText();
				}
				break;
			}
		}
		return null;
	}
	/**
	 * Walk through the uts and pair them as needed:
	 * moves the text following the opening ut into it and removes the closing ut.
	 * @param seg is the segment containing the uts.
	 * @param uts is the list of all <ut> tags in the segment
	 */
	private void convertUtElements( Element seg, ArrayList<Element> uts )
	{
		Element ut1;
		Element ut2;
		
		int i = 0;
		int max = uts.size();
		while ( i < max-1 )
		{
			ut1 = uts.get(i);
			ut2 = uts.get(i+1);
			// A closing ut other than "}" is reported but still removed.
			if (!ut2.getText().equals( "}" ))
			{
				speak("TU " + m_entryCount + ": CAUTION: closing UT is not '}'\n" + seg.asXML() );
				logger.warn("TU " + m_entryCount + ": CAUTION: closing UT is not '}'\n" + seg.asXML() );
			}
			// The tag text after the opening ut replaces ut1's content and the closing ut is
			// dropped, so ut1, `<b>`, ut2 become one ut whose text is `<b>`.
			Text tag = (Text) seg.content().get( seg.indexOf( ut1 ) + 1 );
			ut1.setText( tag.detach().getText() );
			ut2.detach();
			i += 2;	// increment past next closing </ut>
			// Each following pair whose preceding text is an alt or title value is folded in: the
			// value is removed (findSubs has already captured it), an empty sub marks its place,
			// and the text after ut3 is appended; the test is then applied to ut1's text again, so
			// a chained title= keeps the loop going.
			while ( re_subIndicator.matcher(ut1.getText()).matches() && i < max-1)	// while opening tag matches sub indicator
			{
				Element ut3 = uts.get(i);
				Element ut4 = uts.get(i+1);
				Text subText = (Text) seg.content().get( seg.indexOf( ut3 ) - 1 );
				Text tag2 = (Text) seg.content().get( seg.indexOf( ut3 ) + 1 );
				// empty <sub> placeholder, then the rest of the tag text
				ut1.addElement( "sub" );
				ut1.addText( tag2.detach().getText() );
				ut3.detach();
				ut4.detach();
				subText.detach();
				i += 2;
			}
			debug(seg.asXML());
		}
		
	}
	private void convertTu( Element tu ) throws IOException
	{
		// normalize merges adjacent text nodes, so the single node at index +1 or -1 of a ut holds
		// the whole text.
		tu.normalize();
		// Only TUs for which preProcessTu returns false are converted.
		if ( !preProcessTu( tu ) )
		{
			// Get the source and target segments
		    Element sourceTuv = getTuv( tu, m_sourceLocale );
		    Element targetTuv = getTuv( tu, m_targetLocale );
		    Element sourceSeg = sourceTuv.element( "seg" );
		    Element targetSeg = targetTuv.element( "seg" );
		    ArrayList<Element> sourceUts = new ArrayList<Element>();
		    ArrayList<Element> targetUts = new ArrayList<Element>();
		    findUtElements(sourceUts, sourceSeg);
		    findUtElements(targetUts, targetSeg);
			// An odd ut count in either segment means the pairs cannot line up; the TU is counted
			// as an error, left unchanged and gets no added TUs.
			if ( (sourceUts.size() % 2 != 0) || (targetUts.size() % 2 != 0) ){
				debug("ignoring TU " + m_entryCount + ": no equal number of UTs in source or target");
				m_errorCount++;
				return;
			}
		    // findSubs must run before conversion, which detaches the value texts and merges the
		    // tag texts it reads.
		    HashMap<String, String> subs = findSubs(sourceSeg, targetSeg, sourceUts);
		    convertUtElements(sourceSeg, sourceUts);
		    convertUtElements(targetSeg, targetUts);
		    // HashMap order is unspecified and each new TU is placed right after tu, so added TUs
		    // end up in reverse of iteration order.
		    Iterator<String> it = subs.keySet().iterator();
		    while ( it.hasNext() )
		    {
		    	DOMDocumentFactory df = new DOMDocumentFactory();
		    	String subSrc = it.next();
		    	String subTrg = subs.get(subSrc);
		    	Element eTu = df.createElement( "tu" );
				eTu.addAttribute("creationid", WinAlignConverter.USER_ALIGN);
				Element eSrcTuv = eTu.addElement("tuv");
				eSrcTuv.addAttribute("xml:lang", m_sourceLocale);
				Element eSrcSeg = eSrcTuv.addElement("seg");
				eSrcSeg.addText(subSrc);
				Element eTrgTuv = eTu.addElement("tuv");
				eTrgTuv.addAttribute("xml:lang", m_targetLocale);
				Element eTrgSeg = eTrgTuv.addElement("seg");
				eTrgSeg.addText(subTrg);
				if ( debug )
					System.out.println(eTu.asXML());
				Element parent = tu.getParent();
				List<Node> list = parent.content();
				list.add( parent.indexOf(tu)+1, eTu );
		    }
		}
	}
	
	/**
	 * @param debug the debug to set
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Main entry point.
	 * 
	 * @param argv
	 *            arguments.
	 */
	public static void main( String[] argv )
	{
		System.exit( main2( argv ) );
	}

	/**
	 * Main function which returns an exit status
	 * 
	 * @param argv
	 *            arguments.
	 * @return the exit status to be returned to the system.
	 */
	public static int main2( String[] argv )
	{
		String targetLocale = null;
		boolean debug=false;

		try
		{
			Arguments getopt = new Arguments();
			getopt.setUsage( new String[]
			{
				"Usage: java WinAlignTmxToWf -t targetlocale file.tmx [files...]",
				"",
					"Converts WinAlign TMX (created from HTML) to a Wordfast TM.",
					"",
					"\t-t targetlocale: specifies the TU's target locale.",
					"\t-h: show this help.                                      ",
					"                                                           "
			} );
			getopt.parseArgumentTokens( argv, new char[]
			{
				'c', 't'
			} );

			int c;
			while ( ( c = getopt.getArguments() ) != -1 )
			{
				switch ( c )
				{
					case 'c':
						continue;
					case 'd':
						debug=true;
						continue;

					case 't':
						// Get parameter
						targetLocale = getopt.getStringParameter();
						continue;

					default:
						getopt.printUsage();
						return 1;
				}
			}

			WinAlignConverter winAlignCvt = new WinAlignConverter();
			winAlignCvt.setDebug( debug );
			winAlignCvt.setListener( new CommandLineListener() );

			// check for target locale
			if ( StringUtils.isEmpty( targetLocale ) )
			{
				winAlignCvt.speak( "Target locale not specified, use '-t targetlocale'." );
				return 1;
			}

			// find TMX files
			List<String> fileNames = getopt.getAllFiles();
			// Arguments are expanded to .tmx files; when none remain, the usage is printed and 1
			// returned.
			fileNames = DirectoryUtils.enumerateFiles( fileNames, new String[]{".tmx"} );
			if ( fileNames.size() == 0 )
			{
				getopt.printUsage();
				return 1;
			}

			winAlignCvt.setTargetLocale( targetLocale );
			for( String fileName : fileNames)
			{
				File inputFile = new File( fileName );
				// Output goes next to the input with .xml appended, e.g. a/b.tmx becomes
				// a/b.tmx.xml, so the input is not overwritten.
				File outputFile = new File( inputFile.getParent(), inputFile.getName() + ".xml" );
				winAlignCvt.validateDocument( inputFile.getPath() );
				Document doc = winAlignCvt.getDocument( inputFile.getPath() );
				winAlignCvt.process( doc, targetLocale );
				winAlignCvt.writeDocument( doc, outputFile.getPath() );
					winAlignCvt.speak( "Output: " + outputFile.getAbsolutePath() );
			}
		}
		catch ( Throwable ex )
		{
			// Any failure, including the unchecked wrapper of an IOException from process, ends
			// the run with -1, and later files are not processed.
			ex.printStackTrace();
			return -1;
		}
		return 0;
	}

	
}
