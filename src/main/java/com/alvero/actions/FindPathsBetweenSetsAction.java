/*
 * Runs the path search between two object sets chosen by the user. Its dialog shows From and To
 * fields that cannot be typed into, each with a browse button that opens SetChooserDialog. A
 * confirmed choice is written into the inherited source or target filter, and its name is shown in
 * the field. loadRequest copies a stored request's endpoints into both fields, and the base action
 * calls storeRequest once the dialog is confirmed.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.i.b.query.Filter;
import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.PathField;
import com.alvero.ui.SetChooserDialog;
import com.alvero.ui.SwingUtils;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.dialogs.FindPathsDialog;
import com.alvero.ui.dialogs.FindPathsRequest;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;

public final class FindPathsBetweenSetsAction extends FindPathsAction
  {
  public FindPathsBetweenSetsAction(@NotNull SessionComponent session){
    // The third argument becomes actionKey in the base class, which brackets the dialog's request
    // handling.
    super(session, "Find Paths between Sets", "find-paths-action.between-sets");

    setText2("Paths between Predefined Sets...{b}");
    setDescription("Find paths between two predefined sets of objects");
    }

  protected FindPathsDialog createDialog(){
    // A non-null dialog sends the base perform down its dialog branch.
    return new SetPairDialog();
  }

  public void prepare(@NotNull DataContext context)
    {
    HeapSnapshot heap = DataAccessors.findSnapshot(context);
    setEnabled(heap != null);
    }

  /**
   * The class is non-static so its listeners can reach the enclosing action's session for both
   * registries.
   */
  private final class SetPairDialog extends FindPathsDialog
    {
    @NotNull private final PathField fromSet = new PathField();
    @NotNull private final PathField toSet = new PathField();

    protected JPanel createPanel()
      {
      // Alt+M and Alt+O match the {m} and {o} markers in the labels built below, and they are
      // bound for the whole focused dialog window.
      fromSet.bindShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.ALT_DOWN_MASK),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
      fromSet.textField.setColumns(30);
      toSet.bindShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_DOWN_MASK),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
      toSet.textField.setColumns(30);

      JPanel pairPanel = new JPanel(new GridBagLayout());

      final SettingsRegistry registry = session.getSettingsRegistry();

      pairPanel.add(SwingUtils.createLabel("From:{m}", fromSet.browseButton),
        new GridConstraints(0, 0, 1, 1, 0, 0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 3, 10)));
      // The text field cannot be edited, so a set can change only through the browse button or
      // loadRequest.
      fromSet.textField.setEditable(false);
      fromSet.browseButton.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e)
          {
          // The chooser is given the current source, which may be null; the To button below does
          // the same with target.
          SetChooserDialog dialog = new SetChooserDialog(source, registry, session.getObjectSetRegistry());
          if (dialog.showDialog("Choose Set").isConfirmed())
            setFromSet(dialog.getSelectedFilter());
          }
      });
      pairPanel.add(fromSet,
        new GridConstraints(1, 0, 1, 1, 1, 0, Anchor.CENTER, Fill.HORIZONTAL, new Insets(0, 0, 3, 0)));

      pairPanel.add(SwingUtils.createLabel("To:{o}", toSet.browseButton),
        new GridConstraints(0, 1, 1, 1, 0, 0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 3, 10)));
      toSet.textField.setEditable(false);
      toSet.browseButton.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e)
          {
          SetChooserDialog dialog = new SetChooserDialog(target, registry, session.getObjectSetRegistry());
          if (dialog.showDialog("Choose Set").isConfirmed())
            setToSet(dialog.getSelectedFilter());
          }
      });
      pairPanel.add(toSet,
        new GridConstraints(1, 1, 1, 1, 1, 0, Anchor.CENTER, Fill.HORIZONTAL, new Insets(0, 0, 3, 0)));

      return pairPanel;
      }

    @Override
    public void loadRequest(@NotNull FindPathsRequest request) {
      super.loadRequest(request);
      // Stored endpoints go through the setters, so the filter fields and the displayed names are
      // updated together.
      setFromSet(request.source);
      setToSet(request.target);
    }

    private void setFromSet(Filter set){
      // A null filter passes a null name to the field.
      source = set;
      String name = source != null ? source.getName() : null;
      fromSet.setText(name);
    }

    private void setToSet(Filter set)
      {
      this.target = set;
      String name = target != null ? target.getName() : null;
      toSet.setText(name);
      }
    }
  }
