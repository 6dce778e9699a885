package com.alvero.statistics;

import com.alvero.agent.Version;
import com.alvero.component.ConfigStore;
import com.alvero.component.DisposableRegistry;
import com.alvero.component.SaveScheduler;
import com.alvero.settings.BooleanSetting;
import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.UpdateSiteProcess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Counters are kept across runs in the statistics file and, once the user agreed to send them,
 * posted to the site.
 */
class UsageStatisticsTest {
  @TempDir
  Path dir;

  @Test
  void countersAreSavedAndSentOnlyWhenSendingIsOn() throws Exception {
    File site = dir.resolve("site").toFile();
    File posted = new File(site, "m/uistat.posted");
    SaveScheduler saves = new SaveScheduler();
    SettingsRegistry settings = new SettingsRegistry(new ConfigStore(dir.resolve("config").toFile()), saves);
    try (UpdateSiteProcess ignored = new UpdateSiteProcess(site)) {
      DisposableRegistry disposables = new DisposableRegistry();
      UsageStatistics stats = new HeadlessUsageStatistics(dir.toFile(), saves, disposables, settings);
      stats.incrementCounter("ide", "IntelliJ IDEA");
      stats.incrementCounter("ide", "IntelliJ IDEA");
      stats.recordMaxValue("buildCount", "repo", 7);
      stats.recordMaxValue("buildCount", "repo", 3);
      Thread.sleep(500);
      assertFalse(posted.exists(), "sent without consent");

      stats.setEnabled(true);
      for (int i = 0; i < 100 && !posted.exists(); i++) Thread.sleep(50);
      JsonObject sent = JsonParser.parseString(Files.readString(posted.toPath()).trim()).getAsJsonObject();
      assertEquals(2, sent.getAsJsonObject("counters").getAsJsonObject("ide").get("IntelliJ IDEA").getAsInt());
      assertEquals(7, sent.getAsJsonObject("counters").getAsJsonObject("buildCount").get("repo").getAsInt());
      assertTrue(new BooleanSetting(settings, "send-statistics", false).getValue());

      saves.saveAll();
      disposables.dispose();

      // the next run goes on counting from the saved file
      DisposableRegistry nextDisposables = new DisposableRegistry();
      UsageStatistics next = new HeadlessUsageStatistics(dir.toFile(), saves, nextDisposables, settings);
      next.incrementCounter("ide", "IntelliJ IDEA");
      next.save();
      nextDisposables.dispose();
    }
    String saved = Files.readString(dir.resolve("statistics-" + Version.CURRENT.getMajorMinor() + ".json"));
    assertEquals(3, JsonParser.parseString(saved).getAsJsonObject().getAsJsonObject("counters").getAsJsonObject("ide").get("IntelliJ IDEA").getAsInt());
  }
}
