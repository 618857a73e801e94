package org.brarimex.tm3.importer.executor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.brarimex.tm3.importer.commandprocesor.ICommandProcessor;
import org.brarimex.tm3.importer.executor.CommandHolder.HolderStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple parallel executor utility that implements the producer-consumer pattern
 * Based on the concept that items of type T can be processed independent of one another
 * this is a data parallel algorithm.  The status variable is immediately available to all
 * threads.
 *
 * @param <T> the generic type
 */
public class ParallelExecutor<T> 
{
    /** The Constant LOG. */
    private static final Logger LOG = LoggerFactory.getLogger(ParallelExecutor.class);
    
    /** The default buffer limit. */
    private static final int DEFAULT_LIMIT = 5000;

    /**  The safeguard time for waiting on signals.  This is redundant in most cases 
     * but makes code more robust to programming errors. */
    private static final int SAFEGUARD_TIME = 5000;
    
    /** The async flag. */
    private final boolean _async;

    /** The buffer. */
    private final Queue<T> _buffer;
    
    /** The consumer count. */
    private final AtomicInteger _consumerSize = new AtomicInteger(0);

    /** The failed flag. */
    private final AtomicBoolean _failed = new AtomicBoolean(false);

    /** The interrupted flag. */
    private final AtomicBoolean _interrupted = new AtomicBoolean(false);

    /**
     * The latch to wait for threads to terminate.
     */
    private final CountDownLatch _latch;
    
    /** The lock. */
    private final Lock _lock = new ReentrantLock();

    /**
     * Condition used to notify waiting threads of state changes.
     */
    private final Condition _blockCondition = _lock.newCondition();
    
    /** The thread pool. */
    private final List<Thread> _pool;
    
    /** The producer count. */
    private final AtomicInteger _producerSize = new AtomicInteger(0);
    
    /** The final status, null while the executor is still running. */
    private volatile HolderStatus _status = null;
    
    /**
     * Convenience constructor for simple use cases
     * 
     * @param producer the producer
     * @param consumer the consumer of the elements produced by the producer
     */
    public ParallelExecutor(ICommandProcessor<T> producer, ICommandProcessor<T> consumer)
    {
        // Single producer, single consumer, a buffer of 5000 and a blocking execute.
        this(Arrays.asList(producer), Arrays.asList(consumer), DEFAULT_LIMIT, false);
    }

    /**
     * Parallel executor.
     *
     * @param producers the producers
     * @param consumers the consumers
     * @param limit the limit
     * @param async the async
     */
    public ParallelExecutor(List<ICommandProcessor<T>> producers, List<ICommandProcessor<T>> consumers, int limit, boolean async)
    {   
        _async = async;
        // limit must be at least 1; ArrayBlockingQueue rejects smaller capacities with
        // IllegalArgumentException.
        _buffer = new ArrayBlockingQueue<T>(limit);
        _pool = new ArrayList<Thread>(consumers.size() + producers.size());
        
        // Counters start at the list sizes and drop by one as each thread finishes its side. With
        // an empty list, that side counts as finished from the start.
        _producerSize.set(producers.size());
        _consumerSize.set(consumers.size());
                
        for (int i = 0; i < producers.size(); i++)
        {            
            final ICommandProcessor<T> p = producers.get(i);
            
            // Producer and consumer indices both start at 0, so their names differ only by the
            // role label.
            _pool.add(new Thread(getThreadName(i, true)) {
                @Override
                public void run()
                {
                    produce(p);
                }
            });
        }
        
        for (int i = 0; i < consumers.size(); i++)
        {
            final ICommandProcessor<T> c = consumers.get(i);

            _pool.add(new Thread(getThreadName(i, false)) {
                @Override
                public void run()
                {
                    consume(c);
                }
            });
        }        
        
        // One count per thread, released in the finally block of waitForEnd. With no producers and
        // no consumers the latch starts at zero and _status stays null.
        _latch = new CountDownLatch(_pool.size());
    }

    /**
     * Cosnumers finished.
     *
     * @return true, if successful
     */
    public boolean cosnumersFinished()
    {
        return _consumerSize.get() < 1;
    }

    /**
     * Execute.
     */
    public void execute()
    {
        // A thread can be started only once, so a second call throws IllegalThreadStateException.
        for (Thread t : _pool)
        {
            t.start();
        }

        // Synchronous mode blocks here. In async mode the caller must use join, which does nothing
        // otherwise.
        if (!_async)
        {
            try
            {
                // wait for all threads to end
                _latch.await();
            }
            catch (InterruptedException e)
            {
                // After an interrupt this returns without waiting further; the threads keep
                // running until they notice the signal.
                warn(Messages.getString("ParallelExecutor.3")); //$NON-NLS-1$
                interruptSignal();
            }
        }
    }

