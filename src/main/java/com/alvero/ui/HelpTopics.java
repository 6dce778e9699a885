/*
 * Defines shared HelpTopic constants for help pages, grouped into this class and three nested
 * classes. Each is built from a bare page path with no anchor, so getHelpUrl adds only the fixed
 * docs prefix and the ".jsp" suffix. The groups share one path namespace: no nested class prefixes
 * its paths, so a path that appears in two groups resolves to the same URL. The constants are
 * created once at class initialization and never change; withAnchor derives a new topic instead of
 * modifying one.
 */
package com.alvero.ui;

import org.jetbrains.annotations.NotNull;

/**
 * Help topic IDs (page paths without "/docs/youmonitor/help/" and ".jsp")
 */
@SuppressWarnings("unused")
public class HelpTopics {

  /**
   * Example: ACTIVATION.getFullId() returns "activation", and getHelpUrl() appends
   * "activation.jsp" to the prefix with no '#' part, because the anchor is null.
   */
  @NotNull public static final HelpTopic ACTIVATION = new HelpTopic("activation");
  @NotNull public static final HelpTopic ALLOCATIONS = new HelpTopic("allocations");
  @NotNull public static final HelpTopic API = new HelpTopic("api");
  @NotNull public static final HelpTopic ATTACH_AGENT = new HelpTopic("attach_agent");
  @NotNull public static final HelpTopic BIGGEST_OBJECTS = new HelpTopic("biggest_objects");
  @NotNull public static final HelpTopic CLASS_HIERARCHY = new HelpTopic("class_hierarchy");
  @NotNull public static final HelpTopic CLASS_LIST = new HelpTopic("class_list");
  @NotNull public static final HelpTopic CLASS_TREE = new HelpTopic("class_tree");
  @NotNull public static final HelpTopic COMMAND_LINE_TOOL = new HelpTopic("command_line_tool");
  @NotNull public static final HelpTopic COMPARE_SNAPSHOTS = new HelpTopic("compare_snapshots");
  @NotNull public static final HelpTopic CONNECT = new HelpTopic("connect");
  @NotNull public static final HelpTopic CPU_CALL_TREE_BY_THREAD = new HelpTopic("cpu_call_tree_by_thread");
  @NotNull public static final HelpTopic CPU_CALL_TREE_MERGED = new HelpTopic("cpu_call_tree_merged");
  @NotNull public static final HelpTopic CPU_CALLEE_LIST_VIEW = new HelpTopic("cpu_callee_list_view");
  @NotNull public static final HelpTopic CPU_COMPARE_SNAPSHOTS = new HelpTopic("cpu_compare_snapshots");
  @NotNull public static final HelpTopic CPU_FLAME_GRAPH = new HelpTopic("cpu_flame_graph");
  @NotNull public static final HelpTopic CPU_HIGH_LEVEL = new HelpTopic("cpu_high_level");
  @NotNull public static final HelpTopic CPU_HOT_SPOTS = new HelpTopic("cpu_hot_spots");
  @NotNull public static final HelpTopic CPU_METHOD_BACK_TRACES = new HelpTopic("cpu_method_back_traces");
  @NotNull public static final HelpTopic CPU_METHOD_LIST = new HelpTopic("cpu_method_list");
  @NotNull public static final HelpTopic CPU_METHOD_MERGED_CALLEES = new HelpTopic("cpu_method_merged_callees");
  @NotNull public static final HelpTopic CPU_PROFILING = new HelpTopic("cpu_profiling");
  @NotNull public static final HelpTopic CPU_TAB = new HelpTopic("cpu_tab");
  @NotNull public static final HelpTopic CPU_TELEMETRY = new HelpTopic("cpu_telemetry");
  @NotNull public static final HelpTopic CPU_USAGE_ESTIMATION = new HelpTopic("cpu_usage_estimation");
  @NotNull public static final HelpTopic CPU_WHAT_IF = new HelpTopic("cpu_what_if");
  @NotNull public static final HelpTopic EVENT_INSPECTIONS = new HelpTopic("event_inspections");
  @NotNull public static final HelpTopic EXCEPTION_PROFILING = new HelpTopic("exception_profiling");
  @NotNull public static final HelpTopic EXCESSIVE_GC = new HelpTopic("excessive_gc");
  @NotNull public static final HelpTopic EXPORT = new HelpTopic("export");
  @NotNull public static final HelpTopic FILTERS = new HelpTopic("filters");
  @NotNull public static final HelpTopic GARBAGE_COLLECTION = new HelpTopic("garbage_collection");
  @NotNull public static final HelpTopic GC_ROOTS = new HelpTopic("gc_roots");
  @NotNull public static final HelpTopic GC_ROOTS_VIEW = new HelpTopic("gc_roots_view");
  @NotNull public static final HelpTopic GENERATIONS = new HelpTopic("generations");
  @NotNull public static final HelpTopic HIGH_MEMORY_USAGE = new HelpTopic("high_memory_usage");
  @NotNull public static final HelpTopic IDE_INTEGRATION = new HelpTopic("ide_integration");
  /**
   * Has the same path as CiTopics.INDEX, but the two are separate objects; since HelpTopic
   * compares by identity, they are unequal even though they produce the same URL.
   */
  @NotNull public static final HelpTopic INDEX = new HelpTopic("index");
  @NotNull public static final HelpTopic INSPECTIONS = new HelpTopic("inspections");
  @NotNull public static final HelpTopic INSPECTIONS_MEM = new HelpTopic("inspections_mem");
  @NotNull public static final HelpTopic MEM_METHOD_BACK_TRACES = new HelpTopic("mem_method_back_traces");
  @NotNull public static final HelpTopic MEM_METHOD_MERGED_CALLEES = new HelpTopic("mem_method_merged_callees");
  @NotNull public static final HelpTopic MEMORY_ACTIONS = new HelpTopic("memory_actions");
  @NotNull public static final HelpTopic MEMORY_LEAKS = new HelpTopic("memory_leaks");
  @NotNull public static final HelpTopic MEMORY_PROFILING = new HelpTopic("memory_profiling");
  @NotNull public static final HelpTopic MEMORY_TELEMETRY = new HelpTopic("memory_telemetry");
  @NotNull public static final HelpTopic MEMORY_VIEWS = new HelpTopic("memory_views");
  @NotNull public static final HelpTopic MERGED_PATHS = new HelpTopic("merged_paths");
  @NotNull public static final HelpTopic OBJECTS_VIEW = new HelpTopic("objects_view");
  @NotNull public static final HelpTopic OBJECTS_VIEW_ALLOC = new HelpTopic("objects_view_alloc");
  @NotNull public static final HelpTopic OBJECTS_VIEW_EXPLORER = new HelpTopic("objects_view_explorer");
  @NotNull public static final HelpTopic OVERHEAD = new HelpTopic("overhead");
  @NotNull public static final HelpTopic PATHS = new HelpTopic("paths");
  @NotNull public static final HelpTopic PERF_CHARTS = new HelpTopic("perf_charts");
  @NotNull public static final HelpTopic PERFORMANCE_BOTTLENECKS = new HelpTopic("performance_bottlenecks");
  @NotNull public static final HelpTopic PERFORMANCE_PROBLEMS = new HelpTopic("performance_problems");
  @NotNull public static final HelpTopic PERIODIC = new HelpTopic("periodic");
  @NotNull public static final HelpTopic PRIMITIVE_VALUES = new HelpTopic("primitive_values");
  @NotNull public static final HelpTopic PROBES = new HelpTopic("probes");
  @NotNull public static final HelpTopic PROBES_UI = new HelpTopic("probes_ui");
  @NotNull public static final HelpTopic PROBES_UI_CALL_TREE = new HelpTopic("probes_ui_call_tree");
  @NotNull public static final HelpTopic PROBES_UI_NAVIGATION = new HelpTopic("probes_ui_navigation");
  @NotNull public static final HelpTopic PROBES_UI_RANGE = new HelpTopic("probes_ui_range");
  @NotNull public static final HelpTopic PROBES_UI_STACKS = new HelpTopic("probes_ui_stacks");
  @NotNull public static final HelpTopic PROBES_UI_TABLES = new HelpTopic("probes_ui_tables");
  @NotNull public static final HelpTopic PROBES_UI_TIMELINE = new HelpTopic("probes_ui_timeline");
  @NotNull public static final HelpTopic QUICK_INFO = new HelpTopic("quick_info");
  @NotNull public static final HelpTopic REGISTER_PROBES = new HelpTopic("register_probes");
  @NotNull public static final HelpTopic RUNNING_PROFILER = new HelpTopic("running_profiler");
  @NotNull public static final HelpTopic SAMPLING = new HelpTopic("sampling");
  @NotNull public static final HelpTopic SAMPLING_SETTINGS = new HelpTopic("sampling_settings");
  @NotNull public static final HelpTopic SHALLOW_SIZE_VIEW = new HelpTopic("shallow_size_view");
  @NotNull public static final HelpTopic SIZES = new HelpTopic("sizes");
  @NotNull public static final HelpTopic SNAPSHOT_DIR = new HelpTopic("snapshot_dir");
  @NotNull public static final HelpTopic SNAPSHOT_ON_HIGH_MEMORY_USAGE = new HelpTopic("snapshot_on_high_memory_usage");
  @NotNull public static final HelpTopic STARTUP_OPTIONS = new HelpTopic("startup_options");
  @NotNull public static final HelpTopic SUMMARY = new HelpTopic("summary");
  @NotNull public static final HelpTopic THREADS = new HelpTopic("threads");
  @NotNull public static final HelpTopic TIMES = new HelpTopic("times");
  @NotNull public static final HelpTopic TRACING = new HelpTopic("tracing");
  @NotNull public static final HelpTopic TRACING_SETTINGS = new HelpTopic("tracing_settings");
  @NotNull public static final HelpTopic TRIGGERS = new HelpTopic("triggers");

