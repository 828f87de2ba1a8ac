/*
 * Named string-keyed store of typed values: single-key lookup as Optional, a full snapshot, and
 * insert-or-replace.
 */
package net.ixrelia.saymon.agent.localstorage;

import com.google.common.base.Optional;

import java.util.Map;

public interface LocalStorageCollection<T> {

    Optional<T> get(String key) throws LocalStorageException;

    Map<String, T> getAll() throws LocalStorageException;

    void set(String key, T value) throws LocalStorageException;

}
