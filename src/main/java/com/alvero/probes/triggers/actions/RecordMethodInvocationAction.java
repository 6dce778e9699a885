package com.alvero.probes.triggers.actions;

/**
 * Records the invocation as an event, with what the method trigger's record options name.
 */
public class RecordMethodInvocationAction extends Action {
}
