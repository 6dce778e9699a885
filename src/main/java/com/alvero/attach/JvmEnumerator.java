/*
 * Lists running JVMs as a pid-to-ProcessInfo2 map for the sampler it extends. A helper class is
 * loaded during class initialisation through a dedicated class loader whose parent adds the
 * bundled attach jar. buildProcessMap() runs that helper on a daemon thread pool with a timeout,
 * then adds IBM/OpenJ9 JVMs found in their attach directory and pids from
 * Natives.getSpecialJavaPids(), skipping pids already present. The current process is removed from
 * the result, and when the helper could not be loaded only the other two sources contribute.
 */
package com.alvero.attach;

import com.alvero.Natives;
import com.alvero.AppConfig;
import com.alvero.agent.AgentPaths;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.Logger2.Log;
import com.alvero.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JvmEnumerator extends ProcessCpuSampler {
    private static final String implClassName = "com.alvero.attach.JvmEnumeratorImpl";
    /**
     * Wait limit for the helper, 10000 ms unless yk.jvm.enumeration.timeout.ms is set.
     */
    public final static int enumerationTimeoutMs = Settings.getInt("yk.jvm.enumeration.timeout.ms", 10000);
    final static int ownPid = Natives.getPid();
    /**
     * Null when loading or constructing the helper failed in the static initialiser, which is what
     * isAvailable() reports.
     */
    private static @Nullable ProcessSnapshotProvider impl;
    public final static ExecutorService pool;

    public static boolean isAvailable() {
        return impl != null;
    }

    @NotNull
    @Override
    protected HashMap<Integer, ProcessInfo2> buildProcessMap(@Nullable ArrayList<String> exceptions) {
        HashMap<Integer, ProcessInfo2> psMap1 = new HashMap<>();
        if (impl != null) {
            // Running collect() on the pool bounds the wait; on timeout this source adds nothing
            // and the inherited timesUnavailable flag is set.
            Future<HashMap<Integer, ProcessInfo2>> future = pool.submit(() -> impl.collect());
            try {
                psMap1.putAll(future.get(enumerationTimeoutMs, TimeUnit.MILLISECONDS));
            } catch (TimeoutException ex) {
                Log.warn("JVM enumeration timeout expired: " + enumerationTimeoutMs);
                timesUnavailable = true;
                if (exceptions != null)
                    exceptions.add("Timeout expired while enumerating running JVMs.\n" +
                            "Please cleanup the temporary directory if it contains too many files.\n");
            } catch (Throwable t) {
                Log.error("JVM enumeration failed with exception", t);
                if (exceptions != null)
                    exceptions.add("JVM enumeration failed with exception: " + t);
            }
        }

        if (AppConfig.IS_LINUX || AppConfig.IS_AIX || AppConfig.IS_MAC) {
            // look for IBM/OpenJ9 JVMs registered in the attach directory
            File tmpDir = new File(
                    AppConfig.IS_MAC ? Settings.TEMP_DIR.value() : "/tmp",
                    ".com_ibm_tools_attach");
            // Each subdirectory named by a number is taken as a JVM pid; other names and pids
            // already found are skipped.
            for (File candidateDir : FileUtils.listFiles(tmpDir)) {
                String name = candidateDir.getName();
                Integer pid = StringUtils.parseIntOrNull(name);
                if (pid == null || psMap1.containsKey(pid)) {
                    // we already have this process in psMap
                    continue;
                }
                final String ATTACH_INFO_DISPLAY_NAME_KEY = "displayName=";
                String displayName = "";
                try {
                    // look for attachInfo to parse out "displayName"
                    for (String line : FileUtils.readLines(new File(candidateDir, "attachInfo")))
                        if (line.startsWith(ATTACH_INFO_DISPLAY_NAME_KEY)) {
                            displayName = StringUtils.substringAfter(line, ATTACH_INFO_DISPLAY_NAME_KEY);
                            break;
                        }
                } catch (IOException e) {
                    // ignore
                }
                // The display name is passed as the command-line argument, so an empty one (no
                // attachInfo, no displayName line, or a read error) makes ProcessInfo fetch the
                // command line natively.
                psMap1.put(pid, new ProcessInfo2(pid, new ProcessInfo(pid, displayName)));
            }
        }
        for (int pid : Natives.getSpecialJavaPids()) {
            if (psMap1.containsKey(pid)) {
                // we already have this process in psMap
                continue;
            }
            // An empty command line makes ProcessInfo query it from the process; pids for which
            // that still gives nothing are left out.
            ProcessInfo2 pi2 = new ProcessInfo2(pid, new ProcessInfo(pid, ""));
            if (pi2.session.commandLine.isEmpty()) {
                // no command line available
                continue;
            }
            psMap1.put(pid, pi2);
        }

        // don't show ourself in the list
        psMap1.remove(ownPid);

        return psMap1;
    }

    public interface ProcessSnapshotProvider {
        @NotNull
        HashMap<Integer, ProcessInfo2> collect();
    }

    static {
        try {
            Class<?> clazz = Class.forName(
                    implClassName, true, new JvmEnumeratorClassLoader());
            Constructor<?> constructor = clazz.getConstructor();
            constructor.setAccessible(true);
            impl = (ProcessSnapshotProvider) constructor.newInstance();
        } catch (Throwable t) {
            impl = null;
        }

        // Daemon threads keep a hung enumeration from preventing JVM exit; the cached pool creates
        // threads as tasks need them.
        pool = Executors.newCachedThreadPool(task -> {
            Thread tail = new Thread("YJP-JvmEnumPool") {
                @Override
                public void run() {
                    task.run();
                }
            };
            tail.setDaemon(true);
            return tail;
        });
    }

    /**
     * Defines only the helper class itself; every other class, including the attach API the helper
     * uses, is resolved through the parent URLClassLoader, which adds the attach jar in front of
     * this class's own loader.
     */
    final static class JvmEnumeratorClassLoader extends ClassLoader {
        public JvmEnumeratorClassLoader() throws MalformedURLException {
            super(createParentLoader());
        }

        private static ClassLoader createParentLoader() throws MalformedURLException {
            ArrayList<URL> urls = new ArrayList<>();
            String jarFilePath;
            // OpenJ9 needs an OS-specific attach jar and other VMs the common attach.jar; an
            // OpenJ9 VM on an unknown OS throws, leaving impl null, and a missing jar leaves the
            // URL list empty.
            if (Settings.VM_NAME.getValue("").contains("OpenJ9")) {
                if (AppConfig.IS_WINDOWS)
                    jarFilePath = "lib/attach-windows-openj9.jar";
                else if (AppConfig.IS_LINUX)
                    jarFilePath = "lib/attach-linux-openj9.jar";
                else if (AppConfig.IS_AIX)
                    jarFilePath = "lib/attach-aix-openj9.jar";
                else if (AppConfig.IS_MAC)
                    jarFilePath = "lib/attach-macos-openj9.jar";
                else
                    throw new RuntimeException("OpenJ9 JVM is not supported on " + AppConfig.OS_NAME);
            }
            else {
                jarFilePath = "lib/attach.jar";
            }
            File jarFile = AgentPaths.getInstallationFile(jarFilePath);
            if (jarFile.isFile())
                urls.add(jarFile.toURI().toURL());
            return new URLClassLoader(urls.toArray(new URL[0]), JvmEnumeratorClassLoader.class.getClassLoader());
        }

        @Override
        protected synchronized Class<?> loadClass(@NotNull String name, boolean resolve)
                throws ClassNotFoundException
        {
            // Child-first lookup: a class already defined or defined locally is returned, and a
            // ClassNotFoundException falls back to normal parent delegation.
            try {
                Class<?> clazz = findLoadedClass(name);
                if (clazz == null) {
                    clazz = findClass(name);
                }
                if (resolve) {
                    resolveClass(clazz);
                }
                return clazz;
            } catch (ClassNotFoundException e) {
                return super.loadClass(name, resolve);
            }
        }

        @Override
        protected Class<?> findClass(final @NotNull String name) throws ClassNotFoundException {
            // The class file is read through getResourceAsStream, which finds it via the parent
            // loaders, and defined here so that the helper's dependencies are resolved through
            // this loader.
            if (!name.equals(implClassName))
                throw new ClassNotFoundException(name);
            final byte[] rawBytes;
            try (InputStream inputStream = getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (inputStream == null)
                    throw new ClassNotFoundException(name);
                rawBytes = FileUtils.readBytes(inputStream);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
            return defineClass(name, rawBytes, 0, rawBytes.length);
        }
    }
}
