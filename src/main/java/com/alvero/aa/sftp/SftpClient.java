/*
 * Wraps one SSH connection and a lazily opened SFTP channel to list, stat, upload and download
 * remote files. Each operation is submitted to the connection through runOnExecutor. getChannel
 * reopens the channel when it is missing or disconnected, so every channel access happens inside
 * those submitted tasks. listFiles, statFile and getHome turn an SftpException into a null result,
 * while an upload failure is wrapped in SshException. RemoteNode builds an in-memory tree of local
 * files and directories, which upload mirrors into the channel's current remote directory. close
 * quits the channel on the executor, ignoring any failure, and then closes the connection.
 */
package com.alvero.aa.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.alvero.util.Checks;
import com.alvero.util.Logger2.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SftpClient implements Closeable {
    @NotNull
    private final SshConnection session;
    /**
     * Null until first use; replaced by getChannel whenever it is found disconnected.
     */
    @Nullable
    private ChannelSftp channel;

    public SftpClient(@NotNull SshTarget target) {
        session = new SshConnection(target);
    }

    /**
     * Called only from tasks run through runOnExecutor, so opening and reusing the channel happens
     * in those tasks.
     */
    @NotNull
    private ChannelSftp getChannel() throws SshException {
        if (channel == null || !channel.isConnected()) {
            channel = (ChannelSftp) session.openChannel("sftp");
        }
        return channel;
    }

    @Override
    public void close() {
        try {
            session.runOnExecutor(() -> {
                if (channel != null) {
                    channel.quit();
                }
                return null;
            });
        } catch (Throwable ignored) {

        }
        // The connection is closed even when quitting the channel failed, because that failure is
        // swallowed above.
        session.close();
    }

    @Nullable
    public List<? extends ChannelSftp.LsEntry> listFiles(@NotNull final String path) throws SshException {
        return session.runOnExecutor(() -> {
            try {
                return getChannel().ls(path);
            } catch (SftpException e) {
                return null;
            }
        });
    }

    @Nullable
    public SftpATTRS statFile(@NotNull final String path) throws SshException {
        return session.runOnExecutor(() -> {
            try {
                return getChannel().stat(path);
            } catch (SftpException e) {
                return null;
            }
        });
    }

    /**
     * Mirrors one node into the channel's current remote directory. A directory is created if
     * needed, entered, filled recursively and then left with cd "..", so the current directory is
     * the same after the call as before it. A file is uploaded with OVERWRITE unless a remote
     * entry of the same name has the same size. For example, a 1024-byte local file against a
     * 1024-byte remote one is skipped without comparing contents.
     */
    private void uploadNode(@NotNull RemoteNode node) throws SshException {
        String name = node.name;
        SftpATTRS attrs;
        try {
            attrs = getChannel().stat(name);
        } catch (SftpException e) {
            // A failed stat is treated as absence, which triggers mkdir for directories and a full
            // upload for files.
            attrs = null;
        }
        try {
            if (node.isDirectory()) {
                // An existing entry of any kind suppresses mkdir; if that entry is a regular file,
                // the following cd throws and the upload fails.
                if (attrs == null) {
                    getChannel().mkdir(name);
                }
                getChannel().cd(name);
                Collection<RemoteNode> children = node.getChildren();
                if (children != null) {
                    for (RemoteNode child : children) {
                        uploadNode(child);
                    }
                }
                // Returning to the parent keeps the names of later siblings resolving in the right
                // directory.
                getChannel().cd("..");
            } else {
                if (attrs != null && attrs.getSize() == node.length()) return;
                try (InputStream in = node.openStream()) {
                    getChannel().put(in, name, ChannelSftp.OVERWRITE);
                }
            }
        } catch (SftpException | IOException e) {
            // The error is logged before being rethrown as SshException carrying the connection's
            // target.
            Log.error(e);
            throw new SshException(session.getTarget(), "Failed to upload files", e);
        }
    }

    /**
     * Starts from the channel's current directory, so the root node's name is created relative to
     * it.
     */
    public void upload(@NotNull final RemoteNode remoteNode) throws SshException {
        session.runOnExecutor(() -> {
            uploadNode(remoteNode);
            return null;
        });
    }

    /**
     * Writes the remote file into out without closing it; unlike the lookups here, an
     * SftpException is not turned into null and leaves the task.
     */
    public void download(@NotNull final String remotePath, @NotNull final OutputStream out) throws SshException {
        session.runOnExecutor(() -> {
            getChannel().get(remotePath, out);
            return null;
        });
    }

    /**
     * Null when the server cannot report a home directory.
     */
    @Nullable
    public String getHome() throws SshException {
        return session.runOnExecutor(() -> {
            try {
                return getChannel().getHome();
            } catch (SftpException e) {
                return null;
            }
        });
    }

    /**
     * A node with non-null children is a directory, and one with a non-null localFile is a file;
     * each constructor sets exactly one of the two. Children are keyed by name, so adding an entry
     * whose name is already present replaces or merges it rather than duplicating it.
     */
    public static class RemoteNode {
        @NotNull
        final String name;
        @Nullable
        final File localFile;
        @Nullable
        final HashMap<String, RemoteNode> children;

        /**
         * A directory is scanned recursively at construction time, so the tree reflects the disk
         * as it was then.
         */
        public RemoteNode(@NotNull File file) {
            name = file.getName();
            if (file.isDirectory()) {
                children = new HashMap<String, RemoteNode>();
                localFile = null;
                addDirectory(file);
            } else {
                children = null;
                localFile = file;
            }
        }

        /**
         * Creates an empty directory node with no local backing, as used by getChild for
         * intermediate path segments.
         */
        public RemoteNode(@NotNull String name) {
            this.name = name;
            children = new HashMap<String, RemoteNode>();
            localFile = null;
        }

        /**
         * Returns the existing child with that name, or creates and stores an empty directory
         * node, so chained calls build a remote path; on a file node it reaches Checks.fail.
         */
        @NotNull
        public RemoteNode getChild(@NotNull String name) {
            if (children == null) Checks.fail();
            RemoteNode node = children.get(name);
            if (node == null) {
                node = new RemoteNode(name);
                children.put(name, node);
            }
            return node;
        }

        /**
         * Merge rules for each incoming file: a new name is added. A name held by a file node is
         * replaced by a fresh node for the incoming file. A name held by a directory node absorbs
         * an incoming directory's contents, and an incoming plain file with that name is ignored.
         */
        public void addFiles(@NotNull File... files) {
            if (children == null) Checks.fail();
            for (File child : files) {
                RemoteNode childNode = children.get(child.getName());
                if (childNode == null) {
                    children.put(child.getName(), new RemoteNode(child));
                } else if (!childNode.isDirectory()) {
                    children.put(child.getName(), new RemoteNode(child));
                } else if (child.isDirectory()) {
                    childNode.addDirectory(child);
                }
            }
        }

        public void addDirectory(@NotNull File dir) {
            // File.listFiles returns null for a path that is not a readable directory, and then
            // nothing is added.
            File[] children = dir.listFiles();
            if (children != null) {
                addFiles(children);
            }
        }

        public boolean isDirectory() {
            return children != null;
        }

        @Nullable
        public Collection<RemoteNode> getChildren() {
            if (children == null) Checks.fail();
            return children.values();
        }

        /**
         * Directory nodes report 0, which uploadNode never compares since it checks size only for
         * files.
         */
        public long length() {
            return localFile != null ? localFile.length() : 0;
        }

        @NotNull
        public InputStream openStream() throws FileNotFoundException {
            if (localFile == null) Checks.fail();
            return new FileInputStream(localFile);
        }
    }

}
