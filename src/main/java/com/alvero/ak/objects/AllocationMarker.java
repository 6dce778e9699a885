package com.alvero.ak.objects;

/**
 * Represents set of objects without recorded allocation
 */
public final class AllocationMarker {
}
