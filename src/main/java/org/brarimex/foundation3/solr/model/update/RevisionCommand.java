package org.brarimex.foundation3.solr.model.update;

/**
 * The revision commands the history update processors understand. The code is stored in three
 * bits of an encoded history entry; the param is the "_command_" value sent in the update context.
 */
public enum RevisionCommand {
	ADD(0, "add"), REMOVE(1, "remove"), DELETE(2, "delete"), ROLLBACK(3, "rollback");

	private final int _code;
	private final String _param;

	private RevisionCommand(int code, String param) {
		_code = code;
		_param = param;
	}

	/**
	 * Unknown codes give null.
	 */
	public static RevisionCommand fromCode(int code) {
		for (RevisionCommand cmd : values()) {
			if (cmd._code == code) {
				return cmd;
			}
		}
		return null;
	}

	/**
	 * Null or unknown parameters give null.
	 */
	public static RevisionCommand fromParam(String param) {
		for (RevisionCommand cmd : values()) {
			if (cmd._param.equals(param)) {
				return cmd;
			}
		}
		return null;
	}

	public int code() {
		return _code;
	}

	public String param() {
		return _param;
	}
}
