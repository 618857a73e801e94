/*
 * Holds the outcome of scoring one match: a raw score, integer penalties, six DetailedPenalty
 * records, golden and duplicate flags, and an optional list of text substitutions. Callers fill it
 * through the setters and addCorrection, copy it with the copy constructor, and read it back
 * through the getters or the one-line summary from toString. The six detailed penalties are never
 * null. Each starts as a zero record, and each of their setters swaps null for a fresh one, so the
 * copy constructor and toString can dereference them without checks.
 */
package org.brarimex.tm3.api;

import java.util.ArrayList;
import java.util.List;

public class MatchEvaluation {

	/**
	 * Record for one penalty category: a value, a minimum, a maximum and an occurrence count, all
	 * zero by default; nothing here ties the value to the min-max range.
	 */
	public static class DetailedPenalty {

		private double _maxValue;

		private double _minValue;

		private int _numOccurences;

		private double _value;

		public DetailedPenalty() {
			this(0, 0, 0, 0);
		}

		/**
		 * Copies field by field. The argument order follows the four-argument constructor (value,
		 * min, max, count), not the field declaration order, and a null argument throws
		 * NullPointerException.
		 */
		public DetailedPenalty(DetailedPenalty other) {
			this(other._value, other._minValue, other._maxValue,
					other._numOccurences);
		}

		public DetailedPenalty(double value, double minValue, double maxValue,
				int numOccurences) {
			_numOccurences = numOccurences;
			_maxValue = maxValue;
			_minValue = minValue;
			_value = value;
		}

		public double getMaxValue() {
			return _maxValue;
		}

		public double getMinValue() {
			return _minValue;
		}

		public int getNumOccurences() {
			return _numOccurences;
		}

		public double getValue() {
			return _value;
		}

		public void setMaxValue(double maxValue) {
			_maxValue = maxValue;
		}

		public void setMinValue(double minValue) {
			_minValue = minValue;
		}

		public void setNumOccurences(int numOccurences) {
			_numOccurences = numOccurences;
		}

		public void setValue(double value) {
			_value = value;
		}
	}

	/**
	 * One recorded change from before to after, labelled by type; the constructor does not set
	 * offset, so it stays 0 until setOffset.
	 */
	public static class Substitution {

		private String after = "";

		private String before = "";

		private int offset = 0;

		private String type = "";

		public Substitution(String type, String before, String after) {
			this.type = type;
			this.before = before;
			this.after = after;
		}

		/**
		 * @return the after
		 */
		public String getAfter() {
			return after;
		}

		/**
		 * @return the before
		 */
		public String getBefore() {
			return before;
		}

		/**
		 * @return the offset
		 */
		public int getOffset() {
			return offset;
		}

		/**
		 * @return the type
		 */
		public String getType() {
			return type;
		}

		/**
		 * @param offset
		 *            the offset to set
		 */
		public void setOffset(int offset) {
			this.offset = offset;
		}

	}

	/**
	 * Line break that toString puts before the corrections header and before each correction, read
	 * once from the platform's line.separator property.
	 */
	private static transient String EOL = System.getProperty("line.separator");

	private int _alignmentPenalty;

	private int _attributePenalty;

	private DetailedPenalty _casePenalty = new DetailedPenalty();

	/**
	 * Stays null until the first addCorrection, so with no corrections getCorrections returns
	 * null, not an empty list.
	 */
	private List<Substitution> corrections;

	private boolean _duplicated;

	private boolean _goldenTu;

	private int _localPenalty;

	private int _machineTranslationPenalty;

	private int _multipleTranslationsPenalty;
	private DetailedPenalty _nonLiteralPenalty = new DetailedPenalty();

	private int _penalty;

	private int _privatePenalty;

	private int _publicPenalty;

	private DetailedPenalty _punctuationPenalty = new DetailedPenalty();

	private int _remotePenalty;

	private int _score;

	private int _secondaryTmPenalty;

	private int _singleWordPenalty;

	private DetailedPenalty _specialCharPenalty = new DetailedPenalty();

	private DetailedPenalty _tagPenalty = new DetailedPenalty();

	private DetailedPenalty _whiteSpacePenalty = new DetailedPenalty();

	public MatchEvaluation() {
	}

