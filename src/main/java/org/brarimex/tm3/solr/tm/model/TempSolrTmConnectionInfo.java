package org.brarimex.tm3.solr.tm.model;

import java.util.List;

/**
 * A temporary TM (repetition cache) in a collection the component factory creates, in memory or
 * on disk. Fuzzy matches count unless turned off; context attributes, when given, must match for
 * a repetition.
 */
public class TempSolrTmConnectionInfo extends BaseSolrTmConnectionInfo {

	private static final long serialVersionUID = 1L;

	private boolean _inRam;

	private boolean _countFuzzy = true;

	private List<String> _contextAttributes;

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		TempSolrTmConnectionInfo other = (TempSolrTmConnectionInfo) obj;
		return _inRam == other._inRam && _countFuzzy == other._countFuzzy
				&& ((_contextAttributes == null) ? other._contextAttributes == null
						: _contextAttributes.equals(other._contextAttributes));
	}

	public List<String> getContextAttributes() {
		return _contextAttributes;
	}

	@Override
	public int hashCode() {
		int result = 31 * super.hashCode() + (_inRam ? 1231 : 1237);
		result = 31 * result + (_countFuzzy ? 1231 : 1237);
		return 31 * result + ((_contextAttributes == null) ? 0 : _contextAttributes.hashCode());
	}

	public boolean isCountFuzzy() {
		return _countFuzzy;
	}

	public boolean isInRam() {
		return _inRam;
	}

	public void setContextAttributes(List<String> contextAttributes) {
		_contextAttributes = contextAttributes;
	}

	public void setCountFuzzy(boolean countFuzzy) {
		_countFuzzy = countFuzzy;
	}

	public void setInRam(boolean inRam) {
		_inRam = inRam;
	}
}
