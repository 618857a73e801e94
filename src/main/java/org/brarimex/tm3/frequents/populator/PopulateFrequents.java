package org.brarimex.tm3.frequents.populator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.configuration.frequents.FrequentsPopulatorConfigParser;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.configuration.frequents.populator.FrequentsPopulatorConfiguration;
import org.brarimex.tm3.frequents.populator.source.TxlfPopulator;
import org.brarimex.tm3.frequents.populator.unk.UnkHolder;
import org.brarimex.tm3.frequents.populator.util.FrequentsPopulatorValidator;
import org.brarimex.tm3.frequents.populator.writer.XliffDocumentWriter;
import org.brarimex.tm3.frequents.report.ReportInfo;
import org.brarimex.tm3.frequents.report.population.PopulationConfigurationOptions;

/**
 * Main class used to populate the txlf files. A process method is used to
 * kick-off the population process. Once completed the path to the population
 * report is returned.
 */
public class PopulateFrequents {

	private static final Log LOG = LogFactory.getLog(PopulateFrequents.class);

	private String _appSignature;

	private FrequentsPopulatorConfiguration _configuration;

	private final String _outputDirectory;

	private String _pathToReport;

	private String _phaseName;

	private final PopulationConfigurationOptions _populationConfigurationOptions;

	private final ReportInfo _reportInfo;

	private Locale _sourceLocale;

	private final List<String> _sourceTxlfFiles;

	private Locale _targetLocale;

	private TxlfPopulator _txlfPopulator;

	private final List<String> _unkFiles;

	private UnkHolder _unkHolder;

	private Configuration _userConfiguration;

	private boolean _viewLogFile;

	private XliffDocumentWriter _xliffDocumentWriter;

	/**
	 * Constructor which take the source and target locales, the unk file path,
	 * the path to the txlf files to populate and the output directory to which
	 * newly write txlf file is written.
	 *
	 * @param sourceLocale
	 *            source {@link Locale} of frequent pair file
	 * @param targetLocale
	 *            target {@link Locale} of frequent pair file
	 * @param unkFile
	 *            path to frequent paired file
	 * @param sourceTxlfFile
	 *            path to source XLIFF file
	 * @param outputDirectory
	 *            path to output directory
	 */
	public PopulateFrequents(Locale sourceLocale, Locale targetLocale, String unkFile, String sourceTxlfFile, String outputDirectory) {
		// List.of throws NullPointerException on a null element, so a null unkFile or
		// sourceTxlfFile fails here before validation.
		FrequentsPopulatorValidator.validateParams(sourceLocale, targetLocale, List.of(unkFile), List.of(sourceTxlfFile),
				outputDirectory);

		this._sourceLocale = sourceLocale;
		this._targetLocale = targetLocale;
		// Copied into ArrayLists: both lists are sorted in place later.
		this._unkFiles = new ArrayList<>(List.of(unkFile));
		this._sourceTxlfFiles = new ArrayList<>(List.of(sourceTxlfFile));
		this._outputDirectory = outputDirectory;
		this._reportInfo = new ReportInfo();
		this._populationConfigurationOptions = new PopulationConfigurationOptions();
		this._viewLogFile = false;
	}

	/**
	 * Constructor that take the source and target locales, the unk file path,
	 * the path to the txlf files to populate and the output directory to which
	 * newly write txlf file is written.
	 *
	 * @param sourceLocale
	 *            source {@link Locale} of frequent pair file
	 * @param targetLocale
	 *            target {@link Locale} of frequent pair file
	 * @param unkFiles
	 *            {@link List} of frequent paired files
	 * @param txlfs
	 *            {@link List} of XLIFF files
	 * @param outputDirectory
	 *            path to output directory
	 */
	public PopulateFrequents(Locale sourceLocale, Locale targetLocale, List<String> unkFiles, List<String> txlfs, String outputDirectory) {
		FrequentsPopulatorValidator.validateParams(sourceLocale, targetLocale, unkFiles, txlfs, outputDirectory);

		this._sourceLocale = sourceLocale;
		this._targetLocale = targetLocale;
		// Both lists are kept by reference, and _process sorts the txlf list in place, which
		// reorders the caller's list.
		this._unkFiles = unkFiles;
		this._sourceTxlfFiles = txlfs;
		this._outputDirectory = outputDirectory;
		this._reportInfo = new ReportInfo();
		this._populationConfigurationOptions = new PopulationConfigurationOptions();
		this._viewLogFile = false;
	}

