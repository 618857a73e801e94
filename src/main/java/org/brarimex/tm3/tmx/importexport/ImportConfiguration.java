/*
 * Holds where an import reads from and writes to, plus options that the updater stages receive as
 * part of the whole object. ImportManager starts a pipeline only when the input file is non-null.
 * Outside test mode it also requires a non-null output file.
 */
package org.brarimex.tm3.tmx.importexport;

import java.io.File;
import java.io.InputStream;

import org.brarimex.tm3.api.UpdateOption;

public class ImportConfiguration {
	
	/**
	 * Both the input and the output type default to "file".
	 */
	private String _inputType = "file";
	private File _inputFile;
	private InputStream _inputStream;
	private String _outputType = "file";
	private boolean _multilingual  = false;
	
	private File _outputFile;
	
	private String _GLServerUrl;
	public String getGLServerUrl() {
		return _GLServerUrl;
	}

	public void setGLServerUrl(String string) {
		_GLServerUrl = string;
	}

	// Updating options
	private UpdateOption _updateOption = UpdateOption.OVERWRITE;

	/**
	 * Leaves both files null, so setInputFile must be called before analyze or runImport;
	 * otherwise they only record a message.
	 */
	public ImportConfiguration() {
		super();
	}
	
	public ImportConfiguration(File inputFile, File outputFile) {
		super();
		_inputFile = inputFile;
		_outputFile = outputFile;
	}

	public File getInputFile() {
		return _inputFile;
	}
	public void setInputFile(File inputFile) {
		_inputFile = inputFile;
	}
	
	public InputStream getInputStream() {
		return _inputStream;
	}
	public void setInputStream(InputStream inputStream) {
		_inputStream = inputStream;
	}
	
	public String getInputType() {
		return _inputType;
	}
	public void setInputType(String inputType) {
		_inputType = inputType;
	}
	
	public boolean isMultilingual() {
		return _multilingual;
	}
	public void setMultilingual(boolean multilingual) {
		_multilingual = multilingual;
	}
	
	public File getOutputFile() {
		return _outputFile;
	}
	public void setOutputFile(File outputFile) {
		_outputFile = outputFile;
	}
	
	public String getOutputType() {
		return _outputType;
	}
	public void setOutputType(String outputType) {
		_outputType = outputType;
	}
	
	public UpdateOption getUpdateOption() {
		return _updateOption;
	}
	public void setUpdateOption(UpdateOption updateOption) {
		_updateOption = updateOption;
	}

}
