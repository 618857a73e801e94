/*
 * Hands out analysis documents built from file info records, optionally reordered by sort filename
 * first. Each document carries the file path, the cleanup leverage path and the txlf filename from
 * its record. The count comes from the list actually iterated, which after sorting holds the same
 * records as the input.
 */
package org.brarimex.tm3.analyzer.impl;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalysisFileInfo;
import org.brarimex.tm3.analyzer.DocumentIterator;
import org.brarimex.tm3.analyzer.FileAnalysisDocumentWithOriginalFilename;

public class DocumentIteratorImpl implements DocumentIterator {

    private Iterator<AnalysisFileInfo> _analysisFilesInfos;

    private int _filesCount;

    /**
     * With sorting on, records are grouped by sort filename and the groups ordered by a Collator;
     * otherwise the caller's order is kept.
     */
    public DocumentIteratorImpl(List<AnalysisFileInfo> analysisFileInfoList, boolean sortByFilename) {
        if (sortByFilename) {
            analysisFileInfoList = sortFilenames(analysisFileInfoList);
        }
        _analysisFilesInfos = analysisFileInfoList.iterator();
        _filesCount = analysisFileInfoList.size();
    }

    @Override
    public int getDocumentCount() {
        return getFilesCount();
    }

    @Override
    public boolean hasNext() {
        return getAnalysisFilesInfos().hasNext();
    }

    @Override
    public AnalysisDocument next() {
        AnalysisFileInfo fileInfo = getAnalysisFilesInfos().next();
        FileAnalysisDocumentWithOriginalFilename doc = new FileAnalysisDocumentWithOriginalFilename(
                fileInfo.getPathToFile());
        doc.setCleanupLeveragePathToTxlfFile(fileInfo.getCleanupLeveragePathToTxlfFile());
        doc.setTxlFilename(fileInfo.getTxlfFilename());
        return doc;
    }

    private Iterator<AnalysisFileInfo> getAnalysisFilesInfos() {
        return _analysisFilesInfos;
    }

    private int getFilesCount() {
        return _filesCount;
    }

    /**
     * Groups records by sort filename, keeping input order inside each group: records X("b"),
     * Y("a"), Z("b") give a→[Y], b→[X, Z]. An empty or null sort filename makes Validate throw
     * IllegalArgumentException, failing the constructor.
     */
    private Map<String, List<AnalysisFileInfo>> mapFileNameToInfo(List<AnalysisFileInfo> analysisFileInfos) {
        Map<String, List<AnalysisFileInfo>> nameInfo = new HashMap<String, List<AnalysisFileInfo>>();
        List<AnalysisFileInfo> infos;
        for (AnalysisFileInfo info : analysisFileInfos) {
            Validate.isTrue(StringUtils.isNotEmpty(info.getSortFilename()));

            infos = nameInfo.get(info.getSortFilename());

            // A missing key yields null, which isEmpty treats as empty, so a new list is started.
            if (CollectionUtils.isEmpty(infos)) {
                infos = new ArrayList<AnalysisFileInfo>();
            }

            infos.add(info);

            nameInfo.put(info.getSortFilename(), infos);
        }

        return nameInfo;
    }

    private List<AnalysisFileInfo> sortFilenames(List<AnalysisFileInfo> analysisFileInfoList) {
        List<AnalysisFileInfo> result = new LinkedList<AnalysisFileInfo>();

        Map<String, List<AnalysisFileInfo>> namePath = mapFileNameToInfo(analysisFileInfoList);

        List<String> fileNames = new ArrayList<String>(namePath.keySet());

        // Collator for the default locale, so order follows language rules rather than raw char
        // codes and may differ between locales.
        final Collator collator = Collator.getInstance();

        fileNames.sort((o1, o2) -> {
            return collator.compare(o1, o2);
        });

        // Continuing the example, sorted keys a, b give Y, X, Z.
        for (String filename : fileNames) {
            result.addAll(namePath.get(filename));
        }

        return result;
    }
}