	/**
	 * Returns {@link PopulationConfigurationOptions}.
	 *
	 * @return
	 * {@link PopulationConfigurationOptions}
	 */
	public PopulationConfigurationOptions getPopulationConfigurationOptions() {
		return this._populationConfigurationOptions;
	}

	/**
	 * Returns information if report file needs to be open after processing has
	 * been complete.
	 *
	 * @return
	 * {@code true} if report file needs to be opened, otherwise {@code false}
	 */
	public boolean isViewLogFile() {
		return this._viewLogFile;
	}

	/**
	 * Starts the population process.
	 *
	 * @param pathToReport
	 * 		full path with file name to the population report.
	 *
	 * @param populateOnlyEmptyTargets
	 * 		{@code true} indicates only population errors are logged,
	 *                                   {@code false} indicates all populated segments are logged.
	 *
	 * @param stripDirectories
	 * 		{@code true} means strip the directories depth to all file paths
	 *                             {@code false} means don't strip the directories depth
	 *
	 * @throws TmException
	 * @return the given path with file name of the report after processing.
	 */
	public String process(String pathToReport, boolean populateOnlyEmptyTargets, boolean stripDirectories)
							throws TmException {
		// setConfiguration must have been called with a non-null configuration first, because
		// setup and the report options read _configuration without a null check.
		this._initializeComponents(pathToReport, populateOnlyEmptyTargets, stripDirectories);

		// A null or empty report path means no report is built, yet the argument is still returned
		// as given.
		this._pathToReport = pathToReport;

		this._process();

		return pathToReport;
	}

	/**
	 * Sets application signature.
	 *
	 * @param applicationSignature
	 * 		application signature
	 */
	public void setApplicationSignature(String applicationSignature) {
		this._appSignature = applicationSignature;
	}

	/**
	 * Configuration set.
	 */
	public void setConfiguration(Configuration userConfiguration) {
		// A null configuration is ignored, and any earlier configuration stays in effect.
		if (userConfiguration == null) {
			return;
		}

		// Only a properties-file configuration has a file name to record in the report options.
		if (userConfiguration instanceof PropertiesConfiguration) {
			PropertiesConfiguration populatorConfig = (PropertiesConfiguration) userConfiguration;
			this.getPopulationConfigurationOptions().setConfigFile(populatorConfig.getFileName());
		}

		this._userConfiguration = userConfiguration;
		this._configuration = FrequentsPopulatorConfigParser.parse(userConfiguration);
	}

	/**
	 * Set the phase name passed to the population of each XLIFF file
	 *
	 * @param phaseName
	 * 		String
	 */
	public void setPhaseName(String phaseName) {
		this._phaseName = phaseName;
	}

	/**
	 * Set the source locale.
	 *
	 * @param sourceLocale
	 * 		{@link Locale}
	 */
	public void setSourceLocale(Locale sourceLocale) {
		// Setting the locale after construction skips the constructor's validation call. The value
		// is read only when process runs.
		this._sourceLocale = sourceLocale;
	}

	/**
	 * Set the target locale.
	 *
	 * @param targetLocale
	 * 		{@link Locale}
	 */
	public void setTargetLocale(Locale targetLocale) {
		this._targetLocale = targetLocale;
	}

