/*
 * Keeps an ordered list of agent option strings without duplicates, built from comma-separated
 * text and joined back the same way for the agent command line. Options are trimmed when added.
 * Flags are matched exactly and key=value options by their "key=" prefix. setOption adds a value
 * only when its key is absent, and the typed getters read the last option carrying a key. The
 * static stripAgentOptions works on free command-line text instead, removing agent path arguments
 * from it.
 */
package com.alvero.serverconfig;

import com.alvero.util.Assertions;
import com.alvero.util.StringUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentOptions {
  public static final String DISABLE_STACK_TELEMETRY = "disablestacktelemetry";
  public static final String DISABLE_EXCEPTION_TELEMETRY = "disableexceptiontelemetry";
  
  public static final String EXCEPTIONS_DISABLE = "exceptions=disable";
  public static final String PROBE_DISABLE_ALL = "probe_disable=*";
  
  public static final String PORT_PREFIX = "port=";

  public static final String LISTEN_PREFIX = "listen=";
  public static final String LISTEN_ALL = LISTEN_PREFIX + "all";
  public static final String LISTEN_LOCALHOST = LISTEN_PREFIX + "localhost";
  public static final String DELAY_PREFIX = "delay=";
  public static final String DELAY_10000 = DELAY_PREFIX + "10000";

  public static final String SAMPLING = "sampling";
  public static final String TRACING = "tracing";
  public static final String DISABLE_TRACING = "disable" + TRACING;
  public static final String DISABLE_ALLOC = "disablealloc";
  public static final String RECURSIVE = "recursive";
  public static final String ALLOC_EACH_PREFIX = "alloceach=";
  public static final String ALLOC_SIZE_LIMIT_PREFIX = "allocsizelimit=";

  public static final String EMPTY = "";

  /**
   * Insertion order is kept, so joinOptions reproduces the order in which options were added.
   */
  @NotNull private final ArrayList<String> options;

  public AgentOptions() {
    this.options = new ArrayList<String>();
  }

  public AgentOptions(@NotNull String agentOptions) {
    options = new ArrayList<String>();
    addOptions(agentOptions);
  }

  /**
   * Trimming makes " port=1 " and "port=1" the same option; a blank token such as " " becomes ""
   * and is stored once.
   */
  public void addOption(@NotNull String option) {
    option = option.trim();
    if (!options.contains(option))
      options.add(option);
  }

  /**
   * If not exists, set option
   */
  public void setOption(@NotNull String option) {
    // The key is kept with its '=': "sessionname=Resin" is looked up by prefix "sessionname=", so
    // an existing "sessionname=Other" leaves the list unchanged.
    int x = option.indexOf('=');
    if (x == -1) {
      Assertions.fail();
    }

    if (findOption(option.substring(0, x + 1)) != null) {
      return;
    }

    addOption(option);
  }

  public void removeOption(String option){
    // Loops until no copy remains, since each remove call drops only the first match.
    while (options.contains(option)){
      options.remove(option);
    }
  }

  public void removeOptionsWithPrefix(String prefix) {
    // Matches are collected first because removing from the list while iterating it with for-each
    // would throw ConcurrentModificationException.
    ArrayList<String> toRemove = new ArrayList<String>();
    for (String old : options) {
      if (old.startsWith(prefix)) {
        toRemove.add(old);
      }
    }
    for (String remove : toRemove) {
      options.remove(remove);
    }
  }

  public void resetOptions(String options) {
    this.options.clear();
    addOptions(options);
  }

  public void addOptions(String options) {
    // StringTokenizer drops empty fields, so "a,,b" yields only "a" and "b".
    StringTokenizer tok = new StringTokenizer(options, ",");
    while (tok.hasMoreTokens()) {
      addOption(tok.nextToken());
    }
  }

  @NotNull
  public String joinOptions() {
    return StringUtils.join(options, ",", false);
  }

  @NotNull
  public String joinOptionsOrPlaceholder() {
    String s = joinOptions();
    // Returns "_" instead of an empty string, so the result is never empty.
    return (s.isEmpty() ? "_" : s);
  }

  /**
   * @param option if has '=' edge symbol, means search by prefix
   */
  public boolean hasOption(@NotNull String option) {
    // An exact match counts first; only an argument ending in '=' falls back to prefix search, so
    // "port=" matches a stored "port=10001" while "port" does not.
    if (options.contains(option))
      return true;

    if (!option.endsWith("="))
      return false;

    for (String old : options)
      if (old.startsWith(option))
        return true;

    return false;
  }

  public boolean isTracingEnabled() {
    return !hasOption(DISABLE_TRACING);
  }

  public boolean isAllocEnabled() {
    return !hasOption(DISABLE_ALLOC);
  }

  public final boolean isRecursive() {
    return hasOption(RECURSIVE);
  }

  public int getAllocEach() {
    // Gives -1 when no "alloceach=" option is present or its value does not parse through
    // parseIntOrDefault.
    return getIntOption(ALLOC_EACH_PREFIX, -1);
  }

  public int getAllocSizeLimit() {
    return getIntOption(ALLOC_SIZE_LIMIT_PREFIX, 0);
  }

  @Nullable
  private String findOption(@NotNull String requiredPrefix) {
    if (!(requiredPrefix.endsWith("="))) {
      Assertions.fail();
    }

    String ret = null;
    // Scanning continues after a hit, so the last matching option wins: with
    // "alloceach=5,alloceach=10" the result is "alloceach=10".
    for (String old : options)
      if (old.startsWith(requiredPrefix))
        ret = old;

    return ret;
  }

  private int getIntOption(@NotNull String prefix, int defaultValue) {
    String opt = findOption(prefix);

    if (opt == null)
      return defaultValue;
    else
      return StringUtils.parseIntOrDefault(opt.substring(prefix.length()), defaultValue);
  }

  @NotNull 
  public static String stripAgentOptions(@NotNull String s) {
    // Text without the agent name is returned unchanged, without tokenizing.
    if (!s.contains("yjpagent")) {
      return s;
    }

    StringBuilder ret = new StringBuilder(s.length());
    // Delimiters come back as tokens, so all whitespace survives and only the argument token
    // disappears: "-Xmx1g -agentlib:yjpagent -Dy" becomes "-Xmx1g  -Dy" with two spaces.
    StringTokenizer tok = new StringTokenizer(s, "\n\t\r ", true);
    while (tok.hasMoreTokens()) {
      String token = tok.nextToken();
      // Tokens holding a quote are kept, so a quoted argument that the tokenizer splits across
      // several tokens is never cut in part.
      if ((token.contains("-agentpath:") || token.contains("-agentlib:")) && token.contains("yjpagent") && !token.contains("'") && !token.contains("\""))
        continue;
      ret.append(token);
    }
    return ret.toString();
  }

  public boolean hasProbeOption() {
    // True when any probe_on=, probe_off= or probe_auto= option exists, or when a probe_disable=
    // option exists and none is exactly "probe_disable=*", since && binds tighter than ||.
    return hasOption("probe_on=") || hasOption("probe_off=") || hasOption("probe_auto=") ||
           hasOption("probe_disable=") && !hasOption(PROBE_DISABLE_ALL);
  }
}
