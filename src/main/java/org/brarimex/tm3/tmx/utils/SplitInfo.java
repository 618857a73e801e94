package org.brarimex.tm3.tmx.utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.foundation3.core.progress.LogfileWriterListener;
import org.brarimex.tm3.tmx.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents classic SplitInfo functionality; remembering
 * and reporting processing statuses and additional properties.
 * It also has helper functions.
 *
 */
public class SplitInfo extends PropertiesConfiguration
{
    static Logger logger = LoggerFactory.getLogger(SplitInfo.class) ;;
    
    public static final String VERSION = Version.getVersion();
 
    public static final String APP_TITLE = "TmxSplitAll - TMX Repair & Conversion Tool";
    
    public static final String CONFIG_FNAME = "SplitAll.properties";
    
    private static final String LOG_ANALYSIS_FNAME = "Analysis.txt";
    
    //Settable and retrievable properties need to have keys defined as below.
    public static final String KEY_TMX_INPUT = "TMX.input";
    public static final String KEY_TMX_INPUT_CLEANED = "TMX.input.cleaned";
    public static final String KEY_TMX_DECLARED_SOURCE = "TMX.input.declaredSource";
    public static final String KEY_TMX_LOCALE_IDS = "TMX.input.locales";
    public static final String KEY_DROP_ALL_UT_TAG = "WF.output.droptag.ut";
    
    
    
    /**
     * These parts build keys of the form "<locale><part><number>", for example "de-DE.fixed.1", or
     * "<locale>.MERGE.output".
     */
    public static final String KEYPART_TMX_LEVEL1 = ".text-only.";
    public static final String KEYPART_TMX_LEVEL2 = ".tags.";
    public static final String KEYPART_TMX_FIXED = ".fixed.";
    public static final String KEYPART_MERGE_OUTPUT = ".MERGE.output";
    public static final String KEYPART_TM_OUTPUT = ".TM.output";
    
    public static final int TMX_LEVEL_ALL = 0;
    public static final int TMX_LEVEL_1 = 1;
    public static final int TMX_LEVEL_2 = 2;
    
    public static final String OUTPUT_ROOT_SUFFIX = "-SPLITALL";
    
    //==========================================================================
    
    private ArrayList<String> m_generalStartMessages = new ArrayList<String>();
	private ArrayList<String> m_analysisMessages = new ArrayList<String>();    
	private ArrayList<String> m_splitMessages = new ArrayList<String>();
    private ArrayList<String> m_fixMessages = new ArrayList<String>();
    private ArrayList<String> m_mergeMessages = new ArrayList<String>();
    private ArrayList<String> m_tmxToTmMessages = new ArrayList<String>();
    
    private HashSet<String> m_localesToProcess = new HashSet<String>();
    
    //Process-related settings.
    private LogfileWriterListener m_listener = null;
    private boolean m_aborted = false;
    private int    m_processExitCode = 0;
    private boolean m_doAllLocales = false;
    /**
     * These defaults match setTmxMergeLevelAll.
     */
    private int    m_tmx_merge_level = SplitInfo.TMX_LEVEL_ALL;
    private String m_outputFnameSuffix = "TagLevel1&2";
    private boolean m_overwrite = false;
    private boolean m_wf_output = false;
    private boolean m_writeInvalidTusToSeparateFiles = false;
    private String m_textToTagConfig = null;
    
    private boolean m_removeOutputDirs = true;
    
    private boolean m_silent = false;
    
    private String m_cmdLineLocalesToProcess = null;
    
    private boolean m_mergeFromFixedFiles = false;
    
	private boolean m_verbose = false;
    
	
	//WF
	private boolean m_interimProcessIsLevelOneNoTags = true;
	private String m_interimProcessLocale = "";
	private Hashtable<String,String> m_interimProcessOutput = new Hashtable<String,String> ();
	private CreationToolsCounter creationToolsCounter;
    
    /**
     * Constructor - Will use path to tmx passed in.
     */
    public SplitInfo(File p_tmxInput)
    {
        // The output directory becomes the base path, so SplitAll.properties lives inside it. It
        // is created once the input has been accepted.
        File base = new File(makeOutputDirName(p_tmxInput.getAbsoluteFile()));
        
        super.setBasePath(base.getAbsolutePath());
        super.setFileName(CONFIG_FNAME);
        
        setTMXInputFile(p_tmxInput);
        base.mkdirs();
        
        // Let's set the default values from the configuration
        PropertiesConfiguration config = new PropertiesConfiguration();
        InputStream stream = getClass().getClassLoader().getResourceAsStream("properties/tmx/tmxprocessor.properties");
        try {
			// A load failure aborts construction with an unchecked exception.
			config.load(stream);
		} catch (ConfigurationException ex) {
			 throw new RuntimeException( ex );		
		} finally {
			IOUtils.closeQuietly(stream);
		}
        
    }
    
    /**
     * Default Constructor
     */
    public SplitInfo()
    {
        // Only the file name is set here; myLoad or setTMXInputFile provides the base path.
        super.setFileName(CONFIG_FNAME);
        
        // Let's set the default values from the configuration
        PropertiesConfiguration config = new PropertiesConfiguration();
        InputStream stream = getClass().getClassLoader().getResourceAsStream("properties/tmx/tmxprocessor.properties");
        try {
			config.load(stream);
		} catch (ConfigurationException ex) {
			 throw new RuntimeException( ex );		
		} finally {
			IOUtils.closeQuietly(stream);
		}
    }

