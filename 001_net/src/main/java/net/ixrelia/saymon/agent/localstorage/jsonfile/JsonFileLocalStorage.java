/*
 * Stores named collections as JSON files, one file per collection under a storage directory. Each
 * file holds a JSON object that maps string keys to the JSON text of each value. getCollection
 * returns a view that caches nothing: every get, getAll and set rereads the file, and set rewrites
 * the whole file after adding or replacing one entry. A read-write lock looked up by collection
 * name lets reads of one collection run together while a set runs alone, but only among callers of
 * this instance.
 */
package net.ixrelia.saymon.agent.localstorage.jsonfile;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.util.concurrent.Striped;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import net.ixrelia.saymon.agent.localstorage.LocalStorage;
import net.ixrelia.saymon.agent.localstorage.LocalStorageCollection;
import net.ixrelia.saymon.agent.localstorage.LocalStorageException;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

import static java.util.function.Function.identity;
import static java.util.stream.Collectors.toMap;
import static net.ixrelia.saymon.agent.util.JsonUtils.from;
import static net.ixrelia.saymon.agent.util.JsonUtils.stringify;

@Component
public class JsonFileLocalStorage implements LocalStorage {

    /**
     * A relative path, so it resolves against the process's working directory.
     */
    private final static File DEFAULT_STORAGE_DIR = new File("storage");

    private final File storageDir;
    /**
     * Five lock stripes are shared by all collections, so the same name always maps to the same
     * lock and different names may share one. Guava creates the locks lazily and holds them weakly
     * while they are not in use.
     */
    private final Striped<ReadWriteLock> locks = Striped.lazyWeakReadWriteLock(5);

    public JsonFileLocalStorage() {
        this(DEFAULT_STORAGE_DIR);
    }

    JsonFileLocalStorage(File storageDir) {
        this.storageDir = storageDir;
    }

    @Override
    public <T> LocalStorageCollection<T> getCollection(String name, Class<T> cls) {

        // The directory is created on the first request so that set can later write the file;
        // mkdir makes only the last path level and its result is ignored.
        if (!storageDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            storageDir.mkdir();
        }

        // For example, the name config maps to storage/config.json with the default directory.
        File collFile = new File(storageDir, name + ".json");

        return new LocalStorageCollection<>() {
            @Override
            public Optional<T> get(String key) throws LocalStorageException {
                ReadWriteLock rwLock = locks.get(name);
                Lock readLock = rwLock.readLock();
                readLock.lock();

                try {
                    // A collection that was never written reads as empty rather than failing.
                    if (!collFile.exists()) {
                        return Optional.empty();
                    }

                    String fileContent = FileUtils.readFileToString(collFile, StandardCharsets.UTF_8);
                    // The file is a map of keys to JSON text, so the chosen value is decoded a
                    // second time with cls.
                    Map<String, String> collMap = from(fileContent, new TypeReference<Map<String, String>>() {});
                    String value = collMap.get(key);

                    T resolvedValue = from(value, cls);

                    return Optional.ofNullable(resolvedValue);
                } catch (IOException e) {
                    throw new LocalStorageException(e);
                } finally {
                    readLock.unlock();
                }
            }

            @Override
            public Map<String, T> getAll() throws LocalStorageException {
                ReadWriteLock rwLock = locks.get(name);
                Lock readLock = rwLock.readLock();
                readLock.lock();

                try {
                    if (!collFile.exists()) {
                        return Collections.emptyMap();
                    }

                    // Files.readString decodes UTF-8, the same charset that get and set use.
                    String fileContent = Files.readString(collFile.toPath());
                    Map<String, String> collMap = from(fileContent, new TypeReference<Map<String, String>>() {});
                    // Decodes each stored JSON string to cls and keeps the same keys.
                    return collMap.keySet().stream().collect(toMap(
                            identity(), key -> from(collMap.get(key), cls)));
                } catch (IOException e) {
                    throw new LocalStorageException(e);
                } finally {
                    readLock.unlock();
                }
            }

            @Override
            public void set(String key, T value) throws LocalStorageException {
                ReadWriteLock rwLock = locks.get(name);
                Lock writeLock = rwLock.writeLock();
                writeLock.lock();

                try {
                    Map<String, String> collMap;

                    // The read-modify-write runs under the write lock, so two concurrent set calls
                    // on the same collection cannot drop each other's entries.
                    if (collFile.exists()) {
                        String fileContent = FileUtils.readFileToString(collFile, StandardCharsets.UTF_8);
                        collMap = from(fileContent, new TypeReference<Map<String, String>>() {});
                    } else {
                        collMap = new HashMap<>();
                    }

                    // The value is stringified before it is put, so the saved file holds it as a
                    // JSON string inside the outer object; an existing key is overwritten.
                    collMap.put(key, stringify(value));
                    FileUtils.writeStringToFile(collFile, stringify(collMap), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new LocalStorageException(e);
                } finally {
                    writeLock.unlock();
                }
            }
        };
    }

}
