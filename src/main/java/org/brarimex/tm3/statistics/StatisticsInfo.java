/*
 * Accumulates analysis totals in one bean per analyzer kind, and the constructor creates all of
 * them. Data comes in through the two appendStatistics overloads. The public one pulls every part
 * out of a DocumentStatistics and merges each part that is not null. The protected one takes a
 * single AnalyzerComponentInfo and routes it by its runtime type. Each route ends in the matching
 * bean's own append, so the merge arithmetic lives in the beans. Getters hand out the live beans,
 * so changes made through a returned bean change these totals.
 */
package org.brarimex.tm3.statistics;

import org.apache.commons.configuration.Configuration;
import org.brarimex.tm3.api.FuzzyBandsDescriptorFactory;
import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandsDescriptor;
import org.brarimex.tm3.cleaner.CleanupInfoBean;
import org.brarimex.tm3.computation.model.LeverageWordCountInfo;
import org.brarimex.tm3.frequents.extractor.FrequentsInfoBean;
import org.brarimex.tm3.leverager.LeverageInfoBean;
import org.brarimex.tm3.mtstatistics.MtStatisticsInfoBean;
import org.brarimex.tm3.segmenter.SegmentationInfoBean;
import org.brarimex.tm3.wordcounter.WordCountInfoBean;

/**
 * Running totals for one document or a whole batch. There is one bean per analyzer kind, each
 * merged through its own append.
 */
public class StatisticsInfo {
    private CleanupInfoBean _cleanupInfo;
    /**
     * Stored as given, even when null, and handed back only through getConfiguration.
     * setConfiguration swaps this reference alone, so the leverage bean keeps the fuzzy bands read
     * at construction.
     */
    private Configuration _configuration;
    private FrequentsInfoBean _frequentsInfo;
    /**
     * This is the only part whose construction depends on input. The others start from no-argument
     * constructors.
     */
    private LeverageInfoBean _leveragingInfo;
    private SegmentationInfoBean _segmentationInfo;
    private WordCountInfoBean _wordCountInfo;
    private LeverageWordCountInfo _leverageWordCountInfo;
    private MtStatisticsInfoBean _mtStatisticsInfo;

    /**
     * Leverage totals are built with the fuzzy bands read from this configuration. All other beans
     * start empty.
     */
    public StatisticsInfo(Configuration config) {
        // The bands are read before any field is assigned. If the factory throws, the constructor
        // fails and no instance is returned.
        FuzzyBandsDescriptor fuzzyBandsDescriptor =
            new FuzzyBandsDescriptorFactory().getFuzzyBandsDescriptor(config);
        _configuration = config;
        _leveragingInfo = new LeverageInfoBean(fuzzyBandsDescriptor);
        _cleanupInfo = new CleanupInfoBean();
        _wordCountInfo = new WordCountInfoBean();
        _segmentationInfo = new SegmentationInfoBean();
        _frequentsInfo = new FrequentsInfoBean();
        _leverageWordCountInfo = new LeverageWordCountInfo();
        _mtStatisticsInfo = new MtStatisticsInfoBean();
    }

    /**
     * Merges another instance's totals into this one. Parts that are null on the source are
     * skipped, but every part on this instance must be non-null. The constructor creates them all,
     * and the setters can replace them.
     */
    public void appendStatistics(DocumentStatistics documentStatistics,
        int statisticsType) {
        // Parts are merged one after another in a fixed order: leverage, cleanup, word count,
        // segmentation, frequents, leverage word count, then MT. Nothing is rolled back, so if one
        // append throws, the parts before it keep the new data and the later ones get none of it.
        LeverageInfoBean leverageInfo =
            documentStatistics.getLeveragingInfo();
        if (leverageInfo != null) {
            appendLeveragerInfo(leverageInfo, statisticsType);
        }
        CleanupInfoBean cleanupInfo = documentStatistics.getCleanupInfo();
        if (cleanupInfo != null) {
            appendCleanupInfo(cleanupInfo);
        }
        WordCountInfoBean wordCountInfo =
            documentStatistics.getWordCountInfo();
        if (wordCountInfo != null) {
            appendWordCountInfo(wordCountInfo);
        }
        SegmentationInfoBean segmentationInfo =
            documentStatistics.getSegmentationInfo();
        if (segmentationInfo != null) {
            appendSegmentationInfo(segmentationInfo);
        }
        FrequentsInfoBean frequentInfo =
            documentStatistics.getFrequentsInfo();
        if (frequentInfo != null) {
            appendFrequentsInfo(frequentInfo);
        }
        LeverageWordCountInfo leverageWordCountInfo =
            documentStatistics.getLeverageWordCountInfo();
        if (leverageWordCountInfo != null) {
            // Leverage word counts have no setter, so this part is always the one the constructor
            // made.
            this.appendLeverageWordCountInfo(leverageWordCountInfo);
        }
        // MT statistics have no setter either, so both sides always hold one.
        getMtStatisticsInfo().append(documentStatistics.getMtStatisticsInfo());
    }

