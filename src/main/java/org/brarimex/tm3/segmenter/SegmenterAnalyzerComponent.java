/*
 * Adapts a Segmenter to the analyzer's component lifecycle: initialize reads two boolean settings,
 * beginDocument resets the per-document paragraph counter, and process segments each paragraph and
 * reports progress to the callback. A paragraph that is already segmented is skipped unless forced
 * resegmentation is configured, in which case the phantom converter first unbreaks its isolated
 * tags. After segmenting, isolated tags are broken again. Progress percentages are only meaningful
 * once setTotalParagraphCount has been called with the document's paragraph total.
 */
package org.brarimex.tm3.segmenter;

import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation3.xliff.PhantomTagConverter;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerComponent;
import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.AnalyzerNotificationCallback;
import org.brarimex.tm3.analyzer.InitializeException;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.api.TmException;

/**
 * AnalyzerComponent class for Segmenter
 */
public class SegmenterAnalyzerComponent implements AnalyzerComponent {

    /**
     * Component ID for Segmenter
     */
    public static final String COMPONENTID = "segmenter";

    /**
     * Current document
     */
    private String currentDocument = null;

    /**
     * Current paragraph count
     */
    private int currentParagraphCount = 0;

    /**
     * Enhanced paired tags property
     */
    private boolean enhancedPairedTags = false;

    /**
     * Force resegmentation property
     */
    private boolean forceResegmentation;

    /**
     * The callback for notifying the listener
     */
    private AnalyzerNotificationCallback listener;

    /**
     * The utility for breaking and unbreaking isolated tags
     */
    private PhantomTagConverter phantomConverter = new PhantomTagConverter();

    /**
     * The segmenter
     */
    private Segmenter segmenter;

    /**
     * The total number of paragraphs in the request or document.
     */
    private int totalParagraphCount = 0;

    /**
     * Constructor
     * 
     * @param segmenter
     */
    public SegmenterAnalyzerComponent(Segmenter segmenter) {
        this.segmenter = segmenter;
    }

    @Override
    public void beginDocument(AnalysisDocument document) {
        currentDocument = document.getName();
        currentParagraphCount = 0;
    }

    @Override
    public void endDocument(AnalysisDocument document) {
        // Resetting the total here means a following document reports 0% progress until
        // setTotalParagraphCount is called for it; beginDocument leaves the total untouched.
        totalParagraphCount = 0;
    }

    @Override
    public void endSession() {

    }

    @Override
    public String getComponentId() {
        return COMPONENTID;
    }

    @Override
    public void initialize(AnalyzerConfiguration config, AnalyzerNotificationCallback callback) throws InitializeException {
        listener = callback;
        // Each setting falls back to the field's current value, so both flags stay false when
        // their keys are absent.
        forceResegmentation = ConfigurationHelper.getBooleanValue(config.getConfiguration(),
                "segmenter.forceresegmentation", forceResegmentation);
        enhancedPairedTags = ConfigurationHelper.getBooleanValue(config.getConfiguration(),
                "segmenter.enhanced.paired.tags", enhancedPairedTags);
        phantomConverter.setEnhancedTagsPairing(enhancedPairedTags);
    }

    @Override
    public AnalyzerComponentInfo process(XliffParagraphHolder paragraphHolder) throws TmException {

        // The counter is incremented before speak, so the reported percentage includes this
        // paragraph.
        currentParagraphCount++;
        speak("");
        SegmentationInfoBean result = new SegmentationInfoBean(0);
        XliffParagraph paragraph = paragraphHolder.getParagraph();
        if (paragraph.isSegmented()) {
            if (!forceResegmentation) {
                // A skipped paragraph reports zero segments.
                return result;
            }
            // Restores isolated tags before the segmenter rebuilds the segments; breakIsolated
            // below runs for every paragraph that reaches the segmenter.
            phantomConverter.unbreakIsolated(paragraph);
        }
        result.setSegmentCount(segmenter.segment(paragraphHolder));
        phantomConverter.breakIsolated(paragraphHolder.getParagraph());
        return result;
    }

    /**
     * Set total paragraph count
     * 
     * @param count
     */
    public void setTotalParagraphCount(int count) {
        totalParagraphCount = count;
    }

    private void speak(String message) {
        if (listener == null)
            return;

        int percentage = 0;
        if (totalParagraphCount > 0)
            percentage = (currentParagraphCount * 100) / totalParagraphCount;
        listener.handleProgress(currentDocument, -1, -1, percentage, message);
    }
}
