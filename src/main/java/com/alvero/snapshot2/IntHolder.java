/*
 * Mutable holder for one int that callers update in place.
 */
package com.alvero.snapshot2;

public class IntHolder {

    public int value;

}
