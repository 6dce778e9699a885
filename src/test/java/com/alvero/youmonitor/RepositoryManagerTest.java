/*
 * Checks that RepositoryManager saves its repository list to repositories.json in the temporary
 * directory, and that a new manager over the same directory reads it back. newManager builds a
 * manager from fresh profile, icon and scheduler objects. repositoryDir writes a RepositoryInfo
 * into a directory named after the guid, and mirror wraps such a directory around a server source.
 * Every check after a save reads through a new manager, so it sees what was written to disk, not
 * one instance's memory.
 */
package com.alvero.youmonitor;

import com.alvero.app.Notifier;
import com.alvero.component.DisposableRegistry;
import com.alvero.component.SaveScheduler;
import com.alvero.ui.Icons;
import com.alvero.ui.icons.IconLoader;
import com.alvero.util.FileUtils;
import com.alvero.youmonitor.events.IconSet;
import com.alvero.youmonitor.profiles.ProfileDb;
import com.alvero.youmonitor.repository.source.ApiSource;
import com.alvero.youmonitor.repository.source.BasicAuth;
import com.alvero.youmonitor.repository.source.FileSource;
import com.alvero.youmonitor.repository.source.LegacyApiSource;
import com.alvero.youmonitor.repository.source.PathSource;
import com.alvero.youmonitor.repository.source.ServerConfigSource;
import com.alvero.youmonitor.repository.source.ServerSource;
import com.alvero.youmonitor.repository.source.UrlSource;
import com.alvero.youmonitor.server.RepositoryMetaStore;
import com.alvero.youmonitor.server.protocol.RepositoryInfo;
import com.alvero.util.ServerInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class RepositoryManagerTest {
  @TempDir
  File tmp;

  @NotNull
  private RepositoryManager newManager() {
    IconLoader loader = new IconLoader(new Notifier());
    return new RepositoryManager(new ProfileDb(tmp, new SaveScheduler()), new IconSet(loader, new Icons(loader)), tmp,
                                 new SaveScheduler(), new DisposableRegistry());
  }

  @NotNull
  private File repositoryDir(@NotNull String guid) {
    return repositoryDir(guid, "name of " + guid);
  }

  @NotNull
  private File repositoryDir(@NotNull String guid, @NotNull String name) {
    File dir = new File(tmp, guid);
    RepositoryMetaStore.writeRepositoryInfo(dir, new RepositoryInfo(guid, name));
    return dir;
  }

  @NotNull
  private ServerConfigSource mirror(@NotNull String guid, @NotNull UrlSource server) {
    return new ServerConfigSource(repositoryDir(guid), new RepositoryInfo(guid, "name of " + guid), server);
  }

  @Test
  void repositoriesOfEachKindAreSavedAndReadBack() throws Exception {
    RepositoryManager manager = newManager();
    FileSource local = new FileSource(repositoryDir("local"), new RepositoryInfo("local", "name of local"));
    // local is promoted here and again after the three mirrors. The read-back then has four
    // entries with local first: promoting it again moves it instead of adding it twice.
    manager.promoteRepository(local);
    manager.promoteRepository(mirror("jenkins", new LegacyApiSource("http://127.0.0.1:8080/jenkins", new BasicAuth("user", "secret".getBytes(StandardCharsets.UTF_8)))));
    manager.promoteRepository(mirror("teamcity", new ServerSource(ServerInfo.parse("http://127.0.0.1:8111/tc"), null)));
    manager.promoteRepository(mirror("bamboo", new ApiSource("http://127.0.0.1:8085", null)));
    manager.promoteRepository(local);
    manager.save();

    String json = FileUtils.readText(new File(tmp, "repositories.json"));
    // Each kind of source must leave its own _type tag in the saved JSON.
    for (String type : new String[]{"local", "remote", "jenkins", "teamCity", "bamboo"}) {
      assertTrue(json.contains("\"_type\":\"" + type + "\""), type);
    }
    // The BasicAuth password must not appear as plain text in the file.
    assertFalse(json.contains("secret"), "the password is stored encoded");

    List<? extends PathSource> read = newManager().getRepositories();
    assertEquals(4, read.size());
    assertEquals(local, read.get(0), "a promoted repository comes first");
    assertEquals("name of local", read.get(0).getDisplayName());
    // The mirrors come back in reverse order of promotion: bamboo (promoted last) first, then
    // teamcity, then jenkins.
    assertEquals(List.of(ApiSource.class, ServerSource.class, LegacyApiSource.class),
                 read.subList(1, 4).stream().map(s -> ((ServerConfigSource) s).getServerConfig().getClass()).collect(Collectors.toList()));
    UrlSource jenkins = ((ServerConfigSource) read.get(3)).getServerConfig();
    assertEquals("http://127.0.0.1:8080/jenkins", jenkins.getUrl());
    // openUrl joins the base URL, "/youmonitor/api" and the given path.
    assertEquals("http://127.0.0.1:8080/jenkins/youmonitor/api/v1/info", jenkins.openUrl("/v1/info").getUrl().toUrlString());

    RepositoryManager manager2 = newManager();
    // The removed entry comes from another manager's read. The later count of 3 shows that
    // manager2 still recognizes it.
    manager2.removeRepository(read.get(1));
    manager2.save();
    assertEquals(3, newManager().getRepositories().size());
  }

  @Test
  void repositoryWhoseDirectoryIsGoneIsDropped() {
    RepositoryManager manager = newManager();
    // Both repositories are saved with empty names, so the display name must come from elsewhere.
    FileSource kept = new FileSource(repositoryDir("kept", ""), new RepositoryInfo("kept", ""));
    FileSource gone = new FileSource(repositoryDir("gone", ""), new RepositoryInfo("gone", ""));
    manager.promoteRepository(kept);
    manager.promoteRepository(gone);
    manager.save();
    // The directory is deleted only after saving, so the saved list still names it when the next
    // manager reads.
    FileUtils.delete(gone.getFile());

    assertEquals(List.of(kept), newManager().getRepositories());
    // With an empty name, the display name falls back to the directory's name.
    assertEquals("kept", newManager().getRepositories().get(0).getDisplayName(), "a repository without a name shows its directory");
  }
}
