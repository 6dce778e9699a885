package com.alvero.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Runs the web site stand-in (stubs/update-site/UpdateSite.java) as a separate JVM, serving the
 * given directory, and points the "yk.site" setting at it while it runs. When "yk.site" already
 * names a loopback port (as the test run sets it, because UpdateChecker reads it once), the
 * stand-in takes that port.
 */
public final class UpdateSiteProcess implements AutoCloseable {
  public final File root;
  public final int port;
  private final Process process;
  private final String oldSite;

  public UpdateSiteProcess(File root) throws IOException {
    this.root = root;
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    File source = new File(System.getProperty("user.dir"), "stubs/update-site/UpdateSite.java");
    String site = System.getProperty("yk.site", "");
    String sitePort = site.matches("http://(127\\.0\\.0\\.1|localhost):\\d+/?") ? site.replaceAll("\\D*$", "").replaceAll(".*:", "") : "0";
    process = new ProcessBuilder(java, source.getPath(), root.getPath(), sitePort)
      .redirectError(ProcessBuilder.Redirect.INHERIT)
      .start();
    String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
    if (line == null || !line.startsWith("listening on ")) {
      process.destroyForcibly();
      throw new IOException("the site stand-in did not start: " + line);
    }
    port = Integer.parseInt(line.substring("listening on ".length()).trim());
    oldSite = System.setProperty("yk.site", "http://127.0.0.1:" + port);
  }

  @Override
  public void close() throws InterruptedException {
    if (oldSite == null) System.clearProperty("yk.site");
    else System.setProperty("yk.site", oldSite);
    process.destroy();
    process.waitFor();
  }
}
