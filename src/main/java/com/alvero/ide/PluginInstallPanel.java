/*
 * Wizard page that holds one tab per registered installer and runs the chosen installation. The
 * caller first uses handleRequest, which reaches dismiss and shows the selected installer's tab.
 * The caller then uses describe, which reaches install. install takes its installer from the
 * InstallerHolder but takes the action from whichever tab is visible, so the two calls must come
 * in that order. On success install returns null. Otherwise it returns a message for the user, or
 * the marker CANCELED_BY_USER.
 */
package com.alvero.ide;

import com.alvero.agent.AgentPaths;
import com.alvero.serverconfig.SetupSupport;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.AbstractLabelFilter;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.WizardPage;
import com.alvero.util.Checks;
import com.alvero.util.Logger2;
import com.alvero.util.ProfilerException;

import java.awt.Component;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PluginInstallPanel extends AbstractLabelFilter {
    @NotNull
    private final AbstractTabPane cards = new AbstractTabPane();

    /**
     * One tab per installer, keyed by its id. dismiss later shows a tab by that same id.
     */
    PluginInstallPanel(@NotNull InstallerRegistry registry) {
        for (IdeInstaller2<?> installer : registry.getInstallers()) {
            IdeChoicePanel<?> panel = installer.getChooser();
            cards.addCard(getInstallerId(installer), panel);
        }
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return cards;
    }

    @NotNull
    private String getInstallerId(@NotNull IdeInstaller2<?> installer) {
        return installer.getId();
    }

    @NotNull
    private IdeChoicePanel<?> getVisibleStep() {
        // Scans the children in order and returns the first visible choice panel. It throws if no
        // tab is visible, for example when no tab has been shown yet.
        for (int i = 0; i < cards.getComponentCount(); i++) {
            Component page = cards.getComponent(i);
            if (page instanceof IdeChoicePanel && page.isVisible()) {
                return (IdeChoicePanel<?>) page;
            }
        }
        throw new RuntimeException();
    }

    @Nullable
    public String installWithOptions(@NotNull InstallerHolder holder, @NotNull WizardPage.Direction result) {
        // Returns null no matter which holder or direction it is given.
        return null;
    }

    @Nullable
    public String install(@NotNull InstallerHolder holder) {
        IdeInstaller2<?> installer = holder.installer;
        if (installer == null) {
            Checks.fail();
        }

        // Counted before the action is built, so cancelled and failed attempts are included too.
        UsageStatistics.getInstance().incrementCounter("ide", installer.getName());

        IdeChoicePanel<?> pageContext = getVisibleStep();

        Runnable confirmed;
        try {
            confirmed = pageContext.createConfirmedAction();
        } catch (ProfilerException e) {
            throw e;
        } catch (Exception e) {
            String msg = "Cannot install plugin.\n" + e.getMessage();
            Logger2.Log.error(msg, e);
            return msg;
        }

        // A null action means the tab's confirmation was declined. The configuration is then left
        // unwritten.
        if (confirmed == null) {
            return "CANCELED_BY_USER";
        }

        // Save configuration
        try {
            // Holds the agent paths for the false and true variants.
            String agentFlags = AgentPaths.getAgentPathWithoutSpaces(false);
            String agentFlags64 = AgentPaths.getAgentPathWithoutSpaces(true);
            IdeProfileConfig config = new IdeProfileConfig(
                    agentFlags, agentFlags64,
                    installer.getInfo().myName, installer.getInfo().buildId,
                    AgentPaths.getInstallationDir().getAbsolutePath(),
                    null,
                    SetupSupport.isSupported());
            // The configuration is written before the plugin action runs. If saving fails, the
            // method returns early and the action never executes.
            config.save();
        } catch (Exception e) {
            String msg = "Cannot write configuration to " + IdeProfileConfig.CONFIG_FILE;
            Logger2.Log.error(msg, e);
            return msg;
        }

        // Install plugin
        confirmed.run();
        return null;
    }

    /**
     * Shows this installer's tab. Always returns false.
     */
    public boolean dismiss(@NotNull InstallerHolder holder) {
        IdeInstaller2<?> installer = holder.installer;
        if (installer == null) {
            Checks.fail();
        }
        cards.showCard(getInstallerId(installer));
        return false;
    }

    @Nullable
    @Override
    public String describe(@NotNull Object projection) {
        // Casts the argument, so anything other than an InstallerHolder fails with
        // ClassCastException. validate and handleRequest do the same.
        return install((InstallerHolder) projection);
    }

    @Nullable
    @Override
    public String validate(@NotNull Object projection, @NotNull WizardPage.Direction result) {
        return installWithOptions((InstallerHolder) projection, result);
    }

    @Override
    public boolean handleRequest(@NotNull Object projection) {
        return dismiss((InstallerHolder) projection);
    }
}
