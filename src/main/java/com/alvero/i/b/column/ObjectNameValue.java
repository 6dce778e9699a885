/*
 * Names an object by the first of its m_Name and _name string fields that the class has, through
 * an unlabelled StringValue reader. render writes the found name in quotes, then appends the
 * allocator thread's details when the snapshot records one.
 */
package com.alvero.i.b.column;

import com.alvero.snapshot2.ProfiledThread;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.TextOutput;
import com.alvero.ui.ThreadFormatter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ObjectNameValue extends AbstractNamedValue {
  @NotNull
  private final StringValue nameReader;

  public ObjectNameValue(@NotNull ClassInfo classInfo) {
    super(classInfo);
    nameReader = new StringValue(null, classInfo, new String[]{"m_Name", "_name"});
  }

  @Override
  @Nullable
  protected String readName(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      return nameReader.readString(snapshot, objectId);
    }
  }

  @Override
  public void render(@NotNull TextOutput out, @NotNull HeapSnapshot snapshot, int objectId) {
    if(out == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else if(snapshot == null) { throw new IllegalArgumentException("Parameter 2 must not be null"); } else {
      // Because findName prefers the allocator thread's name, a thread-allocated object shows the
      // thread's name here and that thread's details after it.
      String name = this.findName(snapshot, objectId);
      if(name != null) {
        out.appendText(" \"");
        out.appendText(name);
        out.appendText("\"");
      }

      ProfiledThread thread = snapshot.getAllocatorThread(objectId);
      if(thread != null) {
        ThreadFormatter.appendDetails(thread, out);
      }

    }
  }
}
