/*
 * Holds a JVM's command line and a display name, which Gson serialises as cmd and name. The
 * pid-based constructor fills in whatever is missing: an empty command line makes both values come
 * from native queries. Otherwise the name comes from a native marker or is derived from the
 * command line.
 */
package com.alvero.attach;

import com.google.gson.annotations.SerializedName;
import com.alvero.Natives;
import com.alvero.util.StringUtils;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public final class ProcessInfo {
    @SerializedName("name")
    public final @NotNull String sessionName;
    @SerializedName("cmd")
    public final @NotNull String commandLine;

    public ProcessInfo(@NotNull String commandLine, @NotNull String sessionName) {
        this.commandLine = commandLine;
        this.sessionName = sessionName;
    }

    public ProcessInfo(int pid, @NotNull String commandLine) {
        if (commandLine.isEmpty()) {
            this.commandLine = Natives.getCommandLineByPid(pid);
            this.sessionName = Natives.getSessionName(pid);
        }
        else {
            this.commandLine = commandLine;
            String markerSessionName = Natives.getSessionNameFromMarker(pid);
            if (!markerSessionName.isEmpty())
                this.sessionName = markerSessionName;
            else {
                String sessionName;
                // Known server main classes map to fixed names before any path-based guessing.
                if (this.commandLine.contains("com.sun.enterprise.glassfish.bootstrap.ASMain"))
                    sessionName = "GlassFish";
                else if (this.commandLine.contains("org.apache.catalina.startup.Bootstrap"))
                    sessionName = "Tomcat";
                else if (this.commandLine.contains("org.eclipse.jetty.start.Main"))
                    sessionName = "Jetty";
                else {
                    // Strips everything up to the IDE launcher classes; for example, /opt/tool.jar
                    // -x gives tool when that jar exists.
                    String cl = StringUtils.substringAfter(commandLine, "com.intellij.rt.execution.application.AppMainV2").trim();
                    cl = StringUtils.substringAfter(cl, "com.intellij.rt.execution.application.AppMain").trim();
                    boolean unknownForm = true;
                    // Each suffix is matched case-insensitively at its first occurrence, and the
                    // match is kept only if the cut-off path is an existing file.
                    for (String x : new String[]{".jar", ".exe"}) {
                        int i = cl.toLowerCase().indexOf(x);
                        if (i != -1) {
                            String truncatedString = cl.substring(0, i + x.length());
                            if (new File(truncatedString).isFile()) {
                                unknownForm = false;
                                cl = truncatedString;
                            }
                        }
                    }
                    // Without such a file, only the first space-separated token is kept.
                    if (unknownForm)
                        cl = StringUtils.substringBefore(cl, ' ');
                    cl = StringUtils.removeSuffix(cl, ".app/Contents/MacOS/JavaAppLauncher");
                    sessionName = StringUtils.substringAfterLastOf(cl, "/\\");
                    // .exe names keep their suffix, and other names keep only the part after the
                    // last dot, e.g. com.example.Main becomes Main.
                    if (sessionName.endsWith(".jar"))
                        sessionName = StringUtils.removeSuffix(sessionName, ".jar");
                    else if (!sessionName.endsWith(".exe")) // leave the .exe suffix
                        sessionName = StringUtils.substringAfterLast(sessionName, '.');
                }
                this.sessionName = sessionName;
            }
        }
    }
}
