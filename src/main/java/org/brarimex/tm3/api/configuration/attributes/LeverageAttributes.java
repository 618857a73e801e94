/*
 * Adds three attribute-name lists to the shared settings: client prioritization, empty query and
 * txlf penalization. Each setter stores the caller's list reference and there is no default, so
 * the getters return null until set, and later changes the caller makes to a stored list show up
 * here.
 */
package org.brarimex.tm3.api.configuration.attributes;

import java.util.List;

public class LeverageAttributes extends AbstractAttributes {

    private List<String> _clientPrioritizationAttributes;

    private List<String> _emptyQueryAttributes;

    private List<String> _txlfPenalizationAttributes;

    public List<String> getClientPrioritizationAttributes() {
        return _clientPrioritizationAttributes;
    }

    public List<String> getEmptyQueryAttributes() {
        return _emptyQueryAttributes;
    }

    public List<String> getTxlfPenalizationAttributes() {
        return _txlfPenalizationAttributes;
    }

    public void setClientPrioritizationAttributes(List<String> clientPrioritizationAttributes) {
        _clientPrioritizationAttributes = clientPrioritizationAttributes;
    }

    public void setEmptyQueryAttributes(List<String> emptyQueryAttributes) {
        _emptyQueryAttributes = emptyQueryAttributes;
    }

    public void setTxlfPenalizationAttributes(List<String> txlfPenalizationAttributes) {
        _txlfPenalizationAttributes = txlfPenalizationAttributes;
    }
}
