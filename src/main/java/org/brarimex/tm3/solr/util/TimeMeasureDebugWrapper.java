/*
 * Runs a callback and returns its result; when debug logging is enabled it also logs the message
 * and the elapsed milliseconds measured around the call.
 */
package org.brarimex.tm3.solr.util;

import org.slf4j.Logger;

public class TimeMeasureDebugWrapper {

  @SuppressWarnings("nls")
  public static <T> T execute(Logger logger, String message, ExecutionCallback<T> callback) {
    if (logger.isDebugEnabled()) {
      long time = System.currentTimeMillis();
      T result = callback.call();
      time = System.currentTimeMillis() - time;
      logger.debug(String.format(Messages.getString("TimeMeasureDebugWrapper.0"), message, time));
      return result;
    }

    return callback.call();
  }

  public static interface ExecutionCallback<T> {

    public T call();
  }
}
