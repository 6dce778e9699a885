/*
 * Enumerates the service's failure kinds, each pairing a readable message with a numeric code.
 * Envelope.fromErrorCode turns one into an error envelope. On the client side, the client puts
 * both fields into the ServiceException it throws when a response carries such an error.
 */
package com.alvero.youmonitor.server;

import org.jetbrains.annotations.NotNull;

public enum ErrorCode {
    END_TIME_MUST_BE_BIGGER("ranges values must be increasing", 10),
    FILE_NOT_FOUND("file is not found", 20),
    FILE_NOT_SPECIFIED("file is not specified", 30),
    INVALID_PATH("invalid path", 40),
    RANGES_MUST_BE_OF_SIZE_2_OR_GREATER("ranges must be of size 2 or greater", 50),
    RANGES_NOT_SPECIFIED("ranges are not specified", 60),
    REPOSITORY_NOT_FOUND("repository is not found", 70),
    REPOSITORY_NOT_SPECIFIED("repository is not specified", 80),
    SYNC_REQUEST_NOT_SPECIFIED("request is not specified", 90),
    UNKNOWN_SYNC_REQUEST("unknown sync request", 100),
    LICENSE_ERROR("license error", 200);

    public final String myMessage;
    public final int code;

    ErrorCode(@NotNull String myMessage, int code) {
        this.myMessage = myMessage;
        this.code = code;
    }
}