    /**
     * Failed.
     *
     * @return true, if successful
     */
    public boolean failed()
    {
        return _failed.get();
    }

    /**
     * Interrupts this executor, by emitting an interrupt signal.
     *
     */
    public void interrupt()
    {
        interruptSignal();
    }

    /**
     * Interrupted.
     *
     * @return true, if successful
     */
    public boolean interrupted()
    {
        return _interrupted.get();
    }

    /**
     * Join.
     */
    public void join()
    {
        if (_async)
        {
            try
            {
                _latch.await();
            }
            catch (InterruptedException e)
            {
                warn(Messages.getString("ParallelExecutor.4")); //$NON-NLS-1$
                interruptSignal();
            }
        }
    }

    /**
     * Producer check
     *
     * @return true, if successful
     */
    public boolean producersFinished()
    {
        return _producerSize.get() < 1;
    }

    /**
     * Responsible to poll the buffer and invoke the consumer with the item. If
     * there are no more objects in the buffer and all producers have finished the
     * thread will finish.
     *
     * @param consumer the consumer
     */
    private void consume(ICommandProcessor<T> consumer)
    {
        try
        {
            // One holder is reused across items. A status the consumer sets (for example FAIL when
            // an update fails) is read by handlePoll on the next pass and stops this thread.
            CommandHolder<T> holder = new CommandHolder<T>();
            do
            {
                if (Thread.interrupted())
                {
                    warn(Messages.getString("ParallelExecutor.5")); //$NON-NLS-1$
                    interruptSignal();
                    return;
                }
    
                T payload = handlePoll(holder.getStatus());            
    
                if (payload == null)
                {
                    return;
                }
    
                // Reset to OK before each item so that only a status set during this call stops
                // the loop.
                holder.setStatus(HolderStatus.OK);
                holder.setPayload(payload);
                consumer.process(holder);
            }
            while (true);
        }
        catch (Exception e)
        {
            error(e, Messages.getString("ParallelExecutor.6")); //$NON-NLS-1$
            failSignal();
        }
        finally
        {
            // Always runs. This is the only place a processor receives FINISH, INTERRUPT or FAIL
            // as the incoming status.
            waitForEnd(consumer);
        }
    }

    /**
     * Notify ending consumer changes the state so any remaining
     * threads can terminate.
     */
    private void consumerFinishedSignal()
    {
        // Only the thread that brings the count to zero takes the lock. FINISH needs both sides
        // done and no earlier status, because the first final status wins.
        if (_consumerSize.decrementAndGet() == 0)
        {
            _lock.lock();
            try
            {
                if (producersFinished() && _status == null)
                {
                    info(Messages.getString("ParallelExecutor.7")); //$NON-NLS-1$
                    _status = HolderStatus.FINISH;
                }
                
                // Wakes producers blocked on a full buffer, so offer sees that no consumers remain
                // and stops.
                _blockCondition.signalAll();
            }
            finally
            {                
                _lock.unlock();
            }
        }
    }
    

    /**
     * Error. Log an error message.
     *
     * @param t the t
     * @param format the format
     * @param args the args
     */
    private static void error(Throwable t, String format, Object... args)
    {
        if (LOG.isErrorEnabled())
        {
            // The message text is used as a format pattern, so a literal % in it must be written
            // %%.
            LOG.error(String.format(format, args), t);
        }
    }

    /**
     * Fail signal emits the failure state and notifies any
     * blocking threads, contextual information needs to be handled
     * by the processor implementing the operation.
     */
    private void failSignal()
    {
        // Fast path without the lock. The check is repeated under the lock so that only one caller
        // logs and sets the state.
        if(_failed.get())
        {
            return;
        }
        
        _lock.lock();
        try
        {
            if(_failed.get())
            {
                return;
            }
            
            // Only the first final status is kept. A failure after an interrupt or finish sets
            // _failed but leaves _status unchanged, so failed() can be true while the final status
            // is not FAIL.
            if (_status == null)
            {
                info(Messages.getString("ParallelExecutor.8")); //$NON-NLS-1$
                _status = HolderStatus.FAIL;
            }
            
            _failed.set(true);
            
            _blockCondition.signalAll();
        }
        finally
        {
            _lock.unlock();
        }
    }

    /**
     * Gets the thread name.
     *
     * @param i the id of the thread
     * @param isProducer label the thread as producer
     * @return an unique thread identifier
     */
    private static String getThreadName(int i, boolean isProducer)
    {
        StringBuilder builder = new StringBuilder(64);
        builder.append(Messages.getString("ParallelExecutor.0")); //$NON-NLS-1$
        builder.append(isProducer?
                Messages.getString("ParallelExecutor.1") : Messages.getString("ParallelExecutor.2")); //$NON-NLS-1$ //$NON-NLS-2$
        builder.append(i);
        return builder.toString();
    }
    
