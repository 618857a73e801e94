/*
 * Priority levels, each holding a float: 1.0 for NO_PRIORITY, above 1 for the plain levels and
 * below 1 for the UNFAVORIZED ones.
 */
package org.brarimex.tm3.api.configuration.attributes.priority;

public enum AttributePriority {
    HIGH(1.6f), LOW(1.2f), MEDIUM(1.4f), NO_PRIORITY(1.0f), UNFAVORIZED_HIGH(0.6f), UNFAVORIZED_LOW(
            0.2f), UNFAVORIZED_MEDIUM(0.4f);

    private float _value;

    private AttributePriority(float value) {
        _value = value;
    }

    public float getValue() {
        return _value;
    }
}
