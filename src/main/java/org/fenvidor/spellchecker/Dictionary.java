/*
 * Runs spelling, suggestion, grammar and language-support checks through one hidden COM
 * word-processor instance reached via the Jacob bridge, behind blocking calls. The constructor
 * starts a daemon SpellThread that starts COM, opens the application with one blank document, and
 * signals through initializationComplete; the constructor waits for that signal and throws if
 * startup failed. Each public check builds a Request, puts it on the shared requestQueue and waits
 * on that Request's own monitor. The worker writes the text into the document, reads the error
 * collections, stores the result in the Request, then sets done and notifies the caller.
 */
package org.fenvidor.spellchecker;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.jacob.JacobLoader;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codeset.LCID;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.tm3.api.spellcheck.SegmentSuggestionHit;

public class Dictionary {
    private static final Log LOG = LogFactory.getLog(Dictionary.class);
    /**
     * Thrown both when startup fails and when a check is called after the worker thread has
     * stopped.
     */
    private static final String UNAVAILABLE = "spell checker is not available";

    private Locale locale;
    /**
     * Derived from locale in setLocale and read by the worker through getLcid each time it tags
     * the document text, so a locale change applies to the next request handled.
     */
    private int lcid;
    private SpellThread thread;

    /**
     * Serves both as the startup monitor and as the success flag; initializationFinished tells the
     * waiting constructor that the worker has signalled, whether init succeeded or run ended.
     */
    private MutableBoolean initializationComplete = new MutableBoolean(false);
    private boolean initializationFinished = false;

    /**
     * Shared by all callers and the single worker, so requests are handled one at a time in
     * arrival order.
     */
    private LinkedBlockingQueue<Request> requestQueue = new LinkedBlockingQueue<>();

    /**
     * Null-tolerant release helpers for finally blocks, where some handles may never have been
     * assigned because an earlier COM call threw.
     */
    private static void safeRelease(Dispatch dispatch) {
        if (dispatch != null) {
            dispatch.safeRelease();
        }
    }

    private static void safeRelease(Variant variant) {
        if (variant != null) {
            variant.safeRelease();
        }
    }

    static {
        // Loads the native Jacob library before any COM object can be created by this class.
        JacobLoader.LoadLib();
    }

    private enum RequestType {
        MISSPELL, SUGGEST, CHECKGRAMMAR, SUPPORT
    }

    /**
     * Carries input and result between threads: the caller fills requestType and text or lcid
     * before queueing, the worker fills one result field or throwable, and done is set under the
     * request's monitor before the caller reads anything back.
     */
    private static class Request {

        RequestType requestType;
        String text;
        Boolean isMisspelled;
        Boolean hasGrammaticalErrors;
        List<SegmentSuggestionHit> suggestions;
        Throwable throwable;
        int lcid;
        /**
         * Starts as true and is overwritten only by supportLanguage.
         */
        boolean supportLCID = true;
        boolean done;

        public Request(RequestType requestType, String text) {
            this.requestType = requestType;
            this.text = text;
        }

        public Request(RequestType requestType, int lcid) {
            this.requestType = requestType;
            this.lcid = lcid;
        }
    }

    /**
     * Every COM call is made on this thread; callers never touch oWord or oDocument and only
     * exchange Request objects through the queue.
     */
    private class SpellThread extends Thread {

        private static final String MS_WORD_APP_VERSION_INFO = "MS Word App Version: %s, Build version: %s";
        private LinkedBlockingQueue<Request> requestQueue;
        private ActiveXComponent oWord = null;
        private Dispatch oDocument = null;

        public SpellThread(LinkedBlockingQueue<Request> requestQueue) {
            this.requestQueue = requestQueue;
        }

