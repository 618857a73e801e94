/*
 * Carries one failed update as an IOException whose cause is the underlying error, plus a
 * collection name, a millisecond timestamp and a count. getMessage builds a readable line from
 * these fields and the cause. equals and hashCode compare only the collection, count and
 * timestamp, so two instances with different causes are still equal.
 */
package org.brarimex.tm3.httpconnector.tms.legacy;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SolrUpdateProcessorException extends IOException {

    private static final long serialVersionUID = -5473924168667116979L;
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only used inside a
     * synchronized block in getMessage.
     */
    private static final DateFormat DATE_FORAMT = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss");

    private long _count;
    private String _collectionName;
    private long _timestamp;

    public static long getSerialversionuid() {
        return SolrUpdateProcessorException.serialVersionUID;
    }

    /**
     * The cause goes to the IOException constructor and is what getMessage later reports as the
     * reason.
     */
    public SolrUpdateProcessorException(String collectionName, long timestamp,
                                        long count, Exception cause) {
        super(cause);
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
        // Example: timestamp 0, count 3, collection "main" and cause IOException("x") give the
        // class name, then "date=" with the epoch formatted in the JVM's default time zone, then
        // ", count=3, name=main, reason=java.io.IOException:x".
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
        builder.append("reason=").append(getCause().getClass().getName())
                .append(":").append(getCause().getMessage());
        return builder.toString();
    }

    public long getTimestamp() {
        return _timestamp;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same three fields as equals, folding the high and low 32 bits of each long
        // together, so equal instances hash alike.
        result = prime * result + (_collectionName == null ? 0 : _collectionName.hashCode());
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

    /**
     * Unlike getMessage, leaves out both the cause and the formatted date.
     */
    @Override
    public String toString() {
        return "SolrUpdateProcessorException [_count=" + _count
                + ", _collectionName=" + _collectionName + ", _timestamp="
                + _timestamp + "]";
    }

}
