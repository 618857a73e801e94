/*
 * Groups per-command results with a total count and a single error text; the command list is held
 * by reference and is null until set.
 */
package org.brarimex.foundation3.solr.model.update;

import java.util.List;

public class UpdateProcessorSubInfo {

    private int _total;

    private String _error;

    private List<UpdateProcessorCommandInfo> _commandInfos;

    public List<UpdateProcessorCommandInfo> getCommandInfos() {
        return _commandInfos;
    }

    public String getError() {
        return _error;
    }

    public int getTotal() {
        return _total;
    }

    public void setCommandInfos(List<UpdateProcessorCommandInfo> commandInfos) {
        _commandInfos = commandInfos;
    }

    /**
     * Despite the parameter name and the _idError label in toString, this sets the one error field
     * read by getError.
     */
    public void setError(String idError) {
        _error = idError;
    }

    public void setTotal(int total) {
        _total = total;
    }

    @Override
    public String toString() {
        return "UpdateProcessorSubInfo [_total=" + _total + ", _idError=" + _error + ", _commandInfos=" + _commandInfos + "]";
    }

}
