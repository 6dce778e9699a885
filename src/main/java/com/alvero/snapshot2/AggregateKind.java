/*
 * Lists the ways child values are combined, each with the suffix added to an aggregate column's
 * name.
 */
package com.alvero.snapshot2;

import com.alvero.util.UnexpectedTypeException;

public enum AggregateKind {
    /**
     * SUM's suffix is empty, so a sum column keeps the bare child column name.
     */
    SUM(""), CNT(".Count"), MIN(".Min"), MAX(".Max");

    public final String suffix;

    AggregateKind(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Only MIN and MAX have a name here.
     */
    public String getName() {
        switch (this) {
            case MIN:
                return "Min";
            case MAX:
                return "Max";
            default:
                throw new UnexpectedTypeException(this);
        }
    }
}
