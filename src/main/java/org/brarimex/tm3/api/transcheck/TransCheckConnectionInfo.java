/*
 * Connection settings for a translation check, adding an ordered map from check type to the
 * severity that check reports. The map takes part in equals and hashCode, so two infos that differ
 * only in their checks or severities are unequal. The display name is built from the source and
 * target codes.
 */
package org.brarimex.tm3.api.transcheck;

import java.util.LinkedHashMap;
import java.util.Map;

import org.brarimex.tm3.api.ConnectionInfo;

public abstract class TransCheckConnectionInfo extends ConnectionInfo
{
    private static final long                                  serialVersionUID = 1L;

    /**
     * LinkedHashMap keeps checks in the order they were first added; a repeated put replaces the
     * severity but keeps the original position.
     */
    private final Map<ValidationCheckType, ValidationResultType> _validationMap = new LinkedHashMap<ValidationCheckType, ValidationResultType>();

    public void addValidation(ValidationCheckType type, ValidationResultType severity)
    {
        getValidationMap().put(type, severity);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!super.equals(obj))
        {
            return false;
        }

        if (getClass() != obj.getClass())
        {
            return false;
        }
        TransCheckConnectionInfo other = (TransCheckConnectionInfo) obj;
        if (_validationMap == null)
        {
            if (other._validationMap != null)
            {
                return false;
            }
        }
        else if (!_validationMap.equals(other._validationMap))
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the live map, so changes made through it alter equality and the hash code.
     */
    public Map<ValidationCheckType, ValidationResultType> getValidationMap()
    {
        return _validationMap;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((_validationMap == null) ? 0 : _validationMap.hashCode());
        return result;
    }

    @Override
    public String createAndSetDisplayName()
    {
        StringBuffer sb = new StringBuffer("TransCheck ");

        // A missing language side prints as ??-??, so with only a source whose code is X the name
        // is TransCheck X->??-??.
        sb.append(getSource() != null ? getSource().getCode() : "??-??");
        sb.append("->");
        sb.append(getTarget() != null ? getTarget().getCode() : "??-??");

        setName(sb.toString());

        return getName();
    }
}
