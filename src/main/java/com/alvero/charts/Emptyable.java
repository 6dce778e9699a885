/*
 * Contract with a single check, isEmpty; ChartSection accepts one through setEmptiness.
 */
package com.alvero.charts;

public interface Emptyable {
    boolean isEmpty();
}
