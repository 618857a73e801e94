/*
 * Holds the criteria for a search: attributes that must match and ones that must not, creation and
 * modification dates and users, a workgroup, and two flags limiting results to private or to
 * public units. There is no explicit constructor, so every field starts null or false until set.
 * The class only stores these values and applies none of them itself.
 */
package org.brarimex.tm3.api;

import java.io.Serializable;
import java.util.Map;

public class SearchFilter implements Serializable {

	private static final long serialVersionUID = 3172196666370039856L;

	private Map<String, String> _attributes;

	private DateFilter _creationDate;

	private String _creationUser;

	private DateFilter _modificationDate;

	private String _modificationUser;

	private Map<String, String> _notMatchAttributes;

	private boolean _onlyPrivateTus;

	private boolean _onlyPublicTus;

	private String _workgroup;

	public Map<String, String> getAttributes() {
		return _attributes;
	}

	public DateFilter getCreationDate() {
		return _creationDate;
	}

	public String getCreationUser() {
		return _creationUser;
	}

	public DateFilter getModificationDate() {
		return _modificationDate;
	}

	public String getModificationUser() {
		return _modificationUser;
	}

	public Map<String, String> getNotMatchAttributes() {
		return _notMatchAttributes;
	}

	public String getWorkgroup() {
		return _workgroup;
	}

	public boolean isOnlyPrivateTus() {
		return _onlyPrivateTus;
	}

	public boolean isOnlyPublicTus() {
		return _onlyPublicTus;
	}

	/**
	 * The map is stored by reference, so later changes the caller makes to it are seen through
	 * getAttributes; the same holds for setNotMatchAttributes.
	 */
	public void setAttributes(Map<String, String> attributes) {
		_attributes = attributes;
	}

	public void setCreationDate(DateFilter creationDate) {
		_creationDate = creationDate;
	}

	public void setCreationUser(String creationUser) {
		_creationUser = creationUser;
	}

	public void setModificationDate(DateFilter modificationDate) {
		_modificationDate = modificationDate;
	}

	public void setModificationUser(String modificationUser) {
		_modificationUser = modificationUser;
	}

	public void setNotMatchAttributes(Map<String, String> notMatchAttributes) {
		_notMatchAttributes = notMatchAttributes;
	}

	/**
	 * The two only-flags are separate fields, and setting one does not clear the other.
	 */
	public void setOnlyPrivateTus(boolean onlyPrivateTus) {
		_onlyPrivateTus = onlyPrivateTus;
	}

	public void setOnlyPublicTus(boolean onlyPublicTus) {
		_onlyPublicTus = onlyPublicTus;
	}

	public void setWorkgroup(String workgroup) {
		_workgroup = workgroup;
	}
}
