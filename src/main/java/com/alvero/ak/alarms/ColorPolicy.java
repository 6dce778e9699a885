/*
 * Decides which event tables the timeline shows and which icon colors they get. Visibility comes
 * from the ViewMode filter, is cached per table and can be overridden with setVisible;
 * getFilteredItems and getVisibilityMask turn it into a list or a mask indexed by table. Root
 * tables get a category color from a fixed map, and unknown categories take the next palette
 * color. Child tables also get an operation color chosen by keywords in their name or by a
 * rotating palette kept per root table. Listeners hear of changes only when fireSettingsChanged is
 * called.
 */
package com.alvero.ak.alarms;

import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Assertions;
import com.alvero.util.UnexpectedTypeException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ColorPolicy {

  /**
   * Static, so it is shared by every instance; categoryColor adds each unknown category to it, and
   * later lookups from any instance then find that color.
   */
  private static final HashMap<String, Color> colorsByCategory;

  static {
    colorsByCategory = new HashMap<String, Color>();
    colorsByCategory.put("Socket", new Color(143, 188, 143));
    colorsByCategory.put("JSP/Servlet", new Color(0x87cefa));
    colorsByCategory.put("File", new Color(0xb0c4de));
    colorsByCategory.put("Message", Theme.messages.messageColor);
    colorsByCategory.put("Process", new Color(168, 186, 9));
    colorsByCategory.put("Thread", new Color(0x32cd32));
    colorsByCategory.put("SQL", new Color(0xff7f50));
    colorsByCategory.put("JNDI", new Color(0xda70d6));
    colorsByCategory.put("Long AWT Event", Color.RED);
    colorsByCategory.put("Class Loading", Theme.classLoadingColor);
    Color junitColor = new Color(0xdda0dd);
    colorsByCategory.put("JUnit Test", junitColor);
    colorsByCategory.put("TestNG Method", junitColor);
  }

  /**
   * Colors handed out in order to categories missing from colorsByCategory, wrapping after five.
   */
  private final static Color[] palette = new Color[]{
          new Color(0xCD853F),
          new Color(0xDB7093),
          new Color(0x00ff7f),
          new Color(0x9acd32),
          new Color(0x708090),
  };

  private final static Color readColor = new Color(0x1e90ff);
  private final static Color writeColor = new Color(0xff0000);
  private final static Color openColor = new Color(0x228b22);
  private final static Color closeColor = new Color(0xff00ff);

  /**
   * Colors for child tables whose name matches none of the operation keywords.
   */
  private final static Color[] otherPalette = new Color[]{
          new Color(0xff6347),
          new Color(0xffd700),
          new Color(0xff69b4),
          new Color(0x008b8b),
          new Color(0xff1493),
  };

  @NotNull
  private final SnapshotDatabase myDb;

  @NotNull
  private final ViewMode filter;
  /**
   * Counts palette colors handed out by this instance; because they go into the static map, a
   * category keeps the first color it was given.
   */
  private int nextPaletteSlot;

  @NotNull
  private final HashMap<EventTable, Boolean> visibilityCache = new HashMap<EventTable, Boolean>();
  /**
   * Indexed by EventTable.myIndex, so every index must be below TABLE_LIMIT.
   */
  @NotNull
  private final IconColors[] colorCache = new IconColors[SnapshotDatabase.TABLE_LIMIT];
  /**
   * One counter per root table index, used to rotate through otherPalette for that root's
   * unmatched children.
   */
  @NotNull
  private final int[] paletteIndex = new int[SnapshotDatabase.TABLE_LIMIT];
  @NotNull
  private final ArrayList<SettingsListener> listeners = new ArrayList<SettingsListener>();

  public ColorPolicy(@NotNull SnapshotDatabase myDb, @NotNull ViewMode filter) {
    this.myDb = myDb;
    this.filter = filter;
  }

  /**
   * Tables with a resource column are always left out, whatever their visibility.
   */
  @NotNull
  public final ArrayList<EventTable> getFilteredItems() {
    ArrayList<EventTable> result = new ArrayList<EventTable>();
    for (EventTable eventTable : myDb.getTables()) {
      if (eventTable.hasResourceColumn()) {
        continue;
      }

      if (isVisible(eventTable)) {
        result.add(eventTable);
      }
    }
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public final boolean[] getVisibilityMask() {
    // Indexed by table myIndex; tables left out of getFilteredItems stay false.
    boolean[] result = new boolean[SnapshotDatabase.TABLE_LIMIT];
    for (EventTable eventTable : getFilteredItems()) {
      result[eventTable.myIndex] = true;
    }
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  final boolean isVisible(@NotNull EventTable eventTable) {
    // Checked before the cache, so a table with no objects is hidden even after setVisible(table,
    // true).
    if (eventTable.getObjectCount() == 0) {
      return false;
    }

    Boolean cachedValue = visibilityCache.get(eventTable);
    if (cachedValue != null) {
      return cachedValue;
    }

    boolean visible;
    switch (filter) {
      case ALL:
        visible = true;
        break;
      // DEFAULT hides three categories by the root table's full name, while DEFAULT2 shows only
      // the listed categories by the root's plain name.
      case DEFAULT: {
        String category = eventTable.getRootTable().getFullName();
        visible = !category.equals("Class Loading") && !category.equals("Message") && !category.equals("Thread");
        break;
      }
      case DEFAULT2: {
        String category = eventTable.getRootTable().getName();
        visible = category.equals("SQL") || category.equals("MongoDB") || category.equals("Cassandra") || category.equals("HBase")
                || category.equals("JPA/Hibernate") || category.equals("JPA/EclipseLink") || category.equals("JPA/DataNucleus")
                || category.equals("JPA/OpenJPA") || category.equals("JSP/Servlet");
        break;
      }
      default:
        throw new UnexpectedTypeException(filter);
    }
    visibilityCache.put(eventTable, visible);
    return visible;
  }

  public void setVisible(@NotNull EventTable eventTable, boolean visible) {
    visibilityCache.put(eventTable, visible);
  }

  @NotNull
  private Color categoryColor(@NotNull EventTable root) {
    // Expects only root tables.
    if (root.getParentTable() != null) {
      Assertions.fail();
    }

    String categoryName = root.getName();
    Color color = colorsByCategory.get(categoryName);
    if (color == null) {
      // Example: the first unknown category gets palette[0], and the sixth gets palette[0] again.
      int slot = nextPaletteSlot++;
      color = palette[slot % palette.length];
      colorsByCategory.put(categoryName, color);
    }

    if (color == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return color;
  }

  @Nullable
  private Color operationColor(@NotNull EventTable child) {
    if (child.hasResourceColumn()) {
      Assertions.fail();
    }
    int childIndex = child.myIndex;
    // Meant to run only once per table, before getColor caches the result.
    if (colorCache[childIndex] != null) {
      Assertions.fail();
    }

    String name = child.getName();
    // Order matters: a name containing both "Read" and "Close" gets readColor, because the checks
    // stop at the first match.
    if (name.contains("Read")) {
      return readColor;
    }
    if (name.contains("Write")) {
      return writeColor;
    }
    if (name.contains("Open") || name.contains("Create")) {
      return openColor;
    }
    if (name.contains("Close") || name.contains("Start")) {
      return closeColor;
    }
    // Names containing "Query", or exactly "Run", get no operation color.
    if (name.contains("Query")) {
      return null;
    }
    if (name.equals("Run")) {
      return null;
    }

    // The counter of the root table picks a color from otherPalette, wrapping every 5.
    int slot = paletteIndex[child.getRootTable().myIndex]++;

    return otherPalette[slot % otherPalette.length];
  }

  /**
   * Root tables get only their category color, children with a resource column get no colors, and
   * other children get their root's category color plus an operation color; each result is cached
   * per table index.
   */
  @NotNull
  public IconColors getColor(@NotNull EventTable row) {
    IconColors result = colorCache[row.myIndex];
    if (result == null) {
      EventTable parent = row.getParentTable();
      if (parent == null) {
        result = new IconColors(categoryColor(row), null);
      } else if (row.hasResourceColumn()) {
        result = new IconColors(null, null);
      } else {
        EventTable root = parent.getRootTable();
        result = new IconColors(categoryColor(root), operationColor(row));
      }
      colorCache[row.myIndex] = result;
    }
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  public void addListener(@NotNull SettingsListener listener) {
    listeners.add(listener);
  }

  /**
   * Calls listeners in the order they were added, on the caller's thread.
   */
  public void fireSettingsChanged() {
    for (SettingsListener listener: listeners) {
      listener.settingsChanged();
    }
  }

  public interface SettingsListener {
    void settingsChanged();
  }
}
