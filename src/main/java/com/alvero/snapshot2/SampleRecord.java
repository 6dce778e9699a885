/*
 * An IntHolder subtype that adds no fields or behavior of its own.
 */
package com.alvero.snapshot2;

public class SampleRecord extends IntHolder {

    public SampleRecord() {
    }

}
