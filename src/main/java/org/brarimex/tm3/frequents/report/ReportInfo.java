/*
 * Collects everything one report needs: the configuration options, one entry per processed file
 * and the unique-file entries, with each list starting empty.
 */
package org.brarimex.tm3.frequents.report;

import java.util.ArrayList;
import java.util.List;

public class ReportInfo {

    /**
     * Null until setConfigurationOptions is called.
     */
    private AbstractConfigurationOptions _configurationOptions = null;
    private List<AbstractFileInfo> _filesInfo = new ArrayList<>();
    private List<UniqueFileInfo> _uniqueFilesInfo = new ArrayList<>();

    public void addFileInfo(AbstractFileInfo fileInfo) {
	_filesInfo.add(fileInfo);
    }

    public AbstractConfigurationOptions getConfigurationOptions() {
	return _configurationOptions;
    }

    public List<AbstractFileInfo> getFilesInfo() {
	return _filesInfo;
    }

	public List<UniqueFileInfo> getUniqueFilesInfo() {
		return _uniqueFilesInfo;
	}

    public void setConfigurationOptions(AbstractConfigurationOptions configurationOptions) {
	_configurationOptions = configurationOptions;
    }

    /**
     * Stores the given list itself, so later addFileInfo calls append to the caller's list;
     * passing null makes addFileInfo throw NullPointerException.
     */
    public void setFilesInfo(List<AbstractFileInfo> filesInfo) {
	_filesInfo = filesInfo;
    }

	public void setUniqueFilesInfo(List<UniqueFileInfo> uniqueFilesInfo) {
		this._uniqueFilesInfo = uniqueFilesInfo;
	}
}
