/*
 * Splits a file path into its parent directory and its final name component. The parent is taken
 * once, at construction. Callers combine the two to build output paths next to the file.
 */
package org.brarimex.tm3.xliff.tools.historyinserter;

import java.io.File;
import java.nio.file.Paths;

public class FileManager {

    private final String rootDirectory;

    public FileManager(String preModDirectory) {
        rootDirectory = new File(preModDirectory).getParent();
    }

    public String getLocalFileName(String fileName) {
        return Paths.get(fileName).getFileName().toString();
    }

    public String getRootDirectory() {
        return rootDirectory;
    }

}
