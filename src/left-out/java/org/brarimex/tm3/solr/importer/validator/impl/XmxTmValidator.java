/*
 * Checks an XMX translation-memory file and counts the results in ImportStatistics. An
 * XmxFileReader streams the file into an anonymous callback: the header callback throws
 * MismatchingLanguageException when the file's source language is not accepted for the project
 * source locale, and the unit callback checks each unit with XmxTuChecker. Anything thrown while
 * reading is passed to ReaderErrorHandlerOld with the same statistics, which validate returns in
 * every case.
 */
package org.brarimex.tm3.solr.importer.validator.impl;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.solr.importer.handler.InvalidItemHandler;
import org.brarimex.tm3.solr.importer.handler.impl.DefaultInvalidItemHandler;
import org.brarimex.tm3.solr.importer.reader.tm.errorhandler.ReaderErrorHandlerOld;
import org.brarimex.tm3.solr.importer.reader.tm.util.XmxTuChecker;
import org.brarimex.tm3.tmimportexport.MismatchingLanguageException;
import org.brarimex.tm3.xmx.common.XmxFileReader;
import org.brarimex.tm3.xmx.common.XmxHeader;
import org.brarimex.tm3.xmx.common.XmxTu;

public class XmxTmValidator extends AbstractValidator {
    /**
     * Held in a field and exposed by getStats, so the counts stay readable after validate and add
     * up if it runs again.
     */
    private ImportStatistics _stats = new ImportStatistics();
    

	public XmxTmValidator(String fileName) {
        super(fileName);
    }
     
    public ImportStatistics getStats(){
    	return _stats;
    }
    
    @Override
	public ImportStatistics validate() {
   	
   		try{    			
   			XmxFileReader reader = new XmxFileReader(new XmxFileReader.XmxReaderCallback() {	
   				// Resolved once when the callback object is built, falling back to a default
   				// handler when none is set.
   				final InvalidItemHandler errorReporter = _handler != null ? _handler : new DefaultInvalidItemHandler();
   				@Override
   				public void handle(XmxHeader header) {
   				
   					// The file's language is compared with _sourceLocale itself, while the error
   					// message shows its normalized TMX form.
   					boolean accept = LocaleAcceptanceHelper.check(Locale.makeLocale(header.getSourceLang()), _sourceLocale, _sourceLal);
   	                if (!accept) {
   	                    throw new MismatchingLanguageException(
   	                            String.format(Messages.getString("XmxTmValidator.0"), _fileName, header.getSourceLang(), _sourceLocale.normalizeTmxLocale()));
   	                }
   				}
   				@Override
   				public boolean handle(XmxTu xmxTu) {
   				
   					_stats.incrementTotalCount();
   					String error = XmxTuChecker.checkTu(xmxTu, _sourceLocale, _targetLocale, _sourceLal, _targetLal);
   					if (StringUtils.isNotEmpty(error)) {
   						// The error is a format string whose placeholder gets the running total,
   						// so the fifth unit read reports 5, followed by the unit's XML, and the
   						// callback answers false.
   						errorReporter.handleInvalidItem(String.format(error, _stats.getTotalCount()).concat(xmxTu.getXml()));		                   
   						_stats.incrementIgnoredCount();
   						return false;
   					}
   					
   					_stats.incrementItemsToImportCount();
   					return true;
   				}     				
   				// Segments the reader reports as invalid are neither reported nor counted.
   				@Override
   				public void invalidSegment(String segment) {					
   				}
   			}, _listener);        
   		
   			reader.readFile(_fileName);

   		} catch (Throwable ex) {
   			ReaderErrorHandlerOld.handle(ex, getStats());
   		}
   	
   		return getStats();
   	}   	
}
