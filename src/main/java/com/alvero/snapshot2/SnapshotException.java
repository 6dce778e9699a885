/*
 * Builds snapshot errors from either an error message source or a file, combined with either a
 * technical detail string or a causing throwable. Detail strings are appended to the message,
 * while causes are passed to the base exception alongside the plain message.
 */
package com.alvero.snapshot2;

import com.alvero.util.FileUtils;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Exception class for exceptions that may occur while loading or processing snapshot files. */
public class SnapshotException extends com.alvero.util.ProfilerException {

    public SnapshotException(@NotNull ErrorMessageSource text, @NotNull String technicalInfo) {
        super(composeMessage(text.getErrorMessage(), technicalInfo));
    }

    public SnapshotException(@NotNull ErrorMessageSource text, @NotNull Throwable cause) {
        super(text.getErrorMessage(), cause);
    }

    public SnapshotException(@NotNull File file, @NotNull String technicalInfo) {
        super(composeMessage(invalidFileMessage(file), technicalInfo));
    }

    public SnapshotException(@NotNull File file, @NotNull Throwable cause) {
        super(invalidFileMessage(file), cause);
    }

    @NotNull
    private static String composeMessage(@NotNull String text, @NotNull String technicalInfo) {
        // For example, text Bad header with detail EOF gives Bad header:, then a line break, then
        // Technical detail: EOF.
        return text + ":\nTechnical detail: " + technicalInfo;
    }

    /**
     * Object that provides an error message */
    public interface ErrorMessageSource {
        @NotNull String getErrorMessage();
    }

    /**
     * ErrorMessageSource that returns file error message */
    public static final class FileErrorMessage implements ErrorMessageSource {
        @NotNull private final String myMessage;

        public FileErrorMessage(@NotNull File file) {
            // The message is computed once from the file path when the object is created.
            myMessage = invalidFileMessage(file);
        }

        @NotNull
        @Override
        public String getErrorMessage() {
            return myMessage;
        }
    }

    private static String invalidFileMessage(@NotNull File file) {
        String fileDescription = FileUtils.getPath(file);
        // The message is the path from FileUtils.getPath followed by is not a valid snapshot file.
        return fileDescription + " is not a valid snapshot file";
    }
}
