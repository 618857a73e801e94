package org.brarimex.foundation3.solr.processor;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;

import org.brarimex.foundation3.solr.util.UniqueIdentifierRange;

/**
 * Splits the whole id space into ranges of about batchSize ids each (for total ids) and processes
 * them on the pool. The result is true only when every range succeeded.
 */
public class UniqueIdentifierRangeExecutor {

	private final ForkJoinPool _pool;

	public UniqueIdentifierRangeExecutor(ForkJoinPool pool) {
		_pool = pool;
	}

	public boolean execute(long total, int batchSize, final IUniqueIdentifierRangeProcessor processor)
			throws InterruptedException {
		try {
			return _pool.invoke(new RangeTask(UniqueIdentifierRange.newInstance(total, batchSize), processor));
		} catch (RuntimeException e) {
			// A pool shut down by close interrupts the run.
			if (_pool.isShutdown()) {
				throw (InterruptedException) new InterruptedException().initCause(e);
			}
			throw e;
		}
	}

	private static class RangeTask extends RecursiveTask<Boolean> {

		private static final long serialVersionUID = 1L;

		private final UniqueIdentifierRange _range;
		private final IUniqueIdentifierRangeProcessor _processor;

		RangeTask(UniqueIdentifierRange range, IUniqueIdentifierRangeProcessor processor) {
			_range = range;
			_processor = processor;
		}

		@Override
		protected Boolean compute() {
			if (!_range.canSplit()) {
				return _processor.process(_range);
			}
			// split keeps the lower half in _range and returns the upper half.
			RangeTask upper = new RangeTask(_range.split(), _processor);
			upper.fork();
			boolean lower = compute();
			return upper.join() && lower;
		}
	}
}
