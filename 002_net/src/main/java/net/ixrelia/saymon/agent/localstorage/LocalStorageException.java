/*
 * Checked exception wrapping the underlying cause of a storage failure.
 */
package net.ixrelia.saymon.agent.localstorage;

public class LocalStorageException extends Exception {

    public LocalStorageException(Throwable cause) {
        super(cause);
    }

}
