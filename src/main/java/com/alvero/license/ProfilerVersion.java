/*
 * Maps an instant to the name of the newest profiler release dated strictly before it. There are
 * two fixed tables, one for the Java profiler and one for the .NET profiler, each ordered newest
 * first. Every entry's date string is parsed once when the class initializes. The first entry of
 * each table is also published as that line's latest release. An instant at or before the oldest
 * entry yields an "older than" label that names the oldest release.
 */
package com.alvero.license;

import com.alvero.util.TimeCodec;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;

public final class ProfilerVersion {

    /**
     * Assigned inside the array initializer below, so it is always the first and newest Java
     * entry.
     */
    @NotNull
    public static final ProfilerVersion JAVA_LATEST;

    /**
     * Keep the entries sorted newest first. findVersion returns the first entry older than the
     * given date, so an entry out of order would shadow the correct name.
     */
    private static final ProfilerVersion[] JAVA_VERSIONS = {
        JAVA_LATEST = new ProfilerVersion("AlveRo Java Profiler 2021.3", "2021-03-16 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 2020.9", "2020-09-15 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 2020.7", "2020-07-29 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 2019.8", "2019-08-01 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 2019.1", "2019-01-31 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 2018.04", "2018-04-30 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 2017.02", "2017-02-10 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 2016.02", "2016-02-26 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 2015", "2015-04-02 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 2014", "2014-08-08 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 2013", "2013-10-17 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 12", "2012-12-03 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 11", "2012-04-10 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 10", "2011-09-12 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 9.5", "2010-11-02 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 9.0", "2010-04-30 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 8.0", "2009-02-13 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 7.5", "2008-05-23 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 7.0", "2007-09-05 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 6.0", "2006-12-01 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 5.5", "2006-04-19 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 5.1", "2006-02-10 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 5.0", "2005-09-27 00:00:00 +0000"),
        new ProfilerVersion("AlveRo Java Profiler 4.0", "2005-02-14 00:00:00 +0000")
    };

    /**
     * Set by the first element of the .NET table, the same way as JAVA_LATEST.
     */
    @NotNull
    public static final ProfilerVersion DOTNET_LATEST;

    /**
     * The same newest-first rule applies, and the last element is the one named in the "older
     * than" fallback.
     */
    private static final ProfilerVersion[] DOTNET_VERSIONS = {
        DOTNET_LATEST = new ProfilerVersion("AlveRo .NET Profiler 2021.3", "2021-03-16 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 2020.11", "2020-11-19 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 2020.7", "2020-07-29 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 2019.8", "2019-08-01 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 2018.04", "2018-04-30 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 2017.02", "2017-02-10 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 2016.02", "2016-02-26 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 2015", "2015-04-02 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 2014", "2014-08-27 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 2013", "2013-10-30 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 8.0", "2012-12-10 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 7.0", "2012-04-19 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 6.0", "2011-10-10 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 5.0", "2010-04-30 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 4.5", "2009-09-07 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 4.0", "2009-05-19 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 3.0", "2007-12-28 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 2.0", "2007-01-26 00:00:00 +0000"),
        new ProfilerVersion("AlveRo .NET Profiler 1.0", "2006-04-21 00:00:00 +0000")
    };

    @NotNull
    private final String myName;

    @NotNull
    private final Instant date;

    private ProfilerVersion(@NotNull String name, @NotNull String date) {
        myName = name;
        // Parsed once here, so lookups only compare Instant values.
        this.date = TimeCodec.DATE_TIME.parse(date);
    }

    @NotNull
    public Instant getDate() {
        return date;
    }

    @NotNull
    public static String javaVersionFor(@NotNull Instant date) {
        // Gives the Java release current just before the date, or the "older than" label.
        return findVersion(date, JAVA_VERSIONS);
    }

    @NotNull
    public static String dotNetVersionFor(@NotNull Instant date) {
        return findVersion(date, DOTNET_VERSIONS);
    }

    // versions are ordered newest first; returns the newest one released before the given date
    @NotNull
    private static String findVersion(@NotNull Instant date, @NotNull ProfilerVersion[] versions) {
        for (ProfilerVersion version : versions) {
            // Entries dated on or after the instant are skipped. A date exactly equal to a
            // release's date counts as not before, so that instant maps to the previous release.
            if (!version.date.isBefore(date)) {
                continue;
            }
            return version.myName;
        }

        // Reached only when no entry predates the instant. The last element is the oldest, so the
        // label names it.
        return "older than " + versions[versions.length - 1].myName;
    }
}
