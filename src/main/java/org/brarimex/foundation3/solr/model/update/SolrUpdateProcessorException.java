/*
 * IOException that records a collection name, a timestamp and a count next to the underlying
 * cause. getMessage builds its text on each call from these fields and from the cause's class and
 * message, formatting the timestamp through one shared date formatter under a lock. Equality and
 * hash code use only the collection name, count and timestamp, never the cause. Two exceptions
 * with different causes but the same three values therefore compare equal.
 */
package org.brarimex.foundation3.solr.model.update;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@Deprecated
public class SolrUpdateProcessorException extends IOException {

    /**
     * SimpleDateFormat keeps mutable state, so every use of this shared instance is synchronized
     * on it; it formats in the JVM's default time zone.
     */
    private static final DateFormat DATE_FORAMT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private static final long serialVersionUID = -5473924168667116979L;

    private long _count;

    private String _collectionName;

    /**
     * Milliseconds since the epoch, as handed to java.util.Date in getMessage.
     */
    private long _timestamp;

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public SolrUpdateProcessorException(String collectionName, long timestamp, long count, Exception ex) {
        super(ex);

        _collectionName = collectionName;
        _timestamp = timestamp;
        _count = count;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SolrUpdateProcessorException other = (SolrUpdateProcessorException) obj;
        if (_collectionName == null) {
            if (other._collectionName != null) {
                return false;
            }
        } else if (!_collectionName.equals(other._collectionName)) {
            return false;
        }
        if (_count != other._count) {
            return false;
        }
        if (_timestamp != other._timestamp) {
            return false;
        }
        return true;
    }

    public String getCollectionName() {
        return _collectionName;
    }

    public long getCount() {
        return _count;
    }

    @Override
    public String getMessage() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getName()).append(":");

        Date date = new Date(getTimestamp());
        String formattedDate;
        synchronized (DATE_FORAMT) {
            formattedDate = DATE_FORAMT.format(date);
        }
        builder.append("date=").append(formattedDate).append(", ");
        builder.append("count=").append(getCount()).append(", ");
        builder.append("name=").append(getCollectionName()).append(", ");
        // The cause must be non-null here, because both its class and its message are read.
        builder.append("reason=").append(getCause().getClass().getName()).append(":").append(getCause().getMessage());

        return builder.toString();
    }

    public long getTimestamp() {
        return _timestamp;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_collectionName == null) ? 0 : _collectionName.hashCode());
        // Folds the 64-bit count into an int by XOR-ing its high and low halves, the same mixing
        // Long.hashCode uses; the timestamp is folded the same way below.
        result = prime * result + (int) (_count ^ (_count >>> 32));
        result = prime * result + (int) (_timestamp ^ (_timestamp >>> 32));
        return result;
    }

    public void setCollectionName(String collectionName) {
        _collectionName = collectionName;
    }

    public void setCount(long count) {
        _count = count;
    }

    public void setTimestamp(long timestamp) {
        _timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "SolrUpdateProcessorException [_count=" + _count + ", _collectionName=" + _collectionName + ", _timestamp="
            + _timestamp + "]";
    }

}
