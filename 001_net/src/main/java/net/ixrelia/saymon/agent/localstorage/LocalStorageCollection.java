/*
 * Contract for a string-keyed collection: read one value, read every entry as a map, or store one
 * value under a key.
 */
package net.ixrelia.saymon.agent.localstorage;

import java.util.Map;
import java.util.Optional;

public interface LocalStorageCollection<T> {

    Optional<T> get(String key) throws LocalStorageException;

    Map<String, T> getAll() throws LocalStorageException;

    void set(String key, T value) throws LocalStorageException;

}