    /**
     * Handles the return of an offer, in general this is a bit
     * of boilerplate code.  The value returned always represents the
     * state of the executor.  If false is returned the producer stops.
     *
     * @param status the status
     * @param payload the payload
     * @return the possible conditions returned are
     * continue when true, stop when false.
     */
    private boolean handleOffer(HolderStatus status, T payload)
    {
        // A null status throws NullPointerException here, which produce catches and turns into a
        // failure.
        switch(status)
        {
            case OK:
                // An OK status with a null payload is ignored by offer, and the producer is called
                // again.
                return offer(payload);
                
            // A payload set together with FINISH is dropped, not offered.
            case FINISH:
                producerFinishedSignal();
                return false;
            
            case INTERRUPT:
                interruptSignal();
                return false;
                
            case FAIL:
            default:
                failSignal();
                return false;
        }
    }

    /**
     * Handles the return of a poll, in general this is a bit
     * of boilerplate code.
     *
     * @param status the status
     * @return the polled payload, or null when the consumer must stop.
     */
    private T handlePoll(HolderStatus status)
    {                                
        // A null status throws NullPointerException here, which consume catches and turns into a
        // failure.
        switch(status)
        {
            case OK:
                return poll();
                
            case FINISH:
                consumerFinishedSignal();
                return null;
            
            case INTERRUPT:
                interruptSignal();
                return null;
        
            case FAIL:
            default:                    
                failSignal();
                return null;
        }        
    }

    /**
     * Info.
     *
     * @param format the format
     * @param args the args
     */
    private static void info(String format, Object... args)
    {
        if (LOG.isInfoEnabled())
        {
            LOG.info(String.format(format, args));
        }
    }
    
    /**
     * Interrupt signal emits the interrupt state and notifies any
     * blocking threads, contextual information needs to be handled
     * by the processor implementing the operation.
     */
    private void interruptSignal()
    {
        // Same double-checked pattern as failSignal. An interrupt after another final status only
        // sets _interrupted.
        if(_interrupted.get())
        {
            return;
        }
        
        _lock.lock();
        try
        {
            if(_interrupted.get())
            {
                return;
            }
            
            if (_status == null)
            {
                info(Messages.getString("ParallelExecutor.9")); //$NON-NLS-1$
                _status = HolderStatus.INTERRUPT;
            }
            
            _interrupted.set(true);
            
            _blockCondition.signalAll();
        }
        finally
        {
            _lock.unlock();
        }
    }

    /**
     * Offer until:
     * a) the object is in the buffer
     * b) interrupt() was called
     * c) all consumers have finished or this operation has failed.
     *
     * @param payload the payload
     * @return true if the buffer is open can be used to terminate threads
     */
    private boolean offer(T payload)
    {
        // ignore null offer
        if (payload == null)
        {
            // Returning true keeps the producer running, so a producer can skip a round by leaving
            // the payload null.
            return true;
        }
        
        _lock.lock();
        try
        {
            while (true)
            {
                // Checked before each attempt, including after every wake-up, so a blocked
                // producer stops once nothing can consume.
                if (interrupted() || failed() || cosnumersFinished())
                {
                    // declare this producer as done
                    // (no one will consume any more results)
                    producerFinishedSignal();
                    // This is the producer's only decrement; produce exits on the false return
                    // without calling it again.
                    return false;
                }
                
                if (_buffer.offer(payload))
                {
                    // One Condition serves producers, consumers and waitForEnd, so signalAll is
                    // needed to reach a waiting consumer.
                    _blockCondition.signalAll();
                    return true;
                }
                
                // The 5000 ms timeout limits how long a missed signal can stall this loop.
                try
                {
                    //periodically recheck the offer state so termination is handled
                    _blockCondition.await(SAFEGUARD_TIME, TimeUnit.MILLISECONDS); 
                }
                catch (InterruptedException e)
                {
                    warn(Messages.getString("ParallelExecutor.10")); //$NON-NLS-1$
                    // The interrupt signal makes the next loop check return false.
                    interruptSignal();
                }
            }
        }
        finally 
        {
            _lock.unlock();
        }
    }

