package com.alvero.ak.actions2;

import com.alvero.actions.OpenSnapshotAction;
import com.alvero.actions.SnapshotCaptureMode;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;
import com.alvero.api.ControllerUtil;
import com.alvero.component.SessionComponent;
import com.alvero.controller.ProfilerController;
import com.alvero.obfuscator.ObfuscationMapping;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.HyperlinkHandler;
import com.alvero.ui.ProgressTask;
import com.alvero.util.FileUtils;
import com.alvero.util.Holder;
import com.alvero.util.MessageDialogs;
import com.alvero.util.UnexpectedTypeException;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public final class SnapshotOpener
{
    /**
     * The same object is stored as both key and value on every notification this class shows.
     */
    @NotNull
    private static final Object LOCK = new Object();

    public static void saveAndOpen(@NotNull SessionComponent session, @NotNull File file, @NotNull ObfuscationMapping map)
    {
        // Recording and mapping happen before the open decision, so both are in place whether or
        // not the snapshot is opened.
        session.getSnapshotCatalog().record(file);
        ObfuscationMapping.instances.put(FileUtils.getPath(file), map);

        SnapshotCaptureMode mode = session.getUiState().getCaptureMode();
        if ( mode == SnapshotCaptureMode.ASK_TO_OPEN_SNAPSHOT ) {
            askToOpen(file, session);
        }
        else if ( mode == SnapshotCaptureMode.OPEN_SNAPSHOT ) {
            openSnapshot(session, file);
        }
        else {
            // A capture mode other than the two handled ones raises an exception instead of being
            // ignored.
            throw new IllegalStateException("Unexpected option: " + mode);
        }
    }

    private static void askToOpen(@NotNull File file, @NotNull SessionComponent session)
    {
        // Option 0 is Open. Any other response leaves the snapshot unopened.
        int response = MessageDialogs.showOption(
            "Snapshot was saved to " + FileUtils.getPath(file) + ".\n" + "Do you want to open it?", "Sample Profiler 2021.6-b257", new String[] { "Open", "Don't Open" }, 0);

        if ( response == 0 ) {
            openSnapshot(session, file);
        }
    }

    private static void openSnapshot(@NotNull SessionComponent session, @NotNull File file)
    {
        OpenSnapshotAction.openSnapshot(session, file);
    }

    static void showCapturedSnapshot(@NotNull SessionComponent session, @NotNull String snapshotId, @NotNull SnapshotDatabase db)
    {
        NotificationManager manager = session.getNotificationManager();
        NotificationModel note = new NotificationModel(Severity.INFO);
        note.putData(LOCK, LOCK);

        // This controller decides local versus remote handling, and the transfer link uses it
        // later.
        ProfilerController controller = db.getControllerOrFail();

        // For a local controller the snapshot id is used directly as a file path. The file is
        // recorded and mapped right away and can be opened without a transfer.
        if ( ControllerUtil.isLocal(controller) ) {
            File file = new File(snapshotId);
            session.getSnapshotCatalog().record(file);
            ObfuscationMapping.instances.put(FileUtils.getPath(file), db.getNameResolver());
            note.setMessage("Snapshot <code>" + snapshotId + "</code>\n" +
                "<b>was captured automatically on event</b>. " +
                "<a href='action://open'>Open the captured snapshot</a>.");
        }
        else {
            note.setMessage("Snapshot <code>" + snapshotId + "</code>\n" +
                "was captured automatically on event in file system of host " +
                "<code>" + controller.getDisplayNameShort() + "</code>." +
                "\n\n" +
                "<a href='action://transfer'>Transfer the snapshot</a> to local machine using <b>uncompressed</b> stream.\n" +
                "This option is recommended for high-speed networks.\n" +
                "\n" +
                "<a href='action://transfer_compressed'>Transfer <b>compressed</b> snapshot</a> to local machine. Use if network bandwidth is limited\n" +
                "and remote machine has enough CPU power."
            );
        }

        note.addLinkListener(new HyperlinkHandler() {
            @Override
            public void onActionLink(@NotNull String data)
            {
                // The notification is dismissed first for every link, before the action runs or an
                // unknown link throws.
                manager.dismiss(note);
                if ( "open".equals(data) ) {
                    openSnapshot(session, new File(snapshotId));
                }
                else if ( "transfer".equals(data) || "transfer_compressed".equals(data) ) {
                    Holder holder = new Holder<>();
                    // The compressed flag is true only for the transfer_compressed link. The
                    // transferred file comes back through the holder.
                    new ProgressTask("Transferring Snapshot...", 1, m -> holder.set(CapturePanel.transferSnapshot(controller, snapshotId, "transfer_compressed".equals(data))));
                    File file = (File) holder.get();
                    // The local transferred file, not the remote id, is recorded and mapped. The
                    // user is asked before opening whatever the capture mode is.
                    session.getSnapshotCatalog().record(file);
                    ObfuscationMapping.instances.put(FileUtils.getPath(file), db.getNameResolver());
                    askToOpen(file, session);
                }
                else {
                    // Only the three hrefs written into the messages above are expected.
                    throw new UnexpectedTypeException(data);
                }
            }
        });

        manager.show(note);
    }
}
