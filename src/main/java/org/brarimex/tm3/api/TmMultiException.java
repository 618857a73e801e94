/*
 * Bundles several TmExceptions, each under a string key, into one exception. getMessage joins the
 * exception's own message with a "key: message" line for each entry and an optional footer.
 * printStackTrace prints the exception's own trace, then a header line taken from Messages, then
 * each key followed by that entry's full trace. throwRealException searches the map for an I/O,
 * update or lock failure and rethrows it. The map is held by reference and may be null, which
 * every reader checks. Attaching a cause through initCause is refused.
 */
package org.brarimex.tm3.api;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TmMultiException extends TmException {

    /**
     * Placed between each key and that entry's message in getMessage and its trace in
     * printStackTrace.
     */
    private static final String EXCEPTION_KEY_VALUE_SEAPARATOR = ": ";

    private static final String NEW_LINE = "\n";

    private static final long serialVersionUID = 1L;

    /**
     * Null when built with the message-only constructor; getMessage, printStackTrace and
     * throwRealException all handle that case.
     */
    private Map<String, TmException> _exceptions;

    private String _messageFooter;

    public TmMultiException(final String message) {
        super(message);
    }

    /**
     * Keeps the caller's map itself, so entries added to it later still show up in messages,
     * traces and the search.
     */
    public TmMultiException(final String message, final Map<String, TmException> exceptions) {
        super(message);
        _exceptions = exceptions;
    }

    public TmMultiException(final String message,
                            final Map<String, TmException> exceptions,
                            final String messageFooter) {
        this(message, exceptions);
        _messageFooter = messageFooter;
    }

    public Map<String, TmException> getExceptions() {
        return _exceptions;
    }

    @Override
    public String getLocalizedMessage() {
        // Turns a null or empty message into an empty string, so this method never returns null.
        return StringUtils.defaultIfEmpty(super.getLocalizedMessage(), "");
    }

    /**
     * Lines follow the map's iteration order. For message "Failed", one entry a mapped to an
     * exception with message "x", and footer "see log", the result is "Failed\na: x\nsee log". A
     * null own message yields an empty first line, and an empty footer adds no line.
     */
    @Override
    public String getMessage() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(StringUtils.defaultIfEmpty(super.getMessage(), ""));

        if (getExceptions() != null) {
            for (Map.Entry<String, TmException> tmException : getExceptions().entrySet()) {
                buffer.append(NEW_LINE);
                buffer.append(tmException.getKey());
                buffer.append(EXCEPTION_KEY_VALUE_SEAPARATOR);
                buffer.append(tmException.getValue().getMessage());
            }
        }

        String messageFooter = getMessageFooter();

        if (StringUtils.isNotEmpty(messageFooter)) {
            buffer.append(NEW_LINE).append(messageFooter);
        }

        return buffer.toString();
    }

    /**
     * Always throws UnsupportedOperationException, and no constructor here passes a cause to
     * super, so getCause stays null and the map is the only record of underlying failures.
     */
    @Override
    public Throwable initCause(Throwable cause) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void printStackTrace() {
        // Routes through the PrintStream overload so that the no-argument form prints the nested
        // entries too.
        printStackTrace(System.err);
    }

    @Override
    public void printStackTrace(final PrintStream s) {
        super.printStackTrace(s);

        // Header line between the aggregate's own trace and the nested traces, read from the
        // message bundle under this key.
        s.println(Messages.getString("TmMultiException.0")); //$NON-NLS-1$

        if (getExceptions() != null) {
            for (Map.Entry<String, TmException> tmException : getExceptions().entrySet()) {
                s.print(tmException.getKey() + EXCEPTION_KEY_VALUE_SEAPARATOR);
                tmException.getValue().printStackTrace(s);
            }
        }
    }

    @Override
    public void printStackTrace(final PrintWriter s) {
        super.printStackTrace(s);

        s.println(Messages.getString("TmMultiException.0")); //$NON-NLS-1$

        if (getExceptions() != null) {
            for (Map.Entry<String, TmException> tmException : getExceptions().entrySet()) {
                s.print(tmException.getKey() + EXCEPTION_KEY_VALUE_SEAPARATOR);
                tmException.getValue().printStackTrace(s);
            }
        }
    }

    /**
     * Visits entries in map iteration order. A nested TmMultiException is searched recursively. An
     * entry that is itself a TmIoException, TmUpdateException or TmLockedException (subclasses
     * included) is thrown, and otherwise its direct cause is thrown if it is one of those three.
     * Only one level of cause is examined. Each path ends in a throw, so this method never returns
     * normally.
     */
    public void throwRealException() throws TmException {
        if (getExceptions() == null) {
            // With no map there is nothing to search, so the aggregate itself is thrown.
            throw this;
        }

        // Iterate over our collection of exceptions and throw the real
        // deal.
        for (TmException ex : getExceptions().values()) {
            if (ex instanceof TmMultiException) {
                TmMultiException mX = (TmMultiException) ex;
                // The recursive call always throws: either a specific failure it found or the
                // nested aggregate itself. In the second case that nested aggregate escapes from
                // here and later entries are never examined.
                mX.throwRealException();
            }
            else if (ex instanceof TmIoException) {
                throw (TmIoException) ex;
            }
            else if (ex instanceof TmUpdateException) {
                throw (TmUpdateException) ex;
            }
            else if (ex instanceof TmLockedException) {
                throw (TmLockedException) ex;
            }

            // Reached only for an entry whose own type matched none of the cases above; a cause of
            // any other type is ignored and the loop moves on.
            Throwable cause = ex.getCause();

            if (cause != null) {
                if (cause instanceof TmIoException) {
                    throw (TmIoException) cause;
                }
                else if (cause instanceof TmUpdateException) {
                    throw (TmUpdateException) cause;
                }
                else if (cause instanceof TmLockedException) {
                    throw (TmLockedException) cause;
                }
            }
        }

        // Nothing specific to rethrow so throw the whole thing.
        throw this;
    }

    private String getMessageFooter() {
        return _messageFooter;
    }
}
