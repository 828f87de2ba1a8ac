/*
 * Spring component, selected by the JsonFile qualifier, that keeps each collection as one JSON
 * file named after the collection in a storage directory. The file holds a JSON object mapping
 * each key to the Gson JSON text of its value, so values are encoded twice. Reads take a read lock
 * and set takes a write lock from a striped set keyed by collection name, so set's
 * read-modify-write of the whole file does not interleave with other calls on the same instance.
 */
package net.ixrelia.saymon.agent.localstorage.jsonfile;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Striped;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import net.ixrelia.saymon.agent.localstorage.LocalStorage;
import net.ixrelia.saymon.agent.localstorage.LocalStorageCollection;
import net.ixrelia.saymon.agent.localstorage.LocalStorageException;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("JsonFile")
public class JsonFileLocalStorage implements LocalStorage {

    private static final File DEFAULT_STORAGE_DIR = new File("storage");

    private final File storageDir;

    private final Gson gson;

    /**
     * Requested with 5 stripes, created lazily and weakly held; distinct collection names can
     * share a stripe and then block each other. These locks coordinate only callers of this
     * instance.
     */
    private final Striped<ReadWriteLock> locks = Striped.lazyWeakReadWriteLock(5);

    @Autowired
    public JsonFileLocalStorage(Gson gson) {
        this.storageDir = DEFAULT_STORAGE_DIR;
        this.gson = gson;
    }

    public JsonFileLocalStorage(File storageDir, Gson gson) {
        this.storageDir = storageDir;
        this.gson = gson;
    }

    @Override
    public <T> LocalStorageCollection<T> getCollection(final String name, final Class<T> valueCls) {
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }

        // For a collection named metrics this is storage/metrics.json under the default directory.
        final File collFile = new File(storageDir, name + ".json");

        return new LocalStorageCollection<T>() {
            @Override
            public Optional<T> get(String key) throws LocalStorageException {
                ReadWriteLock rwLock = locks.get(name);
                Lock readLock = rwLock.readLock();
                readLock.lock();

                try {
                    // A collection never written to has no file and reads as absent.
                    if (!collFile.exists()) {
                        return Optional.absent();
                    }

                    String fileContent = FileUtils.readFileToString(collFile);

                    //noinspection unchecked
                    Map<String, String> collMap = gson.fromJson(fileContent, (Type) Map.class);
                    // A missing key yields null here, which Gson decodes to null and fromNullable
                    // turns into absent.
                    String valueString = collMap.get(key);

                    return Optional.fromNullable(gson.fromJson(valueString, valueCls));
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

                    String fileContent = FileUtils.readFileToString(collFile);

                    //noinspection unchecked
                    Map<String, String> collMap = gson.fromJson(fileContent, (Type) Map.class);
                    // transformEntries returns a lazy view, so each value is decoded by Gson on
                    // every access rather than once here.
                    return Maps.transformEntries(collMap, new Maps.EntryTransformer<String, String, T>() {
                        @Override
                        public T transformEntry(String key, String value) {
                            return gson.fromJson(value, valueCls);
                        }
                    });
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
                    // Reads the current map or starts empty, replaces the one key and rewrites the
                    // whole file, all under the write lock so concurrent sets on this instance do
                    // not lose each other's updates.
                    Map<String, String> collMap;
                    if (collFile.exists()) {
                        String fileContent = FileUtils.readFileToString(collFile);
                        //noinspection unchecked
                        collMap = gson.fromJson(fileContent, (Type) Map.class);
                    } else {
                        collMap = new HashMap<>();
                    }

                    // Stores the value's JSON text as a string entry, which get and getAll decode
                    // with valueCls.
                    collMap.put(key, gson.toJson(value));
                    FileUtils.writeStringToFile(collFile, gson.toJson(collMap));
                } catch (IOException e) {
                    throw new LocalStorageException(e);
                } finally {
                    writeLock.unlock();
                }
            }
        };
    }

}
