/*
 * Wraps each service reply as JSON holding either a message or an error. Each factory sets just
 * one of the two fields. The client checks the error first and then decodes the message from its
 * JSON tree into whatever type the caller asks for, so one envelope class serves every response
 * type.
 */
package com.alvero.youmonitor.server.protocol;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.alvero.youmonitor.server.ErrorCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Envelope {

    @SerializedName("message") @Nullable private final JsonElement message;
    @SerializedName("error") @Nullable private final ServiceError error;

    private Envelope(@Nullable JsonElement message, @Nullable ServiceError error) {
        this.message = message;
        this.error = error;
    }

    @NotNull
    public static Envelope fromErrorCode(@NotNull ErrorCode code) {
        return ofError(code.myMessage, code.code);
    }

    @NotNull
    public static Envelope ofError(@NotNull String message, int code) {
        return new Envelope(null, new ServiceError(message, code));
    }

    @NotNull
    public static Envelope ofMessage(@NotNull Message message, @NotNull Gson compactGson) {
        return new Envelope(compactGson.toJsonTree(message), null);
    }

    @Nullable
    public ServiceError getError() {
        return error;
    }

    @Nullable
    public <T extends Message> T parseMessage(@NotNull Class<T> type, @NotNull Gson gson) {
        return this.message == null
                ? null
                : gson.fromJson(this.message, type);
    }
}
