/*
 * Carries one slice of a larger result set: the items, their offset and length within the whole,
 * the total count, an optional error and named execution times. Values are stored as given, with
 * no checks of one against another.
 */
package org.brarimex.tm3.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Page<T> implements Serializable {

	private static final long serialVersionUID = 1L;
	private TmException _error;

	private Map<String, ExecutionTime> _executionTimes;

	private int _length;

	private int _offset;

	private List<T> _results;

	private int _totalResults;

	public Page(int totalResults, int offset, int length, List<T> results) {
		_totalResults = totalResults;
		_offset = offset;
		_length = length;
		_results = results;
		// The map is created here, but setExecutionTimes can replace it with null, so
		// addExecutionTime recreates it when needed.
		_executionTimes = new HashMap<String, ExecutionTime>();
	}

	public void addExecutionTime(String name, ExecutionTime time) {
		if (_executionTimes == null) {
			_executionTimes = new HashMap<String, ExecutionTime>();
		}
		// A name that is already present has its time replaced.
		_executionTimes.put(name, time);
	}

	public TmException getError() {
		return _error;
	}

	public Map<String, ExecutionTime> getExecutionTimes() {
		return _executionTimes;
	}

	public int getLength() {
		return _length;
	}

	public int getOffset() {
		return _offset;
	}

	public List<T> getResults() {
		return _results;
	}

	public int getTotalResults() {
		return _totalResults;
	}

	public void setError(TmException error) {
		_error = error;
	}

	public void setExecutionTimes(Map<String, ExecutionTime> executionTimes) {
		_executionTimes = executionTimes;
	}

	public void setLength(int length) {
		_length = length;
	}

	public void setOffset(int offset) {
		_offset = offset;
	}

	public void setResults(List<T> results) {
		_results = results;
	}

	public void setTotalResults(int totalResults) {
		_totalResults = totalResults;
	}
}
