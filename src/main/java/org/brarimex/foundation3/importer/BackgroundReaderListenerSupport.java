package org.brarimex.foundation3.importer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BackgroundReaderListenerSupport
{
    public static final Log _logger = LogFactory.getLog(BackgroundReaderListenerSupport.class);

    public BackgroundReaderListenerSupport ()
    {
    }

    /**
     * Tells each listener what happened.
     * 
     * @param importStatistics
     * @param readerEnum
     * @return true if a listener asked to cancel the import
     */
    public boolean notifyListeners (ImportStatistics importStatistics, BackgroundReaderListenerEnum readerEnum)
    {
        boolean cancelImort = false;
        // With no listeners registered the result is false.
        for (BackgroundReaderListener backgroundReaderListener : getListenerList())
        {
            // Short-circuit: once any listener returns true, the remaining listeners are not
            // called for this event.
            cancelImort = (cancelImort || backgroundReaderListener.handleEvent(importStatistics, readerEnum));
        }
        return cancelImort;
    }

    /**
     * Listeners are notified in registration order; the same listener added twice is kept and
     * notified twice.
     */
    private List<BackgroundReaderListener> _listenerList = new ArrayList<BackgroundReaderListener>();

    /**
     * Registers a listener to be notified of reader events.
     * 
     * @param backgroundReaderListener
     */
    public void registerListener (BackgroundReaderListener backgroundReaderListener)
    {
        getListenerList().add(backgroundReaderListener);
    }

    /**
     * Removes the listener; logs a debug message if it was not registered.
     * 
     * @param backgroundReaderListener
     */
    public void unregisterListener (BackgroundReaderListener backgroundReaderListener)
    {

        // List.remove drops only the first entry equal to the listener, so a second registration
        // of it stays.
        boolean removed = getListenerList().remove(backgroundReaderListener);
        if (!removed && _logger.isDebugEnabled())
        {
            _logger.debug(Messages.getString("BackgroundReaderListenerSupport.0")); //$NON-NLS-1$
        }
    }

    private List<BackgroundReaderListener> getListenerList ()
    {
        return _listenerList;
    }
}
