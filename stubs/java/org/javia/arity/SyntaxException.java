/*
 * A small stand-in for SyntaxException of the Arity expression library (org.javia.arity), written
 * for this project (not the library's code).
 */
package org.javia.arity;

/**
 * Thrown by {@link Symbols#eval(String)} for text that is not a valid expression.
 */
public class SyntaxException extends Exception {
    public SyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
