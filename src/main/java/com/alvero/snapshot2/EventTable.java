/*
 * Describes one event table of a snapshot: a normalized display name, an ordered list of typed
 * columns and an optional parent link that nests tables into a tree. addColumn builds each column
 * from a value-size code and assigns it a slot offset. Columns with reserved names are also bound
 * to role fields such as start, end, thread, frame, exception and resource. Full names, short
 * names, the root table and the icon come from walking the parent chain through the database.
 * Event times come from the start and end columns, with 0 marking an unrecorded end, and
 * column-derived caches are cleared on every addColumn.
 */
package com.alvero.snapshot2;

import com.alvero.collections.primitive.IntList;
import com.alvero.ui.Icons;
import com.alvero.util.Assertions;
import com.alvero.util.Holder;
import com.alvero.util.UnexpectedTypeException;

import java.util.ArrayList;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EventTable {
  public static final EventTable[] EMPTY = new EventTable[0];

  /**
   * Position of the table in the database, also used by AbstractObjectFilter as the slot in its
   * 128-entry per-table array.
   */
  public final int myIndex;

  @NotNull
  private final String name;

  /**
   * Cached by getFullName on its first call and never reset, so the parent column must be added
   * before that call.
   */
  @Nullable
  private String fullName;

  /**
   * Cached by getIcon on its first call; the Icons argument of later calls is ignored.
   */
  @Nullable
  private Icon icon;

  private final ArrayList<Column> columns = new ArrayList<>();

  @Nullable
  private Column[] columnCache;

  /**
   * A Holder containing null records that no such column exists, so the search is not repeated; a
   * null field means not computed yet.
   */
  @Nullable
  private Holder<StringColumn> exceptionColumnCache;

  @Nullable
  private Holder<Column> failureColumnCache;

  /**
   * Next free slot offset: value-size codes 1 and 5 take two slots, the others one.
   */
  private int nextOffset;

  @NotNull
  public final SnapshotDatabase myDb;

  @NotNull
  public PoolObjectCounter startColumn;

  @Nullable
  public PoolObjectCounter endColumn;

  @Nullable
  public StringColumn exceptionColumn;

  @Nullable
  private ForeignKeyField parentColumn;

  @Nullable
  public LongValueField resourceColumn;

  /**
   * Set only by createDurationColumn.
   */
  public PoolObjectCounter durationColumn;

  @Nullable
  public NativeRefField primaryColumn;

  @Nullable
  public NativeRefField frameColumn;

  /**
   * Filled outside this class; getObjectCount reports the size of objectIndices.
   */
  final IntList objectIndices = new IntList();
  final IntList otherIndices = new IntList();

  public EventTable(@NotNull SnapshotDatabase snapshot, int index, String name) {
    this.myDb = snapshot;
    this.myIndex = index;
    this.name = normalizeName(name);
  }

  /**
   * Maps plural category names to the singular names used in full names and EventTypes, for
   * example "Database Connections" becomes "SQL"; any other name passes through unchanged.
   */
  @NotNull
  private static String normalizeName(@NotNull String name) {
    switch (name) {
      case "Queries":
        return "Query";
      case "Stream Reads":
        return "Read";
      case "Stream Writes":
        return "Write";
      case "Channel Writes":
        return "Channel Write";
      case "Channel Reads":
        return "Channel Read";
      case "Prepared Statements":
        return "Prepared Statement";
      case "Statements":
        return "Statement";
      case "Thread Life Cycle":
        return "Thread";
      case "File I/O":
        return "File";
      case "JUnit Tests":
        return "JUnit Test";
      case "JSP/Servlet Requests":
        return "JSP/Servlet";
      case "Socket Connections":
        return "Socket";
      case "Processes":
        return "Process";
      case "Long AWT Events":
        return "Long AWT Event";
      case "Database":
      case "Database Connections":
        return "SQL";
      case "Messages":
        return "Message";
      default:
        return name;
    }
  }

  /**
   * Takes the first character of each space-separated word, so "Prepared Statement" gives "PS".
   */
  @SuppressWarnings("SSBasedInspection")
  private static String abbreviate(String name) {
    if (name.isEmpty()) return "";

    StringBuilder builder = new StringBuilder();
    for (String word : name.split(" ")) {
      builder.append(word, 0, 1);
    }
    return builder.toString();
  }

  @NotNull
  public String getFullName() {
    // Built recursively from the parent table's full name, so a Query table under Statement under
    // SQL gives "SQL.Statement.Query".
    if (fullName == null) {
      ForeignKeyField parent = getParent();
      if (parent != null) {
        fullName = myDb.getTable(parent.getTargetIndex()).getFullName() + "." + name;
      }
      else {
        fullName = name;
      }
    }
    return fullName;
  }

  @NotNull
  public Icon getIcon(@NotNull Icons icons) {
    // The choice depends on the root table's full name: servlet icon for JSP/Servlet, database
    // icon for SQL and the listed database roots, otherwise the generic event icon.
    if (icon == null) {
      final String rootName = getRootTable().getFullName();
      if (rootName.equals(EventTypes.JSP_SERVLET)) {
        icon = icons.servletIcon;
      }
      else if (rootName.equals(EventTypes.SQL_CATEGORY) || rootName.equals(EventTypes.MONGODB) ||
               rootName.equals(EventTypes.CASSANDRA) || rootName.equals(EventTypes.HBASE) ||
               rootName.equals(EventTypes.JPA_HIBERNATE) || rootName.equals(EventTypes.JPA_ECLIPSELINK) ||
               rootName.equals(EventTypes.JPA_DATANUCLEUS) || rootName.equals(EventTypes.JPA_OPENJPA)) {
        icon = icons.databaseIcon;
      }
      else {
        icon = icons.eventIcon;
      }
    }

    return icon;
  }

  /**
   * @return abbreviation of the full name
   */
  @NotNull
  public String getShortName() {
    // Recomputed on every call rather than cached; a Query table under Prepared Statement under
    // SQL gives "SQL.PS.Q".
    String shortName = abbreviate(name);
    ForeignKeyField parent = getParent();
    if (parent != null) {
      shortName = myDb.getTable(parent.getTargetIndex()).getShortName() + "." + shortName;
    }
    return shortName;
  }

  @NotNull
  public String getName() {
    return name;
  }

  /**
   * specific column initialisation
   *
   */
  public void addColumn(@NotNull String name, int valueSize) {
    Column column;

    // A duplicate name throws before any state changes, as does an unknown size code below.
    for (Column existingCol : this.columns) {
      if (name.equals(existingCol.myName)) {
        throw new RuntimeException("redefinition of column " + name);
      }
    }

    // The column number is the column's position in the columns list.
    int colnumber = this.columns.size();

    // The value-size code picks the column class: 0 native reference, 1 counter, 2 string, 3
    // parent foreign key, 4 stack trace and 5 long value. The names "frame", "thread",
    // "uptime_ns", "uptime_ns.end", "exception_str" and "resource_object_id" also bind the column
    // to a role field.
    switch (valueSize) {
      //refs
      case 0:
        switch (name) {
          case "frame":
            column = frameColumn = new NativeRefField(this, colnumber, name) {
              @Override
              @NotNull
              public String getName() {
                return "Stack Trace";
              }
            };
            break;
          case "thread":
            column = primaryColumn = new NativeRefField(this, colnumber, name) {
              @Override
              @NotNull
              public String getName() {
                return "Thread";
              }
            };
            break;
          default:
            column = new NativeRefField(this, colnumber, name);
            break;
        }
        // Example: adding "thread" (code 0), then "uptime_ns" (code 1), then a string column (code
        // 2) gives offsets 0, 1 and 3, leaving nextOffset at 4.
        column.cachedIndex = nextOffset++;
        break;

      case 1:
        switch (name) {
          case "uptime_ns.end":
            column = endColumn = new PoolObjectCounter(this, colnumber, name) {
              @NotNull@Override
              public String getName() {
                return "End";
              }

              @Override
              public String getDescription() {
                return "Event end time";
              }
            };
            break;
          case "uptime_ns":
            column = startColumn = new PoolObjectCounter(this, colnumber, name) {
              @NotNull@Override
              public String getName() {
                // The label reads "Start" only when an end column exists at the time of the call,
                // so it changes if "uptime_ns.end" is added later.
                return hasEndColumn() ? "Start" : "When";
              }

              @Override
              public String getDescription() {
                return hasEndColumn() ? "Event start time" : "Event time point";
              }
            };
            break;
          default:
            column = new PoolObjectCounter(this, colnumber, name);
            break;
        }
        column.cachedIndex = nextOffset;
        nextOffset += 2;
        break;

      case 2: {
        switch (name) {
          case "exception_str":
            column = exceptionColumn = new StringColumn(this, colnumber, name) {
              @Override
              @NotNull
              public String getName() {
                return "Exception";
              }

              @Override
              public String getDescription() {
                return "If failed with an exception, show the exception detail";
              }
            };
            break;
          default:
            column = new StringColumn(this, colnumber, name);
            break;
        }
      }
      column.cachedIndex = nextOffset++;
      break;

      case 3: {
        // Each code-3 column replaces parentColumn, so the last one added becomes the parent link.
        parentColumn = new ForeignKeyField(this, colnumber, name);
        column = parentColumn;
      }
      column.cachedIndex = nextOffset++;
      break;

      case 4:
        column = new StackTraceColumn(this, colnumber, name);
        column.cachedIndex = nextOffset++;
        break;

      case 5:
        switch (name) {
          case "resource_object_id":
            column = resourceColumn = new LongValueField(this, colnumber, name) {
              @NotNull
              @Override
              public String getName() {
                return "Object";
              }

              @Override
              @NotNull
              public String getDescription() {
                return "The object corresponding to the event";
              }
            };
            break;
          default:
            column = new LongValueField(this, colnumber, name);
            break;
        }
        column.cachedIndex = nextOffset;
        nextOffset += 2;
        break;

      default:
        throw new UnexpectedTypeException(valueSize);
    }

    // The new column changes the generic column set, so the three column caches are dropped;
    // fullName and icon are kept.
    this.columns.add(column);
    this.columnCache = null;
    this.exceptionColumnCache = null;
    this.failureColumnCache = null;
  }

  /**
   * Line-based text: the name, the column count, then each column's name and kind on separate
   * lines.
   */
  public String getDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append(name).append('\n');
    sb.append(columns.size()).append('\n');
    for (Column column : columns) {
      sb.append(column.myName).append('\n');
      sb.append(column.getKind()).append('\n');
    }
    return sb.toString();
  }

  public boolean hasResourceColumn() {
    return resourceColumn != null;
  }

  public boolean hasEndColumn() {
    return endColumn != null;
  }

  /**
   * returns true if the event has no recorded end time
   */
  public boolean hasZeroDuration(int index) {
    // An end value of 0 means the end was not recorded; a table without an end column returns
    // false.
    return endColumn != null && endColumn.getValue(index) == 0L;
  }

  public boolean hasException(int index) {
    return getException(index) != null;
  }

  @Nullable
  public String getException(int index) {
    return exceptionColumn != null ? exceptionColumn.getStringValue(index) : null;
  }

  public final boolean hasParent() {
    return parentColumn != null;
  }

  @Nullable
  public ForeignKeyField getParent() {
    return parentColumn;
  }

  /**
   * Fails through Assertions.fail when the table has no parent column.
   */
  @NotNull
  public ForeignKeyField requireParent() {
    if (parentColumn == null) {
      Assertions.fail();
    }
    return parentColumn;
  }

  @Nullable
  public final EventTable getParentTable() {
    if (parentColumn == null) return null;
    return myDb.getTable(parentColumn.getTargetIndex());
  }

  @NotNull
  public final EventTable getRootTable() {
    // Returns this table when it has no parent; otherwise follows parent tables up to the first
    // one without a parent.
    EventTable parent = this;
    while (true) {
      EventTable nextParent = parent.getParentTable();
      if (nextParent == null) return parent;
      parent = nextParent;
    }
  }

  /**
   * Returns the live list; adding to it directly skips both the duplicate check and the cache
   * reset done in addColumn.
   */
  @NotNull
  public ArrayList<Column> getColumns() {
    return columns;
  }

  /**
   * Excludes the role columns for start, end, exception, resource, thread and frame, while the
   * parent and all other columns stay; cached until the next addColumn.
   */
  public Column[] getGenericColumns() {
    if (columnCache != null) {
      return columnCache;
    }

    ArrayList<Column> genericColumns = new ArrayList<>();
    for (Column column : columns) {
      if (column != startColumn && column != endColumn && column != exceptionColumn && column != this.resourceColumn &&
          column != primaryColumn && column != frameColumn) {
        genericColumns.add(column);
      }
    }

    columnCache = genericColumns.toArray(new Column[0]);
    return columnCache;
  }

  @Nullable
  public Column getColumn(@NotNull String name) {
    for (Column column : columns) {
      if (name.equals(column.myName)) {
        return column;
      }
    }
    return null;
  }

  /**
   * Returns the first string column among the generic columns, which never includes the role field
   * exceptionColumn itself.
   */
  @Nullable
  public StringColumn getExceptionColumn() {
    if (exceptionColumnCache != null) {
      return exceptionColumnCache.get();
    }

    StringColumn column = null;
    for (Column c : getGenericColumns()) {
      if (c instanceof StringColumn) {
        column = (StringColumn) c;
        break;
      }
    }
    exceptionColumnCache = new Holder<>(column);
    return column;
  }

  /**
   * Returns the second string column in generic order, or null when there are fewer than two; the
   * result is not cached.
   */
  @Nullable
  public StringColumn getSecondExceptionColumn() {
    int count = 0;
    for (Column genericColumn : getGenericColumns()) {
      if (genericColumn instanceof StringColumn) {
        if (count == 1) {
          return (StringColumn)genericColumn;
        }
        count++;
      }
    }
    return null;
  }

  /**
   * Returns the first generic column holding either a string or a stack trace, cached like
   * getExceptionColumn.
   */
  @Nullable
  public Column getFailureColumn() {
    if (failureColumnCache != null) {
      return failureColumnCache.get();
    }

    Column column = null;
    for (Column c : getGenericColumns()) {
      if (c instanceof StringColumn || c instanceof StackTraceColumn) {
        column = c;
        break;
      }
    }
    failureColumnCache = new Holder<>(column);
    return column;
  }

  @NotNull
  public Column requireColumn(@NotNull String name) {
    Column column = getColumn(name);
    if (column == null) {
      throw new UnexpectedTypeException(name);
    }
    return column;
  }

  /**
   * creates the duration column for tables that have an end column
   */
  public void createDurationColumn() {
    // A table without an end column gets no duration column; a second call on a table that has one
    // fails the assertion.
    if (endColumn == null) return;
    if (durationColumn != null) Assertions.fail();
    durationColumn = new WallTimeMetric(this);
  }

  public long getStartTime(int index) {
    return startColumn.getValue(index);
  }

  /**
   * Without an end column the start time is returned; an end of 0 means still open and becomes
   * Long.MAX_VALUE, so range checks treat the event as never ending.
   */
  public long getEndTime(int index) {
    if (endColumn == null) {
      return getStartTime(index);
    }
    long endTime = endColumn.getValue(index);
    return endTime != 0 ? endTime : Long.MAX_VALUE;
  }

  /**
   * Like getEndTime, but an unrecorded end falls back to the start time.
   */
  public long getEndTimeOrStart(int index) {
    if (endColumn == null) return getStartTime(index);
    long endTime = endColumn.getValue(index);
    return endTime != 0 ? endTime : getStartTime(index);
  }

  /**
   * An unrecorded end falls back to the database uptime instead.
   */
  public long getEndTimeOrDbEnd(int index) {
    if (endColumn == null) return getStartTime(index);
    long endTime = endColumn.getValue(index);
    return endTime != 0 ? endTime : myDb.getUptimeNs();
  }

  public long getDuration(int index) {
    // Clamped at 0, so an unrecorded end gives 0: start 500 with end 0 gives max(-500, 0) = 0.
    if (endColumn == null) return 0;
    return Math.max(endColumn.getValue(index) - startColumn.getValue(index), 0);
  }

  /**
   * @param recordIndex row index
   * @return 0 if the row's table id is 0
   */
  public int getParentIndex(int recordIndex) {
    // The row's table id selects an entry of myDb.tableSizes; id 0 returns 0 without a lookup.
    int tableIndex = myDb.getRowTableId(recordIndex);

    if (tableIndex == 0) {
      return 0;
    }

    return myDb.tableSizes.get(tableIndex);
  }

  public int getObjectCount() {
    return objectIndices.size();
  }

  public int getFrameValue(int index) {
    // Both accessors return 0 when the table lacks the column.
    return frameColumn != null ? frameColumn.resolveRef(index) : 0;
  }

  public int getPrimaryValue(int index) {
    return primaryColumn != null ? primaryColumn.resolveRef(index) : 0;
  }

  @Override
  public String toString() {
    return "EventTable@" + Integer.toHexString(hashCode()) + "{" + getFullName() + "}";
  }

  public boolean isKnown() {
    // True when the full name is among the database's fullTopTableNames.
    return myDb.fullTopTableNames.contains(getFullName());
  }
}
