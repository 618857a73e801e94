/*
 * Runs conversion pipelines as chains of threads joined by ReaderResultQueue objects, and the
 * TmxToWf flag picks the TMX or Wf class at each stage. analyze starts a reader that feeds a
 * validator. runImport starts a reader that feeds a corrector, which feeds an updater through a
 * second queue. Both methods return as soon as the threads are started, so callers learn the
 * outcome only by polling the shared ProcessStatus. Each call builds new queues and stage objects
 * in the same fields, so Convert uses a fresh manager and status for each pass.
 */
package org.brarimex.tm3.tmx.importexport;

import java.io.File;

import org.brarimex.foundation3.core.progress.ProcessStatus;
import org.brarimex.tm3.tmx.importexport.exporttmx.TmxUpdater;
import org.brarimex.tm3.tmx.importexport.exportwf.WfUpdater;
import org.brarimex.tm3.tmx.importexport.importtmx.TmxBody;
import org.brarimex.tm3.tmx.importexport.importtmx.TmxCorrector;
import org.brarimex.tm3.tmx.importexport.importtmx.TmxReader;
import org.brarimex.tm3.tmx.importexport.importtmx.TmxValidator;
import org.brarimex.tm3.tmx.importexport.importwf.WfCorrector;
import org.brarimex.tm3.tmx.importexport.importwf.WfReader;
import org.brarimex.tm3.tmx.importexport.importwf.WfValidator;
import org.brarimex.tm3.tmx.importexport.util.ReaderError;
import org.brarimex.tm3.tmx.importexport.util.ReaderResultQueue;

public class ImportManager {
	private ImportConfiguration _importConfiguration = null;
	private ProcessStatus _processStatus = null;
	/**
	 * Created by analyze and replaced by the caller's object in runImport. The stage threads share
	 * it, so read it only after the status reaches 100.
	 */
	private ImportOptions _importOptions = null;
	
	// tmx to wf pipeline
	private File _inputFile;
	private TmxBody _tmxBody = null;
	private TmxReader _tmxReader = null;                   // for step 1
	private TmxValidator _tmxValidator = null;             // for step 2
	private TmxCorrector _tmxCorrector = null;             // for step 3
	private WfUpdater _wfUpdater = null;                 // for steps 4-5
	
	// wf to tmx pipeline
	private WfReader _wfReader = null;                   // for step 1
	private WfValidator _wfValidator = null;             // for step 2
	private WfCorrector _wfCorrector = null;             // for step 3
	private TmxUpdater _tmxUpdater = null;                 // for steps 4-5
	
	/**
	 * Holds the reader's output; the validator or the corrector consumes it.
	 */
	private ReaderResultQueue _readerQueue = null;
	/**
	 * Holds the corrector's output for the updater; only runImport uses it.
	 */
	private ReaderResultQueue _correctorQueue = null;
	
	public ImportManager(ImportConfiguration importConfiguration, ProcessStatus processStatus) {
		_importConfiguration = importConfiguration;
		_processStatus = processStatus;
	}

	public TmxBody getTmxBody() {
		return _tmxBody;
	}

	public ImportOptions getImportOptions() {
		return _importOptions;
	}
	public void analyze(boolean TmxToWf) throws Exception {
		if (_importConfiguration.getInputFile() != null) {
			_inputFile = _importConfiguration.getInputFile();
			_importOptions = new ImportOptions(_importConfiguration);  
			// The Wf import flag is set only when TmxToWf is false, and it is set before any
			// thread sees the options.
			if (!TmxToWf) {
			    _importOptions.setWordfastTmImport(true);  // we plan an import to wf TM
			}
			// A new queue is made on each call and is shared by the two threads started below.
			_readerQueue = new ReaderResultQueue(100);
			Thread readerThread = new Thread() {
				public void run() {
					try {
						if (TmxToWf) {
							_tmxReader = new TmxReader(_readerQueue, _importOptions);
							_tmxReader.analyse(_inputFile);
						} else {
							_wfReader = new WfReader(_readerQueue, _importOptions);
							_wfReader.analyse(_inputFile);
						}
					} catch (Exception ex) {
						// A failed reader marks the queue's producer side done and forces the
						// percentage to 100, so a caller polling the percentage stops waiting.
						_processStatus.addMessage("Error reader:" + ex.getMessage());
						_readerQueue.producerDone();
						_processStatus.setPercentage(100);
						// The rethrow only ends this thread, because analyze has already returned
						// to its caller.
						throw new RuntimeException("Unknown error in Tmx reader", ex);
					}
				}
			};
			readerThread.start();
			
			Thread validatorThread = new Thread() {
				public void run() {
					try {
						if (TmxToWf) {
							_tmxValidator = new TmxValidator(_readerQueue, _processStatus, _importOptions);
							_tmxValidator.validate();
						} else {
							_wfValidator = new WfValidator(_readerQueue, _processStatus, _importOptions);
							_wfValidator.validate();
						}
					} catch (Exception ex) {
						_processStatus.addMessage("Error validator:" + ex.getMessage());
						// A failed validator marks the consumer side done instead.
						_readerQueue.consumerDone();
						_processStatus.setPercentage(100);
						throw new RuntimeException("Unknown error in Tmx validator", ex);
					}
				}
			};
			validatorThread.start();
		} else {			
			_processStatus.addMessage("You need to configure import giving source data");
		}
	}
	
