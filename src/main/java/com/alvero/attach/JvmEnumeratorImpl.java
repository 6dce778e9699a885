/*
 * Lists local JVMs through the jvmstat monitoring API as a map from PID to process info carrying
 * each VM's command line. The host is looked up once in the constructor and reused by every
 * collect call. Each VM is attached read-only just long enough to read its command line, then
 * detached. Failures give partial or empty results instead of exceptions.
 */
package com.alvero.attach;

import com.alvero.util.StringUtils;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import sun.jvmstat.monitor.HostIdentifier;
import sun.jvmstat.monitor.MonitorException;
import sun.jvmstat.monitor.MonitoredHost;
import sun.jvmstat.monitor.MonitoredVm;
import sun.jvmstat.monitor.MonitoredVmUtil;
import sun.jvmstat.monitor.VmIdentifier;

final class JvmEnumeratorImpl implements JvmEnumerator.ProcessSnapshotProvider {

  @NotNull private final MonitoredHost host;

  public JvmEnumeratorImpl() throws MonitorException, URISyntaxException {
    host = MonitoredHost.getMonitoredHost(new HostIdentifier("localhost"));
  }

  @Override
  @NotNull public HashMap<Integer, ProcessInfo2> collect() {
    final HashMap<Integer, ProcessInfo2> collector = new HashMap<Integer, ProcessInfo2>();
    Set<Integer> set;
    try {
      try {
        // If listing active VMs fails for any reason, an empty map is returned.
        set = host.activeVms();
      } catch (Throwable e){
        return collector;
      }

      for (Integer aSet : set) {
        final int id = aSet;
        String cmdLine = "";
        MonitoredVm mvm = null;
        try {
          final VmIdentifier vmid = new VmIdentifier("//" + id + "?mode=r");
          // Failure here or while reading the command line leaves it empty, but the PID is still
          // recorded below.
          mvm = host.getMonitoredVm(vmid, 0);
          if (mvm != null)
            cmdLine = StringUtils.nullToEmpty(StringUtils.normalize(MonitoredVmUtil.commandLine(mvm)));
        } catch (Throwable e) {
          // the command line stays empty
        } finally {
          // Detaching in finally keeps a failed read from leaving the monitored VM attached.
          if (mvm != null)
            host.detach(mvm);
        }

        final ProcessInfo pi = new ProcessInfo(id, cmdLine);
        final ProcessInfo2 pi2 = new ProcessInfo2(id, pi);
        collector.put(id, pi2);
      }
    } catch (MonitorException me) {
      // return what has been collected so far
    }

    return collector;
  }
}
