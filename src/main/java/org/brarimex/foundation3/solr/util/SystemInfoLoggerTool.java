/*
 * Measures a request that is bracketed by start and stop on one thread. start snapshots wall time,
 * process CPU time and every thread's CPU time; stop takes a second snapshot and, once enough time
 * has passed, writes a debug report of the differences. While requests run, a lazily started
 * background thread wakes every period milliseconds, samples the full stacks of the threads
 * registered by start, and merges them into one call tree per thread, which stop removes and
 * prints. The registration map, the sampler reference and the closed flag are shared under _lock.
 * The start snapshot lives in a ThreadLocal, so stop must run on the thread that called start.
 */
package org.brarimex.foundation3.solr.util;

import java.io.Closeable;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to log per thread cpu time utilization in relation to a request.
 */
public class SystemInfoLoggerTool implements Closeable {
  /**
   * A thread id paired with that thread's CPU time in nanoseconds.
   */
  static class IdTime {
    long id;
    long time;
  }

  /**
   * One snapshot: the request text (set on the start snapshot only), System.nanoTime, process CPU
   * time, and the CPU time of each thread alive at that moment.
   */
  static class Info {
    String text;
    long time;
    long process;
    IdTime[] cpuTimes;
  }

  /**
   * Call-tree node linked as first child plus next sibling. count is how many samples passed
   * through the frame, and state, set on the deepest frame of a sample, is the thread state seen
   * there.
   */
  static class Node {
    StackTraceElement element;
    int count;
    Node child;
    Node sibling;
    String state;

    Node(StackTraceElement element) {
      this.element = element;
      count = 1;
    }

    /**
     * Used for the per-thread root, which starts at 0 and is raised by each sample that
     * updateNodes accepts.
     */
    Node(StackTraceElement element, int count) {
      this.element = element;
      this.count = count;
    }
  }

  private static final Log LOG = LogFactory.getLog(SystemInfoLoggerTool.class);
  /**
   * Nanoseconds per second, used to turn time differences into seconds.
   */
  private static final float FACTOR = 1000000000.0f;
  /**
   * Shared by all instances with at most three fraction digits, so 12,345,678 ns prints as 0.012.
   * DecimalFormat isn't thread-safe, so each use locks on it.
   */
  private static final DecimalFormat FORMATER = new DecimalFormat();
  private static final String DEFAULT_NAME = "default";
  private static final String THREAD_NAME = "system-info-thread-";

  static {
    FORMATER.setMaximumFractionDigits(3);
  }

  public static SystemInfoLoggerTool newInstance() {
    // No root-method filter; delay 0 reports every measured request; samples are taken every 200
    // ms.
    return new SystemInfoLoggerTool(LOG, DEFAULT_NAME, null, null, 0, 200);
  }

  public static SystemInfoLoggerTool newInstance(Log logger, String name,
      String className, String methodName, int delay, int period) {
    return new SystemInfoLoggerTool((logger != null ? logger : LOG),
        (name != null ? name : DEFAULT_NAME), className, methodName, delay,
        period);
  }

  /**
   * Writes one line per thread whose CPU time grew between the snapshots and marks the calling
   * thread with '*', e.g. "   *"worker-1" 0.25s". Threads missing from either snapshot, or with no
   * growth, are left out.
   */
  static void appendCpuTimes(StringBuilder builder, ThreadInfo[] threadInfos,
      long currentId, Info oldInfo, Info newInfo) {
    long id;
    long dif;

    for (ThreadInfo threadInfo : threadInfos) {
      if (threadInfo == null) {
        continue;
      }
      id = threadInfo.getThreadId();
      dif = find(oldInfo.cpuTimes, newInfo.cpuTimes, id);
      if (dif > 0) {
        builder.append('\u0020');
        builder.append('\u0020');
        builder.append('\u0020');

        if (id == currentId) {
          builder.append('*');
        } else {
          builder.append('\u0020');
        }

        builder.append('"');
        builder.append(threadInfo.getThreadName());
        builder.append('"');
        builder.append('\u0020');
        synchronized (FORMATER) {
          builder.append(FORMATER.format(dif / FACTOR));
        }
        builder.append("s\n");
      }
    }
  }

