/*
 * Writes a text dump of every method record in the context's database, including each record's
 * flags, to a temporary file and opens it. Each record line gives the id, class, name, signature
 * and formatted flags. When the method cache holds an entry with a different name or class, a
 * second line with the cached values follows.
 */
package com.alvero.actions;

import com.alvero.snapshot2.ClassStats;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.FileOpener;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.util.FileUtils;
import com.alvero.util.MessageDialogs;
import com.alvero.util.RecordEntry;
import com.alvero.util.WrappedException;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class ShowMethodFlagsAction extends ToolbarAction {
    @NotNull
    public static final String NAME = "Show Method Flags";

    public ShowMethodFlagsAction() {
        setText2(NAME);
        setAcceleratorText("control F12");
    }

    @Override
    public void perform(@NotNull DataContext context) {
        // Without a database in the context, an info message is shown and nothing is written.
        SnapshotDatabase db = DataAccessors.findRecord(context);
        if (db == null) {
            MessageDialogs.showInfo("Show Method Flags: no database in context");
            return;
        }

        MethodInfo[] methodCache = db.getMethodCacheArray();
        StringBuilder sb = new StringBuilder();

        for (RecordEntry entry : db.methods) {
            int methodID = entry.getId();

            // Each record's value is read as ClassStats: instances, depth and shallowSize hold the
            // string ids of the name, class and signature, and classWeight is the value passed to
            // the flags formatter.
            ClassStats stats = (ClassStats) entry.getValue();

            String obsName = db.getString(stats.instances);
            String obsClass = db.getString(stats.depth);
            String obsSignature = db.getString(stats.shallowSize);

            // Fields are separated by single spaces in the order id, class, name, signature,
            // flags, with one line per record.
            sb.append(methodID).append(' ').append(obsClass).append(' ').append(obsName).append(' ').append(obsSignature);
            sb.append(' ').append(MethodInfo.ALL_FLAGS.format(stats.classWeight));
            sb.append('\n');

            // The method cache is indexed by the record id, and a null slot leaves nothing to
            // compare, so no second line is written.
            MethodInfo methodInfo = methodCache[methodID];

            if (methodInfo != null) {
                String realName = methodInfo.getName();
                String realClass = methodInfo.getClassRef().getFullName();

                // only report methods whose real name or class differs from the recorded one
                if (!realName.equals(obsName) || !realClass.equals(obsClass)) {
                    // The second line starts with a space and gives the cached class, the name and
                    // the raw descriptor.
                    sb.append(" deobfuscated: ").append(realClass).append(' ').append(realName).append(' ').append(methodInfo.getSignatureRef().getRawDescriptor()).append('\n');
                }
            }
        }

        try {
            // The output goes to a temporary file with a "method_mask_" prefix, and an IOException
            // is rethrown wrapped in WrappedException.
            File file = FileUtils.createTempFile("method_mask_", ".txt");
            FileUtils.writeText(file, sb.toString());
            FileOpener.open(file);
        } catch (IOException ex) {
            throw new WrappedException(ex);
        }
    }
}
