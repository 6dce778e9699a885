/*
 * Dialog that lists each probe class with its activity mode in a two-column tree table and offers
 * On, Off and Auto toolbar buttons that set the mode of every selected row. It works on its own
 * copy of the given modes: buttons write into that copy and repaint the table, and callers read
 * the result through getModes. Rows store only the class name and read their mode from the copy
 * whenever they render, so the Mode column reflects each button press.
 */
package com.alvero.ak.alarms;

import com.alvero.ui.Anchor;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PageDialog;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.actions.ToolbarLayout;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.api.ProbeActivityMode;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

final class ProbeConfigDialog extends PageDialog {
  @NotNull private final TreeTable<ProbeRow> table;
  
  @NotNull private final ProbeModes modes;
  
  /**
   * Tree model that builds one row per probe class from the dialog's modes and keys rows by class
   * name.
   */
  public final class ProbeTable extends AbstractTreeModel {
    public ProbeTable() {
      // EMPTY_ROWS is static, so it is already set here even though it is declared further down.
      super(EMPTY_ROWS);

      // Names sort case-insensitively.
      addColumn(new ColumnDefinition<ProbeRow>("Name", (r1, r2) -> {
        return r1.myProbeClass.compareToIgnoreCase(r2.myProbeClass);
      }, new CellRendererBase<ProbeRow>() {
        @Override
        protected final void render(@NotNull CellContext<? extends ProbeRow> ctx) {
          appendText(ctx.value.myProbeClass);
        }
      }));
      // The Mode column sorts by the mode's myValue, not by the displayed label.
      addColumn(new ColumnDefinition<ProbeRow>("Mode", Comparator.comparingInt(r -> r.getMode().myValue), new CellRendererBase<ProbeRow>() {
        @Override
        protected final void render(@NotNull CellContext<? extends ProbeRow> ctx) {
          appendText(ctx.value.getModeName());
        }        
      }, null));
    }

    @NotNull
    protected ProbeRow[] createRows() {
      ArrayList<ProbeRow> rows = new ArrayList<>();
      // Row order follows the key set of the underlying HashMap, so it is unspecified.
      for (String probeClass : modes.getProbeClasses()) {
        rows.add(new ProbeRow(probeClass));
      }
      ProbeRow[] probeRows = rows.toArray(new ProbeRow[0]);
      if (probeRows == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return probeRows;
    }

    @NotNull public Object getProbeClass(@NotNull ProbeRow row) {
      String result = row.myProbeClass;
      if (result == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return result;
    }

    @Override
    @NotNull
    public Object getKey(@NotNull Object row) {
      // An object that is not a ProbeRow fails this cast with a ClassCastException.
      Object result = getProbeClass((ProbeRow) row);
      if (result == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return result;
    }

    @Override
    @NotNull
    protected Object[] getElements() {
      // Each call creates a new set of row objects.
      Object[] result = createRows();
      if (result == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return result;
    }
  }
  
  public ProbeConfigDialog(@NotNull ProbeModes modes) {
    // The copy keeps the caller's instance unchanged while buttons are pressed; cancelling just
    // drops it.
    this.modes = new ProbeModes(modes);
    
    // Automatic sorting is turned off.
    table = new TreeTableBuilder<ProbeRow>().withProvider(new ProbeTable()).withHeaderSticky().setAutoSort(false).build();
    
    JPanel result = new JPanel(new GridBagLayout());
    add(result, BorderLayout.CENTER);
    
    result.add(new TreeScrollPane(table), new GridConstraints(0, 2, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH, new Insets(0, 0, 0, 10)));
    // Each button is a ModeAction bound to one ProbeActivityMode.
    result.add(new ToolbarLayout(new ActionGroup(new ModeAction("On", ProbeActivityMode.ON), new ModeAction("Off", ProbeActivityMode.OFF), new ModeAction("Auto", ProbeActivityMode.AUTO)), 1), new GridConstraints(1, 2, 1, 1, 0, 1, Anchor.NORTH, Fill.NONE));
    
    setHelpTopic(HelpTopics.REGISTER_PROBES);
  }
  
  /**
   * Returns the working copy itself, not a new copy, so it holds every change made so far.
   */
  @NotNull public ProbeModes getModes() {
    ProbeModes result = this.modes;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }
 
  private ArrayList<ProbeRow> getSelectedRows() {
    ArrayList<ProbeRow> result = new ArrayList<>();
    // Selected objects that are not ProbeRows are skipped.
    for (Object object : table.getSelectedObjects()) {
      if (object instanceof ProbeRow) {
        result.add((ProbeRow) object);
      }
    }
    return result;
  }
  
  private static final ProbeRow[] EMPTY_ROWS = new ProbeRow[0];
  
  /**
   * Toolbar button that assigns its mode to each selected probe; prepare disables it while nothing
   * is selected.
   */
  private final class ModeAction extends ToolbarAction {
    private final ProbeActivityMode mode;
    
    public ModeAction(String name, @NotNull ProbeActivityMode mode) {
      if (mode == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      setText2(name);
      setFocusable(false);
      this.mode = mode;
    }

    @Override
    public final void perform(@NotNull DataContext dc) {
      if (dc == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      for (ProbeRow row : getSelectedRows()) {
        modes.setMode(row.myProbeClass, mode);
      }
      // A repaint is enough because rows read their mode from modes when rendered.
      table.repaint();
    }

    @Override
    public final void prepare(@NotNull DataContext dc) {
      if (dc == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      setEnabled(!getSelectedRows().isEmpty());
    }
  }
  
  /**
   * Inner, not static, so each row can read the enclosing dialog's modes.
   */
  private final class ProbeRow {
    @NotNull public final String myProbeClass;
    
    public ProbeRow(@NotNull String probeClass) {
      if (probeClass == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      myProbeClass = probeClass;
    }
    
    @NotNull
    public ProbeActivityMode getMode() {
      ProbeActivityMode result = modes.getMode(myProbeClass);
      if (result == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return result;
    }
    
    /**
     * The labels match the button texts; any other enum constant throws UnexpectedTypeException.
     */
    public String getModeName() {
      ProbeActivityMode mode = getMode();
      String name;
      switch (mode) {
        case ON:
          name = "On";
          break;
        case OFF:
          name = "Off";
          break;
        case AUTO:
          name = "Auto";
          break;
        default:
          throw new UnexpectedTypeException(mode);
      }
      return name;
    }
  }
}
