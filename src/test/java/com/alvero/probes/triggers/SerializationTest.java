/*
 * Builds trigger listeners with their actions in code, serializes them to text and parses the text
 * back through a TriggerListenerTypeFactory. It checks that serializing again gives the same text
 * and that chosen fields survive. Further cases cover removing recording actions from every list
 * of a MethodListener, parse errors on malformed text, and the text form of Duration.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.Action;
import com.alvero.probes.triggers.actions.ActionTypeFactory;
import com.alvero.probes.triggers.actions.CaptureHprofSnapshotAction;
import com.alvero.probes.triggers.actions.PrintMessageAction;
import com.alvero.probes.triggers.actions.RecordMethodInvocationAction;
import com.alvero.probes.triggers.actions.SleepAction;
import com.alvero.probes.triggers.actions.StartSamplingAction;
import com.alvero.util.ProfilerException;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SerializationTest {
  /**
   * Shared by the parsing cases. The ActionTypeFactory it wraps supplies the action types nested
   * under each listener.
   */
  private final TriggerListenerTypeFactory<Action> factory = new TriggerListenerTypeFactory<>(new ActionTypeFactory<>());

  @Test
  void triggersRoundTrip() {
    HeapMemoryUsageListener<Action> heap = new HeapMemoryUsageListener<>();
    heap.myUsageThresholdPercent = 70;
    // A zero duration is set explicitly so that this value, too, must survive the round trip.
    heap.myMinimumTimeToActivate = Duration.ZERO;
    heap.getActions().add(new CaptureHprofSnapshotAction());

    CpuUsageListener<Action> cpu = new CpuUsageListener<>();
    cpu.getActions().add(new StartSamplingAction());
    SleepAction sleep = new SleepAction();
    sleep.myDuration = new Duration(250L, Duration.Unit.MILLISECONDS);
    cpu.getActions().add(sleep);

    MethodListener<Action> method = new MethodListener<>();
    method.myMethodPattern = "com.example.Service : handle(*)";
    method.myFillParams = false;
    PrintMessageAction print = new PrintMessageAction();
    print.myOutput = "stdout";
    // The message mixes a newline, quotes and a backslash, so the round trip holds only if
    // serializing escapes them and parsing restores them.
    print.myMessage = "Entering: ${CLASS}:${METHOD}\n  this: \"${THIS}\" \\ done";
    method.getOnEnterActions().add(print);
    method.getOnReturnActions().add(new RecordMethodInvocationAction());

    String text = Serialization.serializeListeners(Arrays.asList(heap, cpu, method));
    ArrayList<TriggerListener<Action>> parsed = factory.deserialize(text);

    assertEquals(3, parsed.size());
    // Serializing the parsed list must reproduce the text exactly, which covers every field at
    // once without naming each one.
    assertEquals(text, Serialization.serializeListeners(parsed));
    HeapMemoryUsageListener<Action> heap2 = (HeapMemoryUsageListener<Action>) parsed.get(0);
    assertEquals(70, heap2.myUsageThresholdPercent);
    assertInstanceOf(CaptureHprofSnapshotAction.class, heap2.getActions().get(0));
    assertEquals(new Duration(250L, Duration.Unit.MILLISECONDS), ((SleepAction) parsed.get(1).getActions().get(1)).myDuration);
    MethodListener<Action> method2 = (MethodListener<Action>) parsed.get(2);
    assertEquals(print.myMessage, ((PrintMessageAction) method2.getOnEnterActions().get(0)).myMessage);
    assertTrue(method2.hasRecordMethodInvocationActions());
    // No exception actions were added, so after parsing the list must exist and be empty.
    assertEquals(0, method2.getOnExceptionActions().size());
  }

  @Test
  void recordingIsRemovedFromAllLists() {
    MethodListener<Action> method = new MethodListener<>();
    method.getOnEnterActions().add(new StartSamplingAction());
    method.getOnEnterActions().add(new RecordMethodInvocationAction());
    method.getOnExceptionActions().add(new RecordMethodInvocationAction());
    // The recording action is second in the enter list, so its index is 1.
    assertEquals(1, method.findRecordMethodInvocationAction(method.getOnEnterActions()));
    // Removal reaches every list: the enter list keeps only its sampling action, and the exception
    // list then reports -1.
    method.removeRecordMethodInvocationActions();
    assertEquals(1, method.getOnEnterActions().size());
    assertEquals(-1, method.findRecordMethodInvocationAction(method.getOnExceptionActions()));
  }

  @Test
  void errorsNameTheLine() {
    // A bad duration value on the second line must be reported with that line's number.
    ProfilerException e = assertThrows(ProfilerException.class, () -> factory.deserialize("Timer delay=5m\n  Sleep duration=soon\n"));
    assertTrue(e.getMessage().contains("line 2"), e.getMessage());
    // Also rejected: this single Timer line, an onenter: section under a Timer, and an indented
    // action with no listener line above it.
    assertThrows(ProfilerException.class, () -> factory.deserialize("Timer period=5m"));
    assertThrows(ProfilerException.class, () -> factory.deserialize("Timer\n  onenter: StartSampling"));
    assertThrows(ProfilerException.class, () -> factory.deserialize("  StartSampling"));
  }

  @Test
  void durationText() {
    // A bare number equals new Duration(30L) with its default unit. The suffixes m and ms select
    // minutes and milliseconds, and a negative value is rejected.
    assertEquals(new Duration(30L), new Duration("30"));
    assertEquals(new Duration(5L, Duration.Unit.MINUTES), new Duration("5m"));
    assertEquals(new Duration(20L, Duration.Unit.MILLISECONDS), new Duration("20ms"));
    assertThrows(ProfilerException.class, () -> new Duration("-1s"));
  }
}