        @Override
        public void run() {
            // Set before ComThread initialization and before any COM object is created on this
            // thread.
            System.setProperty("com.jacob.autogc", "true");
            // Paired with ComThread.Release in the finally block, which runs after exit has
            // released the application handles.
            ComThread.InitMTA();

            // Declared outside the try so the catch can complete the request that was being
            // handled when the failure happened.
            Request request = null;
            try {
                init();
                // Set under the same monitor the constructor waits on, so the flag change and the
                // wakeup cannot be missed.
                synchronized (initializationComplete) {
                    initializationComplete.setValue(true);
                    initializationFinished = true;
                    initializationComplete.notify();
                }

                // Runs until take is interrupted, as finalize does, or a handler throws.
                for (;;) {
                    request = requestQueue.take();
                    handleRequest(request);
                    // done is set under the request's monitor so the caller's wait loop sees it;
                    // clearing request stops the catch from completing it a second time.
                    synchronized (request) {
                        request.done = true;
                        request.notify();
                        request = null;
                    }
                }
            } catch (InterruptedException ie) {
                // do nothing
            } catch (Throwable t) {
                // Any failure ends the worker: the request in progress and every request still
                // queued get the throwable and are woken, so their callers throw instead of
                // waiting forever, and later calls find the thread dead and throw UNAVAILABLE.
                LOG.error(t, t);

                if (request != null) {
                    request.throwable = t;
                    synchronized (request) {
                        request.done = true;
                        request.notify();
                    }
                }
                Request queued;
                while ((queued = requestQueue.poll()) != null) {
                    queued.throwable = t;
                    synchronized (queued) {
                        queued.done = true;
                        queued.notify();
                    }
                }
            } finally {
                exit();

                ComThread.Release();
            }

            // Reached after init failed too, so a constructor still waiting wakes with a false
            // flag and throws; after a normal start the constructor has already returned.
            synchronized (initializationComplete) {
                initializationComplete.setValue(false);
                initializationFinished = true;
                initializationComplete.notify();
            }
        }

        /**
         * Each handler stores its result in the request; exceptions propagate to run, which ends
         * the worker.
         */
        private void handleRequest(Request request) {
            if (request.requestType == RequestType.MISSPELL) {
                misspell(request);
            } else if (request.requestType == RequestType.SUGGEST) {
                suggest(request);
            } else if (request.requestType == RequestType.CHECKGRAMMAR) {
                checkGrammar(request);
            } else if (request.requestType == RequestType.SUPPORT) {
                supportLanguage(request);
            }
        }

        /**
         * Provide spell checking for the supplied text.
         */
        private void misspell(Request request) {
            // Replaces the whole document content with the text, so earlier requests leave nothing
            // behind, then counts the spelling errors found; for example two unknown words give a
            // count of 2 and a result of true.
            Dispatch contentRange = null;
            Dispatch spellingErrors = null;
            Variant count = null;

            int missCount;

            try {
                contentRange = Dispatch.call(oDocument, "Content").toDispatch();
                Dispatch.put(contentRange, "Text", request.text);
                // Language and proofing are set after the text is written so they cover the new
                // content.
                Dispatch.put(contentRange, "LanguageID", getLcid());
                Dispatch.put(contentRange, "NoProofing", Variant.VT_FALSE);

                spellingErrors = Dispatch.call(oDocument, "SpellingErrors").toDispatch();
                count = Dispatch.get(spellingErrors, "count");

                missCount = count.getInt();
            } finally {
                safeRelease(count);
                safeRelease(spellingErrors);
                safeRelease(contentRange);
            }

            // Reached only when every COM call succeeded, since missCount is unassigned otherwise.
            request.isMisspelled = missCount > 0;
        }