	/**
	 * Deep copy: the six detailed penalties are rebuilt with the DetailedPenalty copy constructor,
	 * and each correction is re-added as a new Substitution, so later changes to one object do not
	 * reach the other. The re-added corrections start at offset 0 because addCorrection takes no
	 * offset. A null corrections list stays null in the copy.
	 */
	public MatchEvaluation(MatchEvaluation other) {
		_score = other._score;
		_alignmentPenalty = other.getAlignmentPenalty();
		_attributePenalty = other.getAttributePenalty();
		_duplicated = other.isDuplicated();
		_goldenTu = other.isGoldenTu();
		_machineTranslationPenalty = other.getMachineTranslationPenalty();
		_multipleTranslationsPenalty = other.getMultipleTranslationsPenalty();
		_penalty = other.getPenalty();
		_privatePenalty = other._privatePenalty;
		_publicPenalty = other._publicPenalty;
		_localPenalty = other._localPenalty;
		_remotePenalty = other._remotePenalty;
		_secondaryTmPenalty = other._secondaryTmPenalty;
		_singleWordPenalty = other._singleWordPenalty;

		_casePenalty = new DetailedPenalty(other._casePenalty);
		_nonLiteralPenalty = new DetailedPenalty(other._nonLiteralPenalty);
		_punctuationPenalty = new DetailedPenalty(other._punctuationPenalty);
		_specialCharPenalty = new DetailedPenalty(other._specialCharPenalty);
		_tagPenalty = new DetailedPenalty(other._tagPenalty);
		_whiteSpacePenalty = new DetailedPenalty(other._whiteSpacePenalty);
		if (other.corrections != null) {
			for (Substitution subst : other.corrections) {
				addCorrection(subst.type, subst.before, subst.after);
			}
		}

	}

	/**
	 * Creates the list on first use; entries keep call order, and duplicates are kept.
	 */
	public void addCorrection(String type, String before, String after) {
		if (corrections == null)
			corrections = new ArrayList<Substitution>();
		corrections.add(new Substitution(type, before, after));
	}

	public int getAlignmentPenalty() {
		return _alignmentPenalty;
	}

	public int getAttributePenalty() {
		return _attributePenalty;
	}

	/**
	 * Returns the live record, so calling its setters changes this evaluation; the same holds for
	 * every DetailedPenalty getter.
	 */
	public DetailedPenalty getCasePenalty() {
		return _casePenalty;
	}

	/**
	 * Returns the internal list itself, or null if nothing was added; entries added through it
	 * appear in toString.
	 */
	public List<Substitution> getCorrections() {
		return corrections;
	}

	public int getLocalPenalty() {
		return _localPenalty;
	}

	public int getMachineTranslationPenalty() {
		return _machineTranslationPenalty;
	}

	public int getMultipleTranslationsPenalty() {
		return _multipleTranslationsPenalty;
	}

	public DetailedPenalty getNonLiteralPenalty() {
		return _nonLiteralPenalty;
	}

	public int getPenalty() {
		return _penalty;
	}

	public int getPrivatePenalty() {
		return _privatePenalty;
	}

	public int getPublicPenalty() {
		return _publicPenalty;
	}

	public DetailedPenalty getPunctuationPenalty() {
		return _punctuationPenalty;
	}

	public int getRemotePenalty() {
		return _remotePenalty;
	}

	public int getScore() {
		return _score;
	}

	public int getSecondaryTmPenalty() {
		return _secondaryTmPenalty;
	}

	public int getSingleWordPenalty() {
		return _singleWordPenalty;
	}

	public DetailedPenalty getSpecialCharPenalty() {
		return _specialCharPenalty;
	}

	public DetailedPenalty getTagPenalty() {
		return _tagPenalty;
	}

	public DetailedPenalty getWhiteSpacePenalty() {
		return _whiteSpacePenalty;
	}

	public boolean isDuplicated() {
		return _duplicated;
	}

	public boolean isGoldenTu() {
		return _goldenTu;
	}

	public void setAlignmentPenalty(int alignmentPenalty) {
		_alignmentPenalty = alignmentPenalty;
	}

	public void setAttributePenalty(int attributePenalty) {
		_attributePenalty = attributePenalty;
	}

	/**
	 * A null argument is replaced by a fresh zero record, which keeps the non-null rule that the
	 * copy constructor and toString rely on. A non-null argument is stored by reference, not
	 * copied.
	 */
	public void setCasePenalty(DetailedPenalty casePenalty) {
		_casePenalty = casePenalty != null ? casePenalty
				: new DetailedPenalty();
	}

	public void setDuplicated(boolean duplicated) {
		_duplicated = duplicated;
	}

	public void setGoldenTu(boolean goldenTu) {
		_goldenTu = goldenTu;
	}

	public void setLocalPenalty(int localPenalty) {
		_localPenalty = localPenalty;
	}

	public void setMachineTranslationPenalty(int machineTranslationPenalty) {
		_machineTranslationPenalty = machineTranslationPenalty;
	}

