/*
 * Declares two constants, BOUND1 and BOUND2, with no fields or behavior.
 */
package com.alvero.ak.ad.cache;

public enum Bound {
    BOUND1, BOUND2
}
