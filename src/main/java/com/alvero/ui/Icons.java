/*
 * Holds the user interface's icons in two tiers. The static fields are loaded through
 * IconFactory.load when the class is initialized, so they exist without any instance and are
 * shared by every caller. The instance fields are filled in the constructor through the IconLoader
 * passed in, so each Icons object holds whatever that loader returned for each path. Callers read
 * the fields directly, or use threadIcon and methodIcon to pick the sampled or filtered variant of
 * a pair. withTooltip wraps any icon in a TitledIcon that carries the text.
 */
package com.alvero.ui;

import com.alvero.ui.icons.IconLoader;
import com.alvero.ui.laf.icons.IconFactory;
import com.alvero.ui.render.icons.TitledIcon;

import java.awt.Color;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The icons of the views, actions and tree nodes, loaded from /icons/NAME.png once per session.
 */
public class Icons {
  /** Marks a call tree node that stands for the method's own time. */
  public static final @NotNull IconFactory OWN_MARK = IconFactory.load("/icons/own_mark.png");
  /** Tree node handles: the icon of a collapsed node (click to expand) and of an expanded one. */
  public static final @NotNull IconFactory expandIcon = IconFactory.load("/icons/tree_expand.png");
  /**
   * Like the other static icons, this one is loaded during class initialization and not by the
   * constructor, so it does not depend on which IconLoader an instance was given.
   */
  public static final @NotNull IconFactory collapseIcon = IconFactory.load("/icons/tree_collapse.png");
  /** Application list groups: applications on this machine, on remote hosts, and hidden by a filter. */
  public static final @NotNull IconFactory LOCAL = IconFactory.load("/icons/local_group.png");
  public static final @NotNull IconFactory REMOTE = IconFactory.load("/icons/remote_group.png");
  /**
   * LOCAL, REMOTE and FILTERED are static and final, so every Icons instance, and code that has no
   * instance, sees the same three objects.
   */
  public static final @NotNull IconFactory FILTERED = IconFactory.load("/icons/filtered_group.png");

  /** The color of plain text drawn beside icons. */
  public final @NotNull Color textColor = new ColorPair(Color.BLACK, new Color(0xBB, 0xBB, 0xBB));
  /** Icon sets to be tinted per inspection group. */
  public final @NotNull IconFactory memoryIcons;
  /**
   * ioIcons and memoryIcons are declared here but assigned at the very end of the constructor,
   * from the inspections_io and inspections_memory files. Unlike the static fields above, they
   * come from the constructor's loader.
   */
  public final @NotNull IconFactory ioIcons;