	public void runImport(ImportOptions importOptions, boolean test, boolean TmxToWf) throws Exception {
		_importOptions = importOptions;
		if (_importConfiguration.getInputFile() != null) {
			_inputFile = _importConfiguration.getInputFile();
			// Test mode may run without an output file. Otherwise the run stops here with a
			// message and no threads are started.
			if (!test && (_importConfiguration.getOutputFile() == null) ) {
				_processStatus.addMessage("Please configure target file or server url");
				return;
			} 
			
			_readerQueue = new ReaderResultQueue(100);
			_correctorQueue = new ReaderResultQueue(100);
			// The options usually come from the analysis, so earlier result messages are cleared
			// before the stages add new ones.
			_importOptions.getResultMessages().clear();
			
			Thread readerThread = new Thread() {
				public void run() {
					try {					
						if (TmxToWf) {
							_tmxReader = new TmxReader(_readerQueue, _importOptions);
							_tmxReader.analyse(_inputFile);
						} else {
							_wfReader = new WfReader(_readerQueue, _importOptions);
							_wfReader.analyse(_inputFile);
						}
					} catch (Exception ex) {
						_readerQueue.producerDone();
						String message ="***fatalerror with reader ***\n" + ex.getMessage();
						ReaderError readerError = new ReaderError(message);
						// Fatal stage errors go to the status results, not the percentage;
						// Convert's wait loop throws when it sees them.
						_processStatus.setResults(readerError);
						throw new RuntimeException("Unknown error in reader", ex);
					}
				}
			};
			readerThread.start();

	   		Thread correctorThread = new Thread() {
	   			public void run() {
	   				try {
	   					if (TmxToWf) {
	   						// The corrector drains the reader queue and fills the corrector queue,
	   						// placing it between the other two threads.
	   						_tmxCorrector = new TmxCorrector(_readerQueue, _correctorQueue, _importOptions );
	   						_tmxCorrector.correct(); 
	   					} else {
	   						_wfCorrector = new WfCorrector(_readerQueue, _correctorQueue, _importOptions );
	   						_wfCorrector.correct(); 
	   					}
	   				} catch (Exception ex) {
	   					// A failed corrector marks the consumer end of its input queue and the
	   					// producer end of its output queue, so both of its neighbours are covered.
	   					_readerQueue.consumerDone();
	   					_correctorQueue.producerDone();
	   					String message ="***fatalerror with corrector ***\n" + ex.getMessage();
	   					ReaderError readerError = new ReaderError(message);
	   					_processStatus.setResults(readerError);
	   					throw new RuntimeException("Unknown error in corrector", ex);
	   				}					
	   			}
	   		};
			correctorThread.start();

	   		Thread updaterThread = new Thread() {
	   			public void run() {
	   				try {
	   					if (TmxToWf) {
	   						_wfUpdater = new WfUpdater(_correctorQueue, _processStatus, _importOptions, _importConfiguration);
	   						// The updater gets the whole configuration and the test flag, and it
	   						// consumes only the corrector queue.
	   						_wfUpdater.update(test);
	   					} else {
	   						_tmxUpdater = new TmxUpdater(_correctorQueue, _processStatus, _importOptions, _importConfiguration);
	   						_tmxUpdater.update(test); 
	   					}
	   				} catch (Exception ex) {
	   					_correctorQueue.consumerDone();
	   					String message ="***fatalerror with updater ***\n" + ex.getMessage();
	   					ReaderError readerError = new ReaderError(message);
	   					_processStatus.setResults(readerError);
	   					throw new RuntimeException("Unknown error in updater", ex);
					}					
				}
			};
			updaterThread.start();
		} else {			
			_processStatus.addMessage("You need to configure import giving source data object");
		}
	}
}
