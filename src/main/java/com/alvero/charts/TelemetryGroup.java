/*
 * Groups ChartSections under one shared title, ranks the group by keywords in that title, and
 * counts it as empty only when every member is empty.
 */
package com.alvero.charts;

import java.util.ArrayList;

import com.alvero.snapshot2.EventTypes;

import org.jetbrains.annotations.NotNull;

final class TelemetryGroup implements ChartGroup {
    @NotNull
    final String title;
    /**
     * Filled by callers; the constructor leaves it empty.
     */
    @NotNull
    final ArrayList<ChartSection> members;

    TelemetryGroup(@NotNull final String title) {
        if (title == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.title = title;
        this.members = new ArrayList<ChartSection>();
    }

    @Override
    @NotNull
    public String getTitle() {
        final String title = this.title;
        if (title == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return title;
    }

    @Override
    public int getSortRank() {
        // Checks run in order and the first match wins, so "Web Sockets" ranks 1, not 3; a title
        // matching nothing ranks 10.
        if (this.title.equals("Basic Telemetry")) {
            return 0;
        }
        final String lowerTitle = this.title.toLowerCase();
        if (lowerTitle.contains("web") || lowerTitle.contains("servlet")) {
            return 1;
        }
        if (lowerTitle.contains(EventTypes.SQL_CATEGORY_LOWER) || lowerTitle.contains("mongo") || lowerTitle.contains("hbase") || lowerTitle.contains("cassandra") || lowerTitle.contains("jpa")) {
            return 2;
        }
        if (lowerTitle.contains("socket") || lowerTitle.contains("channel")) {
            return 3;
        }
        return 10;
    }

    @Override
    public boolean isEmpty() {
        // With no members the loop does nothing and the group counts as empty.
        for (final ChartSection member : this.members) {
            if (!member.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
