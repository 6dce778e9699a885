/*
 * Answers questions about the launch arguments: which mode the first argument selects, what
 * follows -open, and name=value settings that can also come from environment variables. The array
 * is read on each call; nothing is parsed up front.
 */
package com.alvero.component;

import com.alvero.util.SessionNames;
import com.alvero.util.StringUtils;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommandLineArgs {
    @NotNull
    public static final String EXPORT_OPTION = "-export";
    @NotNull
    public static final String REUSE_OPTION = "-reuse";
    @NotNull
    public static final String HOST_SERVER_OPTION = "-host-server";
    @NotNull
    public static final String SNAPSHOT2HPROF_OPTION = "-snapshot2hprof";
    @NotNull
    public static final String INTEGRATE_OPTION = "-integrate";
    @NotNull
    public static final String EXTRACT_PERF_SNAPSHOT_OPTION = "-extract-performance-snapshot";
    @NotNull
    public static final String REPOSITORIES_OPTION = "-repositories";
    @NotNull
    private final String[] args;

    /**
     * Keeps the caller's array reference, so later changes to that array show through in every
     * query.
     */
    public CommandLineArgs(@NotNull String[] args) {
        if (args == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.args = args;
    }

    /**
     * The legacy, server, upload and remote checks return false in this class, so this is true
     * only when the first argument is -export or -extract-performance-snapshot.
     */
    public boolean isSpecialMode() {
        return isLegacyMode() || isServerMode() || isExport() || isExtractPerformanceSnapshot() || isUploadMode() || isRemoteMode();
    }

    public int getIdePort() {
        // For example, the argument -ideport=6000 gives 6000. The value -1 is the fallback passed
        // to parseInt.
        return StringUtils.parseInt(getValue("-ideport"), -1);
    }

    public int getAgentPort() {
        return StringUtils.parseInt(getValue("-agentport"), -1);
    }

    public long getSessionId() {
        return StringUtils.parseLong(getValue("-sessionid"), -1L);
    }

    @Nullable
    public String getSnapshotDir() {
        return StringUtils.emptyToNull(SessionNames.normalizePath(getValue("-snapshotdir")));
    }

    /**
     * Returns the argument right after the first -open. The loop stops one short of the end, so a
     * trailing -open with no value gives null.
     */
    @Nullable
    public String getOpenPath() {
        String[] args = this.args;
        for (int i = 0; i < args.length - 1; i++) {
            if ("-open".equals(args[i])) {
                return args[i + 1];
            }
        }
        return null;
    }

    /**
     * Reads the value of a "name=value" argument, falling back to the matching "Y_UI_" environment variable.
     */
    @NotNull
    private String getValue(@NotNull String name) {
        if (name == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The first argument starting with name= wins. For example, -snapshotdir=/tmp/s yields
        // /tmp/s, and -snapshotdir= yields an empty string.
        String prefix = name + "=";
        for (String arg : this.args) {
            if (arg.startsWith(prefix)) {
                String value = arg.substring(prefix.length());
                if (value != null) {
                    return value;
                }
            }
        }
        // The environment name replaces dashes with underscores and uppercases the result, so
        // -ideport maps to Y_UI__IDEPORT.
        String envValue = StringUtils.nullToEmpty(System.getenv("Y_UI_" + name.replace('-', '_').toUpperCase(Locale.ROOT)));
        if (envValue != null) {
            return envValue;
        }
        throw new IllegalStateException("Method must not return null");
    }

    /**
     * Only args[0] is compared, exactly and case-sensitively. An empty array always gives false.
     */
    private boolean isFirstArg(@NotNull String option) {
        if (option == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        String[] args = this.args;
        return args.length > 0 && option.equals(args[0]);
    }

    public boolean isLegacyMode() {
        return false;
    }

    public boolean isServerMode() {
        return false;
    }

    public boolean isExport() {
        return isFirstArg("-export");
    }

    public boolean isExtractPerformanceSnapshot() {
        return isFirstArg("-extract-performance-snapshot");
    }

    public boolean isUploadMode() {
        return false;
    }

    public boolean isRemoteMode() {
        return false;
    }

    public boolean isReuse() {
        return isFirstArg("-reuse");
    }

    public boolean isRepositories() {
        return isFirstArg(REPOSITORIES_OPTION);
    }
}
