/*
 * Reads the export switches from JVM system properties once, when the class is initialised, and
 * answers them through static queries. The switches form two groups, report kinds and output
 * formats, each with its own flag for whether any member was set. The apply-filters switch belongs
 * to neither group and is off unless its property is present.
 */
package com.alvero.export;

import org.jetbrains.annotations.NotNull;

// Each option is set by its system property; when no property of a group is set, the whole group is enabled
public final class ExportOptions {
  /**
   * A flag counts as set whenever its property is present, whatever its value, so
   * -Dexport.csv=false still selects CSV.
   */
  private static final boolean classListEnabled = readFlag("export.class.list");
  private static final boolean classLoadersEnabled = readFlag("export.class.loaders");
  private static final boolean stringsEnabled = readFlag("export.strings");
  private static final boolean methodListCpuEnabled = readFlag("export.method.list.cpu");
  private static final boolean callTreeCpuEnabled = readFlag("export.call.tree.cpu");
  private static final boolean methodListAllocEnabled = readFlag("export.method.list.alloc");
  private static final boolean methodListGcEnabled = readFlag("export.method.list.gc");
  private static final boolean summaryEnabled = readFlag("export.summary");
  private static final boolean probesEnabled = readFlag("export.probes");
  private static final boolean chartsEnabled = readFlag("export.charts");
  /**
   * Left out of anyExportEnabled, so setting only this property leaves every report kind enabled.
   */
  private static final boolean applyFiltersEnabled = readFlag("export.apply.filters");
  /**
   * For example, with only export.summary set this is true, so isSummaryExportEnabled returns true
   * and isChartsExportEnabled returns false.
   */
  private static final boolean anyExportEnabled = classListEnabled || classLoadersEnabled || stringsEnabled || methodListCpuEnabled || callTreeCpuEnabled || methodListAllocEnabled || methodListGcEnabled || summaryEnabled || probesEnabled || chartsEnabled;

  private static final boolean txtEnabled = readFlag("export.txt");
  private static final boolean csvEnabled = readFlag("export.csv");
  private static final boolean htmlEnabled = readFlag("export.html");
  private static final boolean xmlEnabled = readFlag("export.xml");
  /**
   * With none of the four format properties set, all four formats are enabled; with only
   * export.csv set, only CSV is.
   */
  private static final boolean anyFormatEnabled = txtEnabled || csvEnabled || htmlEnabled || xmlEnabled;

  public static boolean isClassListExportEnabled() {
    return classListEnabled || !anyExportEnabled;
  }

  public static boolean isClassLoadersExportEnabled() {
    return classLoadersEnabled || !anyExportEnabled;
  }

  public static boolean isStringsExportEnabled() {
    return stringsEnabled || !anyExportEnabled;
  }

  public static boolean isMethodListCpuExportEnabled() {
    return methodListCpuEnabled || !anyExportEnabled;
  }

  public static boolean isCallTreeCpuExportEnabled() {
    return callTreeCpuEnabled || !anyExportEnabled;
  }

  public static boolean isMethodListAllocExportEnabled() {
    return methodListAllocEnabled || !anyExportEnabled;
  }

  public static boolean isMethodListGcExportEnabled() {
    return methodListGcEnabled || !anyExportEnabled;
  }

  public static boolean isSummaryExportEnabled() {
    return summaryEnabled || !anyExportEnabled;
  }

  public static boolean isProbesExportEnabled() {
    return probesEnabled || !anyExportEnabled;
  }

  public static boolean isChartsExportEnabled() {
    return chartsEnabled || !anyExportEnabled;
  }

  public static boolean isTxtExportEnabled() {
    return txtEnabled || !anyFormatEnabled;
  }

  public static boolean isCsvExportEnabled() {
    return csvEnabled || !anyFormatEnabled;
  }

  public static boolean isHtmlExportEnabled() {
    return htmlEnabled || !anyFormatEnabled;
  }

  public static boolean isXmlExportEnabled() {
    return xmlEnabled || !anyFormatEnabled;
  }

  /**
   * Has no group fallback, unlike the other queries: false unless its property is present.
   */
  public static boolean isApplyFiltersEnabled() {
    return applyFiltersEnabled;
  }

  /**
   * Called only from the static initialisers, so properties set after the class has loaded have no
   * effect.
   */
  private static boolean readFlag(@NotNull String propertyName) {
    return System.getProperty(propertyName) != null;
  }
}
