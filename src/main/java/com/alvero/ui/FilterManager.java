/*
 * Decides which profiled methods are filtered out of snapshot views, based on named blocks of
 * class and method patterns loaded from and saved to an XML config. setFilters parses each enabled
 * block into include rules (lines starting with "+") and exclude rules, plus a fixed list of
 * zero-time rules, and clears every cache. Per-method and per-class match results are cached;
 * per-database frame markers and summed paths are built lazily from those results and kept in weak
 * maps until the filters change or a database is invalidated. Listeners are told about changes
 * only through fireFiltersChanged, which setCollapse calls.
 */
package com.alvero.ui;

import com.alvero.Natives;
import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.component.Saveable;
import com.alvero.calltree.ReferenceChains;
import com.alvero.heap.stats.GcedObjectsStat;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.NamedBlock;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.i.callstats.CallTimes;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.util.Assertions;
import com.alvero.util.ElementIterator;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class FilterManager implements Saveable {

  /**
   * Maps each preset name to its patterns joined by newlines. It is filled by the static block,
   * supplies default blocks in loadFilters, and lets save omit any pattern text that still equals
   * the preset's.
   */
  @NotNull static final HashMap<String, String> presets = new HashMap<>();

  /**
   * Stores the patterns as one newline-separated text, the same form NamedBlock lines are parsed
   * from. A repeated name replaces the earlier preset.
   */
  static void addPreset(@NotNull String s, @NotNull String... patterns) {
    if (s == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (patterns == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    presets.put(s, StringUtils.join(patterns, "\n", false));
  }

  @NotNull private final ConfigStore store;
  /**
   * Holds every block passed to setFilters in order, disabled ones included, so save can persist
   * them. Only enabled blocks contribute rules.
   */
  @NotNull private final ArrayList<NamedBlock> filters;
  /**
   * When true, computeSums and computeMarks consult the included marks so filtered frames are
   * folded away. When false, they pass no marker.
   */
  public boolean collapse;

  /**
   * Rules from "+" lines. A match here overrides any exclude rule in matchesAnyRule.
   */
  @NotNull private final ArrayList<FilterRule> includeRules;
  @NotNull private final ArrayList<FilterRule> excludeRules;
  /**
   * Built from the fixed pattern list in setFilters and used only for getExcludedMarks, never for
   * matchesAnyRule.
   */
  @NotNull private final ArrayList<FilterRule> zeroTimeRules;
  @NotNull private final ArrayList<FilterListener> listeners;

  /**
   * These per-database caches use weak keys, so a database that is no longer referenced elsewhere
   * drops its entries. clearCaches empties them for one database and setFilters empties them for
   * all.
   */
  @NotNull private final WeakHashMap<SnapshotDatabase, ObjectKey> includedMarks;
  @NotNull private final WeakHashMap<SnapshotDatabase, IntKeyedMap<int[]>> includedSums;
  @NotNull private final WeakHashMap<SnapshotDatabase, IntKeyedMap<int[]>> excludedSums;
  @NotNull private final WeakHashMap<SnapshotDatabase, ObjectKey> excludedMarks;
  @NotNull private final WeakHashMap<SnapshotDatabase, HashMap<SampleKind, ObjectKey>> sizeMarksByMode;
  /**
   * Match results cached by class name (isBypassed) and by MethodInfo (the two method caches).
   * They are cleared whenever rules change, or by invalidate.
   */
  @NotNull private final BooleanCache<String> nameCache;
  @NotNull private final BooleanCache<MethodInfo> methodCache;
  @NotNull private final BooleanCache<MethodInfo> zeroTimeCache;

  /**
   * Incremented once by each setFilters call, including those made through setCollapse and
   * loadFilters, so a caller can detect a rule change by comparing values.
   */
  private int modCount;

  public interface FilterListener {
    void filtersChanged();
  }

  /**
   * store must be assigned before loadFilters, which reads the config through it and then calls
   * setFilters to build the rules. Registering with the scheduler makes save run whenever that
   * scheduler saves.
   */
  public FilterManager(@NotNull ConfigStore configStore, @NotNull SaveScheduler saveScheduler) {
    if (configStore == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (saveScheduler == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    filters = new ArrayList<>();
    collapse = true;
    includeRules = new ArrayList<>();
    excludeRules = new ArrayList<>();
    zeroTimeRules = new ArrayList<>();
    listeners = new ArrayList<>(2);
    includedMarks = new WeakHashMap<>();
    includedSums = new WeakHashMap<>();
    excludedSums = new WeakHashMap<>();
    excludedMarks = new WeakHashMap<>();
    sizeMarksByMode = new WeakHashMap<>();
    nameCache = new BooleanCache<>();
    methodCache = new BooleanCache<>();
    zeroTimeCache = new BooleanCache<>();

    store = configStore;
    saveScheduler.addSaveable(this);

    loadFilters();
  }

  public synchronized void addListener(@NotNull FilterListener listener) {
    if (listener == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // A listener may be registered only once. A duplicate goes to Assertions.fail before being
    // added.
    if (listeners.contains(listener)) {
        Assertions.fail();
    }
    listeners.add(listener);
  }

  public synchronized void removeListener(@NotNull FilterListener listener) {
    if (listener == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    listeners.remove(listener);
  }

  /**
   * Iterates from the end by index, so a listener that removes itself during its callback (allowed
   * because the lock is reentrant) does not cause another listener to be skipped.
   */
  public synchronized void fireFiltersChanged() {
    for (int i = listeners.size() - 1; i >= 0; --i) {
      listeners.get(i).filtersChanged();
    }
  }

  public int getModCount() {
    return modCount;
  }

  /**
   * Marks every frame whose method matchesIncluded reports as true, which means an exclude rule
   * matched and no include rule did. Frame ids run from count-1 down to 1, so id 0 is never
   * examined. Frames without a MethodInfo stay unmarked.
   */
  private void markIncluded(@NotNull SnapshotDatabase database, @NotNull ObjectKey out) {
    if (database == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    for (int frameId = database.getFrameCount() - 1; frameId > 0; --frameId) {
      MethodInfo info = database.findMethod(frameId);
      if (info != null && matchesIncluded(info)) {
        out.mark(frameId);
      }
    }
  }

  /**
   * Same walk as markIncluded, but tested against the zero-time rules, and the result feeds
   * getExcludedMarks.
   */
  private void markZeroTime(@NotNull SnapshotDatabase database, @NotNull ObjectKey out) {
    if (database == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    for (int frameId = database.getFrameCount() - 1; frameId > 0; --frameId) {
      MethodInfo info = database.findMethod(frameId);
      if (info != null && matchesZeroTime(info)) {
        out.mark(frameId);
      }
    }
  }

  /**
   * Returns true only when no include rule matches and at least one exclude rule does. For
   * example, with the preset lines "org.apache.*" and "+org.apache.jsp.*" active, a class that
   * both patterns match returns false because the include rule is checked first.
   */
  public boolean matchesAnyRule(@NotNull String className, @NotNull String method, @NotNull String signature) {
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (method == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (signature == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    if (matchesRule(includeRules, className, method, signature)) {
      return false;
    }
    return matchesRule(excludeRules, className, method, signature);
  }

  /**
   * Caches the result per MethodInfo, using the class full name, the method name and the raw
   * descriptor as the three values to match.
   */
  public boolean matchesIncluded(@NotNull MethodInfo methodInfo) {
    if (methodInfo == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    Boolean cached = methodCache.get(methodInfo);
    if (cached != null) {
      return cached.booleanValue();
    }
    boolean matches = matchesAnyRule(methodInfo.getClassRef().getFullName(),
      methodInfo.getName(),
      methodInfo.getSignatureRef().getRawDescriptor());
    methodCache.put(methodInfo, matches);
    return matches;
  }

  /**
   * Checks only the zero-time rules and has its own cache, separate from methodCache, because the
   * same method can get different answers from the two rule sets.
   */
  private boolean matchesZeroTime(@NotNull MethodInfo methodInfo) {
    if (methodInfo == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    Boolean cached = zeroTimeCache.get(methodInfo);
    if (cached != null) {
      return cached.booleanValue();
    }
    boolean matches = FilterManager.matchesRule(zeroTimeRules,
      methodInfo.getClassRef().getFullName(),
      methodInfo.getName(),
      methodInfo.getSignatureRef().getRawDescriptor());
    zeroTimeCache.put(methodInfo, matches);
      return matches;
  }

  /**
   * Filters a class as a whole, with results cached by class name in nameCache.
   */
  public synchronized boolean isBypassed(@NotNull String className) {
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    Boolean cached = nameCache.get(className);
    if (cached != null) {
      return cached.booleanValue();
    }
    // "!" placeholders match only rules that have no method or signature part
    boolean matches = matchesAnyRule(className, "!", "(!)");
    nameCache.put(className, matches);
    return matches;
  }

  @NotNull
  public synchronized ObjectKey getIncludedMarks(@NotNull SnapshotDatabase database) {
    if (database == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    ObjectKey marks = includedMarks.get(database);
    if (marks == null) {
      marks = database.getCursor();
      markIncluded(database, marks);
      includedMarks.put(database, marks);
    }
    ObjectKey result = marks;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  /**
   * Replaces the cached marker for this database. Later calls to getIncludedMarks, and computeSums
   * or computeMarks with collapse on, use it instead of building one.
   */
  public synchronized void putIncludedMarks(@NotNull SnapshotDatabase database, @NotNull ObjectKey marks) {
    if (database == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (marks == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    includedMarks.put(database, marks);
  }

  @NotNull
  public synchronized int[] getSums(@NotNull SnapshotDatabase database, int frameId) {
    if (database == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    int[] result = computeSums(database, frameId, null);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  /**
   * A frame marked in referenceChains gets a path built with no filter marker, and that path is
   * not cached. Any other frame's path is cached per database and frame id in the map matching the
   * current collapse state.
   */
  public synchronized int[] computeSums(@NotNull SnapshotDatabase database, int frameId, @Nullable ReferenceChains referenceChains) {
    if (database == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (ReferenceChains.isMarked(referenceChains, frameId)) {
      return FrameNavigator.buildPath(frameId, database, null);
    }
    WeakHashMap<SnapshotDatabase, IntKeyedMap<int[]>> map = collapse ? includedSums : excludedSums;
    // One IntKeyedMap of paths per database, created on first use and keyed by frame id.
    IntKeyedMap sums = map.computeIfAbsent(database, databaseId -> new IntKeyedMap<>());
    int[] path = (int[])sums.get(frameId);
    if (path == null) {
      // FrameNavigator is given the filtered-frame marker only when collapse is on, so the same
      // frame can yield different paths in the two modes.
      path = FrameNavigator.buildPath(frameId, database, collapse ? getIncludedMarks(database) : null);
      sums.put(frameId, path);
    }
    return path;
  }

  @NotNull
  public synchronized ObjectKey getExcludedMarks(@NotNull SnapshotDatabase database) {
    if (database == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    ObjectKey marks = excludedMarks.get(database);
    if (marks == null) {
      marks = database.getCursor();
      markZeroTime(database, marks);
      excludedMarks.put(database, marks);
    }
    ObjectKey result = marks;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  public synchronized void clearCaches(@NotNull SnapshotDatabase database) {
    if (database == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    includedMarks.remove(database);
    includedSums.remove(database);
    excludedSums.remove(database);
    excludedMarks.remove(database);
    sizeMarksByMode.remove(database);
  }

  /**
   * Marks frames that have data for the mode. A frame with data that is not filtered is marked
   * directly. A filtered frame with data is skipped if its parent is also filtered; otherwise its
   * method is recorded. A second pass then marks every frame of each recorded method, whether or
   * not that frame has data. The result is cached per database and mode only when references is
   * null.
   */
  public synchronized BitMarkerIterator computeMarks(@NotNull SnapshotDatabase database, @NotNull SampleKind mode, @Nullable ReferenceChains references) {
    if (database == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (mode == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    HashMap modeMarks = sizeMarksByMode.computeIfAbsent(database, key -> new HashMap());
    // Supplying reference chains bypasses the cache, because the chains change which frames count
    // as filtered.
    ObjectKey finalMarks = references == null ? (ObjectKey)modeMarks.get(mode) : null;
    if (finalMarks == null) {
      finalMarks = database.getCursor();
      // The marker is stored only after it is filled, so a failed fill leaves nothing cached.
      ObjectKey includedMarks = collapse ? getIncludedMarks(database) : null;
      HashSet<MethodInfo> excludedMethods = new HashSet<>();
      for (int frameId = database.getFrameCount() - 1; frameId > 0; --frameId) {
        boolean hasData;
        MethodInfo info = database.findMethod(frameId);
        // Frames with no method, constructors and methods flagged isOwn never count, in either
        // pass's first step.
        if (info == null || info.isConstructor || info.isOwn) continue;
        switch (mode) {
          case CPU: {
            CallTimes observer = database.getObserver();
            // CPU data is present only when the database has an observer whose markedFrames bit
            // set contains this frame id.
            hasData = observer != null && observer.markedFrames != null && observer.markedFrames.isSetSafe(frameId);
            break;
          }
          case OTHER: {
            hasData = true;
            break;
          }
          case GARBAGE: {
            // GARBAGE and ALLOCATED_OBJECTS need the memory part, and getMemoryPartOrFail is
            // called only for these two modes.
            hasData = GcedObjectsStat.countAt(database.getMemoryPartOrFail(), frameId) > 0L;
            break;
          }
          case ALLOCATED_OBJECTS: {
            hasData = database.getMemoryPartOrFail().getAllocCountsAt(frameId) > 0L;
            break;
          }
          default: {
            throw new UnexpectedTypeException(mode);
          }
        }
        if (!hasData) continue;
        // An unfiltered frame with data is marked immediately and needs no parent check.
        if (!FilterManager.isExcludedMark(includedMarks, references, frameId)) {
          finalMarks.mark(frameId);
          continue;
        }
        int parentId = database.getFrameParent(frameId);
        // A parent id of 0 is treated as having no parent, so a filtered frame directly under it
        // is always recorded as the top of a filtered run.
        if (parentId != 0 && FilterManager.isExcludedMark(includedMarks, references, parentId)) continue;
        excludedMethods.add(info);
      }
      // Marks all frames of every recorded method, so each occurrence of such a method is kept,
      // not only the one found at the top of a filtered run.
      for (int frameId = database.getFrameCount() - 1; frameId > 0; --frameId) {
        if (!excludedMethods.contains(database.findMethod(frameId))) continue;
        finalMarks.mark(frameId);
      }
      if (references == null) {
        modeMarks.put(mode, finalMarks);
      }
    }
    return finalMarks.iterator();
  }

  /**
   * True when the frame is set in the filtered-frame marker and is not kept visible by the
   * reference chains.
   */
  public static boolean isExcludedMark(@Nullable ObjectKey includedMarks, @Nullable ReferenceChains references, int frameId) {
    return ObjectKey.isSet(includedMarks, frameId) && !ReferenceChains.isMarked(references, frameId);
  }

  /**
   * True when the frame is set in siblingMarks but not in the zero-time marker.
   */
  public static boolean isUnmarkedMark(@Nullable ObjectKey siblingMarks, @NotNull ObjectKey excludedMarks, int frameId) {
    if (excludedMarks == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    return ObjectKey.isSet(siblingMarks, frameId) && !excludedMarks.isSetSafe(frameId);
  }

  /**
   * Returns a new array, so changing it does not alter the stored list. The blocks themselves are
   * shared, not copied.
   */
  public synchronized NamedBlock[] getFilters() {
    return filters.toArray(new NamedBlock[0]);
  }

  /**
   * Any change can alter every match, so all cached results and markers are dropped before the
   * rules are rebuilt. Disabled blocks are still stored in filters but add no rules.
   */
  public synchronized void setFilters(@NotNull NamedBlock[] filterBlocks) {
    if (filterBlocks == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    Assertions.assertNotNullElements(filterBlocks);
    // Incremented before the rebuild, so the count also changes when the new blocks equal the old
    // ones.
    ++modCount;
    nameCache.clear();
    methodCache.clear();
    zeroTimeCache.clear();
    includedMarks.clear();
    includedSums.clear();
    excludedSums.clear();
    excludedMarks.clear();
    sizeMarksByMode.clear();
    filters.clear();
    includeRules.clear();
    excludeRules.clear();
    for (NamedBlock filterBlock : filterBlocks) {
      filters.add(filterBlock);
      if (!filterBlock.isEnabled()) continue;
      for (String pattern : filterBlock.getLines()) {
        parseRule(pattern, includeRules, excludeRules);
      }
    }
    zeroTimeRules.clear();
    // Zero-time rules are rebuilt only when this setting is on, which it is by default. When it is
    // off, the list stays empty and getExcludedMarks marks nothing.
    if (Settings.getBoolean("yjp.zero.time.methods", true)) {
      String zeroTimePatterns =
          "com.ibm.tools.attach.javaSE.IPC : waitSemaphore(*)\n" +
          "com.ibm.lang.management.internal.MemoryNotificationThread : processNotificationLoop(*)\n" +
          "java.lang.Object : wait(*)\n" +
          "java.lang.Thread : yield(*)\n" +
          "java.net.PlainSocketImpl : accept(*)\n" +
          "java.net.PlainSocketImpl : socketAccept(*)\n" +
          "java.net.ServerSocket : accept()\n" +
          "java.util.concurrent.locks.LockSupport : park*(*)\n" +
          "jdk.internal.misc.Unsafe : park(*)\n" +
          "org.apache.tomcat.jni.Socket : accept(*)\n" +
          "sun.awt.windows.WToolkit : eventLoop()\n" +
          "sun.misc.Unsafe : park(*)\n" +
          "sun.nio.ch.EPoll : wait(*)\n" +
          "sun.nio.ch.EPollArrayWrapper : epollWait(*)\n" +
          "sun.nio.ch.ServerSocketChannelImpl : accept0(*)\n" +
          "sun.nio.ch.WindowsSelectorImpl$SubSelector : poll0(*)\n";
      // The fixed lines have no "+" prefix, so they should all land in zeroTimeRules. Any include
      // rule produced here goes to Assertions.fail.
      ArrayList unusedIncludeRules = new ArrayList();
      for (Object pattern : zeroTimePatterns.split("\n")) {
        parseRule((String)pattern, unusedIncludeRules, zeroTimeRules);
      }
      if (!unusedIncludeRules.isEmpty()) {
          Assertions.fail();
      }
    }
  }

  // Rule format: "[+]class[ : method(signature)]"; '+' marks an include rule, '#' a comment line
  private void parseRule(@NotNull String rule, @NotNull ArrayList<FilterRule> outIncludeRules, @NotNull ArrayList<FilterRule> outExcludeRules) {
    if (rule == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (outIncludeRules == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (outExcludeRules == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    FilterRule filterRule;
    String className;
    // "#" and "+" are tested before trimming. For example, "+org.apache.jsp.*" becomes an include
    // rule for class "org.apache.jsp.*" with no method or signature part.
    if (rule.startsWith("#")) {
      return;
    }
    boolean include = false;
    if (rule.startsWith("+")) {
      include = true;
      rule = rule.substring(1).trim();
    } else {
      rule = rule.trim();
    }
    if (rule.isEmpty()) {
      return;
    }
    int colonIndex = rule.indexOf(':');
    if (colonIndex == -1) {
      // A class-only rule has null method and signature patterns, so it matches every method of a
      // matching class.
      className = rule.trim();
      filterRule = new FilterRule(className, null, null);
    } else {
      // For "java.lang.Object : wait(*)", this gives class "java.lang.Object", method "wait" and
      // signature "(*)", with the parentheses kept in the signature.
      className = rule.substring(0, colonIndex).trim();
      String methodPart = rule.substring(colonIndex + 1);
      int parenIndex = methodPart.indexOf('(');
      // A method part with no "(" or not ending in ")" drops the whole line silently instead of
      // falling back to a class-only rule.
      if (parenIndex == -1) return;
      if (!methodPart.endsWith(")")) {
          return;
      }
      String methodName = methodPart.substring(0, parenIndex).trim();
      String signature = methodPart.substring(parenIndex).trim();
      filterRule = new FilterRule(className, methodName, signature);
    }
    if (include) {
      outIncludeRules.add(filterRule);
    } else {
      outExcludeRules.add(filterRule);
    }
  }

  /**
   * Drops every cached marker and path for this database. The match caches are global rather than
   * per database, so they are cleared entirely. Rules and modCount are left unchanged.
   */
  public synchronized void invalidate(@NotNull SnapshotDatabase database) {
    if (database == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    clearCaches(database);
    nameCache.clear();
    methodCache.clear();
    zeroTimeCache.clear();
  }

  /**
   * Reapplies the current blocks through setFilters only to clear every cache and bump modCount,
   * and then notifies listeners. This is the one method here that fires the change event itself.
   */
  public void setCollapse(boolean collapse) {
    this.collapse = collapse;
    setFilters(getFilters());
    fireFiltersChanged();
  }

  /**
   * Linear scan that stops at the first matching rule. An empty list never matches.
   */
  private static boolean matchesRule(@NotNull ArrayList<FilterRule> rules, @NotNull String className, @NotNull String method, @NotNull String signature) {
    if (rules == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (className == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (method == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    if (signature == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    }
    Iterator<FilterRule> iterator = rules.iterator();
    while (iterator.hasNext()) {
      FilterRule rule = iterator.next();
      if (!rule.matches(className, method, signature)) continue;
      return true;
    }
    return false;
  }

  @NotNull
  private static String getConfigName() {
    return "filters-j2016";
  }

  @NotNull
  private static String getConfigPath() {
    // Resolves to "/filters-j2016.xml" inside the config store. Both loadFilters and save use this
    // path.
    String path = "/" + FilterManager.getConfigName() + ".xml";
    if (path == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return path;
  }

  private void loadFilters() {
    ArrayList blocks = new ArrayList();
    String path = FilterManager.getConfigPath();
    // A null element means nothing has been saved yet. In that case collapse is on and every
    // preset becomes an enabled block, sorted by name ignoring case.
    Element element = store.loadXml(path);
    if (element == null) {
      collapse = true;
      ArrayList<String> presetNames = new ArrayList<>(presets.keySet());
      presetNames.sort(String.CASE_INSENSITIVE_ORDER);
      for (String presetName2 : presetNames) {
        blocks.add(new NamedBlock(presetName2, presets.get(presetName2), true));
      }
    } else {
      // Only the exact text "true" turns collapse on. A missing attribute yields the empty string
      // from the DOM and so turns it off.
      collapse = "true".equals(element.getAttribute("collapse"));
      HashSet<String> knownNames = new HashSet<>();
      for (Element filterEl : new ElementIterator(element, "filter")) {
        String name = XmlUtils.getAttribute(filterEl, "name");
        String pattern = XmlUtils.getOptionalAttribute(filterEl, "pattern");
        boolean active = XmlUtils.getBoolean(filterEl, "active", true);
        // A filter element without a pattern attribute takes the current preset text for its name,
        // or empty text if no such preset exists.
        if (pattern == null) {
          pattern = StringUtils.nullToEmpty(presets.get(name));
        }
        blocks.add(new NamedBlock(name, pattern, active));
        knownNames.add(name);
      }
      // Names listed as deleted are only added to knownNames, so the matching presets are not
      // re-added below.
      for (Element deletedEl : new ElementIterator(element, "deleted")) {
        String name = XmlUtils.getAttribute(deletedEl, "name");
        knownNames.add(name);
      }
      // Presets not mentioned in the file are appended as enabled blocks, in HashMap iteration
      // order.
      for (Map.Entry presetEntry : presets.entrySet()) {
        String presetName = (String)presetEntry.getKey();
        if (knownNames.contains(presetName)) continue;
        blocks.add(new NamedBlock(presetName, (String)presetEntry.getValue(), true));
      }
    }
    setFilters((NamedBlock[])blocks.toArray(new NamedBlock[0]));
  }

  @Override
  public void save() {
    // Blocks are written in list order with their enabled state. The pattern attribute is omitted
    // when the text equals the preset's, so loadFilters restores it from the preset.
    Element root = XmlUtils.createRootElement(FilterManager.getConfigName());
    Document document = root.getOwnerDocument();
    // Starts with every preset name and removes each one still present as a block. The names left
    // over are written as deleted elements so loadFilters will not bring them back.
    HashSet<String> deletedNames = new HashSet<>(presets.keySet());
    for (NamedBlock block : filters) {
      Element filterElement = document.createElement("filter");
      root.appendChild(filterElement);
      String name = block.getName();
      String text = block.getText();
      String presetPattern = presets.get(name);
      filterElement.setAttribute("name", name);
      if (!text.equals(presetPattern)) {
        filterElement.setAttribute("pattern", text);
      }
      filterElement.setAttribute("active", Boolean.toString(block.isEnabled()));
      deletedNames.remove(name);
    }
    root.setAttribute("collapse", Boolean.toString(collapse));
    for (String deletedName : deletedNames) {
      Element deletedElement = document.createElement("deleted");
      root.appendChild(deletedElement);
      deletedElement.setAttribute("name", deletedName);
    }
    store.saveXml(FilterManager.getConfigPath(), document);
  }

  static {
    // Runs at class initialisation, before any constructor, so loadFilters always sees the full
    // preset map. A "+" entry keeps matching classes visible even inside an excluded package.
    FilterManager.addPreset("apache.org", "org.apache.*", "+org.apache.jsp.*", "+org.apache.maven.*");
    FilterManager.addPreset("Apple", "com.apple.*", "apple.*");
    FilterManager.addPreset("Code generation", "org.objectweb.asm.*", "net.sf.cglib.*", "org.aspectj.*", "javassist.*", "serp.*");
    FilterManager.addPreset("Core JDK classes", "java.*", "javax.*", "sun.*", "sunw.*", "com.sun.*", "org.omg.CORBA.*",
        "org.omg.CosNaming.*", "COM.rsa.*", "jrockit.*", "javafx.*", "jdk.*", "$Proxy*");
    FilterManager.addPreset("Eclipse", "org.eclipse.*");
    FilterManager.addPreset("Ehcache", "net.sf.ehcache.*");
    FilterManager.addPreset("GlassFish", "org.glassfish.*", "org.jvnet.hk2.*");
    FilterManager.addPreset("GNU classes", "gnu.*");
    FilterManager.addPreset("Google", "com.google.*");
    FilterManager.addPreset("Gradle", "org.gradle.*");
    FilterManager.addPreset("Groovy", "org.codehaus.groovy.*", "groovy.lang.*", "groovyjarjarasm.*", "+org.codehaus.groovy.runtime.DefaultGroovyMethods",
        "+org.codehaus.groovy.runtime.DefaultGroovyStaticMethods");
    FilterManager.addPreset("Hibernate", "org.hibernate.*");
    FilterManager.addPreset("SQL", "org.hsqldb.*", "com.mysql.*", "com.microsoft.sqlserver.*", "org.postgresql.*");
    FilterManager.addPreset("IBM", "com.ibm.*", "+com.ibm.websphere.samples.*");
    FilterManager.addPreset("IntelliJ IDEA run", "com.intellij.rt.execution.*");
    FilterManager.addPreset("Jakarta", "jakarta.*");
    FilterManager.addPreset("JBoss", "org.jboss.*", "org.jbossmq.*", "org.enhydra.*", "org.hsql.*");
    FilterManager.addPreset("Jetty", "listeners.*", "compressionFilters.*", "filters.*", "org.mortbay.*", "net.sourceforge.eclipsejetty.*");
    FilterManager.addPreset("Joda Time", "org.jadira.usertype.*", "org.joda.time.*");
    FilterManager.addPreset("DataNucleus", "org.datanucleus.*");
    FilterManager.addPreset("JNR (Java Native Runtime)", "jnr.*", "com.kenai.jffi.*");
    FilterManager.addPreset("JRuby", "org.jruby.*", "jline.*");
    FilterManager.addPreset("Jython", "org.python.*", "+org.python.pycode.*", "$py");
    FilterManager.addPreset("Logging", "ch.qos.logback.*", "org.slf4j.*");
    FilterManager.addPreset("NoSQL", "com.mongodb.*", "+com.mongodb.*Test*", "com.datastax.*", "com.codahale.*");
    FilterManager.addPreset("mozilla.org", "org.mozilla.*");
    FilterManager.addPreset("NetBeans", "org.netbeans.*", "org.openide.*");
    FilterManager.addPreset("Netty", "io.netty.*");
    FilterManager.addPreset("Orion / Oracle9i", "com.evermind.*", "com.orionserver.*");
    FilterManager.addPreset("OSGi", "org.osgi.*");
    FilterManager.addPreset("Resin", "com.caucho.*");
    FilterManager.addPreset("Scala", "scala.tools.*", "scala.*");
    FilterManager.addPreset("Spring", "org.springframework.*", "+org.springframework.samples.*");
    FilterManager.addPreset("Tapestry", "$Page*", "$Request*", "$Property*", "$Dispatch*", "$Markup*", "$Http*", "+*TapestryFilter*");
    FilterManager.addPreset("Tests", "junit.*", "org.junit.*", "org.testng.*", "com.beust.*", "org.spockframework.*");
    FilterManager.addPreset("WebLogic", "weblogic.*", "oracle.*", "com.oracle.*", "com.beasys.*", "com.bea.*", "c8*", "bsh.*",
        "COM.cloudscape.*", "antlr.*", "com.wles.*", "org.owasp.*", "kodo.*", "com.tangosol.*", "schemacom_bea_xml.*",
        "com.octetstring.*", "com.certicom.*", "com.rsa.*", "com.pointbase.*", "com.asn1c.*", "com.acumenat.*",
        "com.adventnet.*", "netscape.*");
    FilterManager.addPreset("XML and JSON", "org.w3c.*", "org.xml.*", "org.jdom.*", "org.json.*", "org.dom4j.*", "org.kxml*",
        "org.codehaus.jackson.*", "net.sf.json.*", "com.fasterxml.*", "com.ctc.wstx.*", "GregorSamsa");
    FilterManager.addPreset("AlveRo Agent", "com.alvero.runtime.*", "com.alvero.probes.*", "com.alvero.util.*");
  }

  /**
   * Holds one parsed rule. A null pattern matches any value, and "*" or "**" are turned into null
   * so the Natives.matches call is skipped. A rule matches only when all three parts match.
   */
  private static final class FilterRule {
    private final String classPattern;
    private final String methodPattern;
    private final String signaturePattern;

    public FilterRule(String classPattern, String methodPattern, String signaturePattern) {
      this.classPattern = normalizePattern(classPattern);
      this.methodPattern = normalizePattern(methodPattern);
      this.signaturePattern = normalizePattern(signaturePattern);
    }

    boolean matches(String className, String methodName, String signature) {
      return matches(classPattern, className) && matches(methodPattern, methodName) && matches(signaturePattern, signature);
    }

    private static boolean matches(String pattern, String value) {
      return pattern == null || Natives.matches(pattern, value);
    }

    private static String normalizePattern(String pattern) {
      return "*".equals(pattern) || "**".equals(pattern) ? null : pattern;
    }
  }

  /**
   * Maps keys to Boolean results through weak keys, so entries disappear once a key is no longer
   * referenced elsewhere. get returns null for a key never stored, which callers tell apart from a
   * cached false.
   */
  private static class BooleanCache<T> {
    private final WeakHashMap<T, Boolean> map = new WeakHashMap<>();

    void put(@NotNull T value, boolean cached) {
      if (value == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      map.put(value, cached);
    }

    @Nullable
    Boolean get(@NotNull T value) {
      if (value == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      return map.get(value);
    }

    void clear() {
      map.clear();
    }
  }
}
