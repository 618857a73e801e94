/*
 * Command-line tool that splits TMX files holding several locales into separate per-locale files,
 * handing the reading and writing to TmxMultilingualReader. main2 reads an optional "-o" output
 * folder, which must already exist, and passes the remaining arguments through
 * DirectoryUtils.enumerateFiles with the tmx extension. It then processes the resulting files one
 * by one. Exit codes are -1 for a bad option or missing folder, 1 for no input files or an
 * unexpected throwable, 2 for a user abort and 0 otherwise.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.tmx.utils.split.Messages;
import org.brarimex.tm3.tmx.utils.split.TmxMultilingualReader;
import org.xml.sax.SAXException;

public class TmxMultiLocalesSplitter {
    /**
     * Extensions handed to DirectoryUtils.enumerateFiles when building the file list.
     */
    public static final String[] SUPPORTED_EXTENSIONS = { "tmx" };

    public static void main(String[] argv) {
        System.exit(main2(argv));
    }


    public static int main2(String[] argv) {
        try {
            Arguments getopt = new Arguments();
            // Left empty when -o is absent; the reader then receives the empty string.
            String outputFolder = "";

            getopt.setUsage(new String[] { "Usage: TmxMultiLocalesSplitter -o [outputFolder] file.tmx [files...]", "",
                    "Split multi-locales tmx files into individual ones.",
                    "It support single source, multiple targets and multiple sources, multiple targets TMX file.", "",
                    "Options:", "-o: output Folder", "-h: show this help.", "" });

            getopt.parseArgumentTokens(argv, new char[] { 'o' });

            int c;

            while ((c = getopt.getArguments()) != -1) {
                switch (c) {
                case 'o':
                    outputFolder = getopt.getStringParameter();
                    break;
                case 'h':
                default:
                    if (c != 'h') {
                        System.err.println("Unrecognized option -" + (char) c + ".\n");
                    }
                    getopt.printUsage();
                    return -1;
                }
            }

            // The folder is only checked for existence, never created.
            if (StringUtils.isNotEmpty(outputFolder)) {
                File outputFolderFile = new File(outputFolder);
                if (!outputFolderFile.exists()) {
                    System.err.println(Messages.getString("TmxMultilingualSplittor.4"));
                    getopt.printUsage();
                    return -1;
                }
            }

            List<String> fileNames = getopt.getAllFiles();
            // Only the list built here with the supported extensions is processed.
            fileNames = DirectoryUtils.enumerateFiles(fileNames, SUPPORTED_EXTENSIONS);

            // No matching file returns 1, unlike the -1 used for option errors.
            if (fileNames.size() == 0) {
                System.err.println(Messages.getString("TmxMultilingualSplittor.5"));
                getopt.printUsage();
                return 1;
            } else
                System.err.println(String.format(Messages.getString("TmxMultilingualSplittor.6"), fileNames.size()));


            TmxMultiLocalesSplitter splitter = new TmxMultiLocalesSplitter();
            // Files run in order; the first exception that process does not catch stops the batch.
            for (String fileName : fileNames) {
                splitter.process(fileName, outputFolder);
            }
        } catch (UserAbortException ex) {
            System.err.println("Aborted");
            return 2;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 1;
        }
        System.err.println("Done");
        return 0;
    }

    /**
     * Each file gets a new reader configured with the output folder.
     */
    public void process(String tmxFilePath, String outputFolder) {
        System.err.println(String.format(Messages.getString("TmxMultilingualSplittor.0"), tmxFilePath));
        try {
            TmxMultilingualReader reader = new TmxMultilingualReader();
            reader.setOutputFolder(outputFolder);
            reader.readFile(tmxFilePath);
        } catch (IOException | SAXException | DocumentException ex) {
            String fileName = FilenameUtils.getName(tmxFilePath);
            System.err.println(String.format(Messages.getString("TmxMultilingualSplittor.3"), fileName, ex.getMessage()));
        }
    }

}
