/*
 * Describes one check setting: its type, its display name, whether it is required, enabled by
 * default or open to custom values, and a default with its allowed values. Every public
 * constructor goes through the private one for the shared flags and then fills only one typed pair
 * (boolean, double, int, short, String or map), so the other getters give null, 0 or false. Which
 * pair holds data depends on the constructor chosen, not on the type argument, so readers must
 * pick the getter by how the holder was built.
 */
package org.brarimex.tm3.api.transcheck;

import java.util.List;
import java.util.Map;

public class ConfigurationValueHolder
{
    private ConfigurationTypesEnum _type;

    private String                 _prettyName;

    private boolean                _enabledByDefault;

    private boolean                _required;

    private boolean                _customValuesAllowed;

    private String                 _defaultValueAsString;
    private List<String>           _allowedValuesAsString;

    private boolean                _defaultValueAsBoolean;
    private List<Boolean>          _allowedValuesAsBoolean;

    private double                 _defaultValueAsDouble;
    private List<Double>           _allowedValuesAsDouble;

    private int                    _defaultValueAsInt;
    private List<Integer>          _allowedValuesAsInt;

    private short                  _defaultValueAsShort;
    private List<Short>            _allowedValuesAsShort;

    private Map<?, ?>              _defaultValueAsMap;
    private Map<?, ?>              _allowedValueAsMap;

    /**
     * Flag-only setting: required is forced true, custom values false, no typed values are stored,
     * and enabled comes from the argument; every other constructor leaves enabled false.
     */
    public ConfigurationValueHolder(ConfigurationTypesEnum type, String prettyname, boolean enabled)
    {
        // The delegating call has to come first in a Java constructor, so the enabled flag is
        // assigned after it.
        this(type, prettyname, true, false);

        _enabledByDefault = enabled;
    }

    public ConfigurationValueHolder(ConfigurationTypesEnum type, String prettyname, List<Boolean> allowedValues,
        boolean defaultValue, boolean required, boolean customAllowed)
    {
        this(type, prettyname, required, customAllowed);

        _allowedValuesAsBoolean = allowedValues;
        _defaultValueAsBoolean = defaultValue;
    }

    public ConfigurationValueHolder(ConfigurationTypesEnum type, String prettyname, List<Double> allowedValues,
        double defaultValue, boolean required, boolean customAllowed)
    {
        this(type, prettyname, required, customAllowed);

        _allowedValuesAsDouble = allowedValues;
        _defaultValueAsDouble = defaultValue;
    }

    public ConfigurationValueHolder(ConfigurationTypesEnum type, String prettyname, List<Integer> allowedValues,
        int defaultValue, boolean required, boolean customAllowed)
    {
        this(type, prettyname, required, customAllowed);

        _allowedValuesAsInt = allowedValues;
        _defaultValueAsInt = defaultValue;
    }

    public ConfigurationValueHolder(ConfigurationTypesEnum type, String prettyname, List<Short> allowedValues,
        short defaultValue, boolean required, boolean customAllowed)
    {
        this(type, prettyname, required, customAllowed);

        _allowedValuesAsShort = allowedValues;
        _defaultValueAsShort = defaultValue;
    }

    /**
     * Passing null for both the list and the default matches this constructor and the map
     * constructor alike, and the call does not compile unless one argument is cast.
     */
    public ConfigurationValueHolder(ConfigurationTypesEnum type, String prettyname, List<String> allowedValues,
        String defaultValue, boolean required, boolean customAllowed)
    {
        this(type, prettyname, required, customAllowed);

        _allowedValuesAsString = allowedValues;
        _defaultValueAsString = defaultValue;
    }

    /**
     * Stores a single allowed map rather than a list; the wildcard types mean readers must cast
     * keys and values themselves.
     */
    public ConfigurationValueHolder(ConfigurationTypesEnum type, String prettyname, Map<?, ?> allowedValue,
        Map<?, ?> defaultValue, boolean required, boolean customAllowed)
    {
        this(type, prettyname, required, customAllowed);

        _allowedValueAsMap = allowedValue;
        _defaultValueAsMap = defaultValue;
    }

    /**
     * Sets the fields common to every variant; the calling constructor assigns its typed pair
     * afterwards.
     */
    private ConfigurationValueHolder(ConfigurationTypesEnum type, String prettyname, boolean required,
        boolean customAllowed)
    {
        _type = type;
        _prettyName = prettyname;
        _required = required;
        _customValuesAllowed = customAllowed;
    }

    /**
     * Getters hand back the very list or map given to the constructor, with no copy, so changes
     * made by either side are seen by both.
     */
    public List<Boolean> getAllowedValuesAsBoolean()
    {
        return _allowedValuesAsBoolean;
    }

    public List<Double> getAllowedValuesAsDouble()
    {
        return _allowedValuesAsDouble;
    }

    public List<Integer> getAllowedValuesAsInt()
    {
        return _allowedValuesAsInt;
    }

    public Map<?, ?> getAllowedValueAsMap()
    {
        return _allowedValueAsMap;
    }

    public List<Short> getAllowedValuesAsShort()
    {
        return _allowedValuesAsShort;
    }

    public List<String> getAllowedValuesAsString()
    {
        return this._allowedValuesAsString;
    }

    public boolean getDefaultValueAsBoolean()
    {
        return _defaultValueAsBoolean;
    }

    public double getDefaultValueAsDouble()
    {
        return _defaultValueAsDouble;
    }

    public int getDefaultValueAsInt()
    {
        return _defaultValueAsInt;
    }

    public Map<?, ?> getDefaultValueAsMap()
    {
        return _defaultValueAsMap;
    }

    public short getDefaultValueAsShort()
    {
        return _defaultValueAsShort;
    }

    public String getDefaultValueAsString()
    {
        return _defaultValueAsString;
    }

    public String getPrettyName()
    {
        return _prettyName;
    }

    public boolean getEnabledByDefault()
    {
        return _enabledByDefault;
    }

    public ConfigurationTypesEnum getType()
    {
        return _type;
    }

    public boolean isCustomValuesAllowed()
    {
        return _customValuesAllowed;
    }

    public boolean isRequired()
    {
        return _required;
    }

    /**
     * The display name is the only field that can change after construction.
     */
    public void setPrettyName(String prettyName)
    {
        _prettyName = prettyName;
    }
}
