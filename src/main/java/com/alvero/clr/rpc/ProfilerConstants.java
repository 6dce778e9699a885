/*
 * Shared string constants: a command name, command-line options and environment variable names.
 * The COR_ names are the ones the .NET Framework reads to load a profiler, and the CORECLR_ names
 * are the .NET Core equivalents, with separate 32-bit and 64-bit profiler path variables.
 */
package com.alvero.clr.rpc;

import com.alvero.attach.AttachApi;

@SuppressWarnings("unused")
@AttachApi
public class ProfilerConstants {
  public static final String systemInfoCommand = "system-info";
  public static final String outFileOption = "-out-file";
  public static final String installOption = "--install";
  public static final String uninstallOption = "--uninstall";
  public static final String corProfiler = "COR_PROFILER";
  public static final String corEnableProfiling = "COR_ENABLE_PROFILING";
  public static final String coreClrProfiler = "CORECLR_PROFILER";
  public static final String coreClrEnableProfiling = "CORECLR_ENABLE_PROFILING";
  public static final String coreClrProfilerPath32 = "CORECLR_PROFILER_PATH_32";
  public static final String coreClrProfilerPath64 = "CORECLR_PROFILER_PATH_64";
  public static final String ykDotnetExe64 = "YK_DOTNET_EXE_64";
  public static final String ykDotnetExe32 = "YK_DOTNET_EXE_32";
}
