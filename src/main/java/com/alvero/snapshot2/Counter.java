/*
 * Mutable pair of public ints: a value and a count for it.
 */
package com.alvero.snapshot2;

public class Counter {

    public int myValue;
    public int count;

}
