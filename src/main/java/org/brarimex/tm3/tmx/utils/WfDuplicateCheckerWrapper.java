package org.brarimex.tm3.tmx.utils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.tm3.wf.utils.WfDuplicateChecker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around the WfDuplicateChecker that logs to a SplitInfo.
 *
 */
public class WfDuplicateCheckerWrapper extends WfDuplicateChecker {
    // Debug Logger
    static Logger logger = LoggerFactory.getLogger(WfDuplicateCheckerWrapper.class);

    /**
     * Stays null until process is called; while null, log and logCriticalErr print to standard
     * output.
     */
    private SplitInfo m_splitInfo = null;

    @Override
    public void log(String p_message) {
        // skip the per-TU "Writing unique TUs to" messages
        if (p_message.startsWith("Writing unique TUs to"))
            return;

        // Otherwise, log as normal
        if (m_splitInfo == null)
            System.out.println(p_message);
        else {
            // The tab indents these lines under the TmxToTM log entry. The SLF4J logger is used
            // only in this branch.
            m_splitInfo.logTmxToTMMsg("\t" + p_message);
            logger.info(p_message);
        }
    }

    public void logCriticalErr(String p_message, Exception e) {
        if (m_splitInfo == null)
            System.out.println(p_message);
        else
            m_splitInfo.logTmxToTMMsgCritical("\t" + p_message, e);
    }

    /**
     * This will call <code>analyze()</code> in the super class. It replaces the original file with the new file | be careful using it.
     *
     * @param p_inputFname -
     *            File to perform duplicate check on | and to replace
     */
    public boolean process(SplitInfo p_splitInfo, String p_inputFname) {
        // Assigned before validation, so the warning below is routed through the given SplitInfo,
        // or printed if it is null.
        m_splitInfo = p_splitInfo;

        if ((p_splitInfo == null) || StringUtils.isEmpty(p_inputFname)) {
            StringBuffer sb = new StringBuffer("WARNING: Unable to remove duplicates: Invalid parameters sent to WfDuplicateCheckerWrapper.process() : ")
                    .append("p_splitInfo=")
                    .append(p_splitInfo == null ? "null" : "ok")
                    .append(", filename=")
                    .append(StringUtils.isEmpty(p_inputFname) ? "empty" : p_inputFname);
            this.log(sb.toString());
            logger.warn(sb.toString());
            // Invalid parameters leave the file untouched and return false.
            return false;
        }

        try {
            setWriteUniqueTUs(true);
            // With unique-TU writing on, analyze returns the name of a separate output file; an
            // empty name leaves the input untouched.
            String outFname = analyze(p_inputFname);
            if (!StringUtils.isEmpty(outFname)) {
                File input = new File(p_inputFname);
                // The input is deleted before the rename and the delete result is not checked. If
                // the rename then fails, the input is gone and the result remains under outFname.
                input.delete();
                File output = new File(outFname);
                boolean res = output.renameTo(new File(p_inputFname));
                if (!res) {
                    this.log("Could not rename output");
                    logger.error("Could not rename output");
                }
                // true means failure, as in the other process methods.
                return !res;
            }
        } catch (Exception ex) {
            String msg = "WARNING: Unable to remove duplicates:\n" + ExceptionUtils.getStackTrace(ex);
            this.log(msg);
            logger.warn(msg);
        }
        return false;
    }
}
