package org.brarimex.tm3.frequents.report.population;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.frequents.report.AbstractConfigurationOptions;
import org.brarimex.tm3.frequents.utils.ConfigurationOptionType;

/**
 * Each option starts from its constant default, and each get...Type method reports DEFAULT when
 * the current value matches that default and CUSTOM otherwise.
 */
public class PopulationConfigurationOptions extends AbstractConfigurationOptions {

    /**
     * This is an immutable empty list shared by every instance. Calling add on the list returned
     * before a setter call throws UnsupportedOperationException, so replace the list through
     * setFrequentsFiles instead.
     */
    private static final List<String> FREQUENTS_FILES = List.of();

    private static final String LOG_FILE = "PopulateLog.html";

    private static final boolean LOG_POPULATION_ERRORS_ONLY = false;

    private static final String OUTPUT_DIRECTORY = "";

    private static final String PATH_TO_TXLF = "";

    private static final boolean POPULATE_CONTEXT_MATCHES = true;

    private static final boolean POPULATE_EXACT_MATCHES = true;

    private static final boolean POPULATE_LOCKED_SEGMENTS = true;

    private static final boolean POPULATE_SEGMENT_HISTORY = false;

    private static final boolean STRIP_DIRECTORIES = false;

    private static final boolean VIEW_LOG_FILE = false;

    private List<String> _frequentsFiles = FREQUENTS_FILES;

    private String _logFile = LOG_FILE;

    private boolean _logPopulationErrorsOnly = LOG_POPULATION_ERRORS_ONLY;

    private String _outputDirectory = OUTPUT_DIRECTORY;

    private String _pathToTXLF = PATH_TO_TXLF;

    private boolean _populateContextMatches = POPULATE_CONTEXT_MATCHES;

    private boolean _populateExactMatches = POPULATE_EXACT_MATCHES;

    private boolean _populateLockedSegments = POPULATE_LOCKED_SEGMENTS;

    private boolean _populateSegmentHistory = POPULATE_SEGMENT_HISTORY;

    private boolean _stripDirectories = STRIP_DIRECTORIES;

    private boolean _viewLogFile = VIEW_LOG_FILE;

    public List<String> getFrequentsFiles() {
        // Returns the stored reference. It can be null after setFrequentsFiles(null).
        return _frequentsFiles;
    }

    public ConfigurationOptionType getFrequentsFilesType() {
        // if argument is not provided on the CLI, or is provided but only as an empty directory path and no files, it means we deal with default option
            if (Objects.isNull(getFrequentsFiles()) || getFrequentsFiles().equals(FREQUENTS_FILES)) {
                return ConfigurationOptionType.DEFAULT;
            }
            else {
                return ConfigurationOptionType.CUSTOM;
            }
    };

    public String getLogFile() {
        return _logFile;
    }

    public ConfigurationOptionType getLogFileType() {
        // only the default log file name means we deal with default option
        if (StringUtils.isNotEmpty(getLogFile()) && getLogFile().equals(LOG_FILE)) {
            return ConfigurationOptionType.DEFAULT;
        }
        else {
            return ConfigurationOptionType.CUSTOM;
        }
    };

    public ConfigurationOptionType getLogPopulationErrorsOnlyType() {
        // if argument is not provided on the CLI, or is provided and value set to false, it means we deal with default option
        if (!isLogPopulationErrorsOnly()) {
            return ConfigurationOptionType.DEFAULT;
        }
        else {
            return ConfigurationOptionType.CUSTOM;
        }
    };

    public String getOutputDirectory() {
        // Null and empty are both turned into OUTPUT_DIRECTORY, so this getter never returns null.
        if (StringUtils.isEmpty(_outputDirectory)) {
            return OUTPUT_DIRECTORY;
        }
        else {
            return _outputDirectory;
        }
    }

    public ConfigurationOptionType getOutputDirectoryType() {
        // if argument is not provided on the CLI or only empty value is provided, it means we deal with default option
        if (StringUtils.isEmpty(getOutputDirectory()) || getOutputDirectory().equals(OUTPUT_DIRECTORY)) {
            return ConfigurationOptionType.DEFAULT;
        }
        else {
            return ConfigurationOptionType.CUSTOM;
        }
    };

    public String getPathToTXLF() {
        return _pathToTXLF;
    }

