/*
 * Supplies DifferentialSeries with a per-second rate for each difference, so any positive
 * difference shows as at least 1.
 */
package com.alvero.ak.telemetry;

import com.alvero.util.MathUtil;
import com.alvero.ak.ad.graph.DifferentialSeries;
import com.alvero.ak.ad.graph.ScaledSeries;
import com.alvero.snapshot2.ThreadSnapshot;

public class ExceptionRateCalculator extends DifferentialSeries<ThreadSnapshot> {

    public ExceptionRateCalculator(ScaledSeries src)
    {
        super(src);
    }

    @Override
    protected long rate(long diff, long intervalMils) {
        if (diff <= 0) {
            return 0;
        }
        // Example: a diff of 3 over 2000 ms gives 1.5 per second before MathUtil.round, and a
        // result that rounds to 0 becomes 1.
        long rate = MathUtil.round(diff / (intervalMils / 1000.0));
        return (rate != 0L) ? rate : 1;
    }
}
