/*
 * Holds one aggregated exception entry: the ProfiledThread it is attributed to, its throw and
 * catch frames, its exception class and an occurrence count. The ProfiledThread is wrapped in a
 * MethodKey, whose equality, hash and ordering delegate to it, so records can be grouped or sorted
 * by it. Both constructors reject a null method. The public one converts a ClassRef into a
 * ClassKey, while the protected one takes a ClassKey as is.
 */
package com.alvero.exceptions;

import com.alvero.heap.stats.ClassKey;
import com.alvero.obfuscator.ClassRef;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.ProfiledThread;

import org.jetbrains.annotations.NotNull;

public class ExceptionRecord {

    @NotNull
    private final MethodKey key;

    /**
     * Null when the public constructor receives a null ClassRef.
     */
    public final ClassKey exceptionClass;

    public final CallFrame throwFrame;

    public final CallFrame catchFrame;

    /**
     * Public and mutable. ExceptionStore sums it into its total and its cached per-frame counts,
     * so a change made after that summing is not reflected in either.
     */
    public long myCount;

    public ExceptionRecord(@NotNull ProfiledThread method,
                           CallFrame throwFrame,
                           CallFrame catchFrame,
                           ClassRef exceptionClass,
                           long count) {

        if (method == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        // ClassKey.forClass produces the key that ExceptionStore uses when grouping and matching
        // by exception class.
        this.exceptionClass = exceptionClass == null ? null : ClassKey.forClass(exceptionClass);
        this.throwFrame = throwFrame;
        this.catchFrame = catchFrame;
        this.myCount = count;
        this.key = new MethodKey(method);
    }

    protected ExceptionRecord(@NotNull ProfiledThread method,
                              CallFrame throwFrame,
                              CallFrame catchFrame,
                              ClassKey exceptionClass,
                              long count) {

        if (method == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        this.exceptionClass = exceptionClass;
        this.throwFrame = throwFrame;
        this.catchFrame = catchFrame;
        this.myCount = count;
        this.key = new MethodKey(method);
    }

    @NotNull
    public final ProfiledThread getMethod() {

        // key is final and set by both constructors, and MethodKey rejects a null method, so this
        // check only upholds the @NotNull contract.
        final ProfiledThread md = key.method;
        if (md == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return md;
    }

    /**
     * Implements raw Comparable, so compareTo casts its argument to MethodKey and throws
     * ClassCastException for any other type. Ordering uses ProfiledThread.compareByName while
     * equality and hashing use ProfiledThread.equals and hashCode, two separate rules.
     */
    public static final class MethodKey implements Comparable {

        @NotNull
        public final ProfiledThread method;

        public MethodKey(@NotNull ProfiledThread method) {

            if (method == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            this.method = method;
        }

        public int compareByMethod(@NotNull MethodKey mk) {

            if (mk == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            return method.compareByName(mk.method);
        }

        @Override
        public boolean equals(Object object) {

            if (this == object) {
                return true;
            } else if (!(object instanceof MethodKey)) {
                return false;
            } else {
                MethodKey other = (MethodKey) object;
                return method.equals(other.method);
            }
        }

        @Override
        public int hashCode() {

            return method.hashCode();
        }

        @Override
        public int compareTo(@NotNull Object object) {

            if (object == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }

            return compareByMethod((MethodKey) object);
        }
    }
}