    /**
     * Loads the properties from the given file; it must contain the TMX input key.
     * @param p_splitInfoFname
     */
    public void myLoad(String p_splitInfoFname)
    {
        try 
        { 
            File config = new File(p_splitInfoFname);
            
            // Splitting the path into base path and name makes later save() calls write back to
            // this same file.
            super.setBasePath(config.getParent());
            super.setFileName(config.getName());
            
            super.load();
            
            String p = getString(KEY_TMX_INPUT);
            
            // A missing or empty input key is fatal. This error is not caught below and reaches
            // the caller unchanged.
            if (p == null || p.isEmpty())
            {
                FatalProcessingError fp = new FatalProcessingError("Invalid properties file: `TMX.input' not found.");
                System.err.println(fp.getMessage());
                throw fp;
            }
           
        }
        catch (ConfigurationException ex) 
        {
            StringBuffer sb = new StringBuffer();
            // The exception message is used when there is one, otherwise the stack trace, followed
            // by the file name.
            sb.append((ex.getMessage() != null ? ex.getMessage() : ExceptionUtils.getStackTrace(ex)));
            sb.append("\n");
            sb.append(p_splitInfoFname);
            sendConsoleMsg(sb.toString());
            logAnalysisMsg(sb.toString());
            throw new FatalProcessingError(ex);
        }
        
    }
    
    /**
     * 
     * @param p_tmxInput
     */
    public void setTMXInputFile(File p_tmxInput)
    {
        try
        {
            // The base path is switched before the checks below, so it stays changed even when the
            // input is then rejected.
            super.setBasePath(makeOutputDirName(p_tmxInput));
            
            // Any input path containing the output suffix in any case is rejected, for example
            // "/x/Data-SplitAll/a.tmx". This keeps a previous run's output tree from being taken
            // as input.
            if(p_tmxInput.getAbsolutePath().toLowerCase().contains(OUTPUT_ROOT_SUFFIX.toLowerCase()))
            {
            	throw new FatalProcessingError("Invalid input path : " + p_tmxInput.getAbsolutePath());
            }
            
            if (! p_tmxInput.exists() )
            {
                throw new FatalProcessingError("File not found : " + p_tmxInput.getAbsolutePath());
            }

            // This is in memory only; it reaches the properties file with the next save() made by
            // another setter.
            super.setProperty(KEY_TMX_INPUT, escapeForConfigurationList(p_tmxInput.getAbsolutePath()));
        }
        catch (Exception ex)
        {
            // This catch also wraps the FatalProcessingError thrown above, so callers always see
            // "Cannot set property" with the real reason as the cause.
            throw new FatalProcessingError("Cannot set property [" + KEY_TMX_INPUT + "]", ex);
        }
    }
    
    public String getTMXInputFile()
    {
        return super.getString(KEY_TMX_INPUT);
    }
    
    /**
     * Builds the path of the cleaned working copy of the input TMX inside
     * the output dir.
     */
    public String makeTMXInputTEMPPath()
    {
        File input =  new File(getTMXInputFile());
        
        String base = getBasePath();
        String fname = input.getName();
        String extension = FilenameUtils.getExtension(input.getAbsolutePath());

        // The input name keeps its extension, so "/d/file.tmx" with base "/d/file-SPLITALL"
        // becomes "/d/file-SPLITALL/file.tmx-Cleaned.tmx".
        File inputWorkFile = new File(base,fname +"-Cleaned." + extension);
        
        return inputWorkFile.getAbsolutePath(); 
    }
    
    /**
     * 
     * @param p_tmxWorkFile
     */
    public void setTMXInputWorkFile(File p_tmxWorkFile) 
    {
        try
        {
            super.setProperty(KEY_TMX_INPUT_CLEANED, escapeForConfigurationList(p_tmxWorkFile.getAbsolutePath()));
        }
        catch (Exception ex)
        {
            throw new FatalProcessingError("Cannot set property [" + KEY_TMX_INPUT_CLEANED + "]", ex);
        }
    }
    
    public String getTMXInputWorkFile()
    {
        return super.getString(KEY_TMX_INPUT_CLEANED);
    }
    
    public File getTMXInputFileAsFile()
    {
        return new File(super.getString(KEY_TMX_INPUT));
    }
    
    public String getTMXInputPath()
    {
    	File f = new File(super.getString(KEY_TMX_INPUT));
    	// This returns null when the stored path has no parent directory.
    	return f.getParent();
    }
    
    public String getCurOutputDirName()
    {
        return makeOutputDirName(null);
    }
    
    /**
     * Output dir name for the given file, or for the current TMX input if null.
     * @param p_path
     * @return
     */
    public String makeOutputDirName(File p_path)
    {
        if (p_path == null)
        {
            File f = new File(super.getString(KEY_TMX_INPUT));
            // This branch reads the stored input path, so KEY_TMX_INPUT must already be set.
            return FilenameUtils.removeExtension(f.getAbsolutePath()) + OUTPUT_ROOT_SUFFIX; 
        }
        else
        {
            String parent = ((p_path.getParent() == null) ? "." : p_path.getParent());
            // For "/data/in/file.tmx" this gives "/data/in/file-SPLITALL". A bare name with no
            // parent, such as "file.tmx", gives "./file-SPLITALL".
            return parent + File.separator + FilenameUtils.removeExtension(p_path.getName()) + OUTPUT_ROOT_SUFFIX;    
        }
    }
    
    public void setRemoveOuputDirs(boolean p_enable)
    {
    	m_removeOutputDirs = p_enable;
    }
    
    public boolean isRemoveOuputDirs()
    {
    	return m_removeOutputDirs;
    }
    
    
    /**
     * 
     * @param p_declaredSource
     */
    public void setDeclaredSource(String p_declaredSource)
    {
        try
        {
            super.setProperty(KEY_TMX_DECLARED_SOURCE, p_declaredSource);
            // It is saved at once, so the properties file on disk holds the declared source.
            super.save();
        }
        catch (Exception ex)
        {
            throw new FatalProcessingError(ex);
        }
    }
    
    public String getDeclaredSource()
    {
        return super.getString(KEY_TMX_DECLARED_SOURCE);
    }
    
