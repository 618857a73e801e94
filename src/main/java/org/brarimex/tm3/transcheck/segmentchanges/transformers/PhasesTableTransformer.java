/*
 * Builds the phase table as a list of row maps, one per phase, in the reverse of the input order.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.brarimex.tm3.transcheck.segmentchanges.data.PhaseData;

public class PhasesTableTransformer {

	private final PhaseRowTransformer _phaseRowTransformer = new PhaseRowTransformer();

	public List<Object> transform(List<PhaseData> phases) {
		List<Object> transformedPhasesTable = new LinkedList<>();
		// Reverses the caller's list in place rather than a copy, so the caller also sees the new
		// order; a null list throws.
		Collections.reverse(phases);
		phases.forEach(phase -> {
			transformedPhasesTable.add(getPhaseRowTransformer().transform(phase));
		});

		return transformedPhasesTable;
	}

	private PhaseRowTransformer getPhaseRowTransformer() {
		return _phaseRowTransformer;
	}
}
