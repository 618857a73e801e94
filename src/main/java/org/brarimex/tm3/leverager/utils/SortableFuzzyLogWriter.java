/*
 * Writes a UTF-8, tab-separated fuzzy-match log with two lines per segment: the source segment and
 * the matched TM or repetition segment. Both lines repeat the same ID, score and word count, so
 * sorting the file on those columns keeps each pair together. The constructor creates the file and
 * writes the header. Each writeTu call appends a pair, and close must be called so the buffered
 * output reaches the file.
 */
package org.brarimex.tm3.leverager.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.wordcounter.WordCounter;
import org.brarimex.tm3.wordcounter.WordCounterFactory;

public class SortableFuzzyLogWriter implements FuzzyLogWriter {

	PrintWriter writer;
	WordCounter wc;

	public SortableFuzzyLogWriter(String filename, Locale sourceLocale) {
		// Counts words with the source locale's rules; only the source segment is counted.
		wc = new WordCounterFactory().getWordCounter(null, sourceLocale, null);
		try {
			// Creates the file if it does not exist yet; any IOException here or when opening the
			// writer becomes a RuntimeException.
			FileUtils.touch(new File(filename));

			// Opens the file without append, so an existing log is replaced, starting with this
			// header line.
			writer = new PrintWriter(new BufferedWriter(new FileWriterWithEncoding(filename, "UTF8")));
			writer.println("#ID\tSCORE\tWORDCOUNT\tSRCSEG/TM-HIT\tFILENAME\tTUID\tsegment");
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void close() {
		// Closing flushes the buffered writer; closeQuietly swallows any error from the close
		// itself.
		IOUtils.closeQuietly(writer);
	}

	@Override
	public void writeTu(int count, String filename, XliffSegment tu, XliffTmSegment match) {
		// the match score is carried by the target segment
		int score = match.getTarget().getScore().getValue();
		int wordcount = wc.count(tu).getWordCount();
		// The TM-HIT line puts "." in the filename and TUID columns because a TM hit has neither.
		writer.println(String.valueOf(count) + "\t" + String.valueOf(score) + "\t" + String.valueOf(wordcount)
				+ "\tSRCSEG" + "\t" + filename + "\t" + tu.getId() + "\t" + tu.getSource().getXliffContent());
		writer.println(String.valueOf(count) + "\t" + String.valueOf(score) + "\t" + String.valueOf(wordcount)
				+ "\tTM-HIT" + "\t" + "." + "\t" + "." + "\t" + match.getSource().getXliffContent());
	}

	@Override
	public void writeTu(int count, String filename, XliffSegment tu, XliffTmSegment match, String matchFilename,
			String matchId) {
		// the match score is carried by the target segment
		int score = match.getTarget().getScore().getValue();
		int wordcount = wc.count(tu).getWordCount();
		// Pads the word count to three digits, for example 7 becomes "007", so a plain text sort
		// orders counts up to 999 correctly. The first overload does not pad.
		writer.println(String.valueOf(count) + "\t" + String.valueOf(score) + "\t"
				+ String.format("%03d", wordcount) + "\tSRCSEG" + "\t" + filename + "\t" + tu.getId() + "\t" + tu.getSource().getXliffContent());
		// Repetition matches are tagged FUZZYREP and carry their own filename and ID instead of
		// placeholders.
		writer.println(String.valueOf(count) + "\t" + String.valueOf(score) + "\t"
				+ String.format("%03d", wordcount) + "\tFUZZYREP" + "\t" + matchFilename + "\t" + matchId + "\t" + match.getSource().getXliffContent());
	}

}
