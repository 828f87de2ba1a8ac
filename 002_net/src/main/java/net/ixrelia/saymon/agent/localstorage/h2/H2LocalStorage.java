/*
 * Spring component, selected by the H2 qualifier, that maps each collection name to its own
 * embedded H2 file database under a storage directory, handing JSON conversion of values to the
 * shared Gson.
 */
package net.ixrelia.saymon.agent.localstorage.h2;

import com.google.gson.Gson;

import java.io.File;

import net.ixrelia.saymon.agent.localstorage.LocalStorage;
import net.ixrelia.saymon.agent.localstorage.LocalStorageCollection;
import net.ixrelia.saymon.agent.localstorage.LocalStorageException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("H2")
public class H2LocalStorage implements LocalStorage {

    static {
        // Loading the driver class during class initialisation registers it with DriverManager; if
        // it is absent, this class fails to initialise.
        try {
            // force .h2.driver load

            Class.forName("org.h2.Driver");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Failed to load H2 database JDBC driver", e);
        }
    }

    private static final String DEFAULT_STORAGE_DIR = "storage";

    private final String storageDir;

    private final Gson gson;

    @Autowired
    public H2LocalStorage(Gson gson) {
        // Relative path, so it resolves against the process working directory.
        this.storageDir = DEFAULT_STORAGE_DIR;
        this.gson = gson;
    }

    public H2LocalStorage(File storageDir, Gson gson) {
        this.storageDir = storageDir.getPath();
        this.gson = gson;
    }

    @Override
    public <T> LocalStorageCollection<T> getCollection(String name, Class<T> valueCls) throws LocalStorageException {
        // Each call builds a fresh collection object, whose constructor creates the table if it is
        // missing.
        return new H2LocalStorageCollection<>(storageDir + "/" + name, valueCls, gson);
    }
}
