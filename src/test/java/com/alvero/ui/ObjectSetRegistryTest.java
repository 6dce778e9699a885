package com.alvero.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alvero.app.Notifier;
import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.i.b.query.XmlQuery;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The predefined object sets: the bundled ones until the user changes them, then the user's.
 */
class ObjectSetRegistryTest {
  @TempDir
  Path dir;

  @Test
  void changedSetsAreSavedAndReadBack() {
    ObjectSetRegistry sets = new ObjectSetRegistry(new ConfigStore(dir.toFile()), new SaveScheduler(), new Notifier());
    List<XmlQuery> changed = new ArrayList<>();
    for (XmlQuery set : sets.getSets()) {
      XmlQuery copy = new XmlQuery(set);
      copy.setEnabled(!set.getName().equals("Threads"));
      changed.add(copy);
    }
    changed.add(new XmlQuery("Mine", "<objects class=\"com.example.Mine\"/>", true));
    sets.setSets(changed);
    sets.save();

    ObjectSetRegistry read = new ObjectSetRegistry(new ConfigStore(dir.toFile()), new SaveScheduler(), new Notifier());
    assertEquals(changed.size(), read.getSets().size());
    assertFalse(read.findSet("Threads").isEnabled());
    assertEquals("<objects class=\"com.example.Mine\"/>", read.findSet("Mine").getText());
  }
}
