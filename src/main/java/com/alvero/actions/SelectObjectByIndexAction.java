/*
 * Opens a tab for one object chosen by its raw index in the snapshot, and is available only in
 * internal mode. The constructor fails an assertion when internal mode is off. perform shows
 * ObjectIndexDialog, whose onOk parses and range-checks the typed text before storing
 * selectedIndex. perform then marks that single index in a fresh marker and shows it in a
 * MemoryProfilingPanel labelled with the object's display name.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.StringArraySetting;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.FormatSelector;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.ui.PageDialog;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TabbedPane;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.util.Assertions;
import com.alvero.util.ProfilerException;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class SelectObjectByIndexAction extends ToolbarAction
  {
  @NotNull
  private final SessionComponent session;

  public SelectObjectByIndexAction(@NotNull SessionComponent session)
    {

    this.session = session;

    // Constructing this action outside internal mode is treated as an internal error.
    if (!Settings.isInternalMode())
      Assertions.fail();

    setText2("(Internal) Object by Index");
    }

  public void perform(@NotNull DataContext context) {
    TabbedPane tabbedPane = context.requireValue(DataKeys.TabbedKey);
    HeapSnapshot heap = DataAccessors.requireSnapshot(context);


    ObjectIndexDialog dialog = new ObjectIndexDialog(heap, session.getSettingsRegistry());
    if (!dialog.showDialog("Select Object by Index").isConfirmed())
      return;

    // This value is written by onOk after its range check.
    int selectedIndex = dialog.selectedIndex;

    String label = heap.getDisplayName(selectedIndex);

    ObjectNode selection = heap.acquireMarker();
    selection.mark(selectedIndex);

    FocusStateStack.saveStateOf(context);
    tabbedPane.addTab(
            "Object " + label,
            new MemoryProfilingPanel(session, heap.getDatabase(), selection, "Object (" + label + ")")
    );
  }

  public void prepare(@NotNull DataContext context) {
    HeapSnapshot heapView = DataAccessors.findSnapshot(context);

    setEnabled(heapView != null);
  }

  public static final class ObjectIndexDialog extends PageDialog
    {
    @NotNull
    private final FormatSelector idEditor;
    @NotNull
    private final HeapSnapshot heap;

    /**
     * The field holds 0 until onOk stores a value that passed the range check.
     */
    public int selectedIndex;

    public ObjectIndexDialog(@NotNull HeapSnapshot heap, @NotNull SettingsRegistry settingsRegistry)
      {

      this.heap = heap;

      // The editor is backed by a string array setting stored under this key in the registry.
      StringArraySetting settings = new StringArraySetting(settingsRegistry, "select-object-by-id.min");
      idEditor = new FormatSelector(settings, null);

      setContent((JComponent) idEditor.getEditor().getEditorComponent());

      GridBagPanelBuilder b = new GridBagPanelBuilder(2);
      b.add(SwingUtils.createLabel("Object:", idEditor.getEditor().getEditorComponent())).setInsetBottom(3).setInsetRight(10);
      b.addHorizontal(idEditor).setInsetBottom(3);

      idEditor.setEditable(true);
      // The width is kept between 250 and 350 pixels, while the height stays at the editor's own
      // preferred height.
      Dimension d = idEditor.getPreferredSize();
      idEditor.setMinimumSize(new Dimension(250, d.height));
      idEditor.setPreferredSize(new Dimension(250, d.height));
      idEditor.setMaximumSize(new Dimension(350, d.height));

      add(b.createPanel(), BorderLayout.CENTER);

      getOkAction().setText2("Open");
      }

    @Override
    public void onOk()
      {
      // Accepts only 1 through getObjectCount() minus 1: with 1000 objects, 999 opens, but 0,
      // 1000, a negative number or text that yields null throws ProfilerException before
      // super.onOk is reached.
      Integer index = StringUtils.parseIntegerOrNull(idEditor.getValue());
      if (index == null || index <= 0 || index >= heap.getObjectCount())
        throw new ProfilerException("Invalid object");
      selectedIndex = index;
      super.onOk();
      }
    }
  }
