/*
 * Builds two shared Gson instances from one base setup that turns off HTML escaping and handles
 * Instant values with InstantAdapter. The pretty instance only adds pretty printing, and
 * newBuilder lets callers extend the same base.
 */
package com.alvero.dialog.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;

public class GsonHolder {
@NotNull
public final static Gson compactGson = createGson(false);
@NotNull
public final static Gson prettyGson = createGson(true);

private static Gson createGson(boolean prettyPrint) {
GsonBuilder builder = newBuilder();
if (prettyPrint)
builder.setPrettyPrinting();

return builder.create();
}

/**
 * A builder with the settings of compactGson, for callers that add their own adapters.
 */
@NotNull
public static GsonBuilder newBuilder() {
GsonBuilder builder = new GsonBuilder();
builder.disableHtmlEscaping();
// nullSafe writes JSON null for a null Instant and reads null back without calling InstantAdapter.
builder.registerTypeAdapter(Instant.class, new InstantAdapter().nullSafe());
return builder;
}
}