    /**
     * Ends when:
     * a) the object is available
     * b) interrupt() was called or the operation has failed
     * c) all producer have finished.
     *
     * @return the t
     */
    private T poll()
    {
        _lock.lock();
        try
        {
            // On interrupt or failure the loop ends with null without decrementing the consumer
            // count, and items still buffered are never consumed.
            while (!interrupted() && !failed())
            {
                // The buffer is drained before producersFinished is checked, so items offered
                // before the last producer ended are still delivered.
                T payload = _buffer.poll();
                if (payload != null)
                {
                    // Frees a slot for producers blocked in offer.
                    _blockCondition.signalAll();
                    return payload;
                }
                
                if(producersFinished())
                {
                    // The consumer count drops here; handlePoll is not reached again, since
                    // consume returns on null.
                    consumerFinishedSignal();
                    return null;
                }
                
                try
                {                
                    // wait with a timeout so a finished or interrupted
                    // state is noticed periodically
                    _blockCondition.await(SAFEGUARD_TIME, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e)
                {
                    warn(Messages.getString("ParallelExecutor.11")); //$NON-NLS-1$
                    interruptSignal();
                }
            }
        }
        finally
        {
            _lock.unlock();
        }
        
        return null;
    }

    /**
     * Repeatedly invokes the producer and offers its payload to the
     * buffer until the producer or the executor signals to stop.
     *
     * @param producer the producer
     */
    private void produce(ICommandProcessor<T> producer)
    {
        try
        {
            CommandHolder<T> holder = new CommandHolder<T>();            
            boolean continueProduction = true;
            
            do
            {
                // Thread.interrupted clears the flag, so the thread interrupt is turned into the
                // executor-wide INTERRUPT state instead.
                if (Thread.interrupted())
                {
                    warn(Messages.getString("ParallelExecutor.12")); //$NON-NLS-1$
                    interruptSignal();
                    return;
                }
        
                if (!continueProduction)
                {
                    return;
                }
                
                holder.setStatus(HolderStatus.OK);
                // The payload is cleared each round so a producer that sets none offers nothing
                // instead of repeating the previous item.
                holder.setPayload(null);
                producer.process(holder);
                continueProduction = handleOffer(holder.getStatus(), holder.getPayload());
                
            }
            while (true);
        }
        catch (Exception e)
        {
            error(e, Messages.getString("ParallelExecutor.13")); //$NON-NLS-1$
            failSignal();
        }        
        finally
        {
            waitForEnd(producer);
        }
    }

    /**
     * Notify ending producer. Changes the state so any remaining
     * consumers can terminate.
     */
    private void producerFinishedSignal()
    {
        // Mirror of consumerFinishedSignal. FINISH is set here only if every consumer has already
        // finished.
        if (_producerSize.decrementAndGet() == 0)
        {
            _lock.lock();
            try
            {
                if (cosnumersFinished() && _status == null)
                {
                    info(Messages.getString("ParallelExecutor.14")); //$NON-NLS-1$
                    _status = HolderStatus.FINISH;
                }
                
                _blockCondition.signalAll();
            }
            finally
            {                
                _lock.unlock();
            }
        }
    }

    /**
     * Waits until the executor has a final status, then passes that
     * status to the processor and counts down the latch.
     *
     * @param processor the processor
     */
    private void waitForEnd(ICommandProcessor<T> processor)
    {
        try
        {
            _lock.lock();
            try
            {
                // For FINISH this holds every thread until both counts reach zero. FAIL or
                // INTERRUPT release them at once, while other threads may still be running their
                // processors.
                while (_status == null)
                {
                    try
                    {
                        //periodically recheck the status
                        _blockCondition.await(SAFEGUARD_TIME, TimeUnit.MILLISECONDS);
                    }                
                    catch (InterruptedException e)
                    {
                        warn(Messages.getString("ParallelExecutor.15")); //$NON-NLS-1$
                        interruptSignal();
                    }
                }
            }
            finally 
            {
                _lock.unlock();
            }
    
            // A fresh holder carries the final status; any status the processor sets on it is
            // ignored.
            CommandHolder<T> holder = new CommandHolder<T>();
            // _status is read outside the lock; it is volatile and never changes once set.
            holder.setStatus(_status);            
            processor.process(holder);
        }
        catch (Exception e)
        {
            error(e, Messages.getString("ParallelExecutor.16")); //$NON-NLS-1$
            // A failure in the final callback sets _failed, but the final status already chosen
            // stays.
            failSignal();
        }
        finally
        {
            info(Messages.getString("ParallelExecutor.17")); //$NON-NLS-1$
            // Counted down even after an exception, so execute and join cannot hang on a throwing
            // processor.
            _latch.countDown();
        }
    }
    
    /**
     * Warn.
     *
     * @param format the format
     * @param args the args
     */
    private static void warn(String format, Object... args)
    {
        if (LOG.isWarnEnabled())
        {
            LOG.warn(String.format(format, args));
        }
    }
}
