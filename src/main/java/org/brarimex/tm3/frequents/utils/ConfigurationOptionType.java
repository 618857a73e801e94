/*
 * Two option kinds, custom and default, whose toString returns a display label instead of the
 * constant name.
 */
package org.brarimex.tm3.frequents.utils;

public enum ConfigurationOptionType {
    
    CUSTOM("Custom"),
    DEFAULT("Default");
    
    private final String _name;
    
    ConfigurationOptionType(String name) {
        _name = name;
    }
    
    @Override
    public String toString() {
        return _name;
    }
}
