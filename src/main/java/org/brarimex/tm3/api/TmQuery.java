package org.brarimex.tm3.api;

import org.brarimex.foundation3.xliff.model.XliffSegment;

/**
 * A translation memory query.
 */
public class TmQuery extends AbstractTmQuery {

	private String _documentDatatype;
	private XliffSegment _segment;

	public TmQuery() {
		super();
	}

	/**
	 * Copies the segment reference and the document datatype.
	 */
	public TmQuery(final TmQuery tmQuery) {
		super(tmQuery);
		_documentDatatype = tmQuery.getDocumentDatatype();
		_segment = tmQuery.getSegment();
	}

	public TmQuery(final XliffSegment segment) {
		this();
		// Runs the no-arg constructor first, then attaches the segment.
		_segment = segment;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TmQuery other = (TmQuery) obj;
		if (_documentDatatype == null) {
			if (other._documentDatatype != null) {
				return false;
			}
		} else if (!_documentDatatype.equals(other._documentDatatype)) {
			return false;
		}
		if (_segment == null) {
			if (other._segment != null) {
				return false;
			}
		} else if (!_segment.equals(other._segment)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns XLIFF document datatype
	 *
	 * @return a {@link String} object.
	 */
	public String getDocumentDatatype() {
		return _documentDatatype;
	}

	/**
	 * Returns XLIFF segment
	 *
	 * @return a {@link XliffSegment} object.
	 */
	public XliffSegment getSegment() {
		return _segment;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (_documentDatatype == null ? 0 : _documentDatatype.hashCode());
		result = prime * result + (_segment == null ? 0 : _segment.hashCode());
		return result;
	}

	/**
	 * Sets XLIFF document datatype
	 *
	 * @param documentDatatype a {@link String} object.
	 */
	public void setDocumentDatatype(String documentDatatype) {
		_documentDatatype = documentDatatype;
	}

	/**
	 * Sets XLIFF segment
	 *
	 * @param segment a {@link XliffSegment} object.
	 */
	public void setSegment(XliffSegment segment) {
		_segment = segment;
	}

}
