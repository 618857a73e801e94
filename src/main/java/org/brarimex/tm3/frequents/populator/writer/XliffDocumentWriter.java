/*
 * Saves an XLIFF document either in a configured output directory or beside the file it was read
 * from. writeTxlfFile splits the input path into directory, file name, base name and extension.
 * createOutputFileName picks the target path from those parts, then any missing parent directories
 * are created and the document saves itself there. With an output directory the file keeps its own
 * name; without one, "-populated." is woven into the name instead.
 */
package org.brarimex.tm3.frequents.populator.writer;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;

public class XliffDocumentWriter {

	private static final String POPULATED = "-populated.";
	private String _outputDirectory;
	
	public XliffDocumentWriter(String outputDirectory) {
		_outputDirectory = outputDirectory;
	}

	public void writeTxlfFile(String txlfFile, XliffDocument doc) {
		// Relative input paths are resolved against the working directory first, so dirName is a
		// full path ending in a separator.
		String absolutePath = new File(txlfFile).getAbsolutePath();
		String fileName = FilenameUtils.getName(absolutePath);
		String dirName = FilenameUtils.getFullPath(absolutePath);
		String baseName = FilenameUtils.getBaseName(fileName);
		String extension = FilenameUtils.getExtension(fileName);
		String outputFileName = createOutputFileName(dirName, baseName, fileName, extension);
		File outputFile = new File(outputFileName);
		outputFile.getParentFile().mkdirs();
		doc.save(outputFile);
	}

	private String createOutputFileName(String dirName, String baseName, String fileName, String extension) {
		String outputFileName;
		if (StringUtils.isNotBlank(getOutputDirectory())) {
			// A relative output directory is placed beneath the input file's own directory, as
			// dirName + out + separator + file name.
			if (new File(getOutputDirectory()).isAbsolute()) {
				outputFileName = getOutputDirectory().concat(File.separator)
						.concat(fileName);
			} else {
				outputFileName = dirName.concat(getOutputDirectory()).concat(File.separator)
						.concat(fileName);
			}
		} else {
			// Example: report.docx.txlf gives base report.docx and parts [report, docx]; docx is a
			// known source extension, so the marker goes before it, giving
			// report-populated.docx.txlf. a.txlf gives a-populated.txlf, and a.b.txlf, with no
			// known extension, gives a.b-populated.txlf.
			List<String> baseNameParsed = XliffDocumentWriterHelper.parseBaseName(baseName);
			boolean populatedAdded = false;
			if (baseNameParsed.size() == 1) {
				outputFileName = dirName.concat(baseName).concat(POPULATED).concat(extension);
			} else {
				outputFileName = dirName;
				for (int i = 0; i < baseNameParsed.size(); i++) {
					outputFileName = outputFileName.concat(baseNameParsed.get(i));
					if (i < baseNameParsed.size() - 1 && XliffDocumentWriterHelper.SOURCE_EXTENSIONS.contains(baseNameParsed.get(i + 1))
							&& !populatedAdded) {
						outputFileName = outputFileName.concat(POPULATED);
						populatedAdded = true;
					} else if (i != baseNameParsed.size() - 1){
						outputFileName = outputFileName.concat(String.valueOf(XliffDocumentWriterHelper.DOT));
					}
				} 
				outputFileName = populatedAdded ? 
						outputFileName.concat(String.valueOf(XliffDocumentWriterHelper.DOT)).concat(extension) : 
						outputFileName.concat(POPULATED).concat(extension);
			}
		}
		return outputFileName;
	}

	private String getOutputDirectory() {
		return _outputDirectory;
	}

}
