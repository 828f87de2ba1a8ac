/*
 * Finds a file's MIME type by calling Files.probeContentType on File.toPath through reflection.
 * Both methods are resolved once and cached. If the lookup fails, notSupported latches and every
 * later call returns empty without retrying. Failures inside the probe itself come back as
 * IOException.
 */
package net.ixrelia.saymon.agent.sensor.config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

/**
 * For files, we rely on the content type detection of java.nio.file.Files, looked up via reflection.
 */
public class MimeTypeDetector {

    private Method probeContentTypeMethod;
    private Method toPathMethod;
    private boolean notSupported;

    public Optional<String> detectMimeType(File file) throws IOException {

        if (notSupported) {
            return Optional.empty();
        }

        try {

            // Resolved on first use only; both methods are set together, so checking one of them
            // is enough.
            if (probeContentTypeMethod == null) {
                Class<?> filesCls = Class.forName("java.nio.file.Files");
                Class<?> pathCls = Class.forName("java.nio.file.Path");

                probeContentTypeMethod = filesCls.getDeclaredMethod("probeContentType", pathCls);
                toPathMethod = File.class.getDeclaredMethod("toPath");
            }

            Object path = toPathMethod.invoke(file);
            // probeContentType is static, so the receiver is null; a null result for an unknown
            // type becomes an empty Optional below.
            Object result = probeContentTypeMethod.invoke(null, path);

            return Optional.ofNullable((String) result);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException ignored) {
            notSupported = true;
            return Optional.empty();
        } catch (InvocationTargetException e) {
            // Unwraps the probe's own exception so callers see the real cause.
            throw new IOException(e.getTargetException());
        }
    }
}
