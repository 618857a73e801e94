/*
 * Decides whether TMX content comes from WorldServer, using only the header's creationtool value
 * and never the body. The File overload gets the header through getTmxHeaderInfo, and the Document
 * overload reads the attribute from the root's header element. Both delegate the actual test to
 * the String overload, which is a case-insensitive substring check. main2 loads one file named on
 * the command line, validates it, runs the Document check and reports the verdict through a
 * CommandLineListener.
 */
package org.brarimex.tm3.tmx.recognizer;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.tm3.tmx.common.TmxHeader;

public class WorldServerTmxRecognizer extends AbstractTmxRecognizeProcessor {

    public static final String s_TOOLNAME    = "TDC WorldServerRtfTmxRecognizer";
    public static final String s_TOOLVERSION = "1.0";

    @Override
    public boolean process(String creationtool) {
        // The match ignores case, so "worldserver" and "WORLDSERVER" both pass. A null name
        // returns false.
        return StringUtils.containsIgnoreCase(creationtool, "WorldServer");
    }

    @Override
    public boolean process(File tmxFile) {
        TmxHeader tmxHeader = getTmxHeaderInfo(tmxFile);
        // A missing header becomes the sentinel "headerNotFound", which has no "WorldServer" in
        // it, so the result is false.
        return process(tmxHeader == null ? "headerNotFound" : tmxHeader.getCreationTool());
    }

    @Override
    public boolean process(Document doc) {
        if (null == doc) {
            return false;
        }

        Element tmxRoot = doc.getRootElement();
        Element header = tmxRoot.element("header");
        // A missing header element yields a null name, which the String overload rejects instead
        // of throwing.
        String creationtool = header == null ? null : header.attributeValue("creationtool");

        if (!process(creationtool)) {
            return false;
        }

        // No tu content is inspected; recognition rests on the creation tool name alone.
        return true;
    }

    /**
     * Entry point for command line execution.
     */
    public static void main(String[] argv) {
        System.exit(main2(argv));
    }

    /**
     * Worker method for main().
     */
    public static int main2(String[] argv) {

        try {
            Arguments opt = new Arguments();

            // Set Usage()
            String[] usage = { "Usage: java WorldServerRtfTmxRecognizer <File>", "",
                    "Attempts to confirm that the TMX file is from WorldServerRtfTmxRecognizer and contains RTF markup",
                    "\t-h: show this help.                                      ",
                    "                                                           ", };
            opt.setUsage(usage);

            // Parse command-line options.
            char[] optlist = { 'c' };
            // Only 'c' is declared, and the switch ignores it. Any other option prints usage and
            // exits with 1.
            opt.parseArgumentTokens(argv, optlist);

            int c = 0;
            while ((c = opt.getArguments()) != -1) {
                switch (c) {
                    case 'c':
                        break;
                    default:
                        opt.printUsage();
                        return 1;
                }
            }

            WorldServerTmxRecognizer tmxRecognizeProcessor = new WorldServerTmxRecognizer();
            tmxRecognizeProcessor.setListener(new CommandLineListener());
            // Exactly one raw argument must be given, or usage is printed and 1 is returned.
            if (1 == argv.length) {
                File tmxFile = new File(argv[0]);
                tmxRecognizeProcessor.validateDocument(tmxFile.getPath());
                Document doc = tmxRecognizeProcessor.getDocument(tmxFile.getPath());

                if (tmxRecognizeProcessor.process(doc)) {
                    tmxRecognizeProcessor.speak("Content appears to be WorldServer-Rtf.");
                } else {
                    tmxRecognizeProcessor.speak("Content does NOT appear to be WorldServer-Rtf.");
                }
            } else {
                opt.printUsage();
                return 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }
}
