/*
 * Static helpers over log events: ordering events by traversal, finding an event's structural
 * parent, and building display labels. It also aggregates a session's module durations by group
 * and counts its test events by status. Traversal uses EventVisitor, and per-session iteration
 * uses EventIterable filtered by event class.
 */
package com.alvero.youmonitor;

import com.alvero.util.Counter;
import com.alvero.util.Counter;
import com.alvero.util.Pair;
import com.alvero.util.MathUtil;
import com.alvero.heap.stats.ClassNames;
import java.util.IdentityHashMap;
import com.alvero.youmonitor.testing.AssumptionEvent;
import com.alvero.youmonitor.testing.TestStepEvent;
import com.alvero.youmonitor.repository.EventIterable;
import com.alvero.youmonitor.repository.EventVisitor;
import com.alvero.youmonitor.repository.Result;
import com.alvero.youmonitor.repository.Session2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestTreeUtils {
	// Sorts the events so that the last visited one comes first
	public static void sortByVisit(final @NotNull List<? extends LogEvent> eventList) {
		// Keys on identity, so events that are equal but distinct still get their own index.
		// Indices count up from 0 in walk order; visiting a, b, c gives 0, 1, 2, and the sort
		// yields c, b, a.
		final IdentityHashMap<LogEvent, Integer> visitIndices = new IdentityHashMap<LogEvent, Integer>();
		new EventVisitor() {
			private int myIndex;

			@Override
			protected @NotNull Result visit(@NotNull LogEvent event) {
				visitIndices.put(event, myIndex ++);
				return Result.CONTINUE;
			}
		}.walk(eventList);
		eventList.sort((o1, o2) -> MathUtil.compare(visitIndices.get(o2), visitIndices.get(o1)));
	}

	public static @Nullable LogEvent findParent(@NotNull LogEvent event) {
		// Checks are made in order and the first match wins. Any other event type has no parent
		// here and yields null.
		if (event instanceof TestStepEvent) {
			return findAncestor(event);
		} else if (event instanceof AssumptionEvent) {
			return findAncestor(event);
		} else if (event instanceof com.alvero.youmonitor.phases.TrackedEvent) {
			com.alvero.youmonitor.phases.TrackedEvent tracked = (com.alvero.youmonitor.phases.TrackedEvent) event;
			return tracked.findPhase();
		}
		return null;
	}

	private static @Nullable LogEvent findAncestor(@NotNull LogEvent event) {
		// Starts from the parent, so the event itself never counts. The result is null if the
		// chain ends without reaching a phase, project or test case.
		LogEvent ancestor = event.parent;
		while (ancestor != null) {
			if (ancestor instanceof com.alvero.youmonitor.phases.PhaseEvent ||
					ancestor instanceof com.alvero.youmonitor.modules.ProjectEvent ||
					ancestor instanceof com.alvero.youmonitor.testing.TestCaseEvent) {
				return ancestor;
			}
			ancestor = ancestor.parent;
		}
		return null;
	}

	public static @NotNull String displayName(@NotNull LogEvent event) {
		String name = null;
		// The first matching type decides the label; for example, a CallEvent becomes the short
		// class name plus "." plus the method name, and a ModuleEvent becomes "project:module".
		if (event instanceof com.alvero.youmonitor.testing.TestCaseEvent) {
			com.alvero.youmonitor.testing.TestCaseEvent testCase = (com.alvero.youmonitor.testing.TestCaseEvent) event;
			name = testCase.getTestName();
		} else if (event instanceof AssumptionEvent) {
			AssumptionEvent assumption = (AssumptionEvent) event;
			name = assumption.message;
		} else if (event instanceof TestStepEvent) {
			TestStepEvent tracked = (TestStepEvent) event;
			name = tracked.stepName;
		} else if (event instanceof com.alvero.youmonitor.phases.PhaseEvent) {
			com.alvero.youmonitor.phases.PhaseEvent phase = (com.alvero.youmonitor.phases.PhaseEvent) event;
			name = phase.myName;
		} else if (event instanceof com.alvero.youmonitor.calls.CallEvent) {
			com.alvero.youmonitor.calls.CallEvent call = (com.alvero.youmonitor.calls.CallEvent) event;
			name = ClassNames.getShortName(call.className) + "." + call.methodName;
		} else if (event instanceof com.alvero.youmonitor.members.MemberEvent) {
			com.alvero.youmonitor.members.MemberEvent file = (com.alvero.youmonitor.members.MemberEvent) event;
			name = ClassNames.getShortName(file.className) + "." + file.memberName;
		} else if (event instanceof com.alvero.youmonitor.modules.ModuleEvent) {
			com.alvero.youmonitor.modules.ModuleEvent moduleEvent = ((com.alvero.youmonitor.modules.ModuleEvent) event);
			name = moduleEvent.getProjectName() + ":" + moduleEvent.moduleName;
		} else if (event instanceof com.alvero.youmonitor.phases.TrackedEvent) {
			com.alvero.youmonitor.phases.TrackedEvent tracked = (com.alvero.youmonitor.phases.TrackedEvent) event;
			name = tracked.phaseName;
			if (name.isEmpty()) {
				name = "<No phase>";
			}
		} else {
			// Types without a branch fall back to the event's own title.
			name = event.getTitle();
		}
		return name;
	}

	// Sums module event durations per group, largest total first
	public static @NotNull List<? extends Pair<String, Long>> totalsByName(Session2 session) {
		Map<String, Counter> map = new HashMap<>();
		for (com.alvero.youmonitor.modules.ModuleEvent event : new EventIterable<>(session, com.alvero.youmonitor.modules.ModuleEvent.class)) {
			// Events sharing a group key add into one Counter; durations 5 and 3 for A and 10 for
			// B give [(B, 10), (A, 8)]. Groups with equal totals come out in HashMap order.
			map.computeIfAbsent(event.getGroupKey(), name -> new Counter()).add(event.getDuration());
		}
		List<Pair<String, Long>> list = new ArrayList<>();
		for (Map.Entry<String, Counter> entry : map.entrySet()) {
			list.add(new Pair<>(entry.getKey(), entry.getValue().get()));
		}
		list.sort((o1, o2) -> -MathUtil.compareLongs(o1.getSecond(), o2.getSecond()));
		return list;
	}

	public static <T extends LogEvent & HasStatus> void countByStatus(@NotNull Session2 session, @NotNull Class<T> clazz,
			@NotNull Counter total, @NotNull Counter passed, @NotNull Counter failed, @NotNull Counter skipped) {
		for (T testCase : new EventIterable<>(session, clazz)) {
			// The counters are never reset, so counts are added to whatever the caller passed in.
			// Each event raises total and exactly one status counter; a status outside the three
			// throws after total has already been raised.
			total.increment();
			TestStatus status = testCase.getStatus();
			if (status == TestStatus.PASSED) {
				passed.increment();
			} else if (status == TestStatus.FAILED) {
				failed.increment();
			} else if (status == TestStatus.SKIPPED) {
				skipped.increment();
			} else {
				throw new RuntimeException("Unknown status=" + status);
			}
		}
	}
}