  /**
   * Elapsed wall time and elapsed process CPU time are printed in seconds. run shows 0s when
   * getProcessTime could read neither value.
   */
  static void appendHeader(StringBuilder builder, String name, Info oldInfo,
      Info newInfo) {
    builder.append("request: ").append(oldInfo.text);
    builder.append(", context: ").append(name);
    synchronized (FORMATER) {
      builder.append(", time: ").append(
          FORMATER.format((newInfo.time - oldInfo.time) / FACTOR)).append("s");
      builder.append(", run: ").append(
          FORMATER.format((newInfo.process - oldInfo.process) / FACTOR)).append(
          's');
    }
    builder.append('\n');
  }

  /**
   * Prints depth-first, children before later siblings. The prefix has one character per depth
   * level, with '+' at every fourth position, so depth 5 reads "+---+". Depth 0 is the per-thread
   * root and prints as <root>.
   */
  static void appendNodes(StringBuilder builder, Node node, int padding) {
    if (node != null) {
      for (int i = 0; i < padding; i++) {
        if (i % 4 == 0) {
          builder.append('+');
        } else {
          builder.append('-');
        }
      }

      builder.append('[').append(node.count).append(']');
      if (padding == 0) {
        builder.append("<root>");
      } else {
        builder.append(node.element.toString());
        if (node.state != null) {
          builder.append(':').append('\u0020').append(node.state);
        }
      }
      builder.append('\n');

      appendNodes(builder, node.child, padding + 1);
      appendNodes(builder, node.sibling, padding);
    }
  }

  /**
   * Searches each snapshot linearly for the id and returns end minus start CPU time. It returns 0
   * when either snapshot lacks the thread, e.g. a thread started after the first snapshot.
   */
  static long find(IdTime[] start, IdTime[] end, long id) {
    int x = 0;
    int y = 0;

    while (x < start.length && id != start[x].id) {
      x++;
    }

    while (y < end.length && id != end[y].id) {
      y++;
    }

    if (x < start.length && y < end.length) {
      return end[y].time - start[x].time;
    }

    return 0;
  }

  /**
   * Frames are walked from the last array entry, the outermost call, inward, so the tree grows
   * from the thread's entry point toward the running frame.
   */
  static void updateNodes(ThreadInfo threadInfo, Node parent) {
    StackTraceElement[] stackTrace = threadInfo.getStackTrace();
    Node child;

    int i = stackTrace.length - 1;
    // With a root filter, the frames outside the outermost frame matching the filter's class and
    // method are dropped, and that frame becomes the first level under the root. A sample with no
    // such frame is ignored, and the root count stays unchanged.
    if (parent.element != null) {
      while (i >= 0
          && (!stackTrace[i].getClassName().equals(
              parent.element.getClassName()) || !stackTrace[i].getMethodName()
              .equals(parent.element.getMethodName()))) {
        i--;
      }
    }

    if (i < 0) {
      return;
    }

    parent.count++;

    // Each frame matches an existing child by StackTraceElement equality, which includes the line
    // number, and raises its count; otherwise it is appended as the last sibling with count 1.
    // Samples main>run>a and main>run>b share main and run at count 2 and split at a and b.
    for (; i >= 0; i--) {
      StackTraceElement t = stackTrace[i];
      if (parent.child != null) {
        child = parent.child;
        while (true) {
          if (t.equals(child.element)) {
            parent = child;
            parent.count++;
            break;
          } else if (child.sibling == null) {
            child.sibling = new Node(t);
            parent = child.sibling;
            break;
          }
          child = child.sibling;
        }
      } else {
        parent.child = new Node(t);
        parent = parent.child;
      }
    }

    // The leaf records the thread state, extended with the lock owner's name when another thread
    // owns the lock it waits on, e.g. BLOCKED-worker-2.
    String state = threadInfo.getThreadState().toString();
    if (threadInfo.getLockOwnerName() != null) {
      state = state.concat("-").concat(threadInfo.getLockOwnerName());
    }

    // The first state seen for a leaf is kept; a different later state is only logged.
    if (parent.state == null || parent.state.equals(state)) {
      parent.state = state;
    } else {
      LOG.error(String.format("Multiple state for stack trace element %s.",
          parent.element.toString()));
    }
  }

  private Thread _thread = null;

