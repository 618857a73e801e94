/*
 * Converts translated RTF files back to TMX files. main2 reads options, expands the given names
 * into RTF files and hands the list to convertFiles. For each input, convertFiles derives a .tmx
 * output name, parses and optimizes the RTF through RtfAPI, and writes the cleaned text in UTF-8
 * after an XML declaration. Per-file failures are counted and reported both to the progress
 * listener and to an error log file, and the loop moves on to the next file. The debug flag set on
 * the instance is passed to RtfAPI.getCleanedFile.
 */
package org.brarimex.tm3.tmxtortf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.LogfileWriterListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.rtf.RtfAPI;
import org.brarimex.tm3.rtf.RtfDocument;

/**
 * Converts translated RTF files to TMX files.
 */
public class RtfToTmx {

    // ----------------------------------------------------------------
    // Member Variables
    // ----------------------------------------------------------------
    private transient static String EOL = System.getProperty("line.separator");

    /**
     * Passed to LogfileWriterListener for per-file errors and named in the final error summary.
     */
    private String errorFileName = "rtftotmx.log";

    // progress listener
    private ProcessStatusListener m_listener;
    /**
     * Forwarded to RtfAPI.getCleanedFile for every file converted.
     */
    private boolean m_debug = false;

    // ----------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------
    public static void main(String argv[]) {
        System.exit(main2(argv));
    }

    public static int main2(String argv[]) {
        boolean debug = false;
        try {

            // Parse the command line.
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] { "Usage: RtfToTmx [-d] file.tmx.rtf ...", "",
                    "Converts translated RTF files back to TMX. The results are written to file.tmx.",
                    "", "Options:", "\t-d: turn on debugging.", "" });

            getopt.parseArgumentTokens(argv, new char[] { 'c' });
            int c;
            while ((c = getopt.getArguments()) != -1) {
                switch (c) {
                    // The -c option is accepted and has no effect.
                    case 'c':
                        break;
                    case 'd':
                        debug = true;
                        break;
                    // Any other option prints usage and returns 1; this tool returns 1 for errors
                    // rather than -1.
                    default:
                        getopt.printUsage();
                        return (1);
                }
            }

            List<String> fileNames = getopt.getAllFiles();
            // Expand directories into a list of RTF files.
            fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { "rtf" });

            // Nothing left to convert after enumeration prints usage and returns 1.
            if (fileNames.size() == 0) {
                getopt.printUsage();
                return 1;
            }

            // Convert the files.
            System.err.println("Converting " + fileNames.size() + " RTF file"
                    + (fileNames.size() == 1 ? "" : "s") + " to TMX.");
            RtfToTmx converter = new RtfToTmx();
            converter.setListener(new CommandLineListener());
            converter.setDebug(debug);
            converter.convertFiles(fileNames);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 1;
        }
        return (0);
    }

    public RtfToTmx() {
    }

    /**
     * Accepts a Configuration; the configuration is currently ignored.
     */
    public void setConfiguration(Configuration p_configuration) {
    }

    /**
     * Sets the progress listener.
     * 
     * @param p_listener
     */
    public void setListener(ProcessStatusListener p_listener) {
        m_listener = p_listener;
    }

    /**
     * Pass the string to the listener's listen() function
     */
    private void speak(String p_fmt) {
        // With no listener the message is dropped; an IOException from the listener is swallowed
        // so reporting never interrupts conversion.
        if (m_listener != null) {
            try {
                m_listener.listen(0, 0, p_fmt);
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    /**
     * Pass the string to the listener's listen() function
     */
    private void speak(ProcessStatusListener p_listener, String p_fmt) {
        // No null check: the only caller passes the error log listener created in convertFiles.
        try {
            p_listener.listen(0, 0, p_fmt);
        } catch (IOException ex) {
            // ignore
        }
    }

    /**
     * Converts a bunch of RTF files if it can. Errors are not thrown; they are
     * reported to the progress listener and the error log file.
     */
    public void convertFiles(List<String> p_rtfFileNames) {
        // Created once per call and shared by every file's error messages.
        LogfileWriterListener errorfile = new LogfileWriterListener(errorFileName, null, false);

        int errors = 0;
        int max = p_rtfFileNames.size();
        for (int i = 0; i < max; i++) {
            String fileName = p_rtfFileNames.get(i);

            // Missing or non-.rtf names are reported and skipped without counting as errors.
            if (!(new File(fileName)).exists()) {
                speak("File " + fileName + " does not exist, skipping.");
            } else if (!fileName.endsWith(".rtf")) {
                speak("File " + fileName + " is not an RTF file.");
            } else {
                // Take off .RTF extension.
                String newFile = fileName.substring(0, fileName.length() - ".rtf".length());
                if (!newFile.endsWith(".tmx")) {
                    newFile = newFile + ".tmx";
                }

                try {
                    // The document is optimized in place before the cleaned text is extracted from
                    // it.
                    RtfDocument rtf = RtfAPI.parse(fileName, false);
                    RtfAPI.optimize(rtf);
                    String tmx = RtfAPI.getCleanedFile(rtf, this.isDebug());

                    Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                            newFile), "UTF-8"));
                    // The finally block closes the writer, flushing what was buffered, even when a
                    // write fails.
                    try {
                        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                        writer.write(EOL);
                        writer.write(tmx);
                    } finally {
                        writer.close();
                    }
                } catch (IOException ex) {
                    errors++;
                    String message = "Could not write " + newFile + ": " + ex.getMessage();
                    speak(message);
                    speak(errorfile, message);
                } catch (Throwable ex) {
                    errors++;
                    String message = "Could not convert " + fileName + ": " + ex.getMessage();
                    speak(message);
                    speak(errorfile, message);
                }
            }
        }

        // The summary appears only when at least one file failed.
        if (errors > 0) {
            speak(String.valueOf(errors) + " error" + (errors == 1 ? "" : "s")
                    + " encountered. See " + errorFileName + ".");
        }
    }

    public boolean isDebug() {
        return m_debug;
    }

    public void setDebug(boolean p_debug) {
        m_debug = p_debug;
    }

}
