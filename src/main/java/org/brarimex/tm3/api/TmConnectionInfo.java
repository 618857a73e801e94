/*
 * Abstract TM connection settings that add, to the base ConnectionInfo, three lists of priority
 * leverage attributes (general, date and user), a penalizer configuration, read-only and secondary
 * flags, and a cleaner password. equals and hashCode extend the superclass versions over all seven
 * added fields. Two instances are therefore equal only when their base state, their concrete class
 * and every added field match, and equal instances then share a hash code. Lists and the
 * configuration are stored and returned by reference, so changing them after they are set also
 * changes equality and the hash code.
 */
package org.brarimex.tm3.api;

import java.util.List;

import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageAttribute;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageDateAttribute;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageUserAttribute;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;

/**
 * Connection information for a TM, including leverage and penalizer settings.
 */
public abstract class TmConnectionInfo extends ConnectionInfo {

    private static final long serialVersionUID = 1L;

    private List<PriorityLeverageDateAttribute> _dateAttributes;

    private List<PriorityLeverageAttribute> _leverageAttributes;

    private PenalizerConfiguration _penalizerConfig;

    private boolean _readOnly;

    private boolean _secondary;

    private String _cleanerPassword;

    private List<PriorityLeverageUserAttribute> _userAttributes;

    /**
     * Compares the added fields one at a time and returns false at the first mismatch; a null
     * field matches only another null.
     */
    @Override
    public boolean equals(Object obj) {
	if (this == obj) {
	    return true;
	}
	// The getClass check below calls obj.getClass(), so it relies on super.equals having already
	// returned false when obj is null.
	if (!super.equals(obj)) {
	    return false;
	}
	// Exact class equality rather than instanceof, so two different concrete subclasses with
	// identical field values are never equal.
	if (getClass() != obj.getClass()) {
	    return false;
	}
	TmConnectionInfo other = (TmConnectionInfo) obj;
	if (_cleanerPassword == null) {
	    if (other._cleanerPassword != null) {
		return false;
	    }
	} else if (!_cleanerPassword.equals(other._cleanerPassword)) {
	    return false;
	}
	// List equality compares elements in order, so the same attributes in another order make the
	// two objects unequal.
	if (_dateAttributes == null) {
	    if (other._dateAttributes != null) {
		return false;
	    }
	} else if (!_dateAttributes.equals(other._dateAttributes)) {
	    return false;
	}
	if (_leverageAttributes == null) {
	    if (other._leverageAttributes != null) {
		return false;
	    }
	} else if (!_leverageAttributes.equals(other._leverageAttributes)) {
	    return false;
	}
	if (_penalizerConfig == null) {
	    if (other._penalizerConfig != null) {
		return false;
	    }
	} else if (!_penalizerConfig.equals(other._penalizerConfig)) {
	    return false;
	}
	// Primitive flags are compared directly, and only after every earlier reference field has
	// matched.
	if (_readOnly != other._readOnly) {
	    return false;
	}
	if (_secondary != other._secondary) {
	    return false;
	}
	if (_userAttributes == null) {
	    if (other._userAttributes != null) {
		return false;
	    }
	} else if (!_userAttributes.equals(other._userAttributes)) {
	    return false;
	}
	return true;
    }

    public String getCleanerPassword() {
	return _cleanerPassword;
    }

    public List<PriorityLeverageDateAttribute> getDateAttributes() {
	return _dateAttributes;
    }

    public List<PriorityLeverageAttribute> getLeverageAttributes() {
	return _leverageAttributes;
    }

    public PenalizerConfiguration getPenalizerConfig() {
	return _penalizerConfig;
    }

    public List<PriorityLeverageUserAttribute> getUserAttributes() {
	return _userAttributes;
    }

    /**
     * Folds each added field into the superclass hash with multiplier 31, in the same field order
     * equals uses. A null field contributes 0. Arithmetic wraps on int overflow without error.
     */
    @Override
    public int hashCode() {
	final int prime = 31;
	int result = super.hashCode();
	result = prime * result + ((_cleanerPassword == null) ? 0 : _cleanerPassword.hashCode());
	result = prime * result + ((_dateAttributes == null) ? 0 : _dateAttributes.hashCode());
	result = prime * result + ((_leverageAttributes == null) ? 0 : _leverageAttributes.hashCode());
	result = prime * result + ((_penalizerConfig == null) ? 0 : _penalizerConfig.hashCode());
	// A boolean contributes 1231 when true and 1237 when false, the values Boolean.hashCode uses.
	// For example, result 1 with readOnly true gives 31*1+1231 = 1262.
	result = prime * result + (_readOnly ? 1231 : 1237);
	result = prime * result + (_secondary ? 1231 : 1237);
	result = prime * result + ((_userAttributes == null) ? 0 : _userAttributes.hashCode());
	return result;
    }

    public boolean isReadOnly() {
	return _readOnly;
    }

    public boolean isSecondary() {
	return _secondary;
    }

    /**
     * Setters store the given reference directly; a caller that later mutates the list also
     * changes this object.
     */
    public void setCleanerPassword(String cleanerPassword) {
	_cleanerPassword = cleanerPassword;
    }

    public void setDateAttributes(List<PriorityLeverageDateAttribute> dateAttributes) {
	_dateAttributes = dateAttributes;
    }

    public void setLeverageAttributes(List<PriorityLeverageAttribute> leverageAttributes) {
	_leverageAttributes = leverageAttributes;
    }

    public void setPenalizerConfig(PenalizerConfiguration penalizerConfig) {
	_penalizerConfig = penalizerConfig;
    }

    public void setReadOnly(boolean readOnly) {
	_readOnly = readOnly;
    }

    public void setSecondary(boolean secondary) {
	_secondary = secondary;
    }

    public void setUserAttributes(List<PriorityLeverageUserAttribute> userAttributes) {
	_userAttributes = userAttributes;
    }
}
