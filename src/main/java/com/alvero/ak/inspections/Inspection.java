package com.alvero.ak.inspections;

import com.alvero.NamedWorkerThread;
import com.alvero.component.SessionComponent;
import com.alvero.settings.BooleanSetting;
import com.alvero.settings.IntSetting;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Icons;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TextStyles;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.util.Logger2.Log;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.concurrent.CancellationException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One inspection of the inspections tab: a row of the tree and the card showing its results. The
 * results component is created on first need, the options are created with the option panel, and
 * each run counts the problems on a worker thread of its own.
 */
public abstract class Inspection extends JPanel implements InspectionNode {

  public enum State {
    NOT_CALCULATED, IN_PROGRESS, COMPLETED, STOPPED
  }

  @NotNull protected final SessionComponent session;
  @NotNull protected final SnapshotDatabase myDb;
  @NotNull protected final Icons icons;
  @NotNull protected final InspectionsPanel panel;
  @NotNull private final String name;
  @NotNull private final String key;

  public volatile State state = State.NOT_CALCULATED;
  public volatile int problemCount;

  @Nullable private InspectionOption[] options;
  @Nullable private JComponent component;

  protected Inspection(@NotNull SessionComponent session, @NotNull String name, @NotNull SnapshotDatabase db,
                       @NotNull String key, @NotNull InspectionsPanel panel) {
    super(new BorderLayout());
    this.session = session;
    this.name = name;
    this.myDb = db;
    this.key = key;
    this.panel = panel;
    icons = session.getIcons();
  }

  @NotNull
  public final String getKey() {
    return key;
  }

  @NotNull
  public final String getId() {
    return key;
  }

  @NotNull
  public final String getLabel() {
    return name;
  }

  @NotNull
  protected abstract String getDescription();

  /**
   * The results view; created once, before the first count.
   */
  @NotNull
  protected abstract JComponent createComponent();

  /**
   * Counts the problems and shows them in the results view; runs off the event thread.
   *
   * @param filtered whether objects of filtered classes are left out
   */
  protected abstract int getCount(boolean filtered);

  /**
   * The scroll pane of the results table, on which the state of a run is written while it is
   * empty.
   */
  @NotNull
  protected abstract LabeledScrollPane getResultsPane();

  /**
   * Null or an empty array: the inspection has no options.
   */
  @Nullable
  protected InspectionOption[] createOptions() {
    return null;
  }

  /**
   * Empty when the inspection can run on this snapshot, else why not.
   */
  @NotNull
  protected String getUnavailableMessage() {
    return "";
  }

  @Override
  public void addNotify() {
    ensureComponent();
    super.addNotify();
  }

  private void ensureComponent() {
    if (component == null) {
      component = createComponent();
      add(component, BorderLayout.CENTER);
    }
  }

  /**
   * The options' editors with their labels, or null when there are no options.
   */
  @Nullable
  public JPanel createOptionPanel() {
    if (options == null) {
      options = createOptions();
    }
    if (options == null || options.length == 0) {
      return null;
    }
    GridBagPanelBuilder builder = new GridBagPanelBuilder();
    for (InspectionOption option : options) {
      builder.addHorizontalSpanning(option.createEditor()).setInsetBottom(3);
    }
    return builder.createPanel();
  }

  private boolean isFiltered() {
    if (options == null) {
      options = createOptions();
    }
    if (options != null) {
      for (InspectionOption option : options) {
        if (option instanceof DefaultOption && ((DefaultOption)option).appliesFilters && ((DefaultOption)option).isSelected()) {
          return true;
        }
      }
    }
    return false;
  }

  public void reset() {
    state = State.NOT_CALCULATED;
    problemCount = 0;
    panel.repaintTree();
  }

  /**
   * Starts counting on a new thread and returns it. The last run of a batch ends the panel's
   * running state.
   */
  @NotNull
  public Thread startRun(final boolean last) {
    SwingUtils.invokeAndWait(() -> {
      ensureComponent();
      state = State.IN_PROGRESS;
      panel.setRunning(true);
      panel.updateButtons();
      panel.repaintTree();
      getResultsPane().setLabelText("Analyzing...");
    });
    Thread thread = new NamedWorkerThread("YJP-Inspection-" + key) {
      @Override
      public void run() {
        String message = "";
        try {
          final String unavailable = getUnavailableMessage();
          if (!unavailable.isEmpty()) {
            problemCount = 0;
            state = Inspection.State.COMPLETED;
            message = unavailable;
          } else {
            problemCount = getCount(isFiltered());
            state = panel.isRunning() ? Inspection.State.COMPLETED : Inspection.State.STOPPED;
            message = state == Inspection.State.STOPPED ? "Stopped" : "No problems found";
          }
        } catch (CancellationException e) {
          state = Inspection.State.STOPPED;
          message = "Stopped";
        } catch (RuntimeException | Error e) {
          Log.error(e);
          state = Inspection.State.STOPPED;
          message = "The inspection failed: " + e;
        } finally {
          if (last) {
            panel.setRunning(false);
          }
          final String text = message;
          SwingUtils.invokeLater(() -> {
            getResultsPane().setLabelText(text);
            panel.updateButtons();
            panel.repaintTree();
          });
        }
      }
    };
    thread.start();
    return thread;
  }

