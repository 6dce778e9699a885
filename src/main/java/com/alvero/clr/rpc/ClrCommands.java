/*
 * Gson-mapped set of commands with one nullable field per JSON property, so a message can carry
 * any mix of them and an absent property stays null. Each field's type gives that command's
 * payload: EmptyRequest takes no arguments, OptionsRequest carries an options string, and
 * AttachRequest carries a process id with options. Some JSON names differ from the field names,
 * such as "getVmInfos" for vmInfos.
 */
package com.alvero.clr.rpc;

import com.google.gson.annotations.SerializedName;
import com.alvero.attach.AttachApi;

import org.jetbrains.annotations.Nullable;

/**
 * Command container; each command is a separately named JSON property.
 */
@SuppressWarnings("unused")
@AttachApi
public class ClrCommands {
  @SerializedName("attachToVm")
  @Nullable
  public AttachRequest attachToVm;

  @SerializedName("getVmInfos")
  @Nullable
  public EmptyRequest vmInfos;

  @SerializedName("iisIsInstalled")
  @Nullable
  public EmptyRequest iisIsInstalled;
  @SerializedName("iisIsProfilingEnabled")
  @Nullable
  public EmptyRequest iisIsProfilingEnabled;

  @SerializedName("iisProfilingDisable")
  @Nullable
  public EmptyRequest iisProfilingDisable;
  @SerializedName("iisProfilingEnable")
  @Nullable
  public OptionsRequest iisProfilingEnable;

  @SerializedName("enableGlobalProfiling")
  @Nullable
  public OptionsRequest globalProfilingEnable;
  @SerializedName("disableGlobalProfiling")
  @Nullable
  public EmptyRequest globalProfilingDisable;
  @SerializedName("isGlobalProfilingEnabled")
  @Nullable
  public EmptyRequest globalProfilingEnabled;


  @SerializedName("isAgentRegistered")
  @Nullable
  public EmptyRequest agentRegistered;

  @SerializedName("isEtwSessionRunning")
  @Nullable
  public EmptyRequest etwSessionRunning;
}
