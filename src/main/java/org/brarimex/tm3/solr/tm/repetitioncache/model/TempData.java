/*
 * Serializable holder for one source string, its target string and a map of attributes; the
 * setters store the given values as passed, including the map reference, and toString prints all
 * three.
 */
package org.brarimex.tm3.solr.tm.repetitioncache.model;

import java.io.Serializable;
import java.util.Map;

public class TempData implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable while the fields remain compatible.
	 */
	private static final long serialVersionUID = 8762302616099467582L;

	private Map<String, String> _attrs;

	private String _source;

	private String _target;

	public Map<String, String> getAttrs() {
		return _attrs;
	}

	public String getSource() {
		return _source;
	}

	public String getTarget() {
		return _target;
	}

	public void setAttrs(Map<String, String> attrs) {
		this._attrs = attrs;
	}

	public void setSource(String source) {
		this._source = source;
	}

	public void setTarget(String target) {
		this._target = target;
	}

	@Override
	public String toString() {
		return "TempData [_source=" + _source + ", _target=" + _target + ", _attrs=" + _attrs + "]";
	}
}