        /**
         * Check if MS Word supports specific language
         */
        private void supportLanguage(Request request) {

            // Looks up the language item for request.lcid and reads its active spelling
            // dictionary's name; only if that succeeds is the language's ID added to the set, so
            // the set holds at most one entry.
            Dispatch oLanguages = null;
            Dispatch oLanguage = null;
            Dispatch oSpellDictionary = null;
            Variant languageId = null;
            Set<Integer> languageIds = new HashSet<>();
            try {
                oLanguages = Dispatch.call(oWord, "Languages").toDispatch();

                try {
                    oLanguage = Dispatch.call(oLanguages, "Item", request.lcid).toDispatch();

                    oSpellDictionary = Dispatch.call(oLanguage, "ActiveSpellingDictionary").toDispatch();

                    // Get the dictionary name
                    String dictionaryName = Dispatch.call(oSpellDictionary, "Name").toString();

                    //If dictionary name is null it means that dictionary for this language does not exist
                    if (dictionaryName != null) {
                        languageId = Dispatch.call(oLanguage, "ID");
                        languageIds.add(languageId.getInt());
                    }

                } catch (Throwable ex) {
                    // swallow exception
                } finally {
                    safeRelease(oSpellDictionary);
                    safeRelease(languageId);
                    safeRelease(oLanguage);
                }

            } catch (Throwable ex) {
                LOG.warn(ex, ex);
                throw new RuntimeException("Checking supported languages failed!", ex);
            } finally {
                safeRelease(oLanguages);
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("MS Office spell checker supports these lcids: " + languageIds);
            }

            // True only when the ID read back equals the requested lcid; an empty set gives false.
            request.supportLCID = languageIds.contains(request.lcid);
        }

        /**
         * Provide replacement suggestions for the misspelled word.
         */
        public void suggest(Request request) {
            // For each spelling error, reads its text and start offset, asks a duplicate of its
            // range for suggestions and records a SegmentSuggestionHit; since the document holds
            // only request.text, offsets are positions in that text, so an error word of 3
            // characters starting at 4 gives Range(4, 3).
            List<SegmentSuggestionHit> segmentSuggestionHits = new ArrayList<SegmentSuggestionHit>();
            Dispatch contentRange = null;
            Dispatch range = null;
            Dispatch spellingErrors = null;
            Dispatch oItem = null;
            Dispatch oRange = null;
            Dispatch oSpellingSuggestions = null;
            Dispatch oSuggestItem = null;

            Variant count = null;
            Variant suggestionCnt = null;

            try {
                contentRange = Dispatch.call(oDocument, "Content").toDispatch();
                Dispatch.put(contentRange, "Text", request.text);
                Dispatch.put(contentRange, "LanguageID", getLcid());
                Dispatch.put(contentRange, "NoProofing", Variant.VT_FALSE);

                safeRelease(range);
                range = Dispatch.call(contentRange, "Duplicate").toDispatch();

                spellingErrors = Dispatch.call(oDocument, "SpellingErrors").toDispatch();
                count = Dispatch.get(spellingErrors, "count");

                int max = count.getInt();

                // COM collections are 1-based, so the loop runs from 1 to max inclusive; a count
                // of 0 yields an empty list.
                for (int i = 1; i <= max; ++i) {
                    // The previous iteration's item is released before reassigning; the last one
                    // is released after the loop.
                    safeRelease(oItem);
                    oItem = Dispatch.call(spellingErrors, "Item", i).toDispatch();
                    final String errWord = Dispatch.get(oItem, "Text").toString();
                    int offset = Dispatch.get(oItem, "Start").getInt();

                    safeRelease(range);
                    range = Dispatch.call(oItem, "Duplicate").toDispatch();
                    safeRelease(oRange);
                    oRange = Dispatch.call(range, "Duplicate").toDispatch();

                    oSpellingSuggestions = Dispatch.call(oRange, "GetSpellingSuggestions").toDispatch();
                    suggestionCnt = Dispatch.get(oSpellingSuggestions, "count");
                    final List<String> suggestionList = new ArrayList<String>();

                    // The count is read again on every iteration of this loop.
                    for (int j = 1; j <= suggestionCnt.getInt(); ++j) {
                        try {
                            oSuggestItem = Dispatch.call(oSpellingSuggestions, "Item", j).toDispatch();
                            final String suggestion = Dispatch.get(oSuggestItem, "Name").toString();
                            suggestionList.add(suggestion);
                        } catch (Exception ex) {
                            LOG.error(ex, ex);
                            // One failed suggestion aborts the whole request, naming the error
                            // word in the message.
                            throw new RuntimeException(
                                    String.format("Error providing spellcheck suggestions for: %s", errWord), ex);
                        }
                        safeRelease(oSuggestItem);
                    }

                    final SegmentSuggestionHit segmentSuggestionHit = new SegmentSuggestionHit(
                            new Range(offset, errWord.length()), suggestionList.toArray(new String[suggestionList.size()]));
                    segmentSuggestionHits.add(segmentSuggestionHit);

                    // Per-error handles are released here so they do not pile up across
                    // iterations.
                    safeRelease(oRange);
                    safeRelease(oSpellingSuggestions);
                    safeRelease(suggestionCnt);
                }
                safeRelease(oItem);
            } catch (Exception ex) {
                // Any exception, including the one above, is wrapped and reaches run's catch,
                // which ends the worker.
                throw new RuntimeException(ex);
            } finally {
                safeRelease(suggestionCnt);
                safeRelease(count);
                safeRelease(oSuggestItem);
                safeRelease(oSpellingSuggestions);
                safeRelease(oRange);
                safeRelease(oItem);
                safeRelease(spellingErrors);
                safeRelease(range);
                safeRelease(contentRange);
            }

            request.suggestions = segmentSuggestionHits;
        }