  /**
   * Grouping is only a naming scope for Java code; these paths resolve under the same prefix as
   * the top-level constants, e.g. AGENT gives "agent.jsp".
   */
  public static class AgentTopics {

    @NotNull public static final HelpTopic AGENT = new HelpTopic("agent");
    @NotNull public static final HelpTopic AGES = new HelpTopic("ages");
    @NotNull public static final HelpTopic ANNOT_CLASSREF = new HelpTopic("annot_classref");
    @NotNull public static final HelpTopic ANNOT_METHODNAME = new HelpTopic("annot_methodname");
    @NotNull public static final HelpTopic ANNOT_METHODPARAMETERTYPES = new HelpTopic("annot_methodparametertypes");
    @NotNull public static final HelpTopic ANNOT_METHODSIGNATURE = new HelpTopic("annot_methodsignature");
    @NotNull public static final HelpTopic ANNOT_ONENTERRESULT = new HelpTopic("annot_onenterresult");
    @NotNull public static final HelpTopic ANNOT_PARAM = new HelpTopic("annot_param");
    @NotNull public static final HelpTopic ANNOT_PARAMS = new HelpTopic("annot_params");
    @NotNull public static final HelpTopic ANNOT_RETURNVALUE = new HelpTopic("annot_returnvalue");
    @NotNull public static final HelpTopic ANNOT_THIS = new HelpTopic("annot_this");
    @NotNull public static final HelpTopic ANNOT_THROWNEXCEPTION = new HelpTopic("annot_thrownexception");
    @NotNull public static final HelpTopic ASYNC_SAMPLING_CPU = new HelpTopic("async_sampling_cpu");
    @NotNull public static final HelpTopic ATTACH_WIZARD = new HelpTopic("attach_wizard");
    @NotNull public static final HelpTopic AWTEVENTS = new HelpTopic("awtevents");
    @NotNull public static final HelpTopic BUILTIN_PROBES = new HelpTopic("builtin_probes");
    @NotNull public static final HelpTopic CALL_COUNTING = new HelpTopic("call_counting");
    @NotNull public static final HelpTopic CLASS_LOADERS = new HelpTopic("class_loaders");
    @NotNull public static final HelpTopic CLASSLOADING = new HelpTopic("classloading");
    @NotNull public static final HelpTopic COMPILE_PROBES = new HelpTopic("compile_probes");
    @NotNull public static final HelpTopic COMPLETE_ECLIPSE35 = new HelpTopic("complete_eclipse35");
    @NotNull public static final HelpTopic COMPLETE_MYECLIPSE2014 = new HelpTopic("complete_myeclipse2014");
    @NotNull public static final HelpTopic DATA_STORAGE = new HelpTopic("data_storage");
    @NotNull public static final HelpTopic DEADLOCKS = new HelpTopic("deadlocks");
    @NotNull public static final HelpTopic DOCKER = new HelpTopic("docker");
    @NotNull public static final HelpTopic EC2 = new HelpTopic("ec2");
    @NotNull public static final HelpTopic ECLIPSE = new HelpTopic("eclipse");
    @NotNull public static final HelpTopic ECLIPSE_UPDATE_SITE = new HelpTopic("eclipse_update_site");
    @NotNull public static final HelpTopic EVENT_KINDS = new HelpTopic("event_kinds");
    @NotNull public static final HelpTopic EVENT_METHOD_CALL = new HelpTopic("event_method_call");
    @NotNull public static final HelpTopic HPROF_SNAPSHOTS = new HelpTopic("hprof_snapshots");
    @NotNull public static final HelpTopic IDEA = new HelpTopic("idea");
    @NotNull public static final HelpTopic JDEVELOPER = new HelpTopic("jdeveloper");
    @NotNull public static final HelpTopic JVMTI = new HelpTopic("jvmti");
    @NotNull public static final HelpTopic LANGUAGE = new HelpTopic("language");
    @NotNull public static final HelpTopic LOCAL_PROFILING = new HelpTopic("local_profiling");
    @NotNull public static final HelpTopic MEMORY_SNAPSHOTS = new HelpTopic("memory_snapshots");
    @NotNull public static final HelpTopic METHOD_PATTERN = new HelpTopic("method_pattern");
    @NotNull public static final HelpTopic MONITOR_PROFILING = new HelpTopic("monitor_profiling");
    @NotNull public static final HelpTopic NETBEANS = new HelpTopic("netbeans");
    @NotNull public static final HelpTopic ONENTER = new HelpTopic("onenter");
    @NotNull public static final HelpTopic ONEXCEPTION = new HelpTopic("onexception");
    @NotNull public static final HelpTopic ONRETURN = new HelpTopic("onreturn");
    @NotNull public static final HelpTopic OUT_OF_MEMORY = new HelpTopic("out_of_memory");
    @NotNull public static final HelpTopic PERSISTENT_ID = new HelpTopic("persistent_id");
    @NotNull public static final HelpTopic PHD = new HelpTopic("phd");
    @NotNull public static final HelpTopic PROBE_CLASS = new HelpTopic("probe_class");
    @NotNull public static final HelpTopic PROBE_CLASS_RULES = new HelpTopic("probe_class_rules");
    @NotNull public static final HelpTopic PROBES_UI_TABLE_MESSAGES = new HelpTopic("probes_ui_table_messages");
    @NotNull public static final HelpTopic PROFILE_REMOTE_UI = new HelpTopic("profile_remote_ui");
    @NotNull public static final HelpTopic PROFILING_J2EE_REMOTE = new HelpTopic("profiling_j2ee_remote");
    @NotNull public static final HelpTopic REACHABILITY = new HelpTopic("reachability");
    @NotNull public static final HelpTopic REMOTE_PROFILING = new HelpTopic("remote_profiling");
    @NotNull public static final HelpTopic RUNNING_WITH_PROFILER = new HelpTopic("running_with_profiler");
    @NotNull public static final HelpTopic SCALABILITY = new HelpTopic("scalability");
    @NotNull public static final HelpTopic SCENARIOS = new HelpTopic("scenarios");
    @NotNull public static final HelpTopic TABLE_API = new HelpTopic("table_api");
    @NotNull public static final HelpTopic TABLES = new HelpTopic("tables");
    @NotNull public static final HelpTopic THREADS_PROBE = new HelpTopic("threads_probe");
    @NotNull public static final HelpTopic TROUBLESHOOT_CONNECTION = new HelpTopic("troubleshoot_connection");
    @NotNull public static final HelpTopic UNREGISTER_PROBES = new HelpTopic("unregister_probes");
    @NotNull public static final HelpTopic WEB_APPLICATIONS = new HelpTopic("web_applications");
  }

