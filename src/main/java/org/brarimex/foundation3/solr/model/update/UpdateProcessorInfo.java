/*
 * Top-level report of an update run: a partial flag, the texts of unhandled exceptions, and a list
 * of UpdateProcessorSubInfo entries. Both lists are stored and returned by reference and stay null
 * until set.
 */
package org.brarimex.foundation3.solr.model.update;

import java.util.List;

public class UpdateProcessorInfo {

    private boolean _partial;

    private List<String> _unhandledExceptions;

    private List<UpdateProcessorSubInfo> _subInfos;

    public List<String> getUnhandledExceptions() {
        return _unhandledExceptions;
    }

    public boolean isPartial() {
        return _partial;
    }

    public List<UpdateProcessorSubInfo> getSubInfos() {
        return _subInfos;
    }

    public void setSubInfos(List<UpdateProcessorSubInfo> subInfos) {
        _subInfos = subInfos;
    }

    public void setPartial(boolean partial) {
        _partial = partial;
    }

    public void setUnhandledExceptions(List<String> unhandledExceptions) {
        _unhandledExceptions = unhandledExceptions;
    }

    @Override
    public String toString() {
        return "UpdateProcessorInfo [_partial=" + _partial + ", _unhandledExceptions=" + _unhandledExceptions + ", _subInfos="
            + _subInfos + "]";
    }

}