        /**
         * Check for grammatical errors in the supplied text.
         */
        private void checkGrammar(Request request) {
            // Same steps as misspell, but counts grammatical errors instead; any count above zero
            // means errors were found.
            Dispatch contentRange = null;
            Dispatch grammaticalErrors = null;
            Variant count = null;

            int errorCount;

            try {
                contentRange = Dispatch.call(oDocument, "Content").toDispatch();
                Dispatch.put(contentRange, "Text", request.text);
                Dispatch.put(contentRange, "LanguageID", getLcid());
                Dispatch.put(contentRange, "NoProofing", Variant.VT_FALSE);

                grammaticalErrors = Dispatch.call(oDocument, "GrammaticalErrors").toDispatch();
                count = Dispatch.get(grammaticalErrors, "count");

                errorCount = count.getInt();
            } finally {
                safeRelease(count);
                safeRelease(grammaticalErrors);
                safeRelease(contentRange);
            }

            request.hasGrammaticalErrors = errorCount > 0;
        }

        /**
         * Init MS Word and create a document
         */
        private void init() {
            // A failure anywhere here propagates out of run, leaving initializationComplete false
            // so the constructor throws.
            oWord = new ActiveXComponent("Word.Application");
            oWord.setProperty("Visible", Variant.VT_FALSE);

            Variant msWordVersion = oWord.getProperty("Version");
            Variant msWordBuildVersion = oWord.getProperty("Build");

            LOG.info(String.format(MS_WORD_APP_VERSION_INFO, msWordVersion.getString(),
                                   msWordBuildVersion.getString()));

            //API - Add(object Template,object NewTemplate,object DocumentType,object Visible)
            Variant template = Variant.VT_MISSING;
            Variant newTemplate = Variant.VT_MISSING;
            Variant documentType = Variant.VT_MISSING;
            // Visibility of the added document only; the application window itself was hidden
            // above.
            Variant isDocVisible = Variant.VT_TRUE;

            Dispatch oDocuments = oWord.getProperty("Documents").toDispatch();
            // The added document is kept in oDocument and reused by every request until exit.
            oDocument = Dispatch.call(oDocuments, "Add", new Object[] {
                    template, newTemplate, documentType, isDocVisible }).toDispatch();

            // Only the collection handle is released; the document stays open.
            safeRelease(oDocuments);
        }

