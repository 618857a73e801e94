/*
 * Moves the revision history and notes of one segment, called unk here, onto another segment,
 * replacing what that segment held. It also adds to a document header the phases and tools that
 * the unk side lists but the header lacks. copyHistory and copyNotes work on one segment pair at a
 * time. updateMissingPhasesAndTools works per document and reads the lists given to
 * setAllUnkPhases and setAllUnkTools, so those setters come first; null or empty lists add
 * nothing.
 */
package org.brarimex.tm3.leveragesupport.segmentrevision;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.dom4j.Element;
import org.dom4j.QName;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffHeader;
import org.brarimex.foundation3.xliff.model.XliffPhase;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffTool;

public class SegmentRevisionCopier extends AbstractRevisionBuilder {

	private List<XliffPhase> _allUnkPhases;
	private List<XliffTool> _allUnkTools;

	public void copyHistory(XliffSegment segment, XliffSegment unkSegment) {
		// Existing history is removed first, so the result holds only the copied revisions rather
		// than a mix.
		removeHistoryFromSegment(segment);
		List<XliffAltTranslation> altTranslations = unkSegment.getAllAltTranslations();
		// Sorts the returned list in place, oldest first, so revisions are added to the receiving
		// segment in chronological order.
		altTranslations.sort(Comparator.comparing(XliffAltTranslation::getTimestamp));
		altTranslations.forEach(alt -> {
			List<TextHolder> source = XliffUtils.getContentAsList(alt.getSource());
			List<TextHolder> target = XliffUtils.getContentAsList(alt.getTarget());
			// Unlike SegmentRevisionBuilder, both source and target content are rebuilt and
			// passed.
			XliffAltTranslation altTranslation = segment.addSegmentRevision(alt.getUserName(), alt.getTimestamp(),
					getTranslatableContent(source), getTranslatableContent(target), alt.getPhaseName());
			updateRevisionAttributes(alt, altTranslation);
		});
	}

	public void copyNotes(XliffSegment tu, XliffSegment unk) {
		// Notes are replaced wholesale; each unk note is re-added with its author, timestamp, type
		// and text.
		removeNotes(tu);
		List<XliffSegmentNote> notes = unk.getSegmentNotes();
		notes.forEach(note -> {
			tu.addSegmentNote(note.getFrom(), note.getTimestamp(), note.getSegmentNoteType(), note.getNote());
		});
	}

	public SegmentRevisionCopier setAllUnkPhases(List<XliffPhase> allUnkPhases) {
		_allUnkPhases = allUnkPhases;
		return this;
	}

	public SegmentRevisionCopier setAllUnkTools(List<XliffTool> allUnkTools) {
		_allUnkTools = allUnkTools;
		return this;
	}

	public void updateMissingPhasesAndTools(XliffDocument document) {
		updatePhases(document);
		updateTools(document);
	}

	private List<XliffPhase> getAllUnkPhases() {
		return _allUnkPhases;
	}

	private List<XliffTool> getAllUnkTools() {
		return _allUnkTools;
	}

	private List<String> getPhasesFromDocument(XliffDocument document) {
		XliffHeader.XliffPhasesIterator iterator = document.getHeader().getXliffPhaseIterator();
		List<String> phaseNames = new ArrayList<>();
		while (iterator.hasNext()) {
			phaseNames.add(iterator.next().getPhaseName());
		}
		return phaseNames;
	}

	private List<String> getToolNames(XliffDocument document) {
		List<String> toolNames = new ArrayList<>();
		XliffHeader.XliffToolIterator iterator = document.getHeader().getXliffToolIterator();
		while (iterator.hasNext()) {
			toolNames.add(iterator.next().getToolName());
		}
		return toolNames;
	}

	private void removeHistoryFromSegment(XliffSegment segment) {
		// Alt-trans elements are removed from the segment's XML and the model's list is cleared,
		// so the two views stay in step; clearing only one would leave stale revisions in the
		// other.
		List<Element> altTranslationsList = segment.getSegmentElement().elements(XliffTag.ALT_TRANS.tag());
		if (CollectionUtils.isNotEmpty(altTranslationsList)) {
			altTranslationsList.forEach(alt -> {
				segment.getSegmentElement().remove(alt);
			});
		}
		segment.getAllAltTranslations().clear();
	}

