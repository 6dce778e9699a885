/*
 * Shows modal message and choice dialogs and returns the index of the button that closed them. The
 * showOption overloads fill in defaults step by step. Text becomes a label component, which is an
 * HTML pane when the text starts with <html>. An OptionPanel is then built around that component
 * and shown, and its exit code is returned. The short helpers pick the matching look-and-feel icon
 * and a single OK button.
 */
package com.alvero.util;

import com.alvero.AppConfig;
import com.alvero.ui.PageDialog;
import com.alvero.ui.HelpTopic;
import com.alvero.ui.HtmlPaneBuilder;
import com.alvero.ui.SwingUtils;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MessageDialogs {

@NotNull
public static Icon getErrorIcon() {
// Each getter reads the current look-and-feel defaults, so the icon follows a look-and-feel
// change.
return UIManager.getIcon("OptionPane.errorIcon");
}

@NotNull
public static Icon getInformationIcon() {
return UIManager.getIcon("OptionPane.informationIcon");
}

@NotNull
public static Icon getWarningIcon() {
return UIManager.getIcon("OptionPane.warningIcon");
}

@NotNull
public static Icon getQuestionIcon() {
return UIManager.getIcon("OptionPane.questionIcon");
}

public static int showOption(
@NotNull String text,
@NotNull String title,
@NotNull String[] buttons,
int defaultSelectedButton,
@Nullable Icon icon) {
// The delegation adds no help topic, then not own-sized, then no parent component.
return showOption(text, title, buttons, defaultSelectedButton, icon, null);
}

public static int showOption(
@NotNull String text,
@NotNull String title,
@NotNull String[] buttons,
int defaultSelectedButton,
@Nullable Icon icon,
@Nullable HelpTopic helpTopic) {
return showOption(text, title, buttons, defaultSelectedButton, icon, helpTopic, false);
}

public static int showOption(
@NotNull String text,
@NotNull String title,
@NotNull String[] buttons,
int defaultSelectedButton,
@Nullable Icon icon,
@Nullable HelpTopic helpTopic,
boolean ownSized) {
final JComponent labelComp;
// Only a case-sensitive leading "<html>" selects HTML rendering, so "<HTML>" or leading spaces
// give a plain label that shows the markup as text.
if (text.startsWith("<html>"))  {
HtmlPaneBuilder htmlPaneBuilder = new HtmlPaneBuilder();
htmlPaneBuilder.setText(text);
labelComp = htmlPaneBuilder.build();
} else {
labelComp = SwingUtils.createPlainLabel(text);
}
return showOption(labelComp, title, buttons, defaultSelectedButton, icon, helpTopic, ownSized);
}

public static int showOption(
@NotNull JComponent topComp,
@NotNull String title,
@NotNull String[] buttons,
int defaultSelectedButton,
@Nullable Icon icon,
@Nullable HelpTopic helpTopic,
boolean ownSized,
@Nullable JComponent parent) {
OptionPanel optionPanel = new OptionPanel(topComp, buttons, defaultSelectedButton, icon, helpTopic, ownSized);
optionPanel.setParentComponent(parent);
// Reading getExitCode right after showDialog relies on showDialog returning only once the dialog
// has closed.
return optionPanel.showDialog(title).getExitCode();
}

public static int showOption(
@NotNull JComponent topComp,
@NotNull String title,
@NotNull String[] buttons,
int defaultSelectedButton,
@Nullable Icon icon,
@Nullable HelpTopic helpTopic,
boolean ownSized) {
return showOption(topComp, title, buttons, defaultSelectedButton, icon, helpTopic, ownSized, null);
}

public static int showOption(
@NotNull String text,
@NotNull String title,
@NotNull String[] buttons,
int defaultSelectedButton) {
// Without an icon argument the question icon is used.
return showOption(text, title, buttons, defaultSelectedButton, getQuestionIcon());
}

public static void showInformation(@NotNull String text, @NotNull String title) {
// There is one OK button at index 0, which is also the default, so the return value carries no
// choice and is ignored.
showOption(text, title, new String[] {"OK"}, 0, getInformationIcon());
}

public static void showInfo(@NotNull String text) {
showInformation(text, "Acme Observer 2021.6-b257");
}

public static void showError(@NotNull String text) {
showOption(text, "Error - Acme Observer 2021.6-b257", new String[] {"OK"}, 0, getErrorIcon());
}

public static void showWarning(@NotNull String text) {
showOption(text, "Warning - Acme Observer 2021.6-b257", new String[] {"OK"}, 0, getWarningIcon());
}

/**
 * The dialog body has one toolbar action per button label, with the optional icon placed on the
 * left of the message component.
 */
private final static class OptionPanel extends PageDialog {
public OptionPanel(
@NotNull JComponent topComp,
@NotNull String[] buttons,
int defaultSelectedButton,
@Nullable Icon icon,
@Nullable HelpTopic helpTopic,
boolean ownSized) {
setHelpTopic(helpTopic);
List<ToolbarAction> actions = new ArrayList<>();
for (int i = 0; i < buttons.length; ++i) {
// This is a per-iteration copy of the index for the anonymous class, so each action closes the
// dialog with its own index as exit code. For example, the third button closes it with 2.
final int fi = i;
ToolbarAction action = new ToolbarAction() {
{
setOwnSized(ownSized);
enabledFlag = false;
}

@Override
public void perform(@NotNull DataContext dc) {
OptionPanel.this.close(fi);
}
};
action.setText2(buttons[i]);
actions.add(action);
// A defaultSelectedButton outside 0 to buttons.length - 1 matches no action, so no default action
// is set.
if (i == defaultSelectedButton) setDefaultAction(action);
}
setActions(actions.toArray(new ToolbarAction[0]));

// Buttons are centred only off Mac and only when no help topic is given.
if (!AppConfig.IS_MAC && helpTopic == null) setCenterButtons(true);

JPanel label = new JPanel(new BorderLayout(15, 0));
if (icon != null) {
JLabel iconLabel = new JLabel(icon);
// Placing the icon at NORTH of its own container keeps it at the top instead of stretched along a
// tall message, which the WEST slot would otherwise do.
Container cont = new Container();
cont.setLayout(new BorderLayout());
cont.add(iconLabel, BorderLayout.NORTH);
label.add(cont, BorderLayout.WEST);
}
label.add(topComp, BorderLayout.CENTER);
add(label, BorderLayout.NORTH);
}
}
}
