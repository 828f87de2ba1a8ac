/*
 * Detects a file's MIME type by calling java.nio.file.Files.probeContentType on File.toPath
 * through reflection, so this class loads even where those APIs are absent. Both Method handles
 * are looked up on the first call and cached. If the lookup fails, the notSupported flag makes
 * every later call return absent without trying again.
 */
package net.ixrelia.saymon.agent.fs;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MimeTypeDetector {

    private Method probeContentTypeMethod;
    private Method toPathMethod;

    private boolean notSupported;

    public Optional<String> detectMimeType(File file) throws IOException {

        if (notSupported) {
            return Optional.absent();
        }

        try {
            // The lookup runs only while the cache is empty. It fills both handles, so one null
            // check covers them.
            if (probeContentTypeMethod == null) {
                Class<?> filesCls = Class.forName("java.nio.file.Files");
                Class<?> pathCls = Class.forName("java.nio.file.Path");
                probeContentTypeMethod = filesCls.getDeclaredMethod("probeContentType", pathCls);

                toPathMethod = File.class.getDeclaredMethod("toPath");
            }

            Object path = toPathMethod.invoke(file);
            Object result = probeContentTypeMethod.invoke(null, path);
            // probeContentType may return null when it cannot tell the type, which fromNullable
            // turns into absent.
            return Optional.fromNullable((String)result);
        } catch (ClassNotFoundException ignored) {
            notSupported = true;
        } catch (NoSuchMethodException ignored) {
            notSupported = true;
        } catch (IllegalAccessException ignored) {
            notSupported = true;
        } catch (InvocationTargetException e) {
            // Lookup failures above only give absent, but an exception thrown by probeContentType
            // itself is unwrapped and passed to the caller as an IOException.
            throw new IOException(e.getTargetException());
        }

        return Optional.absent();
    }
}
