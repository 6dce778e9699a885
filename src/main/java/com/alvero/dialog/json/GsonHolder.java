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

/**
 * HTML escaping is off, so characters such as < and & are written literally; null Instants read
 * and write as JSON null.
 */
private static Gson createGson(boolean prettyPrint) {
GsonBuilder builder = new GsonBuilder();
builder.disableHtmlEscaping();
if (prettyPrint)
builder.setPrettyPrinting();

builder.registerTypeAdapter(Instant.class, new InstantAdapter().nullSafe());
return builder.create();
}
}