    public CleanupInfoBean getCleanupInfo() {
        return _cleanupInfo;
    }

    public Configuration getConfiguration() {
        return _configuration;
    }

    public FrequentsInfoBean getFrequentsInfo() {
        return _frequentsInfo;
    }

    public LeverageWordCountInfo getLeverageWordCountInfo() {
        return _leverageWordCountInfo;
    }

    public LeverageInfoBean getLeveragingInfo() {
        return _leveragingInfo;
    }

    public MtStatisticsInfoBean getMtStatisticsInfo() {
        return _mtStatisticsInfo;
    }

    public SegmentationInfoBean getSegmentationInfo() {
        return _segmentationInfo;
    }

    public WordCountInfoBean getWordCountInfo() {
        return _wordCountInfo;
    }

    /**
     * Like the other setters, this accepts null. A null part then makes the next merge of that
     * kind throw a NullPointerException when its helper calls append on it.
     */
    public void setCleanupInfo(CleanupInfoBean cleanupInfo) {
        _cleanupInfo = cleanupInfo;
    }

    public void setConfiguration(Configuration configuration) {
        _configuration = configuration;
    }

    public void setFrequentsInfo(FrequentsInfoBean frequentsInfo) {
        _frequentsInfo = frequentsInfo;
    }

    public void setLeveragingInfo(LeverageInfoBean leveragingInfo) {
        _leveragingInfo = leveragingInfo;
    }

    public void setSegmentationInfo(SegmentationInfoBean segmentationInfo) {
        _segmentationInfo = segmentationInfo;
    }

    public void setWordCountInfo(WordCountInfoBean wordCountInfo) {
        _wordCountInfo = wordCountInfo;
    }

    /**
     * Each helper reaches its target through the getter, not the field. The bean that receives the
     * data is therefore whichever one is current, including one installed by a setter.
     */
    private void appendCleanupInfo(CleanupInfoBean cleanupInfo) {
        getCleanupInfo().append(cleanupInfo);
    }

    private void appendFrequentsInfo(FrequentsInfoBean frequentsInfo) {
        getFrequentsInfo().append(frequentsInfo);
    }

    private void appendLeverageWordCountInfo(LeverageWordCountInfo leverageWordCountInfo) {
        getLeverageWordCountInfo().append(leverageWordCountInfo);
    }

    private void appendLeveragerInfo(
        LeverageInfoBean leverageInfo,
        int statisticType) {
        getLeveragingInfo().append(leverageInfo);
    }

    private void appendSegmentationInfo(SegmentationInfoBean segmentationInfo) {
        getSegmentationInfo().append(segmentationInfo);
    }

    private void appendWordCountInfo(WordCountInfoBean wordCountInfo) {
        getWordCountInfo().append(wordCountInfo);
    }

    /**
     * Only the first matching type is merged. Info of any other type is silently ignored. Leverage
     * info is always merged with statistics type 1.
     */
    protected void appendStatistics(AnalyzerComponentInfo analyzerInfo) {
        // A null analyzerInfo fails every instanceof test and is ignored in the same way as an
        // unrecognised type.
        if ((Object) analyzerInfo instanceof LeverageInfoBean) {
            appendLeveragerInfo((LeverageInfoBean) (Object) analyzerInfo, 1);
        } else if ((Object) analyzerInfo instanceof CleanupInfoBean) {
            appendCleanupInfo((CleanupInfoBean) (Object) analyzerInfo);
        } else if ((Object) analyzerInfo instanceof WordCountInfoBean) {
            appendWordCountInfo((WordCountInfoBean) (Object) analyzerInfo);
        } else if ((Object) analyzerInfo instanceof SegmentationInfoBean) {
            appendSegmentationInfo((SegmentationInfoBean) (Object) analyzerInfo);
        } else if ((Object) analyzerInfo instanceof FrequentsInfoBean) {
            appendFrequentsInfo((FrequentsInfoBean) (Object) analyzerInfo);
        } else if ((Object) analyzerInfo instanceof LeverageWordCountInfo) {
            this.appendLeverageWordCountInfo((LeverageWordCountInfo) (Object) analyzerInfo);
        } else if ((Object) analyzerInfo instanceof MtStatisticsInfoBean) {
            getMtStatisticsInfo().append((MtStatisticsInfoBean) (Object) analyzerInfo);
        }
    }
}