  /**
   * An option shown in the inspection's option panel; its value is kept in the settings under the
   * inspection's key and the option's key, and read when a run starts.
   */
  public abstract class InspectionOption {
    @NotNull protected final String optionKey;

    protected InspectionOption(@NotNull String optionKey) {
      this.optionKey = optionKey;
    }

    @NotNull
    protected final String settingKey() {
      return "inspections." + key + "." + optionKey;
    }

    @NotNull
    protected abstract JComponent createEditor();
  }

  /**
   * A whole number typed after a prefix text and before a postfix text. validate returns null to
   * accept a value, else the message shown instead.
   */
  public class NumberOption extends InspectionOption {
    @NotNull private final String prefix;
    @Nullable private final String postfix;
    @NotNull private final IntSetting setting;

    public NumberOption(@NotNull String prefix, int value, @Nullable String postfix, @NotNull String optionKey) {
      super(optionKey);
      this.prefix = prefix;
      this.postfix = postfix;
      setting = new IntSetting(session.getSettingsRegistry(), settingKey(), value);
    }

    /**
     * The minimal number of elements an array needs to be looked at.
     */
    public NumberOption(int minSize) {
      this("Skip arrays with less than ", minSize, " elements", "min-size");
    }

    @Nullable
    protected String validate(int value) {
      return value < 0 ? "The value must be 0 or bigger" : null;
    }

    public int getValue() {
      return setting.getValue();
    }

    /**
     * Stores a value that validate accepts; returns the rejection message otherwise.
     */
    @Nullable
    public String setValue(int value) {
      String error = validate(value);
      if (error == null) {
        setting.setValue(value);
      }
      return error;
    }

    @Override
    @NotNull
    protected JComponent createEditor() {
      JPanel editor = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
      final JTextField field = SwingUtils.createTextField(8);
      field.setText(String.valueOf(getValue()));
      final JLabel error = new JLabel();
      error.setForeground(TextStyles.ERROR.getColor());
      editor.add(SwingUtils.createLabel(prefix, field));
      editor.add(field);
      if (postfix != null) {
        editor.add(new JLabel(postfix));
      }
      editor.add(error);
      SwingUtils.onTextChange(field, () -> {
        String message;
        try {
          message = setValue(Integer.parseInt(field.getText().trim()));
        } catch (NumberFormatException e) {
          message = "Enter a whole number";
        }
        error.setText(message == null ? "" : "  " + message);
      });
      return editor;
    }
  }

  /**
   * The least memory, in bytes, that a reported finding wastes.
   */
  public class SizeOption extends NumberOption {
    public SizeOption() {
      super("Show only findings wasting at least ", 1024, " bytes", "min-waste");
    }
  }

  /**
   * The least memory, in bytes, that a reported field or array wastes by its type.
   */
  public class ValueOption extends NumberOption {
    public ValueOption() {
      super("Show only fields and arrays wasting at least ", 1024, " bytes", "min-waste");
    }
  }

  /**
   * A check box. Made with no arguments it tells whether objects of filtered classes are left out
   * of the run.
   */
  public class DefaultOption extends InspectionOption {
    @NotNull private final String text;
    @NotNull private final BooleanSetting setting;
    private final boolean appliesFilters;

    public DefaultOption(@NotNull String optionKey, @NotNull String text, boolean value) {
      this(optionKey, text, value, false);
    }

    public DefaultOption() {
      this("apply-filters", "Ignore objects of filtered classes{f}", false, true);
    }

    private DefaultOption(@NotNull String optionKey, @NotNull String text, boolean value, boolean appliesFilters) {
      super(optionKey);
      this.text = text;
      this.appliesFilters = appliesFilters;
      setting = new BooleanSetting(session.getSettingsRegistry(), settingKey(), value);
    }

    public boolean isSelected() {
      return setting.getValue();
    }

    @Override
    @NotNull
    protected JComponent createEditor() {
      return SwingUtils.bindCheckBox(SwingUtils.createCheckBox(text), setting);
    }
  }
}