        /**
         * Close MS Word doc, and quit the MS word application if the object is not required in
         * future
         */
        private void exit() {
            // Closes the document without saving, then quits the application only when it has no
            // other documents open; each failure is logged rather than rethrown so the finally in
            // run still reaches ComThread.Release.
            if (oDocument != null) {
                try {
                    Dispatch.call(oDocument, "Close", Variant.VT_FALSE);
                } catch (Throwable t) {
                    LOG.error(t, t);
                } finally {
                    safeRelease(oDocument);
                }
            }

            if (oWord != null) {
            	Dispatch oDocuments = null;
            	
                try {
                	oDocuments = oWord.getProperty("Documents").toDispatch();
                	int docCnt = Dispatch.get(oDocuments, "Count").getInt();
                	if (docCnt == 0) {
                		oWord.invoke("Quit", new Variant[] { new Variant(0) });
                	}
                } catch (Throwable t) {
                    LOG.error(t, t);
                } finally {
                	safeRelease(oDocuments);
                }
            }

            // Released even when Quit was skipped, so this object lets go of its handle in both
            // cases.
            safeRelease(oWord);
            oWord = null;
        }
    }

    /**
     * Blocks until the worker has signalled; the flag is checked before each wait, so a signal
     * sent before the wait begins is not lost.
     */
    public Dictionary(Locale locale) {
        setLocale(locale);

        thread = new SpellThread(requestQueue);
        thread.setName("msword-spellcheck-" + thread.getId());
        // Daemon so the worker does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();

        synchronized (initializationComplete) {
            try {
                while (!initializationFinished) {
                    initializationComplete.wait();
                }
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
        if (!initializationComplete.booleanValue()) {
            throw new RuntimeException(UNAVAILABLE);
        }
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Recomputes lcid only; the worker reads it when it handles the next request.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
        lcid = LCID.getLocaleId(locale);
    }

    private int getLcid() {
        return lcid;
    }

    /**
     * Same steps as the other checks: fail if the worker is gone, queue the request, wait until
     * done, then rethrow any worker error or return the result. If the wait is interrupted the
     * request stays queued and is still handled.
     */
    public boolean misspell(String word) {
        if (thread == null || !thread.isAlive()) {
            throw new RuntimeException(UNAVAILABLE);
        }

        Request request = new Request(RequestType.MISSPELL, word);
        requestQueue.add(request);

        try {
            synchronized (request) {
                while (!request.done) {
                    request.wait();
                }
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        if (request.throwable != null) {
            throw new RuntimeException("Spellcheck misspell error", request.throwable);
        }

        return request.isMisspelled;
    }

    public boolean supportLanguge(Locale locale) {
        // Taken from the argument, not from this dictionary's locale, and leaves the lcid field
        // unchanged.
        int lcid = LCID.getLocaleId(locale);
        if (thread == null || !thread.isAlive()) {
            throw new RuntimeException(UNAVAILABLE);
        }

        Request request = new Request(RequestType.SUPPORT, lcid);
        requestQueue.add(request);

        try {
            synchronized (request) {
                while (!request.done) {
                    request.wait();
                }
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        if (request.throwable != null) {
            throw new RuntimeException("Spellcheck support language error", request.throwable);
        }

        return request.supportLCID;
    }

    public List<SegmentSuggestionHit> suggest(String word) {
        if (thread == null || !thread.isAlive()) {
            throw new RuntimeException(UNAVAILABLE);
        }

        Request request = new Request(RequestType.SUGGEST, word);
        requestQueue.add(request);

        try {
            synchronized (request) {
                while (!request.done) {
                    request.wait();
                }
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        if (request.throwable != null) {
            throw new RuntimeException("Spellcheck suggest error", request.throwable);
        }

        // Empty list when the text has no spelling errors.
        return request.suggestions;
    }

    public boolean checkGrammar(String text) {
        if (thread == null || !thread.isAlive()) {
            throw new RuntimeException(UNAVAILABLE);
        }

        Request request = new Request(RequestType.CHECKGRAMMAR, text);
        requestQueue.add(request);

        try {
            synchronized (request) {
                while (!request.done) {
                    request.wait();
                }
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        if (request.throwable != null) {
            throw new RuntimeException("Spellcheck grammar check error", request.throwable);
        }

        // True when at least one grammatical error was found.
        return request.hasGrammaticalErrors;
    }

    @Override
    public void finalize() throws Throwable {
        // The interrupt makes take throw in the worker, which then runs exit and
        // ComThread.Release; join waits for that to finish.
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException ex) {
            // do nothing
        }
        thread = null;
    }
}
