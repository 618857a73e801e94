/*
 * Converts a file in two passes through ImportManager. An analysis pass fills the ImportOptions.
 * The options are then narrowed to one language pair, and for TMX input also to four attribute
 * names and a default user. An import pass then writes the output file. Each pass runs on
 * background threads, so each method polls its ProcessStatus every 250 ms until the percentage
 * reaches 100.
 */
package org.brarimex.tm3.tmx.importexport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.core.progress.ProcessStatus;

public class Convert {
	
	public static void TxmToTxt(String txtPath,String tmxPath, String srcLang, String trgLang) throws Exception {
		
		// We configure source and target files to read/create
		ImportConfiguration importConfiguration = new ImportConfiguration();
		importConfiguration.setInputFile(new File(tmxPath));
		importConfiguration.setOutputFile(new File(txtPath));
		
		ImportOptions importOptions = new ImportOptions(importConfiguration);
				
		// Start analysis
		ProcessStatus processStatus = new ProcessStatus();
		ImportManager manager = new ImportManager(importConfiguration, processStatus);            
		
		manager.analyze(true);
		
		// A failed analysis also sets the percentage to 100, so this loop ends then too and the
		// method carries on with whatever options were built.
		while (processStatus.getPercentage() != 100) {
			Thread.sleep(250);
		}
		
		// Configure ImportOptions specifying source and target languages
		importOptions = manager.getImportOptions();
		
		List <ImportOptions.LanguagePair> languages = new ArrayList<ImportOptions.LanguagePair>();
		// The count starts at 0 and stays 0 if no analysed language matches trgLang. If several
		// languages match case-insensitively, the last one wins.
		ImportOptions.LanguagePair languagePair = new ImportOptions.LanguagePair(srcLang, trgLang, 0);
		// As on the screen, the pair's count is the analysis count of the target language.
		for (ImportOptions.Language language : importOptions.getTuvLanguages()) {
			if (language.getName().equalsIgnoreCase(trgLang)) {
				languagePair.setCount(language.getCount());
			}
		}
		languages.add(languagePair);
		// This one pair replaces the pairs the analysis found.
		importOptions.setFinalLanguagePairs(languages);
		
		// Only the first 4 attributes of the list are selected to be part of the final import
		List <ImportOptions.Attribute> attributes = importOptions.getAttributes();
		List <String> final4AttributeNames = new ArrayList<String>();
		int counter=0;
		for (ImportOptions.Attribute attribute : attributes) {
			// The pre-increment breaks on the fifth attribute: with six attributes the first four
			// names are kept, and with three all three are kept.
			if (++counter > 4) {
				break;
			}
			final4AttributeNames.add(attribute.getName());
		}
		importOptions.setFinal4AttributeNames(final4AttributeNames);
		
		importOptions.setFinalDefaultUser("SYSTEM");
		// start import
		
		processStatus = new ProcessStatus();
		// A fresh status is needed because the analysis status already stands at 100, which would
		// end the wait below at once. Its counter is the target-language count taken from the
		// single pair set above.
		processStatus.setCounter(getNumExpectedEntries(importOptions));
		manager = new ImportManager(importConfiguration, processStatus);
		
		// test is false, so an output file is required; TmxToWf true selects the TMX reader and
		// corrector feeding the Wf updater.
		manager.runImport(importOptions,false,true);
		
		while (processStatus.getPercentage() != 100) {
			Thread.sleep(250);
			// A non-null result is how the manager's threads report a fatal error; it is printed
			// and rethrown as this method's exception.
			if (processStatus.getResults() != null) {
				System.err.println("Final outcome: " + processStatus.getResults());
				throw new Exception("Final outcome: " + processStatus.getResults());
			}
		}
		
	}
	/**
	 * Reverses the direction: txtPath is the input and tmxPath the output. There is no attribute
	 * or user selection, and segmentation is by sentence.
	 */
	public static void TxtToTmx(String txtPath,String tmxPath, String srcLang, String trgLang) throws Exception {
		
		// We configure source and target files to read/create
		ImportConfiguration importConfiguration = new ImportConfiguration();
		importConfiguration.setInputFile(new File(txtPath));
		importConfiguration.setOutputFile(new File(tmxPath));
		
		ImportOptions importOptions = new ImportOptions(importConfiguration);
				
		// Start analysis
		ProcessStatus processStatus = new ProcessStatus();
		ImportManager manager = new ImportManager(importConfiguration, processStatus);            
		
		manager.analyze(false);
		
		while (processStatus.getPercentage() != 100) {
			Thread.sleep(250);
		}
		
		// Configure ImportOptions specifying source and target languages
		importOptions = manager.getImportOptions();
		
		List <ImportOptions.LanguagePair> languages = new ArrayList<ImportOptions.LanguagePair>();
		// The count of 1 here does not size the progress; the counter below uses the analysed TU
		// count instead.
		ImportOptions.LanguagePair languagePair = new ImportOptions.LanguagePair(srcLang, trgLang, 1);
		languages.add(languagePair);
		importOptions.setFinalLanguagePairs(languages);
		
		// Text segmentation type
		importOptions.setFinalSegmentationType("sentence");
		
		// start import
		processStatus = new ProcessStatus();
		processStatus.setCounter(importOptions.getTuCount());
		manager = new ImportManager(importConfiguration, processStatus);
		
		manager.runImport(importOptions,false,false);
		
		while (processStatus.getPercentage() != 100) {
			Thread.sleep(250);
			if (processStatus.getResults() != null) {
				System.err.println("Final outcome: " + processStatus.getResults());
				throw new Exception("Final outcome: " + processStatus.getResults());
			}
		}
		
	}
	/**
	 * Returns the count of the first final language pair, or 0 when there is none.
	 */
	private static int getNumExpectedEntries(ImportOptions importOptions) {
		int max=0;
		if (importOptions.getFinalLanguagePairs().size()>0) {
			max = importOptions.getFinalLanguagePairs().get(0).getCount();
		}
		return max;
	}
}
