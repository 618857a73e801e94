package org.brarimex.foundation3.xliff.filters;

import java.io.File;

import org.apache.commons.configuration.Configuration;

/**
 * What an {@link XliffAligner} aligns: the source and the translated document, and the filter
 * configuration to read them with.
 */
public class XliffAlignerInitializeInfo {

    private final File _sourceFile;

    private final File _targetFile;

    private final Configuration _configuration;

    public XliffAlignerInitializeInfo(File sourceFile, File targetFile, Configuration configuration) {
        _sourceFile = sourceFile;
        _targetFile = targetFile;
        _configuration = configuration;
    }

    public File getSourceFile() {
        return _sourceFile;
    }

    public File getTargetFile() {
        return _targetFile;
    }

    public Configuration getConfiguration() {
        return _configuration;
    }
}
