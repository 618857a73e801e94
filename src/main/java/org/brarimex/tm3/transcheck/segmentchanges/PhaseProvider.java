package org.brarimex.tm3.transcheck.segmentchanges;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.brarimex.foundation3.xliff.PhaseHelper;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffPhase;

/**
 * A utility class for providing phases from XLIFF file.
 * 
 */
public class PhaseProvider {

	/**
	 * Used as both the phase name and the process name of the placeholder phase. A configured
	 * phase or process named "unknown" therefore selects that placeholder.
	 */
	public static final String UNKNOWN_PHASE = "unknown";

	/**
	 * Provides all phases from the XLIFF file.
	 * 
	 * @param file
	 * @return list of all phases
	 */
	public List<String> provideAllPhases(XliffDocument file) {
		// The result always starts with UNKNOWN_PHASE, so it is never empty, even for a file with
		// no phases.
		List<Phase> extractedPhases = extractPhases(file);
		return extractPhaseNames(extractedPhases);
	}

	/**
	 * Provides phases according to the configured phases or processes
	 * 
	 * @param file
	 * @param configPhases
	 * @param configProcesses
	 * @return list of phases
	 */
	public List<String> providePhases(XliffDocument file, List<String> configPhases, List<String> configProcesses) {
		List<Phase> allPhases = extractPhases(file);
		return getPhasesFromFile(allPhases, configPhases, configProcesses);
	}

	private List<String> extractPhaseNames(List<Phase> phases) {
		return phases.stream().map(Phase::getPhaseName).collect(Collectors.toList());
	}

	private List<Phase> extractPhases(XliffDocument file) {
		List<Phase> allPhases = new ArrayList<>();
		// put a dummy unknown phase for processing segs being not in
		// any phase
		allPhases.add(new Phase(UNKNOWN_PHASE, UNKNOWN_PHASE));
		// The placeholder goes first, so file phases follow it in header order. file must be
		// non-null because its header is read directly.
		for (XliffPhase xliffPhase : PhaseHelper.getPhases(file.getHeader())) {
			allPhases.add(new Phase(xliffPhase.getPhaseName(), xliffPhase.getProcessName()));
		}
		return allPhases;
	}

	/**
	 * Filters all phases by required phases.
	 * 
	 * @param allPhases
	 *            - phases found in XLIFF file
	 * @param requiredPhases
	 *            - phases required for filtering
	 * @return filtered phases
	 */
	private List<Phase> filterByPhases(List<Phase> allPhases, List<String> requiredPhases) {
		// The returned names are only used for contains checks, so their order and duplicates do
		// not affect the result.
		List<String> filteredPhases = removeUnrequiredPhases(allPhases, requiredPhases);
		// Output keeps the file's phase order, not the configured order. If no configured name
		// exists in the file, the result is empty, and UNKNOWN_PHASE is dropped as well.
		return allPhases.stream().filter(phase -> filteredPhases.contains(phase.getPhaseName()))
				.collect(Collectors.toList());
	}

	/**
	 * Filters all phases by required processes.
	 * 
	 * @param allPhases:
	 *            - phases found in XLIFF file
	 * @param requiredProcesses:
	 *            - processes required for filtering
	 * @return filtered phases
	 */
	private List<Phase> filterByProcesses(List<Phase> allPhases, List<String> requiredProcesses) {
		List<Phase> phases = new ArrayList<>(allPhases);
		// A null or empty process list keeps every phase, including UNKNOWN_PHASE.
		if (CollectionUtils.isNotEmpty(requiredProcesses)) {
			// UNKNOWN_PHASE survives only if "unknown" is one of the required processes.
			phases.removeIf(phase -> !requiredProcesses.contains(phase.getProcessName()));
		}
		return phases;
	}

	/**
	 * Retrieves names of supplied phases according to required phase names or
	 * processes.
	 * 
	 * @param allPhases
	 *            - all found phases
	 * @param configPhases
	 *            - phases supplied in the configuration
	 * @param configProcesses
	 *            - processes supplied in the configuration
	 * @return phase names
	 */
	private List<String> getPhasesFromFile(List<Phase> allPhases, List<String> configPhases,
			List<String> configProcesses) {
		List<Phase> phases;
		// Configured phase names take precedence. Processes are ignored whenever at least one
		// phase name is configured.
		if (CollectionUtils.isNotEmpty(configPhases)) {
			phases = filterByPhases(allPhases, configPhases);
		} else {
			phases = filterByProcesses(allPhases, configProcesses);
		}

		return extractPhaseNames(phases);
	}

	private List<String> removeUnrequiredPhases(List<Phase> allPhases, List<String> requiredPhases) {
		List<String> allPhaseNames = extractPhaseNames(allPhases);
		List<String> filteredPhases = new ArrayList<>(requiredPhases);
		for (String phase : requiredPhases) {
			if (!allPhaseNames.contains(phase)) {
				// remove drops one occurrence per pass. A missing name listed twice is therefore
				// removed twice, leaving none.
				filteredPhases.remove(phase);
			}
		}

		return filteredPhases;
	}

}
