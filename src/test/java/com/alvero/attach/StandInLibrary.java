/*
 * Provides the directory that AgentPaths.AGENT_DIR_PROPERTY names. It holds a shared library
 * compiled with gcc from the C sources under stubs/native, and a jar whose agent class is
 * StandInAgent. ensure returns at once when the property is already set, so a directory set by the
 * build wins and later calls reuse the first temporary directory. The property is set only at the
 * end, so a failed step leaves it unset and the next call starts over.
 */
package com.alvero.attach;

import com.alvero.agent.AgentPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * The stand-in native library (stubs/native) and, beside it, the stand-in agent's jar, where the
 * tests find them: the build makes them and points yk.agent.dir at the library; a run without the
 * build makes them in a temporary directory.
 */
public final class StandInLibrary {
  private StandInLibrary() {
  }

  public static synchronized void ensure() throws IOException, InterruptedException {
    if (!System.getProperty(AgentPaths.AGENT_DIR_PROPERTY, "").isEmpty()) return;
    File dir = Files.createTempDirectory("standin-native").toFile();
    File root = new File(System.getProperty("user.dir"));
    // -shared and -fPIC produce a loadable libyoumonitor.so. The two include paths under java.home
    // supply the JNI headers, and the include/linux path ties this build to Linux.
    List<String> command = new ArrayList<>(List.of("gcc", "-shared", "-fPIC", "-O2",
      "-I" + System.getProperty("java.home") + "/include", "-I" + System.getProperty("java.home") + "/include/linux",
      "-o", new File(dir, "libyoumonitor.so").getPath()));
    // Every .c file directly in stubs/native, relative to the working directory, is added as a
    // source; Files.list does not descend into subdirectories.
    try (Stream<Path> sources = Files.list(new File(root, "stubs/native").toPath())) {
      sources.filter(p -> p.toString().endsWith(".c")).forEach(p -> command.add(p.toString()));
    }
    // inheritIO sends gcc's diagnostics to the test output. A non-zero exit aborts the call, with
    // the full command in the message.
    Process gcc = new ProcessBuilder(command).inheritIO().start();
    if (gcc.waitFor() != 0) throw new IOException("gcc failed: " + command);

    File classes = new File(dir, "agent-classes");
    // Compiles the agent source in this process with the JDK's compiler. This needs a JDK, because
    // getSystemJavaCompiler has no compiler to return on a plain runtime.
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", classes.getPath(),
                                                      new File(root, "stubs/agent/StandInAgent.java").getPath());
    if (rc != 0) throw new IOException("cannot compile the stand-in agent");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // Agent-Class is the manifest attribute the attach mechanism reads to find agentmain in a jar
    // loaded while the JVM runs.
    manifest.getMainAttributes().putValue("Agent-Class", "StandInAgent");
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "standin-agent.jar")), manifest);
         Stream<Path> files = Files.walk(classes.toPath())) {
      // Only regular files become entries. Their names are relative to the classes directory and
      // use forward slashes, as jar entries require, so StandInAgent.class sits at the root of the
      // jar.
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        jar.putNextEntry(new JarEntry(classes.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
        jar.write(Files.readAllBytes(file));
        jar.closeEntry();
      }
    }
    System.setProperty(AgentPaths.AGENT_DIR_PROPERTY, dir.getPath());
  }
}
