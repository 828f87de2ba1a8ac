/*
 * Unchecked wrapper for an underlying error, such as an I/O failure during storage access.
 */
package net.ixrelia.saymon.agent.localstorage;

public class LocalStorageException extends RuntimeException {
    public LocalStorageException(Throwable wrappedError) {
        super(wrappedError);
    }
}