  /**
   * Like the other groups, these paths carry no group prefix, so they must stay distinct from
   * paths elsewhere unless they are meant to share a page.
   */
  public static class SetupTopics {

    @NotNull public static final HelpTopic MODULES = new HelpTopic("modules");
    @NotNull public static final HelpTopic PROFILE_LOCAL_ALL = new HelpTopic("profile_local_all");
    @NotNull public static final HelpTopic PROFILE_LOCAL_IIS = new HelpTopic("profile_local_iis");
    @NotNull public static final HelpTopic PROFILE_LOCAL_MANUAL = new HelpTopic("profile_local_manual");
    @NotNull public static final HelpTopic PROFILE_LOCAL_STANDALONE = new HelpTopic("profile_local_standalone");
    @NotNull public static final HelpTopic PROFILE_REMOTE = new HelpTopic("profile_remote");
    @NotNull public static final HelpTopic RIDER = new HelpTopic("rider");
    @NotNull public static final HelpTopic SNAPSHOT = new HelpTopic("snapshot");
    @NotNull public static final HelpTopic START_PROFILING = new HelpTopic("start_profiling");
    @NotNull public static final HelpTopic SYSTEM_REQUIREMENTS = new HelpTopic("system_requirements");
    @NotNull public static final HelpTopic TROUBLESHOOTING = new HelpTopic("troubleshooting");
    @NotNull public static final HelpTopic VISUAL_STUDIO = new HelpTopic("visual_studio");
  }

