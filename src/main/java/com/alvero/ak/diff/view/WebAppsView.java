/*
 * An object-list panel that groups heap objects by web application. A row index is resolved to a
 * WebApp through the snapshot, and sizes come from the static sizes of the set's memory part.
 * Descriptions cast each node to WebApp and build their text from its name, with no note and no
 * extra columns.
 */
package com.alvero.ak.diff.view;

import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.WebApp;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.TopicEntry;
import com.alvero.export.ReportName;
import com.alvero.ak.dominator.RetainedNode;
import com.alvero.ak.dominator.RetainedSizeCalculator;
import com.alvero.ak.table.ColumnModel;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class WebAppsView extends ObjectListPanel {
    public WebAppsView(@NotNull SessionComponent component, @NotNull HeapSnapshot snapshot,
        @NotNull ObjectNode objects) {
        super(component, "Web Application", snapshot, objects, "war-list", new ReportName("Web Application"));
    }

    @Override
    public RetainedSizeCalculator<WebApp> createCalculator(ObjectNode objects) {
        // This view uses the memory part's static sizes for the set, not retained sizes as in the
        // class views.
        return objects.getMemPart().getStaticSizes(objects);
    }

    @NotNull
    public WebApp getWebAppAt(int index) {
        return snapshot.getWebApp(index);
    }

    @Override
    public @NotNull String getDescription(RetainedNode node) {
        // The long and the short description produce identical text: "Loaded by '" plus the app's
        // name and a closing quote.
        return loaderTooltip((WebApp) node);
    }

    @Override
    public @NotNull RetainedNode getObjectAt(int index) {
        return getWebAppAt(index);
    }

    @Override
    @NotNull
    public String getShortDescription(RetainedNode node) {
        return loaderLabel((WebApp) node);
    }

    @Override
    public String getNote(RetainedNode node) {
        return getLoaderDetail((WebApp) node);
    }

    @Override
    public void addColumns(@NotNull ColumnModel model) {}

    @NotNull
    public String loaderLabel(WebApp webApp) {
        return "Loaded by '" + webApp.myName + "'";
    }

    /**
     * Always returns null, so web application rows have no note text.
     */
    public String getLoaderDetail(WebApp webApp) {
        return null;
    }

    @NotNull
    public String loaderTooltip(WebApp webApp) {
        return "Loaded by '" + webApp.myName + "'";
    }

    @Override
    protected List<? extends TopicEntry> getDetailItems() {
        // One help topic covers this view.
        return List.of(new TopicEntry(HelpTopics.AgentTopics.WEB_APPLICATIONS, "Web applications"));
    }
}
