/*
 * Runs the TXLF tools, the locker, unlocker, splitter, merger, swapper, history inserter and
 * TXLF-to-XLIFF transformer, on copies of the tools.txlf resource in a temporary folder, often
 * after editing a copy's XML as plain text. Results are checked by reopening the output as an
 * XliffDocument and mapping the first segment of each paragraph to a value. The tool results carry
 * error lists that the tests expect to be empty, and an abort thrown by a progress listener has to
 * surface as UserAbortException.
 */
package org.brarimex.tm3.xliff.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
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

/** tools.txlf: 1-1-1 exact match, 1-2-1 context match, 1-3-1 locked fuzzy match, 1-4-1 untranslated. */
class TxlfToolsTest {

    @TempDir
    Path dir;

    String copy(String name) throws Exception {
        // Every copy starts from the same tools.txlf whatever its name, so a test can edit one
        // copy without affecting another, and the name it chooses decides the output names, as
        // a.txlf gives a-001.txlf and s.txlf gives swapped_s.txlf.
        Path file = dir.resolve(name);
        Files.copy(getClass().getResourceAsStream("tools.txlf"), file);
        return file.toString();
    }

    /** Opens the file with temporary data of its own: split parts share the document id. */
    <T> List<T> each(String file, Function<XliffSegment, T> value) throws Exception {
        XliffDocument document = new XliffDocument(new File(file), Files.createTempDirectory(dir, "data").toFile());
        document.initialize();
        List<T> result = new ArrayList<>();
        for (XliffParagraph paragraph : document.getParagraphIterator()) {
            // Only the first segment of each paragraph is used, so the list has one entry per
            // paragraph, four for the unedited resource.
            result.add(value.apply(paragraph.getFirstSegment()));
        }
        // The document is disposed before the method returns, so each call works on a document of
        // its own.
        document.dispose();
        return result;
    }

    static List<String> files(String... names) {
        // The names are copied into an ArrayList so the tools receive a modifiable list, not the
        // fixed one List.of returns.
        return new ArrayList<>(List.of(names));
    }

    @Test
    void lockUnlockSplitMergeSwap() throws Exception {
        String locked = copy("locked.txlf");
        BaseConfiguration lockRules = new BaseConfiguration();
        // Exact matches are to be locked and context matches left alone.
        lockRules.setProperty("lock.txlf.exact.match", true);
        lockRules.setProperty("lock.txlf.context.match", false);
        assertEquals(1, new TxlfLocker(lockRules).lock(files(locked)).getLockStatistics().size());
        // The exact match gets locked, the context match stays unlocked, the fuzzy match was
        // locked in the resource already, and the untranslated segment stays unlocked.
        assertEquals(List.of(true, false, true, false), each(locked, XliffSegment::isLocked));

        String unlocked = copy("unlocked.txlf");
        assertTrue(new TxlfUnlocker().unlock(files(unlocked)).getErrors().isEmpty());
        // Every lock is cleared, including the one the fuzzy match has in the resource.
        assertEquals(List.of(false, false, false, false), each(unlocked, XliffSegment::isLocked));

        String whole = copy("a.txlf");
        BaseConfiguration splitRules = new BaseConfiguration();
        // At two entries per part, the four paragraphs split into a-001.txlf and a-002.txlf.
        splitRules.setProperty("split.txlf.max.entries", 2);
        assertTrue(new TxlfSplitter(splitRules, false).split(files(whole), SplitMethod.SPLIT_BY_SEGMENTS).getErrors().isEmpty());
        String part1 = dir.resolve("a-001.txlf").toString(), part2 = dir.resolve("a-002.txlf").toString();
        Function<XliffSegment, String> source = s -> s.getSource().extractTextOnly();
        assertEquals(List.of("Open the file.", "Close the file."), each(part1, source));
        assertEquals(List.of("Save the files.", "Print the page."), each(part2, source)); // ids start again in each part
        BaseConfiguration mergeRules = new BaseConfiguration();
        // With this flag the merge result is read from a_new_merged.txlf.
        mergeRules.setProperty("merge.txlf.create.new.merged", true);
        assertTrue(new TxlfMerger(mergeRules).merge(files(part1, part2)).getErrors().isEmpty());
        // The merge brings back the master's ids 1-1-1 to 1-4-1, although each part numbers its
        // segments from the start.
        assertEquals(List.of("1-1-1", "1-2-1", "1-3-1", "1-4-1"), each(dir.resolve("a_new_merged.txlf").toString(), XliffSegment::getId));

        assertTrue(new TxlfSwapper().swap(files(copy("s.txlf"))).getErrors().isEmpty());
        // After the swap, the German target has become the source of the first segment.
        assertEquals("Öffne die Datei.", each(dir.resolve("swapped_s.txlf").toString(), source).get(0));
    }

