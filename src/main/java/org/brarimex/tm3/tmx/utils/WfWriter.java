/*
 * Converts a multilingual TMX file into a tab-separated WF TM text file for one source/target
 * locale pair. It runs either from the command line through main2 or once per target locale
 * through process(SplitInfo). convert streams the TMX with a dom4j SAXReader whose path handlers
 * do four things: record the TMX version, take the source locale from the header, prune tuvs of
 * other locales, and decide for each tu whether to drop it, flag it for suspicious encoding, or
 * turn it into one output line through createWfTu. The handlers share instance state: the
 * counters, the header, and two writers that are opened lazily on the first kept tu and closed by
 * closeWfTm in convert's finally block.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;
import org.brarimex.tm3.util.wordfast.WordFastCodecTmx;
import org.brarimex.tm3.wf.common.WordFastDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WfWriter {
    
    /**
     * Shared by all instances and passed to InvalidLocaleMapper, so locale-mapping messages go to
     * the same log as conversion messages.
     */
    static Logger logger = LoggerFactory.getLogger(WfWriter.class);

    /**
     * Set by the /tmx start handler and copied into m_tmx once the header ends.
     */
    private String m_tmxVersion;
	/**
	 * Built when the header element ends; getProjectAttribute reads its defproject property as a
	 * fallback, which works because TMX places the header before any tu.
	 */
	private TmxHeader m_tmx;
    /**
     * Incremented at the start of every tu element, kept or dropped.
     */
    private int m_totalTuCnt = 0;
    /**
     * Counts lines written to either the main TM or the suspicious-TU file; convert reports an
     * error when it stays at zero.
     */
    private int m_totalTuConverted = 0;
    private int m_incorrectEncodingCount = 0;
    private boolean m_writeSuspiciousTusToSeparateFile = false;
    /**
     * Null until the first kept tu of a conversion, and null again after closeWfTm; writeAsWfTu
     * does nothing while it is null.
     */
    private PrintWriter tmWriter = null;
    private PrintWriter m_suspicousEncWriter = null;
    
    /**
     * Null when run through main2; in that case log and pauseLog print to the console and the
     * drop-ut-tags option is never applied.
     */
    private SplitInfo m_splitInfo = null;
    
    
    /**
     * Group 1 and group 4 capture whitespace around an entity of the form &t=...; in group 2,
     * where a backslash-escaped semicolon does not end the entity; the lazy quantifier stops at
     * the first unescaped semicolon.
     */
    private static Pattern re_wfEntityIndicator = Pattern.compile("([\\s]*)(&t=(\\\\;|[^;])*?;)([\\s]*)", Pattern.DOTALL); 
    private static Pattern re_whitespace = Pattern.compile("\\s+", Pattern.DOTALL);
    /**
     * Matches a whole source that consists only of whitespace, hyphens or short entities of the
     * form &t plus one character plus a semicolon; an empty string does not match because of the
     * plus.
     */
    private static Pattern re_emptySignature1 = Pattern.compile("^(&t.;|\\s|-)+$", Pattern.DOTALL);
    /**
     * Looks for a backslash followed by one to 32 letters (case-insensitive), the start of an RTF
     * control word, plus an optional run of characters from the bracketed class; a hit only
     * produces a warning.
     */
    private static Pattern re_rtfControlWordIndicator = Pattern.compile("(\\\\[a-z]{1,32}[[ ]*[\\d]*[[-][\\d]*]?[^\\\\\\D*][^\\\\\\W*]]*)", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);

    
    private InvalidLocaleMapper invalidLocaleMapper = new InvalidLocaleMapper(logger);
    

    /**
     * Passes main2's result to the process exit status, so 0 means success and -1 means any
     * failure.
     */
    public static void main(String[] argv) {
        System.exit(main2(argv));
    }

    /**
     * Returns 0 on success and -1 on a usage error, a failed conversion or any Throwable, which is
     * caught and reported on stderr.
     */
    public static int main2(String[] argv) {
        int errCode = 0;
        String trgLocale = null;
        
        try {
        	WfWriter wfWriter = new WfWriter();
        	Arguments getopt = new Arguments();

        	getopt.setUsage(new String[] {
                "Usage: java TmxToWf [-e] -t targetlocale file.tmx",
                "",
                "This class directly converts a multilingual TMX file \"as-is\" to a bilingual WF TM.",
                "",
                "This conversion does NOT repair any errors in the incoming TMX content.",
                "Use the TmxSplitAll utility in \"split\" mode to split tmx first. Then run TmxToWf.",
                "",
                "Options:",
                "\t-e: write suspicious Tus to [file]-suspiciousTus.txt",
                "\t-t locale: target locale to process",
                ""
        	});
        	// Only the 't' option takes a parameter; 'e' is a plain flag.
        	getopt.parseArgumentTokens(argv, new char[] {'t'});
        	int c;
        	while ((c = getopt.getArguments()) != -1) {
        	    switch(c) {
        	    case 'e':
        	        wfWriter.setWriteInvalidTusToSeparateFiles(true);
        	        break;
                case 't':
        	        trgLocale = getopt.getStringParameter();
                    break;
        	    case 'h':
               default:
            	   // An explicit -h prints the usage without the error line, but still returns -1.
            	   if (c != 'h') { 
            	       System.err.println("Unrecognized option -" + (char)c + ".\n");
            	   }
               	   getopt.printUsage();
            	   errCode = -1;
            	   return errCode;
               }
        	}

        	List<String> fileNames = getopt.getAllFiles();
        	if (fileNames.size() == 0) {
        		System.err.println("No filename specified.\n");
        		getopt.printUsage();
        		return -1;
        	}
            else if (fileNames.size() > 1) {
                System.err.println("More than one filename specified.\n");
                getopt.printUsage();
                return -1;
            }
        	String fileName = fileNames.get(0);
        	if (!new File(fileName).exists()) {
                System.err.println("File `" + fileName + "' does not exist.\n");
                getopt.printUsage();
                return -1;
        	}
        	if (StringUtils.isBlank(trgLocale)) {
                System.err.println("Target locale not set, use -t locale.\n");
                getopt.printUsage();
                return -1;
        	}
			
        	// convert returns true on failure; the output sits next to the input with the
        	// extension replaced, e.g. mem.tmx with fr-FR gives mem-fr-FR.txt.
        	if (wfWriter.convert(
        	    fileName, 
        	    FilenameUtils.removeExtension(fileName) + "-" + trgLocale + ".txt", 
        	    trgLocale)) {
        	    
        	    wfWriter.log("Conversion failed!");
        	    logger.error("Conversion failed!");
        		errCode = -1;
        	}
        	
        	wfWriter.log("\nDone");
        	logger.debug("\nDone");
        	
        }
        catch(Throwable ex) {
            System.err.println("Conversion failed...");
            System.err.println(ex.getMessage() != null ? ex.getMessage() : ExceptionUtils.getStackTrace(ex));
            errCode = -1;
        }
        return errCode;
    }

    public WfWriter() {
        m_totalTuCnt = 0;
        m_totalTuConverted = 0;
    }

    
    /**
     * Routes messages to the split run's log when process set m_splitInfo, otherwise to standard
     * output.
     */
    public void log(String p_message) {
    	if (m_splitInfo == null) {
    		System.out.println(p_message);
    	}
    	else {
    		m_splitInfo.logTmxToTMMsg(p_message);
    	}
    }

    
    /**
     * The carriage return overwrites the current console line so progress messages update in
     * place; in a split run it behaves exactly like log.
     */
    public void pauseLog(String p_message) {
    	if (m_splitInfo == null) {
    		System.out.print("\r" + p_message);
    	}
    	else {
    		m_splitInfo.logTmxToTMMsg(p_message);
    	}
    }
    
    
    /**
     * When enabled, TUs flagged by warnSuspiciousEncoding go to a separate -suspiciousTus.txt file
     * instead of the main TM.
     */
    public void setWriteInvalidTusToSeparateFiles(boolean enable) {
    	m_writeSuspiciousTusToSeparateFile = enable;
    }
    
    
    public boolean isWriteInvalidTusToSeparateFiles() {
    	return m_writeSuspiciousTusToSeparateFile;
    }
    
    
    /**
     * Creates one or more WF TMs, one per target locale.
     * 
     * @param p_splitInfo
     * @return true on failure
     */
    public boolean process(SplitInfo p_splitInfo) {
    	//WF TM output not requested
    	if (!p_splitInfo.isWFTMOutput()) {
    		// Returning false means no failure, because WF output was not requested for this run.
    		return false;
    	}
    	
    	// Setting m_splitInfo here redirects all later log calls and enables the drop-ut-tags
    	// option in the tuv handler.
    	m_splitInfo = p_splitInfo;
        boolean result = false;
        WfDuplicateCheckerWrapper duplicateChecker = new WfDuplicateCheckerWrapper();
        
        setWriteInvalidTusToSeparateFiles(m_splitInfo.isWriteInvalidTusToSeparateFiles());
        
        p_splitInfo.sendConsoleMsg("Creating WF TM(s)");
        p_splitInfo.logTmxToTMMsg("\nCreate WF TMs ===================================================== ");
        logger.info("Creating WF TM(s)");
        
        
        // With all locales requested, every target locale in the split run is converted; otherwise
        // the user is prompted and only the chosen ones are used.
        HashSet<String> trglocales; 
        if (p_splitInfo.isDoAllLocales()) {
        	trglocales = p_splitInfo.getTargetLocales();
        }
        else {
        	// locales set by user on cmd prompt.
        	p_splitInfo.cmdPromptGetTargetLocales();
        	trglocales = p_splitInfo.getUserSelectedTargetLocales();
        }
        
        if (trglocales.size() > 0) {
            Iterator<String> itLocales = trglocales.iterator();
            // convert each tmx to one tm
            while (itLocales.hasNext()) {
                String trgLocale = itLocales.next();
                p_splitInfo.sendConsoleMsg("   " + trgLocale );
                p_splitInfo.logTmxToTMMsg("\n" + trgLocale );
                logger.info(trgLocale);
                
                String tmxPath = p_splitInfo.getMergedTMXPath(trgLocale);
                if (tmxPath == null) {
                    p_splitInfo.logTmxToTMMsg("Cannot find input file, skiping locale.");
                    p_splitInfo.logTmxToTMMsg("Cannot find input file, skiping locale.");
                    logger.error(new StringBuffer(trgLocale).append(" : ").append("Cannot find input file, skiping locale.").toString());
                    // A missing merged TMX marks the run as failed but moves on to the next locale
                    // instead of stopping.
                    result = true;
                    continue;
                }
                
                // See if the output already exists.
                File outputFile = new File( makeOutputName(p_splitInfo, trgLocale));
                // Records the absolute output path under the key <locale>.TM.output so later steps
                // of the split run can find this TM.
                p_splitInfo.setProperty(trgLocale + ".TM.output", outputFile.getAbsolutePath());
                
                String msg = "Overwrite previous TM?";
                if (! p_splitInfo.isOverwrite() && outputFile.exists()) {
                    p_splitInfo.sendConsoleMsg("Output already exists : " + outputFile);
                    
                    if (p_splitInfo.cmdPromptYesNo(msg, false)) {
                        p_splitInfo.logTmxToTMMsg(msg + " = YES");
                        logger.debug(msg + " = YES");
                    }
                    else {
                        p_splitInfo.logTmxToTMMsg(msg + " = NO");
                        logger.debug(msg + " = NO");
                        // Declining to overwrite stops the whole loop, so any remaining locales
                        // are not converted.
                        break;
                    }
                }
                else {
                    p_splitInfo.logTmxToTMMsg(msg + " = -o OVERWITE requested");
                    logger.debug(msg + " = -o OVERWITE requested");
                }
                
                // convert returns true on failure; only a successful conversion is followed by
                // duplicate removal, whose own result then becomes the run's result.
                result = convert(tmxPath, outputFile.getPath(), trgLocale);
                
                if (result != true) {
	                // remove duplicate tuvs from the WFTM.
	                p_splitInfo.logTmxToTMMsg("\nRemoving duplicates:\n");
	                logger.info("Removing duplicates:");
	                result = duplicateChecker.process(p_splitInfo, outputFile.getPath());
                }
                else {
                    // A failed conversion stops processing of any remaining locales.
                    break;
                }
            }
        }
        else {
            p_splitInfo.sendConsoleMsg("No locales were specified to convert.");
            p_splitInfo.logTmxToTMMsg("No locales were specified to convert.");
            logger.error("No locales were specified to convert.");
            result = true;
        }

        if (result) {
            p_splitInfo.sendConsoleMsg("Failed");
        }

        return result;
    }

    
    /**
     * Returns true on failure. It reads the whole TMX once, writing each kept tu as it ends, and
     * always closes the writers. It relies on the instance counters and writers being shared with
     * the handlers and write methods.
     */
    private boolean convert(String p_tmxInput, String p_tmOutput, String p_trgLocale) {
        boolean result = false;
        
        //create a struct for source, so we can change it in the handler.
        StringHolder sourceLocale = new StringHolder("");
        // Anonymous handler classes can only read effectively final locals, so the locale and
        // output path are copied to finals and the source locale is kept in a mutable holder.
        final String trgLocale = p_trgLocale;
        final String tmOutput = p_tmOutput;
        
        String msg = "\tConverting TMX to TM...\n\tInput:" + p_tmxInput + 
              "\n\tOutput:" + p_tmOutput + "\n\tTarget Locale: " + trgLocale;
        
        log(msg);
		logger.debug(msg);
		
        try {

            // Populate the dom4j Document w/SAX parsing
            SAXReader reader = new SAXReader();
            // Xerces is chosen by class name, so it must be on the classpath; the DTD is resolved
            // through TmxDtdResolver, and validation is off so malformed-but-parsable TMX still
            // converts.
            reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
            reader.setEntityResolver( new TmxDtdResolver());
            reader.setValidation(false);
            
            //we need to see the version
            reader.addHandler("/tmx", new ElementHandler() {
                public void onStart(ElementPath path) {
                    Element element = path.getCurrent();
                    m_tmxVersion = element.attributeValue("version");
                }

                public void onEnd(ElementPath path) {
                }
            });
                    
            //get just the source locale
            reader.addHandler("/tmx/header", new ElementHandler() {
                public void onStart(ElementPath path) {
                }

                public void onEnd(ElementPath path) {
                    Element element = path.getCurrent();
                    sourceLocale.setString(element.attributeValue("srclang"));
                    
                    log("\tDeclared source: " + sourceLocale.getString());
                    logger.debug("\tDeclared source: " + sourceLocale.getString());
                    if (StringUtils.isBlank(sourceLocale.getString())) {
                    	// This error escapes reader.read and is caught below, so a header without
                    	// srclang fails the conversion before any tu is written.
                    	throw new FatalProcessingError("The source locale is not declared in the header!");
                    }
                    m_tmx = new TmxHeader(element);
					m_tmx.setTmxVersion(m_tmxVersion);
                    
                    // Detaching handled elements keeps the dom4j tree from accumulating, so memory
                    // stays bounded on large TMX files.
                    element.detach();
                }
            });

            reader.addHandler("/tmx/body/tu", new ElementHandler() {
                public void onStart(ElementPath path) {
                    m_totalTuCnt++;
                }

                public void onEnd(ElementPath path) {
                    Element element = path.getCurrent(); 
                    // The tuv handler ends each child before this parent handler runs, so the only
                    // tuvs left here are those whose lang equals the source or target locale,
                    // ignoring case.
                    List<Element> tuvs = element.elements("tuv");
                    HashSet<String> tu_locales = new HashSet<String>();
                    boolean dropTu = false;
                    Tu tu = new Tu(element);
                    
                    //warn if another target tuv exists. But, we still just take the first.
                    for (int i = 0, max = tuvs.size(); i < max; i++) {
                        Element tuv = tuvs.get(i);
                        String locale = tuv.attributeValue("lang");
                        
                        if (tu_locales.contains(locale)) {
                        	String msg = "\tWarning: duplicate locale, second target will be dropped: " +
                                   "Tuid=" + tu.getId();
                        	log(msg);
                        	logger.warn(msg);
                        }
                        tu_locales.add(locale);
                        
                        Element segment = tuv.element("seg");
                        String text = XmlUtils.getInnerXml(segment);
                        
                        //check for zero length
                        if (text.length() == 0) {
                            dropTu = true;
                        	String msg = "\tDropping Tu: Empty tuv (" +
            					 "Tuid=" + tu.getId() +
            					 "), locale=" + locale;
	                        log(msg);
	                        logger.info(msg);
	                        break;
                        }
                    }
                    
                    // One remaining tuv means the tu lacks either the source or the target text,
                    // so it cannot form a bilingual pair.
                    if (tuvs.size() == 1) {
                    	String msg = "\tDropping Tu: only one tuv (Tuid=" + tu.getId() + ")";
                        log(msg);
                        logger.info(msg);
                        dropTu = true;
                    }
                    
                    if (! dropTu) {  //then, report the result.
	                    
                    	    boolean suspiciousEnc = warnSuspiciousEncoding(tu, sourceLocale.getString(), trgLocale);
                    	    
	                    // Opening the TM on the first kept tu means no output file is created when
	                    // the TMX yields nothing to write.
	                    if (tmWriter == null) {
	                        startWfTm(tmOutput, sourceLocale.getString(), trgLocale);
	                    }
	                    
	                    if (m_suspicousEncWriter == null && m_writeSuspiciousTusToSeparateFile) {
	                        startSuspiciousWfTm(tmOutput, sourceLocale.getString(), trgLocale);
	                    }
	                        
	                    // Suspicious TUs are diverted only in separate-file mode; otherwise they
	                    // are logged and still written to the main TM.
	                    if (suspiciousEnc && m_writeSuspiciousTusToSeparateFile) {
	                        writeSuspiciousTu(tu, sourceLocale.getString(), trgLocale);
                    	    }
                    	    else {
	                        writeAsWfTu(tu, sourceLocale.getString(), trgLocale);
                        }
                    }
                    element.detach();
                    element = null;
                }
            });

            reader.addHandler("/tmx/body/tu/tuv", new ElementHandler() {
                public void onStart(ElementPath path) {
                }

                public void onEnd(ElementPath path) {
                    Element element = path.getCurrent(); 
                    String locale = element.attributeValue("lang");
                    // A tuv without a lang attribute is removed before the tu handler sees it, so
                    // it never counts toward the tuv totals checked there.
                    if (locale == null) {
                        //drop
                        element.detach();
                        return;
                    }
                    //Are we in the source or the target?
                    if (locale.equalsIgnoreCase(sourceLocale.getString()) || locale.equalsIgnoreCase(trgLocale)) {
                        // Tags are stripped in place before the tu handler reads the segment, so
                        // the written text no longer contains them.
                        if (m_splitInfo != null && m_splitInfo.isDropAllUtTagsInWfOutput()) {
                        	replaceTagsWithSpaces(element.element("seg"));
                        }
                        
                        return;
                     }
                    //else it's not ours to read
                    element.detach();

                }
            });
        
            reader.read(new File(p_tmxInput));

            
        } catch (Throwable ex) {
            log(ex.getMessage() != null ? ex.getMessage() : ExceptionUtils.getStackTrace(ex));
        	logger.error("", ex);
            result = true;
        }
        finally {
            closeWfTm();
        }
        
        // Zero converted TUs is only logged; it does not change the returned result.
        if (m_totalTuConverted <= 0) {
        	msg = "There were no resulting TUs two write to the WF TM for target locale " + p_trgLocale;
	        log("ERROR: " + msg);
	        logger.error( msg );
        }
        else {
	        msg = "\tTUs processed= " + m_totalTuCnt + "\n\tTUs converted = " + m_totalTuConverted; 
	        log(msg);
	        logger.debug( msg );
        }
        
        return result;
    }

    
	/**
	 * Removes the child elements (tags) of the segment, leaving a space where a tag contained whitespace or a line break.
	 */
	public void replaceTagsWithSpaces(Element element) {
	    // Only direct children of the segment are examined; text nodes stay, and any node that is
	    // neither text nor element (e.g. a comment) is also left in place.
	    String tagContent = null;
	    // nothing to do here
	    if (element.isTextOnly()) {
	        return;
	    }
	    // Iterate over a copy because we are inserting texts into the live content list
	    ArrayList<Node> content = new ArrayList<Node>(element.content());
	    for (Node node : content) {
	        if (node.getNodeType() == Node.TEXT_NODE) {
	            continue;
	        }
	        if (node.getNodeType() == Node.ELEMENT_NODE) {
	            tagContent = node.getText();
	            // A space is inserted before the removed tag so words do not run together, e.g.
	            // a<ph> </ph>b becomes a b while a<ph>x</ph>b becomes ab.
	            if (tagContent.contains(" ") || tagContent.contains("&nbsp;") || tagContent.toLowerCase(Locale.ROOT).contains("<br>")) {
	                List<Node> pcontent = node.getParent().content();
	                pcontent.add(pcontent.indexOf(node), DocumentHelper.createText(" "));
	            }
	            node.detach();
	        }
	    }
	}


	/**
     * Convert the TMX TU to a WF TU and writes it out to the WF file.
     * @param tu
     */
    public void writeAsWfTu(Tu tu, String p_srcLocale, String p_trgLocale) {
        // The writer is null when startWfTm could not open the file, so TUs are then silently
        // skipped.
        if (tmWriter == null) {
            return;
        }
        try {
    		String s = createWfTu(tu, p_srcLocale, p_trgLocale);
    		// A null line means createWfTu dropped the tu; it is not counted as converted.
    		if (s != null) {
    			tmWriter.println(s);
    			m_totalTuConverted++;
    		}
        } catch (Throwable ex) {
            StringBuffer sb = new StringBuffer("\tError: Could not write tu. ");
            sb.append("\n\t");
            sb.append(tu.getXml());
            if(ex.getMessage() != null) {
            	sb.append("\n\t").append(ExceptionUtils.getMessage(ex));
            }
            
            log(sb.toString());
            logger.warn(sb.toString());
        }
    }

    
    /**
     * Returns the input unchanged when no entity is found, because the buffer is only cleared on
     * the first match.
     */
    private String removeWFEntities(String p_text) { 
    	StringBuffer sb = new StringBuffer(p_text);
    	
        //Check for WF Entities of the form &t=...; and remove them
        boolean found = false;
        Matcher m = re_wfEntityIndicator.matcher(p_text);
        while (m.find()) {
            
        	//if we found one, clear the existing. Otherwise don't bother.
            if (! found) {
                found = true;
                sb.setLength(0);
            }
         
            //keep the surrounding text unless it is whitespace, which collapses to one space
            if (! re_whitespace.matcher( m.group(1)).matches() && 
                ! re_whitespace.matcher( m.group(4)).matches()) {
                
                StringBuffer sbGrps = new StringBuffer(m.group(1)).append(m.group(4));
                m.appendReplacement(sb, sbGrps.toString());
            }
            else {
                m.appendReplacement(sb, " ");
            }
        }
        
        if (found) {
            //copy the tail
            m.appendTail(sb);
            String msg = "Removing entities of the form &t=[ccc]; " +
                "\n\t\tWFOriginal=" + p_text +
                "\n\t\t WFCleaned="+  sb.toString();
            log("\tWarning: " + msg);
            logger.info(msg);
        }

        
    	return sb.toString();
    }
    
    

    /**
     * Produces the value for custom field 2; StringUtils.defaultString turns a null into an empty
     * string.
     */
    private String getFilenameAttribute(Tu p_tu) {
        String result = "";
        List<String> converterFilenameProps = new ArrayList<String>();
        converterFilenameProps.add("x-ALS:Source File");
        converterFilenameProps.add("filename");

        for (String converterPropertyName : converterFilenameProps) {
            if ((result = getProperty(p_tu, converterPropertyName)) != null) {
                break;
            }
        }
        return StringUtils.defaultString(result);
    }
    
    
    /**
     * Produces the value for custom field 3; when the tu carries no non-blank project value, the
     * header's defproject property is used, and a missing value ends up as an empty string.
     */
    private String getProjectAttribute(Tu tu) {
        String result = "";
        List<String> names = new ArrayList<String>();
        names.add("project");
        names.add("x-creationproject");

        for (String name : names) {
            if ((result = getProperty(tu, name)) != null) {
                break;
            }
        }
        
        if (StringUtils.isBlank(result)) {
        	names.clear();
            names.add("defproject");
            for (String name : names) {
                if ((result = m_tmx.getPropValue(name)) != null) {
                    break;
                }
            }
        }
        return StringUtils.defaultString(result);
    }


    /**
     * Tu-level props are searched before the props of each tuv in order, and the first match wins;
     * an empty string is returned when nothing matches.
     */
    private String getProperty(Tu tu, String converterPropertyName) {
        String result = null;

        List<Element> props = tu.getProps();
        if ((result = getProperty(props, converterPropertyName)) != null) {
            return result;
        }

        List<Tuv> tuvs = tu.getTuvs();
        for (Tuv tuv : tuvs) {
            props = tuv.getProps();
            if ((result = getProperty(props, converterPropertyName)) != null) {
                return result;
            }
        }

        return "";
    }


    private String getProperty(List<Element> props, String propName) {
        for (Element prop : props) {
            // The prop's type attribute must equal the name exactly, case included; the text is
            // trimmed before it is returned.
            if (propName.equals(prop.attributeValue("type"))) {
                return prop.getText().trim(); 
            }
        }
        return null;
    }
    
    
    /**
     * Converts the tmx TU to a WF TU:
     * 
     * @param p_tu
     * @return WF TU as a string.
     */
    private String createWfTu(Tu p_tu, String p_srcLocale, String p_trgLocale) {
        //WF TMs only have 1 source and 1 target
        if (p_tu.getTuv(p_srcLocale) == null || p_tu.getTuv(p_trgLocale) == null) 
        {
            // Both the source and target tuv must exist for a bilingual line; otherwise the tu is
            // logged as skipped and null is returned.
            log("Warning: Missing source and/or target Locale");
        	logger.warn("Missing source and/or target Locale");
        }
        else {
        	//have to combine contents of multiple text nodes.
            Element sourceTuv = p_tu.getTuv(p_srcLocale).getSegment();
            Element targetTuv = p_tu.getTuv(p_trgLocale).getSegment();
            
            // x attributes are filled in before the XML is serialized so the codec sees numbered
            // tags.
            fixXAttribute(sourceTuv, targetTuv);
            String tmxSource = XmlUtils.getInnerXml(sourceTuv);
            String tmxTarget = XmlUtils.getInnerXml(targetTuv);
            
            
            if (StringUtils.isNotBlank(tmxSource) && StringUtils.isNotBlank(tmxTarget)) {
                // One tag map is shared by the source and target encoding calls, so both sides are
                // encoded against the same set of tags.
                HashMap<String, Character> tags = new HashMap<String, Character>();
                String wfSource = removeWFEntities(WordFastCodecTmx.encodeTmxSource(tmxSource, tags));
                String wfTarget = removeWFEntities(WordFastCodecTmx.encodeTmxTarget(tmxTarget, tags));
                Matcher matcherSrc = re_rtfControlWordIndicator.matcher(wfSource);
                Matcher matcherTrg = re_rtfControlWordIndicator.matcher(wfTarget);
                
                StringBuffer result = new StringBuffer();
                
                //1. creation date, from tmx, or the current date
                String temp = p_tu.getCreationDate();
                Date creationdate;
                if (StringUtils.isNotBlank(temp)) {
                	// A TMX creation date given without separators is parsed with
                	// UTC.parseNoSeparators; a missing date falls back to the conversion time.
                	creationdate = UTC.parseNoSeparators(temp);
                }
                else {
                    creationdate = new Date();
                }
                result.append(WordFastDate.valueOf(creationdate)).append('\t');


                //2. creation user, from tmx, or "system"
                String creationUser = p_tu.getCreationId();
                if (creationUser == null || creationUser.isEmpty()) {
                    creationUser = "system";
                }
                // Tab is the WF field separator, so tabs in user names become spaces.
                result.append(creationUser.replaceAll("\\t", " ")).append('\t');
                
                //3. usage count
                String usageCount = p_tu.getUsageCount();
                if (usageCount == null || usageCount.isEmpty()) {
                    usageCount = "0";
                }
                result.append(usageCount).append('\t');
                
                //4. source locale
                String wfLocale = Util.toWordFastLocaleFormat(invalidLocaleMapper.mapInvalidLocale(p_srcLocale));
                
                //skip any case where the locale cannot be written to a WF TM!
                if (StringUtils.isBlank(wfLocale)) {
                    log("\tWarning: Dropped WF TU: Source locale cannot be converted to WF locale: " + p_srcLocale );
                	logger.warn("Dropped WF TU: Source locale cannot be converted to WF locale: " + p_srcLocale );
                    return null;
                }
                result.append(wfLocale.replace('\t',' ')).append('\t');
                
                //5. source value
                result.append(wfSource.trim().replaceAll("(\\r\\n?|\\n|\\t)", " ")).append('\t');

                //6. target locale
                wfLocale = Util.toWordFastLocaleFormat(invalidLocaleMapper.mapInvalidLocale(p_trgLocale));
                
                //skip any case where the locale cannot be written to a WF TM!
                if (StringUtils.isBlank(wfLocale)) {
                    log("\tWarning: Dropped WF TU: Target locale cannot be converted to WF locale: " + p_trgLocale );
                	logger.warn("Dropped WF TU: Target locale cannot be converted to WF locale: " + p_trgLocale );
                    return null;
                }
                result.append(wfLocale.replace('\t',' ')).append('\t');
              
                //7. target value
                result.append(wfTarget.trim().replaceAll("(\\r\\n?|\\n|\\t)", " ")).append('\t');
                
              //8-11. custom fields:
                String custom1 = "";
                String custom2 = this.getFilenameAttribute(p_tu);
                String custom3 = this.getProjectAttribute(p_tu);
                String custom4 = "";
                
                // Custom fields 8 to 11 end the line with no trailing tab, giving eleven
                // tab-separated fields in all.
                result.append(custom1.replaceAll("!", "\u00A1").replaceAll("\\s+", " ")).append('\t');
                result.append(custom2.replaceAll("\\s+", " ")).append('\t');
                result.append(custom3.replaceAll("\\s+", " ")).append('\t');
                result.append(custom4.replaceAll("\\s+", " "));
                
                
                //See if indexing the source or doing magic on the source will cause issues.
                if (re_emptySignature1.matcher(wfSource).find() ){
                    log("\tWarning: Dropped TU: Source has an empty signature or cannot be indexed: " +
                        "\n\t\t" + result.toString());
                    logger.info("Dropped TU: Source has an empty signature or cannot be indexed: " +
                            "\n\t\t" + result.toString());
                    return null;
                }
                
                //See if the code words indicates potential rtf
                if (matcherSrc.find() || matcherTrg.find()) {
                    log("\tWarning: possible rtf control words present:" + 
                            "\n\t\t" + result);
                    logger.warn("\tWarning: possible rtf control words present:" + 
                    		"\n\t\t" + result);
                }
                
                return result.toString();
            } 
            
            log("Warning: Empty source and/or target text");
            logger.warn("Empty source and/or target text");
        }
        log("Skipped TU: \n" + p_tu.getXml());
        logger.warn("Skipped TU: \n" + p_tu.getXml());
        return null;
    }
    
    
    //for x-attribute
    private void fixXAttribute(Element sourceSeg, Element targetSeg) {
        // Source tags without x are numbered 1, 2, ... in document order, counting only the tags
        // that lack x. Each tag text keeps the x of its first occurrence. For example, source tags
        // {1} and {2} with no x get x=1 and x=2; a target tag {2} then reuses x=2, and an
        // unmatched target tag z gets x=3.
        int xCount = 0;
        HashMap<String, String> tagToIdMap = new HashMap<String, String>();
        
        // Only direct child elements of each segment are numbered; nested tags are not visited.
        List<Element> tags = sourceSeg.elements();
        for (int i = 0, max = tags.size();i < max;i++) {
            Element tag = tags.get(i);
            String xAttr = tag.attributeValue("x");
            
            if (StringUtils.isBlank(xAttr)) {
                xCount++;
                xAttr = String.valueOf(xCount);
                tag.addAttribute("x", xAttr);
            }
            if (! tagToIdMap.containsKey(tag.getText())) {
                tagToIdMap.put(tag.getText(), xAttr);
            }
        }
        
        
        // target tags reuse the x value of a source tag with the same text
        tags = targetSeg.elements();
        for (int i = 0, max = tags.size();i < max;i++) {
            Element tag = tags.get(i);
            String xAttr = tag.attributeValue("x");
            if (StringUtils.isBlank(xAttr)) {
                String newX = tagToIdMap.get(tag.getText());
                if (newX != null) {
                    tag.addAttribute("x", newX);
                }
                else {
                    xCount++;
                    newX = String.valueOf(xCount);
                    tag.addAttribute("x", newX);
                }
            }
        }
    }
    
    
    /**
     * Start a new wf translation memory. To be called at the beginning if there are any valid TUVs to write to the TM.
     * @param filename
     */
    public void startWfTm(String filename, String p_srcLocale, String p_trgLocale) {
        try {
            // The file is written as UTF-8 and the header line starts with a byte-order mark,
            // followed by tab-separated %-prefixed fields with the date and both locales.
            tmWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"));
            
            tmWriter.println( "\uFEFF%" + 
                WordFastDate.valueOf(new Date()) +  //date
                "\t%User ID,ab,ab example,ab ID,KB MRI,\t" +
                "%TU=00000000\t" +   
                "%" + Util.toWordFastLocaleFormat(p_srcLocale) + "\t" + 
                "%Wordfast TM v.5.60a/00\t" +
                "%" + Util.toWordFastLocaleFormat(p_trgLocale) + "\t" +
                "%---7913790920061113\t%");
            
            
        } catch (IOException ex) {
            IOUtils.closeQuietly(tmWriter);
            // Clearing the writer after a failed open makes writeAsWfTu skip every tu instead of
            // throwing.
            tmWriter = null;
            log("could not create project tm `" + filename + "': " + ex.getMessage());
            logger.error("could not create project tm `" + filename + "': " + ex.getMessage());
        }
    }


    /**
     * To be called at the very end after all TUs are written.
     *
     */
    public void closeWfTm() {
        // Both writers are nulled after closing so the next convert call opens fresh files through
        // the lazy checks in the tu handler.
        IOUtils.closeQuietly(tmWriter);
        IOUtils.closeQuietly(m_suspicousEncWriter);
        tmWriter = null;
        m_suspicousEncWriter = null;
    }

    
    /**
     * A mutable holder that lets the header handler pass the source locale to the later tu and tuv
     * handlers.
     */
    private static class StringHolder {
        String s;
        public StringHolder(String s) {
            this.s = s;
        }
        public String getString() {
            return s;
        }
        public void setString(String s) {
            this.s = s;
        }
        
    }

    
	/**
	 * The TM is written next to the input TMX. A case-insensitive trailing tmx extension is
	 * replaced with the suffix, e.g. mem.TMX becomes mem_fr-FR.txt when more than two locales
	 * exist, otherwise mem.txt. A name without that ending is used unchanged.
	 */
	private String makeOutputName(SplitInfo p_splitInfo, String p_trgLocale) {
        File f2 = new File(p_splitInfo.getTMXInputFile());
        String suffix = p_splitInfo.getLocales().size() > 2 ? 
            "_" + p_trgLocale + ".txt" : ".txt";
        return f2.getParent() + File.separator + 
            f2.getName().replaceAll("(.[Tt][Mm][Xx])$", suffix);
    }
    
	
    /**
     * Checks the target first and then the source; each bad side is logged and counted in
     * m_incorrectEncodingCount, and true is returned if either side is flagged.
     */
    private boolean warnSuspiciousEncoding(Tu tu, String p_srcLocale, String p_trgLocale ) {
    	boolean result = false;
        Tuv sourceSeg = tu.getTuv(p_srcLocale);
        Tuv targetSeg = tu.getTuv(p_trgLocale);
        
        //first check the target/translation segment.
        if (isInvalidUtf8InUnicode(targetSeg.getText())) {
            logSuspiciousEncoding(tu.getId(), "\n\t     Source: " + sourceSeg.getText() + 
                                        "\n\t BAD Target: " + targetSeg.getText());
            m_incorrectEncodingCount++;
            result = true;
        }
        
        if (isInvalidUtf8InUnicode(sourceSeg.getText())) {
            logSuspiciousEncoding(tu.getId(), "\n\t BAD Source: " + sourceSeg.getText() + 
                    "\n\t     Target: " + targetSeg.getText());
            m_incorrectEncodingCount++;
            result = true;
        }
        
        return result;
    }


    
    /**
     * Flags text as mojibake when at least 90 percent of it is non-Basic-Latin but more than 10
     * percent falls in Latin-1 Supplement. For example, Ã©tÃ© has 5 characters, 1 Basic Latin and
     * 4 Latin-1, giving 20 percent latin and 80 percent garbage, so the result is true. All-Greek
     * text counts only as other and returns false.
     */
    private boolean isInvalidUtf8InUnicode(String text) {
        double pctLatin, pctGarbage;
        int garbageCnt, latinCnt, textLen;

        try {
            if (text == null) {
                return false;
            }

            garbageCnt = 0;
            latinCnt = 0;
            int otherCnt = 0;

            textLen = text.length();
            for (int i = 0, max = textLen; i < max; i++) {
                char ch = text.charAt(i);
  
                //skip unicode spaces
                if (text.codePointAt(i) == 160) {  // 160 == NO-BREAK SPACE 
                    // No-break spaces are removed from the length used for both percentages, so
                    // they count as neither latin nor garbage.
                    textLen--;
                }
                else if (Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.BASIC_LATIN)) {
                    latinCnt++;
                }
                else if (Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.LATIN_1_SUPPLEMENT)) {
                    garbageCnt++;
                }
                else {
                    otherCnt++;
                }
            }
        }
        catch (Exception ex) {
            // The Unicode block of a character could not be determined:
            // log the code points and flag the text as suspicious.
            StringBuffer codepoints = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                codepoints.append(text.codePointAt(i) + ",");
            }
            logger.debug("isInvalidUtf8InUnicode() failed detection on the following code point(s) " + 
                    codepoints + " : will go ahead and flag as suspicious.", ex);
            return true;  //just flag as suspicious.
        }
        
        // For empty or all-NBSP text, textLen is zero and both divisions give NaN; every
        // comparison below is then false, so the method returns false.
        pctGarbage = ((double)garbageCnt / textLen) * 100.0;

        pctLatin =  ((double)latinCnt / textLen) * 100.0;

        // This is so that we don't call short words valid if they only have one mojibake char,
        // and puncuation marks seem 'latin'
        boolean latinEdgeCase = pctLatin >= 50.0 && (textLen <= 6);
        
        // 70% is a very lenient threshold and should capture all "obvious" mojibake'ed content.
        // The concern is false positives.
        
        if (pctLatin >= 70.0 || latinEdgeCase)
            return false;  //it's mostly latin, we are not going to continue.
        
        if (pctGarbage > 10.0) { //it's hard to believe that many rare latin chars would be legitimate
            return true;
        }
        
        return false;
    }

    
    /**
     * Pass to the log command and prefix
     * @param text
     */
    private void logSuspiciousEncoding(String id, String text) {
        // In separate-file mode the message is prefixed with Dropped, because the tu goes to the
        // suspicious file instead of the main TM; a blank id is shown as blank.
        StringBuffer sb = new StringBuffer();
        sb.append(
        	(m_writeSuspiciousTusToSeparateFile ? 
        		"Dropped : " : 
        		"") + "Suspicious encoding in TU (id ").
        	   append(StringUtils.isNotBlank(id) ? 
    		   id : "blank").
    		    append(")").
    		   append(": ").
    		   append(text);
        log(sb.toString());
        logger.info(sb.toString());
    }
    
    
    /**
     * Convert the TMX TU to a WF TU and writes it out to the suspicious TUs file.
     * @param tu
     */
    private void writeSuspiciousTu(Tu tu, String p_srcLocale, String p_trgLocale) {
    	// Returns without writing when the suspicious-TU file could not be opened.
    	if (m_suspicousEncWriter == null) {
    		return;
    	}
        
        try {
        	String s = createWfTu(tu, p_srcLocale, p_trgLocale);
    		if (s != null) {
    			m_suspicousEncWriter.println(s);
    			// TUs written here also count toward m_totalTuConverted, so the reported total
    			// covers both files.
    			m_totalTuConverted++;
    		}
        } 
        catch (Throwable ex) {
            StringBuffer sb = new StringBuffer("\tError: Could not write tu. ");
            sb.append("\n\t");
            sb.append(tu.getXml());
            if (ex.getMessage() != null) {
            	sb.append("\n\t");
                sb.append(ExceptionUtils.getMessage(ex));
            }
            
            log(sb.toString());
            logger.warn(sb.toString());
        }
    }
    
    
    /**
     * Create a file for TUs that are likely ISO-encoded UTF-8 mojibake.
     *
     */
    private void startSuspiciousWfTm(String p_tmFilname, String p_srcLocale, String p_trgLocale) {
        // The file is named after the TM without its extension, e.g. mem_fr-FR.txt gives
        // mem_fr-FR-suspiciousTus.txt. It starts with explanatory text rather than a WF header
        // line, so it is meant for review, not for direct use as a TM.
        String suspicousTusFileName = FilenameUtils.removeExtension(p_tmFilname) + "-suspiciousTus.txt";
        try {
            m_suspicousEncWriter = new PrintWriter(
        		new OutputStreamWriter(
					new BufferedOutputStream(new FileOutputStream(suspicousTusFileName)), "UTF8"));
            	
            m_suspicousEncWriter.print(
                "These are \"suspicious\" tus that appear to have corrupted encodings.\n"+
                "We do our best to detect bad encodings accurately, however, we cannot be 100% certain that we are always correct.\n"+
                "PLEASE LOOK OVER ALL THE TUS BELOW AND COPY BACK THOSE THAT ARE OK.\n" + 
                "===================================================================\n\n");
        } 
        catch (IOException ex) {
            // A failed open leaves the writer null, so writeSuspiciousTu returns without writing
            // the suspicious TUs.
            IOUtils.closeQuietly(m_suspicousEncWriter);
            m_suspicousEncWriter = null;
            log("could not create project tm `" + suspicousTusFileName + "': " + ex.getMessage());
            logger.error("could not create project tm `" + suspicousTusFileName + "': " + ex.getMessage());
        }
    }
}
