/*
 * Runs a WordCounter inside the analyzer pipeline, one paragraph per process call, reporting
 * progress and adding each result's word and hidden word counts to document totals. The expected
 * order is initialize, beginDocument, setTotalParagraphCount, then process for each paragraph,
 * then endDocument. endDocument writes the totals onto the XLIFF document taken from the first
 * processed paragraph and clears the per-document state.
 */
package org.brarimex.tm3.wordcounter;

import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerComponent;
import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.AnalyzerNotificationCallback;
import org.brarimex.tm3.analyzer.InitializeException;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.api.TmException;

public class WordCounterAnalyzerComponent implements AnalyzerComponent {

    public static final String COMPONENTID = "wordcounter";

    /**
     * Set by beginDocument and used only as the label in progress reports.
     */
    private String _currentDocument = null;
    private int _currentParagraphCount = 0;
    private AnalyzerNotificationCallback _listener;

    private int _totalHiddenWordCount = 0;

    /**
     * Zero makes speak report 0 percent; endDocument sets it back to zero, so it must be supplied
     * again for each document.
     */
    private int _totalParagraphCount = 0;

    private int _totalWordCount;

    private WordCounter _wordcounter;

    /**
     * Taken from the first paragraph processed; null means nothing has been processed in the
     * current document yet.
     */
    private XliffDocument _xliffDoc;

    public WordCounterAnalyzerComponent(WordCounter wordCounter)
    {
        _wordcounter = wordCounter;
    }

    @Override
    public void beginDocument(AnalysisDocument doc)
    {
        _currentDocument = doc.getName();
        _currentParagraphCount = 0;
    }

    @Override
    public void endDocument(AnalysisDocument doc)
    {
        // When no paragraph was processed, there is no document to update and the totals are
        // simply discarded.
        if (_xliffDoc != null)
        {
            _xliffDoc.setWordCount(_totalWordCount);
            _xliffDoc.setTotalHiddenSegmentWordCount(_totalHiddenWordCount);
        }

        // MUST RESET ALL COUNTERS
        _totalParagraphCount = 0;
        _totalWordCount = 0;
        _totalHiddenWordCount = 0;
        // Clearing this makes the next document's first process call capture its own document
        // instead of writing totals onto the previous one.
        _xliffDoc = null;
    }

    @Override
    public void endSession()
    {
        // nothing to do
    }

    @Override
    public String getComponentId()
    {
        return COMPONENTID;
    }

    @Override
    public void initialize(AnalyzerConfiguration config, AnalyzerNotificationCallback listener) throws InitializeException
    {
        _listener = listener;
    }

    @Override
    public AnalyzerComponentInfo process(XliffParagraphHolder paragraphHolder) throws TmException
    {
        // Incremented before speak so the report includes this paragraph: the first of 4
        // paragraphs reports 25 percent.
        _currentParagraphCount++;

        speak("");

        if (_xliffDoc == null)
        {
            _xliffDoc = paragraphHolder.getParagraph().getDocument();
        }

        WordCountInfoBean result = _wordcounter.count(paragraphHolder);

        _totalWordCount += result.getWordCount();
        _totalHiddenWordCount += result.getHiddenWordCount();

        return result;
    }

    @Override
    public void setTotalParagraphCount(int paragraphs)
    {
        _totalParagraphCount = paragraphs;
    }

    private void speak(String st)
    {
        if (_listener == null)
        {
            return;
        }

        int percent = 0;

        if (_totalParagraphCount > 0)
        {
            // Integer division truncates: paragraph 3 of 8 gives 300 / 8 = 37 percent.
            percent = _currentParagraphCount * 100 / _totalParagraphCount;
        }

        _listener.handleProgress(_currentDocument, -1, -1, percent, st);
    }
}
