/*
 * Keeps typed setting values in a tree of Entry nodes. The constructor loads that tree from
 * "registry8.xml" through the ConfigStore, and save writes it back; the constructor hands save to
 * the SaveScheduler through addSaveable. Each typed getter and setter finds its key through
 * entry(), which looks only among the root's direct children and creates an empty entry on first
 * use. Getters return the stored object only if it has exactly the expected type, and otherwise
 * return the caller's default. load and save convert between entries and nested elements, one
 * element per key, holding a typed element such as int or string-array.
 */
package com.alvero.settings;

import com.alvero.util.ArrayUtils;
import com.alvero.util.ElementIterator;
import com.alvero.util.XmlUtils;
import com.alvero.util.Checks;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.component.Saveable;
import com.alvero.component.SaveScheduler;
import com.alvero.component.ConfigStore;
import com.alvero.collections.primitive.LongList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SettingsRegistry
  implements Saveable
{
  /**
   * Tag name for the root element that save builds; load does not check it and reads whatever root
   * element the store returns.
   */
  @NotNull private static final String ROOT_NAME = "registry8";




  @NotNull private final ConfigStore     storage;
  /**
   * Top of the tree: its children map holds the setting keys, and its own value is set only if the
   * file has a typed element directly under the root.
   */
  @NotNull private final SettingsRegistry.Entry root;

  public SettingsRegistry(@NotNull ConfigStore storage,
                          @NotNull SaveScheduler scheduler)
  {
    if (storage == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (scheduler == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    this.storage  = storage;
    this.root = new Entry();

    // Registration happens before the load, so the scheduler knows this registry even when no file
    // exists yet.
    scheduler.addSaveable(this);

    // A null result is taken to mean there is no saved file; the registry then starts empty and
    // every getter returns its default.
    Element res = storage.loadXml("registry8.xml");
    if (res != null)
      load(res, this.root);
  }

  @Override
  public void save()
  {
    // The whole tree is rewritten into a fresh document on each call. This includes entries that
    // were created by reads and hold no value; they appear as empty elements.
    Element elem = XmlUtils.createRootElement(ROOT_NAME);

    save(elem, this.root);
    this.storage.saveXml("registry8.xml", elem.getOwnerDocument());
  }

  boolean getBoolean(@NotNull String key, boolean dflt)
  {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    checkKey(key);

    // The lookup creates the entry if it is missing, so even a read adds the key to what save
    // writes.
    Object o = entry(key).value;

    // The type check is exact: after setInt("n", 1), a read of "n" here returns dflt, not true.
    return o instanceof Boolean ? ((Boolean) o).booleanValue() : dflt;
  }

  void setBoolean(@NotNull String key, boolean value)
  {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    checkKey(key);

    entry(key).value = Boolean.valueOf(value);
  }

  int getInt(@NotNull String key, int dflt)
  {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    checkKey(key);

    Object o = entry(key).value;

    return o instanceof Integer ? ((Integer) o).intValue() : dflt;
  }

  void setInt(@NotNull String key, int value)
  {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    checkKey(key);

    entry(key).value = Integer.valueOf(value);
  }

  long getLong(@NotNull String key, long dflt)
  {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    checkKey(key);

    Object o = entry(key).value;

    return o instanceof Long ? ((Long) o).longValue() : dflt;
  }

  void setLong(@NotNull String key, long value)
  {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    checkKey(key);

    entry(key).value = Long.valueOf(value);
  }

  final double getDouble(@NotNull String key, double dflt)
  {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    checkKey(key);

    Object o = entry(key).value;

    return o instanceof Double ? ((Double) o).doubleValue() : dflt;
  }

  final void setDouble(@NotNull String key, double value)
  {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    checkKey(key);

    entry(key).value = Double.valueOf(value);
  }

  @NotNull
  String getString(@NotNull String key, @NotNull String dflt)
  {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (dflt == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    checkKey(key);

    Object o = entry(key).value;
    // After setString(key, null) the value is null, which fails instanceof, so dflt is returned.
    String rv = (o instanceof String ? (String) o : dflt);

    if (rv == null) {
      throw new IllegalStateException("Method must not return null");
    }

    return rv;
  }

  void setString(@NotNull String key, @Nullable String value)
  {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    checkKey(key);

    entry(key).value = value;
  }

  @NotNull
  String[] getStringArray(@NotNull String key, @NotNull String[] dflt)
  {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (dflt == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    checkKey(key);

    Object o = entry(key).value;
    // The stored array itself is returned, not a copy, so a caller that changes its elements
    // changes the registry's value.
    String[] rv = (o instanceof String[] ? (String[]) o : dflt);

    if (rv == null) {
      throw new IllegalStateException("Method must not return null");
    }

    return rv;
  }

  void setStringArray(@NotNull String key, @Nullable String[] value)
  {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    checkKey(key);

    entry(key).value = value;
  }

  @NotNull
  final long[] getLongArray(@NotNull String key, @NotNull long[] dflt)
  {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (dflt == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    checkKey(key);

    Object o = entry(key).value;
    // As with string arrays, the stored long[] instance is handed out directly.
    long[] rv = (o instanceof long[] ? (long[]) o : dflt);

    if (rv == null) {
      throw new IllegalStateException("Method must not return null");
    }

    return rv;
  }

  void setLongArray(@NotNull String key, long[] value)
  {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    checkKey(key);

    entry(key).value = value;
  }

  @NotNull
  private synchronized Entry entry(@NotNull String key)
  {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    Entry rv;

    if (this.root.children.containsKey(key)) {
      rv = this.root.children.get(key);
    } else {
      Entry e = new Entry();
      this.root.children.put(key, e);
      rv = e;
    }

    if (rv == null) {
      throw new IllegalStateException("Method must not return null");
    }

    return rv;
  }

  private void load(@NotNull Element elem, @NotNull Entry node)
  {
    if (elem == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (node == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    // Children are visited in the iterator's order, and each typed element overwrites node.value,
    // so when one key holds several typed elements the last one wins.
    ElementIterator it = new ElementIterator(elem);

    Iterator<Element> iterator = it.iterator();
    while (iterator.hasNext()) {
      Element child = iterator.next();
      String name = child.getTagName();
      if ("boolean".equals(name)) {
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, including
        // a missing attribute, gives false.
        node.value = Boolean.valueOf(child.getAttribute("value"));
      }
      else if ("string".equals(name)) {
        node.value = child.getAttribute("value");
      }
      else if ("int".equals(name))
        try {
          // An unparsable number leaves node.value as it was (null for a fresh entry), so the
          // getter later falls back to its default.
          node.value = Integer.valueOf(child.getAttribute("value"));
        } catch (NumberFormatException exc) {
        }
      else if ("long".equals(name))
        try {
          node.value = Long.valueOf(child.getAttribute("value"));
        } catch (NumberFormatException exc) {
        }
      else if ("double".equals(name))
        try {
          node.value = Double.valueOf(child.getAttribute("value"));
        } catch (NumberFormatException exc) {
        }
      else if ("string-array".equals(name)) {
        // Items keep their raw attribute text, so an item without a value attribute becomes an
        // empty string in the array.
        ArrayList l = new ArrayList();
        Iterator itemIterator = new ElementIterator(child, "item").iterator();
        while (itemIterator.hasNext()) {
          Element item = (Element)itemIterator.next();
          l.add(item.getAttribute("value"));
        }

        node.value = ArrayUtils.toStringArray(l);
      }
      else if ("long-array".equals(name)) {
        LongList l = new LongList();
        Iterator itemIterator = new ElementIterator(child, "item").iterator();
        while (itemIterator.hasNext()) {
          Element item = (Element)itemIterator.next();
          try {
            // Unparsable items are skipped rather than failing the whole array: items "1", "x" and
            // "3" load as {1, 3}.
            long v = Long.parseLong(item.getAttribute("value"));
            l.add(v);
          }
          catch (NumberFormatException exc)
          {
          }
        }
        node.value = l.toArray();
      }
      else {
        // any other tag is a nested key
        Entry e = new Entry();
        // Recursion builds the nested subtree; a repeated tag name replaces the earlier entry in
        // the map.
        node.children.put(name, e);
        load(child, e);
      }
    }
  }

  private static void save(@NotNull Element elem, @NotNull Entry node) {

    if (elem == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (node == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    Document doc = elem.getOwnerDocument();
    HashMap<String, Entry> children = node.children;
    // Keys are sorted so that the file's element order stays the same from one save to the next,
    // whatever order the HashMap uses.
    ArrayList<String> order = new ArrayList(children.keySet());
    Collections.sort(order);

    Iterator<String> iterator = order.iterator(); while (iterator.hasNext()) { String childName = iterator.next();
    Element child;
      // Keys become element names, so a key that is not a valid XML name, such as "1st", makes
      // createElement throw DOMException. It is rethrown as RuntimeException and ends the save.
      try { child = doc.createElement(childName); } catch (DOMException exc) {
        throw new RuntimeException("bad element: " + childName, exc);
      }

      elem.appendChild(child);

    Entry second = children.get(childName);
    // At most one typed element is written per key; a null value writes none, so the key's element
    // stays empty unless it has nested entries.
    Object val = second.value;
    if ((val instanceof Boolean)) {
      Element item = doc.createElement("boolean");
      item.setAttribute("value", val.toString());
      child.appendChild(item);
    } else {
    if ((val instanceof String)) {
      Element item = doc.createElement("string");
      item.setAttribute("value", (String)val);
      child.appendChild(item);
    } else {
    if ((val instanceof Integer)) {
      Element item = doc.createElement("int");
      item.setAttribute("value", val.toString());
      child.appendChild(item);
    } else {
    if ((val instanceof Long)) {
      Element item = doc.createElement("long");
      item.setAttribute("value", val.toString());
      child.appendChild(item);
    } else {
    if ((val instanceof Double)) {
      Element item = doc.createElement("double");
      // Double.toString output such as "0.5", "NaN" or "Infinity" is accepted by Double.valueOf in
      // load, so doubles round-trip.
      item.setAttribute("value", val.toString());
      child.appendChild(item);
    } else {
    if ((val instanceof String[])) {
      String[] vals = (String[])val;
      Element array = doc.createElement("string-array");
      child.appendChild(array);

      for (String val1 : vals) {
        Element item = doc.createElement("item");
        item.setAttribute("value", val1);
        array.appendChild(item);
      }
    }
    else {
      if ((val instanceof long[])) {
      long[] vals = (long[])val;
      Element array = doc.createElement("long-array");
      child.appendChild(array);

      for (long val1 : vals) {
        Element item = doc.createElement("item");
        item.setAttribute("value", Long.toString(val1));
        array.appendChild(item);
      }
    }
      else {
      // Only the types the setters can store are written; any other non-null object ends the save
      // with UnexpectedTypeException.
      if (val != null) throw new UnexpectedTypeException("type=" + val.getClass());
    } } } } } } }
      // Nested entries are written after the key's own typed element, matching the shape that load
      // reads back.
      save(child, second);
    }
  }

  /**
   * Every public accessor runs this before entry(), so an empty key is handed to Checks.fail()
   * instead of being looked up or stored.
   */
  private static void checkKey(@NotNull String key) {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (key.isEmpty())
      Checks.fail();
  }

  private static final class Entry
  {

    @NotNull public final HashMap<String, Entry> children = new HashMap();
    /**
     * Holds a Boolean, String, Integer, Long, Double, String[], long[] or null; save rejects any
     * other type.
     */
    @Nullable public Object value;

    public Entry()
    {
    }
  }

}
