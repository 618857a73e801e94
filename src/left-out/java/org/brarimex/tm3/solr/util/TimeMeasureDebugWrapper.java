/*
 * Runs the callback exactly once and returns its result; only when debug logging is on does it
 * also time the call and log the method name with the elapsed milliseconds.
 */
package org.brarimex.tm3.solr.util;

import org.apache.commons.logging.Log;

public class TimeMeasureDebugWrapper {

  public static <T> T execute(Log logger, String methodName, ExecutionCallback<T> callback) {
    T result = null;
    if (logger.isDebugEnabled()) {
      long start = System.currentTimeMillis();
      result = callback.call();
      long end = System.currentTimeMillis();
      logger.debug(String.format(Messages.getString("TimeMeasureDebugWrapper.0"), methodName, end - start));
    } else {
      result = callback.call();
    }
    return result;
  }

  public static interface ExecutionCallback<T> {
    public T call();
  }
}
