/*
 * One entry of a batch failure: an update exception with message and cause, plus an integer count
 * fixed by whoever creates it.
 */
package org.brarimex.tm3.api;

public class TmBatchOperationSubException extends TmUpdateException {

	private static final long serialVersionUID = 1373047909939068797L;

	private int _count;

	public TmBatchOperationSubException(String message, Throwable e, int count) {
		super(message, e);
		_count = count;
	}

	public int getCount() {
		return _count;
	}
}
