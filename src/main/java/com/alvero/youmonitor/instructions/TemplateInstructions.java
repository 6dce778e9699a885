/*
 * Renders an IDE setup guide from an HTML template. Its placeholders receive the stylesheet, the
 * repository path and one or two agent path options, and the result is written to a temporary HTML
 * file that is then opened.
 */
package com.alvero.youmonitor.instructions;

import com.alvero.AppConfig;
import com.alvero.Natives;
import com.alvero.agent.AgentPaths;
import com.alvero.app.Notifier;
import com.alvero.serverconfig.AgentOptions;
import com.alvero.ui.FileOpener;
import com.alvero.util.FileUtils;
import com.alvero.util.StringUtils;
import com.alvero.util.WrappedException;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

final class TemplateInstructions extends InstructionsWriter {
    private static final String ARCH_PLACEHOLDER = "_A_";
    private static final String ARCH32_PLACEHOLDER = "_A_32_";
    private static final String ARCH64_PLACEHOLDER = "_A_64_";
    private static final String ONE_AGENT_PLACEHOLDER = "_ONE_AGENT_";
    private static final String TWO_AGENTS_PLACEHOLDER = "_TWO_AGENTS_";
    private static final String END_AGENTS_PLACEHOLDER = "_END_AGENTS_";
    private static final String COMMENT_OPEN = "<!-- ";
    private static final String COMMENT_CLOSE = " -->";
    @NotNull
    private final String templatePath;

    public TemplateInstructions(@NotNull Notifier notifier, @NotNull String templatePath) {
        super(notifier);
        this.templatePath = templatePath;
    }

    @NotNull
    private String buildAgentOptions(@NotNull String path, boolean isAgent64BitMode) {
        AgentOptions agentOptions = new AgentOptions();
        agentOptions.addOption("repository=" + path);
        return AgentPaths.buildAgentPathOption(AgentLocator.locateAgent(isAgent64BitMode), agentOptions.joinOptions());
    }

    @Override
    public void writeInstructions(@NotNull String path) {
        try {
            String text = loadResource(this.templatePath);
            String result;
            boolean shouldUse64BitAgent = Natives.is64BitMachine();
            // Sections are switched on and off by turning the three markers into HTML comment
            // delimiters. In the two-agent case _ONE_AGENT_ becomes "<!-- " and _TWO_AGENTS_
            // becomes " -->", which hides the text between them. The one-agent case instead opens
            // the comment at _TWO_AGENTS_ and closes it at _END_AGENTS_.
            if(shouldUse64BitAgent && !AppConfig.NATIVE_AGENT_SUPPORTED) {
                // show the two-agents section with both the 32-bit and the 64-bit agent
                result = StringUtils.replacePlaceholders(text, "__CSS__", loadResource("/youmonitor/templates/style.css"), "_A_32_", this.buildAgentOptions(path, false), "_A_64_", this.buildAgentOptions(path, true), "__REPOSITORY_PATH__", path, "_ONE_AGENT_", "<!-- ", "_TWO_AGENTS_", " -->", "_END_AGENTS_", "");
            } else {
                // show the one-agent section only
                result = StringUtils.replacePlaceholders(text, "__CSS__", loadResource("/youmonitor/templates/style.css"), "_A_", this.buildAgentOptions(path, shouldUse64BitAgent), "__REPOSITORY_PATH__", path, "_ONE_AGENT_", "", "_TWO_AGENTS_", "<!-- ", "_END_AGENTS_", " -->");
            }

            // repositoryDir is the temporary instructions file; IO failures in this block surface
            // as WrappedException.
            File repositoryDir = FileUtils.createTempFile("youmonitor_instructions_", ".html");
            FileUtils.writeText(repositoryDir, result);
            FileOpener.open(repositoryDir);
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }
}
