/*
 * Holds the settings written by IDE integration: agent library paths, the plugin's IDE and
 * version, the profiler directory, an optional GUID and whether to ask for bitness. load parses
 * CONFIG_FILE as key=value lines, ignoring lines starting with '#', and returns null when the file
 * is unreadable or required keys are missing. save writes the same keys back, omitting agent-32
 * and profiler-guid when they are null, so a saved config loads again. shouldAskForBitness reads
 * the file at most once per process and caches the answer.
 */
package com.alvero.ide;

import com.alvero.AppConfig;
import com.alvero.util.Checks;
import com.alvero.util.FileUtils;
import com.alvero.util.MathUtil;
import com.alvero.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IdeProfileConfig {
    @NotNull public static final File CONFIG_FILE = new File(AppConfig.DATA_DIR, "ide2021_3.txt");
    @NotNull public static final File[] LEGACY_CONFIG_FILES;
    private static final String AGENT_32_KEY = "agent-32";
    private static final String AGENT_64_KEY = "agent-64";
    private static final String PLUGIN_IDE_KEY = "plugin-ide";
    private static final String PLUGIN_VERSION_KEY = "plugin-version";
    private static final String PROFILER_DIR_KEY = "profiler-dir";
    private static final String ASK_BITNESS_KEY = "should-ask-for-bitness";
    private static final String PROFILER_GUID_KEY = "profiler-guid";
    @Nullable private final String agentPath32;
    @NotNull private final String agentPath64;
    @NotNull public final String pluginIde;
    @NotNull public final String pluginVersion;
    @NotNull public final String profilerDir;
    @Nullable private final String profilerGuid;
    private final boolean askForBitness;
    /**
     * Process-wide cache for shouldAskForBitness; null means the config has not been consulted
     * yet.
     */
    private static Boolean bitnessCache;

    public IdeProfileConfig(@Nullable String agentPath32, @NotNull String agentPath64, @NotNull String pluginIde, @NotNull String pluginVersion, @NotNull String profilerDir, @Nullable String profilerGuid, boolean askForBitness) {
        // When native agents are supported the 32-bit path is discarded even if one is given;
        // otherwise a null 32-bit path throws NullPointerException here.
        this.agentPath32 = AppConfig.NATIVE_AGENT_SUPPORTED ? null : Objects.requireNonNull(agentPath32);
        this.agentPath64 = agentPath64;
        this.pluginIde = pluginIde;
        this.pluginVersion = pluginVersion;
        this.profilerDir = profilerDir;
        this.askForBitness = askForBitness;
        this.profilerGuid = profilerGuid;
    }

    @NotNull
    public String getAgentPath(boolean is64Bits) {
        if(!is64Bits && !AppConfig.NATIVE_AGENT_SUPPORTED) {
            if(this.agentPath32 == null) {
                Checks.fail();
            }

            if(this.agentPath32 != null) {
                return this.agentPath32;
            }
        } else if(this.agentPath64 != null) {
            return this.agentPath64;
        }

        throw new IllegalStateException("Method must not return null");
    }

    @NotNull
    public String getProfilerGuid() {
        // Throws NullPointerException when the config was created or loaded without a GUID.
        return Objects.requireNonNull(this.profilerGuid);
    }

    /**
     * With native agent support the answer is always false. Otherwise a missing or broken config
     * counts as true, and the first result is cached, so later changes to the file are not seen
     * until restart.
     */
    public static boolean shouldAskForBitness() {
        if(AppConfig.NATIVE_AGENT_SUPPORTED) {
            return false;
        } else if(bitnessCache != null) {
            return bitnessCache;
        } else {
            IdeProfileConfig config = null;

            try {
                config = load();
            } catch (Exception ignored) {

            }

            boolean value = true;
            if(config != null) {
                value = config.askForBitness;
            }

            bitnessCache = value;
            return value;
        }
    }

    @Nullable
    public static IdeProfileConfig load() {
        try {
            String content = FileUtils.readText(CONFIG_FILE);
            HashMap data = new HashMap();
            String[] lines = content.split("\n");

            // Lines are trimmed before the '#' check, so indented comments are skipped too.
            for(String line : lines) {
                String trimmed = line.trim();
                if(!trimmed.startsWith("#")) {
                    MathUtil.putKeyValue(data, trimmed);
                }
            }

            String agentPath32 = (String)data.get("agent-32");
            String agentPath64 = (String)data.get("agent-64");
            String pluginIde = (String)data.get("plugin-ide");
            String pluginVersion = (String)data.get("plugin-version");
            String profilerDir = (String)data.get("profiler-dir");
            String profilerGuid = (String)data.get("profiler-guid");
            String askForBitnessStr = (String)data.get("should-ask-for-bitness");
            // Only the exact text "true" enables asking; a missing key or any other value gives
            // false.
            boolean askForBitness = "true".equals(askForBitnessStr);
            // agent-64 and profiler-dir are always required, and agent-32 is required unless
            // native agents are supported; missing plugin-ide and plugin-version are passed
            // through nullToEmpty instead of rejecting the file.
            return (agentPath32 != null || AppConfig.NATIVE_AGENT_SUPPORTED) && agentPath64 != null && profilerDir != null ? new IdeProfileConfig(agentPath32, agentPath64, StringUtils.nullToEmpty(pluginIde), StringUtils.nullToEmpty(pluginVersion), profilerDir, profilerGuid, askForBitness) : null;
        } catch (IOException e) {
            // A missing or unreadable file gives null, the same result as an incomplete one.
            return null;
        }
    }

    public void save() throws IOException {
        StringBuilder buffer = new StringBuilder();
        if(this.agentPath32 != null) {
            this.appendLine(buffer, "agent-32", this.agentPath32);
        }

        this.appendLine(buffer, "agent-64", this.agentPath64);
        this.appendLine(buffer,"plugin-ide", this.pluginIde);
        this.appendLine(buffer,"plugin-version", this.pluginVersion);
        this.appendLine(buffer,"profiler-dir", this.profilerDir);
        this.appendLine(buffer,"should-ask-for-bitness", Boolean.toString(this.askForBitness));
        if(this.profilerGuid != null) {
            this.appendLine(buffer, "profiler-guid", this.profilerGuid);
        }
        FileUtils.writeText(CONFIG_FILE, buffer.toString());
    }

    private void appendLine(@NotNull StringBuilder buffer, @NotNull String key, @NotNull String value) {
        buffer.append(key);
        buffer.append('=');
        buffer.append(value);
        buffer.append('\n');
    }

    static {
        // Files from earlier config formats, kept separate from CONFIG_FILE.
        LEGACY_CONFIG_FILES = new File[]{
                new File(AppConfig.DATA_DIR, "ide2020_11.txt"),
        };
    }
}
