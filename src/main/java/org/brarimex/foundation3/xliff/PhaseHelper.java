package org.brarimex.foundation3.xliff;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffHeader;
import org.brarimex.foundation3.xliff.model.XliffPhase;
import org.brarimex.foundation3.xliff.model.XliffTool;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * Phases and tools of a header; ids are a base name and a number, e.g. "pseudotranslation-2".
 */
public final class PhaseHelper {

    /**
     * Tool registered for the phases this library adds.
     */
    static final String TOOL_NAME = "tm3";

    private static final Pattern NUMBERED_ID = Pattern.compile("(.+)-\\d+");

    public static List<XliffPhase> getPhases(XliffHeader header) {
        List<XliffPhase> phases = new ArrayList<>();
        for (XliffPhase phase : header.getXliffPhaseIterator()) {
            phases.add(phase);
        }
        return phases;
    }

    public static List<XliffTool> getTools(XliffHeader header) {
        List<XliffTool> tools = new ArrayList<>();
        for (XliffTool tool : header.getXliffToolIterator()) {
            tools.add(tool);
        }
        return tools;
    }

    /**
     * The phase with the given phase-name, or null.
     */
    public static XliffPhase getPhaseByID(XliffHeader header, String phaseName) {
        for (XliffPhase phase : header.getXliffPhaseIterator()) {
            if (phaseName.equals(phase.getPhaseName())) {
                return phase;
            }
        }
        return null;
    }

    /**
     * A phase-name must be an XML name token.
     */
    public static boolean isPhasenameFormValid(String phaseName) {
        return XmlUtils.isNMTOKEN(phaseName);
    }

    /**
     * The id without its trailing "-number".
     */
    public static String getIdentifierBasename(String id) {
        Matcher matcher = NUMBERED_ID.matcher(id);
        return matcher.matches() ? matcher.group(1) : id;
    }

    /**
     * The id of the tool with this name and version, added with the first free id when missing.
     */
    public static String getOrCreateTool(XliffHeader header, String basename, String toolName, String toolVersion) {
        List<XliffTool> tools = getTools(header);
        for (XliffTool tool : tools) {
            if (toolName.equals(tool.getToolName()) && String.valueOf(toolVersion).equals(tool.getToolVersion())) {
                return tool.getToolId();
            }
        }
        String toolId = nextFreeId(basename, id -> tools.stream().anyMatch(tool -> id.equals(tool.getToolId())));
        header.addTool(toolId, toolName, toolVersion);
        return toolId;
    }

    /**
     * Adds a phase "process-n" (first free n) with this library as its tool; returns its name.
     */
    public static String registerPhase(XliffDocument document, String processName, Date date) {
        XliffHeader header = document.getHeader();
        String toolId = getOrCreateTool(header, TOOL_NAME, TOOL_NAME, Version.getVersion());
        String phaseName = nextFreeId(processName, id -> getPhaseByID(header, id) != null);
        header.addPhase(phaseName, processName, null, null, null, null, toolId, null,
                date != null ? date : new Date());
        return phaseName;
    }

    private static String nextFreeId(String basename, Predicate<String> used) {
        int number = 1;
        while (used.test(basename + '-' + number)) {
            number++;
        }
        return basename + '-' + number;
    }
}