	public void setMultipleTranslationsPenalty(int multipleTranslationsPenalty) {
		_multipleTranslationsPenalty = multipleTranslationsPenalty;
	}

	public void setNonLiteralPenalty(DetailedPenalty nonLiteralPenalty) {
		_nonLiteralPenalty = nonLiteralPenalty != null ? nonLiteralPenalty
				: new DetailedPenalty();
	}

	public void setPenalty(int penalty) {
		_penalty = penalty;
	}

	public void setPrivatePenalty(int privatePenalty) {
		_privatePenalty = privatePenalty;
	}

	public void setPublicPenalty(int publicPenalty) {
		_publicPenalty = publicPenalty;
	}

	public void setPunctuationPenalty(DetailedPenalty punctuationPenalty) {
		_punctuationPenalty = punctuationPenalty != null ? punctuationPenalty
				: new DetailedPenalty();
	}

	public void setRemotePenalty(int remotePenalty) {
		_remotePenalty = remotePenalty;
	}

	public void setScore(int score) {
		_score = score;
	}

	public void setSecondaryTmPenalty(int penalty) {
		_secondaryTmPenalty = penalty;
	}

	public void setSingleWordPenalty(int penalty) {
		_singleWordPenalty = penalty;
	}

	public void setSpecialCharPenalty(DetailedPenalty specialCharPenalty) {
		_specialCharPenalty = specialCharPenalty != null ? specialCharPenalty
				: new DetailedPenalty();
	}

	public void setTagPenalty(DetailedPenalty tagPenalty) {
		_tagPenalty = tagPenalty != null ? tagPenalty : new DetailedPenalty();
	}

	public void setWhiteSpacePenalty(DetailedPenalty whiteSpacePenalty) {
		_whiteSpacePenalty = whiteSpacePenalty != null ? whiteSpacePenalty
				: new DetailedPenalty();
	}

	@Override
	public String toString() {
		// Builds one line with the raw score, then each non-zero penalty as name=value, then the
		// golden flag. When corrections exist, one indented line per correction follows.
		StringBuffer result = new StringBuffer();
		result.append("Raw score=" + getScore());
		// Detailed values are cast to int, which drops the fraction. Score 85 with a case value of
		// 2.7 and nothing else set gives "Raw score=85 case=2 Is NOT Golden", and a value of 0.4
		// passes the non-zero test but prints case=0.
		if (getCasePenalty().getValue() != 0)
			result.append(" case=").append((int) getCasePenalty().getValue());
		if (getSpecialCharPenalty().getValue() != 0)
			result.append(" specialchars=").append(
					(int) getSpecialCharPenalty().getValue());
		if (getPunctuationPenalty().getValue() != 0)
			result.append(" punctuation=").append(
					(int) getPunctuationPenalty().getValue());
		if (getWhiteSpacePenalty().getValue() != 0)
			result.append(" whitespace=").append(
					(int) getWhiteSpacePenalty().getValue());
		if (getTagPenalty().getValue() != 0)
			result.append(" tags=").append((int) getTagPenalty().getValue());
		if (getSingleWordPenalty() != 0)
			result.append(" singleword=").append(getSingleWordPenalty());
		if (getAttributePenalty() != 0)
			result.append(" attributes=").append(getAttributePenalty());
		if (getMultipleTranslationsPenalty() != 0)
			result.append(" multiple_translation=").append(
					getMultipleTranslationsPenalty());
		if (getPrivatePenalty() != 0)
			result.append(" private=").append(getPrivatePenalty());
		if (getPublicPenalty() != 0)
			result.append(" public=").append(getPublicPenalty());
		if (getLocalPenalty() != 0)
			result.append(" localtm=").append(getLocalPenalty());
		if (getRemotePenalty() != 0)
			result.append(" remotetm=").append(getRemotePenalty());
		if (getSecondaryTmPenalty() != 0)
			result.append(" secondarytm=").append(getSecondaryTmPenalty());
		if (getAlignmentPenalty() != 0)
			result.append(" align=").append(getAlignmentPenalty());
		if (getMachineTranslationPenalty() != 0)
			result.append(" mt=").append(getMachineTranslationPenalty());
		// The golden flag is written in both states, so every summary ends its first line with one
		// of these two phrases.
		if (isGoldenTu())
			result.append(" Is Golden");
		else
			result.append(" Is NOT Golden");
		// An empty but non-null list still adds the Corrections: header with no entries under it.
		if (corrections != null) {
			result.append(EOL);
			result.append("Corrections:");
			for (Substitution subst : getCorrections()) {
				result.append(EOL);
				result.append("  ").append(subst.type).append(' ')
						.append(subst.before).append("->").append(subst.after);
			}
		}
		return result.toString();
	}

}