  private final Object _lock = new Object();
  /**
   * Maps a thread id to that thread's call-tree root. start fills it, the sampler reads it and
   * stop empties it, all under _lock.
   */
  private final Map<Long, Node> _map = new HashMap<Long, Node>(0);
  private final Log _logger;
  /**
   * Set by close. It makes the sampler exit and makes ensure refuse new work.
   */
  private boolean _done = false;
  private final long _delay;
  private final long _period;
  private final String _name;
  private final String _className;
  private final String _methodName;
  private final ThreadLocal<Info> _info = new ThreadLocal<Info>();

  private SystemInfoLoggerTool(Log logger, String name, String className,
      String methodName, int delay, int period) {
    // The delay arrives in milliseconds and is kept in nanoseconds for comparison with
    // System.nanoTime differences, so 50 becomes 50,000,000. The period stays in milliseconds for
    // Object.wait.
    _delay = (long) delay * 1000000;
    _period = period;
    _logger = logger;
    _name = name;
    _className = className;
    _methodName = methodName;
  }

  /**
   * Marks the tool closed and wakes the sampler, which then leaves its wait and returns. Later
   * start and stop calls return early.
   */
  @Override
  public void close() throws IOException {
    synchronized (_lock) {
      _done = true;
      _thread = null;
      _lock.notify();
    }
  }

  /**
   * When the calling thread is already registered, its existing tree is kept and an error is
   * logged, but the new snapshot still replaces the old one. The snapshot is taken after the lock
   * is released, and exceptions are logged rather than thrown.
   */
  public void start(String text) {
    try {
      if (check()) {
        return;
      }

      synchronized (_lock) {
        if (ensure()) {
          return;
        }

        // The root starts at count 0. A class name gives it a filter frame (no file, line -1),
        // which updateNodes matches by class and method only.
        if (_map.putIfAbsent(Thread.currentThread().getId(), new Node(
            _className == null ? null : new StackTraceElement(_className, _methodName, null, -1), 0)) != null) {
          LOG.error(String.format("Ignoring start %s, with context %s.", text,
              _name));
        }
      }

      Info info = snapshot();
      info.text = text;

      _info.set(info);

    } catch (Exception e) {
      LOG.error(String.format("Exception on start %s.", _name), e);
    }
  }

  /**
   * Clears the thread-local snapshot first, then snapshots again and takes the thread's tree out
   * of the map, which ends its sampling. It logs only when elapsed wall time reaches the delay.
   */
  public void stop() {
    try {
      Info oldInfo = _info.get();
      _info.set(null);

      if (check()) {
        return;
      }

      Info newInfo = snapshot();
      Node node = null;

      synchronized (_lock) {
        if (ensure()) {
          return;
        }

        node = _map.remove(Thread.currentThread().getId());
      }

      // Uses the Info stored by start on this thread; both times are in nanoseconds.
      if (newInfo.time - oldInfo.time >= _delay) {
        _logger.debug(systemInfoToString(oldInfo, newInfo, node, _name));
      }

    } catch (Exception e) {
      LOG.error(String.format("Exception on stop %s.", _name), e);
    }
  }

  /**
   * Internal method used for performance reasons.
   * 
   * <ul>
   * <strong>true</strong>
   * <li>when logger debug level disabled</li>
   * <li>when not started</li>
   * </ul>
   * <ul>
   * <strong>false</strong>
   * <li>when logger debug level enabled</li>
   * <li>when thread created and is running</li>
   * </ul>
   */
  private boolean check() {
    // Lock-free fast exit, taken only when debug is off and no sampler exists. Every other case
    // goes on to ensure, which decides under the lock.
    return !_logger.isDebugEnabled() && _thread == null;
  }

  /**
   * Ensure a thread has been created when logger debug level enabled and closed
   * otherwise.
   * 
   * <ul>
   * <strong>true</strong>
   * <li>when logger debug level disabled</li>
   * <li>when closed</li>
   * </ul>
   * <ul>
   * <strong>false</strong>
   * <li>when logger debug level enabled and not closed</li>
   * </ul>
   * 
   * This method will create and start a thread.
   */
  private boolean ensure() {
    // Must run while holding _lock, since it calls notify on it. When closed or when debug is off,
    // it drops the sampler, clears every registered tree and wakes the sampler so it exits;
    // otherwise it starts the sampler once.
    boolean result = _done || !_logger.isDebugEnabled();

    if (result) {
      if (_thread != null) {
        _thread = null;
        _map.clear();
        _lock.notify();
      }
    } else if (_thread == null) {
      ThreadMXBean bean = ManagementFactory.getThreadMXBean();
      // Per-thread CPU measurement is turned on when supported, since snapshot reads it for every
      // thread.
      if (bean.isThreadCpuTimeSupported() && !bean.isThreadCpuTimeEnabled()) {
        bean.setThreadCpuTimeEnabled(true);
      }
      _thread = new Thread(THREAD_NAME.concat(_name)) {

        @Override
        public void run() {
          execute();
        }
      };

      _thread.start();
    }

    return result;
  }

