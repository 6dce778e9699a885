package com.alvero.probes.triggers.actions;

/**
 * Starts CPU sampling.
 */
public class StartSamplingAction extends Action {
}
