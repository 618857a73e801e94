package org.brarimex.tm3.xliff.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.xliff.tools.historyinserter.FilePair;
import org.brarimex.tm3.xliff.tools.historyinserter.HistoryInserter;
import org.brarimex.tm3.xliff.tools.locker.TxlfLocker;
import org.brarimex.tm3.xliff.tools.merger.TxlfMerger;
import org.brarimex.tm3.xliff.tools.splitter.SplitMethod;
import org.brarimex.tm3.xliff.tools.splitter.TxlfSplitter;
import org.brarimex.tm3.xliff.tools.swapper.TxlfSwapper;
import org.brarimex.tm3.xliff.tools.txlftransformer.TransformTxlfToXliff;
import org.brarimex.tm3.xliff.tools.txlftransformer.XliffConversionData;
import org.brarimex.tm3.xliff.tools.unlocker.TxlfUnlocker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TxlfToolsTest {

    @TempDir
    Path dir;

    String copy(String name) throws Exception {
        Path file = dir.resolve(name);
        Files.copy(getClass().getResourceAsStream("tools.txlf"), file);
        return file.toString();
    }

    List<XliffSegment> segments(String file) {
        XliffDocument document = new XliffDocument(new File(file), dir.toFile());
        document.initialize();
        List<XliffSegment> result = new ArrayList<>();
        for (XliffParagraph paragraph : document.getParagraphIterator()) {
            result.add(paragraph.getFirstSegment());
        }
        return result;
    }

    static List<Path> list(Path folder) throws Exception {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(p -> p.toString().endsWith(".txlf")).sorted().toList();
        }
    }

    @Test
    void harness() throws Exception {
        org.apache.log4j.BasicConfigurator.configure(); org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.ERROR);
        String file = copy("a.txlf");
        BaseConfiguration lock = new BaseConfiguration();
        lock.setProperty("lock.txlf.exact.match", true);
        System.out.println("lock " + new TxlfLocker(lock).lock(new ArrayList<>(List.of(file))).getLockStatistics());
        segments(file).forEach(s -> System.out.println(s.getId() + " locked=" + s.isLocked()));
        String uf = copy("u.txlf"); var u = new TxlfUnlocker().unlock(new ArrayList<>(List.of(uf))); System.out.println("unlock " + u.getUnlockStatistics() + u.getErrors().stream().map(e -> e.getErrorMessage()).toList());
        segments(uf).forEach(s -> System.out.println(s.getId() + " locked=" + s.isLocked()));
        BaseConfiguration split = new BaseConfiguration();
        split.setProperty("split.txlf.max.entries", 2);
        System.out.println("split " + new TxlfSplitter(split, false).split(new ArrayList<>(List.of(file)), SplitMethod.SPLIT_BY_SEGMENTS).getErrors());
        System.out.println(list(dir));
        BaseConfiguration merge = new BaseConfiguration();
        merge.setProperty("merge.txlf.create.new.merged", true);
        System.out.println("merge " + new TxlfMerger(merge).merge(new ArrayList<>(List.of(dir.resolve("a-001.txlf").toString(), dir.resolve("a-002.txlf").toString()))).getErrors().stream().map(e -> e.getErrorMessage()).toList());
        System.out.println(list(dir));
        String swap = copy("s.txlf");
        System.out.println("swap " + new TxlfSwapper().swap(new ArrayList<>(List.of(swap))).getErrors().stream().map(e -> e.getErrorMessage()).toList());
        System.out.println(list(dir));
        String post = copy("post.txlf");
        Files.writeString(Path.of(post), Files.readString(Path.of(post)).replace("Speichere die Datei.", "Speichere die Dateien."));
        HistoryInserter hi = new HistoryInserter(); System.out.println("hist " + hi.insertRevisionHistory(List.of(new FilePair(copy("pre.txlf"), post)), "anna") + hi.getStatisticsManager().getReportStatistics().getErrors().stream().map(e -> e.getErrorMessage()).toList());
        for (String rules : List.of("default", "trados", "memoq")) {
            List<XliffConversionData> data = new TransformTxlfToXliff().transformTxlfToXliff(List.of(new File(file)), rules, null);
            System.out.println(rules + " " + data + "\n" + Files.readString(data.get(0).xliffFile().toPath()));
        }
    }
}
