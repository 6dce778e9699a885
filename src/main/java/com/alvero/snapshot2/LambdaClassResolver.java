/*
 * Maps lambda class names to an integer index derived from call stacks in the snapshot's class
 * loading events. The first getIndex call scans that table once. Later calls only look up the map
 * and fall back to 0 for names that were not recorded.
 */
package com.alvero.snapshot2;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LambdaClassResolver {

    /** @param name class name to inspect
     * @return position of the "$$Lambda$" marker in the name, or -1 if there is none */
    public static int lambdaMarkerIndex(@NotNull String name) {
        return name.lastIndexOf("$$Lambda$");
    }

    @NotNull
    public static String stripLambdaSuffix(@NotNull String name) {
        int i = lambdaMarkerIndex(name);
        // The test is i > 0, so a name with no marker, or one starting with the marker, comes back
        // unchanged; for example, a.B$$Lambda$7 becomes a.B.
        if (i > 0) {
            return name.substring(0, i);
        }
        return name;
    }

    public int getIndex(@NotNull String className) {
        // The class loading events are scanned once, on the first lookup.
        if (!collected) {
            // The flag is set before scanning, so a missing table or an empty scan is not retried
            // on later lookups.
            collected = true;
            sourceTable = myDb.findTable("Class Loading");
            if (sourceTable != null) collectLambdaClasses(sourceTable);
        }
        Integer index = classIndexByName.get(className);
        return index != null ? index : defaultIndex(className);
    }

    public LambdaClassResolver(@NotNull SnapshotDatabase myDb) {
       this.myDb = myDb;
    }

    private void collectLambdaClasses(@NotNull EventTable et) {
        final Column classNameField = et.getColumn("Class");
        final Column loadStatus = et.getColumn("Loaded or Unloaded");
        // Scans only when both columns exist with the expected kind codes, which the casts below
        // rely on.
        if (classNameField == null || classNameField.getKind() != 4
                || loadStatus == null || loadStatus.getKind() != 2) return;

        final IndexCursor iter = this.myDb.getRowIterator(et);
        while (iter.hasNext()) {
            int rowIdx = iter.next();
            String name = ((StackTraceColumn) classNameField).getStringValue(rowIdx);
            // Only rows whose status is exactly loaded count, and the first matching row for a
            // name wins.
            if (this.classIndexByName.containsKey(name) || !"loaded".equals(((StringColumn) loadStatus)
                    .getStringValue(rowIdx))) {
                continue;
            }
            int class_name_index = lambdaMarkerIndex(name);
            if (class_name_index <= 0) continue;
            int codePointId = et.getFrameValue(rowIdx);
            if (!CallFrame.isNonRoot(codePointId)) continue;
            String className = name.substring(0, class_name_index);

            // Walks from the loading frame toward the root until a frame's method belongs to the
            // class named before the marker. level starts at 0 and afterwards holds the line count
            // of the last frame checked. If no frame matches, no entry is stored and getIndex
            // returns 0.
            for (int level = 0; CallFrame.isNonRoot(codePointId); codePointId = myDb.getFrameParent(codePointId)) {
                if (myDb.getMethodChecked(codePointId).getClassRef().getFullName().equals(className)) {
                    this.classIndexByName.put(name, level);
                    break;
                }
                level = myDb.getCodePointLineCount(codePointId);
            }
        }
    }

    private static Integer defaultIndex(String name){
        return 0;
    }

    private final HashMap<String, Integer> classIndexByName = new HashMap<>();
    @NotNull private final SnapshotDatabase myDb;
    @Nullable private EventTable sourceTable;
    private boolean collected;

}
