/*
 * Drains a queue of reader results and writes each translation unit into a TMX 1.4 file, or only
 * counts them when the test flag is set. update opens the file, writes the XML prolog and a header
 * built from the import options, then pulls results with get() until it returns null, handing each
 * one to processElement. processElement writes the unit's XML, bumps the shared imported count and
 * reports progress. It returns false on a fatal reader result, a failed unit or a cancelled
 * progress call, which ends the loop. After the loop the count goes back into the import options
 * and the queue is told the consumer is done.
 */
package org.brarimex.tm3.tmx.importexport.exporttmx;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.progress.ProcessStatus;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.importexport.ImportConfiguration;
import org.brarimex.tm3.tmx.importexport.ImportOptions;
import org.brarimex.tm3.tmx.importexport.exportwf.FileWriter;
import org.brarimex.tm3.tmx.importexport.util.ReaderError;
import org.brarimex.tm3.tmx.importexport.util.ReaderResult;
import org.brarimex.tm3.tmx.importexport.util.ReaderResultQueue;

public class TmxUpdater {

	private ImportOptions _importOptions = null;
	private ImportConfiguration _importConfiguration = null;
	private ReaderResultQueue _correctorQueue;
	private ProcessStatus _processStatus;
	private FileWriter fileWriter;
	private int _importedTuCount = 0;


	/**
	 * Only stores its arguments; the output file is opened later, by update.
	 */
	public TmxUpdater(ReaderResultQueue correctorQueue, ProcessStatus processStatus,
			ImportOptions importOptions, ImportConfiguration importConfiguration) {
		_importOptions = importOptions;
		_importConfiguration = importConfiguration;
		_correctorQueue = correctorQueue;
		_processStatus = processStatus;
	}

	/**
	 * With test true no file is opened or written, but the queue is still drained, units are still
	 * counted and progress is still reported. Any output type other than "file" ends the queue's
	 * consumer side at once and sets an unsupported-output error as the process result.
	 */
	public void update(boolean test) throws Exception {
		
		if (_importConfiguration.getOutputType().equals("file")) {

			String message;
			File outputFile;
			
			boolean throwError;
			// Reset to null so the finally block can tell whether a writer was actually opened.
			fileWriter = null;
			try {
			if (!test) {
				outputFile = _importConfiguration.getOutputFile();
				fileWriter = new FileWriter(outputFile.getAbsolutePath(), "UTF-8");
				fileWriter.writeln("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				fileWriter.writeln("<!DOCTYPE tmx SYSTEM \"tmx14.dtd\">");
				fileWriter.writeln("<tmx version=\"1.4\">");
				// The admin and source languages are both set from the declared source language,
				// and the creation id is the OS user running the JVM.
				TmxHeader header = new TmxHeader();
				header.setCreationDate(new Date());
				header.setCreationId(System.getProperty("user.name"));
				header.setCreationTool("Wordfast");
				header.setCreationToolVersion(_importOptions.getVersion());
				// TMX has no "Undefined" segtype: it is taken as sentence, as TmxSyntaxFixer takes a
				// missing one.
				String segtype = _importOptions.getFinalSegmentationType();
				header.setSegmentationType(segtype.equals("Undefined") ? "sentence" : segtype);
				header.setOriginalFormat("Wordfast TM");
				header.setAdminLang(_importOptions.getDeclaredSourceLanguage());
				header.setSourceLang(_importOptions.getDeclaredSourceLanguage());
				header.setDatatype("plaintext");
				header.setOriginalEncoding("UTF-8");
				// Each optional header prop is added only when its option is not blank, so unset
				// options leave no empty prop elements behind.
				if (StringUtils.isNotBlank(_importOptions.getHeaderUser()))
					header.addProp("x-header-user", _importOptions.getHeaderUser() );
				if (StringUtils.isNotBlank(_importOptions.getHeaderAttribute1()))
					header.addProp("x-header-attribute1", _importOptions.getHeaderAttribute1() );
				if (StringUtils.isNotBlank(_importOptions.getHeaderAttribute2()))
					header.addProp("x-header-attribute2", _importOptions.getHeaderAttribute2() );
				if (StringUtils.isNotBlank(_importOptions.getHeaderAttribute3()))
					header.addProp("x-header-attribute3", _importOptions.getHeaderAttribute3() );
				if (StringUtils.isNotBlank(_importOptions.getHeaderAttribute4()))
					header.addProp("x-header-attribute4", _importOptions.getHeaderAttribute4() );
				fileWriter.writeln(header.getHeaderXml());

				fileWriter.writeln("<body>");
			}

			message = "Update option: " + _importConfiguration.getUpdateOption().toString();

			// A null from get() is the end-of-input signal; throwError records whether the loop
			// stopped early.
			ReaderResult data = _correctorQueue.get();
			throwError = false;
			while(data != null){
				if (!processElement(data, test)){
					throwError = true;
					break;
				}
				data = _correctorQueue.get();
			}

			// Closing tags are written only when a writer was opened. It is closed below even when
			// a step fails, or buffered output may never reach the file.
			if (!test) {
				fileWriter.writeln("</body>");
				fileWriter.writeln("</tmx>");
			}
			} finally {
				if (fileWriter != null)
					fileWriter.close();
			}

			message = "TU imported: " + _importedTuCount;
			_importOptions.getResultMessages().add(message);
			_importOptions.setImportedTuCount(_importedTuCount);

			_correctorQueue.consumerDone();
			// The bar is forced to 100 only on a full run, because a failed run already set an
			// error result through processStatus.
			if (! throwError)
				_processStatus.setPercentage(100);
		}
		else {
			_correctorQueue.consumerDone();
			String message = "***Updating GLServer is not supported yet***";
			ReaderError readerError = new ReaderError(message);
			_processStatus.setResults(readerError);
		}
	}

