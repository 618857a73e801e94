package org.brarimex.tm3.tmx.importexport.util;

import java.util.ArrayDeque;

/**
 * A bounded queue between one producer thread and one consumer thread. put blocks while the queue
 * is full, get while it is empty. producerDone lets get return null once the queue is drained;
 * consumerDone drops what is queued and makes every later put return true, so the producer can
 * stop. Used results can be handed back with fireResult and taken again with hireResult.
 */
public class ReaderResultQueue
{
    private final int m_capacity;
    private final ArrayDeque<ReaderResult> m_queue = new ArrayDeque<ReaderResult>();
    private final ArrayDeque<ReaderResult> m_pool = new ArrayDeque<ReaderResult>();
    private boolean m_producerDone;
    private boolean m_consumerDone;

    public ReaderResultQueue(int p_capacity)
    {
        m_capacity = p_capacity;
    }

    /**
     * Queues the result, waiting while the queue is full. Returns true when the consumer has gone
     * (or the thread was interrupted) and the result was dropped.
     */
    public synchronized boolean put(ReaderResult p_result)
    {
        try
        {
            while (!m_consumerDone && m_queue.size() >= m_capacity)
                wait();
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return true;
        }
        if (m_consumerDone)
            return true;
        m_queue.add(p_result);
        notifyAll();
        return false;
    }

    /**
     * The next result, waiting while the queue is empty; null once the producer is done and all is
     * read, or when the consumer is done.
     */
    public synchronized ReaderResult get()
    {
        try
        {
            while (m_queue.isEmpty() && !m_producerDone && !m_consumerDone)
                wait();
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return null;
        }
        if (m_consumerDone || m_queue.isEmpty())
            return null;
        ReaderResult result = m_queue.poll();
        notifyAll();
        return result;
    }

    public synchronized void producerDone()
    {
        m_producerDone = true;
        notifyAll();
    }

    public synchronized void consumerDone()
    {
        m_consumerDone = true;
        m_queue.clear();
        notifyAll();
    }

    /** A cleared result to fill and put. */
    public synchronized ReaderResult hireResult()
    {
        ReaderResult result = m_pool.poll();
        return result != null ? result : new ReaderResult();
    }

    /** Gives back a result that has been read, for hireResult to use again. */
    public synchronized void fireResult(ReaderResult p_result)
    {
        p_result.reset();
        if (m_pool.size() < m_capacity)
            m_pool.add(p_result);
    }
}
