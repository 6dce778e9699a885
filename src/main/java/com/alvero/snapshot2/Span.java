/*
 * Mutable holder of three longs: a start, an end and a step.
 */
package com.alvero.snapshot2;

public class Span {

    public long start;
    public long end;
    public long step;

}
