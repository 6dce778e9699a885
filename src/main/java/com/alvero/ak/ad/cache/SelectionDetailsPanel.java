/*
 * Keeps a card pane in step with a selection model. With no selection it shows a description card,
 * with a single-point selection a stack trace card, and with a wider range a CPU estimation card.
 * Only the description card is built here, and the other two views are handed in later through
 * setters, each meant to be called once. Every switch also brings the card pane forward when it
 * sits directly inside a tabbed pane.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.component.SessionComponent;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Spacing;
import com.alvero.ui.icons.IconLoader;
import com.alvero.util.Assertions;

import java.awt.Container;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;

public final class SelectionDetailsPanel {
    @NotNull
    private static final String DESCRIPTION_TAB = "description";
    @NotNull
    private static final String STACK_TRACE_TAB = "stackTrace";
    @NotNull
    private static final String CPU_ESTIMATION_TAB = "cpuEstimation";
    /**
     * Supplies the icon loader for the description card.
     */
    @NotNull
    private final SessionComponent session;
    @NotNull
    private final AbstractTabPane tabs;

    public SelectionDetailsPanel(@NotNull SessionComponent session, @NotNull SelectionModel selectionModel) {
        if (session == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else if (selectionModel == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        } else {
            this.session = session;
            this.tabs = new AbstractTabPane();
            // Added before the listener is registered and shown at the end of the constructor, so
            // the pane never starts without a visible card.
            this.tabs.addCard(DESCRIPTION_TAB, this.createDescriptionPanel());
            selectionModel.addListener(new SelectionModel.SelectionListener() {
                @Override
                public void selectionChanged(@NotNull SelectionModel.SelectionEvent event) {
                    if (event == null) {
                        throw new IllegalArgumentException("Parameter 1 must not be null");
                    } else if (!event.isMultiSelectEnabled()) {
                        // Reads the model's current selection rather than anything carried by the
                        // event.
                        HoverResult selection = selectionModel.getSelection();
                        if (selection == null) {
                            SelectionDetailsPanel.this.showDescription();
                        } else if (selection.isSinglePoint()) {
                            SelectionDetailsPanel.this.showStackTrace();
                        } else {
                            SelectionDetailsPanel.this.showCpuEstimation();
                        }

                    }
                }
            });
            this.showDescription();
        }
    }

    @NotNull
    private JComponent createDescriptionPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        // Items go in this order: first instruction text, the "- or -" label, second instruction
        // text, trace icon, a cell skipped by nextCell, and the estimation icon.
        GridBagPanelBuilder constructor = new GridBagPanelBuilder(3);
        GridBagPanelBuilder.Cell cell = constructor.addText("To get stack traces, click on the graph above");
        // A fixed 20, while the other insets here go through Spacing.scale.
        cell.insets.left = 20;
        GridBagPanelBuilder.Cell orCell = constructor.add(new JLabel("- or -"));
        orCell.insets.left = Spacing.scale(2.0);
        orCell.insets.right = Spacing.scale(2.0);

        cell = constructor.addText("To estimate CPU usage, select time range on the graph above");
        cell.insets.left = 20;
        IconLoader resources = SelectionDetailsPanel.this.session.getIconLoader();
        cell = constructor.add(new JLabel(resources.getIcon("/stack-trace-and-estimation/trace.png")));
        cell.insets.top = Spacing.scale((double) 0.5F);

        constructor.nextCell();
        cell = constructor.add(new JLabel(resources.getIcon("/stack-trace-and-estimation/estimation.png")));
        cell.insets.top = Spacing.scale((double) 0.5F);

        panel.add(constructor.createPanel(), new GridConstraints(0, 0, 1, 1, (double) 1.0F, (double) 1.0F, Anchor.CENTER, Fill.NONE));
        if (panel == null) {
            throw new IllegalStateException("Method must not return null");
        } else {
            return panel;
        }
    }

    public final void setStackTraceView(@NotNull JComponent stackTraceView) {
        if (stackTraceView == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else {
            // A second call is reported through Assertions.assertionFailed. The stack trace card
            // exists only after this method has run.
            if (this.tabs.getCard(STACK_TRACE_TAB) != null) {
                Assertions.assertionFailed();
            }

            this.tabs.addCard(STACK_TRACE_TAB, stackTraceView);
        }
    }

    public final void setCpuEstimationView(@NotNull JComponent cpuEstimationView) {
        if (cpuEstimationView == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else {
            // A second call is reported the same way. The CPU estimation card exists only after
            // this method has run.
            if (this.tabs.getCard(CPU_ESTIMATION_TAB) != null) {
                Assertions.assertionFailed();
            }

            this.tabs.addCard(CPU_ESTIMATION_TAB, cpuEstimationView);
        }
    }

    /**
     * Only a direct JTabbedPane parent is handled, and any other parent leaves tab selection
     * alone.
     */
    private void selectCurrentTab() {
        Container parent = this.tabs.getParent();
        if (parent instanceof JTabbedPane) {
            ((JTabbedPane) parent).setSelectedComponent(this.tabs);
        }
    }

    final void showDescription() {
        this.tabs.showCard(DESCRIPTION_TAB);
        this.selectCurrentTab();
    }

    /**
     * Used for a single-point selection, while a wider range goes to showCpuEstimation.
     */
    final void showStackTrace() {
        this.tabs.showCard(STACK_TRACE_TAB);
        this.selectCurrentTab();
    }

    final void showCpuEstimation() {
        this.tabs.showCard(CPU_ESTIMATION_TAB);
        this.selectCurrentTab();
    }

    @NotNull
    public final JComponent getTabs() {
        AbstractTabPane tabs = this.tabs;
        if (tabs == null) {
            throw new IllegalStateException("Method must not return null");
        } else {
            return tabs;
        }
    }
}
