/*
 * Turns a flag word into one of four allocation modes and gives a short text description of each
 * mode. fromFlags tests the flags in a fixed order, and describe returns one or two lines of text
 * that depend on the mode and on whether recording is still running. The is* predicates compare
 * the constant by identity, and isStackRecording groups the two modes that record stacks.
 */
package com.alvero.snapshot2;

import com.alvero.controller.FlagNames;
import com.alvero.util.UnexpectedTypeException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public enum AllocationMode {
    NONE,
    EXACT_STACKS,
    SAMPLED_STACKS,
    OBJECT_COUNTING;

    public boolean isNone(){
        return this == NONE;
    }

    public boolean isExact(){
        return this == EXACT_STACKS;
    }

    public boolean isSampled(){
        return this == SAMPLED_STACKS;
    }

    public boolean isCounting(){
        return this == OBJECT_COUNTING;
    }

    /**
     * True for EXACT_STACKS and SAMPLED_STACKS; false for OBJECT_COUNTING and NONE.
     */
    public boolean isStackRecording(){
        return isExact() || isSampled();
    }

    @NotNull
    public static AllocationMode fromFlags(long flags) {
        // The order of the checks sets precedence: if the full and sampled flags are both set, the
        // result is EXACT_STACKS, and counting is chosen only when neither stack flag is set. A
        // word with none of the three flags gives NONE.
        if (FlagNames.isFullAllocationRecording(flags)) {
            return EXACT_STACKS;
        } else if (FlagNames.isSampledAllocationRecording(flags)) {
            return SAMPLED_STACKS;
        } else if (FlagNames.isAllocationCounting(flags)) {
            return OBJECT_COUNTING;
        } else {
            return NONE;
        }
    }

    /**
     * Gives one or two strings for display. Two-line texts are split across list elements, so
     * callers must show each element on its own line instead of joining only the first.
     */
    @NotNull
    public List<String> describe(boolean inProgress) {
        List<String> singletonList;
        if (this == NONE) {
            if (inProgress) {
                singletonList = Collections.singletonList("Allocations are not being recorded");
            } else {
                singletonList = Collections.singletonList("Allocations were not recorded");
            }
        } else if (this == EXACT_STACKS) {
            if (inProgress) {
                singletonList = Arrays.asList("Object allocation recording with", "exact stacks is in progress");
            } else {
                singletonList = Arrays.asList("Object allocations were recorded", "with exact stacks");
            }
        } else if (this == SAMPLED_STACKS) {
            if (inProgress) {
                singletonList = Arrays.asList("Object allocation recording with   ", "estimated stacks is in progress");
            } else {
                singletonList = Arrays.asList("Object allocations were recorded", "with estimated stacks");
            }
        } else if (this != OBJECT_COUNTING) {
            // This branch throws for any constant that has no branch above, so a new mode must get
            // its own text before it can be described.
            throw new UnexpectedTypeException(this);
        } else if (inProgress) {
            singletonList = Arrays.asList("Object allocation counting", "is in progress");
        } else {
            singletonList = Collections.singletonList("Object allocations were counted");
        }
        return singletonList;
    }
    

}
