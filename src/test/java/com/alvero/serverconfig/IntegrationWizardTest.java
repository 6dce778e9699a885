/*
 * Calls IntegrationWizard.generateStartupScript directly for each supported server, each given a
 * minimal file in its own directory layout under the temp home. The written copy must carry the
 * agent path, the profiler and port options and the session name, and the returned message must
 * name the output file. Further checks cover old options kept beside the agent, GlassFish's
 * commented-out jvm-options and where Tomcat's JAVA_OPTS line goes. They also cover the refusal of
 * a Tomcat script with no launch line and port-spec validation.
 */
package com.alvero.serverconfig;

import com.alvero.util.ProfilerException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Java EE integration as the wizard's last step runs it: each server gets its file in its own
 * layout, and the written script or configuration must carry the agent with the chosen options.
 */
class IntegrationWizardTest {
  @TempDir
  Path home;

  /**
   * Missing parent directories are created first, so each case can use a nested server layout; the
   * file is returned for its path.
   */
  private File write(String path, String text) throws IOException {
    File file = home.resolve(path).toFile();
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
    return file;
  }

  private String read(String path) throws IOException {
    return Files.readString(home.resolve(path), StandardCharsets.UTF_8);
  }

  @Test
  void everyServerGetsTheAgentInItsOwnFile() throws IOException {
    // input file, file written, session name
    Map<ServerIntegration, String[]> cases = new LinkedHashMap<>();
    // start-server is written first because Geronimo's output, start-server_with_yjp.sh, is named
    // after it, though server.jar is the file passed in.
    write("geronimo/bin/start-server", "#!/bin/sh\n");
    cases.put(new GeronimoSetup(), new String[]{write("geronimo/bin/server.jar", "").getPath(), "geronimo/bin/start-server_with_yjp.sh", "Geronimo"});
    // Script inputs get a _with_yjp.sh copy and XML inputs a _yjp.xml copy beside them. The
    // GlassFish file puts a commented-out jvm-options ahead of the live one.
    cases.put(new GlassFishSetup(), new String[]{write("glassfish/domains/domain1/config/domain.xml",
      "<domain>\n<!-- <jvm-options>-Xold</jvm-options> -->\n<configs><config><java-config debug-options=\"-agentlib:jdwp=transport=dt_socket\">\n" +
      "<jvm-options>-Xmx512m</jvm-options>\n</java-config></config></configs></domain>\n").getPath(),
      "glassfish/domains/domain1/config/domain_yjp.xml", "GlassFish"});
    cases.put(new JBossIntegration(), new String[]{write("jboss/bin/standalone.sh",
      "#!/bin/sh\nJAVA=java\n      eval \\\"$JAVA\\\" -D\\\"[Standalone]\\\" $JAVA_OPTS org.jboss.as.standalone\n").getPath(),
      "jboss/bin/standalone_with_yjp.sh", "JBoss"});
    cases.put(new JettyIntegration(), new String[]{write("jetty/bin/jetty.sh", "#!/bin/sh\n").getPath(), "jetty/bin/jetty_with_yjp.sh", "Jetty"});
    cases.put(new ResinConfigFile(), new String[]{write("resin/conf/resin.xml",
      "<resin><cluster id=\"app\"><server-default><jvm-arg>-Xmx1g</jvm-arg></server-default></cluster></resin>").getPath(),
      "resin/conf/resin_yjp.xml", "Resin"});
    cases.put(new TomcatStartupScript(), new String[]{write("tomcat/bin/startup.sh",
      "#!/bin/sh\nPRGDIR=`dirname \"$PRG\"`\nEXECUTABLE=catalina.sh\nexec \"$PRGDIR\"/\"$EXECUTABLE\" start \"$@\"\n").getPath(),
      "tomcat/bin/startup_with_yjp.sh", "Tomcat"});
    cases.put(new WebLogicStartupScript(), new String[]{write("oracle/user_projects/domains/base_domain/startWebLogic.sh",
      "#!/bin/sh\nDOMAIN_HOME=\"/u01/base_domain\"\n${DOMAIN_HOME}/bin/startWebLogic.sh $*\n").getPath(),
      "oracle/user_projects/domains/base_domain/startWebLogic_with_yjp.sh", "WebLogic"});
    cases.put(new WebSphereConfig(), new String[]{write("was/profiles/AppSrv01/config/cells/c1/nodes/n1/servers/server1/server.xml",
      "<process:Server xmlns:process=\"http://www.ibm.com/websphere/appserver/schemas/5.0/process.xmi\">" +
      "<processDefinitions><jvmEntries genericJvmArguments=\"-Xmx2g\"/></processDefinitions></process:Server>").getPath(),
      "was/profiles/AppSrv01/config/cells/c1/nodes/n1/servers/server1/server_yjp.xml", "WebSphere"});
    // Liberty is handed server.xml, but its output is jvm_yjp.options, built from the jvm.options
    // written here.
    write("wlp/usr/servers/defaultServer/jvm.options", "-Xmx1g\n");
    cases.put(new WebSphereLibertyConfig(), new String[]{write("wlp/usr/servers/defaultServer/server.xml", "<server/>").getPath(),
      "wlp/usr/servers/defaultServer/jvm_yjp.options", "WebSphereLiberty"});
    // WildFly's session name is the server group's name from domain.xml, main-server-group.
    cases.put(new WildFlySetup(), new String[]{write("wildfly/domain/configuration/domain.xml",
      "<domain><server-groups><server-group name=\"main-server-group\"><jvm name=\"default\"><heap size=\"64m\"/></jvm>" +
      "</server-group></server-groups></domain>").getPath(),
      "wildfly/domain/configuration/domain_yjp.xml", "main-server-group"});

    // The LinkedHashMap keeps insertion order, so the servers run in the order listed.
    for (Map.Entry<ServerIntegration, String[]> e : cases.entrySet()) {
      ServerIntegration integration = e.getKey();
      // the options the wizard's steps leave: profiler options, then port and listen
      integration.setAgentOptions(new AgentOptions("disablestacktelemetry,exceptions=disable,delay=10000"));
      integration.agentOptions.addOption("port=12345");
      String message = IntegrationWizard.generateStartupScript(integration, new File(e.getValue()[0]));
      // The output path is read relative to home, while the message check compares only the file
      // name.
      String written = read(e.getValue()[1]);
      String name = integration.getName();
      assertTrue(written.contains("-agentpath:"), name + ": " + written);
      assertTrue(written.contains("delay=10000"), name + ": " + written);
      assertTrue(written.contains("port=12345"), name + ": " + written);
      assertTrue(written.contains("sessionname=" + e.getValue()[2]), name + ": " + written);
      assertTrue(message.contains(new File(e.getValue()[1]).getName()), name + ": " + message);
    }
    // the old options are kept next to the agent
    assertTrue(read("resin/conf/resin_yjp.xml").contains("-Xmx1g"));
    assertTrue(read("wlp/usr/servers/defaultServer/jvm_yjp.options").startsWith("-Xmx1g"));
    // WebSphere appends the agent to genericJvmArguments after the existing -Xmx2g, with one space
    // between.
    assertTrue(read("was/profiles/AppSrv01/config/cells/c1/nodes/n1/servers/server1/server_yjp.xml").contains("-Xmx2g -agentpath:"));
    // the agent goes before GlassFish's first live jvm-options, not into the commented-out one
    String glassFish = read("glassfish/domains/domain1/config/domain_yjp.xml");
    // Comparing the first <profiler with the first --> places the insertion past the comment's
    // end.
    assertTrue(glassFish.indexOf("<profiler") > glassFish.indexOf("-->"), glassFish);
    // Tomcat: the variable is set right before the launch line, below the shebang
    String tomcat = read("tomcat/bin/startup_with_yjp.sh");
    assertTrue(tomcat.startsWith("#!/bin/sh\n# Generated with"), tomcat);
    // The assignment ends by appending the old $JAVA_OPTS, is exported, and sits directly above
    // the unchanged exec line.
    assertTrue(tomcat.contains("$JAVA_OPTS\"\nexport JAVA_OPTS\nexec \"$PRGDIR\""), tomcat);
  }

