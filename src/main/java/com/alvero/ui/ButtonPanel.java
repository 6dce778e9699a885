/*
 * Builds a two-pane chooser: a collapsible list of selectable items, and beside it a card stack
 * that shows the component for the chosen item. Items come in through registerButton together with
 * a supplier. The first time an item is selected, select calls that supplier and keeps the result
 * as a card in componentCache. Later selections of the same item just show that card again. The
 * listener added in the constructor links the selector's group to select, so selectIndex and
 * selectFirstIfNone work by changing that group's selection. An optional extra component can be
 * shown above the cards with setCurrentComponent.
 */
package com.alvero.ui;

import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.ThemeBorder;
import com.alvero.ak.ui.CollapsibleSection;
import com.alvero.ak.ui.SelectableItem;
import com.alvero.ak.ui.SelectionGroup;
import com.alvero.ak.ui.SelectionListener;
import com.alvero.ui.ui.TitleItem;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ButtonPanel extends JPanel
{
    @NotNull
    private final CollapsibleSection selector = new CollapsibleSection();
    /**
     * Component shown in the strip above the cards; null means the strip is hidden.
     */
    @Nullable
    private JComponent currentComponent;
    @NotNull
    private final JComponent contentPanel;
    /**
     * Holds one card per item that has been selected at least once, keyed by the item, so select
     * asks a supplier only when no card for that item exists yet.
     */
    @NotNull
    private final AbstractTabPane componentCache = new AbstractTabPane();
    /**
     * Suppliers keyed by item. Registering the same item twice replaces its supplier, but a card
     * already cached for that item is still the one shown.
     */
    @NotNull
    private final HashMap<SelectableItem, Supplier<JComponent>> suppliers = new HashMap<>();
    /**
     * Plain stored value behind getSelected and setSelected; neither select nor the selector
     * listener writes it, so it can differ from the group's selection.
     */
    @Nullable
    private SelectableItem selected;

    public ButtonPanel()
    {
        super(new GridBagLayout());
        contentPanel = new JPanel(new GridBagLayout());
        GridBagPanelBuilder builder = new GridBagPanelBuilder(2);
        selector.setBorder(new ThemeBorder(Theme.separatorColor, 0, 0, 0, 1));
        contentPanel.setBorder(new ThemeBorder(Theme.separatorColor, 0, 0, 1, 0));
        contentPanel.setVisible(false);
        // The selector spans two grid rows so it sits beside both the content strip and the card
        // area. Only the card area gets vertical weight, so the strip keeps its preferred height.
        builder.add(selector).setFill(Fill.BOTH).setGridHeight(2);
        builder.addHorizontal(contentPanel).setWeightX(1).setWeightY(0);
        builder.addFill(componentCache).setGridX(1).setWeightX(1).setWeightY(1);
        builder.addTo(this);
        // Null selections are ignored, so clearing the group leaves the last card on screen.
        selector.getSelection().addListener(new SelectionListener()
        {
            @Override
            public void onItemSelected(@Nullable SelectableItem button)
            {
                if (button != null) ButtonPanel.this.select(button);
            }
        });
    }

    @NotNull
    public final CollapsibleSection getSelector()
    {
        CollapsibleSection result = this.selector;
        if (result != null) return result;
        throw new IllegalStateException("Method must not return null");
    }

    /**
     * Both steps are needed: the selector displays the item, and the supplier map is what select
     * uses to build the item's component on first selection.
     */
    public final void registerButton(@NotNull SelectableItem button, @NotNull Supplier<JComponent> componentSupplier)
    {
        selector.addItem(button);
        suppliers.put(button, componentSupplier);
    }

    /**
     * Adds a centered text heading as an entry with no supplier, so select throws if it is ever
     * given this item.
     */
    public final void addTitle(@NotNull String title)
    {
        double centerAlignX = 0.5;
        PanelBuilder fill = new PanelBuilder();
        fill.setPadding(Spacing.scale(0.25));
        fill.addText(title).alignX(centerAlignX);
        TitleItem item = new TitleItem();
        item.setContent(fill);
        getSelector().addItem(item);
    }

    @Nullable
    public final JComponent getCurrentComponent()
    {
        return currentComponent;
    }

    public final void setCurrentComponent(@Nullable JComponent newComponent)
    {
        // Returning early on an equal component avoids removing and re-adding the same child.
        if (Objects.equals(currentComponent, newComponent)) return;
        currentComponent = newComponent;
        // The strip holds at most one child: the old one is removed before the new one is added.
        contentPanel.removeAll();
        if (newComponent != null) {
            GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
            builder.addHorizontal(newComponent);
            builder.addTo(contentPanel);
        }
        // Hiding the strip when there is no component keeps it from taking any space in the
        // layout.
        contentPanel.setVisible(newComponent != null);
    }

    public final int getSelectionIndex()
    {
        return selector.getSelection().getSelectedIndex();
    }

    public final void selectIndex(int index)
    {
        SelectionGroup selection = selector.getSelection();
        ArrayList<? extends SelectableItem> items = selection.getItems();
        // Out-of-range indices, including -1 and any index on an empty list, are ignored rather
        // than thrown.
        if (index < 0 || index >= items.size()) return;
        SelectableItem item = items.get(index);
        selection.setSelected(item);
    }

    public final void selectFirstIfNone()
    {
        SelectionGroup selection = selector.getSelection();
        ArrayList<? extends SelectableItem> items = selection.getItems();
        // An existing selection is left alone and an empty list does nothing; otherwise the item
        // at index 0 is picked.
        if (selection.getSelected() != null) return;
        if (items.size() > 0) selection.setSelected(items.get(0));
    }

    public final void select(@NotNull SelectableItem selectableItem)
    {
        // Cache first. For example, selecting item A twice calls A's supplier only on the first
        // call; the second call finds the card and just shows it.
        JComponent cachedComponent = componentCache.getCard(selectableItem);
        if (cachedComponent != null) {
            showComponent(selectableItem, cachedComponent);
            return;
        }
        Supplier<JComponent> supplier = suppliers.get(selectableItem);
        if (supplier != null) {
            JComponent component = supplier.get();
            componentCache.addCard(selectableItem, component);
            showComponent(selectableItem, component);
        }
        else {
            // Selecting an item with no registered supplier, such as a title, throws instead of
            // leaving the old card shown.
            throw new RuntimeException("No supplier for button=" + selectableItem);
        }
    }

    private void showComponent(@NotNull SelectableItem selectableItem, @NotNull JComponent component)
    {
        componentCache.showCard(selectableItem);
        // Focus moves into the shown card, so keyboard input goes to it right after the switch.
        SwingUtils.requestFocus(SwingUtils.findFocusTarget(component));
    }

    @NotNull
    public final AbstractTabPane getComponentCache()
    {
        AbstractTabPane result = this.componentCache;
        if (result != null) return result;
        throw new IllegalStateException("Method must not return null");
    }

    @Nullable
    public final SelectableItem getSelected()
    {
        return selected;
    }

    public final void setSelected(@Nullable SelectableItem selected)
    {
        this.selected = selected;
    }

    /**
     * Publishes the given value under DataKeys.ModeKey in this panel's context, wrapped in a
     * supplier that returns it each time it is asked.
     */
    public final void fireEvent(@NotNull SampleKind notices)
    {
        ContextUtil.putValue(this, DataKeys.ModeKey, () -> notices);
    }
}
