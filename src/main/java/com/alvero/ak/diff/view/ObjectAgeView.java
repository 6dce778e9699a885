/*
 * Lists recorded objects grouped into age buckets, using the shared ObjectListPanel table with its
 * first column sorted ascending. The view reads a row's bucket from its snapshot through
 * getObjectAt, while the retained-size calculator it creates reads buckets from memory through its
 * own getAgeBucket. Buckets have no children, so the list is flat. Both the short label and the
 * tooltip come from the bucket's describe text, no extra columns are added, and rows carry no
 * note.
 */
package com.alvero.ak.diff.view;

import com.alvero.ak.dominator.RetainedNode;
import com.alvero.ak.dominator.RetainedSizeCalculator;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.table.SortOrder;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.AgeRange;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.TopicEntry;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ObjectAgeView extends ObjectListPanel {
  public static final String TITLE = "Object Age";
  public static final boolean ENABLED = false;

  public ObjectAgeView(@NotNull SessionComponent session, @NotNull HeapSnapshot heap, @NotNull ObjectNode selection) {
    super(session, TITLE, heap, selection, "ages", new ReportName("Recorded objects by age"));
    table.setColumnSort(0, SortOrder.ASC);
  }

  @Override
  public RetainedSizeCalculator<AgeRange> createCalculator(ObjectNode snapshot) {
    return new RetainedSizeCalculator(snapshot) {
      @NotNull
      protected AgeRange getAgeBucket(int index) {
        AgeRange bucket = memory.getAgeBucket(index);
        if (bucket == null) {
          throw new IllegalStateException("Method must not return null");
        }
        return bucket;
      }

      @NotNull
      @Override
      protected RetainedNode[] children(@NotNull RetainedNode parent, @NotNull ObjectNode snapshot) {
        if (parent == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (snapshot == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        RetainedNode[] retainedNodes = childrenOf((AgeRange) parent, snapshot);
        if (retainedNodes == null) {
          throw new IllegalStateException("Method must not return null");
        }
        return retainedNodes;
      }

      @NotNull
      @Override
      protected RetainedNode nodeAt(int index) {
        // This resolves to the calculator's own getAgeBucket, which reads buckets from memory
        // rather than from the view's snapshot.
        RetainedNode objectAt = getAgeBucket(index);
        if (objectAt == null) {
          throw new IllegalStateException("Method must not return null");
        }
        return objectAt;
      }

      @NotNull
      protected AgeRange[] childrenOf(@NotNull AgeRange current, @NotNull ObjectNode snapshot) {
        if (current == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (snapshot == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        AgeRange[] empty = AgeRange.EMPTY;
        if (empty == null) {
          throw new IllegalStateException("Method must not return null");
        }
        return empty;
      }
    };
  }

  @Override
  protected boolean isExactCalculationAllowed() {
    return true;
  }

  @NotNull
  protected AgeRange getAgeBucket(int index) {
    // Reads from the view's snapshot, unlike the calculator's getAgeBucket of the same name, which
    // reads from memory.
    AgeRange bucket = snapshot.getAgeBucket(index);
    if (bucket == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return bucket;
  }

  @NotNull
  @Override
  public String getShortDescription(RetainedNode node) {
    return getLabel((AgeRange) node);
  }

  @NotNull
  public String getLabel(AgeRange range) {
    String describe = range.describe();
    if (describe == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return describe;
  }

  @NotNull
  @Override
  public String getDescription(RetainedNode node) {
    return getTooltip((AgeRange) node);
  }

  @NotNull
  public String getTooltip(AgeRange range) {
    // The tooltip is the same describe text as the short label.
    String label = getLabel(range);
    if (label == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return label;
  }

  @Override
  public void addColumns(@NotNull ColumnModel model) {
    if (model == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
  }

  @Override
  protected List<? extends TopicEntry> getDetailItems() {
    return List.of(new TopicEntry(HelpTopics.AgentTopics.AGES, "Ages: how long recorded objects exist"));
  }

  protected String getDetail(AgeRange ageRange) {
    // Returns null for every bucket, so getNote gives no note for any row.
    return null;
  }

  @Override
  protected String getNote(RetainedNode range) {
    return getDetail((AgeRange) range);
  }

  @Override
  @NotNull
  protected RetainedNode getObjectAt(int row) {
    // A row index maps directly to the bucket at the same index in the snapshot.
    RetainedNode bucket = getAgeBucket(row);
    if (bucket == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return bucket;
  }
}
