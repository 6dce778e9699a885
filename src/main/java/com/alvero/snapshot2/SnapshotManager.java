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

    /**
     * Accessed only while holding its own lock; getOpenSnapshots hands out copies.
     */
    @NotNull
    private final ArrayList<SnapshotDatabase> openSnapshots = new ArrayList<>();

    /**
     * The order is meaningful: opening a snapshot moves its entry to the end, so the last entry is
     * the most recently opened.
     */
    @NotNull
    private final ArrayList<RecentSnapshot> recentSnapshots = new ArrayList<>();

    /**
     * Notified from last to first.
     */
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
        saveScheduler.addSaveable(this);
        disposableRegistry.register(this);
        // Loading here means recent entries are available before the first query.
        loadRecentSnapshots();
    }

    @NotNull
    private static String getStorageName() {
        return "snapshots2";
    }

    @NotNull
    private static String getStoragePath() {
        // Resolves to "/snapshots2.xml".
        String path = "/" + getStorageName() + ".xml";
        if (path == null) {
            throw new IllegalStateException("Method must not return null");
        }

        return path;
    }

    private void loadRecentSnapshots() {
        String storagePath = getStoragePath();

        Element root = xmlStorage.loadXml(storagePath);
        // With no stored XML, the recent list starts empty.
        if (root == null) {
            return;
        }

        Element recentElement = XmlUtils.findChild(root, "recent-snapshots");
        if (recentElement == null) {
            Assertions.unreachable();
        }

        for (Element entry : new ElementIterator(recentElement)) {
            try {
                String path = entry.getAttribute("path");
                if (path == null) {
                    Assertions.unreachable();
                }
                File file = new File(path);
                if (!file.isFile()) {
                    // Entries whose file no longer exists are dropped silently.
                    continue;
                }

                ObfuscationMapping deobfuscator;
                Element deobfuscatorElement = XmlUtils.findChild(entry, "deobfuscator");
                if (deobfuscatorElement != null) {
                    ObfuscatorType type = ObfuscatorType.fromId(deobfuscatorElement.getAttribute("type"));
                    File logFile = new File(deobfuscatorElement.getAttribute("log-file-path"));
                     deobfuscator = new ObfuscationMapping(type, logFile);
                } else {
                    deobfuscator = ObfuscationMapping.createEmpty();
                }

                RecentSnapshot recent = new RecentSnapshot(file, deobfuscator);
                recentSnapshots.add(recent);
            } catch (Exception exception1) {
            }

        }
    }

    @Override
    public void save() {
        Element root = XmlUtils.createRootElement(getStorageName());
        Document document = root.getOwnerDocument();

        Element openElement = document.createElement("open-snapshots");
        root.appendChild(openElement);

        // Recording each open snapshot first puts its current file and mapping in the recent list
        // even if it is never closed.
        for (SnapshotDatabase snapshot : getOpenSnapshots()) {
            recordSnapshot(snapshot, false);
        }

        Element recentElement = document.createElement("recent-snapshots");
        // Passing true includes snapshots that are currently open; the call also prunes invalid
        // entries from the stored list.
        for (RecentSnapshot recent : getRecentSnapshots(true)) {
            Element snapshotElement = document.createElement("snapshot");
            snapshotElement.setAttribute("path", FileUtils.getPath(recent.file));

            if (recent.deobfuscator.getType() != ObfuscatorType.NONE) {
                Element deobfuscatorElement = document.createElement("deobfuscator");
                deobfuscatorElement.setAttribute("type", recent.deobfuscator.getType().getId());
                File logFile = recent.deobfuscator.getFile();
                if (logFile == null) {
                    Assertions.unreachable();
                }

                deobfuscatorElement.setAttribute("log-file-path", FileUtils.getPath(logFile));
                snapshotElement.appendChild(deobfuscatorElement);
            }

            recentElement.appendChild(snapshotElement);
        }

        root.appendChild(recentElement);

        xmlStorage.saveXml(getStoragePath(), document);
    }

    @Override
    public void dispose() {
        for (SnapshotDatabase snapshot : getOpenSnapshots()) {
            snapshot.dispose();
        }
    }

    @NotNull
    public RecentSnapshot[] getRecentSnapshots(boolean closed) {
        ArrayList<RecentSnapshot> result = new ArrayList<>(recentSnapshots.size());

        for (int i = 0; i < recentSnapshots.size(); i++) {
            RecentSnapshot recent = recentSnapshots.get(i);
            if (!recent.isValid()) {
                recentSnapshots.remove(i);
                // Stepping back after removal keeps the loop on the element that shifted into this
                // index.
                i--;
            } else if (!closed) {
                if (isOpen(recent.file)) {
                    continue;
                }
                result.add(recent);
            } else {
                result.add(recent);
            }
        }

        RecentSnapshot[] array = result.toArray(new RecentSnapshot[0]);
        if (array == null) {
            throw new IllegalStateException("Method must not return null");
        }

        return array;
    }

    /**
     * Every entry matching file is replaced by one pointing at the second path, with the same
     * mapping.
     */
    public void updateRecentPath(@NotNull File file, @NotNull File invalid) {
        for (int i = 0; i < recentSnapshots.size(); i++) {
            RecentSnapshot recent = recentSnapshots.get(i);
            if (FileUtils.isSameFile(recent.file, file)) {
                recentSnapshots.set(i, new RecentSnapshot(invalid, recent.deobfuscator));
            }
        }

        notifyChanged();
    }

    public void removeRecent(@NotNull List<? extends File> paths) {
        for (File path : paths) {
            // Iterating backwards lets every matching entry be removed without skipping one.
            for (int i = recentSnapshots.size() - 1; i >= 0; i--) {
                RecentSnapshot recent = recentSnapshots.get(i);
                if (FileUtils.isSameFile(recent.file, path)) {
                    recentSnapshots.remove(i);
                }
            }

        }

        notifyChanged();
    }

    @Nullable
    public ObfuscationMapping getDeobfuscator(@NotNull File path) {
        for (RecentSnapshot recent : recentSnapshots) {
            if (FileUtils.isSameFile(path, recent.file)) {
                return recent.deobfuscator;
            }
        }

        return ObfuscationMapping.instances.get(FileUtils.getPath(path));
    }

    /**
     * Updates the newest matching entry's mapping object in place through setSource, or adds a new
     * entry if none matches.
     */
    public void setDeobfuscator(@NotNull File file, @NotNull ObfuscationMapping deobfuscator) {
        RecentSnapshot found = null;
        for (int i = recentSnapshots.size() - 1; i >= 0; i--) {
            RecentSnapshot recent = recentSnapshots.get(i);
            if (!FileUtils.isSameFile(file, recent.file)) {
                continue;
            }

            found = recent;
            break;
        }

        if (found == null) {
            RecentSnapshot created = new RecentSnapshot(file, deobfuscator);
            recentSnapshots.add(created);
        } else {
            found.deobfuscator.setSource(deobfuscator.getType(), deobfuscator.getFile());
        }

        notifyChanged();
    }

    /**
     * Also records the file's directory in the catalog. When opening, it moves the entry to the
     * end of the recent list; when saving or closing, it keeps the entry's position and only
     * refreshes its mapping.
     */
    private void recordSnapshot(@NotNull SnapshotDatabase snapshot, boolean isOpening) {
        File file = snapshot.getSnapshotFileOrFail();
        ObfuscationMapping deobfuscator = snapshot.getNameResolver();

        recentFiles.addParentDirectory(file);

        RecentSnapshot found = null;
        int i = recentSnapshots.size() - 1;
        while(i >= 0) {
            RecentSnapshot recent = recentSnapshots.get(i);
            if (!FileUtils.isSameFile(file, recent.file)) {
                --i;
                continue;
            }

            found = recent;
            if (isOpening) {
                // remove finds the entry by identity, since RecentSnapshot does not override
                // equals, and the add that follows puts it last.
                recentSnapshots.remove(recent);
                recentSnapshots.add(recent);
            }
            break;
        }

        if (found == null) {
            RecentSnapshot created = new RecentSnapshot(file, deobfuscator);
            recentSnapshots.add(created);
        } else {
            found.deobfuscator.setSource(deobfuscator.getType(), deobfuscator.getFile());
        }

        notifyChanged();
    }

    @NotNull
    public SnapshotDatabase[] getOpenSnapshots() {
        SnapshotDatabase[] result;
        synchronized (openSnapshots) {
            // Copying under the lock lets callers iterate without holding it.
            result = openSnapshots.toArray(new SnapshotDatabase[0]);
        }

        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }

        return result;
    }

    @Nullable
    public SnapshotDatabase findOpenSnapshot(@NotNull File snapshotFile) {
        synchronized (openSnapshots) {
            for (SnapshotDatabase snapshot : openSnapshots) {
                if (FileUtils.isSameFile(snapshotFile, snapshot.getSnapshotFileOrFail())) {
                    return snapshot;
                }
            }

            return null;
        }
    }

    public boolean isOpen(@NotNull File file) {
        return findOpenSnapshot(file) != null;
    }

    /**
     * Throws ProfilerException if the file is missing, unreadable, a directory or already open.
     * All checks run before the database is built.
     */
    public void openSnapshot(@NotNull File snapshotFile, @NotNull ReadOptions options, @Nullable Runnable runnable) {
        // Orphaned temporary files are cleaned up in the background while this call continues.
        BackgroundTasks.execute(TempFiles::deleteOrphanedTempFiles);

        String s1 = FileUtils.getPath(snapshotFile);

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

        // The database is built on the calling thread and joins the open list only once
        // construction succeeds.
        SnapshotDatabase d1 = new SnapshotDatabase(snapshotRegistry, snapshotFile, null, options, settings.isLicensed());
        
        ProgressMonitor.getInstance().reset();
        
        synchronized (openSnapshots) {
            openSnapshots.add(d1);
        }

        recordSnapshot(d1, true);
        notifyOpened(d1);

        if (runnable != null) {
            // The callback and the warning dialog run later on the AWT event thread, after this
            // method returns.
            EventQueue.invokeLater(runnable);
        }

        ArrayList<String> l1 = d1.getMessages();
        if (!l1.isEmpty()) {
            EventQueue.invokeLater(() -> {
                NotificationModel n1 = new NotificationModel(Severity.WARNING);
                n1.setTitle("Snapshot Loaded with Warnings");
                // Warnings are joined with double HTML line breaks, one paragraph per message.
                n1.setMessage(String.join("<br><br>", l1));
                dialogHost.show(n1);
            });
        }
    }

    /**
     * Throws IllegalArgumentException if the snapshot is not open. Its mapping is recorded and
     * listeners are told before dispose, while the database is still usable.
     */
    public void closeSnapshot(@NotNull SnapshotDatabase snapshot) {
        boolean removed;
        synchronized (openSnapshots) {
            removed = openSnapshots.remove(snapshot);
        }

        if (!removed) {
            throw new IllegalArgumentException("snapshot is not opened: " + snapshot.getSnapshotFile());
        }

        recordSnapshot(snapshot, false);
        snapshotRegistry.invalidate(snapshot);
        notifyClosed(snapshot);
        snapshot.dispose();

        if (openSnapshots.isEmpty()) {
            // UI leftovers are cleared only once the last snapshot has closed.
            UiCleanup.clear();
        }

        scheduleGc();
    }

    /**
     * A one-shot Swing timer forces a garbage collection 1.5 seconds later, on the event thread.
     */
    public static void scheduleGc() {
        Timer timer = new Timer(1500, e -> MemoryUtils.forceGc());
        timer.setRepeats(false);
        timer.start();
    }

    private void notifyOpened(@NotNull SnapshotDatabase snapshot) {
        // Iterating from the end lets a listener remove itself during its callback without any
        // remaining listener being skipped.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).onOpened(snapshot);
        }
    }

    private void notifyClosed(@NotNull SnapshotDatabase snapshot) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).onClosed(snapshot);
        }
    }

    public void notifyChanged() {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).onChanged();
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

    /**
     * The methods have empty defaults, so a listener overrides only the events it needs.
     */
    public interface SnapshotListener {
        default void onOpened(@NotNull SnapshotDatabase snapshot) {
        }

        default void onClosed(@NotNull SnapshotDatabase snapshot) {
        }

        default void onChanged() {
        }
    }

    /**
     * The file is fixed for each instance, and changing the path means a new instance. The mapping
     * object can be updated in place through setSource.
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
         * Valid only when the path is a regular file and its header opens. Any exception from the
         * header read makes it invalid.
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
