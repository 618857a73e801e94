package org.brarimex.foundation3.solr.model.update;

import java.util.HashMap;
import java.util.Map;

/**
 * Atomic update commands. getAtomicField wraps a value into the map form Solr reads as that
 * command, for example SET with "add" gives {set=add}.
 */
public enum CommandEnum {
	SET("set"), INC("inc");

	private final String _name;

	private CommandEnum(String name) {
		_name = name;
	}

	public Map<String, Object> getAtomicField(Object value) {
		Map<String, Object> result = new HashMap<String, Object>(2);
		result.put(_name, value);
		return result;
	}
}
