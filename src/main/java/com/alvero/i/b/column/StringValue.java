/*
 * Reads a String-typed instance field of a heap object and renders it in quotes, optionally after
 * a label. The constructor records the index of the first candidate field the class has, or -1
 * when none match, and readString follows that reference into the snapshot. readValue returns the
 * same string, so TypedValue's getText and sort key use it too.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextOutput;
import com.alvero.ui.TextStyles;
import com.alvero.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringValue extends TypedValue {
  @Nullable
  private final String labelName;
  /**
   * Stays -1 when the class has none of the candidate fields, and then every read returns null.
   */
  private int nameIndex;

  /**
   * The field name doubles as the label shown before the value.
   */
  public StringValue(@NotNull ClassInfo classInfo, @NotNull String fieldName) {
    this(fieldName, classInfo, new String[]{fieldName});
  }

  public StringValue(@Nullable String label, @NotNull ClassInfo classInfo, @NotNull String... fieldNames) {
    super(classInfo);
    this.nameIndex = -1;
    this.labelName = label;
    String[] candidates = fieldNames;
    int count = fieldNames.length;

    // the first of the given fields that the class has is used
    for(int k = 0; k < count; ++k) {
      String fieldName = candidates[k];
      int index = classInfo.indexOfInstanceField(fieldName);
      if(index >= 0) {
        this.nameIndex = index;
        break;
      }
    }

  }

  @Override
  public void render(@NotNull TextOutput out, @NotNull HeapSnapshot snapshot, int objectId) {
    if(out == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else if(snapshot == null) { throw new IllegalArgumentException("Parameter 2 must not be null"); } else {
      String value = this.readString(snapshot, objectId);
      if(value != null) {
        // A null or empty label adds no label and no gap, leaving just the prefix and the quoted
        // value.
        if(!StringUtils.isEmpty(this.labelName)) {
          out.appendGap(Spacing.GAP_SMALL);
          out.append(this.labelName, TextStyles.EMPHASIS);
        }

        this.renderPrefix(out);
        out.appendText("\"");
        out.appendText(value);
        out.appendText("\"");
      }
    }
  }

  @Nullable
  public String readString(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else if(this.nameIndex == -1) {
      return null;
    } else {
      int stringRef = snapshot.referenceAt(objectId, 1 + this.nameIndex);
      // A zero reference means the field holds null.
      if(stringRef == 0) {
        return null;
      } else {
        String value = snapshot.readString(stringRef, false);
        // Empty strings are reported as null, so render prints nothing for them and getText yields
        // an empty string.
        return StringUtils.isEmpty(value)?null:value;
      }
    }
  }

  @Override
  @Nullable
  public Object readValue(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      return this.readString(snapshot, objectId);
    }
  }
}
