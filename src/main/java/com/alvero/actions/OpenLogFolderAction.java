/*
 * Resolves the parent directory of the log file on each run and hands it to FileOpener.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.ui.FileOpener;
import com.alvero.util.Logger2.DefaultLogSink;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the folder of the UI log in the file manager.
 */
public final class OpenLogFolderAction extends ToolbarAction {
    public OpenLogFolderAction(@NotNull NotificationManager notifications) {
        setText2("(Internal) Open Log Folder");
    }

    @Override
    public void perform(@NotNull DataContext context) {
        // Making the path absolute first matters: for a bare relative name such as "ui.log",
        // getParentFile alone would return null.
        FileOpener.open(DefaultLogSink.LOG_FILE.getAbsoluteFile().getParentFile());
    }
}