	/**
	 * Set whether the report should be viewed.
	 *
	 * @param viewLogFile
	 * 		whether to view the log
	 */
	public void setViewLogFile(boolean viewLogFile) {
		this._viewLogFile = viewLogFile;
	}

	/**
	 * Close the unk holder.
	 */
	private void _disconnectTempTm() {
		this.getUnkHolder().close();
	}

	private String _extractDirectory(File file) {
		String path = file.getAbsolutePath();
		// This keeps the absolute path up to the last separator: "/data/in/a.txlf" gives
		// "/data/in".
		return path.substring(0, path.lastIndexOf(File.separatorChar));
	}

	private String _getAppSignature() {
		return this._appSignature;
	}

	private FrequentsPopulatorConfiguration _getConfiguration() {
		return this._configuration;
	}

	private String _getOutputDirectory() {
		return this._outputDirectory;
	}

	private String _getPathToReport() {
		return this._pathToReport;
	}

	/**
	 * Return the phase name.
	 *
	 * @return String
	 */
	private String _getPhaseName() {
		return this._phaseName;
	}

	/**
	 * Return the data collected for the report.
	 */
	private ReportInfo _getReportInfo() {
		return this._reportInfo;
	}

	/**
	 * @return the source locale
	 */
	private Locale _getSourceLocale() {
		return this._sourceLocale;
	}

	/**
	 * @return the paths to the txlf files to populate
	 */
	private List<String> _getSourceTxlfFiles() {
		return this._sourceTxlfFiles;
	}

	/**
	 * @return the target locale
	 */
	private Locale _getTargetLocale() {
		return this._targetLocale;
	}

	private TxlfPopulator _getTxlfPopulator() {
		return this._txlfPopulator;
	}

	/**
	 * @return the paths to the unk files
	 */
	private List<String> _getUnkFiles() {
		return this._unkFiles;
	}

	private UnkHolder getUnkHolder() {
		return this._unkHolder;
	}

	private Configuration _getUserConfiguration() {
		// Retrieve user configuration
		return this._userConfiguration;
	}

	private XliffDocumentWriter _getXliffDocumentWriter() {
		return this._xliffDocumentWriter;
	}

	/**
	 * Initializes the components used for the population
	 *
	 * @throws RuntimeException
	 */
	private void _initializeComponents(String pathToReport, boolean populateOnlyEmptyTargets, boolean stripDirectories) {
		this._xliffDocumentWriter = new XliffDocumentWriter(this._getOutputDirectory());

		try {
			// The whitespace flag comes from the parsed configuration, so UnkHolder uses the same
			// setting the report options show.
			this._unkHolder = new UnkHolder(this._getUnkFiles(), this._getSourceLocale(), this._getTargetLocale(),
					_getUserConfiguration(), _isIgnoreWhitespace());
			this._getReportInfo().setUniqueFilesInfo(this._unkHolder.getFileInfos());
		} catch (TmException exc) {
			// The exception is rethrown unchecked with its message only, so callers of process see
			// a RuntimeException rather than a TmException.
			throw new RuntimeException(exc.getMessage());
		}
		this._setPopulationConfigurationOptions(pathToReport, populateOnlyEmptyTargets, stripDirectories);
		this._getReportInfo().setConfigurationOptions(this.getPopulationConfigurationOptions());
		// The populator shares this UnkHolder, writer and ReportInfo, so its results go into the
		// same report data.
		this._txlfPopulator = new TxlfPopulator(this._getConfiguration(), this._getSourceLocale(),
				this._getTargetLocale(), this.getUnkHolder(), this._getXliffDocumentWriter(), this._getReportInfo());
	}

	private boolean _isIgnoreWhitespace() {
		return this._getConfiguration().isIgnoreWhitespace();
	}

	private void _populateTxlfFile(String sourceTxlf, int txlfPosition) throws TmException {
		this._getTxlfPopulator().populateTxlfFile(sourceTxlf, txlfPosition, this._getPhaseName());
	}

