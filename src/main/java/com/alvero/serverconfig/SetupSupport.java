/*
 * Setup is reported as unsupported whenever the native-agent flag is set; otherwise support
 * depends on a 64-bit machine.
 */
package com.alvero.serverconfig;

import com.alvero.AppConfig;
import com.alvero.Natives;

public class SetupSupport {

  public static boolean isSupported() {
    if (AppConfig.NATIVE_AGENT_SUPPORTED) {
      return false;
    } else {
      return Natives.is64BitMachine();
    }
  }

}