  @Test
  void aScriptWithoutLaunchLineIsRefusedAndLeavesNoFile() throws IOException {
    File script = write("tomcat/bin/startup.sh", "#!/bin/sh\necho hello\n");
    // The script has a shebang and an echo but no exec line to attach to, so generation fails with
    // ProfilerException.
    ProfilerException e = assertThrows(ProfilerException.class, () -> IntegrationWizard.generateStartupScript(new TomcatStartupScript(), script));
    assertTrue(e.getMessage().startsWith("Cannot create Tomcat startup script"), e.getMessage());
    // A refused script leaves no partial _with_yjp.sh behind.
    assertFalse(home.resolve("tomcat/bin/startup_with_yjp.sh").toFile().exists());
  }

  @Test
  void portSpecs() {
    // One port or an ascending range is accepted; a reversed range, port 0 and a second dash are
    // refused.
    assertTrue(IntegrationWizard.isValidPortSpec("12345"));
    assertTrue(IntegrationWizard.isValidPortSpec("12345-12399"));
    assertFalse(IntegrationWizard.isValidPortSpec("12399-12345"));
    assertFalse(IntegrationWizard.isValidPortSpec("0"));
    assertFalse(IntegrationWizard.isValidPortSpec("1-2-3"));
  }

  @Test
  void portSpecWithTrailingDash() {
    // An open-ended range is refused as well.
    assertFalse(IntegrationWizard.isValidPortSpec("12345-"));
  }
}
