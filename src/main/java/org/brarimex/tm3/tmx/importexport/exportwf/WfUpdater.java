/*
 * Drains the same queue of reader results as the TMX exporter, but writes a tab-separated text
 * memory in UTF-16LE. The constructor takes the locales and expected unit count from the first
 * final language pair. update writes one header line with locales, date, unit count, a user list
 * and four attribute definitions, then loops over the queue through processElement. processElement
 * turns each unit into one tab-separated line, counts it and reports progress. Each run ends by
 * storing the imported count in the import options and signalling consumerDone. The same count is
 * read back as the header's unit count on any later export with these options.
 */
package org.brarimex.tm3.tmx.importexport.exportwf;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.progress.ProcessStatus;
import org.brarimex.tm3.tmx.importexport.ImportConfiguration;
import org.brarimex.tm3.tmx.importexport.ImportOptions;
import org.brarimex.tm3.tmx.importexport.importtmx.TmxCorrector;
import org.brarimex.tm3.tmx.importexport.util.ReaderError;
import org.brarimex.tm3.tmx.importexport.util.ReaderResult;
import org.brarimex.tm3.tmx.importexport.util.ReaderResultQueue;
import org.brarimex.tm3.wf.common.WordFastDate;
import org.brarimex.tm3.wf.common.WordFastHeader;

public class WfUpdater {

	private ImportOptions _importOptions = null;
	private ImportConfiguration _importConfiguration = null;
	private ReaderResultQueue _correctorQueue;
	private ProcessStatus _processStatus;
	private FileWriter fileWriter;
	private int _importedTuCount, _tuCount;
	private String _srcLang = "", _trgLang = "";


	/**
	 * Only the first language pair is read, so the list must hold at least one pair or get(0)
	 * throws.
	 */
	public WfUpdater(ReaderResultQueue correctorQueue, ProcessStatus processStatus,
			ImportOptions importOptions, ImportConfiguration importConfiguration) {
		_importOptions = importOptions;
		_importConfiguration = importConfiguration;
		_correctorQueue = correctorQueue;
		_processStatus = processStatus;

		List<ImportOptions.LanguagePair> localesPairs = _importOptions.getFinalLanguagePairs();
		_srcLang = localesPairs.get(0).getSource();
		_trgLang = localesPairs.get(0).getTarget();
		_tuCount = localesPairs.get(0).getCount();
		
	}

