/*
 * Writes the command-line setup guide: one page for each of three build launchers. Each page holds
 * a shell or batch script that appends the agent options to the tool's options environment
 * variable and then calls the launcher. buildScriptPage assembles the agent argument and fills the
 * script page template through buildLauncherLines. writeInstructions merges the three pages and
 * the stylesheet into the standalone template, writes the result to a temporary HTML file and
 * opens it.
 */
package com.alvero.youmonitor.instructions;

import com.alvero.AppConfig;
import com.alvero.Natives;
import com.alvero.agent.AgentPaths;
import com.alvero.serverconfig.AgentOptions;
import com.alvero.app.Notifier;
import com.alvero.ui.FileOpener;
import com.alvero.util.Checks;
import com.alvero.util.FileUtils;
import com.alvero.util.StringUtils;
import com.alvero.util.WrappedException;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class StandaloneInstructions extends InstructionsWriter {
    public StandaloneInstructions(@NotNull Notifier notifier) {
        super(notifier);
    }

    @Override
    public void writeInstructions(@NotNull String repositoryPath) {
        String antPage = this.buildScriptPage(repositoryPath, "ANT_OPTS", "ant", "");
        String gradlePage = this.buildScriptPage(repositoryPath, "GRADLE_OPTS", "gradle", "change 'gradle' to 'gradlew' if you are using gradle wrapper");
        String mavenPage = this.buildScriptPage(repositoryPath, "MAVEN_OPTS", "mvn", "change 'mvn' to 'mvnw' if you are using maven wrapper");
        String text = loadResource("/youmonitor/templates/standalone.html");
        text = StringUtils.replacePlaceholders(text, "__CSS__", loadResource("/youmonitor/templates/style.css"), "__ANT_DESCRIPTION__", antPage, "__GRADLE_DESCRIPTION__", gradlePage, "__MAVEN_DESCRIPTION__", mavenPage);

        try {
            File file = FileUtils.createTempFile("youmonitor_instructions_", ".html");
            FileUtils.writeText(file, text);
            FileOpener.open(file);
        } catch (IOException e) {
            // IO failures are rethrown unchecked as WrappedException.
            throw new WrappedException(e);
        }
    }

    @NotNull
    private static String buildLauncherLines(@Nullable String runtimeLibPath, @NotNull String agentOptions, @NotNull String envVarName, @NotNull String launcherName, @NotNull String launcherNote) {
        String result;
        if(AppConfig.IS_WINDOWS) {
            result = (runtimeLibPath != null ? "set PATH=" + runtimeLibPath + ";%PATH%\n" : "") + "set " + envVarName + "=%" + envVarName + "% \"" + agentOptions + "\"\n" + "\n" + ":: change \'" + launcherName + "\' to a full path if needed\n" + (launcherNote.isEmpty()?"":StringUtils.prefixLines(":: ", launcherNote)) + "call " + launcherName + " %*\n";
        } else {
            result = (runtimeLibPath != null ? "export LD_LIBRARY_PATH=" + runtimeLibPath + ":$LD_LIBRARY_PATH\n" : "") + "export " + envVarName + "=\"$" + envVarName + " " + agentOptions + "\"\n" + "\n" + "# change \'" + launcherName + "\' to a full path if needed\n" + (launcherNote.isEmpty()?"":StringUtils.prefixLines("# ", launcherNote)) + launcherName + " \"$@\"\n";
        }

        return result;
    }

    @NotNull
    private String buildScriptPage(@NotNull String repositoryPath, @NotNull String envVarName, @NotNull String launcherName, @NotNull String launcherNote) {
        AgentOptions agentOptions = new AgentOptions();
        agentOptions.addOption("repository=" + repositoryPath);
        StringBuilder sb = new StringBuilder();
        String runtimeLibPath;
        boolean shouldUse64BitAgent = Natives.is64BitMachine();
        // A 64-bit machine without native agent support gets both agents; otherwise one agent of
        // the machine's bitness is referenced by full path and no library path line is written.
        if(shouldUse64BitAgent && !AppConfig.NATIVE_AGENT_SUPPORTED) {
            // both agent directories go on the library path; the JVM picks the matching agent by name
            File buildScript32 = new File(AgentLocator.locateAgent(false));
            // buildScript64 holds the directory of the agent located with false; runtimeLibPath
            // then receives the directory of the one located with true.
            String buildScript64 = buildScript32.getParent();
            buildScript32 = new File(AgentLocator.locateAgent(true));
            runtimeLibPath = buildScript32.getParent();
            // Both directories must differ; equal ones count as an invariant failure.
            if(buildScript64.equals(runtimeLibPath)) {
                Checks.fail();
            }

            // File.pathSeparator is ';' on Windows and ':' elsewhere, matching the PATH or
            // LD_LIBRARY_PATH line that buildLauncherLines writes.
            runtimeLibPath = buildScript64 + File.pathSeparator + runtimeLibPath;
            sb.append("-agentlib:youmonitor=");
            sb.append(agentOptions.joinOptions());
        } else {
            sb.append(AgentPaths.buildAgentPathOption(AgentLocator.locateAgent(shouldUse64BitAgent), agentOptions.joinOptions()));
            runtimeLibPath = null;
        }

        String scriptLines = buildLauncherLines(runtimeLibPath, sb.toString(), envVarName, launcherName, launcherNote);
        // The label and the extension follow the same platform test as the script syntax, so a
        // page never pairs batch syntax with a .sh name.
        String scriptTypeLabel = AppConfig.IS_WINDOWS ? "batch file" : "shell script";
        String scriptExtension = AppConfig.IS_WINDOWS ? "bat" : "sh";
        String text = loadResource("/youmonitor/templates/script.html");
        text = StringUtils.replacePlaceholders(text, "__REPOSITORY_PATH__", repositoryPath, "__SCRIPT_TYPE__", scriptTypeLabel, "__SCRIPT_NAME__", launcherName, "__SCRIPT_EXTENSION__", scriptExtension, "__SCRIPT_CONTENT__", scriptLines);
        return text;
    }
}
