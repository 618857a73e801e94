/*
 * Runs one document through the analysis components that the configuration enables, taking them in
 * the list order of the processor holder. analyzeDocument prepares statistics, reader and writer,
 * tells each enabled component that a document begins, then lets the reader push every paragraph
 * into the inner callback, which runs the components and passes the result to the writer.
 * initialize and endSession bracket a whole session of documents. Every phase filters the same
 * component list by the configured ids.
 */
package org.brarimex.tm3.analyzer.impl;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerComponent;
import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.AnalyzerNotificationCallback;
import org.brarimex.tm3.analyzer.AnalyzerStatistics;
import org.brarimex.tm3.analyzer.DocumentAnalyzer;
import org.brarimex.tm3.analyzer.InitializeException;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.analyzer.XliffParagraphWriter;
import org.brarimex.tm3.api.TmException;

public class DefaultDocumentAnalyzer implements DocumentAnalyzer {

    /**
     * Reader callback bound to one document's configuration, statistics and writer; a new instance
     * is made per analyzeDocument call, and it reads the component list from the outer analyzer.
     */
    public class XliffParagraphReaderCallbackImpl implements XliffParagraphReaderCallback {

        private XliffParagraphWriter _writer;

        private AnalyzerConfiguration _config;

        private AnalyzerStatistics _statistics;

        public XliffParagraphReaderCallbackImpl(AnalyzerConfiguration config, AnalyzerStatistics statistics,
                XliffParagraphWriter writer) {
            _writer = writer;
            _config = config;
            _statistics = statistics;
        }

        /**
         * The paragraph and its neighbours go into one holder so components can see context; the
         * writer gets the holder only after every enabled component has processed it.
         */
        @Override
        public void handleXliffParagraph(XliffParagraph paragraphBefore, XliffParagraph paragraph,
                XliffParagraph paragraphAfter) {
            // A null paragraph yields no analysis, no statistics and no write.
            if (paragraph != null) {
                XliffParagraphHolder xliffParagraphHolder = new XliffParagraphHolder(paragraphBefore, paragraph,
                        paragraphAfter);
                this.analyzeXliffParagraph(this.getConfig(), xliffParagraphHolder, this.getStatistics());
                this.getWriter().write(xliffParagraphHolder);
            }
        }

        /**
         * Process the {@link XliffParagraph} with all analysis components enabled in the configuration
         *
         * @param config
         * @param xliffParagraphHolder
         * @param statistics
         */
        private void analyzeXliffParagraph(AnalyzerConfiguration config, XliffParagraphHolder xliffParagraphHolder,
                AnalyzerStatistics statistics) {
            // Components run in holder list order: with components a, b, c and configured ids
            // {"a", "c"}, a then c process the holder and b is skipped.
            List<AnalyzerComponent> components = DefaultDocumentAnalyzer.this.getHolder().getAnalyzerComponents();
            String[] enabledComponents = config.getComponents();

            AnalyzerComponentInfo componentInfo;
            for (AnalyzerComponent component : components) {
                try {
                    if (DefaultDocumentAnalyzer.this.isComponentEnabled(enabledComponents,
                            component.getComponentId())) {
                        // Each component's result goes to the statistics at once, one entry per
                        // enabled component per paragraph.
                        componentInfo = component.process(xliffParagraphHolder);
                        statistics.handleParagraphInfo(xliffParagraphHolder, componentInfo);
                    }
                } catch (TmException e) {
                    // A checked TmException is rethrown unchecked with a message naming the
                    // component id, because the callback declares no checked exceptions; later
                    // components do not run for this paragraph.
                    throw new RuntimeException(
                            String.format(Messages.getString("DefaultDocumentAnalyzer.0"), //$NON-NLS-1$
                                    component.getComponentId()),
                            e);
                }
            }
        }

        private AnalyzerConfiguration getConfig() {
            return _config;
        }

        /**
         * @return the statistics
         */
        private AnalyzerStatistics getStatistics() {
            return _statistics;
        }

        private XliffParagraphWriter getWriter() {
            return _writer;
        }
    }

    private AnalysisProcessorHolder _holder;

    public DefaultDocumentAnalyzer(AnalysisProcessorHolder holder) {
        _holder = holder;
    }

    /**
     * Order matters: the writer takes the reader's XliffDocument, so the reader must be
     * initialized first, and components get the total segment count before any paragraph arrives.
     */
    @Override
    public void analyzeDocument(AnalyzerConfiguration config, AnalysisDocument document, XliffParagraphReader reader,
            XliffParagraphWriter writer, AnalyzerStatistics statistics) throws Exception {
        XliffParagraphReaderCallback callback = new XliffParagraphReaderCallbackImpl(config, statistics, writer);
        statistics.initialize(document);
        reader.initializeReader(document.getFile(), config.getConfiguration(), config.getSourceLocale());
        writer.setCurrentXliffDocument(reader.getXliffDocument());
        writer.initialize(document, config);
        // If beginDocument, reading or endDocument throws, the rest is skipped but writer and
        // reader are still closed, writer first; the file writers save their document in close.
        try {
            beginDocument(document, config, reader.getXliffDocument().getTotalSegmentCount());
            reader.startReader(callback);
            endDocument(document, config);
        } finally {
            // make sure we release any resources held
            writer.close();
            reader.closeReader();
        }
    }

    @Override
    public void endSession(AnalyzerConfiguration config) {
        List<AnalyzerComponent> components = getHolder().getAnalyzerComponents();
        String[] enabledComponents = config.getComponents();
        for (AnalyzerComponent component : components) {
            if (isComponentEnabled(enabledComponents, component.getComponentId())) {
                component.endSession();
            }
        }
    }

    /**
     * Prepares each enabled component once per session; an InitializeException from one component
     * stops the loop, leaving later ones uninitialized.
     */
    @Override
    public void initialize(AnalyzerConfiguration config, AnalyzerNotificationCallback callback)
            throws InitializeException {
        List<AnalyzerComponent> components = getHolder().getAnalyzerComponents();
        String[] enabledComponents = config.getComponents();
        for (AnalyzerComponent component : components) {
            if (isComponentEnabled(enabledComponents, component.getComponentId())) {
                component.initialize(config, callback);
            }
        }
    }

    private void beginDocument(AnalysisDocument document, AnalyzerConfiguration config, int totalSegmentsCount) {
        List<AnalyzerComponent> components = getHolder().getAnalyzerComponents();
        String[] enabledComponents = config.getComponents();
        for (AnalyzerComponent component : components) {
            if (isComponentEnabled(enabledComponents, component.getComponentId())) {
                // The count is set before beginDocument so a component can use it when the
                // document starts.
                component.setTotalSegmentsCount(totalSegmentsCount);
                component.beginDocument(document);
            }
        }
    }

    private void endDocument(AnalysisDocument document, AnalyzerConfiguration config) {
        List<AnalyzerComponent> components = getHolder().getAnalyzerComponents();
        String[] enabledComponents = config.getComponents();
        for (AnalyzerComponent component : components) {
            if (isComponentEnabled(enabledComponents, component.getComponentId())) {
                component.endDocument(document);
            }
        }
    }

    private AnalysisProcessorHolder getHolder() {
        return _holder;
    }

    /**
     * Exact, case-sensitive id match; ArrayUtils.contains returns false for a null array, so a
     * null id list enables no component.
     */
    private boolean isComponentEnabled(String[] enabledComponents, String componentID) {
        return ArrayUtils.contains(enabledComponents, componentID);
    }
}