    /**
     * 
     * @param p_locales
     */
    public void setLocales(HashSet<String> p_locales)
    {
        try
        {
            // The set is stored as a list property, and getStringArray reads each element back
            // separately.
            super.setProperty(KEY_TMX_LOCALE_IDS, p_locales);
            super.save();
        }
        catch (Exception ex)
        {
            throw new FatalProcessingError(ex);
        }
    }

    public void setAborted()
    {
    	m_aborted = true;
    }
    
    public boolean isAborted()
    {
    	return m_aborted;
    }
    
    public void setVerbose(boolean p_enable)
    {
    	m_verbose = p_enable;
    }
    
    public boolean isVerbose()
    {
    	return m_verbose;
    }
    
    public void setWFTMOutput(boolean p_enable)
    {
    	m_wf_output = p_enable;
    }
    
    public boolean isWFTMOutput()
    {
    	return m_wf_output;
    }
    
    public void setOverwrite(boolean p_enable)
    {
    	m_overwrite = p_enable;
    }
    
    public boolean isOverwrite()
    {
    	return m_overwrite;
    }
    
    public void setCmdLineLocales(String p_cmdLineLocaleString)
    {
        m_cmdLineLocalesToProcess = p_cmdLineLocaleString;
    }

    public void setWriteInvalidTusToSeparateFiles(boolean enabled)
    {
        m_writeInvalidTusToSeparateFiles = enabled;
    }
    
    public void setTextToTagConfig(String path)
    {
    	m_textToTagConfig = path;
    }
    
    public String getTextToTagConfig()
    {
    	return m_textToTagConfig;
    }
    
    public boolean isWriteInvalidTusToSeparateFiles()
    {
        return m_writeInvalidTusToSeparateFiles;
    }
    
    public void setDoAllLocales()
    {
    	m_doAllLocales = true;
    }
    
    public boolean isDoAllLocales()
    {
    	return m_doAllLocales;
    }
    
    public void setCreationToolsCounter(CreationToolsCounter creationToolsCounter)
    {
    	this.creationToolsCounter = creationToolsCounter;
    }
    
    public CreationToolsCounter getCreateCreationToolsCounter()
    {
    	return creationToolsCounter;
    }
    
    public void setMainListener(LogfileWriterListener p_listener)
    {
    	m_listener = p_listener;
    }
    
    public LogfileWriterListener getMainListener()
    {
    	return m_listener;
    }
    
    /** 
     * Set criteria for TMX to TM output.
     */
    public void setTmxMergeLevelAll()
    {
    	m_tmx_merge_level = SplitInfo.TMX_LEVEL_ALL;
    	m_outputFnameSuffix = "TagLevel1&2";
    }
   
    public void setTmxMergeLevel1Only()
    {
    	m_tmx_merge_level = SplitInfo.TMX_LEVEL_1;
    	m_outputFnameSuffix = "TagLevelOne";
    }
    
    public void setTmxMergeLevel2Only()
    {
    	m_tmx_merge_level = SplitInfo.TMX_LEVEL_2;
    	m_outputFnameSuffix = "TagLevelTwo";
    }
    
    public int getTmxMergeLevel()
    {
    	return m_tmx_merge_level;
    }
    
    public String getOutputFnameSuffix()
    {
    	return m_outputFnameSuffix;
    }
    
    public HashSet<String> getLocales()
    {

    	HashSet<String> h = new HashSet<String>();
    	// A missing key gives an empty array, so the result is then an empty set.
    	String[] locales = super.getStringArray(KEY_TMX_LOCALE_IDS);
    	for(int i=0; i < locales.length; i++)
    	{
    		h.add(locales[i]);
    	}
    	
    	return h;
    }
    
    /**
     * All locales except the declared source.
     * @return
     */
    public HashSet<String> getTargetLocales()
    {

    	HashSet<String> h = new HashSet<String>();

    	
    	String declaredSource = super.getString(KEY_TMX_DECLARED_SOURCE);
    	
    	String[] locales = super.getStringArray(KEY_TMX_LOCALE_IDS);
    	for(int i=0; i < locales.length; i++)
    	{
    		// The match ignores case, so a declared "en-us" also drops "EN-US". setDeclaredSource
    		// must have stored a value before this is called.
    		if(! (declaredSource.equalsIgnoreCase(locales[i])))
    			h.add(locales[i]);
    	}
    	
    	return h;
    	
    }
    
    /**
     * 
     * @param p_fromPath
     * @param p_toPath
     */
    public void copyFile(String p_fromPath, String p_toPath)
    {
    	try 
    	{
			FileUtils.copyFile(new File(p_fromPath),new  File(p_toPath));
		} 
    	catch (IOException ex) 
    	{
    		StringBuffer sb = new StringBuffer();
    	    sb.append("Unable to copy file.");
    	    sb.append("\nFrom:");
    	    sb.append(p_fromPath);
    	    sb.append("\nTo:");
    	    sb.append(p_toPath);
    	    
    	    System.err.println(sb.toString());
    	    throw new FatalProcessingError(ex);
		}
    }
    
    //=======================================================================================
    // Message Log Methods
    //=======================================================================================

    /**
     * Prints the message to the console.
     * @param p_msg
     */
    public void sendConsoleMsg(String p_msg)
    {
    	System.out.println(p_msg);
    }
    
    /**
     * Prints the message to the console with a hint to see the logs.
     * @param p_msg
     */
    public void sendConsoleMsgSeeLogs(String p_msg)
    {
    	System.out.println(new StringBuffer(p_msg).append(" See log(s)...").toString());
    }
    
    /**
     * Prints the friendly message and the exception message to the console.
     * @param p_friendlyMsg
     * @param ex
     */
    public void sendConsoleMsg(String p_friendlyMsg, Throwable ex)
    {
    	System.out.println((p_friendlyMsg != null ? p_friendlyMsg : "") + "\n" + (ex != null ? ex.getMessage() : "sendConsoleMsg null"));
    }
    