    /** A master paragraph with more segments than its split part, and a first part without target locale or tool version. */
    @Test
    void mergeShortParagraphAndLateTargetLocale() throws Exception {
        String whole = copy("a.txlf");
        BaseConfiguration splitRules = new BaseConfiguration();
        splitRules.setProperty("split.txlf.max.entries", 2);
        assertTrue(new TxlfSplitter(splitRules, false).split(files(whole), SplitMethod.SPLIT_BY_SEGMENTS).getErrors().isEmpty());
        Path master = Path.of(whole), part1 = dir.resolve("a-001.txlf"), part2 = dir.resolve("a-002.txlf");
        // The master's first paragraph gains a second segment, 1-1-2, which the split part does
        // not have.
        Files.writeString(master, Files.readString(master).replace("Öffne die Datei.</target></trans-unit>",
                "Öffne die Datei.</target></trans-unit><trans-unit id=\"1-1-2\"><source>Now.</source></trans-unit>"));
        // Part 1 loses its target-language and tool-version attributes, and each part gets one
        // changed target, so the merged output shows which edits came through.
        Files.writeString(part1, Files.readString(part1).replace(" target-language=\"de-DE\"", "").replace(" tool-version=\"6.39.0\"", "")
                .replace("Schließe die Datei.", "Schließe die Dateien."));
        Files.writeString(part2, Files.readString(part2).replace("Speichere die Datei.", "Speichere die Dateien."));
        BaseConfiguration mergeRules = new BaseConfiguration();
        mergeRules.setProperty("merge.txlf.create.new.merged", true);
        assertTrue(new TxlfMerger(mergeRules).merge(files(part1.toString(), part2.toString())).getErrors().isEmpty());
        // Arrays.asList is used because List.of rejects the null that the untranslated fourth
        // paragraph gives, while the first target stays as split and both edited targets appear.
        assertEquals(Arrays.asList("Öffne die Datei.", "Schließe die Dateien.", "Speichere die Dateien.", null),
                each(dir.resolve("a_new_merged.txlf").toString(), s -> s.getTarget() == null ? null : s.getTarget().extractTextOnly()));
    }

    /** A paragraph without segments travels with the next one and is not counted as a paragraph. */
    @Test
    void splitByParagraphsSkipsParagraphsWithoutSegments() throws Exception {
        Path whole = Path.of(copy("a.txlf"));
        // An empty x-paragraph group is inserted ahead of the second paragraph.
        Files.writeString(whole, Files.readString(whole).replace("<group id=\"paragraph-1-2\"",
                "<group id=\"paragraph-1-0\" restype=\"x-paragraph\"></group>\n<group id=\"paragraph-1-2\""));
        BaseConfiguration splitRules = new BaseConfiguration();
        splitRules.setProperty("split.txlf.max.entries", 2);
        // When splitting two TUs per part, the empty group does not count, so part 1 still ends
        // with Close the file and part 2 holds the last two paragraphs.
        assertTrue(new TxlfSplitter(splitRules, false).split(files(whole.toString()), SplitMethod.SPLIT_BY_TUS).getErrors().isEmpty());
        assertTrue(Files.readString(dir.resolve("a-001.txlf")).contains("Close the file."));
        assertEquals(List.of("Save the files.", "Print the page."),
                each(dir.resolve("a-002.txlf").toString(), s -> s.getSource().extractTextOnly()));
    }

    @Test
    void historyInserterRecordsTheEditedTarget() throws Exception {
        String post = copy("post.txlf");
        // Only the third target is edited, so that paragraph alone differs between the pre and
        // post files.
        Files.writeString(Path.of(post), Files.readString(Path.of(post)).replace("Speichere die Datei.", "Speichere die Dateien."));
        String pre = copy("pre.txlf");
        HistoryInserter inserter = new HistoryInserter();
        List<String> output = inserter.insertRevisionHistory(List.of(new FilePair(pre, post)), "anna");
        assertEquals(1, output.size());
        // Only the third paragraph gets a revision, and the revision keeps the target from before
        // the edit.
        assertEquals(List.of(0, 0, 1, 0), each(output.get(0), s -> s.getTargetRevisions().size()));
        assertEquals("Speichere die Datei.", each(output.get(0), s -> s.getTargetRevisions().isEmpty() ? null
                : s.getTargetRevisions().get(0).getTarget().extractTextOnly()).get(2));

        // A bare edited target takes the needs-translation attributes of the pre-modified one and
        // must still end up translated.
        String bare = copy("bare.txlf");
        // The edited target loses its state, state-qualifier and score attributes.
        Files.writeString(Path.of(bare), Files.readString(Path.of(bare)).replace(
                "<target state=\"needs-translation\" state-qualifier=\"fuzzy-match\" gs4tr:score=\"80\">Speichere die Datei.",
                "<target>Speichere die Dateien."));
        String bareOutput = inserter.insertRevisionHistory(List.of(new FilePair(copy("pre2.txlf"), bare)), "anna").get(0);
        assertEquals(XliffTargetStateEnum.TRANSLATED, each(bareOutput, s -> s.getTarget() == null ? null : s.getTarget().getState()).get(2));
    }

