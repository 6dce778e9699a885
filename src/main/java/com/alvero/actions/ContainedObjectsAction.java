/*
 * Opens, in a new tab, the objects held by a heap-snapshot array, collection or map, either for
 * the current object or for every container in a selection. getElementFlags sorts one object into
 * bit flags. perform and openElements use those flags to decide whether to ask, through
 * ElementChooserDialog, which map parts to open. collectElements then marks each non-zero element
 * id in a marker taken from the snapshot, and a MemoryProfilingPanel over that marker is added as
 * a tab. prepare enables the action when the current object has flags or a selection is available.
 */
package com.alvero.actions;

import com.alvero.settings.SettingsRegistry;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.collections.EntryRecordList;
import com.alvero.heap.stats.collections.IntMarkSet;
import com.alvero.heap.stats.collections.KeyValueIterator;
import com.alvero.heap.stats.collections.KeyedRecordList;
import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.ui.PageDialog;
import com.alvero.ui.TabbedPane;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ui.table.ArrayTableModel;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ContainedObjectsAction extends ToolbarAction {
  @NotNull
  public static final String NAME = "Contained Objects";

  /**
   * Bit flags OR-ed together by getElementFlags; the map bits decide whether a chooser dialog is
   * needed, and the array, keys and values bits decide which options it offers.
   */
  private static final int NO_FLAGS = 0;
  public static final int MAP_FLAG = 1;
  public static final int MAP_CHUNK_FLAG = 2;
  private static final int ARRAY_FLAG = 4;
  private static final int KEYS_FLAG = 8;
  private static final int VALUES_FLAG = 16;
  /**
   * Same bit as ARRAY_FLAG (4), so a test against REFERENCE_FLAG also matches any object that has
   * array-style elements.
   */
  public static final int REFERENCE_FLAG = ARRAY_FLAG;

  @NotNull
  private final SettingsRegistry context;

  public ContainedObjectsAction(@NotNull SettingsRegistry aContext) {
    context = aContext;
    setText2(NAME);
    setDescription("View all elements of the selected arrays, collections, maps in a new tab");
    setAcceleratorText("shift F5");
  }

  /**
   * Builds the flag set for one object; an index of 0 is treated as no object. For example, a
   * KeyedRecordList map that has keys and accepts both key and value yields 1|4|8|16 = 29, while a
   * non-empty EntryRecordList yields 2|8|16|4 = 30.
   */
  public static int getElementFlags(@NotNull HeapSnapshot snapshot, int objectIndex) {
    if (objectIndex == 0) {
      return NO_FLAGS;
    }

    // Arrays of primitives hold no object references, so only reference arrays get ARRAY_FLAG.
    if (snapshot.isArrayLike(objectIndex)) {
      return snapshot.isPrimitiveArray(objectIndex) ? NO_FLAGS : ARRAY_FLAG;
    }

    FlowAnalysis kind = snapshot.getClassInfoOf(objectIndex).getFlowAnalysis();
    if (kind instanceof KeyedRecordList) {
      KeyedRecordList analysis = (KeyedRecordList) kind;
      int result = MAP_FLAG;
      if (analysis.hasKeys()) {
        result |= ARRAY_FLAG;
      }
      if (analysis.acceptsKey(snapshot, objectIndex)) {
        result |= KEYS_FLAG;
      }
      if (analysis.acceptsValue(snapshot, objectIndex)) {
        result |= VALUES_FLAG;
      }
      return result;
    } else if (kind instanceof EntryRecordList) {
      // Only the first moveNext is needed: a chunk with no entries gets NO_FLAGS, so it is not
      // offered for opening.
      if (((EntryRecordList) kind).entries(snapshot, objectIndex).moveNext()) {
        return MAP_CHUNK_FLAG | KEYS_FLAG | VALUES_FLAG | ARRAY_FLAG;
      } else {
        return NO_FLAGS;
      }
    } else if (kind != null) {
      return ARRAY_FLAG;
    }

    return NO_FLAGS;
  }

  /**
   * ORs the flags of all selected objects, stopping at the first one with a map or map-chunk bit;
   * flags of later objects are then not merged into the result.
   */
  private static int getSelectionFlags(@NotNull ObjectNode aSelection) {
    int result = 0;
    HeapSnapshot snapshot = aSelection.getMemPart();
    BitMarkerIterator iteratorObj = aSelection.iterator();
    while (iteratorObj.advance()) {
      result |= getElementFlags(snapshot, iteratorObj.getMyValue());
      if ((result & (MAP_FLAG | MAP_CHUNK_FLAG)) != 0) {
        break;
      }
    }

    return result;
  }

  /**
   * Returns null when none of the array, keys or values bits is set. It also returns null when the
   * dialog ends without onOk running, because selectedMode is assigned only in onOk.
   */
  @Nullable
  private static OpenMode chooseMode(int aFlags, @NotNull String aPromptText, @NotNull SettingsRegistry aContext) {
    boolean withArrayElements = (aFlags & ARRAY_FLAG) != 0;
    boolean withMapKeys = (aFlags & KEYS_FLAG) != 0;
    boolean withMapValues = (aFlags & VALUES_FLAG) != 0;
    if (!withArrayElements && !withMapKeys && !withMapValues) {
      MessageDialogs.showInfo("No objects to open");
      return null;
    }
    ElementChooserDialog dialog = new ElementChooserDialog(aPromptText, withArrayElements, withMapKeys, withMapValues, aContext);
    dialog.showDialog(NAME);
    return dialog.selectedMode;
  }

  @Override
  public void perform(@NotNull DataContext aDataContext) {
    TabbedPane tabbedPane = aDataContext.requireValue(DataKeys.TabbedKey);
    HeapSnapshot snapshot = DataAccessors.requireSnapshot(aDataContext);
    int objectIndex = DataAccessors.getIndex(aDataContext);
    // A non-zero current object takes priority over any multi-object selection.
    if (objectIndex != 0) {
      openElements(aDataContext, snapshot, objectIndex, tabbedPane);
      return;
    }

    IncomingRef incomingRef = aDataContext.requireValue(DataKeys.SelectionKey);
    // The selection is copied into a fresh marker from the snapshot, so the loops below can
    // iterate it as object indexes.
    ObjectNode selection = snapshot.acquireMarker();
    incomingRef.collect(selection);
    if (selection.isEmpty()) {
      MessageDialogs.showInfo("No objects are selected");
      return;
    }

    int selectionFlags = getSelectionFlags(selection);
    if (selectionFlags == NO_FLAGS) {
      MessageDialogs.showInfo("Nothing to open: the selection contains no reference arrays, collections or maps");
      return;
    }

    OpenMode mode;
    // A dialog is shown only when a map or map chunk was seen. Otherwise NOT_A_MAP is used, which
    // in collectElements marks nothing for key/value iterators.
    if ((selectionFlags & (MAP_FLAG | MAP_CHUNK_FLAG)) != 0) {
      mode = chooseMode(selectionFlags, "The selection contains maps. Choose the map elements to open:", context);
    } else {
      mode = OpenMode.NOT_A_MAP;
    }

    if (mode == null) {
      return;
    }

    // A second marker gathers the elements of every selected container, so an element shared by
    // several containers appears once.
    ObjectNode elements = snapshot.acquireMarker();
    BitMarkerIterator iteratorObj = selection.iterator();
    while (iteratorObj.advance()) {
      collectElements(snapshot, elements, iteratorObj.getMyValue(), mode);
    }

    if (elements.isEmpty()) {
      MessageDialogs.showInfo("Nothing to open: all selected containers are empty or contain only null elements");
      return;
    }

    FocusStateStack.saveStateOf(aDataContext);

    // The title is passed through stripElementsPrefix, so opening elements of an elements tab does
    // not stack "Elements of" prefixes.
    tabbedPane.addTab(stripElementsPrefix("Elements of " + incomingRef.getTitle()),
                      new MemoryProfilingPanel(tabbedPane.session, snapshot.getDatabase(), elements, stripElementsPrefix("Elements of " + incomingRef.getDescription())));
  }

  public static void openElements(@NotNull DataContext aDataContext,
                                  @NotNull HeapSnapshot aSnapshot,
                                  int aIndex,
                                  @NotNull TabbedPane aTabbedPane) {
    // Callers are expected to pass an object with at least one flag; NO_FLAGS is reported through
    // Assertions.assertionFailed.
    int flags = getElementFlags(aSnapshot, aIndex);
    if (flags == NO_FLAGS) {
      Assertions.assertionFailed();
    }

    SettingsRegistry context = aTabbedPane.session.getSettingsRegistry();
    OpenMode mode;
    // MAP_FLAG is tested before MAP_CHUNK_FLAG, so only the prompt text differs between the two
    // cases.
    if ((flags & MAP_FLAG) != 0) {
      mode = chooseMode(flags, "Choose the map elements to open:", context);
    } else if ((flags & MAP_CHUNK_FLAG) != 0) {
      mode = chooseMode(flags, "Choose the map chunk elements to open:", context);
    } else {
      mode = OpenMode.NOT_A_MAP;
    }

    if (mode == null) {
      return;
    }

    // Reference arrays are checked up front so the user gets a specific message. A reference count
    // of 1 or less leaves nothing, because collectElements reads references starting from index 1.
    if (aSnapshot.isArrayLike(aIndex) && !aSnapshot.isPrimitiveArray(aIndex)) {
      if (aSnapshot.getElementCount(aIndex) == 0) {
        MessageDialogs.showInfo("Nothing to open: the selected array is empty");
        return;
      }

      if (aSnapshot.getRefCount(aIndex) <= 1) {
        MessageDialogs.showInfo("Nothing to open: the selected array does not refer to any objects");
        return;
      }
    }

    ObjectNode collector = aSnapshot.acquireMarker();
    collectElements(aSnapshot, collector, aIndex, mode);
    if (collector.isEmpty()) {
      // An empty result is reported differently for a Portable Heap Dump database than for other
      // formats.
      if (aSnapshot.getDatabase().isPhd()) {
        MessageDialogs.showInfo("Container element enumeration is not supported for a Portable Heap Dump");
      } else {
        MessageDialogs.showInfo("Nothing to open: the selected container is empty or contains only null elements");
      }
      return;
    }

    String name = aSnapshot.getDisplayName(aIndex);

    FocusStateStack.saveStateOf(aDataContext);
    // The tab title uses the mode label, for example "Keys of " plus the display name; the panel
    // description also adds the class signature.
    aTabbedPane.addTab(mode.label + " of " + name,
                       new MemoryProfilingPanel(aTabbedPane.session, aSnapshot.getDatabase(), collector,
                                                mode.label + " of " + aSnapshot.getClassInfoOf(aIndex).getSignature() + " " + name));
  }

  /**
   * Marks the referenced objects of one container in aCollector. markIfNonZero skips 0, so null
   * slots and absent keys or values are never marked.
   */
  private static void collectElements(@NotNull HeapSnapshot aMemPart,
                                      @NotNull ObjectNode aCollector,
                                      int aIndex,
                                      @NotNull OpenMode aMode) {
    if (aMemPart.isArrayLike(aIndex) && !aMemPart.isPrimitiveArray(aIndex)) {
      int referenceCount = aMemPart.getRefCount(aIndex);
      // The loop starts at reference 1 and runs to referenceCount - 1, so reference 0 is never
      // collected.
      for (int referenceIndex = 1; referenceIndex < referenceCount; referenceIndex++) {
        aCollector.markIfNonZero(aMemPart.referenceAt(aIndex, referenceIndex));
      }
    } else {
      FlowAnalysis kind = aMemPart.getClassInfoOf(aIndex).getFlowAnalysis();
      if (kind == null) {
        return;
      }

      KeyValueIterator iteratorObj;
      if (kind instanceof EntryRecordList) {
        iteratorObj = ((EntryRecordList) kind).entries(aMemPart, aIndex);
      } else if (kind instanceof KeyedRecordList) {
        iteratorObj = ((KeyedRecordList) kind).entries(aMemPart, aIndex);
      } else {
        // Non-map analyses have no key/value split, so every record id is marked whatever the
        // mode.
        IntMarkSet elementIteratorObj = kind.records(aMemPart, aIndex);
        while (elementIteratorObj.moveNext()) {
          aCollector.markIfNonZero(elementIteratorObj.currentId());
        }
        return;
      }

      // The mode selects what each entry adds: its key, its value, both, or the entry object
      // itself (currentId). NOT_A_MAP matches no branch and adds nothing.
      while (iteratorObj.moveNext()) {
        if (aMode == OpenMode.KEYS) {
          aCollector.markIfNonZero(iteratorObj.getKey());
        } else if (aMode == OpenMode.VALUES) {
          aCollector.markIfNonZero(iteratorObj.getValue());
        } else if (aMode == OpenMode.KEYS_AND_VALUES) {
          aCollector.markIfNonZero(iteratorObj.getKey());
          aCollector.markIfNonZero(iteratorObj.getValue());
        } else if (aMode == OpenMode.ENTRIES) {
          aCollector.markIfNonZero(iteratorObj.currentId());
        }
      }
    }
  }

  /**
   * Removes one leading "Elements of " at a time while the text still starts with it twice. For
   * example, "Elements of Elements of Elements of x" becomes "Elements of x".
   */
  private static String stripElementsPrefix(String aPrefix) {
    final String prefix1 = "Elements of";

    String DOUBLE_PREFIX = prefix1 + " " + prefix1 + " ";
    String PREFIX = prefix1 + " ";
    String result = aPrefix;
    while (result.startsWith(DOUBLE_PREFIX)) {
      result = result.substring(PREFIX.length());
    }
    return result;
  }

  @Override
  public void prepare(@NotNull DataContext aDataContext) {
    // With no snapshot in the context the action is disabled outright.
    HeapSnapshot memPart = DataAccessors.findSnapshot(aDataContext);
    if (memPart == null) {
      setEnabled(false);
    } else {
      // Enabled when the current object has any flag or a selection is present, even if that
      // selection later turns out to hold nothing to open.
      setEnabled(getElementFlags(memPart, DataAccessors.getIndex(aDataContext)) != 0 ||
                 aDataContext.hasValue(DataKeys.SelectionKey));
    }
  }

  /**
   * Choices for what to open; each label becomes the first word of the new tab's title.
   */
  enum OpenMode {
    NOT_A_MAP("Elements"),
    ENTRIES("Entries"),
    KEYS("Keys"),
    VALUES("Values"),
    KEYS_AND_VALUES("Keys and values");

    @NotNull
    final String label;

    OpenMode(@NotNull String aLabel) {
      label = aLabel;
    }
  }

  /**
   * Modal chooser listing only the OpenMode values allowed by the flags, in the order keys,
   * values, keys and values, entries; the chosen one is left in selectedMode.
   */
  private static final class ElementChooserDialog extends PageDialog {
    @NotNull
    private final TreeTable<OpenMode> selector;

    @Nullable
    public OpenMode selectedMode;

    public ElementChooserDialog(@NotNull String aTitle,
                                final boolean aWithArrayElements,
                                final boolean aWithMapKeys,
                                final boolean aWithMapValues,
                                @NotNull SettingsRegistry aContext) {
      super();

      GridBagPanelBuilder ui = new GridBagPanelBuilder();
      ui.addSpanningText(aTitle).setInsetBottom(5);

      // only the options applicable to the selection are offered
      OpenMode[] modes = ArrayUtils.withoutNulls(new OpenMode[]{
        aWithMapKeys ? OpenMode.KEYS : null,
        aWithMapValues ? OpenMode.VALUES : null,
        aWithMapKeys && aWithMapValues ? OpenMode.KEYS_AND_VALUES : null,
        aWithArrayElements ? OpenMode.ENTRIES : null});

      // The model is built with an empty array but overrides getItems to return the filtered
      // modes, so those are the rows shown.
      selector = new TreeTableBuilder<OpenMode>()
        .withSource(new ArrayTableModel<OpenMode>(new OpenMode[0]) {
          @NotNull
          protected OpenMode[] getModes() {
            return modes;
          }

          @Override
          @NotNull
          protected Object[] getItems() {
            return getModes();
          }
        })
        .addColumn(new ColumnDefinition<OpenMode>("Target", Enum::compareTo, new CellRendererBase<OpenMode>() {
          @Override
          protected final void render(@NotNull CellContext<? extends OpenMode> aCellContext) {
            appendText(aCellContext.value.label);
          }
        }))
        .withSelectableFilter(element -> {
          onOk();
          return true;
        })
        .setAutoSort(false)
        .withSettings(aContext, "open-collection-elements")
        .build();

      // The table has one column, so its header is hidden.
      selector.getTreeTableHeader().setVisible(false);

      ui.add(new TreeScrollPane(selector) {
        @Override
        public Dimension getPreferredSize() {
          final Insets insets = getInsets();
          // Preferred height fits every offered row plus the vertical insets, at a fixed width of
          // 500. For example, 4 modes with 20-pixel rows and insets of 2 and 2 give 84.
          return new Dimension(500, selector.getRowHeight() * modes.length + insets.bottom + insets.top);
        }
      });

      setInitialFocus(selector);
      getOkAction().setText2("Open");
      add(ui.createPanel(), BorderLayout.CENTER);
    }

    @Override
    public void onOk() {
      // With no row selected this throws instead of closing, so selectedMode stays null.
      OpenMode mode = selector.getSelectedObject();
      if (mode == null) {
        throw new ProfilerException("Select target");
      }
      close(0);
      // Set after close(0); chooseMode reads this field once showDialog returns.
      selectedMode = mode;
    }
  }
}