    /**
     * Sends the message to the listener, prefixed for level 1.
     * @param p_msg
     * @param p_level
     */
    public void speakIndent(String p_msg, int p_level)
    {
    	switch(p_level)
    	{
	    	// Only level 1 gets a prefix; every other level passes through unchanged.
	    	case 1: p_msg = new StringBuffer("\t").append(p_msg).toString(); 
    	}
    	
    	try {
			// Without a listener the message is dropped. Listener I/O errors go to stderr and are
			// not rethrown.
			if(m_listener != null)
				m_listener.listen(0, 0, p_msg);
		} 
    	catch (IOException ex) 
    	{
			System.err.println(ex);
		}
    }
    
    /**
     * Sends the message to the listener, if one is set.
     * @param p_msg
     */
    public void speak(String p_msg)
    {
    	try {
			if(m_listener != null)
				m_listener.listen(0, 0, p_msg);
		} 
    	catch (IOException ex) 
    	{
			System.err.println(ex);
		}
    }
    
    /**
     * Sends the message to the listener.
     * @param p_msg
     */
    public void logGeneralStartMsg(String p_msg)
    {
        speak(p_msg);
    }
    
    /**
     * Adds the message to the analysis cache and sends it to the listener.
     * @param p_msg
     */
    public void logAnalysisMsg(String p_msg)
    {
		// Only this cache is written by writeAnalyisLogAsText.
		m_analysisMessages.add(p_msg);
        speak(p_msg);
    }
    
    /**
     * Combines friendly msg with some standard msg info (e.g. stack) and
     * sends it to the listener.
     * @param p_friendlyMsg
     * @param ex
     */
    public void logAnalysisMsg(String p_friendlyMsg, Throwable ex)
    {
    	// Unlike the one-argument form, this message is not cached, so it never appears in
    	// Analysis.txt.
    	speak(makeMsg(p_friendlyMsg, ex));
    }
    
    /**
     * Sends the message to the listener in verbose mode only.
     * @param p_msg
     */
    public void logSplitMsg(String p_msg)
    {
    	// Split messages are shown in verbose mode only, while the critical variant always shows.
    	if(m_verbose)
    	{
    		speak(p_msg);
    	}
    }
    
    /**
     * Combines friendly msg with some standard msg info (e.g. stack
     * for crash) and sends it to the listener. The exit code of process set to -1.
     * This message will be displayed without regard to the setVerbose(...) currently set. 
     * @param p_friendlyMsg
     * @param ex
     */
    public void logSplitMsgCritical(String p_friendlyMsg, Throwable ex)
    {
    	if(StringUtils.isNotBlank(p_friendlyMsg))
    	{
	    	// A blank message is dropped completely and leaves the exit code as it was.
	    	setProcessExitCode(-1);
	    	speak(makeMsg(p_friendlyMsg, ex));
    	}
    }
    
    /**
     * Sends the message to the listener in verbose mode only.
     * @param p_msg
     */
    public void logMergeMsg(String p_msg)
    {
    	if(m_verbose)
    	{
    		speak(p_msg);
    	}
    }
    
    /**
     * Combines friendly msg with some standard msg info (e.g. stack
     * for crash) and sends it to the listener. The exit code of process set to -1.
     * This message will be displayed without regard to the setVerbose(...) currently set. 
     * @param p_friendlyMsg
     * @param ex
     */
    public void logMergeMsgCritical(String p_friendlyMsg, Throwable ex)
    {
    	if(StringUtils.isNotBlank(p_friendlyMsg))
    	{
	    	setProcessExitCode(-1);
	    	speak(makeMsg(p_friendlyMsg, ex));
    	}
    }
    
    /**
     * Sends the message to the listener.
     * @param p_msg
     */
    public void logFixMsg(String p_msg)
    {
        speak(p_msg);
    }
    
    /**
     * Combines friendly msg with some standard msg info (e.g. stack
     * for crash) and sends it to the listener. The exit code of process set to -1.
     * This message will be displayed without regard to the setVerbose(...) currently set. 
     * @param p_friendlyMsg
     * @param ex
     */
    public void logFixMsgCritical(String p_friendlyMsg, Throwable ex)
    {
    	if(StringUtils.isNotBlank(p_friendlyMsg))
    	{
	    	setProcessExitCode(-1);
	    	speak(makeMsg(p_friendlyMsg, ex));
    	}
    }
    
    /**
     * Sends the message to the listener.
     * @param p_msg
     */
    public void logTmxToTMMsg(String p_msg)
    {
    	speak(p_msg);
    }
    
    /**
     * Combines friendly msg with some standard msg info (e.g. stack
     * for crash) and sends it to the listener. The exit code of process set to -1.
     * This message will be displayed without regard to the setVerbose(...) currently set. 
     * @param p_friendlyMsg
     * @param ex
     */
    public void logTmxToTMMsgCritical(String p_friendlyMsg, Throwable ex)
    {
    	if(StringUtils.isNotBlank(p_friendlyMsg))
    	{
	    	setProcessExitCode(-1);
	    	speak(makeMsg(p_friendlyMsg, ex));
    	}
    }
    
    /**
     * Allows setting of the overall return process value to the console.
     * Kept internally as only the last set is needed.
     * @param p_code
     */
    public void setProcessExitCode(int p_code)
    {
    	// The last call wins; later successes do not undo an earlier -1.
    	m_processExitCode = p_code;
    }
    
    /**
     * Returns internal value.
     * Kept internally as only the last set is needed.
     */
    public int getProcessExitCode()
    {
    	return m_processExitCode;
    }

