/*
 * Source for the bundled demo repository. The constructor copies a zip resource, opened through
 * the Notifier, into a temporary file and hands that file, with a fixed RepositoryInfo, to
 * PathSource. createRepository opens the extracted file as a RepositoryVfs, and the icon is the
 * IconSet's demo icon. Failures while creating the temp file, copying the resource or opening the
 * archive are logged and rethrown as ProfilerException.
 */
package com.alvero.youmonitor.repository.source;

import com.alvero.app.Notifier;
import com.alvero.util.Assertions;
import com.alvero.util.FileUtils;
import com.alvero.util.ProfilerException;
import com.alvero.util.Logger2.Log;
import com.alvero.youmonitor.events.IconSet;
import com.alvero.youmonitor.repository.Repository;
import com.alvero.youmonitor.repository.RepositoryVfs;
import com.alvero.youmonitor.server.protocol.RepositoryInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class DemoSource extends PathSource {

    public DemoSource(@NotNull Notifier notifier) {
        // extractDemo runs before the superclass constructor, so the notifier is used before the
        // null check below; a null notifier is rejected by extractDemo's own check.
        super(extractDemo(notifier), new RepositoryInfo("ok84v7b1j9otTy5j", "Demo"));
        if (notifier == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
    }

    @NotNull
    @Override
    public Icon iconFor(@NotNull IconSet theme) {
        if (theme == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final Icon result = theme.demoIcon;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    @NotNull
    private static File extractDemo(@NotNull final Notifier notifier) {
        if (notifier == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final File tempFile;
        try {
            tempFile = FileUtils.createTempFile("youmonitor-demo", ".zip");
            // Marked for deletion when the JVM exits, so each construction leaves behind no file
            // beyond the process lifetime.
            tempFile.deleteOnExit();
            Log.info("Create tempFile=" + tempFile);
        } catch (IOException e) {
            final String message = "Cannot create temporary file: " + e.getMessage();
            Log.info(message);
            throw new ProfilerException(message);
        }
        // Both streams close through try-with-resources, the output before the input; a missing
        // resource ends in Assertions.fail instead of a copy.
        try (final InputStream demoRepo = notifier.openResource("/demo_repository.zip")) {
            if (demoRepo == null) Assertions.fail();
            try (final OutputStream os = new FileOutputStream(tempFile)) {
                FileUtils.copy(demoRepo, os);
                Log.info("Copied to file=" + tempFile + "; size=" + tempFile.length());
            }
        } catch (final IOException e) {
            final String message = "Cannot extract demo repository: " + e.getMessage();
            Log.info(message);
            throw new ProfilerException(message);
        }
        if (tempFile == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return tempFile;
    }

    @NotNull
    public RepositoryVfs createVfs() {
        final RepositoryVfs result;
        try {
            // Each call opens a new RepositoryVfs over the extracted file; an IOException is
            // logged and wrapped in ProfilerException.
            result = new RepositoryVfs(this);
            Log.info("Create vfs=" + result);
        } catch (IOException e) {
            final String message = "Cannot open demo repository: " + e.getMessage();
            Log.info(message);
            throw new ProfilerException(message);
        }
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    @Override
    @NotNull
    public Repository createRepository() {
        final RepositoryVfs vfs = createVfs();
        if (vfs == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return vfs;
    }
}
