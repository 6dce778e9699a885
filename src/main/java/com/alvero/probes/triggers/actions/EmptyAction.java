package com.alvero.probes.triggers.actions;

/**
 * Does nothing; for testing trigger events.
 */
public class EmptyAction extends Action {
}
