/*
 * Pairs a command with an element kind, plus the marker ids, subtype, value and comment the edit
 * needs. Every field is final and is exposed only through getters.
 */
package org.brarimex.foundation3.tbx;

/**
 * One edit of a term entry, addressed by marker ids.
 */
public class UpdateCommand {

	public enum CommandEnum {
		ADD, REMOVE, UPDATE
	}

	public enum TypeEnum {
		DESCRIP, LANG, NOTE, TERM
	}

	private final CommandEnum _commandEnum;
	private final String _comment;
	private final String _markerId;
	private final String _parentMarkerId;
	private final String _subType;
	private final TypeEnum _typeEnum;
	private final String _value;

	/**
	 * Arguments are stored as given without checks, so any of them may be null.
	 */
	public UpdateCommand(CommandEnum commandEnum, TypeEnum typeEnum, String parentMarkerId, String markerId,
			String subType, String value, String comment) {
		_commandEnum = commandEnum;
		_typeEnum = typeEnum;
		_parentMarkerId = parentMarkerId;
		_markerId = markerId;
		_subType = subType;
		_value = value;
		_comment = comment;
	}

	public CommandEnum getCommandEnum() {
		return _commandEnum;
	}

	public String getComment() {
		return _comment;
	}

	public String getMarkerId() {
		return _markerId;
	}

	public String getParentMarkerId() {
		return _parentMarkerId;
	}

	public String getSubType() {
		return _subType;
	}

	public TypeEnum getTypeEnum() {
		return _typeEnum;
	}

	public String getValue() {
		return _value;
	}
}
