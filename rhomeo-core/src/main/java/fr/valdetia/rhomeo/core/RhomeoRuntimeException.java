package fr.valdetia.rhomeo.core;

/**
 * Application base exception. An application exception should always be
 * extending this class. Doing so, it is possible to distinguish application
 * runtime issue from other exception type.
 */
public class RhomeoRuntimeException extends RuntimeException {

    /**
     * Creates a new instance of <code>RhomeoRuntimeException</code> without
     * detail message.
     */
    public RhomeoRuntimeException() {
    }

    /**
     * Constructs an instance of <code>RhomeoRuntimeException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public RhomeoRuntimeException(String msg) {
        // No cause is set here. It can still be attached once through initCause.
        super(msg);
    }

    /**
     * Constructs an instance of <code>RhomeoRuntimeException</code> with the
     * specified detail message and cause.
     *
     * @param message The exception description message.
     * @param cause The exception that raise this one.
     */
    public RhomeoRuntimeException(String message, Throwable cause) {
        // Message and cause are kept exactly as given. Either may be null.
        super(message, cause);
    }

    /**
     * Constructs an instance of <code>RhomeoRuntimeException</code> for the
     * specified exception as cause of this one.
     *
     * @param cause The exception that raised this one.
     */
    public RhomeoRuntimeException(final Throwable cause) {
        // The message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
}