	/**
	 * With test true nothing is written, but the locale, update-option and count messages are
	 * still added to the result messages.
	 */
	public void update(boolean test) throws Exception {
		if (_importConfiguration.getOutputType().equals("file")) {

			String message;
			File outputFile;

			boolean throwError;
			fileWriter = null;
			try {
			if (!test) {
				outputFile = _importConfiguration.getOutputFile();
				fileWriter = new FileWriter(outputFile.getAbsolutePath(), "UTF-16LE");
				WordFastHeader wfHeader = new WordFastHeader();
				wfHeader.setSourceLocale (_srcLang.toUpperCase(Locale.ROOT));
				wfHeader.setTargetLocale (_trgLang.toUpperCase(Locale.ROOT));
				wfHeader.setWordFastDate (WordFastDate.valueOf(new Date()));

				// A count stored by an earlier run with these options takes precedence over the
				// language pair's count. For 1234 units the header gets "TU=00001234".
				if (_importOptions.getImportedTuCount() > 0) {
					wfHeader.setUnitCount (toStringUnitCount(_importOptions.getImportedTuCount()));
				}
				else {
					wfHeader.setUnitCount (toStringUnitCount(_tuCount));
				}


				// A non-blank header user replaces the whole list. Otherwise, with no default user
				// set, the list starts "User ID,WF,WF WordFast". A default user "Ann Lee" gives
				// "User ID,AnnLee,AnnLee AnnLee" instead.
				StringBuffer sb = new StringBuffer("User ID,");
				if (_importOptions.getHeaderUser().trim().equals("")) {
					List<ImportOptions.User> users = _importOptions.getUsers();
					String defaultUser = "";
					String defaultUserID ="";
					if (StringUtils.isBlank(_importOptions.getFinalDefaultUser())) {
						defaultUser ="WF WordFast";
						defaultUserID ="WF";
					}
					else {
						defaultUser = cleanName(_importOptions.getFinalDefaultUser()) + " " + cleanName(_importOptions.getFinalDefaultUser());
						defaultUserID = cleanName(_importOptions.getFinalDefaultUser());
					}		
					sb.append(defaultUserID + "," + defaultUser);
					int userCount = 0;
					for(ImportOptions.User user:users){
						// A user is skipped when it matches the default entry either as its raw
						// name or in its cleaned, doubled form, or when it is "custom textbox".
						// Every other user is counted, but only the first 33 are appended.
						if(!user.getName().equals(defaultUser) && !(cleanName(user.getName()) + " " + cleanName(user.getName())).equals(defaultUser) && !user.getName().equals("custom textbox")){
							if (userCount < 33)
								sb.append("," + cleanName(user.getName()) + " " + cleanName(user.getName()));
							userCount++;
						}
					}
				}
				else
					sb = new StringBuffer(_importOptions.getHeaderUser().trim());
				wfHeader.setWordFastUsers(sb.toString());

				// Each of the four slots keeps its explicit header attribute when that is
				// non-blank. Otherwise slot i is built from the i-th final attribute name, if that
				// name exists and is non-blank; if not, the slot stays an empty string.
				List<String> f_attributes = _importOptions.getFinal4AttributesNames();
				List<ImportOptions.Attribute> attributes = _importOptions.getAttributes();
				String att1String = _importOptions.getHeaderAttribute1().trim();
				if (att1String.equals("") && f_attributes.size() > 0 && !f_attributes.get(0).trim().equals(""))
					att1String = buildAttribute(attributes, f_attributes.get(0));

				String att2String = _importOptions.getHeaderAttribute2().trim();
				if (att2String.equals("") && f_attributes.size() > 1 && !f_attributes.get(1).trim().equals(""))
					att2String = buildAttribute(attributes, f_attributes.get(1));
				
				String att3String = _importOptions.getHeaderAttribute3().trim();
				if (att3String.equals("") && f_attributes.size() > 2 && !f_attributes.get(2).trim().equals(""))
					att3String = buildAttribute(attributes, f_attributes.get(2));
				
				String att4String = _importOptions.getHeaderAttribute4().trim();
				if (att4String.equals("") && f_attributes.size() > 3 && !f_attributes.get(3).trim().equals(""))
					att4String = buildAttribute(attributes, f_attributes.get(3));
								

				wfHeader.setAttributes(new String[] {att1String, att2String, att3String, att4String});
				
				fileWriter.writeln(wfHeader.getHeader());
			}

			message = "Source locale: " + _srcLang.toUpperCase(Locale.ROOT);
			_importOptions.getResultMessages().add(message);
			message = "Target locale [tu count] : " + _trgLang.toUpperCase(Locale.ROOT) + " [" + _tuCount + "]";
			_importOptions.getResultMessages().add(message);

			message = "Update option: " + _importConfiguration.getUpdateOption().toString();
			_importOptions.getResultMessages().add(message);

			ReaderResult data = _correctorQueue.get();
			throwError = false;
			while(data != null){
				if (!processElement(data, test)){
					throwError = true;
					break;
				}
				data = _correctorQueue.get();
			}
			} finally {
				if (fileWriter != null)
					fileWriter.close();
			}
			message = "TU imported: " + _importedTuCount;
			_importOptions.getResultMessages().add(message);
			_importOptions.setImportedTuCount(_importedTuCount);

			_correctorQueue.consumerDone();
			if (! throwError)
				_processStatus.setPercentage(100);
		}
		else {
			_correctorQueue.consumerDone();
			String message = "***Uploading GLServer is not yet implemented***";
			ReaderError readerError = new ReaderError(message);
			_processStatus.setResults(readerError);
		}
	}