  /**
   * The fields from here down to web are each assigned once in the constructor, from /icons/ plus
   * a file name. For most of them the file name is the field name with .png. The call tree row
   * fields and the frame and thread object fields use other file names, and icon reuses infoIcon
   * instead of loading a file.
   */
  public final @NotNull IconFactory activeIcon;
  public final @NotNull IconFactory advanceGenerationIcon;
  public final @NotNull IconFactory allThreadsMergedIcon;
  /**
   * The Active variants for allocation recording, CPU profiling, exception profiling, monitor
   * profiling and stack telemetry each come from a file of their own; nothing here derives them
   * from the plain icon.
   */
  public final @NotNull IconFactory allocationRecordingActiveIcon;
  public final @NotNull IconFactory allocationRecordingIcon;
  public final @NotNull IconFactory appIcon;
  public final @NotNull IconFactory arrayIcon;
  public final @NotNull IconFactory byThreadIcon;
  public final @NotNull IconFactory calculateIcon;
  public final @NotNull IconFactory callTreeAllThreads;
  public final @NotNull IconFactory callTreeByThreadIcon;
  public final @NotNull IconFactory callTreeIcon;
  public final @NotNull IconFactory chartsIcon;
  public final @NotNull IconFactory classAndPackageIcon;
  public final @NotNull IconFactory classIcon;
  public final @NotNull IconFactory classLoaderIcon;
  public final @NotNull IconFactory classesIcon;
  /**
   * The five clear icons, for allocations, CPU data, exceptions, monitor data and telemetry, are
   * five separate files, one per kind of recorded data.
   */
  public final @NotNull IconFactory clearAllocationsIcon;
  public final @NotNull IconFactory clearCpuDataIcon;
  public final @NotNull IconFactory clearExceptionsIcon;
  public final @NotNull IconFactory clearMonitorDataIcon;
  public final @NotNull IconFactory clearTelemetryIcon;
  public final @NotNull IconFactory commandLineIcon;
  public final @NotNull IconFactory cpuIcon;
  /**
   * Loaded from its own file and not computed from cpuIcon, so changing one image leaves the other
   * as it was.
   */
  public final @NotNull IconFactory cpuIconDimmed;
  public final @NotNull IconFactory cpuProfilingActiveIcon;
  public final @NotNull IconFactory cpuProfilingIcon;
  public final @NotNull IconFactory cpuTelemetry;
  public final @NotNull IconFactory daemonThreadIcon;
  public final @NotNull IconFactory databaseIcon;
  public final @NotNull IconFactory demoIcon;
  /**
   * The badge and icon pairs (docker, ide, javaEe, remote) are separate files and separate fields;
   * a change to one does not reach the other.
   */
  public final @NotNull IconFactory dockerBadge;
  public final @NotNull IconFactory dockerIcon;
  public final @NotNull IconFactory domainIcon;
  public final @NotNull IconFactory dominatorsIcon;
  public final @NotNull IconFactory eclipseIcon;
  public final @NotNull IconFactory editIcon;
  public final @NotNull IconFactory errorIcon;
  public final @NotNull IconFactory eventIcon;
  public final @NotNull IconFactory eventsIcon;
  public final @NotNull IconFactory exceptionProfilingActiveIcon;
  public final @NotNull IconFactory exceptionProfilingIcon;
  public final @NotNull IconFactory exceptionsIcon;
  public final @NotNull IconFactory expandFilteredIcon;
  public final @NotNull IconFactory fieldIcon;
  /**
   * Returned by methodIcon(true), and therefore also by getFilterIcon(true).
   */
  public final @NotNull IconFactory filteredMethodIcon;
  public final @NotNull IconFactory findPathsIcon;
  public final @NotNull IconFactory flameGraph;
  public final @NotNull IconFactory forceGcIcon;
  public final @NotNull IconFactory garbageIcon;
  public final @NotNull IconFactory groupIcon;
  public final @NotNull IconFactory headerIcon;
  public final @NotNull IconFactory helpIcon;
  public final @NotNull IconFactory highCpu;
  /**
   * hotSpots, hotSpotsByCountIcon and hotSpotsBySizeIcon here, and HOTSPOT_LIGHT and HOTSPOT_HEAVY
   * below, are five distinct files; none is derived from another.
   */
  public final @NotNull IconFactory hotSpots;
  public final @NotNull IconFactory hotSpotsByCountIcon;
  public final @NotNull IconFactory hotSpotsBySizeIcon;
  public final @NotNull IconFactory ideBadge;
  public final @NotNull IconFactory ideIcon;
  public final @NotNull IconFactory ideaIcon;
  public final @NotNull IconFactory inactiveIcon;
  public final @NotNull IconFactory indentIcon;
  /**
   * The same object is also stored in the icon field, so the two fields always hold identical
   * references.
   */
  public final @NotNull IconFactory infoIcon;
  /** The icon beside the off-line evaluation hint of the licence window. */
  public final @NotNull IconFactory icon;
  public final @NotNull IconFactory inspectionsIcon;
  public final @NotNull IconFactory javaEeBadge;
  public final @NotNull IconFactory javaEeIcon;
  public final @NotNull IconFactory memoryIcon;
  public final @NotNull IconFactory memorySnapshotIcon;
  public final @NotNull IconFactory memoryTelemetryIcon;
  public final @NotNull IconFactory messageIcon;
  /**
   * Shares its name with the methodIcon(boolean) method; Java keeps field and method names apart,
   * and methodIcon(false) returns this field.
   */
  public final @NotNull IconFactory methodIcon;
  public final @NotNull IconFactory methodListIcon;
  public final @NotNull IconFactory monitorProfilingActiveIcon;
  public final @NotNull IconFactory monitorProfilingIcon;
  public final @NotNull IconFactory monitorUsageIcon;
  public final @NotNull IconFactory negativeIcon;
  public final @NotNull IconFactory netBeansIcon;
  public final @NotNull IconFactory objectExplorerIcon;
  public final @NotNull IconFactory okIcon;
  public final @NotNull IconFactory openIcon;
  public final @NotNull IconFactory packageIcon;
  public final @NotNull IconFactory packagesIcon;
  public final @NotNull IconFactory pathIcon;
  public final @NotNull IconFactory pathsIcon;
  public final @NotNull IconFactory pauseIcon;
  public final @NotNull IconFactory performanceChartsIcon;
  public final @NotNull IconFactory performanceIcon;
  public final @NotNull IconFactory positiveIcon;
  public final @NotNull IconFactory productIcon;
  public final @NotNull IconFactory profileIcon;
  public final @NotNull IconFactory questionIcon;
  public final @NotNull IconFactory referenceIcon;
  public final @NotNull IconFactory refreshIcon;
  public final @NotNull IconFactory remoteBadge;
  public final @NotNull IconFactory remoteIcon;
  public final @NotNull IconFactory runSelectedIcon;
  public final @NotNull IconFactory scenarioIcon;
  public final @NotNull IconFactory servletIcon;
  public final @NotNull IconFactory sessionIcon;
  public final @NotNull IconFactory shallowSizeIcon;
  public final @NotNull IconFactory snapshotIcon;
  public final @NotNull IconFactory stackTelemetryActiveIcon;
  public final @NotNull IconFactory stackTelemetryIcon;
  public final @NotNull IconFactory stopIcon;
  public final @NotNull IconFactory summaryIcon;
  /** Call tree rows: calls of unfiltered and filtered methods, back traces, hot spots, adaptive tracing. */
  public final @NotNull IconFactory DIRECT_UNFILTERED;
  /**
   * Loaded from directCallFilteredIcon.png. The upper-case call tree fields are instance fields
   * despite their constant-like names, so each Icons object holds its own.
   */
  public final @NotNull IconFactory DIRECT_FILTERED;
  public final @NotNull IconFactory BACK_UNFILTERED;
  public final @NotNull IconFactory BACK_FILTERED;
  public final @NotNull IconFactory HOTSPOT_LIGHT;
  public final @NotNull IconFactory HOTSPOT_HEAVY;
  public final @NotNull IconFactory ADAPTIVE_ICON;
  /** Stack trace frames of a running and of a blocked thread, and the link to a thread object. */
  public final @NotNull IconFactory runningFrame;
  /**
   * Loaded from blockedFrameIcon.png; runningFrame and threadObject likewise carry an Icon suffix
   * in their file names but not in their field names.
   */
  public final @NotNull IconFactory blockedFrame;
  public final @NotNull IconFactory threadObject;
  /**
   * Returned by threadIcon(false), while threadIcon(true) returns threadSampledIcon; the method of
   * the same name picks between the two.
   */
  public final @NotNull IconFactory threadIcon;
  public final @NotNull IconFactory threadSampledIcon;
  public final @NotNull IconFactory threadsIcon;
  public final @NotNull IconFactory transferIcon;
  public final @NotNull IconFactory triggerIcon;
  public final @NotNull IconFactory warningIcon;
  /**
   * Loaded from web.png, the last assignment before the two inspection icon sets.
   */
  public final @NotNull IconFactory web;

