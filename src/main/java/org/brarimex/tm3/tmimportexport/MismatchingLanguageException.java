/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package org.brarimex.tm3.tmimportexport;

public class MismatchingLanguageException extends RuntimeException {

    static final long serialVersionUID = 1;

    public MismatchingLanguageException(String msg) {
        super(msg);
    }
}
