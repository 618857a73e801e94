/*
 * Checks the DiffMatchPatch2 engine: character and word diffs, both cleanup passes and
 * diffLevenshtein. assertRebuilds is the rule every result must keep. Its non-insert parts must
 * rebuild the first text and its non-delete parts the second. It must hold no empty diff, no two
 * neighbours of one kind and no insert directly followed by a delete.
 */
package org.brarimex.foundation3.core.diff;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.core.diff.DiffMatchPatch2.Diff;
import org.brarimex.foundation3.core.diff.DiffMatchPatch2.DiffOperation;
import org.junit.jupiter.api.Test;

class DiffMatchPatch2Test {

	private final DiffMatchPatch2 dmp = new DiffMatchPatch2();

	private static void assertRebuilds(String text1, String text2, List<Diff> diffs) {
		StringBuilder first = new StringBuilder();
		StringBuilder second = new StringBuilder();
		DiffOperation previous = null;
		for (Diff diff : diffs) {
			assertFalse(diff.getText().isEmpty());
			// previous starts as null, so the first diff always passes this check.
			assertFalse(diff.getOperation() == previous, "runs of one kind are merged: " + diffs);
			assertFalse(previous == DiffOperation.INSERT && diff.getOperation() == DiffOperation.DELETE, diffs.toString());
			previous = diff.getOperation();
			if (diff.getOperation() != DiffOperation.INSERT) {
				first.append(diff.getText());
			}
			if (diff.getOperation() != DiffOperation.DELETE) {
				second.append(diff.getText());
			}
		}
		assertEquals(text1, first.toString());
		assertEquals(text2, second.toString());
	}

	@Test
	void characterDiffIsMinimalAndRebuildsBothTexts() {
		assertEquals("[=the , -cat, +dog, = sat]", dmp.diffMain("the cat sat", "the dog sat").toString());
		// diffLevenshtein counts each replace pair as the larger of its two sides: k to s gives 1,
		// e to i gives 1 and the added g gives 1, for 3.
		assertEquals("[-k, +s, =itt, -e, +i, =n, +g]", dmp.diffMain("kitten", "sitting").toString());
		assertEquals(3, dmp.diffLevenshtein(dmp.diffMain("kitten", "sitting")));
		assertEquals("[]", dmp.diffMain("", "").toString());
		// The pairs cover swapped halves, an empty first text, a sentence with several changed
		// words, and multi-line texts long enough for the line-mode pass when checklines is true.
		String[][] pairs = { { "abcxyz", "xyzabc" }, { "", "new" }, { "The quick brown fox.", "A quick red fox!" },
				{ "aaaaaaaaaabbbbbbbbbb\n".repeat(8) + "end", "aaaaaaaaaabbbbbbbbbb\nchanged line\n".repeat(6) } };
		for (String[] pair : pairs) {
			for (boolean checklines : new boolean[] { true, false }) {
				List<Diff> diffs = dmp.diffMain(pair[0], pair[1], checklines);
				assertRebuilds(pair[0], pair[1], diffs);
				dmp.diffCleanupSemantic(diffs);
				assertRebuilds(pair[0], pair[1], diffs);
				// The cleanups edit the list in place, so a fresh diff is made before the
				// efficiency pass.
				diffs = dmp.diffMain(pair[0], pair[1], checklines);
				dmp.diffCleanupEfficiency(diffs);
				assertRebuilds(pair[0], pair[1], diffs);
			}
		}
	}

	@Test
	void cleanupsJoinScatteredEdits() {
		List<Diff> diffs = dmp.diffMain("mouse", "sofas");
		dmp.diffCleanupSemantic(diffs);
		// The semantic pass folds the short scattered equalities into one delete and one insert.
		assertEquals("[-mouse, +sofas]", diffs.toString());
		diffs = new ArrayList<>(List.of(new Diff(DiffOperation.DELETE, "ab"), new Diff(DiffOperation.INSERT, "12"),
				new Diff(DiffOperation.EQUAL, "xyz"), new Diff(DiffOperation.DELETE, "cd"), new Diff(DiffOperation.INSERT, "34")));
		dmp.diffCleanupEfficiency(diffs);
		// The three-character equality between two replacements is folded into both sides:
		// ab+xyz+cd deleted and 12+xyz+34 inserted.
		assertEquals("[-abxyzcd, +12xyz34]", diffs.toString());
		diffs = new ArrayList<>(List.of(new Diff(DiffOperation.DELETE, "ab"), new Diff(DiffOperation.INSERT, "12"),
				new Diff(DiffOperation.EQUAL, "wxyz"), new Diff(DiffOperation.DELETE, "cd"), new Diff(DiffOperation.INSERT, "34")));
		dmp.diffCleanupEfficiency(diffs);
		// With four characters the equality stays, so with the default settings the cut-off lies
		// between three and four.
		assertEquals("[-ab, +12, =wxyz, -cd, +34]", diffs.toString());
	}

	@Test
	void wordDiffsKeepWordsWholeAndCanIgnoreTagIds() {
		assertEquals("[=the , -black, +white, = cat.]", dmp.diffMainAtWordLevel("the black cat.", "the white cat.").toString());
		// A no-break space is a token of its own and does not match a plain space.
		assertEquals("[=a, -\u00a0, + , =b]", dmp.diffMainAtWordLevel("a\u00a0b", "a b").toString());
		// With tags ignored, {n} markers with different numbers count as equal, and the equal run
		// is shown with the second text's tags.
		assertEquals("[={7}Hello {8}world]", dmp.diffMainAtWordLevelIgnoreTags("{1}Hello {2}world", "{7}Hello {8}world").toString());
		// Tags with no counterpart in the other text still show as deleted.
		assertEquals("[-{1}, =Hi, -{2}, +!]", dmp.diffMainAtWordLevelIgnoreTags("{1}Hi{2}", "Hi!").toString());
		assertEquals("[-{1}, +{7}, =Hello]", dmp.diffMainAtWordLevel("{1}Hello", "{7}Hello").toString());
		// Counted in characters: black against white is a 5-for-5 replace, giving 5.
		assertEquals(5, dmp.diffLevenshtein(dmp.diffMainAtWordLevel("the black cat", "the white cat")));
	}

	@Test
	void wordDiffWithMoreDistinctWordsThanCharacters() {
		StringBuilder words = new StringBuilder();
		// 70000 distinct words are more than the 65536 values a Java char can take, so this checks
		// a word diff with that many distinct words.
		for (int i = 0; i < 70000; i++) {
			words.append('w').append(i).append(' ');
		}
		String text1 = words.toString();
		// no word of text1 is "new", so nothing may be reported as equal
		assertTrue(dmp.diffMainAtWordLevel(text1, "new").stream().noneMatch(d -> d.getOperation() == DiffOperation.EQUAL));
	}
}