  public Icons(@NotNull IconLoader loader) {
    activeIcon = loader.getIcon("/icons/activeIcon.png");
    advanceGenerationIcon = loader.getIcon("/icons/advanceGenerationIcon.png");
    allThreadsMergedIcon = loader.getIcon("/icons/allThreadsMergedIcon.png");
    allocationRecordingActiveIcon = loader.getIcon("/icons/allocationRecordingActiveIcon.png");
    allocationRecordingIcon = loader.getIcon("/icons/allocationRecordingIcon.png");
    appIcon = loader.getIcon("/icons/appIcon.png");
    arrayIcon = loader.getIcon("/icons/arrayIcon.png");
    byThreadIcon = loader.getIcon("/icons/byThreadIcon.png");
    calculateIcon = loader.getIcon("/icons/calculateIcon.png");
    callTreeAllThreads = loader.getIcon("/icons/callTreeAllThreads.png");
    callTreeByThreadIcon = loader.getIcon("/icons/callTreeByThreadIcon.png");
    callTreeIcon = loader.getIcon("/icons/callTreeIcon.png");
    chartsIcon = loader.getIcon("/icons/chartsIcon.png");
    classAndPackageIcon = loader.getIcon("/icons/classAndPackageIcon.png");
    classIcon = loader.getIcon("/icons/classIcon.png");
    classLoaderIcon = loader.getIcon("/icons/classLoaderIcon.png");
    classesIcon = loader.getIcon("/icons/classesIcon.png");
    clearAllocationsIcon = loader.getIcon("/icons/clearAllocationsIcon.png");
    clearCpuDataIcon = loader.getIcon("/icons/clearCpuDataIcon.png");
    clearExceptionsIcon = loader.getIcon("/icons/clearExceptionsIcon.png");
    clearMonitorDataIcon = loader.getIcon("/icons/clearMonitorDataIcon.png");
    clearTelemetryIcon = loader.getIcon("/icons/clearTelemetryIcon.png");
    commandLineIcon = loader.getIcon("/icons/commandLineIcon.png");
    cpuIcon = loader.getIcon("/icons/cpuIcon.png");
    cpuIconDimmed = loader.getIcon("/icons/cpuIconDimmed.png");
    cpuProfilingActiveIcon = loader.getIcon("/icons/cpuProfilingActiveIcon.png");
    cpuProfilingIcon = loader.getIcon("/icons/cpuProfilingIcon.png");
    cpuTelemetry = loader.getIcon("/icons/cpuTelemetry.png");
    daemonThreadIcon = loader.getIcon("/icons/daemonThreadIcon.png");
    databaseIcon = loader.getIcon("/icons/databaseIcon.png");
    demoIcon = loader.getIcon("/icons/demoIcon.png");
    dockerBadge = loader.getIcon("/icons/dockerBadge.png");
    dockerIcon = loader.getIcon("/icons/dockerIcon.png");
    domainIcon = loader.getIcon("/icons/domainIcon.png");
    dominatorsIcon = loader.getIcon("/icons/dominatorsIcon.png");
    eclipseIcon = loader.getIcon("/icons/eclipseIcon.png");
    editIcon = loader.getIcon("/icons/editIcon.png");
    errorIcon = loader.getIcon("/icons/errorIcon.png");
    eventIcon = loader.getIcon("/icons/eventIcon.png");
    eventsIcon = loader.getIcon("/icons/eventsIcon.png");
    exceptionProfilingActiveIcon = loader.getIcon("/icons/exceptionProfilingActiveIcon.png");
    exceptionProfilingIcon = loader.getIcon("/icons/exceptionProfilingIcon.png");
    exceptionsIcon = loader.getIcon("/icons/exceptionsIcon.png");
    expandFilteredIcon = loader.getIcon("/icons/expandFilteredIcon.png");
    fieldIcon = loader.getIcon("/icons/fieldIcon.png");
    filteredMethodIcon = loader.getIcon("/icons/filteredMethodIcon.png");
    findPathsIcon = loader.getIcon("/icons/findPathsIcon.png");
    flameGraph = loader.getIcon("/icons/flameGraph.png");
    forceGcIcon = loader.getIcon("/icons/forceGcIcon.png");
    garbageIcon = loader.getIcon("/icons/garbageIcon.png");
    groupIcon = loader.getIcon("/icons/groupIcon.png");
    headerIcon = loader.getIcon("/icons/headerIcon.png");
    helpIcon = loader.getIcon("/icons/helpIcon.png");
    highCpu = loader.getIcon("/icons/highCpu.png");
    hotSpots = loader.getIcon("/icons/hotSpots.png");
    hotSpotsByCountIcon = loader.getIcon("/icons/hotSpotsByCountIcon.png");
    hotSpotsBySizeIcon = loader.getIcon("/icons/hotSpotsBySizeIcon.png");
    ideBadge = loader.getIcon("/icons/ideBadge.png");
    ideIcon = loader.getIcon("/icons/ideIcon.png");
    ideaIcon = loader.getIcon("/icons/ideaIcon.png");
    inactiveIcon = loader.getIcon("/icons/inactiveIcon.png");
    indentIcon = loader.getIcon("/icons/indentIcon.png");
    infoIcon = loader.getIcon("/icons/infoIcon.png");
    // This line must follow the infoIcon line. Reading a blank final field before it is definitely
    // assigned is a compile error, so moving this line up breaks the build.
    icon = infoIcon;
    inspectionsIcon = loader.getIcon("/icons/inspectionsIcon.png");
    javaEeBadge = loader.getIcon("/icons/javaEeBadge.png");
    javaEeIcon = loader.getIcon("/icons/javaEeIcon.png");
    memoryIcon = loader.getIcon("/icons/memoryIcon.png");
    memorySnapshotIcon = loader.getIcon("/icons/memorySnapshotIcon.png");
    memoryTelemetryIcon = loader.getIcon("/icons/memoryTelemetryIcon.png");
    messageIcon = loader.getIcon("/icons/messageIcon.png");
    methodIcon = loader.getIcon("/icons/methodIcon.png");
    methodListIcon = loader.getIcon("/icons/methodListIcon.png");
    monitorProfilingActiveIcon = loader.getIcon("/icons/monitorProfilingActiveIcon.png");
    monitorProfilingIcon = loader.getIcon("/icons/monitorProfilingIcon.png");
    monitorUsageIcon = loader.getIcon("/icons/monitorUsageIcon.png");
    negativeIcon = loader.getIcon("/icons/negativeIcon.png");
    netBeansIcon = loader.getIcon("/icons/netBeansIcon.png");
    objectExplorerIcon = loader.getIcon("/icons/objectExplorerIcon.png");
    okIcon = loader.getIcon("/icons/okIcon.png");
    openIcon = loader.getIcon("/icons/openIcon.png");
    packageIcon = loader.getIcon("/icons/packageIcon.png");
    packagesIcon = loader.getIcon("/icons/packagesIcon.png");
    pathIcon = loader.getIcon("/icons/pathIcon.png");
    pathsIcon = loader.getIcon("/icons/pathsIcon.png");
    pauseIcon = loader.getIcon("/icons/pauseIcon.png");
    performanceChartsIcon = loader.getIcon("/icons/performanceChartsIcon.png");
    performanceIcon = loader.getIcon("/icons/performanceIcon.png");
    positiveIcon = loader.getIcon("/icons/positiveIcon.png");
    productIcon = loader.getIcon("/icons/productIcon.png");
    profileIcon = loader.getIcon("/icons/profileIcon.png");
    questionIcon = loader.getIcon("/icons/questionIcon.png");
    referenceIcon = loader.getIcon("/icons/referenceIcon.png");
    refreshIcon = loader.getIcon("/icons/refreshIcon.png");
    remoteBadge = loader.getIcon("/icons/remoteBadge.png");
    remoteIcon = loader.getIcon("/icons/remoteIcon.png");
    runSelectedIcon = loader.getIcon("/icons/runSelectedIcon.png");
    scenarioIcon = loader.getIcon("/icons/scenarioIcon.png");
    servletIcon = loader.getIcon("/icons/servletIcon.png");
    sessionIcon = loader.getIcon("/icons/sessionIcon.png");
    shallowSizeIcon = loader.getIcon("/icons/shallowSizeIcon.png");
    snapshotIcon = loader.getIcon("/icons/snapshotIcon.png");
    stackTelemetryActiveIcon = loader.getIcon("/icons/stackTelemetryActiveIcon.png");
    stackTelemetryIcon = loader.getIcon("/icons/stackTelemetryIcon.png");
    stopIcon = loader.getIcon("/icons/stopIcon.png");
    summaryIcon = loader.getIcon("/icons/summaryIcon.png");
    // These file names do not follow the field names. DIRECT_ and BACK_ map to directCall and
    // backCall files, with Filtered added for the filtered variants, and HOTSPOT_LIGHT and
    // HOTSPOT_HEAVY map to hotspotLight and hotspotHeavy.
    DIRECT_UNFILTERED = loader.getIcon("/icons/directCallIcon.png");
    DIRECT_FILTERED = loader.getIcon("/icons/directCallFilteredIcon.png");
    BACK_UNFILTERED = loader.getIcon("/icons/backCallIcon.png");
    BACK_FILTERED = loader.getIcon("/icons/backCallFilteredIcon.png");
    HOTSPOT_LIGHT = loader.getIcon("/icons/hotspotLightIcon.png");
    HOTSPOT_HEAVY = loader.getIcon("/icons/hotspotHeavyIcon.png");
    ADAPTIVE_ICON = loader.getIcon("/icons/adaptiveIcon.png");
    runningFrame = loader.getIcon("/icons/runningFrameIcon.png");
    blockedFrame = loader.getIcon("/icons/blockedFrameIcon.png");
    threadObject = loader.getIcon("/icons/threadObjectIcon.png");
    threadIcon = loader.getIcon("/icons/threadIcon.png");
    threadSampledIcon = loader.getIcon("/icons/threadSampledIcon.png");
    threadsIcon = loader.getIcon("/icons/threadsIcon.png");
    transferIcon = loader.getIcon("/icons/transferIcon.png");
    triggerIcon = loader.getIcon("/icons/triggerIcon.png");
    warningIcon = loader.getIcon("/icons/warningIcon.png");
    web = loader.getIcon("/icons/web.png");
    // Loaded last although declared first. No other assignment reads these two fields, so their
    // place in the body does not matter.
    memoryIcons = loader.getIcon("/icons/inspections_memory.png");
    ioIcons = loader.getIcon("/icons/inspections_io.png");
  }

