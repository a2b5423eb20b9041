/*
 * Opens a classpath resource as an InputStream. It uses this class's own loader, or the system
 * loader when that loader is null, and returns null when the resource cannot be found.
 */
package app.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import kotlin.jvm.internal.Intrinsics;

public final class ResourceStreamLoader {
    public final InputStream openResourceStream(String path) {
        try {
            InputStream stream;
            Intrinsics.checkNotNullParameter(path, "path");
            ClassLoader classLoader = ResourceStreamLoader.class.getClassLoader();
            if (classLoader == null) {
                return ClassLoader.getSystemResourceAsStream(path);
            }
            URL resource = classLoader.getResource(path);
            if (resource == null) {
                stream = null;
            } else {
                URLConnection connection = resource.openConnection();
                // With caching off, the connection does not reuse a shared cached copy, such as an
                // already opened JAR file.
                connection.setUseCaches(false);
                stream = connection.getInputStream();
            }
            return stream;
        } catch (IOException e) {
            // The IOException leaves unchecked through sneakyThrow, which always throws. The throw
            // keyword here only satisfies the compiler.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
