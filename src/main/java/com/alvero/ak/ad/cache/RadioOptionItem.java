/*
 * A toolbar radio item that stands for one option of a record source. It shows as checked when the
 * source's current options equal its option, and choosing it sets that option on the source.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.ad.model.RadioOption;
import com.alvero.ak.context.DataContext;
import com.alvero.snapshot2.RecordSource;

import org.jetbrains.annotations.NotNull;

public final class RadioOptionItem extends ToolbarAction {
    @NotNull
    private final RecordSource<?> model;
    @NotNull
    private final RadioOption option;

    public RadioOptionItem(@NotNull RecordSource<?> model, @NotNull RadioOption option) {
        super(ToolbarAction.ActionType.RADIO);
        if (model == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if(option == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        this.model = model;
        this.option = option;
        // The option's name is the item's label.
        this.setText2(option.getName());
    }

    @Override
    public void prepare(@NotNull DataContext context) {
        if (context == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else {
            // The checked state is worked out from the source each time prepare runs, so changes
            // made elsewhere show up.
            this.setChecked(this.option.equals(this.model.getOptions()));
        }
    }

    @Override
    public void perform(@NotNull DataContext context) {
        if (context == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else {
            // Replaces the source's current options with this item's option.
            this.model.setOptions(this.option);
        }
    }
}