  /**
   * A thread; sampled threads (whose times are estimates) get their own icon.
   */
  public @NotNull Icon threadIcon(boolean sampled) {
    // Returns a field of type IconFactory as an Icon, which compiles only because IconFactory is a
    // subtype of Icon. The same objects come back on every call; for example, threadIcon(true)
    // always gives threadSampledIcon.
    return sampled ? threadSampledIcon : threadIcon;
  }

  /**
   * A method; filtered methods (library code hidden by the filters) get their own icon.
   */
  public @NotNull Icon methodIcon(boolean filtered) {
    // Picks filteredMethodIcon on true and methodIcon on false, returning the same objects each
    // time.
    return filtered ? filteredMethodIcon : methodIcon;
  }

  /**
   * Only forwards to methodIcon, so getFilterIcon(b) and methodIcon(b) always return the same
   * object for the same flag.
   */
  public @NotNull Icon getFilterIcon(boolean filtered) {
    return methodIcon(filtered);
  }

  /**
   * The icon with a text shown as its tooltip where styled text shows it.
   */
  public @NotNull Icon withTooltip(@NotNull Icon icon, @NotNull String tooltip) {
    // Builds a new TitledIcon on every call and caches nothing, so two calls with equal arguments
    // give two distinct objects.
    return new TitledIcon(icon, tooltip);
  }
}
