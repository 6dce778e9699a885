/*
 * Opens help in a browser: F1 or the toolbar action opens the help index, and the static helpers
 * open any topic's URL through FileOpener or build buttons that do so when clicked.
 */
package com.alvero.actions;

import com.alvero.ui.ActionButton;
import com.alvero.ui.FileOpener;
import com.alvero.ui.HelpTopic;
import com.alvero.ui.HelpTopics;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HelpAction extends ToolbarAction {
    public HelpAction() {
        setText2("Acme Profiler Help{p}");
        setAcceleratorText("F1");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
        showHelp(HelpTopics.INDEX);
    }

    public static void showHelp(@NotNull HelpTopic helpTopic) {
        FileOpener.open(helpTopic.getHelpUrl());
    }

    @NotNull
    public static ActionButton createHelpAction(@NotNull HelpTopic helpTopic, @Nullable Icon icon, @NotNull String text) {
        // The tooltip depends on the topic: HelpTopics.INDEX gets the "help index" wording and
        // every other topic gets "help topic".
        return createHelpActionWithTooltip(helpTopic, icon, text, helpTopic.equals(HelpTopics.INDEX) ? "Open Help index in browser" : "Open Help topic in browser");
    }

    @NotNull
    public static ActionButton createHelpActionWithTooltip(@NotNull HelpTopic helpTopic, @Nullable Icon icon, @NotNull String text, @NotNull String tooltip) {
        // The listener captures helpTopic, so each button keeps opening the topic it was built
        // with.
        return new ActionButton(text, icon, tooltip, actionEvent -> {
            showHelp(helpTopic);
        });
    }
}
