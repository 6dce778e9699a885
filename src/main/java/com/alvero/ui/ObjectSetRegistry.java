package com.alvero.ui;

import com.alvero.app.Notifier;
import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.component.Saveable;
import com.alvero.i.b.query.XmlQuery;
import com.alvero.util.ElementIterator;
import com.alvero.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The predefined object sets: named heap queries (XmlQuery text) that the memory views open. The
 * user's list is kept in the config directory; until there is one, the bundled defaults apply.
 */
public final class ObjectSetRegistry implements Saveable {
  private static final @NotNull String FILE_NAME = "/object-sets.xml";

  private final @NotNull ConfigStore store;
  private @NotNull List<XmlQuery> sets;
  private boolean changed;

  public ObjectSetRegistry(@NotNull ConfigStore store, @NotNull SaveScheduler saveScheduler, @NotNull Notifier resources) {
    this.store = store;
    Element root = store.loadXml(FILE_NAME);
    if (root == null) root = ConfigStore.loadDefaultXml(resources, FILE_NAME);
    sets = root != null ? read(root) : new ArrayList<>();
    saveScheduler.addSaveable(this);
  }

  /**
   * Every set, enabled or not, in the order shown to the user.
   */
  public synchronized @NotNull List<XmlQuery> getSets() {
    return new ArrayList<>(sets);
  }

  public synchronized void setSets(@NotNull List<XmlQuery> newSets) {
    sets = new ArrayList<>(newSets);
    changed = true;
  }

  public synchronized @Nullable XmlQuery findSet(@NotNull String name) {
    for (XmlQuery set : sets) {
      if (set.getName().equals(name)) return set;
    }
    return null;
  }

  @Override
  public synchronized void save() {
    if (!changed) return;
    store.saveXml(FILE_NAME, write(sets));
    changed = false;
  }

  /**
   * Each set is a "set" element with the name and enabled attributes and the query as its text.
   */
  static @NotNull List<XmlQuery> read(@NotNull Element root) {
    List<XmlQuery> result = new ArrayList<>();
    for (Element e : new ElementIterator(root, "set")) {
      result.add(new XmlQuery(XmlUtils.getAttribute(e, "name"), e.getTextContent().trim(), XmlUtils.getBoolean(e, "enabled", true)));
    }
    return result;
  }

  static @NotNull Document write(@NotNull List<XmlQuery> sets) {
    Element root = XmlUtils.createRootElement("object-sets");
    Document document = root.getOwnerDocument();
    for (XmlQuery set : sets) {
      Element e = document.createElement("set");
      e.setAttribute("name", set.getName());
      e.setAttribute("enabled", Boolean.toString(set.isEnabled()));
      e.setTextContent(set.getText());
      root.appendChild(e);
    }
    return document;
  }
}