	/**
	 * Error handling and progress reporting match the TMX exporter. Only the per-unit line format
	 * differs, and here the result object is a TmxCorrector.wfTu.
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
				_importedTuCount++;
				TmxCorrector.wfTu tu = (TmxCorrector.wfTu) data.getResultObject();
				if (_importConfiguration.getOutputType().equals("file")) {
					// The fields are date, cleaned user, reuse counter, source language, trimmed
					// source, target language, trimmed target and attributes. Each field is
					// followed by a tab and a null field leaves an empty column, so the column
					// positions never shift.
					StringBuilder sbTU = new StringBuilder();
					if (tu.getWfDate() != null)
						sbTU.append(tu.getWfDate() + "\t");
					else
						sbTU.append("\t");
					
					if (tu.getUser() != null)
						sbTU.append(cleanName(tu.getUser()) + "\t");
					else
						sbTU.append("\t");
					
					sbTU.append(tu.getReuseCounter() + "\t");
					
					if (tu.getSrcLang() != null)
						sbTU.append(tu.getSrcLang() + "\t");
					else
						sbTU.append("\t");
					
					if (tu.getSource() != null)
						sbTU.append(tu.getSource().trim() + "\t");
					else
						sbTU.append("\t");
					
					if (tu.getTrgLang() != null)
						sbTU.append(tu.getTrgLang() + "\t");
					else
						sbTU.append("\t");
					
					if (tu.getTarget() != null)
						sbTU.append(tu.getTarget().trim() + "\t");
					else
						sbTU.append("\t");
				
					if (tu.getAttributes() != null)
						sbTU.append(tu.getAttributes() + "\t");
					else
						sbTU.append("\t\t\t");
				
					if (!test)
						fileWriter.writeln(sbTU.toString());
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

	// Zero-pads the count to eight digits after "TU="
	protected String toStringUnitCount(int count) {

		// Starts as all zeros and is replaced by the first branch whose bound exceeds the count,
		// for example 42 becomes "TU=00000042".
		String sCount = "TU=00000000";

		if (count < 10) {
			sCount = "TU=0000000" + count;
		}
		else if (count < 100) {
			sCount = "TU=000000" + count;
		}    		
		else if (count < 1000) {
			sCount = "TU=00000" + count;
		}    		
		else if (count < 10000) {
			sCount = "TU=0000" + count;
		}    		
		else if (count < 100000) {
			sCount = "TU=000" + count;
		}    		
		else if (count < 1000000) {
			sCount = "TU=00" + count;
		}    		
		else if (count < 10000000) {
			sCount = "TU=0" + count;
		}    		
		else if (count < 100000000) {
			sCount = "TU=" + count;
		}    		

		return sCount;
	}  	

	/**
	 * Removes spaces, tabs, periods, commas, apostrophes and semicolons, so "O'Neil, J." becomes
	 * "ONeilJ".
	 */
	private String cleanName(String user) {
		return user.replaceAll("[ \t\\.,';]","");
	}
	
	/**
	 * Every attribute with a matching name appends the name, the fixed "--" and "-- (empty)"
	 * entries, then each value cleaned and doubled. For example "Client" with value "North Side"
	 * gives "Client,--,-- (empty),NorthSide NorthSide". With no match the result is an empty
	 * string.
	 */
	private String buildAttribute(List<ImportOptions.Attribute> attributes, String name) {
		StringBuilder sb = new StringBuilder();
		for(ImportOptions.Attribute attribute:attributes){
			if(attribute.getName().equals(name)){
				sb.append(name);sb.append(",--,-- (empty)");
				Iterator<String> it = attribute.getValue().iterator();
				while (it.hasNext()) {
					String value = it.next();
					sb.append(",").append(cleanName(value)).append(" ").append(cleanName(value));
				}
			}
		}
		return sb.toString();
	}
}
