/*
 * Shows the normalised "m_originalLocation" string of an object. The same text serves as sort key
 * and as plain text, and render wraps it in double quotes after a small gap.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.TextUtils;
import com.alvero.heap.convert.SnapshotUtils;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextOutput;
import com.alvero.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class QuotedTextAttribute extends BaseAttribute
{
  public QuotedTextAttribute(@NotNull ClassInfo classInfo)
  {
    super(classInfo);
  }

  @Override
  public void render(@NotNull TextOutput out, @NotNull HeapSnapshot snapshot, int instanceId)
  {
    out.appendGap(Spacing.GAP_SMALL);
    // Quotes are added only when rendering, so getText and getSortKey return the unquoted text.
    out.appendText("\"");
    out.appendText(getText(snapshot, instanceId));
    out.appendText("\"");
  }

  @Override
  @NotNull
  public Comparable<String> getSortKey(@NotNull HeapSnapshot snapshot, int objectId)
  {
    return getText(snapshot, objectId);
  }

  @Override
  @NotNull
  public String getText(@NotNull HeapSnapshot snapshot, int instanceId)
  {
    // nullToEmpty turns an unreadable field into "", which renders as a pair of empty quotes and
    // sorts first.
    String str = StringUtils.nullToEmpty(SnapshotUtils.readStringField(snapshot, instanceId, "m_originalLocation", "", true));

    // Normalized here, so render, getSortKey and getText all see the same text.
    str = TextUtils.normalize(str);
    return str;
  }
}