  /**
   * Paths here also go into the shared namespace; INDEX below duplicates the top-level path
   * "index".
   */
  public static class CiTopics {

    @NotNull public static final HelpTopic ANT = new HelpTopic("ant");
    @NotNull public static final HelpTopic BAMBOO = new HelpTopic("bamboo");
    @NotNull public static final HelpTopic BAMBOO_INSTALLATION = new HelpTopic("bamboo_installation");
    @NotNull public static final HelpTopic BUILD_INSIGHTS = new HelpTopic("build_insights");
    @NotNull public static final HelpTopic DASHBOARD = new HelpTopic("dashboard");
    @NotNull public static final HelpTopic EVENT_DETAILS = new HelpTopic("event_details");
    @NotNull public static final HelpTopic GRADLE = new HelpTopic("gradle");
    @NotNull public static final HelpTopic IDE_AND_COMMAND_LINE = new HelpTopic("ide_and_command_line");
    /**
     * Same URL as HelpTopics.INDEX, but a different object, so any lookup keyed by HelpTopic
     * treats the two as different topics.
     */
    @NotNull public static final HelpTopic INDEX = new HelpTopic("index");
    @NotNull public static final HelpTopic INSTALLATION = new HelpTopic("installation");
    @NotNull public static final HelpTopic JENKINS = new HelpTopic("jenkins");
    @NotNull public static final HelpTopic JENKINS_INSTALLATION = new HelpTopic("jenkins_installation");
    @NotNull public static final HelpTopic JUNIT = new HelpTopic("junit");
    @NotNull public static final HelpTopic MAVEN = new HelpTopic("maven");
    @NotNull public static final HelpTopic OPEN_REPOSITORY = new HelpTopic("open_repository");
    @NotNull public static final HelpTopic OVERVIEW = new HelpTopic("overview");
    @NotNull public static final HelpTopic REPOSITORY = new HelpTopic("repository");
    @NotNull public static final HelpTopic SETUP_MONITORING = new HelpTopic("setup_monitoring");
    @NotNull public static final HelpTopic TEAMCITY = new HelpTopic("teamcity");
    @NotNull public static final HelpTopic TEAMCITY_INSTALLATION = new HelpTopic("teamcity_installation");
    @NotNull public static final HelpTopic TELEMETRY = new HelpTopic("telemetry");
    @NotNull public static final HelpTopic TESTNG = new HelpTopic("testng");
    @NotNull public static final HelpTopic TIMELINE = new HelpTopic("timeline");
    @NotNull public static final HelpTopic TRENDS = new HelpTopic("trends");
    @NotNull public static final HelpTopic WEB_APPLICATION = new HelpTopic("web_application");
    @NotNull public static final HelpTopic WEBAPP_ACTIVATION = new HelpTopic("webapp_activation");
    @NotNull public static final HelpTopic WEBAPP_BUILD_OVERVIEW = new HelpTopic("webapp_build_overview");
    @NotNull public static final HelpTopic WEBAPP_DASHBOARD = new HelpTopic("webapp_dashboard");
    @NotNull public static final HelpTopic WEBAPP_REPOSITORIES = new HelpTopic("webapp_repositories");
    @NotNull public static final HelpTopic WEBAPP_REPOSITORY_SUMMARY = new HelpTopic("webapp_repository_summary");
    @NotNull public static final HelpTopic WEBAPP_REPOSITORY_TRENDS = new HelpTopic("webapp_repository_trends");
    @NotNull public static final HelpTopic WEBAPP_SETTINGS = new HelpTopic("webapp_settings");
  }
}
