/*
 * A Gson TypeAdapterFactory, built with of and then one withSubtype call per subtype and its
 * label. For any type assignable to the base type, create looks up Gson's ordinary adapter for
 * each registered subtype, passing over this factory. The adapter it returns writes an object with
 * the label field first and the subtype's own fields after it. On reading, the adapter removes the
 * label field, picks the subtype adapter by the label, and hands it the rest of the object.
 */
package com.alvero.util.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Reads and writes the registered subtypes of a base type as JSON objects that name their subtype
 * in an extra field, for example {"_type": "local", ...}.
 */
public final class PolymorphicAdapterFactory<T> implements TypeAdapterFactory {
  @NotNull private final Class<T> baseType;
  @NotNull private final String typeField;
  /**
   * Kept by withSubtype as exact inverses of each other: one label for each class and one class
   * for each label.
   */
  @NotNull private final LinkedHashMap<String, Class<? extends T>> labelToType = new LinkedHashMap<>();
  @NotNull private final LinkedHashMap<Class<?>, String> typeToLabel = new LinkedHashMap<>();

  private PolymorphicAdapterFactory(@NotNull Class<T> baseType, @NotNull String typeField) {
    this.baseType = baseType;
    this.typeField = typeField;
  }

  @NotNull
  public static <T> PolymorphicAdapterFactory<T> of(@NotNull Class<T> baseType, @NotNull String typeField) {
    return new PolymorphicAdapterFactory<>(baseType, typeField);
  }

  @NotNull
  public PolymorphicAdapterFactory<T> withSubtype(@NotNull Class<? extends T> type, @NotNull String label) {
    // A repeated label or class is rejected, because otherwise one map would point at an entry
    // that its mirror does not.
    if (labelToType.containsKey(label) || typeToLabel.containsKey(type)) {
      throw new IllegalArgumentException("types and labels must be unique: " + type + ", " + label);
    }
    labelToType.put(label, type);
    typeToLabel.put(type, label);
    return this;
  }

  @Override
  public <R> TypeAdapter<R> create(@NotNull Gson gson, @NotNull TypeToken<R> type) {
    if (!baseType.isAssignableFrom(type.getRawType())) {
      // Returning null tells Gson that this factory does not handle the type, so Gson tries the
      // next factory.
      return null;
    }
    final LinkedHashMap<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<>();
    final LinkedHashMap<Class<?>, TypeAdapter<?>> typeToDelegate = new LinkedHashMap<>();
    for (Map.Entry<String, Class<? extends T>> entry : labelToType.entrySet()) {
      // getDelegateAdapter passes over this factory, so each subtype gets Gson's usual adapter
      // instead of recursing back into this polymorphic one.
      TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
      labelToDelegate.put(entry.getKey(), delegate);
      typeToDelegate.put(entry.getValue(), delegate);
    }

    final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
    return new TypeAdapter<R>() {
      @Override
      public R read(JsonReader in) throws IOException {
        JsonElement element = JsonParser.parseReader(in);
        if (element.isJsonNull()) {
          return null;
        }
        // remove both reads the label and strips it from the object, so the subtype adapter never
        // sees the extra field; getAsJsonObject throws when the value is not an object.
        JsonElement label = element.getAsJsonObject().remove(typeField);
        if (label == null) {
          throw new JsonParseException("cannot read " + baseType.getSimpleName() + " without field " + typeField);
        }
        @SuppressWarnings("unchecked")
        TypeAdapter<R> delegate = (TypeAdapter<R>) labelToDelegate.get(label.getAsString());
        if (delegate == null) {
          throw new JsonParseException("unknown " + baseType.getSimpleName() + " subtype " + label.getAsString());
        }
        // For example, {"_type": "local", "path": "x"} with "local" registered hands {"path": "x"}
        // to the local subtype's adapter.
        return delegate.fromJsonTree(element);
      }

      @Override
      public void write(JsonWriter out, R value) throws IOException {
        if (value == null) {
          out.nullValue();
          return;
        }
        // The lookup uses the exact runtime class, so an instance of a subclass of a registered
        // subtype is not found unless that subclass is registered itself.
        Class<?> type = value.getClass();
        String label = typeToLabel.get(type);
        @SuppressWarnings("unchecked")
        TypeAdapter<R> delegate = (TypeAdapter<R>) typeToDelegate.get(type);
        if (delegate == null) {
          throw new JsonParseException("cannot write " + type.getName() + ": it is not registered");
        }
        // The subtype must serialize to a JSON object; the label is added first, so it leads the
        // written fields.
        JsonObject object = delegate.toJsonTree(value).getAsJsonObject();
        JsonObject result = new JsonObject();
        result.add(typeField, new JsonPrimitive(label));
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
          result.add(e.getKey(), e.getValue());
        }
        elementAdapter.write(out, result);
      }
    }.nullSafe();
  }
}
