/*
 * Resolves the agent library path to put on a monitored JVM's command line. It first confirms that
 * the installed library file exists, then asks for the path for the current build, prompting with
 * a Retry/Cancel dialog each time that lookup throws.
 */
package com.alvero.youmonitor.instructions;

import com.alvero.agent.AgentPaths;
import com.alvero.util.Logger2.Log;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public final class AgentLocator {
    @NotNull
    public static String locateAgent(boolean withProbes) {
        String fullPath = AgentPaths.getAgentPath(withProbes);
        boolean exists = new File(fullPath).isFile();
        // A missing file fails at once, before any retry prompt is shown.
        if (!exists) {
            throw new ProfilerException("Agent library " + fullPath + " does not exist.\n\nTry to re-install Acme BuildWatch.");
        }
        // keeps retrying while the agent library cannot be updated, until the user cancels
        while (true) {
            try {
                return AgentPaths.getAgentPathForCurrentBuild(withProbes);
            } catch (Exception e) {
                Log.error(e);
                int result = MessageDialogs.showOption(e.getMessage() + "\n\n" + "It may be locked by a running monitored process.\n\nPlease wait for its termination and press \"Retry\".\n" + "To keep using the existing older agent version to monitor new processes press \"Cancel\" (not recommended).\n", "Error - Acme BuildWatch 2021.6-b257", new String[]{"Retry", "Cancel"}, 0, MessageDialogs.getErrorIcon());
                // Only index 0, Retry, loops again; any other result throws, so the method ends
                // only by returning a path or throwing.
                if (result != 0) {
                    throw new ProfilerException("The agent library has not been updated");
                }
            }
        }
    }
}
