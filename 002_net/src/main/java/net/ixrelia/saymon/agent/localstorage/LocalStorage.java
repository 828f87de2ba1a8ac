/*
 * Hands out typed, named key-value collections, failing with LocalStorageException.
 */
package net.ixrelia.saymon.agent.localstorage;

public interface LocalStorage {

    <T> LocalStorageCollection<T> getCollection(String name, Class<T> valueCls) throws LocalStorageException;

}
