/*
 * Turns a list of file descriptions into one pass over file-backed analysis documents, ordered by
 * each entry's sort filename. The constructor groups paths by sort filename, collator-sorts those
 * names and flattens the groups into a path list that hasNext and next walk once.
 */
package org.brarimex.tm3.analyzer.impl;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalysisFileInfo;
import org.brarimex.tm3.analyzer.DocumentIterator;
import org.brarimex.tm3.analyzer.FileAnalysisDocument;

public class SortedMultiDocumentIterator implements DocumentIterator {

	private int _filesCount;
	private Iterator<String> _pathToFiles;

	public SortedMultiDocumentIterator(List<AnalysisFileInfo> analysisFileInfoList) {
		List<String> pathToFiles = sortFilenames(analysisFileInfoList);
		_pathToFiles = pathToFiles.iterator();
		// The total includes duplicate paths and stays fixed as next advances.
		_filesCount = pathToFiles.size();
	}

	@Override
	public int getDocumentCount() {
		return getFilesCount();
	}

	@Override
	public boolean hasNext() {
		return getPathToFiles().hasNext();
	}

	@Override
	public AnalysisDocument next() {
		// Throws once all paths are consumed, so callers check hasNext first.
		String name = getPathToFiles().next();
		return new FileAnalysisDocument(name, new File(name));
	}

	private int getFilesCount() {
		return _filesCount;
	}

	private Iterator<String> getPathToFiles() {
		return _pathToFiles;
	}

	/*
	 * Maps file names to path. Keys - name, values - path List.
	 */
	private Map<String, List<String>> mapFileNameToPath(List<AnalysisFileInfo> analysisFileInfoList) {
		Map<String, List<String>> namePath = new HashMap<>();
		for (AnalysisFileInfo analysisFileInfo : analysisFileInfoList) {
			List<String> pathsToFiles = namePath.get(analysisFileInfo.getSortFilename());
			// A missing key gives null, which isEmpty treats as empty, so the first file with a
			// given sort name starts a new list.
			if (CollectionUtils.isEmpty(pathsToFiles)) {
				pathsToFiles = new ArrayList<>();
			}
			pathsToFiles.add(analysisFileInfo.getPathToFile());
			namePath.put(analysisFileInfo.getSortFilename(), pathsToFiles);
		}
		return namePath;
	}

	private List<String> sortFilenames(List<AnalysisFileInfo> analysisFileInfoList) {
		List<String> result = new LinkedList<>();
		Map<String, List<String>> namePath = mapFileNameToPath(analysisFileInfoList);
		List<String> fileNames = new ArrayList<>(namePath.keySet());
		Collator collator = Collator.getInstance();

		// The default-locale collator follows language rules rather than character codes, so the
		// order can change with the locale.
		fileNames.sort((o1, o2) -> collator.compare(o1, o2));

		for (String filename : fileNames) {
			// Paths sharing a sort name keep their input order.
			result.addAll(namePath.get(filename));
		}
		return result;
	}
}
