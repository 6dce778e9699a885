package com.alvero.snapshot2;

/**
 * Common base of the per-row statistics records whose value field orders them in time.
 */
public class BaseStats extends IntHolder {
}
