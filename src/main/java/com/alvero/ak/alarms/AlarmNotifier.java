/*
 * Scans a snapshot's message event table for events newer than any seen before and raises a
 * warning notification for the newest one whose category is "Alarm". checkAlarms is meant to be
 * called again and again; lastAlarmTime carries over between calls, so each event is looked at
 * only once. The notification work is queued on the AWT event thread, where the previous alarm
 * notification is dismissed and its disconnect callback dropped before the new one is shown. Its
 * link opens the profiler view and shows the alarm's event row.
 */
package com.alvero.ak.alarms;

import com.alvero.ak.actions2.CaptureLauncher;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;
import com.alvero.ak.telemetry.MessageLookup;
import com.alvero.component.SessionComponent;
import com.alvero.controller.ProfilerController;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.IndexCursor;
import com.alvero.snapshot2.Row;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.HyperlinkHandler;
import com.alvero.util.StringUtils;

import java.awt.EventQueue;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AlarmNotifier {

  @NotNull private static final String ALARM_KIND = "Alarm";

  @NotNull private final SessionComponent sessionComponent;
  @NotNull private final SnapshotDatabase myDb;
  @NotNull private final JComponent component;

  private @NotNull final ProfilerController session;
  /**
   * Looked up lazily; while the lookup gives null, checkAlarms returns at once and tries the
   * lookup again on its next call.
   */
  private @Nullable MessageLookup.MessageInfo alarmTable;
  /**
   * Start time of the newest event seen so far, in any category; only events that start later are
   * considered.
   */
  private long lastAlarmTime;
  private @Nullable NotificationModel currentNotification;
  private @Nullable Runnable currentRemoveAction;

  public AlarmNotifier(@NotNull SessionComponent sessionComponent, @NotNull SnapshotDatabase myDb, @NotNull JComponent component) {
    this.sessionComponent = sessionComponent;
    this.myDb = myDb;
    this.component = component;
    session = myDb.getControllerOrFail();
  }

  private void ensureTable() {
    if (alarmTable == null) {
      alarmTable = MessageLookup.findMessageAndCategory(myDb);
    }
  }

  /**
   * Example: with lastAlarmTime 100 and rows starting at 120 (Alarm), 110 (Alarm) and 130 (Info),
   * the 120 row becomes maxIndex, the 110 row is skipped, the 130 row raises the maximum but is
   * not an alarm, and lastAlarmTime ends at 130.
   */
  void checkAlarms() {
    ensureTable();
    if (alarmTable == null) {
      return;
    }

    int maxIndex = -1;
    long maxStartTime = lastAlarmTime;

    EventTable eventTable = alarmTable.info;

    IndexCursor events = myDb.getRowIterator(eventTable);
    while (events.hasNext()) {
      int row = events.next();
      long startTime = eventTable.getStartTime(row);
      // Skips already-seen events, and also any row that starts no later than a row met earlier in
      // this scan.
      if (startTime <= maxStartTime) {
        continue;
      }
      maxStartTime = startTime;

      String category = alarmTable.categoryField.getStringOr(row, "");
      if (ALARM_KIND.equals(category)) {
        maxIndex = row;
      }
    }

    // Advanced even when no alarm is found, so events that were not alarms are not scanned again.
    lastAlarmTime = maxStartTime;

    if (maxIndex == -1) {
      return;
    }

    String eventMessage = alarmTable.messageField.getStringOr(maxIndex, "");
    // Captured now so the link handler shows the exact row found in this scan.
    Row row = new Row(eventTable, maxIndex);

    EventQueue.invokeLater(() -> {
      NotificationManager manager = sessionComponent.getNotificationManager();

      // Only one alarm notification stays up: the previous one is dismissed and its disconnect
      // callback removed.
      if (currentNotification != null) {
        manager.dismiss(currentNotification);
        if (currentRemoveAction != null) {
          session.removeDisconnectCallback(currentRemoveAction);
        }
      }

      NotificationModel model = new NotificationModel(Severity.WARNING);
      model.setMessage("<b>Alarm in " + session.getSessionName() + "</b>.\n" +
              StringUtils.truncate(eventMessage, 200) +
              "\n\n<a href='action://show-alarm-detail'>Show detail</a>");

      // The same Runnable is registered as a disconnect callback, so the notification also closes
      // when the session disconnects.
      Runnable removeAction = () -> manager.dismiss(model);
      model.addLinkListener(new HyperlinkHandler() {
        @Override
        public void onActionLink(@NotNull String actionId) {
          removeAction.run();
          // Unregistered after running, so a later disconnect does not dismiss the notification a
          // second time.
          session.removeDisconnectCallback(removeAction);
          CaptureLauncher.openProfilerView(sessionComponent, session);
          DataContext context = ContextUtil.createContext(component);
          AlarmViews.showEvent(sessionComponent, context, row);
        }
      });
      manager.show(model);
      currentNotification = model;
      currentRemoveAction = removeAction;

      session.addDisconnectCallback(removeAction);
    });
  }
}