    public ConfigurationOptionType getPathToTXLFType() {
        // if argument is not provided on the CLI, or is provided but only as an empty directory path and no files, it means we deal with default option
        if (StringUtils.isEmpty(getPathToTXLF()) || getPathToTXLF().equals(PATH_TO_TXLF)) {
            return ConfigurationOptionType.DEFAULT;
        }
        else {
            return ConfigurationOptionType.CUSTOM;
        }
    };

    public ConfigurationOptionType getPopulateContextMatchesType() {
        // if argument is not provided on the CLI, or is provided and value set to true, it means we deal with default option
        if (isPopulateContextMatches()) {
            return ConfigurationOptionType.DEFAULT;
        }
        else {
            return ConfigurationOptionType.CUSTOM;
        }
    };

    public ConfigurationOptionType getPopulateExactMatchesType() {
        // if argument is not provided on the CLI, or is provided and value set to true, it means we deal with default option
        if (isPopulateExactMatches()) {
            return ConfigurationOptionType.DEFAULT;
        }
        else {
            return ConfigurationOptionType.CUSTOM;
        }
    };

    public ConfigurationOptionType getPopulateLockedSegmentsType() {
        // if argument is not provided on the CLI, or is provided and value set to true, it means we deal with default option
        if (isPopulateLockedSegments()) {
            return ConfigurationOptionType.DEFAULT;
        }
        else {
            return ConfigurationOptionType.CUSTOM;
        }
    };

    public ConfigurationOptionType getPopulateSegmentHistoryType() {
        // if argument is not provided on the CLI, or is provided and value set to false, it means we deal with default option
        if (!isPopulateSegmentHistory()) {
            return ConfigurationOptionType.DEFAULT;
        }
        else {
            return ConfigurationOptionType.CUSTOM;
        }
    };

    public ConfigurationOptionType getStripDirectoriesType() {
        // if argument is not provided on the CLI, or is provided and value set to false, it means we deal with default option
        if (!isStripDirectories()) {
            return ConfigurationOptionType.DEFAULT;
        }
        else {
            return ConfigurationOptionType.CUSTOM;
        }
    };

    public ConfigurationOptionType getViewLogFileType() {
        // if argument is not provided on the CLI, or is provided and value set to false, it means we deal with default option
        if (!isViewLogFile()) {
            return ConfigurationOptionType.DEFAULT;
        }
        else {
            return ConfigurationOptionType.CUSTOM;
        }
    };

    public boolean isLogPopulationErrorsOnly() {
        return _logPopulationErrorsOnly;
    }

    public boolean isPopulateContextMatches() {
        return _populateContextMatches;
    }

    public boolean isPopulateExactMatches() {
        return _populateExactMatches;
    }

    public boolean isPopulateLockedSegments() {
        return _populateLockedSegments;
    }

    public boolean isPopulateSegmentHistory() {
        return _populateSegmentHistory;
    }

    public boolean isStripDirectories() {
        return _stripDirectories;
    }

    public boolean isViewLogFile() {
        return _viewLogFile;
    }
    /**
     * Stores the caller's list without copying it, so later changes to that list show up here.
     */
    public void setFrequentsFiles(List<String> frequentsFiles) {
        _frequentsFiles = frequentsFiles;
    }

    public void setLogFile(String logFile) {
        _logFile = logFile;
    }

    public void setLogPopulationErrorsOnly(boolean logPopulationErrorsOnly) {
        _logPopulationErrorsOnly = logPopulationErrorsOnly;
    }

    public void setOutputDirectory(String outputDirectory) {
        _outputDirectory = outputDirectory;
    }

    public void setPathToTXLF(String pathToTXLF) {
        _pathToTXLF = pathToTXLF;
    }

    public void setPopulateContextMatches(boolean populateContextMatches) {
        _populateContextMatches = populateContextMatches;
    }

    public void setPopulateExactMatches(boolean populateExactMatches) {
        _populateExactMatches = populateExactMatches;
    }

    public void setPopulateLockedSegments(boolean populateLockedSegments) {
        _populateLockedSegments = populateLockedSegments;
    }

    public void setPopulateSegmentHistory(boolean populateSegmentHistory) {
        _populateSegmentHistory = populateSegmentHistory;
    }

    public void setStripDirectories(boolean stripDirectories) {
        _stripDirectories = stripDirectories;
    }

    public void setViewLogFile(boolean viewLogFile) {
        _viewLogFile = viewLogFile;
    }
}
