/*
 * Holds a class index and an object index together with mutable value, depth and flag fields. It
 * answers whether the object's frame chain passes through an OutOfMemoryError constructor,
 * computing the answer on the first isOutOfMemory call and caching it.
 */
package com.alvero.snapshot2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OutOfMemoryCheck {
    private final int classIndex;
    private final int objectIndex;

    private long value;
    private int depth;
    private boolean flag;
    @Nullable
    private Boolean cachedResult;

    public OutOfMemoryCheck(int classIndex, int objectIndex) {
        this.classIndex = classIndex;
        this.objectIndex = objectIndex;
        // Value and depth start at -1, and flag at false, until the setters are called.
        value = -1L;
        depth = -1;
        flag = false;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public int getClassIndex() {
        return classIndex;
    }

    public int getObjectIndex() {
        return objectIndex;
    }

    public long getValue() {
        return value;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public boolean isFlag() {
        return flag;
    }

    public boolean isOutOfMemory(@NotNull SnapshotDatabase db) {
        if (cachedResult != null)
            return cachedResult;
        // The cached answer is reused on later calls even if a different database is passed.
        return cachedResult = checkOutOfMemory(db, this.getObjectIndex());
    }

    // walks the frame chain looking for an OutOfMemoryError constructor
    private boolean checkOutOfMemory(@NotNull SnapshotDatabase db, int frameIdx) {
        // The object index serves as the starting frame, and the walk stops at any index of 0 or
        // below, so an object index of 0 gives false.
        for (int fi = frameIdx; fi > 0; fi = db.getFrameParent(fi)) {
            MethodInfo m = db.getMethodChecked(fi);
            if ("<init>".equals(m.getName()) && "java.lang.OutOfMemoryError".equals(m.getClassRef().getFullName())) {
                return true;
            }
        }
        return false;
    }
}