  /**
   * Each round collects the registered ids under the lock, reads their stacks outside it, then
   * retakes the lock to merge each stack into its thread's tree and waits one period or until
   * notified. It returns when closed or when debug is off, and a sample taken just before that is
   * not merged.
   */
  private void execute() {
    try {
      Node node;
      long[] ids = null;
      ThreadInfo[] threadInfos = null;

      outer: while (true) {
        if (ids != null) {
          ThreadMXBean bean = ManagementFactory.getThreadMXBean();
          // Integer.MAX_VALUE asks for complete stacks. Outside the lock, slow stack collection
          // doesn't hold up start and stop.
          threadInfos = bean.getThreadInfo(ids, Integer.MAX_VALUE);
        }

        synchronized (_lock) {
          while (!_done && _logger.isDebugEnabled()) {
            // Copies the registered ids; a thread registered later waits for the next round.
            if (ids == null && !_map.isEmpty()) {
              ids = new long[_map.keySet().size()];
              int i = 0;

              for (long l : _map.keySet()) {
                ids[i++] = l;
              }
              // take the thread samples outside the lock
              continue outer;
            }

            if (ids != null && threadInfos != null) {
              for (ThreadInfo ti : threadInfos) {
                // A thread removed by stop while its stack was read is skipped, as is a null entry
                // for a thread that has ended.
                node = ti == null ? null : _map.get(ti.getThreadId());
                if (node != null) {
                  updateNodes(ti, node);
                }
              }
            }

            ids = null;
            threadInfos = null;
            // wait releases the lock so start and stop can proceed; close and ensure notify to end
            // the wait early.
            _lock.wait(_period);
          }
          return;
        }
      }
    } catch (Exception e) {
      LOG.error(String.format("Exception on execute %s.", _name), e);
    }
  }

  /**
   * Uses reflection because getProcessCpuTime isn't on the standard OperatingSystemMXBean
   * interface. setAccessible lets the call work when the runtime class isn't public, and any
   * failure yields 0.
   */
  private long getProcessTime() {
    try {
      OperatingSystemMXBean bean = ManagementFactory
          .getOperatingSystemMXBean();

      Method method = bean.getClass().getMethod("getProcessCpuTime");
      method.setAccessible(true);

      return (Long) method.invoke(bean);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Reads all live threads at once so find can later match each one by id. A thread whose CPU time
   * can't be read gets the bean's -1.
   */
  private Info snapshot() {
    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    long[] ids = bean.getAllThreadIds();

    Info info = new Info();
    info.time = System.nanoTime();
    info.process = getProcessTime();
    info.cpuTimes = new IdTime[ids.length];
    int c = 0;

    for (long l : ids) {
      IdTime p = new IdTime();
      p.id = l;
      p.time = bean.getThreadCpuTime(l);
      info.cpuTimes[c++] = p;
    }
    return info;
  }

  /**
   * Thread names come from the threads alive now. A null node, left when start did not register
   * the thread, adds no tree.
   */
  private String systemInfoToString(Info oldInfo, Info newInfo, Node node,
      String name) {
    StringBuilder builder = new StringBuilder(128);
    long current = Thread.currentThread().getId();

    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    ThreadInfo[] threadInfos = bean.getThreadInfo(bean.getAllThreadIds());

    appendHeader(builder, name, oldInfo, newInfo);
    appendCpuTimes(builder, threadInfos, current, oldInfo, newInfo);
    appendNodes(builder, node, 0);

    return builder.toString();
  }

  /**
   * Gives package-level access to the sampler thread, which is null before first use and after
   * close.
   */
  Thread thread() {
    return _thread;
  }
}
