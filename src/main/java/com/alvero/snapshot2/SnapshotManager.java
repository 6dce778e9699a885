package com.alvero.snapshot2;

import com.alvero.component.ConfigStore;
import com.alvero.component.Disposable;
import com.alvero.component.DisposableRegistry;
import com.alvero.component.SaveScheduler;
import com.alvero.component.Saveable;
import com.alvero.license.LicenseManager2;
import com.alvero.obfuscator.ObfuscationMapping;
import com.alvero.obfuscator.ObfuscatorType;
import com.alvero.heap.stats.TempFiles;
import com.alvero.ui.FilterManager;
import com.alvero.ui.ProgressMonitor;
import com.alvero.ui.UiCleanup;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;
import com.alvero.snapshot.SnapshotCatalog;
import com.alvero.util.Assertions;
import com.alvero.util.ElementIterator;
import com.alvero.util.FileUtils;
import com.alvero.util.MemoryUtils;
import com.alvero.util.ProfilerException;
import com.alvero.util.XmlUtils;
import com.alvero.util.concurrent.BackgroundTasks;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SnapshotManager implements Saveable, Disposable {
    @NotNull
    private final FilterManager snapshotRegistry;

    @NotNull
    private final SnapshotCatalog recentFiles;

    @NotNull
    private final LicenseManager2 settings;

    @NotNull
    private final NotificationManager dialogHost;

    @NotNull
    private final ConfigStore xmlStorage;

    @NotNull
    private final ArrayList<SnapshotDatabase> openSnapshots = new ArrayList<>();

    @NotNull
    private final ArrayList<RecentSnapshot> recentSnapshots = new ArrayList<>();

    @NotNull
    private final ArrayList<SnapshotListener> listeners = new ArrayList<>();

    public SnapshotManager(
            @NotNull FilterManager snapshotRegistry, @NotNull SnapshotCatalog recentFiles, @NotNull LicenseManager2 settings, @NotNull NotificationManager dialogHost, @NotNull ConfigStore xmlStorage, @NotNull SaveScheduler saveScheduler, @NotNull DisposableRegistry disposableRegistry
    ) {
        this.snapshotRegistry = snapshotRegistry;
        this.recentFiles = recentFiles;
        this.settings = settings;
        this.dialogHost = dialogHost;
        this.xmlStorage = xmlStorage;
        // Registers with the save scheduler and the disposal registry before the stored list is
        // read.
        saveScheduler.addSaveable(this);
        disposableRegistry.register(this);
        loadRecentSnapshots();
    }

    @NotNull
    private static String getStorageName() {
        return "snapshots2";
    }

    @NotNull
    private static String getStoragePath() {
        String s1 = "/" + getStorageName() + ".xml";
        if (s1 == null) {
            throw new IllegalStateException("Method must not return null");
        }

        return s1;
    }

    /**
     * No stored XML leaves the list empty. Entries whose path is no longer a regular file are
     * dropped. An exception while reading one entry skips only that entry.
     */
    private void loadRecentSnapshots() {
        String s1 = getStoragePath();

        Element r1 = xmlStorage.loadXml(s1);
        if (r1 == null) {
            return;
        }

        Element r2 = XmlUtils.findChild(r1, "recent-snapshots");
        if (r2 == null) {
            Assertions.unreachable();
        }

        for (Element r3 : new ElementIterator(r2)) {
            try {
                String s2 = r3.getAttribute("path");
                if (s2 == null) {
                    Assertions.unreachable();
                }
                File f1 = new File(s2);
                if (!f1.isFile()) {
                    continue;
                }

                ObfuscationMapping m1;
                Element r4 = XmlUtils.findChild(r3, "deobfuscator");
                if (r4 != null) {
                    ObfuscatorType t1 = ObfuscatorType.fromId(r4.getAttribute("type"));
                    File f2 = new File(r4.getAttribute("log-file-path"));
                     m1 = new ObfuscationMapping(t1, f2);
                } else {
                    m1 = ObfuscationMapping.createEmpty();
                }

                RecentSnapshot s3 = new RecentSnapshot(f1, m1);
                recentSnapshots.add(s3);
            } catch (Exception exception1) {
            }

        }
    }

    @Override
    public void save() {
        Element r1 = XmlUtils.createRootElement(getStorageName());
        Document d1 = r1.getOwnerDocument();

        Element r2 = d1.createElement("open-snapshots");
        r1.appendChild(r2);

        // Open snapshots are recorded first without reordering, so their current mappings reach
        // the recent list before it is written.
        for (SnapshotDatabase d2 : getOpenSnapshots()) {
            recordSnapshot(d2, false);
        }

        Element r3 = d1.createElement("recent-snapshots");
        for (RecentSnapshot s1 : getRecentSnapshots(true)) {
            Element r4 = d1.createElement("snapshot");
            r4.setAttribute("path", FileUtils.getPath(s1.file));

            // Only mappings whose type is not NONE are written, and such a mapping is expected to
            // have a log file.
            if (s1.deobfuscator.getType() != ObfuscatorType.NONE) {
                Element r5 = d1.createElement("deobfuscator");
                r5.setAttribute("type", s1.deobfuscator.getType().getId());
                File f1 = s1.deobfuscator.getFile();
                if (f1 == null) {
                    Assertions.unreachable();
                }

                r5.setAttribute("log-file-path", FileUtils.getPath(f1));
                r4.appendChild(r5);
            }

            r3.appendChild(r4);
        }

        r1.appendChild(r3);

        xmlStorage.saveXml(getStoragePath(), d1);
    }

    @Override
    public void dispose() {
        for (SnapshotDatabase s1 : getOpenSnapshots()) {
            s1.dispose();
        }
    }

    @NotNull
    public RecentSnapshot[] getRecentSnapshots(boolean closed) {
        ArrayList<RecentSnapshot> s1 = new ArrayList<>(recentSnapshots.size());

        for (int r1 = 0; r1 < recentSnapshots.size(); r1++) {
            RecentSnapshot s2 = recentSnapshots.get(r1);
            if (!s2.isValid()) {
                recentSnapshots.remove(r1);
                // Step back so the entry that shifted into this slot is still checked.
                r1--;
            } else if (!closed) {
                if (isOpen(s2.file)) {
                    continue;
                }
                s1.add(s2);
            } else {
                s1.add(s2);
            }
        }

        RecentSnapshot[] s3 = s1.toArray(new RecentSnapshot[0]);
        if (s3 == null) {
            throw new IllegalStateException("Method must not return null");
        }

        return s3;
    }

    /**
     * Every matching entry is replaced in place with the new path and keeps its mapping. Listeners
     * are notified even if nothing matched.
     */
    public void updateRecentPath(@NotNull File file, @NotNull File invalid) {
        for (int r1 = 0; r1 < recentSnapshots.size(); r1++) {
            RecentSnapshot s1 = recentSnapshots.get(r1);
            if (FileUtils.isSameFile(s1.file, file)) {
                recentSnapshots.set(r1, new RecentSnapshot(invalid, s1.deobfuscator));
            }
        }

        notifyChanged();
    }

    public void removeRecent(@NotNull List<? extends File> paths) {
        for (File f1 : paths) {
            // Walks backwards so a removal does not shift entries not yet checked. All duplicates
            // of a path are removed.
            for (int r1 = recentSnapshots.size() - 1; r1 >= 0; r1--) {
                RecentSnapshot s1 = recentSnapshots.get(r1);
                if (FileUtils.isSameFile(s1.file, f1)) {
                    recentSnapshots.remove(r1);
                }
            }

        }

        notifyChanged();
    }

    @Nullable
    public ObfuscationMapping getDeobfuscator(@NotNull File path) {
        for (RecentSnapshot s1 : recentSnapshots) {
            if (FileUtils.isSameFile(path, s1.file)) {
                return s1.deobfuscator;
            }
        }

        return ObfuscationMapping.instances.get(FileUtils.getPath(path));
    }

    public void setDeobfuscator(@NotNull File file, @NotNull ObfuscationMapping deobfuscator) {
        RecentSnapshot s1 = null;
        for (int r1 = recentSnapshots.size() - 1; r1 >= 0; r1--) {
            RecentSnapshot s2 = recentSnapshots.get(r1);
            if (!FileUtils.isSameFile(file, s2.file)) {
                continue;
            }

            s1 = s2;
            break;
        }

        if (s1 == null) {
            RecentSnapshot s3 = new RecentSnapshot(file, deobfuscator);
            recentSnapshots.add(s3);
        } else {
            // The existing mapping object is changed in place, so anything holding that object
            // sees the new source.
            s1.deobfuscator.setSource(deobfuscator.getType(), deobfuscator.getFile());
        }

        notifyChanged();
    }

    /**
     * Adds the file's directory to the catalog and updates or creates the recent entry. When
     * opening, the entry moves to the end of the list. Otherwise its position is kept.
     */
    private void recordSnapshot(@NotNull SnapshotDatabase snapshot, boolean isOpening) {
        File f1 = snapshot.getSnapshotFileOrFail();
        ObfuscationMapping d1 = snapshot.getNameResolver();

        recentFiles.addParentDirectory(f1);

        RecentSnapshot s1 = null;
        int r1 = recentSnapshots.size() - 1;
        while(r1 >= 0) {
            RecentSnapshot s2 = recentSnapshots.get(r1);
            if (!FileUtils.isSameFile(f1, s2.file)) {
                --r1;
                continue;
            }

            s1 = s2;
            if (isOpening) {
                recentSnapshots.remove(s2);
                recentSnapshots.add(s2);
            }
            break;
        }

        if (s1 == null) {
            RecentSnapshot s3 = new RecentSnapshot(f1, d1);
            recentSnapshots.add(s3);
        } else {
            s1.deobfuscator.setSource(d1.getType(), d1.getFile());
        }

        notifyChanged();
    }

    @NotNull
    public SnapshotDatabase[] getOpenSnapshots() {
        SnapshotDatabase[] s1;
        synchronized (openSnapshots) {
            s1 = openSnapshots.toArray(new SnapshotDatabase[0]);
        }

        if (s1 == null) {
            throw new IllegalStateException("Method must not return null");
        }

        return s1;
    }

    @Nullable
    public SnapshotDatabase findOpenSnapshot(@NotNull File snapshotFile) {
        synchronized (openSnapshots) {
            for (SnapshotDatabase s1 : openSnapshots) {
                if (FileUtils.isSameFile(snapshotFile, s1.getSnapshotFileOrFail())) {
                    return s1;
                }
            }

            return null;
        }
    }

    public boolean isOpen(@NotNull File file) {
        return findOpenSnapshot(file) != null;
    }

    public void openSnapshot(@NotNull File snapshotFile, @NotNull ReadOptions options, @Nullable Runnable runnable) {
        // Temp-file cleanup runs in the background and is not waited for.
        BackgroundTasks.execute(TempFiles::deleteOrphanedTempFiles);

        String s1 = FileUtils.getPath(snapshotFile);

        // Checks run in order: exists, readable, not a directory, not already open. Each failure
        // throws ProfilerException before anything is registered.
        if (!snapshotFile.exists()) {
            throw new ProfilerException("File " + s1 + " does not exist");
        }

        if (!snapshotFile.canRead()) {
            throw new ProfilerException("Cannot read file " + s1);
        }

        if (snapshotFile.isDirectory()) {
            throw new ProfilerException("File " + s1 + " is a directory");
        }

        if (isOpen(snapshotFile)) {
            throw new ProfilerException("Snapshot " + FileUtils.getPath(snapshotFile) + " is already open");
        }

        // If loading throws here, nothing has been added to the open list or the recent list.
        SnapshotDatabase d1 = new SnapshotDatabase(snapshotRegistry, snapshotFile, null, options, settings.isLicensed());
        
        ProgressMonitor.getInstance().reset();
        
        // Added before recordSnapshot and notifyOpened, so listeners already see it as open and
        // getRecentSnapshots(false) already leaves it out.
        synchronized (openSnapshots) {
            openSnapshots.add(d1);
        }

        recordSnapshot(d1, true);
        notifyOpened(d1);

        if (runnable != null) {
            // The callback runs later on the event thread, after this method has returned.
            EventQueue.invokeLater(runnable);
        }

        ArrayList<String> l1 = d1.getMessages();
        if (!l1.isEmpty()) {
            // Load warnings are shown later on the event thread, joined with blank HTML lines.
            EventQueue.invokeLater(() -> {
                NotificationModel n1 = new NotificationModel(Severity.WARNING);
                n1.setTitle("Snapshot Loaded with Warnings");
                n1.setMessage(String.join("<br><br>", l1));
                dialogHost.show(n1);
            });
        }
    }

    /**
     * Throws IllegalArgumentException if the snapshot is not open. Its mapping is recorded and
     * listeners are told before dispose, while the snapshot can still be read.
     */
    public void closeSnapshot(@NotNull SnapshotDatabase snapshot) {
        boolean r1;
        synchronized (openSnapshots) {
            r1 = openSnapshots.remove(snapshot);
        }

        if (!r1) {
            throw new IllegalArgumentException("snapshot is not opened: " + snapshot.getSnapshotFile());
        }

        recordSnapshot(snapshot, false);
        snapshotRegistry.invalidate(snapshot);
        notifyClosed(snapshot);
        snapshot.dispose();

        // UI cleanup runs only when the last open snapshot closes.
        if (openSnapshots.isEmpty()) {
            UiCleanup.clear();
        }

        scheduleGc();
    }

    /**
     * A one-shot Swing timer forces a GC about 1500 ms later on the event thread. Each call starts
     * its own timer.
     */
    public static void scheduleGc() {
        Timer t1 = new Timer(1500, e -> MemoryUtils.forceGc());
        t1.setRepeats(false);
        t1.start();
    }

    private void notifyOpened(@NotNull SnapshotDatabase snapshot) {
        // Iterating backwards lets a listener remove itself during the callback without another
        // listener being skipped. The last one added is notified first.
        for (int r1 = listeners.size() - 1; r1 >= 0; r1--) {
            listeners.get(r1).onOpened(snapshot);
        }
    }

    private void notifyClosed(@NotNull SnapshotDatabase snapshot) {
        for (int r1 = listeners.size() - 1; r1 >= 0; r1--) {
            listeners.get(r1).onClosed(snapshot);
        }
    }

    public void notifyChanged() {
        for (int r1 = listeners.size() - 1; r1 >= 0; r1--) {
            listeners.get(r1).onChanged();
        }
    }

    public final void addListener(@NotNull SnapshotListener listener) {
        // Adding the same listener twice is treated as unreachable.
        if (listeners.contains(listener)) {
            Assertions.unreachable();
        }

        listeners.add(listener);
    }

    public final void removeListener(@NotNull SnapshotListener listener) {
        listeners.remove(listener);
    }

    public interface SnapshotListener {
        default void onOpened(@NotNull SnapshotDatabase snapshot) {
        }

        default void onClosed(@NotNull SnapshotDatabase snapshot) {
        }

        default void onChanged() {
        }
    }

    /**
     * The mapping reference is final, but the mapping object itself can be changed through
     * setSource.
     */
    public static final class RecentSnapshot {
        @NotNull
        public final File file;

        @NotNull
        public final ObfuscationMapping deobfuscator;

        public RecentSnapshot(@NotNull File file, @NotNull ObfuscationMapping deobfuscator) {
            this.file = file;
            this.deobfuscator = deobfuscator;
        }

        /**
         * Valid only if the path is a regular file and its header opens without an exception. Each
         * call reads the file.
         */
        public boolean isValid() {
            if (!file.isFile()) {
                return false;
            }

            try {
                SnapshotHeader.open(file);
                return true;
            } catch (Exception exception1) {
                return false;
            }
        }
    }
}