	private void removeNotes(XliffSegment segment) {
		// Same two-step removal as for history, applied to note elements and the notes list.
		List<Element> noteElements = segment.getSegmentElement().elements(new QName(XliffTag.SEGMENT_NOTE.tag()));
		if (CollectionUtils.isNotEmpty(noteElements)) {
			noteElements.forEach(alt -> {
				segment.getSegmentElement().remove(alt);
			});
		}
		segment.getSegmentNotes().clear();
	}

	private void updatePhases(XliffDocument document) {
		if (CollectionUtils.isNotEmpty(getAllUnkPhases())) {
			List<String> phaseNames = getPhasesFromDocument(document);
			for (XliffPhase phase : getAllUnkPhases()) {
				// Phases are matched by name only; an unk phase whose name the header already has
				// is not added again, whatever its other fields.
				if (!phaseNames.contains(phase.getPhaseName())) {
					document.getHeader().addPhase(phase.getPhaseName(), phase.getProcessName(), phase.getCompanyName(),
							phase.getContactName(), phase.getContactEmail(), phase.getContactPhone(), phase.getToolId(),
							phase.getJobId(), phase.getDate());
				}
			}
		}
	}

	/**
	 * sourceRevision is the revision just added to the receiving segment, and every value flows
	 * from unkRevision into it.
	 */
	private void updateRevisionAttributes(XliffAltTranslation unkRevision, XliffAltTranslation sourceRevision) {
		if (unkRevision.getEditStatus() != null) {
			sourceRevision.setEditStatus(unkRevision.getEditStatus());
		}
		// Engine, lock, secondary, unconfirmed, tool name and tool version are copied
		// unconditionally; the other values only when present.
		sourceRevision.setEngine(unkRevision.getEngine());
		if (unkRevision.getRepScore() != null) {
			sourceRevision.setRepetitionScore(unkRevision.getRepScore().getValue());
		}
		if (unkRevision.getScore() != null) {
			sourceRevision.setScore(unkRevision.getScore().getValue());
		}

		// Cleared first so the new revision carries exactly the unk segment info, not a merge with
		// whatever it already held.
		sourceRevision.getSegInfo().getSegInfoAttributes().clear();
		sourceRevision.getSegInfo().addSegInfoAttributes(unkRevision.getSegInfo().getSegInfoAttributes());

		// SET and SET breaks are copied at 0 and above, with -1 meaning unset; for example, a SET
		// of 0 is copied here, while SegmentRevisionBuilder would skip it.
		if (unkRevision.getSET() > -1) {
			sourceRevision.updateSET(unkRevision.getSET());
		}
		if (unkRevision.getSETBreaks() > -1) {
			sourceRevision.updateSETBreaks(unkRevision.getSETBreaks());
		}
		sourceRevision.updateLocked(unkRevision.isLocked());
		sourceRevision.updateSecondary(unkRevision.isSecondary());
		if (unkRevision.getState() != null) {
			sourceRevision.updateState(unkRevision.getState());
		}
		if (unkRevision.getAltTransType() != null) {
			sourceRevision.updateAltTransType(unkRevision.getAltTransType());
		}
		sourceRevision.updateToolName(unkRevision.getToolName());
		sourceRevision.updateToolVersion(unkRevision.getToolVersion());
		sourceRevision.setUnconfirmed(unkRevision.isUnconfirmed());
		if (unkRevision.getStateQualifier() != null) {
			sourceRevision.updateStateQualifier(unkRevision.getStateQualifier());
		}
		if (CollectionUtils.isNotEmpty(unkRevision.getReplacementTypes())) {
			sourceRevision.updateReplacement(unkRevision.getReplacementTypes());
		}
	}

	private void updateTools(XliffDocument document) {
		if (CollectionUtils.isNotEmpty(getAllUnkTools())) {
			List<String> toolsNames = getToolNames(document);
			for (XliffTool xliffTool : getAllUnkTools()) {
				// Tools are matched by name, like phases; a missing one is added with its id, name
				// and version.
				if (!toolsNames.contains(xliffTool.getToolName())) {
					document.getHeader().addTool(xliffTool.getToolId(), xliffTool.getToolName(),
							xliffTool.getToolVersion());
				}
			}
		}
	}
}