	/**
	 * run the actual population
	 */
	private void _populateTxlfFiles(List<String> txlfFiles) throws TmException {

		for (int i = 0; i < txlfFiles.size(); i++) {
			// The index is the file's position in the sorted list and is passed on as
			// txlfPosition.
			this._populateTxlfFile(txlfFiles.get(i), i);
		}
		// The report is built once, only after every file has been populated. A failure in any
		// file skips it.
		if (StringUtils.isNotEmpty(this._getPathToReport())) {
			try {
				this._getTxlfPopulator().buildReport(this._getPathToReport());
			} catch (TmException exc) {
				// Both failures become a TmException with the same prefix, and only the message of
				// the original exception is kept.
				throw new TmException("Can't build population report. " + exc.getMessage());
			} catch (IOException exc) {
				throw new TmException("Can't build population report. " + exc.getMessage());
			}
		}
	}

	/**
	 * run the actual population
	 *
	 * @throws TmException
	 */
	private void _process() throws TmException {

		List<String> txlfFiles = this._getSourceTxlfFiles();

		if (CollectionUtils.isEmpty(this._getUnkFiles()) || (CollectionUtils.isEmpty(txlfFiles))) {
			// Nothing to populate.
			this._disconnectTempTm();
			return;
		}

		// Files are populated in lexicographic path order.
		Collections.sort(txlfFiles);
		try {
			this._populateTxlfFiles(txlfFiles);
		} finally {
			// The UnkHolder is closed whether population succeeds or throws.
			this._disconnectTempTm();
		}
	}

	private void _setPopulationConfigurationOptions(String pathToReport, boolean populateOnlyEmptyTargets,
			boolean stripDirectories) {

		this.getPopulationConfigurationOptions().setSourceLanguage(this._getSourceLocale().toString());
		this.getPopulationConfigurationOptions().setTargetLanguage(this._getTargetLocale().toString());
		this.getPopulationConfigurationOptions().setFrequentsFiles(this._getUnkFiles());
		// This runs before _process sorts the list, so the path comes from the first file in the
		// given order. One file records its own path, several record that file's directory, and a
		// missing file leaves the path unset.
		if (this._getSourceTxlfFiles().size() > 0) {
			File pathToFiles = new File(this._getSourceTxlfFiles().get(0));
			if (pathToFiles.exists()) {
				if (this._getSourceTxlfFiles().size() == 1) {
					this.getPopulationConfigurationOptions().setPathToTXLF(pathToFiles.getPath());
				} else {
					this.getPopulationConfigurationOptions().setPathToTXLF(this._extractDirectory(pathToFiles));
				}
			}
		}
		this.getPopulationConfigurationOptions().setOutputDirectory(this._getOutputDirectory());
		this.getPopulationConfigurationOptions().setLogFile(pathToReport);
		// populateOnlyEmptyTargets is used here only as the report's errors-only logging option.
		this.getPopulationConfigurationOptions().setLogPopulationErrorsOnly(populateOnlyEmptyTargets);
		this.getPopulationConfigurationOptions().setStripDirectories(stripDirectories);
		// This copies the current _viewLogFile, so setViewLogFile must be called before process
		// for the value to be recorded.
		this.getPopulationConfigurationOptions().setViewLogFile(this.isViewLogFile());
		this.getPopulationConfigurationOptions().setPopulateContextMatches(this._getConfiguration().isPopulateContextMatch());
		this.getPopulationConfigurationOptions().setPopulateLockedSegments(this._getConfiguration().isPopulateLockedSegment());
		this.getPopulationConfigurationOptions().setPopulateExactMatches(this._getConfiguration().isPopulateExactMatch());
		this.getPopulationConfigurationOptions().setIgnoreWhitespaces(this._getConfiguration().isIgnoreWhitespace());
		this.getPopulationConfigurationOptions().setPopulateSegmentHistory(this._getConfiguration().isPopulateSegmentHistory());
	}
}
