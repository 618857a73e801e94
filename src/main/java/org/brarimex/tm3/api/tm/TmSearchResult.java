/*
 * A serializable record of one search match. It carries source and target text, an attribute map,
 * neighbouring checksums, creator and modifier names with long timestamps, local, remote, locked
 * and mt flags, a score and a repetition score, eleven double penalties plus one int penalty, and
 * server, TM and workgroup names. The only derived value is isPrivate, which combines the remote
 * flag with the workgroup. Equals and hashCode cover every field except _context, and they compare
 * and hash doubles through their bit patterns.
 */
package org.brarimex.tm3.api.tm;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TmSearchResult implements Serializable {

	/**
	 * A fixed id keeps previously serialized results readable after recompilation, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 2084349076174764027L;

	private boolean _locked;
	private String _source;
	private String _target;
	private Map<String, String> _attributes;

	private String _nextChecksum;
	private String _previousChecksum;
	private String _creationUser;
	private String _modificationUser;

	/**
	 * Both dates are raw longs that are compared exactly, and nothing in this class converts them
	 * or checks their order.
	 */
	private long _creationDate;
	private long _modificationDate;

	/**
	 * The local and remote flags are independent, and nothing here stops both or neither from
	 * being set.
	 */
	private boolean _isLocal;
	private boolean _isRemote;
	private double _score;

	private double _repetitionScore;
	private String _segmentId;

	private String _workgroup;
	private double _textPenalty;
	private double _casePenalty;
	private double _punctuationPenalty;
	private double _numberPenlaty;
	private double _whiteSpacePenalty;

	private double _tagPenalty;
	private double _wordPenalty;
	private double _applicationPenalty;
	private double _attributesPenalty;
	private double _multiplieTranslationPenalty;
	private double _userPenalty;

	private String _serverName;
	/**
	 * Unlike the other penalties this is an int, so equals compares it with != and hashCode adds
	 * it directly rather than through double bits.
	 */
	private int _privatePenalty;

	private String _tmName;

	private boolean _mt;

	/**
	 * This flag is left out of equals and hashCode, so two results that differ only here are equal
	 * and hash alike.
	 */
	private boolean _context;

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TmSearchResult other = (TmSearchResult) obj;
		// Comparing doubleToLongBits instead of using == makes NaN equal NaN and makes 0.0 differ
		// from -0.0. This matches Double.equals and keeps equals consistent with hashCode.
		if (Double.doubleToLongBits(_applicationPenalty) != Double
				.doubleToLongBits(other._applicationPenalty))
			return false;
		// The map is compared null-safely by entries, so two results whose maps hold the same
		// pairs but are of different map types still match.
		if (_attributes == null) {
			if (other._attributes != null)
				return false;
		} else if (!_attributes.equals(other._attributes))
			return false;
		if (Double.doubleToLongBits(_attributesPenalty) != Double
				.doubleToLongBits(other._attributesPenalty))
			return false;
		if (Double.doubleToLongBits(_casePenalty) != Double
				.doubleToLongBits(other._casePenalty))
			return false;
		// Longs and booleans are compared with plain !=, so no bit conversion is needed.
		if (_creationDate != other._creationDate)
			return false;
		if (_creationUser == null) {
			if (other._creationUser != null)
				return false;
		} else if (!_creationUser.equals(other._creationUser))
			return false;
		if (_isLocal != other._isLocal)
			return false;
		if (_isRemote != other._isRemote)
			return false;
		if (_locked != other._locked)
			return false;
		if (_modificationDate != other._modificationDate)
			return false;
		if (_modificationUser == null) {
			if (other._modificationUser != null)
				return false;
		} else if (!_modificationUser.equals(other._modificationUser))
			return false;
		if (_mt != other._mt)
			return false;
		if (Double.doubleToLongBits(_multiplieTranslationPenalty) != Double
				.doubleToLongBits(other._multiplieTranslationPenalty))
			return false;
		if (_nextChecksum == null) {
			if (other._nextChecksum != null)
				return false;
		} else if (!_nextChecksum.equals(other._nextChecksum))
			return false;
		if (Double.doubleToLongBits(_numberPenlaty) != Double
				.doubleToLongBits(other._numberPenlaty))
			return false;
		if (_previousChecksum == null) {
			if (other._previousChecksum != null)
				return false;
		} else if (!_previousChecksum.equals(other._previousChecksum))
			return false;
		if (_privatePenalty != other._privatePenalty)
			return false;
		if (Double.doubleToLongBits(_punctuationPenalty) != Double
				.doubleToLongBits(other._punctuationPenalty))
			return false;
		if (Double.doubleToLongBits(_repetitionScore) != Double
				.doubleToLongBits(other._repetitionScore))
			return false;
		if (Double.doubleToLongBits(_score) != Double
				.doubleToLongBits(other._score))
			return false;
		if (_segmentId == null) {
			if (other._segmentId != null)
				return false;
		} else if (!_segmentId.equals(other._segmentId))
			return false;
		if (_serverName == null) {
			if (other._serverName != null)
				return false;
		} else if (!_serverName.equals(other._serverName))
			return false;
		if (_source == null) {
			if (other._source != null)
				return false;
		} else if (!_source.equals(other._source))
			return false;
		if (Double.doubleToLongBits(_tagPenalty) != Double
				.doubleToLongBits(other._tagPenalty))
			return false;
		if (_target == null) {
			if (other._target != null)
				return false;
		} else if (!_target.equals(other._target))
			return false;
		if (Double.doubleToLongBits(_textPenalty) != Double
				.doubleToLongBits(other._textPenalty))
			return false;
		if (_tmName == null) {
			if (other._tmName != null)
				return false;
		} else if (!_tmName.equals(other._tmName))
			return false;
		if (Double.doubleToLongBits(_userPenalty) != Double
				.doubleToLongBits(other._userPenalty))
			return false;
		if (Double.doubleToLongBits(_whiteSpacePenalty) != Double
				.doubleToLongBits(other._whiteSpacePenalty))
			return false;
		if (Double.doubleToLongBits(_wordPenalty) != Double
				.doubleToLongBits(other._wordPenalty))
			return false;
		if (_workgroup == null) {
			if (other._workgroup != null)
				return false;
		} else if (!_workgroup.equals(other._workgroup))
			return false;
		return true;
	}

	public double getApplicationPenalty() {
		return _applicationPenalty;
	}

	public Map<String, String> getAttributes() {
		return _attributes;
	}

	public double getAttributesPenalty() {
		return _attributesPenalty;
	}

	public double getCasePenalty() {
		return _casePenalty;
	}

	public long getCreationDate() {
		return _creationDate;
	}

	public String getCreationUser() {
		return _creationUser;
	}

	public long getModificationDate() {
		return _modificationDate;
	}

	public String getModificationUser() {
		return _modificationUser;
	}

	public double getMultiplieTranslationPenalty() {
		return _multiplieTranslationPenalty;
	}

	public String getNextChecksum() {
		return _nextChecksum;
	}

	public double getNumberPenlaty() {
		return _numberPenlaty;
	}

	public String getPreviousChecksum() {
		return _previousChecksum;
	}

	public int getPrivatePenalty() {
		return _privatePenalty;
	}

	public double getPunctuationPenalty() {
		return _punctuationPenalty;
	}

	public double getRepetitionScore() {
		return _repetitionScore;
	}

	public double getScore() {
		return _score;
	}

	public String getSegmentId() {
		return _segmentId;
	}

	public String getServerName() {
		return _serverName;
	}

	public String getSource() {
		return _source;
	}

	public double getTagPenalty() {
		return _tagPenalty;
	}

	public String getTarget() {
		return _target;
	}

	public double getTextPenalty() {
		return _textPenalty;
	}

	public String getTmName() {
		return _tmName;
	}

	public double getUserPenalty() {
		return _userPenalty;
	}

	public double getWhiteSpacePenalty() {
		return _whiteSpacePenalty;
	}

	public double getWordPenalty() {
		return _wordPenalty;
	}

	public String getWorkgroup() {
		return _workgroup;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// Each double is folded by XORing its 64-bit pattern with that pattern's upper 32 bits and
		// keeping the low 32 bits. For example, 0.0 has all bits clear and contributes 0, while
		// -0.0 has only the sign bit set and contributes Integer.MIN_VALUE.
		temp = Double.doubleToLongBits(_applicationPenalty);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((_attributes == null) ? 0 : _attributes.hashCode());
		temp = Double.doubleToLongBits(_attributesPenalty);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(_casePenalty);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		// Longs use the same XOR fold, so a date of 1 contributes 1, and a date of 2^32 also
		// contributes 1 because its high word folds onto the low word.
		result = prime * result + (int) (_creationDate ^ (_creationDate >>> 32));
		result = prime * result
				+ ((_creationUser == null) ? 0 : _creationUser.hashCode());
		// True contributes 1231 and false contributes 1237, the same values that Boolean.hashCode
		// returns.
		result = prime * result + (_isLocal ? 1231 : 1237);
		result = prime * result + (_isRemote ? 1231 : 1237);
		result = prime * result + (_locked ? 1231 : 1237);
		result = prime * result
				+ (int) (_modificationDate ^ (_modificationDate >>> 32));
		result = prime
				* result
				+ ((_modificationUser == null) ? 0 : _modificationUser
						.hashCode());
		result = prime * result + (_mt ? 1231 : 1237);
		temp = Double.doubleToLongBits(_multiplieTranslationPenalty);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((_nextChecksum == null) ? 0 : _nextChecksum.hashCode());
		temp = Double.doubleToLongBits(_numberPenlaty);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime
				* result
				+ ((_previousChecksum == null) ? 0 : _previousChecksum
						.hashCode());
		// The int penalty is added as is, in step with equals comparing it as an int.
		result = prime * result + _privatePenalty;
		temp = Double.doubleToLongBits(_punctuationPenalty);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(_repetitionScore);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(_score);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((_segmentId == null) ? 0 : _segmentId.hashCode());
		result = prime * result
				+ ((_serverName == null) ? 0 : _serverName.hashCode());
		result = prime * result + ((_source == null) ? 0 : _source.hashCode());
		temp = Double.doubleToLongBits(_tagPenalty);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((_target == null) ? 0 : _target.hashCode());
		temp = Double.doubleToLongBits(_textPenalty);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((_tmName == null) ? 0 : _tmName.hashCode());
		temp = Double.doubleToLongBits(_userPenalty);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(_whiteSpacePenalty);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(_wordPenalty);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((_workgroup == null) ? 0 : _workgroup.hashCode());
		// Overflow wraps silently; only agreement with equals matters, not the sign or size of the
		// result.
		return result;
	}

	public boolean isContext() {
		return _context;
	}

	public boolean isLocal() {
		return _isLocal;
	}

	public boolean isLocked() {
		return _locked;
	}

	public boolean isMt() {
		return _mt;
	}

	/**
	 * This is computed, not stored. It needs the remote flag plus a workgroup that is neither null
	 * nor empty. A local result with a workgroup is not private, and neither is a remote one with
	 * workgroup "". A remote one with workgroup " " is private, because isNotEmpty does not trim.
	 * The int _privatePenalty plays no part in this test.
	 */
	public boolean isPrivate() {
		return isRemote() && StringUtils.isNotEmpty(getWorkgroup());
	}

	public boolean isRemote() {
		return _isRemote;
	}

	public void setApplicationPenalty(double applicationPenalty) {
		_applicationPenalty = applicationPenalty;
	}

	public void setAttributes(Map<String, String> attributes) {
		_attributes = attributes;
	}

	public void setAttributesPenalty(double attributesPenalty) {
		_attributesPenalty = attributesPenalty;
	}

	public void setCasePenalty(double casePenalty) {
		_casePenalty = casePenalty;
	}

	public void setContext(boolean context) {
		_context = context;
	}

	public void setCreationDate(long creationDate) {
		_creationDate = creationDate;
	}

	public void setCreationUser(String creationUser) {
		_creationUser = creationUser;
	}

	public void setIsLocal(boolean isLocal) {
		_isLocal = isLocal;
	}

	public void setIsRemote(boolean isRemote) {
		// Setting remote to true is not enough on its own to make isPrivate true; a non-empty
		// workgroup is also required.
		_isRemote = isRemote;
	}

	public void setLocked(boolean locked) {
		_locked = locked;
	}

	/**
	 * Any long is accepted, including one earlier than the creation date.
	 */
	public void setModificationDate(long modificationDate) {
		_modificationDate = modificationDate;
	}

	public void setModificationUser(String modificationUser) {
		_modificationUser = modificationUser;
	}

	public void setMt(boolean mt) {
		_mt = mt;
	}

	public void setMultiplieTranslationPenalty(
			double multiplieTranslationPenalty) {
		_multiplieTranslationPenalty = multiplieTranslationPenalty;
	}

	public void setNextChecksum(String nextChecksum) {
		_nextChecksum = nextChecksum;
	}

	public void setNumberPenlaty(double numberPenlaty) {
		_numberPenlaty = numberPenlaty;
	}

	public void setPreviousChecksum(String previousChecksum) {
		_previousChecksum = previousChecksum;
	}

	/**
	 * The value is stored unchecked, and isPrivate does not read it.
	 */
	public void setPrivatePenalty(int privatePenalty) {
		_privatePenalty = privatePenalty;
	}

	public void setPunctuationPenalty(double punctuationPenalty) {
		_punctuationPenalty = punctuationPenalty;
	}

	public void setRepetitionScore(double repetitionScore) {
		_repetitionScore = repetitionScore;
	}

	public void setScore(double score) {
		_score = score;
	}

	public void setSegmentId(String segmentId) {
		_segmentId = segmentId;
	}

	public void setServerName(String serverName) {
		_serverName = serverName;
	}

	public void setSource(String source) {
		_source = source;
	}

	public void setTagPenalty(double tagPenalty) {
		_tagPenalty = tagPenalty;
	}

	public void setTarget(String target) {
		_target = target;
	}

	public void setTextPenalty(double textPenalty) {
		_textPenalty = textPenalty;
	}

	public void setTmName(String tmName) {
		_tmName = tmName;
	}

	public void setUserPenalty(double userPenalty) {
		_userPenalty = userPenalty;
	}

	public void setWhiteSpacePenalty(double whiteSpacePenalty) {
		_whiteSpacePenalty = whiteSpacePenalty;
	}

	public void setWordPenalty(double wordPenalty) {
		_wordPenalty = wordPenalty;
	}

	/**
	 * This value feeds isPrivate: null or "" makes even a remote result non-private, and any other
	 * string, even whitespace, makes a remote result private.
	 */
	public void setWorkgroup(String workgroup) {
		_workgroup = workgroup;
	}

}
