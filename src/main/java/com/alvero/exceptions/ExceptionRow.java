/*
 * One row of the exceptions tree: an exception class, a ProfiledThread, or both, with byMethod
 * selecting which of them labels the row. Its value comes from the ExceptionStore behind a metric,
 * keyed by the row's method and class, where a null side matches any value.
 */
package com.alvero.exceptions;

import com.alvero.heap.stats.ClassKey;
import com.alvero.snapshot2.ProfiledThread;

final class ExceptionRow {

    public static final ExceptionRow[] EMPTY = new ExceptionRow[0];

    public final ProfiledThread method;

    public final ClassKey location;

    /**
     * True for rows that list an exception class, labelled from location. False for rows that list
     * a method, labelled from method.
     */
    public final boolean byMethod;

    public ExceptionRow(ClassKey location, ProfiledThread method, boolean byMethod) {

        this.location = location;
        this.method = method;
        this.byMethod = byMethod;
    }

    public long getValue(ExceptionCountMetric metric, boolean filtered) {

        // Passes frame 0, the slot where ExceptionStore keeps the sum over all throw frames,
        // through mapFrame.
        return computeValue(metric, method, location, 0, filtered);
    }

    public static long computeValue(ExceptionCountMetric metric, ProfiledThread method, ClassKey location, int span, boolean filtered) {

        ExceptionStore data = metric.getData();

        return data.getCount(method, location, filtered, metric.mapFrame(span));
    }

    public String getLabel() {

        if (byMethod) {
            return location.getClassFile().getFullName();
        } else {
            return method.getName();
        }
    }

    public String getKeyString() {

        // Empty strings stand in for null parts, so a class row with no method gives the class
        // name followed by ";".
        return (location != null ? location.getClassFile().getFullName() : "") + ";" + (method != null ? Integer.toString(method.id) : "");
    }
}