	/**
	 * Status 1 marks an error result whose object is a ReaderError; any other status carries a Tu.
	 * Results marked "warning" or "error", and any other message, are only logged to the result
	 * messages, and processing goes on. Only "fatalerror" stops the run.
	 */
	public boolean processElement(ReaderResult data, boolean test) throws Exception{

		if (data.getStatus() == 1){
			ReaderError error = (ReaderError) data.getResultObject();
			String message = "***" + data.getMessage() + "*** " + error.getMessage();
			_importOptions.getResultMessages().add(message);
			if (data.getMessage().equals("warning")){
			}
			else if (data.getMessage().equals("error")){
			}
			else if (data.getMessage().equals("fatalerror")){
				_correctorQueue.consumerDone();
				message = "***" + data.getMessage() + "***\n" + error.getMessage();
				ReaderError readerError = new ReaderError(message);
				_processStatus.setResults(readerError);
				return false;
			}
		}

		else{
			try {
				// The count goes up before the cast and the write, so in test mode every non-error
				// result is still counted.
				_importedTuCount++;
				Tu tu = (Tu) data.getResultObject();
				if (_importConfiguration.getOutputType().equals("file")) {
					if (!test)
						fileWriter.writeln(tu.getXml());
				}
			} 
			catch (Exception ex) {
				_correctorQueue.consumerDone();
				String message = "***fatal error***\n" + ex.getMessage();
				ReaderError readerError = new ReaderError(message);
				_processStatus.setResults(readerError);
				return false;
			}
		}

		try {
			int max = _processStatus.getCounter();
			// Integer division truncates, so with a counter of 300 and 50 units imported, 5000/300
			// gives 16 percent.
			int percentage = (_importedTuCount * 100) / max;
			_processStatus.listen(max, percentage, _importedTuCount +" TUs imported");
			return true;
		}
		catch (IOException ex) {
			_correctorQueue.consumerDone();
			String message = "***Import cancelled by user***";
			ReaderError readerError = new ReaderError(message);
			_processStatus.setResults(readerError);
			return false;
		}
	}
}
