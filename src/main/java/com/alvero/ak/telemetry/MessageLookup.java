/*
 * Finds the database's message event table and its "Message" and "Category" string columns,
 * bundling all three in a MessageInfo. It returns null when the database has no message table, and
 * requires both columns to exist.
 */
package com.alvero.ak.telemetry;

import com.alvero.snapshot2.Column;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.StringColumn;
import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MessageLookup {
  @Nullable
  public static MessageInfo findMessageAndCategory(@NotNull SnapshotDatabase db) {
    EventTable info = db.getMessageTable();
    if (info == null) {
      return null;
    }
    StringColumn messageField = null;
    StringColumn categoryField = null;
    // Columns are matched by exact name; if a name occurs twice the last match wins, and a match
    // is cast to StringColumn.
    for (Column f : info.getColumns()) {
      if ("Message".equals(f.myName)) {
        messageField = (StringColumn)f;
      } else if ("Category".equals(f.myName)) {
        categoryField = (StringColumn)f;
      }
    }
    // Both columns must be found; a table missing either one fails the assertion before
    // MessageInfo is built.
    if (messageField == null) {
      Assertions.fail();
    }
    if (categoryField == null) {
      Assertions.fail();
    }
    return new MessageInfo(info, messageField, categoryField);
  }

  public static final class MessageInfo {
    @NotNull public final EventTable info;
    @NotNull public final StringColumn messageField;
    @NotNull public final StringColumn categoryField;

    public MessageInfo(@NotNull EventTable info, @NotNull StringColumn messageField,
                       @NotNull StringColumn categoryField) {
      this.info = info;
      this.messageField = messageField;
      this.categoryField = categoryField;
    }
  }
}
