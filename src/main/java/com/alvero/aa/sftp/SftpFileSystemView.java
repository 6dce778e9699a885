/*
 * Presents a remote SFTP file system to Swing's file chooser by implementing FileSystemView over
 * an SftpClient. Paths are RemoteFile objects, a File subclass whose type, existence, size and
 * time queries go through the view's attribute lookup rather than the local disk. attrsCache maps
 * normalized paths to attributes, including null for missing ones, and is filled by single stats
 * as well as by directory listings. filesCache keeps each directory listing until invalidateFiles
 * drops it. SSH failures are rethrown as ProfilerException, and creating, deleting or modifying
 * files throws UnsupportedOperationException.
 */
package com.alvero.aa.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.alvero.util.FileUtils;
import com.alvero.util.ProfilerException;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SftpFileSystemView extends FileSystemView implements Closeable {
    @NotNull
    private final SftpClient client;
    /**
     * No entry is ever removed, so a path keeps the attributes first seen for the life of the
     * view; a null value records a path that stat could not find.
     */
    @NotNull
    private final HashMap<String, SftpATTRS> attrsCache = new HashMap<String, SftpATTRS>();
    @NotNull
    private final HashMap<String, File[]> filesCache = new HashMap<String, File[]>();
    /**
     * Set only by setDefaultDirectory, after a stat confirms the directory.
     */
    @Nullable
    private String defaultDirectory;

    public SftpFileSystemView(@NotNull SshTarget target) {
        client = new SftpClient(target);
    }

    /**
     * Closing here as well ensures the SSH connection is released even if close was never called.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    @Override
    public void close() {
        client.close();
    }

    @Nullable
    private synchronized SftpATTRS getAttributes(@NotNull File f) {
        @NotNull String path = PathUtil.normalizedPath(f);
        return statPath(path);
    }

    /**
     * Relative paths are rejected with null, as if missing, and are not cached.
     */
    @Nullable
    private synchronized SftpATTRS statPath(@NotNull String path) {
        // paths with relative segments are not looked up
        if (path.contains("/./") || path.contains("/../")
                || path.endsWith("/.") || path.endsWith("/..")
                || path.startsWith("./") || path.startsWith("../")) return null;
        // containsKey is checked instead of get so that a cached null is returned without another
        // stat.
        if (attrsCache.containsKey(path)) return attrsCache.get(path);
        SftpATTRS attrs;
        try {
            attrs = client.statFile(path);
        } catch (SshException e) {
            throw new ProfilerException(e.getMessage(), e);
        }
        // Null results are cached too, so a missing path is asked about only once.
        attrsCache.put(path, attrs);
        return attrs;
    }

    private boolean isDirectoryFile(@NotNull File f) {
        SftpATTRS attrs = getAttributes(f);
        return attrs != null && attrs.isDir();
    }

    /**
     * Drops only the listing; the attributes of that directory's children stay cached.
     */
    public synchronized void invalidateFiles(@Nullable File dir) {
        if (dir != null) filesCache.remove(PathUtil.normalizedPath(dir));
    }

    /**
     * The first call for a directory lists it remotely and caches both the File array and each
     * entry's attributes, so later isDirectory or length calls on the children are served from
     * attrsCache.
     */
    @Override
    public synchronized File[] getFiles(File dir, boolean useFileHiding) {
        @NotNull String dirPath = PathUtil.normalizedPath(dir);
        File[] files = filesCache.get(dirPath);
        if (files != null) return files;
        List<File> list = new ArrayList<File>();
        List<? extends ChannelSftp.LsEntry> entries;
        try {
            entries = client.listFiles(dirPath);
        } catch (SshException e) {
            throw new ProfilerException(e.getMessage(), e);
        }
        // A rejected listing yields an empty array and is not cached, so the next call asks the
        // server again.
        if (entries == null) return FileUtils.EMPTY_FILE_ARRAY;
        for (ChannelSftp.LsEntry entry : entries) {
            String name = entry.getFilename();
            if (name.equals(".") || name.equals("..")) continue;
            RemoteFile file = new RemoteFile(PathUtil.resolve(dir, name));
            list.add(file);
            attrsCache.put(file.path, entry.getAttrs());
        }
        files = FileUtils.toFileArray(list);
        filesCache.put(dirPath, files);
        return files;
    }

    /**
     * Only a file whose absolute path is exactly "/" counts as a root.
     */
    @Override
    public boolean isRoot(File f) {
        return f != null && f.getAbsolutePath().equals("/");
    }

    @Override
    public Boolean isTraversable(File f) {
        return isDirectoryFile(f);
    }

    @Override
    public String getSystemDisplayName(File f) {
        return f.getName();
    }

    /**
     * File.equals delegates to compareTo, which RemoteFile overrides to compare its own path with
     * the other file's normalized path.
     */
    @Override
    public boolean isParent(File folder, File file) {
        if (folder == null || file == null) return false;
        return folder.equals(file.getParentFile());
    }

    @Override
    public File getChild(File parent, String fileName) {
        return createFileObject(parent, fileName);
    }

    @Override
    public File createFileObject(File dir, String filename) {
        return new RemoteFile(PathUtil.resolve(dir, filename));
    }

    @Override
    public File createFileObject(String path) {
        return new RemoteFile(path);
    }

    @Override
    public File[] getRoots() {
        return new File[]{new RemoteFile("/")};
    }

    /**
     * Asks the server on every call; null when the server cannot report a home directory.
     */
    @Override
    public File getHomeDirectory() {
        String home;
        try {
            home = client.getHome();
        } catch (SshException e) {
            throw new ProfilerException(e.getMessage(), e);
        }
        return home != null ? new RemoteFile(home) : null;
    }

    /**
     * Falls back to the home directory when no default has been set.
     */
    @Override
    public File getDefaultDirectory() {
        return defaultDirectory != null? new RemoteFile(defaultDirectory) : getHomeDirectory();
    }

    /**
     * Keeps the parent of the given path, and only when a stat finds that parent; otherwise the
     * previous default is kept.
     */
    public void setDefaultDirectory(@NotNull String path) {
        String dir = PathUtil.parentPath(PathUtil.normalizePath(path));
        if (dir == null) return;
        if (statPath(dir) != null) {
            defaultDirectory = dir;
        }
    }

    /**
     * The path is normalized before its parent is taken, so the parent is computed from the
     * normalized form.
     */
    @Override
    public File getParentDirectory(File dir) {
        return dir == null ? null : new RemoteFile(PathUtil.normalizedPath(dir)).getParentFile();
    }

    /**
     * Picks the look-and-feel's directory or file icon; each call may need a stat if the path is
     * not yet cached.
     */
    @Override
    public Icon getSystemIcon(File f) {
        final String key = isDirectoryFile(f) ? "FileView.directoryIcon" : "FileView.fileIcon";
        return UIManager.getIcon(key);
    }

    @Override
    public String getSystemTypeDescription(File f) {
        return null;
    }

    /**
     * Every remote path is treated as a real file system object that is not hidden, and none is
     * reported as a drive, floppy or computer node.
     */
    @Override
    public boolean isFileSystem(File f) {
        return true;
    }

    @Override
    public boolean isHiddenFile(File f) {
        return false;
    }

    @Override
    public boolean isFileSystemRoot(File dir) {
        return false;
    }

    @Override
    public boolean isDrive(File dir) {
        return false;
    }

    @Override
    public boolean isFloppyDrive(File dir) {
        return false;
    }

    @Override
    public boolean isComputerNode(File dir) {
        return false;
    }

    @Override
    protected File createFileSystemRoot(File f) {
        throw new UnsupportedOperationException();
    }

    @Override
    public File createNewFolder(File dir) {
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps the path string exactly as given. java.io.File may rewrite its own copy for the local
     * platform, so the overrides below read this field instead.
     */
    private class RemoteFile extends File {
        @NotNull
        private final String path;

        public RemoteFile(@NotNull String path) {
            super(path);
            this.path = path;
        }

        @Override
        @NotNull
        public String getName() {
            return PathUtil.fileName(path);
        }

        @Override
        public String getParent() {
            return PathUtil.parentPath(path);
        }

        /**
         * Used by File.equals, so two files are equal when this path matches the other's
         * normalized path.
         */
        @Override
        public int compareTo(File obj) {
            return path.compareTo(PathUtil.normalizedPath(obj));
        }

        /**
         * Hashes the same path string that compareTo compares, keeping hashCode consistent with
         * equals.
         */
        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        @NotNull
        public String getPath() {
            return path;
        }

        /**
         * Absolute means a leading slash, independent of the local platform's rules.
         */
        @Override
        public boolean isAbsolute() {
            return path.startsWith("/");
        }

        /**
         * Neither the absolute nor the canonical path is resolved against the local working
         * directory; both return the stored path unchanged.
         */
        @NotNull
        @Override
        public String getAbsolutePath() {
            return getPath();
        }

        @Override
        @NotNull
        public String getCanonicalPath() {
            return getPath();
        }

        /**
         * Answered through the enclosing view's cached remote attributes.
         */
        @Override
        public boolean isDirectory() {
            return isDirectoryFile(this);
        }

        @Override
        public boolean isFile() {
            SftpATTRS attrs = getAttributes(this);
            return attrs != null && !attrs.isDir();
        }

        @Override
        public boolean exists() {
            return getAttributes(this) != null;
        }

        /**
         * SFTP mtime is in seconds; multiplying by the long literal widens before the product, so
         * 1000 seconds becomes 1,000,000 ms without int overflow. A missing path gives 0.
         */
        @Override
        public long lastModified() {
            SftpATTRS attrs = getAttributes(this);
            return attrs != null ? attrs.getMTime() * 1000L : 0L;
        }

        /**
         * A missing path reports 0, like java.io.File.
         */
        @Override
        public long length() {
            SftpATTRS attrs = getAttributes(this);
            return attrs != null ? attrs.getSize() : 0;
        }

        /**
         * Returns a RemoteFile, so walking up the tree stays on the remote side.
         */
        @Override
        public File getParentFile() {
            String parent = getParent();
            return parent == null ? null : new RemoteFile(parent);
        }

        @NotNull
        @Override
        public File getAbsoluteFile() {
            return this;
        }

        @NotNull
        @Override
        public File getCanonicalFile() {
            return this;
        }

        /**
         * Readable and executable are reported as true regardless of remote permissions, and
         * writable always as false.
         */
        @Override
        public boolean canRead() {
            return true;
        }

        @Override
        public boolean canExecute() {
            return true;
        }

        @Override
        public boolean canWrite() {
            return false;
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        /**
         * Listing goes through the view's getFiles instead.
         */
        @Override
        @Nullable
        public String[] list() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean createNewFile() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean delete() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void deleteOnExit() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean mkdir() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean renameTo(File dest) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean setLastModified(long time) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean setReadOnly() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean setWritable(boolean writable, boolean ownerOnly) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean setReadable(boolean readable, boolean ownerOnly) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean setExecutable(boolean executable, boolean ownerOnly) {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getTotalSpace() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getFreeSpace() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getUsableSpace() {
            throw new UnsupportedOperationException();
        }

        @NotNull
        @Override
        public Path toPath() {
            throw new UnsupportedOperationException();
        }
    }
}
