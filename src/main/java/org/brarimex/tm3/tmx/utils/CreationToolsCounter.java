/*
 * Sorts input files by their TMX creation tool name into recognized and unrecognized groups, then
 * writes a plain-text report. countInstance asks each recognizer from RecognizerFactory, in list
 * order, whether it accepts the name. The first match files the name under recognized; if none
 * match it goes under unrecognized, and totalFiles rises by one either way. The stopwatch starts
 * in the constructor and writeCreationToolsReport stops it, so the report times the object's whole
 * life and should be written once. In the report, a file counts as failed when no sibling
 * "<base>-fixed.tmx" exists.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.time.StopWatch;
import org.brarimex.tm3.tmx.recognizer.RecognizerFactory;

public class CreationToolsCounter {
    /**
     * Maps a creation tool name to the files that carried it. Hashtable allows no null keys, so
     * creationToolName must be non-null when countInstance is called.
     */
    private Hashtable<String, List<String>> m_unrecognizedCreationToolsInfo = new Hashtable<String, List<String>>();
    private Hashtable<String, List<String>> m_recognizedCreationToolsInfo   = new Hashtable<String, List<String>>();

    /**
     * Started in the constructor and stopped at the start of writeCreationToolsReport. StopWatch
     * throws IllegalStateException if it is stopped twice.
     */
    StopWatch                               stopWatch                       = null;
    /**
     * Raised once per countInstance call, whether or not the name was recognized.
     */
    int                                     totalFiles                      = 0;

    public CreationToolsCounter() {
        stopWatch = new StopWatch();
        stopWatch.start();
    }

    public void countInstance(String creationToolName, String filename) {
        RecognizerFactory recognizerFactory = new RecognizerFactory();
        // Stays false when the recognizer list is empty, which files the name under unrecognized.
        Boolean recognized = false;
        List<String> recognizers = recognizerFactory.getAvailableRecognizers();
        for (String string : recognizers) {
            // Each recognizer is looked up under "tmx.splitall.recognizer." plus its listed name
            // and asked only about the tool name string.
            recognized = recognizerFactory.getRecognizer("tmx.splitall.recognizer." + string, null)
                    .process(creationToolName);
            if (recognized) {
                if (m_recognizedCreationToolsInfo.get(creationToolName) == null) {
                    m_recognizedCreationToolsInfo.put(creationToolName, new ArrayList<String>());
                }
                m_recognizedCreationToolsInfo.get(creationToolName).add(filename);
                totalFiles++;
                // The first accepting recognizer wins, so list order decides which one claims a
                // name.
                break;
            }
        }
        if (!recognized) {
            if (m_unrecognizedCreationToolsInfo.get(creationToolName) == null) {
                m_unrecognizedCreationToolsInfo.put(creationToolName, new ArrayList<String>());
            }
            m_unrecognizedCreationToolsInfo.get(creationToolName).add(filename);
            totalFiles++;
        }
    }

    public void writeCreationToolsReport(Writer writer) throws IOException {
        int failCount = 0;
        // Stopped before the null check, so the elapsed time freezes even when no report is
        // written.
        stopWatch.stop();
        if (writer == null) {
            return;
        }
        writer.write("=============================================\n");
        writer.write(SplitInfo.getCopyrightForCmdline() + "\n");
        writer.write("TmxSplitAll - Recognizer Analysis\n");
        writer.write("Session: " + new Date() + "\n");
        writer.write("=============================================\n");
        writer.write("Recognizer mappings (See tmxprocessor.properties):\n" + getRecognizerProperty() + "\n");

        writer.write("\nBEGIN_recognized_creationtool_filecount\n");
        // Hashtable key order is unspecified, so lines within each section have no stable order.
        for (String creationTool : m_recognizedCreationToolsInfo.keySet()) {
            writer.write(creationTool + "," + m_recognizedCreationToolsInfo.get(creationTool).size() + "\n");
        }
        writer.write("END\n");

        writer.write("\nBEGIN_unrecognized_creationtool_filecount\n");
        for (String creationTool : m_unrecognizedCreationToolsInfo.keySet()) {
            writer.write(creationTool + "," + m_unrecognizedCreationToolsInfo.get(creationTool).size() + "\n");
        }
        writer.write("END\n");

        writer.write("\nBEGIN_unprocessed_creationtool_filename\n");
        for (String creationTool : m_unrecognizedCreationToolsInfo.keySet()) {
            for (String filename : m_unrecognizedCreationToolsInfo.get(creationTool)) {
                // The expected output sits next to the input. For example, "/data/a.tmx" expects
                // "/data/a-fixed.tmx".
                File fixedOutput = new File(
                        FilenameUtils.getFullPath(filename) + FilenameUtils.getBaseName(filename) + "-fixed.tmx");
                if (!fixedOutput.exists()) {
                    // File.length gives the size in bytes and returns 0 when the input file no
                    // longer exists.
                    writer.write(creationTool + "," + filename + ", size=" + new File(filename).length() + "\n");
                    failCount++;
                }
            }
        }
        writer.write("END\n");

        // Files recognized by some recognizer but still lacking a -fixed.tmx output are listed
        // here, and they also add to failCount.
        writer.write("\nBEGIN_other_failures\n");
        for (String creationTool : m_recognizedCreationToolsInfo.keySet()) {
            for (String filename : m_recognizedCreationToolsInfo.get(creationTool)) {
                File fixedOutput = new File(
                        FilenameUtils.getFullPath(filename) + FilenameUtils.getBaseName(filename) + "-fixed.tmx");
                if (!fixedOutput.exists()) {
                    writer.write(creationTool + "," + filename + ", size=" + new File(filename).length() + "\n");
                    failCount++;
                }
            }
        }
        writer.write("END\n");

        writer.write("\n\nTotal files: " + totalFiles + "\n");
        writer.write("Total failed: " + failCount + "\n");
        // Each unit is the remainder after the larger unit. For example, 3,725,000 ms is 1 hr,
        // then 62 − 60 = 2 min, then 3725 − 3720 = 5 sec.
        writer.write("Total time: "
                + String.format("%d hr, %d min, %d sec",
                        TimeUnit.MILLISECONDS.toHours(stopWatch.getTime()),
                        TimeUnit.MILLISECONDS.toMinutes(stopWatch.getTime())
                                - TimeUnit.HOURS.toMinutes(
                                        TimeUnit.MILLISECONDS.toHours(stopWatch.getTime())),
                        TimeUnit.MILLISECONDS.toSeconds(stopWatch.getTime())
                                - TimeUnit.MINUTES.toSeconds(
                                        TimeUnit.MILLISECONDS.toMinutes(stopWatch.getTime()))));
    }

    /**
     * Builds a fresh factory each time. The report prints this list through its toString form.
     */
    public List<String> getRecognizerProperty() {
        RecognizerFactory recognizerFactory = new RecognizerFactory();
        return recognizerFactory.getAvailableRecognizers();
    }

}
