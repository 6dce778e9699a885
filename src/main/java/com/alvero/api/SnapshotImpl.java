/*
 * Opens a memory snapshot file for headless querying and answers XML queries against its heap
 * part, returning either an object count or a summed shallow size. The static initializer starts
 * one headless session per class load. Every instance takes its filter manager and licensing state
 * from that session. The constructor converts the public enum to the internal one, builds read
 * options from the mapping file and opens a SnapshotDatabase. Callers then run queries and call
 * dispose to release that database.
 */
package com.alvero.api;

import com.alvero.Main;
import com.alvero.agent.AgentPaths;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;
import com.alvero.obfuscator.ObfuscationMapping;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.ReadOptions;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.i.b.query.XmlQuery;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.config.ConfigHolder;
import com.alvero.ui.FilterManager;
import com.alvero.util.NativeBootstrap;
import com.alvero.util.Settings;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public final class SnapshotImpl {

  @NotNull private final SnapshotDatabase myDb;
  /**
   * Shared by all instances; it is created once in the static block below and never reassigned.
   */
  @NotNull private static final SessionComponent ourApp;

  static {
    NativeBootstrap.init();
    if (Settings.getBoolean("yk.api.own.logger", true))
      Main.initLogging();

    ourApp = SessionComponent.create(StartupMode.HEADLESS).startSession();
    // Publishes this session's settings controller and usage statistics through static holders, so
    // code reading those holders sees this session.
    ConfigHolder.instance = ourApp.getSettingsController();
    UsageStatistics.current = ourApp.getUsageStatistics();
  }

  public SnapshotImpl(final File snapshotFile, @NotNull final ObfuscatorType type,
      final File mappingFile) {

    // Checked before any mapping or database work, so on a 32-bit JVM the constructor throws
    // without opening the snapshot file.
    if (!AgentPaths.is64BitJvm())
      throw new RuntimeException("MemorySnapshot API is supported on 64-bit Java only");

    final com.alvero.obfuscator.ObfuscatorType ot;

    // Maps each public enum value one-to-one onto the internal type; ZELIX_KLASSMASTER becomes
    // ZKM, and a value without a case throws IllegalArgumentException.
    switch (type) {
      case NONE:
        ot = com.alvero.obfuscator.ObfuscatorType.NONE;
        break;
      case ALLATORI:
        ot = com.alvero.obfuscator.ObfuscatorType.ALLATORI;
        break;
      case MCP:
        ot = com.alvero.obfuscator.ObfuscatorType.MCP;
        break;
      case PROGUARD:
        ot = com.alvero.obfuscator.ObfuscatorType.PROGUARD;
        break;
      case RETRO_GUARD:
        ot = com.alvero.obfuscator.ObfuscatorType.RETRO_GUARD;
        break;
      case YGUARD:
        ot = com.alvero.obfuscator.ObfuscatorType.YGUARD;
        break;
      case ZELIX_KLASSMASTER:
        ot = com.alvero.obfuscator.ObfuscatorType.ZKM;
        break;
      default:
        throw new IllegalArgumentException("unsupported obfuscatorType: " + type);
    }

    final ObfuscationMapping om = new ObfuscationMapping(ot, mappingFile);
    final ReadOptions ro = new ReadOptions(om);

    final FilterManager filterManager = ourApp.getFilterManager();
    // Export support depends on whether the shared session's capture factory reports itself
    // licensed.
    final boolean exportSupported = ourApp.getCaptureFactory().isLicensed();
    myDb = new SnapshotDatabase(filterManager, snapshotFile, null, ro, exportSupported);
  }

  public int getObjectCount(String query) throws Exception {
    // Each call parses the query text again, and nothing is cached between calls.
    final XmlQuery q = new XmlQuery("noname", query, true);
    q.parse();
    final HeapSnapshot index = getMemPart();
    final ObjectNode objectNode = q.evaluate(index);
    return objectNode.getCount();
  }

  public long getShallowSize(String query) throws Exception {
    final XmlQuery q = new XmlQuery("noname", query, true);
    q.parse();
    final HeapSnapshot index = getMemPart();
    final ObjectNode objectNode = q.evaluate(index);
    // sum of the shallow sizes of all matched objects
    long r4sz = 0;
    final BitMarkerIterator it = objectNode.iterator();
    // Walks the set bits of the match marker, each value being an object index, and adds its raw
    // shallow size; two matches of 16 and 24 give 40, and no matches give 0.
    while (it.advance()) {
      final int ref =  it.getMyValue();
      r4sz += index.getShallowSizeRaw(ref);
    }
    return r4sz;
  }

  private HeapSnapshot getMemPart() throws Exception {
    final HeapSnapshot memoryPart = myDb.getMemoryPart();
    // Both query methods go through here, so a snapshot without a memory part makes them throw
    // instead of returning zero.
    if (memoryPart == null)
      throw new Exception("Snapshot does not contain memory heap information");
    return memoryPart;
  }

  public void dispose() {
    // Only this instance's database is released; the shared static session keeps running.
    myDb.dispose();
  }
}
