/*
 * Update exception that gathers the separate failures of a batch. The constructor starts it with
 * an empty cause list and the fatal flag false. Each addCause call appends a sub-exception holding
 * a message, a cause and a count.
 */
package org.brarimex.tm3.api;

import java.util.ArrayList;
import java.util.List;

public class TmBatchOperationException extends TmUpdateException {

    private static final long serialVersionUID = 632994786107185468L;

    private List<TmBatchOperationSubException> _causes;

    private boolean _fatal;

    public TmBatchOperationException(String message) {
	super(message);
	_fatal = false;
	_causes = new ArrayList<TmBatchOperationSubException>();
    }

    public void addCause(String message, Throwable cause, int count) {
	_causes.add(new TmBatchOperationSubException(message, cause, count));
    }

    public List<TmBatchOperationSubException> getCauses() {
	return _causes;
    }

    public boolean isFatal() {
	return _fatal;
    }

    /**
     * Replaces the list wholesale; later addCause calls append to whatever list is stored here.
     */
    public void setCauses(List<TmBatchOperationSubException> causes) {
	_causes = causes;
    }

    public void setFatal(boolean fatal) {
	_fatal = fatal;
    }

}
