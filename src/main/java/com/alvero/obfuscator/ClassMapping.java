/*
 * Records, for one class, its original name and its renamed name, plus tables that translate
 * renamed field and method names back to the original ones. Fields are keyed by the renamed name
 * alone. Methods are keyed by a combined key that methodKey builds from the parameter signature
 * and the renamed name, and splitUniqueMethodId reverses that key. The add methods store entries,
 * the get methods read them back and return null when nothing was recorded, and the key-set
 * accessors expose the renamed-side keys.
 */
package com.alvero.obfuscator;

import com.alvero.util.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClassMapping {
    /**
     * Shared zero-length array, usable as the result when there are no class entries.
     */
    @NotNull
    public static final ClassMapping[] EMPTY = new ClassMapping[0];
    private @NotNull final String originalName;
    private @NotNull final String obfuscatedName;

    /**
     * Maps a renamed field name to its original field name.
     */
    private @NotNull final HashMap<String, String> fieldMappings =
            new HashMap<>();
    /**
     * Maps a key from methodKey (signature, ';', renamed name) to the original method name.
     */
    private @NotNull final HashMap<String, String> methodMappings =
            new HashMap<>();

    public ClassMapping(@NotNull String originalName, @NotNull String obfuscatedName) {
        if (originalName == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (obfuscatedName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }

        this.originalName = originalName;
        this.obfuscatedName = obfuscatedName;
    }

    public @NotNull String getOriginalName() {
        String originalName = this.originalName;
        if (originalName == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return originalName;
    }

    public @NotNull String getObfuscatedName() {
        String obfuscatedName = this.obfuscatedName;
        if (obfuscatedName == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return obfuscatedName;
    }

    /**
     * The original name comes first in the arguments, but the map is keyed by the second argument.
     * A second call with the same renamed name replaces the earlier entry.
     */
    public void addFieldMapping(@NotNull String mapped, @NotNull String obfuscated) {
        if (mapped == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (obfuscated == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        fieldMappings.put(obfuscated, mapped);
    }

    /**
     * Returns the map's live key view, so it lists renamed field names and reflects later
     * additions.
     */
    public final @NotNull Set<? extends String> getFieldNames() {
        Set<String> keySet = fieldMappings.keySet();
        if (keySet == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return keySet;
    }

    /**
     * The keys here are combined method keys rather than bare names; splitUniqueMethodId separates
     * them.
     */
    public final @NotNull Set<? extends String> getMethodKeys() {
        Set<String> keySet = methodMappings.keySet();
        if (keySet == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return keySet;
    }

    public @Nullable String getFieldMapping(@NotNull String obfuscated) {
        if (obfuscated == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        return fieldMappings.get(obfuscated);
    }

    public void addMethodMapping(
            @NotNull String mapped,
            @NotNull String signature,
            @NotNull String obfuscated) {
        if (mapped == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (signature == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (obfuscated == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }

        // Only a parenthesised parameter list is accepted, such as '(I)'. A full descriptor with a
        // return type, such as '(I)V', fails the endsWith check.
        if (!signature.startsWith("(") || !signature.endsWith(")")) {
            throw new IllegalArgumentException("invalid signature: " + signature);
        }
        methodMappings.put(methodKey(obfuscated, signature), mapped);
    }

    public @Nullable String getMethodMapping(@NotNull String obfuscated, @NotNull String signature) {
        if (obfuscated == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (signature == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        return methodMappings.get(methodKey(obfuscated, signature));
    }

    public static @NotNull String methodKey(@NotNull String obfuscatedMethodName, @NotNull String signature) {
        if (obfuscatedMethodName == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (signature == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // Signature first, then the name: '(I)' and 'a' give '(I);a'.
        String uniqueMethodId = signature + ';' + obfuscatedMethodName;

        if (uniqueMethodId == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return uniqueMethodId;
    }

    public static @NotNull Pair<String, String> splitUniqueMethodId(@NotNull String uniqueMethodId) {
        if (uniqueMethodId == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Splits at the last ';' because signatures with object types contain their own
        // semicolons. For example, '(Ljava/lang/String;);a' gives the signature
        // '(Ljava/lang/String;)' and the name 'a'. A key with no ';' throws.
        int delim = uniqueMethodId.lastIndexOf(';');
        if (delim != -1) {
            String signature = uniqueMethodId.substring(0, delim);
            String methodName = uniqueMethodId.substring(delim + 1);
            return new Pair<>(signature, methodName);
        } else {
            throw new RuntimeException("Cannot parse; uniqueMethodId="
                                               + uniqueMethodId);
        }
    }

    public static @NotNull ClassMapping[] toArray(@NotNull Collection<ClassMapping> data) {
        if (data == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Passing a zero-length array lets Collection.toArray allocate a ClassMapping array of the
        // right size.
        ClassMapping[] result = data.toArray(new ClassMapping[0]);
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }
}
