/*
 * Walks a directory tree depth-first and rewrites each regular file in place, decoding it with one
 * charset and encoding it with another. main2 parses -f and -t, checks that each maps to a Java
 * encoding through CodesetMapper, and requires exactly one existing directory argument before
 * building the transcoder and calling process. process recurses into subdirectories and passes
 * each file path to transcode, which writes a sibling ".tmp" file, deletes the original and moves
 * the temp file into its place. main2 returns -1 for argument errors, 1 when an exception escapes
 * the walk, and 0 otherwise.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.commandline.Arguments;

/**
 * Recursively iterate over all files in a given directory and transcode them
 * from source encoding, to a destination encoding. Use at your own risk as this
 * utility does not create backups.
 *
 */
public class TranscodeDirectory {
    /**
     * Java charset names, resolved by the constructor from the IANA names given on the command
     * line.
     */
    private String encodingIn;
    private String encodingOut;

    public static void main(String[] argv) {
        System.exit(main2(argv));
    }

    public static int main2(String[] argv) {
        String encodingIn = null;
        String encodingOut = null;

        Arguments getopt = new Arguments();
        getopt.setUsage(new String[] {
                "Usage: TranscodeDirectory -f encoding -t encoding directory",
                "",
                "Transcodes all files in the given directory from -f encoding to -t encoding.",
                "",
                "Options:",
                "\t-f encoding: IANA name of desired FROM encoding (utf-8, utf-16le, utf-16be, windows-1252).",
                "\t-t encoding: IANA name of desired TARGET encoding (utf-8, utf-16le, utf-16be, windows-1252).",
                "\t-h: show this help.", "" });

        String getoptSpec = "ft";
        getopt.parseArgumentTokens(argv, getoptSpec.toCharArray());

        int option;
        while ((option = getopt.getArguments()) != -1) {
            switch (option) {
            case 'f':
                encodingIn = getopt.getStringParameter();
                // Checking here makes a bad name fail with the usage text before any file is
                // touched; the constructor maps the same names again.
                if (CodesetMapper.getJavaEncoding(encodingIn) == null) {
                    System.err.println("Invalid IANA encoding `" + encodingIn + "'\n");
                    getopt.printUsage();
                    return -1;
                }
                break;
            case 't':
                encodingOut = getopt.getStringParameter();
                if (CodesetMapper.getJavaEncoding(encodingOut) == null) {
                    System.err.println("Invalid IANA encoding `" + encodingOut + "'\n");
                    getopt.printUsage();
                    return -1;
                }
                break;
            default:
                // -h also reaches this branch, so it prints the usage and returns -1 without the
                // error line.
                if (option != 'h')
                    System.err.println("Unrecognized option -" + (char) option + ".\n");

                getopt.printUsage();
                return -1;
            }
        }

        // Both options are required; an option left out keeps its variable null, which isBlank
        // treats as blank.
        if (StringUtils.isBlank(encodingIn) || StringUtils.isBlank(encodingOut)) {
            System.err.println("Need both -f and -t encodings.\n");
            getopt.printUsage();
            return -1;
        }

        List<String> fileNames = getopt.getAllFiles();
        if (fileNames.size() == 0) {
            System.err.println("No filename specified.\n");
            getopt.printUsage();
            return -1;
        }

        if (fileNames.size() > 1) {
            System.err.println("More than one filename specified.\n");
            getopt.printUsage();
            return -1;
        }

        File file = new File(fileNames.get(0));
        // Only a directory is accepted; a plain file argument is rejected here even though process
        // can handle a single file.
        if (!file.exists() || !file.isDirectory()) {
            System.err.println("File `" + fileNames.get(0) + "' does not exist or is not a directory.\n");
            getopt.printUsage();
            return -1;
        }

        try {
            TranscodeDirectory transcoder = new TranscodeDirectory(encodingIn, encodingOut);
            transcoder.process(file);
        } catch (Throwable ex) {
            ex.printStackTrace();
            // An exception escaping the walk gives 1, unlike the -1 returned for argument errors.
            return 1;
        }

        return 0;
    }

    public TranscodeDirectory(String encodingIn, String encodingOut) {
        this.encodingIn = CodesetMapper.getJavaEncoding(encodingIn);
        this.encodingOut = CodesetMapper.getJavaEncoding(encodingOut);
    }

    public void transcode(String filename) throws IOException {
        System.out.println("Transcoding " + filename);
        Reader reader = null;
        Writer writer = null;
        try {
            // The whole file is decoded with encodingIn; for example, a windows-1252 file run with
            // -t utf-8 ends up as UTF-8 bytes under the same name.
            reader = new InputStreamReader(new FileInputStream(filename), encodingIn);
            writer = new OutputStreamWriter(new FileOutputStream(new File(filename + ".tmp")), encodingOut);
            IOUtils.copy(reader, writer);
            // The streams are closed before the delete and move so the temp file is fully flushed;
            // closeQuietly in finally covers the paths where these lines were skipped.
            reader.close();
            writer.close();
            new File(filename).delete();
            FileUtils.moveFile(new File(filename + ".tmp"), new File(filename));
        } catch (IOException ex) {
            System.err.println(filename + ": " + ex.getMessage());
        } finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(writer);
        }
    }

    public void process(File file) throws Exception {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles gives null when the directory cannot be read; returning here skips only
            // that subtree.
            if (children == null) {
                System.err.println(file.getAbsolutePath() + ": cannot list directory");
                return;
            }
            for (File child : children)
                process(child);
        } else {
            // The absolute path makes the ".tmp" file land beside the original, in the same
            // directory.
            transcode(file.getAbsolutePath());
        }
    }
}
