package org.brarimex.tm3.util.test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;

public class TimeMeasureTemplate {

	/**
	 * Measures time required for a specified task to perform
	 * 
	 * @param logger log the result is written to
	 * @param comment comment that goes before result in log statement
	 * @param timedCallback task to be executed
	 */
	public static <T> T measureTime(Log logger, String comment, TimeMeasureCallback<T> timedCallback) throws Exception {
		// Wall-clock milliseconds. If the callback throws, nothing is logged and the exception
		// propagates.
		long time = System.currentTimeMillis();
		T result = timedCallback.call();
		time = System.currentTimeMillis() - time;
		logger.info(String.format(Messages.getString("TimeMeasureTemplate.0"), Thread.currentThread().getName(), comment, time)); //$NON-NLS-1$
		return result;
	}

	/**
	 * Measures time required for a specified number of clone tasks performed in
	 * parallel.
	 * 
	 * @param logger log the result is written to
	 * @param comment comment that goes before result in log statement
	 * @param numCalls number of cloned tasks to be executed concurrently
	 * @param timedCallback task to be executed
	 */
	public static <T> List<T> measureTimeMultithreaded(Log logger, String comment, int numCalls, TimeMeasureCallback<T> timedCallback) {
		// One thread per call so all clones run at once; numCalls below 1 is rejected by
		// Executors. The same callback instance is called concurrently from every thread.
		ExecutorService pool = Executors.newFixedThreadPool(numCalls);
		List<Callable<T>> callables = createCallables(logger, comment, numCalls, timedCallback);
		try {
			return measureCallablesInvocationTime(logger, comment, pool, callables);
		} finally {
			pool.shutdown();
		}
	}

	/**
	 * Measures time required for a set of tasks (can be different) to perform in
	 * parallel.
	 * 
	 * @param logger log the result is written to
	 * @param comment comment that goes before result in log statement
	 * @param timedCallbacks tasks to be executed
	 */
	public static <T> List<T> measureTimeMultithreaded(Log logger, String comment, List<TimeMeasureCallback<T>> timedCallbacks) {
		// An empty list gives a pool size of 0, which Executors rejects.
		ExecutorService pool = Executors.newFixedThreadPool(timedCallbacks.size());
		List<Callable<T>> callables = createCallables(logger, comment, timedCallbacks);
		try {
			return measureCallablesInvocationTime(logger, comment, pool, callables);
		} finally {
			pool.shutdown();
		}
	}

	private static <T> List<Callable<T>> createCallables(final Log logger, final String comment, int numCalls, final TimeMeasureCallback<T> timedCallback) {
		List<Callable<T>> callables = new ArrayList<Callable<T>>();
		for (int i = 0; i < numCalls; i++) {
			callables.add(new Callable<T>() {
				@Override
				public T call() throws Exception {
					return measureTime(logger, comment, timedCallback);
				}
			});
		}
		return callables;
	}

	private static <T> List<Callable<T>> createCallables(final Log logger, final String comment, List<TimeMeasureCallback<T>> timedCallbacks) {
		List<Callable<T>> callables = new ArrayList<Callable<T>>(timedCallbacks.size());
		for (final TimeMeasureCallback<T> timedCallback : timedCallbacks) {
			callables.add(new Callable<T>() {
				@Override
				public T call() throws Exception {
					return measureTime(logger, comment, timedCallback);
				}
			});
		}
		return callables;
	}

	private static <T> List<T> invokeCallables(ExecutorService pool, List<Callable<T>> callables) {
		List<Future<T>> futures;
		try {
			// invokeAll blocks until every task finishes; futures come back in the order of
			// callables.
			futures = pool.invokeAll(callables);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		List<T> result = new ArrayList<T>(futures.size());
		for (Future<T> future : futures) {
			try {
				// A task's exception arrives wrapped in an ExecutionException. The first failure
				// in list order aborts collection and discards the remaining results.
				result.add(future.get());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}

	private static <T> List<T> measureCallablesInvocationTime(Log logger, String comment, ExecutorService pool, List<Callable<T>> callables) {
		logger.info(String.format(Messages.getString("TimeMeasureTemplate.1"), comment)); //$NON-NLS-1$
		// The total spans the whole batch; each task also logs its own time through measureTime.
		long time = System.currentTimeMillis();
		List<T> result = invokeCallables(pool, callables);
		time = System.currentTimeMillis() - time;
		logger.info(String.format(Messages.getString("TimeMeasureTemplate.2"), comment, time)); //$NON-NLS-1$
		return result;
	}
	
	public interface TimeMeasureCallback<T> {
		T call() throws Exception;		
	}
}
