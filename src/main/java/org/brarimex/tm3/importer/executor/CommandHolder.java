package org.brarimex.tm3.importer.executor;

/**
 * The Class command holder.
 *
 * @param <T> the generic type
 */
public class CommandHolder<T>
{
    public enum HolderStatus 
    {
        /**
         * Ok state
         */
        OK,
        
        /**
         * Interrupt threads immediately
         */
        INTERRUPT,
        
        /**
         * Tell threads to finish
         */
        FINISH,
        
        /**
         * The job has failed, all jobs will be notified of this failure so they 
         * have the opportunity to react correctly.
         */
        FAIL    
    }
    
    /** The Status. */
    public HolderStatus _status = HolderStatus.OK;

    /** The payload. */
    public T _payload;

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @SuppressWarnings("rawtypes")
    @Override
    public boolean equals(Object obj)
    {
        // Equality and hashCode use both payload and status, so changing the status of a holder
        // kept in a hash-based collection makes it unfindable.
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        // Exact class match, so a subclass instance never equals a CommandHolder.
        if (getClass() != obj.getClass())
        {
            return false;
        }

        CommandHolder other = (CommandHolder) obj;

        if (_payload == null)
        {
            if (other._payload != null)
            {
                return false;
            }
        }
        else if (!_payload.equals(other._payload))
        {
            return false;
        }

        if (_status != other._status)
        {
            return false;
        }

        return true;
    }

    /**
     * Gets the payload.
     *
     * @return the payload
     */
    public T getPayload()
    {
        return _payload;
    }

    /**
     * Gets the status.
     *
     * @return the status
     */
    public HolderStatus getStatus()
    {
        return _status;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Computes 31 * (31 + payloadHash) + statusHash, where a null payload or status
        // contributes 0. Enum hash codes are identity-based, so the value differs between JVM
        // runs.
        result = prime * result +
                 ((_payload == null) ? 0 : _payload.hashCode());
        result = prime * result + ((_status == null) ? 0 : _status.hashCode());
        return result;
    }

    /**
     * Sets the payload.
     *
     * @param payload the payload
     */
    public void setPayload(T payload)
    {
        _payload = payload;
    }

    /**
     * Sets the status.
     *
     * @param status the new status
     */
    public void setStatus(HolderStatus status)
    {
        _status = status;
    }
}
