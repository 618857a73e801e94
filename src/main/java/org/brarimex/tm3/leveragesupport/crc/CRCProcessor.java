/*
 * Links each segment of a paragraph to its neighbours by setting previous and next segment
 * references. The links reach across paragraph boundaries to the preceding paragraph's last
 * segment and the following paragraph's first segment. A builder fixes whether linking is on
 * (default true) and which document data types are exempt (default empty). Otherwise the links are
 * cleared to null. The two public overloads differ only in whether neighbouring paragraphs come
 * directly or through an XliffParagraphHolder.
 */
package org.brarimex.tm3.leveragesupport.crc;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.api.configuration.attributes.TxlfAttributes;
import org.brarimex.tm3.leveragesupport.util.DatatypeUtils;

public class CRCProcessor {

	public static class CRCProcessorBuilder {
		private List<String> _setInternalCRCExceptions = new ArrayList<String>();
		private boolean _setInternalCRCs = true;

		public CRCProcessor build() {
			return new CRCProcessor(_setInternalCRCs, _setInternalCRCExceptions);
		}

		/**
		 * Keeps a reference to the given list, not a copy. A null list makes setCRCs throw
		 * NullPointerException once segments are non-empty and linking is on.
		 */
		public CRCProcessorBuilder setCRCExceptions(List<String> setInternalCRCExceptions) {
			_setInternalCRCExceptions = setInternalCRCExceptions;

			return this;
		}

		public CRCProcessorBuilder setCRCs(boolean setInternalCRCs) {
			_setInternalCRCs = setInternalCRCs;

			return this;
		}
	}

	private boolean _setCRCs;
	private List<String> _setCRCExceptions;

	private CRCProcessor(boolean setCRCs, List<String> setCRCExceptions) {
		_setCRCs = setCRCs;
		_setCRCExceptions = setCRCExceptions;
	}

	public void setCRCs(List<XliffSegment> segments, XliffParagraph current, String documentDataType,
			XliffParagraph previous, XliffParagraph next, TxlfAttributes txlfAttributes) {

		// Null or empty segment lists are left untouched.
		if (CollectionUtils.isNotEmpty(segments)) {
			if (isSetCRCs() && !getSetCRCExceptions().contains(documentDataType)) {
				setCRCs(documentDataType, current, previous, next, txlfAttributes, segments);
			} else {
				segments.forEach(s -> {
					s.setPreviousSegment(null);
					s.setNextSegment(null);
				});
			}
		}
	}

	public void setCRCs(List<XliffSegment> segments, XliffParagraphHolder paragraphHolder, String documentDataType,
			XliffParagraph paragraph, TxlfAttributes txlfAttributes) {

		if (CollectionUtils.isNotEmpty(segments)) {
			if (isSetCRCs() && !getSetCRCExceptions().contains(documentDataType)) {
				setCRCs(documentDataType, paragraph, paragraphHolder, txlfAttributes, segments);
			} else {
				segments.forEach(s -> {
					s.setPreviousSegment(null);
					s.setNextSegment(null);
				});
			}
		}
	}

	/**
	 * A null paragraph yields null; otherwise this returns the first element of its segment
	 * iterator.
	 */
	private XliffSegment getFirstSegment(XliffParagraph para) {
		if (para == null) {
			return null;
		}
		return para.getSegmentIterator(false).next();
	}

	/**
	 * A null paragraph yields null; otherwise previous() is called on the iterator requested with
	 * true.
	 */
	private XliffSegment getLastSegment(XliffParagraph para) {
		if (para == null) {
			return null;
		}
		return para.getSegmentIterator(true).previous();
	}

	/**
	 * With three segments, index 2 returns lastSegment (the following paragraph's first segment,
	 * or null); lower indexes return segments.get(index + 1).
	 */
	private XliffSegment getNextSegment(int index, List<XliffSegment> segments, XliffSegment lastSegment) {
		if (index < (segments.size() - 1)) {
			// if not last, next one
			return segments.get(index + 1);
		} else {
			// if last
			return lastSegment;
		}
	}

	private List<String> getSetCRCExceptions() {
		return _setCRCExceptions;
	}

	private boolean isSetCRCs() {
		return _setCRCs;
	}

	private void setCRCs(String documentDataType, XliffParagraph paragraph, XliffParagraphHolder paragraphHolder,
			TxlfAttributes txlfAttributes, List<XliffSegment> segments) {

		// If the data type has no CRC, the boundary links stay null, so the first segment has no
		// previous and the last segment has no next.
		boolean dataTypeHasNoCRC = DatatypeUtils.datatypeHasNoCRC(documentDataType, paragraph, txlfAttributes);

		XliffSegment previousSegment = null;
		XliffSegment nextParagraphSegment = null;

		if (!dataTypeHasNoCRC) {
			previousSegment = getLastSegment(paragraphHolder.getParagraphBefore());
			nextParagraphSegment = getFirstSegment(paragraphHolder.getParagraphAfter());
		}

		// For segments A, B, C: A gets (preceding last, B), B gets (A, C), C gets (B, following
		// first).
		for (int i = 0; i < segments.size(); i++) {

			XliffSegment nextSegment = getNextSegment(i, segments, nextParagraphSegment);

			XliffSegment segment = segments.get(i);

			segment.setPreviousSegment(previousSegment);
			segment.setNextSegment(nextSegment);

			// move previous segment for the next iteration
			previousSegment = segment;
		}
	}

	/**
	 * Same linking as the holder overload, with neighbouring paragraphs passed in directly.
	 */
	private void setCRCs(String documentDataType, XliffParagraph current, XliffParagraph previous, XliffParagraph next,
			TxlfAttributes txlfAttributes, List<XliffSegment> segments) {
		boolean dataTypeHasNoCRC = DatatypeUtils.datatypeHasNoCRC(documentDataType, current, txlfAttributes);

		XliffSegment previousSegment = null;
		XliffSegment nextParagraphSegment = null;

		if (!dataTypeHasNoCRC) {
			previousSegment = getLastSegment(previous);
			nextParagraphSegment = getFirstSegment(next);
		}

		for (int i = 0; i < segments.size(); i++) {

			XliffSegment nextSegment = getNextSegment(i, segments, nextParagraphSegment);

			XliffSegment segment = segments.get(i);

			segment.setPreviousSegment(previousSegment);
			segment.setNextSegment(nextSegment);

			// move previous segment for the next iteration
			previousSegment = segment;
		}
	}
}
