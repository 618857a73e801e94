/*
 * A list of result lists, one inner list per entry, that also carries named execution times. The
 * map stays null until it is set or a first time is added, and adding a name already present
 * replaces its time.
 */
package org.brarimex.tm3.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SegmentSearchResult<V> extends ArrayList<List<V>> {

    private static final long serialVersionUID = 1L;
    private Map<String, ExecutionTime> _executionTimes;

    public Map<String, ExecutionTime> getExecutionTimes() {
        return _executionTimes;
    }

    public void setExecutionTimes(Map<String, ExecutionTime> executionTimes) {
        _executionTimes = executionTimes;
    }

    public void addExecutionTime(String name, ExecutionTime time) {
        if (_executionTimes == null) {
            _executionTimes = new HashMap<String, ExecutionTime>();
        }
        _executionTimes.put(name, time);
    }
}