    /**
     * Friendly message followed by the exception message, or its stack trace if it has none.
     * @param p_friendlyMsg
     * @param ex
     * @return
     */
    private String makeMsg(String p_friendlyMsg, Throwable ex)
    {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append((p_friendlyMsg != null ? p_friendlyMsg : ""));
    	sb.append("\n");
    	if(ex != null)
    	{
    		// The exception message is used when there is one, otherwise the full stack trace.
    		sb.append((ex.getMessage() != null ? ex.getMessage() : ExceptionUtils.getStackTrace(ex)));
    	}
    	
    	return sb.toString();
    }
    
    /**
     * Public method to write the analysis log using the cached messages.
     * The file is written next to the config file.
     */
    public void writeAnalyisLogAsText()
    {
    	_writeAnalyisLogAsText(null, false);
    }
    
    /**
     * Public method to write the analysis log using the cached messages.
     * @param p_url 
     * @param p_append Sets whether the stream will append to existing file.
     */
    public void writeAnalyisLogAsText(String p_url, boolean p_append)
    {
    	_writeAnalyisLogAsText(p_url, p_append);
    }
    
    /**
     * Internal to private - Construct log file and prints as plain text
     * @param p_url
     * @param p_append
     */
    private void _writeAnalyisLogAsText(String p_url, boolean p_append)
    {
	    //Analysis file goes into the given dir, or next to the given (or config) file.
		String path = (p_url == null ? getPath() : p_url);
    	File parent = new File((path == null ? "." : path));
    	// isDirectory is false for a path that does not exist, so a directory not yet created is
    	// treated as a file and its parent is used.
    	parent=new File((parent.isDirectory() ? parent.getPath() : parent.getParent()));
    	String filename = parent + File.separator + LOG_ANALYSIS_FNAME;
    	
    	PrintWriter writer = null;
    	
    	try
    	{
    	    File out = new File(filename);
    	    
    	    // Append is only honoured for an existing file; otherwise the file is created fresh.
    	    if(!out.exists() && p_append)
    	    {
    	    	p_append = false;
    	    }

    		// The log is written as UTF-8 regardless of the platform encoding.
    		writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(filename, p_append)), "UTF8"));
    		
    		writer.println(getGeneralStartReportAsText());
    		writer.println("Analysis ================================================== ");
    		writer.println(getAnalysisReportAsText());
    	}
    	catch(IOException ex)
    	{
    		// A write failure is only reported on the console; processing goes on without the log.
    		this.sendConsoleMsg("Could not write to log file.", ex);
    	}
    	finally
    	{
    		// Closing flushes the buffered stream; without it the report would not reach the file.
    		IOUtils.closeQuietly(writer);
    	}
    }
    
    
    //=======================================================================================
    // Level1 Tmx File control methods
    //=======================================================================================
    
    /**
     * Set Split TMX Level One LocaleId File Parts
     * @param p_localeId
     * @param p_partNum
     * @param p_path
     */
    public void setSplitTMXLevelOneFilePart(String p_localeId, String p_partNum, String p_path)
    {
        try
        {
        	StringBuffer sb = new StringBuffer();
        	sb.append(p_localeId);
        	sb.append(KEYPART_TMX_LEVEL1);
        	sb.append(p_partNum);
        	// The key has the form "<locale>.text-only.<part>", for example "de-DE.text-only.3".
        	// It is saved at once.
        	super.setProperty(sb.toString(), escapeForConfigurationList(new File(p_path).getAbsolutePath()));
            super.save();
        }
        catch (Exception ex)
        {
            throw new FatalProcessingError(ex);
        }
    }

    /**
     * Get Path of LocaleId Level One File Parts if exists. Otherwise null.
     * @param p_localeId Locale to retrieve path from.
     * @param p_partNum Part number of the requested part.
     * @return Path as returned by config or null if none.
     */
    public String getSplitTMXLevelOneFilePart(String p_localeId, String p_partNum)
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(p_localeId);
    	sb.append(KEYPART_TMX_LEVEL1);
    	sb.append(p_partNum);
    	
        return super.getString(sb.toString());
    }
    
    /**
     * Set Split TMX Level Two LocaleId File Parts
     * @param p_localeId
     * @param p_partNum
     * @param p_path
     */
    public void setSplitTMXLevelTwoFilePart(String p_localeId, String p_partNum, String p_path)
    {
        try
        {
        	StringBuffer sb = new StringBuffer();
        	sb.append(p_localeId);
        	sb.append(KEYPART_TMX_LEVEL2);
        	sb.append(p_partNum);
            // The key has the form "<locale>.tags.<part>", for example "de-DE.tags.2".
            super.setProperty(sb.toString(), escapeForConfigurationList(new File(p_path).getAbsolutePath()));
            super.save();
        }
        catch (Exception ex)
        {
            throw new FatalProcessingError(ex);
        }
    }

    /**
    *
    * @param p_localeId Locale of the requested part.
    * @param p_partNum Part number of the requested part.
    * @return Path as returned by config.
    */
    public String getSplitTMXLevelTwoFilePart(String p_localeId, String p_partNum)
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(p_localeId);
    	sb.append(KEYPART_TMX_LEVEL2);
    	sb.append(p_partNum);
    	
        return super.getString(sb.toString());
    }
    
    /**
     * Set fixed LocaleId File Parts
     * @param p_localeId
     * @param p_partNum
     * @param p_path
     */
    public void setFixedLevelTwoFilePart(String p_localeId, String p_partNum, String p_path)
    {
        try
        {
        	StringBuffer sb = new StringBuffer();
        	sb.append(p_localeId);
        	sb.append(KEYPART_TMX_FIXED);
        	sb.append(p_partNum);
            // The key has the form "<locale>.fixed.<part>". clearFixedFiles and getFilesForMerge
            // expect the parts numbered from 1 with no gaps.
            super.setProperty(sb.toString(), escapeForConfigurationList(new File(p_path).getAbsolutePath()));
            super.save();
        }
        catch (Exception ex)
        {
            throw new FatalProcessingError(ex);
        }
    }

    /**
    *
    * @param p_localeId Locale of the requested part.
    * @param p_partNum Part number of the requested part.
    * @return Path as returned by config, or null if it could not be found.
    */
    public String getFixedLevelTwoFilePart(String p_localeId, String p_partNum)
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(p_localeId);
    	sb.append(KEYPART_TMX_FIXED);
    	sb.append(p_partNum);
    	
    	return super.getString(sb.toString());
    }
    
     /**
     * Removes the fixedTMX file keys and deletes the files themselves.
     * @param p_localeId
     */
    public void clearFixedFiles(String p_localeId)
    {
    	int idx = 0;
    	String key = null;
    	String val = null;
    	StringBuffer sb = new StringBuffer();
    	sb.append(p_localeId);
    	sb.append(KEYPART_TMX_FIXED);
    	
    	try
    	{
	    	do
	    	{
	    		// Part numbers are read from 1 upward and stop at the first missing key. With
	    		// parts 1, 2 and 4, part 4 is left alone.
	    		key = new StringBuffer(sb.toString()).append(Integer.toString(++idx)).toString();
	    		
	    		if(super.containsKey(key))
	    		{
	    			val = super.getString(key);
	    			if(StringUtils.isNotBlank(val))
	    			{
	    				File ff = new File(val);
	    				// The delete result is ignored, so the key below is removed even when the
	    				// file could not be deleted.
	    				ff.delete();
	    			}
	    			
	    			try
	    			{
	    				super.clearProperty(key);
	    				// Saving after each removal keeps the file on disk in step with the
	    				// deletions done so far if a later step fails.
	    				super.save();
	    			}
	    			catch(ConfigurationException ex)
	    			{
	    				throw new FatalProcessingError(ex);
	    			}
	    		}
	    		else
	    			break;
	    	}
	    	while (true);
    	}
    	catch(Exception ex)
    	{
    		throw new FatalProcessingError(ex);
    	}
    }
    
    /**
     * Set flag for last (running) Interim Process
     * WF
     */
    public void setInterimProcessOutput(Boolean p_isLevelOneNoTags ,String p_locale, Hashtable<String, String> p_tmpProcessFileSet)
    {
    	// The flag is unboxed here, so it must not be null.
    	m_interimProcessIsLevelOneNoTags = p_isLevelOneNoTags;
    	m_interimProcessLocale = p_locale;
        m_interimProcessOutput = p_tmpProcessFileSet;
    }
    
    public String getInterimProcessLocale()
    {
    	return m_interimProcessLocale;
    }
    
    public boolean isInterimProcessLevelOneNoTags()
    {
    	return m_interimProcessIsLevelOneNoTags;
    }
    
    public Hashtable<String, String> getInterimProcessOutput()
    {
    	return m_interimProcessOutput;
    }
    
    public void clearInterimProcessOutput()
    {
    	m_interimProcessIsLevelOneNoTags = true;
    	m_interimProcessLocale = "";
    	// The table was stored by reference in setInterimProcessOutput, so this also empties the
    	// caller's table.
    	m_interimProcessOutput.clear();
    }

    public void setMergeSourceFixedOutput(boolean p_enable)
    {
    	m_mergeFromFixedFiles = p_enable;
    }
    
    public boolean isMergeSourceFixedOputput()
    {
    	return m_mergeFromFixedFiles;
    }
    
    /**
     * Collects the file parts of the locale to merge, depending on the merge settings.
     * @param p_localeId
     * @return
     */
    public ArrayList<String> getFilesForMerge(String p_localeId)
    {
    	ArrayList<String> result = new ArrayList<String>();
    	String aPath = null;
    	int cnt = 0;
    	
    	if(m_mergeFromFixedFiles)
    	{
    		do
    		{
    			cnt++;
    			// Parts are read from 1 upward until the first gap. In fixed mode only the fixed
    			// parts are returned, whatever the merge level is.
    			aPath = super.getString(p_localeId + KEYPART_TMX_FIXED + cnt);
    			if(aPath != null)
    				result.add(aPath);
    			else
    				break;
    		}while(true);
    		
    		//Return here - done collecting, no other files are possible.
    		return result;
    	}
    	
        // At TMX_LEVEL_ALL the result lists all level-one parts first, then all level-two parts.
        // For example: de-DE.text-only.1, de-DE.text-only.2, de-DE.tags.1.
        if(m_tmx_merge_level == SplitInfo.TMX_LEVEL_1 || m_tmx_merge_level == SplitInfo.TMX_LEVEL_ALL)
    	{
        	cnt = 0;
    		do
    		{
    			cnt++;
    			aPath = super.getString(p_localeId + KEYPART_TMX_LEVEL1 + cnt);
    			if(aPath != null)
    				result.add(aPath);
    			else
    				break;
    		}while(true);
    	}
        
        if(m_tmx_merge_level == SplitInfo.TMX_LEVEL_2 || m_tmx_merge_level == SplitInfo.TMX_LEVEL_ALL)
    	{
        	cnt = 0;
    		do
    		{
    			cnt++;
    			aPath = super.getString(p_localeId + KEYPART_TMX_LEVEL2 + cnt);
    			if(aPath != null)
    				result.add(aPath);
    			else
    				break;
    		}while(true);
    	}
        
        return result;
    }
    
    /**
     * Sets whether all ut tags are dropped in WF output.
     * @param enabled
     */
    public void setDropAllUtTagsInWfOutput(boolean enabled)
    {
    	// This is not saved here; it is written with the next save().
    	super.setProperty(KEY_DROP_ALL_UT_TAG, enabled);
    }
    
    /**
     * Returns whether all ut tags are dropped in WF output (default false).
     */
    public boolean isDropAllUtTagsInWfOutput()
    {
    	return super.getBoolean(KEY_DROP_ALL_UT_TAG, false);
    }
    
    /**
     * 
     * @param localeId
     * @param filename
     */
    public void setMergedTMXPath(String localeId, String filename)
    {
    	// The name is stored as given, without making it absolute, and is not saved here.
    	super.setProperty(localeId + KEYPART_MERGE_OUTPUT, escapeForConfigurationList(filename));
    }
    
    /**
     * Retrieves Merged TMX path. Report and return null if not set or empty.
     * @param p_localeId
     * @return Path to Merged TMX file.
     */
    public String getMergedTMXPath(String p_localeId)
    {
    	String aPath = null;
    	
    	StringBuffer sb = new StringBuffer();
    	sb.append(p_localeId);
    	sb.append(KEYPART_MERGE_OUTPUT);
    	
    	aPath = this.getString(sb.toString());
    
    	// An empty value counts as unset. It is logged and null is returned.
    	if(aPath == null || aPath.isEmpty())
    	{
    		sb.append(" - property does not exist or is empty. Files may not have been merged at least once yet.");
    		logTmxToTMMsg(sb.toString());
    		aPath = null;
    	}
    	return aPath;
    }
    
    public void setSilent(boolean p_enable)
    {
    	m_silent = p_enable;
    }
    
    public boolean isSilent()
    {
    	return m_silent;
    }
    
    /**
     * Asks a y/n question on the console; in silent mode returns the auto response.
     * @param p_question
     * @param p_autoResponse
     * @return
     */
    public boolean cmdPromptYesNo(String p_question, boolean p_autoResponse)
    {
    	try 
    	{
        	// Silent mode never touches the console.
        	if(!m_silent)
        	{
        		String response = null;
        		
    			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    			
    	    	do
	    		{
	    			// Only "y" or "n" in any case ends the loop; any other answer asks again. End
	    			// of input returns the auto response.
	    			System.out.print(p_question + " (y/n): ");
	    			
	    				response = br.readLine();
	    				
	    				if(response == null)
	    				{
	    					//No input available.
	    					return p_autoResponse;
	    				}
	    				else if (response.toLowerCase().equals("n"))
	    					return false;
	    				else if (response.toLowerCase().equals("y"))
	    					return true;
	    		}
	    	    while (true);
        	}
        	else
        		return p_autoResponse;
    	}
    	catch(Exception ex)
    	{
    		logAnalysisMsg("Fatal error: unable to prompt user.");
    		System.err.print("Fatal error: unable to prompt user.\n" + ExceptionUtils.getStackTrace(ex));
    		throw new FatalProcessingError(ex);
    	}
    }
    
    /**
     * Returns the locales to process, taken from the command line or asked on the console
     * if not yet set.
     * @return
     */
    public HashSet<String> cmdPromptGetTargetLocales()
    {
    	// The choice is cached after the first success. An empty choice or
    	// clearUserSelectedTargetLocales makes the next call ask again.
    	if((m_localesToProcess == null || m_localesToProcess.size() <= 0))
    	{
	    	HashSet<String> userChoiceLocalesToProcess = new HashSet<String>();
	    	
	    	String response = null;
	    	
	    	try 
	    	{
	    		if(m_cmdLineLocalesToProcess == null)
	    		{
			    	do
		    		{		    			
		    			System.out.print("Enter the locales to process (case sensitive) "  + this.getTargetLocales().toString() + ", or type 'ALL' :");
		
		    			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
	    				
	    				response = br.readLine();
	    				
		    			// An empty line gives an empty set, which ends the loop. The empty result
		    			// is then cached, so the next call prompts again.
		    			userChoiceLocalesToProcess = verifyUserLocales(response);
		    		
		    			//ok to return
		    			if(userChoiceLocalesToProcess != null)
		    			{
			    			break;
		    			}
		    	    }
		    	    while (true);
	    		}
	    		else
	    		{
	    			// An invalid command-line list is not retried. The bare exception is turned
	    			// into a FatalProcessingError by the catch below.
	    			userChoiceLocalesToProcess = verifyUserLocales(m_cmdLineLocalesToProcess);
	    			
	    			if(userChoiceLocalesToProcess == null)
	    				throw new Exception();
	    		}
	    	}
	    	catch (Exception ex) 
	    	{
	    		// A partly built choice is emptied so that nothing half-valid is left behind.
	    		if(userChoiceLocalesToProcess != null)
	    			userChoiceLocalesToProcess.clear();
	    		logAnalysisMsg("Fatal error: Could not determine locales to process.");
	    		System.err.print("Fatal error: Could not determine locales to process.\n" + ExceptionUtils.getStackTrace(ex));
	    		
	    		throw new FatalProcessingError(ex);
			}
	    	
	    	m_localesToProcess = userChoiceLocalesToProcess;
    	}
    	
    	return m_localesToProcess;
    }
    
    /**
     * Returns the chosen target locales, all of them for 'ALL', or null if one is unknown.
     */
    private HashSet<String> verifyUserLocales(String p_locales)
    {
    	HashSet<String> userChoiceLocalesToProcess = new HashSet<String>();
    	String nextTok = null;
    	HashSet<String> allTrgLocales = this.getTargetLocales();
    	
    	// StringTokenizer splits on whitespace only. "de-DE fr-FR" gives two locales, but
    	// "de-DE,fr-FR" is a single token and is rejected. Empty input gives an empty set, not
    	// null.
    	StringTokenizer stok = new StringTokenizer(p_locales);
    	
        while(stok.hasMoreTokens())
        {
        	nextTok = StringUtils.trim(stok.nextToken());
        	
    		// Locale ids must match exactly, while ALL is accepted in any case. ALL replaces the
    		// tokens before it, as in "de-DE ALL", which gives all targets. An unknown token
    		// before it, as in "xx ALL", still yields null.
    		if(allTrgLocales.contains(nextTok) || nextTok.equalsIgnoreCase("ALL"))
        	{
    			if(nextTok.equalsIgnoreCase("ALL"))
    			{
    				userChoiceLocalesToProcess = this.getTargetLocales();
    				break;
    			}
    				
    			userChoiceLocalesToProcess.add(nextTok);
    		}
    		else
    		{
    			userChoiceLocalesToProcess = null;
    			break;
    		}
        }
    		
        return userChoiceLocalesToProcess;
    }
    
    /**
     * Returns all target locales when all locales are to be processed, otherwise
     * the locales already chosen. Will not prompt for locales if not already set.
     * @return
     */
    public HashSet<String> getUserSelectedTargetLocales()
    {
    	if(isDoAllLocales())
    	{
    		return this.getTargetLocales();
    	}
    	else
    	{
    		// This may be null after clearUserSelectedTargetLocales, or empty if no choice was
    		// ever made. It never prompts.
    		return m_localesToProcess;
    	}
    }
    
    public void clearUserSelectedTargetLocales()
    {
    	m_localesToProcess = null;
    }
    
    public String getGeneralStartReportAsText()
    {
    	StringBuffer sb = new StringBuffer();
    	for(int i = 0; i < m_generalStartMessages.size(); i++)
    	{
    		String s = m_generalStartMessages.get(i);
    		// Each message gets exactly one trailing newline, added only when it is missing.
    		if(s.endsWith("\n"))
    			sb.append(s);
    		else
    			sb.append(s + "\n");
    	}
    	return sb.toString();
    }
    
    public String getAnalysisReportAsText()
    {
    	StringBuffer sb = new StringBuffer();
    	for(int i = 0; i < m_analysisMessages.size(); i++)
    	{
    		String s = m_analysisMessages.get(i);
    		if(s.endsWith("\n"))
    			sb.append(s);
    		else
    			sb.append(s + "\n");
    	}
    	return sb.toString();
    }
    
    public String getSplitReportAsText()
    {
    	StringBuffer sb = new StringBuffer();
    	for(int i = 0; i < m_splitMessages.size(); i++)
    	{
    		String s = m_splitMessages.get(i);
    		if(s.endsWith("\n"))
    			sb.append(s);
    		else
    			sb.append(s + "\n");
    	}
    	return sb.toString();
    }
    
    public String getFixReportAsText()
    {
    	StringBuffer sb = new StringBuffer();
    	for(int i = 0; i < m_fixMessages.size(); i++)
    	{
    		String s = m_fixMessages.get(i);
    		if(s.endsWith("\n"))
    			sb.append(s);
    		else
    			sb.append(s + "\n");
    	}
    	return sb.toString();
    }

    public String getMergeReportAsText()
    {
    	StringBuffer sb = new StringBuffer();
    	for(int i = 0; i < m_mergeMessages.size(); i++)
    	{
    		String s = m_mergeMessages.get(i);
    		if(s.endsWith("\n"))
    			sb.append(s);
    		else
    			sb.append(s + "\n");
    	}
    	return sb.toString();
    }

    public String getTmxToTmReportAsText()
    {
    	StringBuffer sb = new StringBuffer();
    	for(int i = 0; i < m_tmxToTmMessages.size(); i++)
    	{
    		String s = m_tmxToTmMessages.get(i);
    		if(s.endsWith("\n"))
    			sb.append(s);
    		else
    			sb.append(s + "\n");
    	}
    	return sb.toString();
    }
    
    /**
     * Deletes a directory and all its contents.
     * @param dir
     * @return
     */
    public static boolean deleteDir(File dir) 
    {
        // Contents are deleted depth first. The first failure stops the walk and leaves the rest
        // in place.
        if (dir.isDirectory()) 
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) 
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) 
                {
                    return false;
                }
            }
        }

        return dir.delete();
    }
    
    /**
     * Returns Command-line version of copyright.
     * @return
     */
    public static String getCopyrightForCmdline()
    {
    	// The closing year is the current year at run time.
    	return (APP_TITLE + " Version " + VERSION +  "\n(c) Copyright Example Vendor Inc. 2006 - " + + Calendar.getInstance().get(Calendar.YEAR) +". All rights reserved.");
    }
    
    // Escapes commas so the value is not split into a list.
    private static String escapeForConfigurationList(String s)
    {
    	// PropertiesConfiguration splits values on commas into lists by default, so every comma
    	// gets a backslash and the value stays one path. For example "/d/a,b/x.tmx" is stored as
    	// "/d/a\,b/x.tmx" and read back as "/d/a,b/x.tmx".
    	return s.replaceAll( ",", "\\\\,");	
    }
    
    @Override
    public String toString() 
    {
    	StringWriter sw = new StringWriter();
    	
    	// All flags come first, then a dump of every stored property.
    	sw.append("\nm_doAllLocales = "+m_doAllLocales);
    	sw.append("\nm_mergeFromFixedFiles = "+m_mergeFromFixedFiles);
    	sw.append("\nm_tmx_merge_level = "+m_tmx_merge_level);
    	sw.append("\nm_overwrite = "+m_overwrite);
    	sw.append("\nm_wf_output = "+m_wf_output);
    	sw.append("\nm_writeInvalidTusToSeparateFiles = "+m_writeInvalidTusToSeparateFiles);
    	sw.append("\nm_textToTagConfig = "+m_textToTagConfig);
    	sw.append("\nm_removeOutputDirs = "+m_removeOutputDirs);
    	sw.append("\nm_silent = "+m_silent);
    	sw.append("\nm_cmdLineLocalesToProcess = "+m_cmdLineLocalesToProcess);
    	sw.append("\nm_mergeFromFixedFiles = "+m_mergeFromFixedFiles);
    	sw.append("\nm_verbose = "+m_verbose + "\n");
    	
        PrintWriter pw = new PrintWriter(sw);
    	
		ConfigurationUtils.dump(this, pw);
		
        return sw.toString();
    }
}
