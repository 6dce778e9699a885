/*
 * Swing panel that edits a list of trigger listeners as a tree. Triggers sit at the top level.
 * Under each trigger come its actions, or, for a method listener, on-enter, on-return and
 * on-exception group nodes holding the actions. Every list ends with a link row that opens an add
 * menu. The triggers list is the one model: TreeChildren derives nodes from it on each reload, and
 * each menu item changes that list or an actions list reached through actionsOf, then calls
 * refreshTree and selects the result. Selecting a row rebuilds the editor through createEditor,
 * which writes edits straight into the selected object by reflection.
 */
package com.alvero.ak.actions2;

import com.alvero.Natives;
import com.alvero.settings.SettingsRegistry;
import com.alvero.ak.table.TreeModel2;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.export.ReportName;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.ActionButton;
import com.alvero.ui.MacroInsertAction;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.TextStyles;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.PathListPanel;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.ComboBox;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ContextPopupMenu;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.actions.Visibility;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.ArrayUtils;
import com.alvero.util.ClassPatterns;
import com.alvero.util.Assertions;
import com.alvero.util.ProfilerException;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.util.CollectionUtils;
import com.alvero.util.MessageDialogs;
import com.alvero.probes.triggers.CpuUsageListener;
import com.alvero.probes.triggers.Duration;
import com.alvero.probes.triggers.HeapMemoryUsageListener;
import com.alvero.probes.triggers.MethodListener;
import com.alvero.probes.triggers.NonHeapMemoryUsageListener;
import com.alvero.probes.triggers.Serialization;
import com.alvero.probes.triggers.TriggerListener;
import com.alvero.probes.triggers.TriggerListenerTypeFactory;
import com.alvero.probes.triggers.UiLabel;
import com.alvero.probes.triggers.UiLabelInstanceOf;
import com.alvero.probes.triggers.UiLabelMessage;
import com.alvero.probes.triggers.UiLabelMethodPattern;
import com.alvero.probes.triggers.UiLabelSnapshotFileName;
import com.alvero.probes.triggers.actions.Action;
import com.alvero.probes.triggers.actions.ActionTypeFactory;
import com.alvero.probes.triggers.actions.EmptyAction;
import com.alvero.probes.triggers.actions.PrintMessageAction;
import com.alvero.probes.triggers.actions.RecordMethodInvocationAction;
import com.alvero.probes.triggers.actions.WaitForEventToFinishAction;
import com.alvero.probes.triggers.macros.Macro;
import com.alvero.probes.triggers.macros.MacroOption;
import com.alvero.probes.triggers.macros.MacroTypeFactory;
import com.alvero.probes.triggers.macros.MethodContextMacro;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TriggerPanel2 extends JPanel {

  /**
   * Trailing top-level node drawn as the "Add trigger..." link. A new instance is made on each
   * getElements call and it has identity equality only.
   */
  private static final class AddTriggerMarker {
  }

  /**
   * Menu item for a template. A subclass supplies a preconfigured trigger, and perform appends it
   * to this panel's triggers, then expands and selects it so its editor opens.
   */
  abstract class PresetTriggerItem extends ToolbarAction {
    public PresetTriggerItem(String text) {
      this(text, null);
    }

    public PresetTriggerItem(String text, @Nullable String description) {
      setText2(text);
      setDescription(description);
    }

    @Override
    public final void perform(@NotNull DataContext dataContext) {
      // createTrigger runs on every click, so repeated clicks add independent trigger objects
      // rather than one shared instance.
      TriggerListener<Action> trigger = createTrigger();
      triggers.add(trigger);
      // The tree is reloaded before expanding and selecting, so the new trigger already has a
      // node.
      refreshTree();
      tree.expandToDepth(trigger, Integer.MAX_VALUE);
      tree.selectObject(trigger);
      SwingUtils.requestFocus(tree);
    }

    /**
     * Must return a new listener each time, because perform stores it straight into the live
     * triggers list.
     */
    protected abstract TriggerListener<Action> createTrigger();
  }

  /**
   * Menu item that adds a default instance of one trigger listener class. Its text comes from the
   * class's UiLabel annotation, and getLabel throws for a class without one.
   */
  private final class AddTriggerItem extends ToolbarAction {
    private final @NotNull Class<? extends TriggerListener> myClass;

    public AddTriggerItem(@NotNull Class<? extends TriggerListener> aClass) {
      myClass = aClass;
      setText2(getLabel(myClass));
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
      TriggerListener<?> newTrigger;
      try {
        // Reflective creation needs a public no-argument constructor. Any failure, such as an
        // abstract class or an exception inside the constructor, is rethrown unchecked.
        newTrigger = myClass.getConstructor().newInstance();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      triggers.add(newTrigger);
      refreshTree();
      tree.expandToDepth(newTrigger, Integer.MAX_VALUE);
      tree.selectObject(newTrigger);
      SwingUtils.requestFocus(tree);
    }
  }

  /**
   * Menu item that adds a default instance of one action class to the list that the current
   * selection belongs to or owns.
   */
  private final class AddActionItem extends ToolbarAction {
    private final @NotNull Class<? extends Action> myClass;

    public AddActionItem(@NotNull Class<? extends Action> aClass) {
      myClass = aClass;
      // Action classes are labelled by their external serialization name, not by an annotation.
      setText2(Serialization.getExternalNameByClass(myClass));
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
      Object selected = tree.getSelectedObject();

      Action newAction;
      try {
        newAction = myClass.getConstructor().newInstance();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }

      // actionsOf maps an action or add-action marker to its sibling list, so the new action
      // always lands at the end of the list next to the selection.
      actionsOf(selected).add(newAction);
      refreshTree();
      tree.selectObject(newAction);
      SwingUtils.requestFocus(tree);
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
      Object selected = tree.getSelectedObject();
      // The wait-for-event action is allowed only under CPU, heap or non-heap usage triggers. An
      // action or marker selection is first lifted to its parent so the check sees the owning
      // node. For example, an action under a CPU listener enables the item, while an action under
      // a timer listener disables it.
      if (myClass.equals(WaitForEventToFinishAction.class)) {
        if (selected instanceof Action || selected instanceof AddActionMarker) {
          selected = childSupplier.getParent(selected);
        }
        setEnabled(selected instanceof CpuUsageListener
            || selected instanceof HeapMemoryUsageListener
            || selected instanceof NonHeapMemoryUsageListener);
        return;
      }
      // All other actions are enabled for any selection except none, the method listener row
      // itself, and the add-trigger marker.
      setEnabled(selected != null && !(selected instanceof MethodListener) && !(selected instanceof AddTriggerMarker));
    }
  }

  /**
   * Returns the live actions list that a node belongs to or owns, so callers change the model
   * directly. Actions and markers recurse to their parent. Group keys pick the matching list of
   * the parent method listener. Any other trigger returns getActions. For example, an action under
   * M's on-return group climbs to the on-return key and yields M.getOnReturnActions(). Null and
   * unknown node types raise UnexpectedTypeException.
   */
  private @NotNull ArrayList<Action> actionsOf(Object selected) {
    // The parent is looked up before the type test, although only the recursive and group-key
    // branches use it.
    Object parent = childSupplier.getParent(selected);
    if (selected instanceof Action || selected instanceof AddTriggerMarker || selected instanceof AddActionMarker) {
      return actionsOf(parent);
    } else if (selected instanceof OnEnterKey) {
      // A group key is created only by childrenOf for a MethodListener, so any other parent means
      // the tree and model disagree.
      if (!(parent instanceof MethodListener)) {
        throw new UnexpectedTypeException(parent);
      }
      return ((MethodListener<Action>) parent).getOnEnterActions();
    } else if (selected instanceof OnReturnKey) {
      if (!(parent instanceof MethodListener)) {
        throw new UnexpectedTypeException(parent);
      }
      return ((MethodListener<Action>) parent).getOnReturnActions();
    } else if (selected instanceof OnExceptionKey) {
      if (!(parent instanceof MethodListener)) {
        throw new UnexpectedTypeException(parent);
      }
      return ((MethodListener<Action>) parent).getOnExceptionActions();
    // other triggers
    } else if (selected instanceof TriggerListener) {
      return ((TriggerListener<Action>) selected).getActions();
    } else {
      throw new UnexpectedTypeException(selected);
    }
  }

  /**
   * Trailing node after every actions list, drawn as the "Add action..." link. A new instance is
   * made on each childrenOf call.
   */
  private static final class AddActionMarker {
  }

  private static int compareNodes(Object first, Object second) {
    return 0;
  }

  /**
   * Draws each tree row and handles clicks on the two link rows. Triggers and actions show their
   * label plus the rest of their serialized form, group keys show fixed text, and markers show as
   * links.
   */
  private final class PopupMenuRenderer extends CellRendererBase<Object> {
    @Override
    protected final void render(@NotNull CellContext<?> cellContext) {
      Object obj = cellContext.value;
      if (obj instanceof TriggerListener) {
        describeObject((TriggerListener<?>) obj);
      } else if (obj instanceof OnEnterKey) {
        appendText("on enter");
      } else if (obj instanceof OnReturnKey) {
        appendText("on return");
      } else if (obj instanceof OnExceptionKey) {
        appendText("on exception");
      } else if (obj instanceof Action) {
        describeObject((Action) obj);
      } else if (obj instanceof AddTriggerMarker) {
        append("Add trigger...", TextStyles.LINK);
      } else if (obj instanceof AddActionMarker) {
        append("Add action...", TextStyles.LINK);
      } else {
        // Any other node type means TreeChildren produced something this renderer does not know.
        throw new UnexpectedTypeException(obj);
      }
    }

    /**
     * Shows the class label, then the serialized text from its first space onward, leading space
     * included, in secondary style. If the serialized form has no space, only the label appears. A
     * field edit calls nodeChanged, so this summary tracks the editor.
     */
    private void describeObject(@NotNull Object obj) {
      String serialized = Serialization.serialize(obj);
      appendText(getLabel(obj.getClass()));
      int space = serialized.indexOf(' ');
      if (space != -1) {
        append(serialized.substring(space), TextStyles.SECONDARY);
      }
    }

    @Override
    protected void performAction(@NotNull TreeTable<?> treeTable, @NotNull Object element) {
      ContextPopupMenu popupMenu;
      // The add-trigger link offers both the plain trigger types and the templates. The add-action
      // link offers the action types.
      if (element instanceof AddTriggerMarker) {
        popupMenu = new ContextPopupMenu(new ActionGroup(createAddTriggerMenu(), createTemplatesMenu()), tree);
      } else {
        if (!(element instanceof AddActionMarker)) {
          Assertions.fail();
        }
        popupMenu = new ContextPopupMenu(createAddActionMenu(), tree);
      }

      // The popup is anchored to the lead selected row, assuming the clicked link row is also the
      // selected one. It opens 3 pixels in from that row's left edge and just below it.
      int selRow = tree.getTree().getLeadSelectionRow();
      Rectangle selectionBounds = tree.getTree().getRowBounds(selRow);
      // getRowBounds returns null for a row that is not shown, such as when there is no lead
      // selection.
      if (selectionBounds == null) {
        Assertions.fail();
      }
      popupMenu.show(tree, selectionBounds.x + 3, selectionBounds.y + selectionBounds.height);
    }
  }

  /**
   * Builds a fresh submenu on each popup, with one item per listener class in the factory's order.
   */
  private @NotNull ActionGroup createAddTriggerMenu() {
    ActionGroup addTriggerMenu = new ActionGroup();
    addTriggerMenu.setText2("Add Trigger on Event");
    addTriggerMenu.setVisibility(Visibility.POPUP);

    for (Class<? extends TriggerListener> lClass : triggerListenerTypeFactory.getListeners()) {
      addTriggerMenu.add(new AddTriggerItem(lClass));
    }
    return addTriggerMenu;
  }

  private @NotNull ActionGroup createAddActionMenu() {
    ActionGroup addActionMenu = new ActionGroup();
    addActionMenu.setText2("Add Action to Trigger");
    addActionMenu.setVisibility(Visibility.POPUP);

    for (Class<? extends Action> action : myActionTypeFactory.getActions()) {
      // A null entry in the factory's list marks where a separator goes.
      if (action == null) {
        addActionMenu.addDefaultSeparator();
      } else if (action.equals(RecordMethodInvocationAction.class) || action.equals(EmptyAction.class) && !Settings.isInternalMode()) {
        continue;
      } else {
        addActionMenu.add(new AddActionItem(action));
      }
    }

    return addActionMenu;
  }

  /**
   * Adds three stdout print actions to the selected method listener, one each for enter, return
   * and exception. The messages are built from ${...} macros.
   */
  private final class PrintDetailItem extends ToolbarAction {
    public PrintDetailItem() {
      setText2("Print Method Invocation Detail");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
      // prepare enables this item only when a method listener is found, so the failure case is not
      // expected.
      MethodListener<Action> methodListener = getSelectedMethodListener();
      if (methodListener == null) {
        Assertions.fail();
      }

      PrintMessageAction onEnterAction = new PrintMessageAction();
      onEnterAction.myOutput = "stdout";
      onEnterAction.myMessage = "Entering: ${CLASS}:${METHOD}${PARAM_TYPES}\n  this: ${THIS}\n  params:\n${PARAMS}";
      methodListener.getOnEnterActions().add(onEnterAction);

      PrintMessageAction onExitAction = new PrintMessageAction();
      onExitAction.myOutput = "stdout";
      onExitAction.myMessage = "Exiting: ${CLASS}:${METHOD}${PARAM_TYPES}\n  this: ${THIS}\n  return value: ${RETURN_VALUE}";
      methodListener.getOnReturnActions().add(onExitAction);

      PrintMessageAction onExceptionAction = new PrintMessageAction();
      onExceptionAction.myOutput = "stdout";
      onExceptionAction.myMessage = "Uncaught exception at: ${CLASS}:${METHOD}${PARAM_TYPES}\n  thrown exception: ${EXCEPTION}";
      methodListener.getOnExceptionActions().add(onExceptionAction);

      refreshTree();
      // The three new actions sit in three different groups, so all of them are expanded to be
      // visible, and the on-enter one is selected.
      tree.expandObjects(onEnterAction, onExitAction, onExceptionAction);
      tree.selectObject(onEnterAction);
      SwingUtils.requestFocus(tree);
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
      setEnabled(getSelectedMethodListener() != null);
    }
  }

  /**
   * Adds one RecordMethodInvocationAction to each of the selected method listener's three groups.
   * A listener may hold this set only once.
   */
  private final class RecordInvocationItem extends ToolbarAction {
    public RecordInvocationItem() {
      setText2("Record Method Invocation");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
      MethodListener<Action> methodListener = getSelectedMethodListener();
      if (methodListener == null) {
        Assertions.fail();
      }

      // A repeat request is refused with an exception that carries a callback. The callback
      // selects the existing on-enter record action, or reports an internal error if the listener
      // says it has one but none is found.
      if (methodListener.hasRecordMethodInvocationActions()) {
        throw new ProfilerException("This action can be added only once", null, new Runnable() {
          @Override
          public void run() {
            ArrayList<Action> list = methodListener.getOnEnterActions();
            int index = methodListener.findRecordMethodInvocationAction(list);
            if (index != -1) {
              tree.selectObject(list.get(index));
            } else {
              Assertions.reportError();
            }
          }
        });
      }

      // All three groups get their own instance, so recording covers normal return as well as an
      // exception exit.
      RecordMethodInvocationAction onEnterAction = new RecordMethodInvocationAction();
      methodListener.getOnEnterActions().add(onEnterAction);

      RecordMethodInvocationAction onExitAction = new RecordMethodInvocationAction();
      methodListener.getOnReturnActions().add(onExitAction);

      RecordMethodInvocationAction onExceptionAction = new RecordMethodInvocationAction();
      methodListener.getOnExceptionActions().add(onExceptionAction);

      refreshTree();
      tree.expandObjects(onEnterAction, onExitAction, onExceptionAction);
      tree.selectObject(onEnterAction);
      SwingUtils.requestFocus(tree);
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
      setEnabled(getSelectedMethodListener() != null);
    }
  }

  /**
   * Adds a single stdout print action to the selected method listener's on-enter group only.
   */
  private final class PrintEnteredItem extends ToolbarAction {
    public PrintEnteredItem() {
      setText2("Print Method Entered");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
      MethodListener<Action> methodListener = getSelectedMethodListener();
      if (methodListener == null) {
        Assertions.fail();
      }

      PrintMessageAction messageAction = new PrintMessageAction();
      messageAction.myOutput = "stdout";
      messageAction.myMessage = "Method: ${CLASS}:${METHOD}${PARAM_TYPES}\n  this: ${THIS}\n  params:\n${PARAMS}";
      methodListener.getOnEnterActions().add(messageAction);

      refreshTree();
      tree.selectObject(messageAction);
      SwingUtils.requestFocus(tree);
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
      setEnabled(getSelectedMethodListener() != null);
    }
  }

  /**
   * Deletes whatever the selection stands for, after confirmation. A group key clears its whole
   * group, an action removes that action, and anything else is treated as a trigger and removed
   * from triggers. Delete is the accelerator.
   */
  private final class RemoveItem extends ToolbarAction {
    public RemoveItem() {
      setText2("Remove");
      setDescription("Remove Selected Action or Event");
      setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
      Object selected = tree.getSelectedObject();

      // A group key means clearing every action in that group, and an empty group is reported as a
      // user-facing error rather than asking for confirmation.
      if (selected instanceof OnEnterKey || selected instanceof OnReturnKey || selected instanceof OnExceptionKey) {
        ArrayList<Action> actions = actionsOf(selected);
        if (actions.isEmpty()) {
          throw new ProfilerException("No actions to delete");
        }
        // Option index 0 is the "Delete" button, so any other result, including closing the
        // dialog, cancels.
        if (MessageDialogs.showOption("Are you sure you want to delete " + ValueFormatter.formatWithNoun(actions.size(), "action")
            + "?", "Example Profiler 2021.6-b257", new String[]{"Delete", "Cancel"}, 0) == 0) {
          // If the group holds a record action, the listener removes its record actions through
          // its own method before the group is cleared. This keeps the set that
          // RecordInvocationItem added consistent. One call is enough, so the loop stops at the
          // first match.
          for (Action action : actions) {
            if (action instanceof RecordMethodInvocationAction) {
              MethodListener<?> methodListener = getSelectedMethodListener();
              if (methodListener != null) {
                methodListener.removeRecordMethodInvocationActions();
              }
              break;
            }
          }
          actions.clear();
          refreshTree();
        }
        return;
      }

      if (selected instanceof Action) {
        if (MessageDialogs.showOption("Are you sure you want to delete the selected action?",
            "Example Profiler 2021.6-b257", new String[]{"Delete", "Cancel"}, 0) != 0) {
          return;
        }
        // A record action is not removed from just its own list; the listener's removal method is
        // used instead, as for group clearing.
        if (selected instanceof RecordMethodInvocationAction) {
          MethodListener<?> methodListener = getSelectedMethodListener();
          if (methodListener != null) {
            methodListener.removeRecordMethodInvocationActions();
          } else {
            Assertions.reportError();
          }
        } else {
          // The parent is a group key or a trigger, and actionsOf gives the same list that holds
          // the selected action.
          ArrayList<Action> actions = actionsOf(childSupplier.getParent(selected));
          if (actions.isEmpty()) {
            // The selected action is in this list, so an empty list means the tree is out of date.
            Assertions.fail();
          }
          actions.remove(selected);
        }
        refreshTree();
        return;
      }

      // Group keys and actions returned above, and prepare disables markers and an empty
      // selection, so only triggers are expected here.
      TriggerListener<Action> listener = (TriggerListener<Action>) selected;
      if (listener == null) {
        Assertions.fail();
      }

      if (MessageDialogs.showOption("Are you sure you want to delete the selected trigger?",
          "Example Profiler 2021.6-b257", new String[]{"Delete", "Cancel"}, 0) == 0) {
        triggers.remove(listener);
        refreshTree();
      }
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
      Object selected = tree.getSelectedObject();
      setEnabled(selected != null && !(selected instanceof AddTriggerMarker) && !(selected instanceof AddActionMarker));
    }
  }

  /**
   * Moves the selected action one place up within its own list. prepare enables it only when the
   * action's index is at least 1.
   */
  private final class MoveActionUpItem extends ToolbarAction {
    public MoveActionUpItem() {
      setText2("Move Action Up");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
      Action action = (Action) tree.getSelectedObject();
      ArrayList<Action> actions = actionsOf(action);
      // For example, with [A, B, C] and B selected, index 1 is removed to give [A, C], and
      // inserting at 0 gives [B, A, C].
      int index = actions.indexOf(action);
      actions.remove(index);
      actions.add(index-1, action);
      refreshTree();
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
      Object selected = tree.getSelectedObject();
      if (!(selected instanceof Action)) {
        setEnabled(false);
        return;
      }
      ArrayList<Action> actions = actionsOf(selected);
      // indexOf is -1 when the action is missing and 0 when it is first, so both disable the item.
      setEnabled(actions.indexOf(selected) >= 1);
    }
  }

  /**
   * Moves the selected action one place down within its own list. prepare enables it only when the
   * action is not last.
   */
  private final class MoveActionDownItem extends ToolbarAction {
    public MoveActionDownItem() {
      setText2("Move Action Down");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
      Action action = (Action) tree.getSelectedObject();
      ArrayList<Action> actions = actionsOf(action);
      // For example, with [A, B, C] and B selected, index 1 is removed to give [A, C], and
      // inserting at 2 gives [A, C, B]. The index+1 stays within the shortened list because index
      // < size-1 was required.
      int index = actions.indexOf(action);
      actions.remove(index);
      actions.add(index+1, action);
      refreshTree();
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
      Object selected = tree.getSelectedObject();
      if (!(selected instanceof Action)) {
        setEnabled(false);
        return;
      }
      ArrayList<Action> actions = actionsOf(selected);
      int index = actions.indexOf(selected);
      if (index < 0) {
        Assertions.fail();
      }
      setEnabled(index < actions.size()-1);
    }
  }

  /**
   * Serializes every trigger into one text and shows it in a dialog without line wrapping. The
   * item is disabled when there are no triggers.
   */
  private final class ExportTriggersItem extends ToolbarAction {
    public ExportTriggersItem() {
      setText2("Export Triggers...");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
      String description = Serialization.serializeListeners(getTriggers());

      PathListPanel inputPanel = new PathListPanel(description, PathListPanel.SplitMode.NONE);
      inputPanel.setWrapped(false);
      inputPanel.showDialog("Trigger Description");
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
      setEnabled(!triggers.isEmpty());
    }
  }

  /**
   * Parses pasted trigger text and appends the parsed triggers after the existing ones rather than
   * replacing them.
   */
  private final class ImportTriggersItem extends ToolbarAction {
    public ImportTriggersItem() {
      setText2("Import Triggers...");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
      TextInputPanel inputPanel = new TextInputPanel();
      if (inputPanel.showDialog("Import Triggers").isConfirmed()) {
        // A copy is needed because setTriggers clears triggers before adding the new list. Passing
        // triggers itself would empty it.
        ArrayList<TriggerListener<?>> newTriggers = new ArrayList<>();
        CollectionUtils.addAll(newTriggers, triggers);
        newTriggers.addAll(triggerListenerTypeFactory.deserialize(inputPanel.getText()));
        setTriggers(newTriggers);
      }
    }
  }

  /**
   * Appends a deep copy of the trigger that owns the selection. An action or group key is lifted
   * one level per step, so an action under a method listener climbs twice and reaches the
   * listener.
   */
  private final class CloneTriggerItem extends ToolbarAction {
    public CloneTriggerItem() {
      setText2("Clone Trigger");
      setDescription("Add Duplicate of Selected Trigger");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
      Object selected = tree.getSelectedObject();
      if (selected instanceof Action) {
        selected = childSupplier.getParent(selected);
      }

      if (selected instanceof OnEnterKey || selected instanceof OnReturnKey || selected instanceof OnExceptionKey) {
        selected = childSupplier.getParent(selected);
      }

      TriggerListener<Action> listener = (TriggerListener<Action>) selected;
      if (listener == null) {
        Assertions.fail();
      }
      // deep clone by serialization
      String descr = listener.serialize();
      // Cloning is a serialize-then-deserialize round trip, so the copy shares no objects with the
      // original. Only the first parsed listener is used.
      TriggerListener<Action> clone = (TriggerListener<Action>) triggerListenerTypeFactory.deserialize(descr).get(0);
      triggers.add(clone);
      refreshTree();
      tree.expandToDepth(clone, Integer.MAX_VALUE);
      tree.selectObject(clone);
      SwingUtils.requestFocus(tree);
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
      Object selected = tree.getSelectedObject();
      setEnabled(selected != null && !(selected instanceof AddTriggerMarker) && !(selected instanceof AddActionMarker));
    }
  }

  /**
   * Appends a deep copy of the selected action at the end of the same list as the original.
   * prepare enables it only for actions.
   */
  private final class CloneActionItem extends ToolbarAction {
    public CloneActionItem() {
      setText2("Clone Action");
      setDescription("Duplicate Selected Action");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
      Action action = (Action) tree.requireSelectedObject();
      Object triggerOrMethodListener = childSupplier.getParent(action);

      // deep clone by serialization
      String descr = action.serialize();
      // The action factory returns null for text it cannot parse.
      Action clone = myActionTypeFactory.deserialize(descr);
      if (clone == null) {
        Assertions.fail();
      }

      // actionsOf of the parent, whether a group key or a trigger, is the original action's own
      // list.
      actionsOf(triggerOrMethodListener).add(clone);
      refreshTree();
      tree.selectObject(clone);
      SwingUtils.requestFocus(tree);
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
      Object selected = tree.getSelectedObject();
      setEnabled(selected instanceof Action);
    }
  }

  /**
   * Shows the serialized text of the single trigger that owns the selection. It uses the same
   * climb from action and group key as cloning.
   */
  private final class ExportTriggerItem extends ToolbarAction {
    public ExportTriggerItem() {
      setText2("Export Selected Trigger...");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
      Object selected = tree.getSelectedObject();
      // actions
      if (selected instanceof Action) {
        selected = childSupplier.getParent(selected);
      }

      // method listeners
      if (selected instanceof OnEnterKey || selected instanceof OnReturnKey || selected instanceof OnExceptionKey) {
        selected = childSupplier.getParent(selected);
      }

      TriggerListener<Action> listener = (TriggerListener<Action>) selected;
      if (listener == null) {
        Assertions.fail();
      }
      String description = listener.serialize();
      PathListPanel inputPanel = new PathListPanel(description, PathListPanel.SplitMode.NONE);
      inputPanel.setWrapped(false);
      inputPanel.showDialog("Trigger Description");
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
      Object selected = tree.getSelectedObject();
      setEnabled(selected != null && !(selected instanceof AddTriggerMarker) && !(selected instanceof AddActionMarker));
    }
  }

  /**
   * Menu item bound to one text component. It puts macro text in place of the current selection,
   * or at the caret when nothing is selected.
   */
  private static final class InsertMacroItem extends ToolbarAction {
    private final String macroText;
    private final JTextComponent textComponent;

    public InsertMacroItem(String text, String macroText, JTextComponent textComponent) {
      setText2(text);
      this.textComponent = textComponent;
      this.macroText = macroText;
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
      textComponent.replaceSelection(macroText);
    }
  }

  /**
   * Builds a fresh templates submenu bound to this panel, grouped as timer templates, memory usage
   * templates and the CPU sampling template.
   */
  private @NotNull ActionGroup createTemplatesMenu() {
    ActionGroup templatesMenu = new ActionGroup();
    templatesMenu.setText2("Templates");
    templatesMenu.setVisibility(Visibility.POPUP);

    templatesMenu.add(new PeriodicPerformanceSnapshotPreset(this, "Periodically Capture Performance Snapshot"));
    templatesMenu.add(new PeriodicMemorySnapshotPreset(this, "Periodically Capture Memory Snapshot"));
    templatesMenu.addDefaultSeparator();
    templatesMenu.add(new HighHeapMemorySnapshotPreset(this, "Capture Memory Snapshot on High Heap Memory Usage"));
    templatesMenu.add(new HighHeapHprofSnapshotPreset(this, "Capture HPROF Snapshot on High Heap Memory Usage"));
    templatesMenu.add(new HighNonHeapMemorySnapshotPreset(this, "Capture Memory Snapshot on High Non-Heap Memory Usage"));
    templatesMenu.add(new HighNonHeapHprofSnapshotPreset(this, "Capture HPROF Snapshot on High Non-Heap Memory Usage"));
    templatesMenu.addDefaultSeparator();
    templatesMenu.add(new PerformCpuSamplingPreset(this, "Perform CPU sampling on High CPU Usage",
        "If CPU usage reaches specified threshold, perform the following actions:\n"
            + " - start CPU sampling\n"
            + " - wait until either the CPU usage drops below the threshold or specified time elapses\n"
            + " - capture performance snapshot and stop CPU sampling"));

    return templatesMenu;
  }

  /**
   * Returns the UiLabel text of a class or field. An exception while reading the annotation is
   * swallowed and treated as no annotation. Action classes without the annotation fall back to
   * their external serialization name. Anything else without one, including every field, throws.
   */
  private static String getLabel(@NotNull AnnotatedElement obj) {
    UiLabel label = null;
    try {
      label = obj.getAnnotation(UiLabel.class);
    } catch (Throwable e) {
    }
    if (label != null) {
      return label.value();
    }

    // fallback for Action classes
    if (obj instanceof Class && Action.class.isAssignableFrom((Class<?>) obj)) {
      return Serialization.getExternalNameByClass((Class) obj);
    }

    throw new RuntimeException("no annotation for " + obj);
  }

  /**
   * Tree node for a method listener's on-enter group. Equality and hash follow the listener, so
   * keys recreated on each childrenOf call match the earlier ones for the same listener.
   */
  private static final class OnEnterKey {
    final MethodListener<?> listener;

    public OnEnterKey(MethodListener<?> listener) {
      this.listener = listener;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof OnEnterKey)) {
        return false;
      }
      OnEnterKey other = (OnEnterKey) obj;
      return listener.equals(other.listener);
    }

    @Override
    public int hashCode() {
      return listener.hashCode();
    }
  }

  /**
   * Tree node for a method listener's on-return group. It compares equal by listener, like
   * OnEnterKey.
   */
  private static final class OnReturnKey {
    final MethodListener<?> listener;

    public OnReturnKey(MethodListener<?> listener) {
      this.listener = listener;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof OnReturnKey)) {
        return false;
      }
      OnReturnKey other = (OnReturnKey) obj;
      return listener.equals(other.listener);
    }

    @Override
    public int hashCode() {
      return listener.hashCode();
    }
  }

  /**
   * Tree node for a method listener's on-exception group. It compares equal by listener, like
   * OnEnterKey.
   */
  private static final class OnExceptionKey {
    final MethodListener<?> listener;

    public OnExceptionKey(MethodListener<?> listener) {
      this.listener = listener;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof OnExceptionKey)) {
        return false;
      }
      OnExceptionKey other = (OnExceptionKey) obj;
      return listener.equals(other.listener);
    }

    @Override
    public int hashCode() {
      return listener.hashCode();
    }
  }

  /**
   * Tree model computed from triggers on every reload. The top level is the triggers plus the
   * add-trigger marker. A method listener has its three group keys. Actions and markers are
   * leaves. Any other trigger or group key has its actions list followed by an add-action marker,
   * for example [a1, a2, marker] for a trigger with two actions.
   */
  private final class TreeChildren extends TreeModel2<Object> {
    public TreeChildren() {
      // Starts empty; the real top-level nodes come from getElements.
      super(ArrayUtils.EMPTY_OBJECT_ARRAY);
    }

    @Override
    protected @NotNull Object[] getElements() {
      // The list is copied so the appended marker never enters the triggers model.
      List<Object> list = new ArrayList<>(triggers);
      list.add(new AddTriggerMarker());
      return list.toArray();
    }

    @Override
    protected @NotNull Object[] childrenOf(@NotNull Object obj) {
      // method listener
      if (obj instanceof MethodListener) {
        MethodListener<?> methodListener = (MethodListener<?>) obj;
        return new Object[] {
            new OnEnterKey(methodListener),
            new OnReturnKey(methodListener),
            new OnExceptionKey(methodListener)
        };
      }

      // Leaves are handled before actionsOf, which would otherwise resolve an action or marker to
      // its parent's list and repeat that list here.
      if (obj instanceof Action || obj instanceof AddTriggerMarker || obj instanceof AddActionMarker) {
        return ArrayUtils.EMPTY_OBJECT_ARRAY;
      }

      List<Object> list = new ArrayList<>(actionsOf(obj));
      list.add(new AddActionMarker());

      return list.toArray();
    }
  }

  /**
   * Serves as the tree's model and is also used to find parents and to redraw nodes after field
   * edits.
   */
  private @NotNull TreeChildren childSupplier;

  /**
   * Supplies the macros offered in message fields.
   */
  private @NotNull MacroTypeFactory macroTypeFactory;

  /**
   * Climbs at most two levels from the selection: an action or add-action marker goes to its
   * parent, then a group key goes to its method listener. For example, an action under M's
   * on-return group yields M. An action under a non-method trigger stops at that trigger and
   * yields null.
   */
  final @Nullable MethodListener<Action> getSelectedMethodListener() {
    Object selected = tree.getSelectedObject();
    if (selected instanceof Action || selected instanceof AddActionMarker) {
      selected = childSupplier.getParent(selected);
    }
    if (selected instanceof OnEnterKey || selected instanceof OnReturnKey || selected instanceof OnExceptionKey) {
      selected = childSupplier.getParent(selected);
    }
    return selected instanceof MethodListener ? (MethodListener<Action>) selected : null;
  }

  /**
   * Builds the form for an action or trigger from its serialized fields, one row group per field;
   * anything else gets an empty label. inMethodListener is true when the row belongs to a method listener.
   * Only then are MethodContextMacro macros offered in message fields.
   */
  final JComponent createEditor(@Nullable Object obj, boolean inMethodListener) {
    // Null, group keys and markers fall through to an empty label, which clears the editor.
    if (obj instanceof Action || obj instanceof TriggerListener) {
      final GridBagPanelBuilder builder = new GridBagPanelBuilder(2, 5);

      // Each field adds one block of rows and ends with newRow, so the fields appear top to bottom
      // in getFields order.
      for (Field field : Serialization.getFields(obj)) {
        Class<?> type = field.getType();
        try {
          if (obj instanceof MethodListener) {
            // Method listeners hide their trigger count field.
            if ("myMaxTriggerCount".equals(field.getName())) {
              continue;
            }
            // The heading is placed just before the myFillThis field's own row.
            if ("myFillThis".equals(field.getName())) {
              builder.addSpanningText("Action RecordMethodInvocation (if present) will record:").setInsetLeft(10);
              builder.newRow();
            }
          }
          // String, long and int fields share a text editor. Numbers are parsed by setObjectField,
          // and a parse failure shows the number error below.
          if (type.equals(String.class) || type.equals(long.class) || type.equals(int.class)) {

            boolean message = field.getAnnotation(UiLabelMessage.class) != null;
            boolean methodPattern = field.getAnnotation(UiLabelMethodPattern.class) != null;
            boolean instanceOf = field.getAnnotation(UiLabelInstanceOf.class) != null;

            // At most one of message, method pattern and instance-of may mark a field, because
            // they choose different editors and validators.
            if ((message ? 1 : 0) + (methodPattern ? 1 : 0) + (instanceOf ? 1 : 0) > 1) {
              Assertions.fail();
            }

            boolean snapshotFileName = field.getAnnotation(UiLabelSnapshotFileName.class) != null;

            JTextComponent component;
            ArrayList<ActionButton> extraButtons = new ArrayList<>();

            if (message) {
              final JTextArea textArea = SwingUtils.createTextArea();
              SwingUtils.setupTextArea(textArea);

              ArrayList<ToolbarAction> macroActions = new ArrayList<>();
              for (Macro macro : macroTypeFactory.getMacros()) {
                // Macros of the method-context kind are offered only when the edited object lies
                // under a method listener.
                if (inMethodListener || !(macro instanceof MethodContextMacro)) {
                  String macroName = macro.getName();
                  ArrayList<ToolbarAction> macroItems = new ArrayList<>();
                  for (MacroOption macroOption : macro.getOptions()) {
                    // For a macro named X, an option o gives "${X o}", and an empty option gives
                    // "${X}".
                    String str = "${" + macroName + (macroOption.myOption.isEmpty() ? "" : " " + macroOption.myOption) + '}';
                    // The item text uses the option's own description, or the macro's description
                    // when the option's is empty.
                    macroItems.add(new InsertMacroItem(str + " - " + (macroOption.myDescription.isEmpty() ? macro.getDescription() : macroOption.myDescription), str,
                        textArea));
                  }
                  // A macro with one option becomes a plain item. A macro with several options
                  // becomes a submenu labelled "${X ...}".
                  if (macroItems.size() == 1) {
                    macroActions.add(macroItems.get(0));
                  } else {
                    ActionGroup action = new ActionGroup(macroItems);
                    action.setText2("${" + macroName + " ...} - " + macro.getDescription());
                    action.setVisibility(Visibility.POPUP);
                    macroActions.add(action);
                  }
                }
              }
              // Items and submenus are sorted together, ignoring case, by their displayed names.
              macroActions.sort((first, second) -> first.requireName().compareToIgnoreCase(second.requireName()));
              final ActionGroup group = new ActionGroup(macroActions);
              // The same group serves both as the text area's context menu and as the "Insert
              // macro..." button menu.
              PopupMenus.setActionGroup(textArea, group);
              extraButtons.add(PopupMenus.createMenuButton("Insert macro...", group));
              component = textArea;
            } else {
              JTextField textField = SwingUtils.createTextField();
              component = textField;
              // Snapshot file name fields get the shared file-name macro menu and a button that
              // refills the field with the default pattern.
              if(snapshotFileName) {
                final ActionGroup group = MacroInsertAction.createMacroActions(textField, true);
                PopupMenus.setActionGroup(textField, group);
                extraButtons.add(PopupMenus.createMenuButton("Insert macro...", group));
                extraButtons.add(new ActionButton("Revert to default", "Fill the field with the default name pattern",
                    e -> textField.setText(defaultNamePattern)));
              }
            }

            // A status line exists only for pattern fields and for non-String fields, where it
            // shows the number error.
            JLabel patternStatus = methodPattern || instanceOf || !type.equals(String.class) ? new JLabel(" ") : null;
            // On every edit, the text is written into the object first, the tree row is redrawn,
            // and then patterns are checked. A parse failure stops before the row update and
            // checks.
            SwingUtils.onTextChange(component, () -> {
              String text = component.getText();
              // Text equal to the default pattern is stored as empty. On loading, an empty value
              // is shown as the default, so the two directions match.
              if (snapshotFileName && text.equals(defaultNamePattern)) {
                text = "";
              }
              try {
                Serialization.setObjectField(obj, field, text);
              } catch (Exception e) {
                if (patternStatus != null) {
                  patternStatus.setForeground(Theme.ERROR_COLOR);
                  patternStatus.setText("Error: value should be a number");
                }
                return;
              }
              // The node is redrawn so the tree row's serialized summary shows the new value.
              childSupplier.nodeChanged(obj);

              if (methodPattern) {
                String error = Natives.validateMethodPattern(text);
                if (error != null) {
                  patternStatus.setForeground(Theme.ERROR_COLOR);
                  patternStatus.setText("Error: " + error);
                } else {
                  patternStatus.setText(" ");
                }
              } else if (instanceOf) {
                // The second argument is passed as false to the class pattern validator.
                String error = ClassPatterns.validate(text, false);
                if (error != null) {
                  patternStatus.setForeground(Theme.ERROR_COLOR);
                  patternStatus.setText("Error: " + error);
                } else {
                  patternStatus.setText(" ");
                }
              } else if (patternStatus != null) {
                // Clears an earlier number error once the value parses.
                patternStatus.setText(" ");
              }
            });

            String currentValue = String.valueOf(field.get(obj));
            // An empty stored file name is displayed as the default pattern.
            if (snapshotFileName) {
              currentValue = StringUtils.defaultIfEmpty(currentValue, defaultNamePattern);
            }
            component.setText(currentValue);

            String s = getLabel(field);
            // A label that contains 'messages' in quotes becomes a row of text and buttons. Each
            // quoted word turns into a button that fills the field with that word.
            if (s.contains("'messages'")) {
              // With quotes returned as tokens, "Write to 'messages' or 'other'" splits into eight
              // tokens: "Write to ", quote, "messages", quote, " or ", quote, "other", quote. The
              // builder gets nine columns.
              final StringTokenizer tokenizer = new StringTokenizer(s, "'", true);
              GridBagPanelBuilder panelBuilder = new GridBagPanelBuilder(tokenizer.countTokens()+1);
              while(tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if ("'".equals(token)) {
                  if (!tokenizer.hasMoreTokens()) {
                    Assertions.fail();
                  }
                  // The token after an opening quote is the button text, and the closing quote
                  // after it is consumed. A missing word or missing closing quote fails the
                  // assertion.
                  final String placeholder = tokenizer.nextToken();
                  panelBuilder.add(new ActionButton(placeholder, "Use '" + placeholder + "'", e -> component.setText(placeholder)));
                  if(!tokenizer.hasMoreTokens()) {
                    Assertions.fail();
                  }
                  // skip the quote
                  tokenizer.nextToken();
                } else {
                  panelBuilder.addText(token);
                }
              }
              builder.addSpanning(panelBuilder.createPanel()).setInsetLeft(10);
            } else {
              builder.addSpanningText(s).setInsetLeft(10);
            }

            // Message areas sit in a fixed-size scroll pane that fills the width. Single-line
            // fields get the field and then the status line.
            if (message) {
              LabeledScrollPane scrollPane = new LabeledScrollPane(component);
              scrollPane.setPreferredSize(new Dimension(200, 100));
              builder.addFillSpanning(scrollPane).setInsetLeft(10).setInsetRight(5);
            } else {
              builder.addSpanning(component).setInsetLeft(10).setInsetRight(5);
              if (patternStatus != null) {
                builder.addSpanning(patternStatus).setInsetLeft(10);
              }
            }

            if (!extraButtons.isEmpty()) {
              // The button row has one more column than there are buttons.
              GridBagPanelBuilder gpb = new GridBagPanelBuilder(extraButtons.size()+1, 10);
              for (ActionButton button : extraButtons) {
                gpb.add(button).setInsetRight(10);
              }
              builder.addSpanning(gpb.createPanel()).setInsetLeft(10);
            }

          } else if (type.equals(boolean.class)) {

            // A boolean field becomes a checkbox with the field's UiLabel as its text. Each toggle
            // stores "true" or "false" through setObjectField.
            final JCheckBox checkBox = SwingUtils.createCheckBox(getLabel(field));
            SwingUtils.onToggle(checkBox, () -> {
              Serialization.setObjectField(obj, field, String.valueOf(checkBox.isSelected()));
              childSupplier.nodeChanged(obj);
            });
            builder.addSpanning(checkBox);
            // init
            checkBox.setSelected(((Boolean) field.get(obj)).booleanValue());

          } else if (type.equals(Duration.class)) {

            // A Duration field becomes a number field with a unit combo. The combo is set from the
            // current unit before the listeners are attached.
            final Duration duration = (Duration) field.get(obj);
            final ComboBox combo = SwingUtils.createComboBox(Duration.Unit.values());
            combo.setSelectedItem(duration.myUnit);
            final JTextField textField = SwingUtils.createTextField();
            final JLabel label = new JLabel(" ");

            Runnable updater = () -> {
              Duration d;
              String valueStr = textField.getText();
              Duration.Unit unit = (Duration.Unit) combo.getSelectedValue();
              try {
                // The number text is joined with the chosen unit's serialization postfix and
                // parsed as one duration string. A failure shows the error and leaves the stored
                // Duration as it was.
                d = new Duration(valueStr + unit.mySerializationPostfix);
              } catch (Exception e) {
                label.setForeground(Theme.ERROR_COLOR);
                label.setText("Error: duration should be a number");
                return;
              }

              label.setText(" ");

              try {
                // A new Duration object is stored on each valid change.
                field.set(obj, d);
              } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
              }
              childSupplier.nodeChanged(obj);
            };
            SwingUtils.onTextChange(textField, updater);
            // Editing the number and switching the unit run the same updater, so either change
            // stores a new Duration.
            SwingUtils.onSelectionChange(combo, updater);

            // load initial value
            textField.setText(Long.toString(duration.myValue));
            builder.addSpanningText(getLabel(field)).setInsetLeft(10);
            builder.addHorizontal(textField).setInsetLeft(10);
            builder.add(combo).setInsetLeft(5).setInsetRight(5);
            builder.addSpanning(label).setInsetLeft(10);

          } else {
            // Only String, long, int, boolean and Duration fields can be edited.
            throw new UnexpectedTypeException(field);
          }
        } catch (IllegalAccessException e) {
          throw new RuntimeException(e);
        }
        builder.newRow();
      }
      builder.newRow();
      return builder.createPanel();
    }
    return new JLabel("");
  }

  /**
   * Shown in empty snapshot file name fields and used by their revert button. An edit equal to it
   * is stored as empty.
   */
  private @NotNull String defaultNamePattern;
  /**
   * The single model for the tree. It is final and only ever changed in place, so the list that
   * getTriggers returns stays current.
   */
  private final @NotNull ArrayList<TriggerListener<?>> triggers = new ArrayList<>();
  private @NotNull ActionTypeFactory<Action> myActionTypeFactory;
  /**
   * Built with the action factory, which it receives in the constructor.
   */
  private @NotNull TriggerListenerTypeFactory<Action> triggerListenerTypeFactory;
  /**
   * Shows the nodes from childSupplier in a single "Trigger" column with its header hidden.
   */
  private @NotNull TreeTable<Object> tree;

  /**
   * Factories and the tree model are built before the tree, the menus and the editor. Triggers are
   * loaded last, so refreshTree and the selection listener already have everything they use.
   */
  public TriggerPanel2(@NotNull String triggersConfiguration, @NotNull String defaultNamePattern, @NotNull SettingsRegistry settings) {
    super(new BorderLayout());
    this.defaultNamePattern = defaultNamePattern;
    myActionTypeFactory = new ActionTypeFactory<>();
    triggerListenerTypeFactory = new TriggerListenerTypeFactory<>(myActionTypeFactory);
    macroTypeFactory = new MacroTypeFactory();
    childSupplier = new TreeChildren();
    ColumnModel<Object> columns = new ColumnModel<>();
    columns.addColumn(new ColumnDefinition<>("Trigger", null, new PopupMenuRenderer()));
    tree = new TreeTable<>(childSupplier, columns, null, new ReportName("Triggers"));
    tree.getTreeTableHeader().setVisible(false);
    tree.setColumnSettingsKey(settings, "triggers");

    ActionGroup menu = new ActionGroup();
    menu.add(new PrintEnteredItem());
    menu.add(new PrintDetailItem());
    menu.add(new RecordInvocationItem());
    menu.addDefaultSeparator();
    menu.add(new CloneTriggerItem());
    menu.add(new CloneActionItem());
    menu.add(new MoveActionUpItem());
    menu.add(new MoveActionDownItem());
    menu.add(new RemoveItem());
    menu.addDefaultSeparator();
    menu.add(new ExportTriggerItem());
    menu.add(new ExportTriggersItem());
    menu.add(new ImportTriggersItem());
    PopupMenus.setActionGroup(tree, menu);
    // A separate RemoveItem instance is also installed on the tree itself.
    PopupMenus.installActions(tree, new RemoveItem());

    // The editor of the selected row, rebuilt on every selection change.
    JPanel editor = new JPanel(new BorderLayout());
    // The editor is placed at NORTH, so the form keeps its preferred height at the top of the
    // scroll pane instead of stretching.
    tree.getSelectionModel().addListSelectionListener(e -> {
      editor.removeAll();
      editor.add(createEditor(tree.getSelectedObject(), getSelectedMethodListener() != null), BorderLayout.NORTH);
      editor.revalidate();
      editor.repaint();
    });
    TreeScrollPane treePane = new TreeScrollPane(tree);
    treePane.setPreferredSize(new Dimension(450, 400));
    LabeledScrollPane editorPane = new LabeledScrollPane(editor);
    editorPane.setPreferredSize(new Dimension(450, 400));
    add(treePane, BorderLayout.WEST);
    add(editorPane, BorderLayout.CENTER);

    // The configuration string is parsed with the same factory that import uses.
    setTriggers(triggerListenerTypeFactory.deserialize(triggersConfiguration));
  }

  /**
   * Appends a trigger and selects it.
   */
  public void addListener(@NotNull TriggerListener<?> listener) {
    triggers.add(listener);
    refreshTree();
    tree.expandToDepth(listener, Integer.MAX_VALUE);
    tree.selectObject(listener);
  }

  /**
   * Replaces the model's contents in place, reloads the tree, and expands every node from the
   * root.
   */
  private void setTriggers(@NotNull List<? extends TriggerListener<?>> newTriggers) {
    triggers.clear();
    triggers.addAll(newTriggers);
    refreshTree();
    tree.expandToDepth(null, Integer.MAX_VALUE);
  }

  public void selectNode(TriggerListener<?> triggerListener) {
    tree.selectObject(triggerListener);
  }

  /**
   * Returns the live list, so callers see later edits. A change made through this list appears in
   * the tree only after the next refreshTree.
   */
  public @NotNull ArrayList<? extends TriggerListener<?>> getTriggers() {
    return triggers;
  }

  /**
   * Called after every structural change. The group key and marker nodes are recreated on each
   * reload, which is why the keys compare equal by listener.
   */
  private void refreshTree() {
    tree.clearModel();
    childSupplier.reload();
  }
}
