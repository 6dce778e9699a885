package com.alvero.probes.triggers.actions;

/**
 * Stops CPU profiling.
 */
public class StopCpuProfilingAction extends Action {
}
