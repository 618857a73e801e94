/*
 * A boolean flag guarded by the object's monitor that threads can block on. signal sets it and
 * wakes one waiter or all waiters, and reset clears it. In auto-reset mode a completed wait clears
 * it again, so the next waiter blocks.
 */
package org.brarimex.tm3.gltm.remotetm;

public class ConditionalEvent {

  private boolean m_state;
  private boolean m_autoReset;

  public ConditionalEvent(boolean initialState) {
    m_state = initialState;
  }

  public ConditionalEvent(boolean initialState, boolean autoReset) {
    m_state = initialState;
    m_autoReset = autoReset;
  }

  public boolean isSignalled() {
    synchronized (this) {
      return m_state;
    }
  }

  public void signal() {
    synchronized (this) {
      m_state = true;
      notify();
    }
  }

  public void signalAll() {
    synchronized (this) {
      m_state = true;
      notifyAll();
    }
  }

  public void reset() {
    synchronized (this) {
      m_state = false;
    }
  }

  public void waitForSignal() throws InterruptedException {
    synchronized (this) {
      while (!m_state) {
        wait();
      }
      if (m_autoReset) {
        m_state = false;
      }
    }
  }

  public boolean waitForSignal(long timeout) throws InterruptedException {
    boolean result;
    synchronized (this) {
      if (m_state == false) {
        // Waits only once, so a spurious wakeup, or a signal taken by another auto-reset waiter,
        // returns false.
        wait(timeout);
      }
      result = m_state;
      if (m_state && m_autoReset) {
        m_state = false;
      }
    }
    return result;
  }

}
