/*
 * Exposes exception throw counts as a table metric named "Count" that is backed by an
 * ExceptionStore. It translates frame indexes through an optional IndexMap before a count is
 * looked up. getCount and computeFor do not serve per-frame counts and throw instead. Callers such
 * as ExceptionRow fetch the store with getData and query it with a frame from mapFrame. The
 * default value is the store's total count.
 */
package com.alvero.exceptions;

import com.alvero.collections.primitive.IndexMap;
import com.alvero.snapshot2.AsIsMetric;
import com.alvero.snapshot2.ProfiledThread;

import org.jetbrains.annotations.NotNull;

public class ExceptionCountMetric extends AsIsMetric {

    private final ExceptionStore data;

    /**
     * May be null, in which case mapFrame returns every frame unchanged.
     */
    private final IndexMap frameMap;

    public ExceptionCountMetric(@NotNull ExceptionStore data,
                                IndexMap frameMap) {

        if (data == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        this.data = data;
        this.frameMap = frameMap;
    }

    public final ExceptionStore getData() {

        return data;
    }

    @Override
    public final long getCount(int frameIndex) {

        throw new UnsupportedOperationException();
    }

    @Override
    public final long computeFor(ProfiledThread thread, int frameIndex) {

        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public String getName() {
        return "Count";
    }

    @Override
    @NotNull
    public final String getDescription() {

        return "Exception throw count";
    }

    @Override
    public boolean isStatic() {

        return true;
    }

    @Override
    public final long getDefaultValue() {

        // Reflects the total as of the store's last loadRecords or setRecords call, so it reads 0
        // before either has run.
        return data.getTotalCount();
    }

    public final int mapFrame(int frame) {

        if (this.frameMap == null) {
            return frame;
        }

        // A lookup result of 0 falls back to the input frame. A frame 7 whose lookup gives 0 stays
        // 7, and no frame can be mapped onto 0.
        int result = this.frameMap.get(frame);
        return result != 0 ? result : frame;
    }
}