    @Test
    void transformToXliffWithEachRuleSet() throws Exception {
        File txlf = new File(copy("t.txlf"));
        // expected[i] belongs to rules[i], and each rule set is checked for its own marker string
        // along with the unchanged source text.
        String[] expected = { "product-name=\"generic\"", "x-score=\"101\"", "source-language=\"eng-US\"" };
        String[] rules = { "default", "trados", "memoq" };
        for (int i = 0; i < rules.length; i++) {
            XliffConversionData data = new TransformTxlfToXliff().transformTxlfToXliff(List.of(txlf), rules[i], null).get(0);
            assertNull(data.errorMessage());
            String xliff = Files.readString(data.xliffFile().toPath());
            assertTrue(xliff.contains(expected[i]) && xliff.contains("<source>Print the page.</source>"), rules[i] + xliff);
        }
        // The output written beside the input as t.txlf.xlf records the paragraph group id in an
        // x-group context element.
        assertTrue(Files.readString(dir.resolve("t.txlf.xlf")).contains("<context context-type=\"x-group\">id=paragraph-1-2</context>"));
        // A missing input gives a result with no file and an error message, not an exception.
        XliffConversionData missing = new TransformTxlfToXliff()
                .transformTxlfToXliff(List.of(new File(dir.toFile(), "none.txlf")), "default", null).get(0);
        assertNull(missing.xliffFile());
        assertTrue(missing.errorMessage().contains("does not exist"));
    }

    @Test
    void listenerAbortStopsSwapAndSplit() throws Exception {
        // The listener throws on every progress call below 100 percent, and both tools must turn
        // that IOException into UserAbortException.
        ProcessStatusListener cancel = (count, percentage, message) -> {
            // Cancelled during a file, not at the final report
            if (percentage < 100) {
                throw new IOException("cancelled");
            }
        };
        assertThrows(UserAbortException.class, () -> new TxlfSwapper(null, cancel).swap(files(copy("s.txlf"))));
        BaseConfiguration splitRules = new BaseConfiguration();
        splitRules.setProperty("split.txlf.max.entries", 2);
        assertThrows(UserAbortException.class, () -> new TxlfSplitter(splitRules, cancel, false)
                .split(files(copy("a.txlf")), SplitMethod.SPLIT_BY_SEGMENTS));
    }

    @Test
    void transformEmitsNestedAndTargetlessTransUnitsOnce() throws Exception {
        Path txlf = Path.of(copy("n.txlf"));
        // The first paragraph group is wrapped in an outer group that closes right after that
        // paragraph.
        Files.writeString(txlf, Files.readString(txlf)
                .replace("<group id=\"paragraph-1-1\"", "<group id=\"outer\"><group id=\"paragraph-1-1\"")
                .replace("Datei.</target></trans-unit></group>\n<group id=\"paragraph-1-2\"",
                        "Datei.</target></trans-unit></group></group>\n<group id=\"paragraph-1-2\""));
        Path config = dir.resolve("notes.properties");
        // Here a properties file takes the place of a named rule set and asks for the target's
        // state attribute to be written as a note.
        Files.writeString(config, "xlfIdentifier=notes\nsetAttributeAsNotes=true\nsetAttributeAsNotes.attributesFromTarget=state\n");
        XliffConversionData data = new TransformTxlfToXliff().transformTxlfToXliff(List.of(txlf.toFile()), null, config.toFile()).get(0);
        assertNull(data.errorMessage());
        String xliff = Files.readString(data.xliffFile().toPath());
        // Splitting with limit -1 keeps empty pieces, so one occurrence of the id gives two pieces
        // and a count of 1, which proves the nested unit was written once.
        assertEquals(1, xliff.split("id=\"1-1-1\"", -1).length - 1, xliff);
        // The paragraph without a target is still written, and the note records the state of a
        // translated target.
        assertTrue(xliff.contains("<source>Print the page.</source>") && xliff.contains("<note>state=translated</note>"), xliff);
    }
}
