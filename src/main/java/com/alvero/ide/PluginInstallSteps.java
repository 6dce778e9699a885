/*
 * Action group for the IDE integration actions. The constructor fills it with both actions. Each
 * prepare call empties the group first and rebuilds it for the current data context, adding
 * OpenInIdeAction only when IdeAction.collectTargets finds exactly two targets. For example, a
 * context with one target leaves IdeAction alone.
 */
package com.alvero.ide;

import com.alvero.component.SessionComponent;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public class PluginInstallSteps extends ActionGroup {
    @NotNull
    private final SessionComponent context;

    public PluginInstallSteps(@NotNull SessionComponent context) {
        this.context = context;
        // the actions a view binds F7 and F8 to before any prepare
        add(new IdeAction(context));
        add(new OpenInIdeAction(context));
    }

    @Override
    public final void prepare(@NotNull DataContext target) {
        // Without this clear, each prepare would add duplicate actions on top of the previous
        // ones.
        clear();

        add(new IdeAction(context));

        int targetCount = IdeAction.collectTargets(context, target).size();
        if (targetCount == 2) {
            add(new OpenInIdeAction(context));
        }
    }
}
