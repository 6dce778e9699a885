/*
 * Toolbar actions that each insert one fixed macro placeholder into a text field, replacing the
 * current selection or inserting at the caret when nothing is selected. Instances come only from
 * createMacroActions, which groups the date, datetime and pid macros.
 */
package com.alvero.ui;

import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.MnemonicText;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public final class MacroInsertAction extends ToolbarAction
{
    private final JTextField field;
    private final String text;

    private MacroInsertAction(JTextField field, String text)
    {
        setMnemonicText(new MnemonicText("Insert Macro " + text, null));
        this.field = field;
        this.text = text;
    }

    @Override
    public void perform(@NotNull DataContext context)
    {
        field.replaceSelection(text);
    }

    @NotNull
    public static ActionGroup createMacroActions(JTextField field, boolean showSessionName)
    {
        ActionGroup group = new ActionGroup();
        group.add(new MacroInsertAction(field, "{date}"));
        group.add(new MacroInsertAction(field, "{datetime}"));
        group.add(new MacroInsertAction(field, "{pid}"));
        // The session name macro is added only on request, so the group holds three or four
        // actions.
        if (showSessionName) group.add(new MacroInsertAction(field, "{sessionname}"));

        if (group != null) return group;
        throw new IllegalStateException("Method must not return null");
    }
}
