package com.alvero.obfuscator;

import com.alvero.obfuscator.dotfuscator.DotfuscatorParser;
import com.alvero.obfuscator.mapping.MappingParser;
import com.alvero.obfuscator.mcp.McpParser;
import com.alvero.obfuscator.proguard.ProGuardParser;
import com.alvero.obfuscator.retroguard.RetroGuardParser;
import com.alvero.mapping.xml.XmlMappingParser;
import com.alvero.mapping.text.TextMappingParser;
import com.alvero.snapshot2.LambdaClassResolver;
import com.alvero.heap.stats.ClassNames;
import com.alvero.util.Checks;
import com.alvero.util.Holder;
import com.alvero.util.StringUtils;
import com.alvero.util.Logger2.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ObfuscationMapping {
    public static final @NotNull HashMap<String, ObfuscationMapping> instances = new HashMap<>();

    public static @NotNull ObfuscationMapping createEmpty() {
        return new ObfuscationMapping(ObfuscatorType.NONE, null);
    }

    private @NotNull ObfuscatorType type;
    private @Nullable File file;
    private @Nullable
    NameMappings nameMappings;
    private @NotNull
    final HashMap<String, ClassMapping> classesByOriginal = new HashMap<>();
    private @NotNull
    final HashMap<String, ClassMapping> classesByObfuscated = new HashMap<>();
    /**
     * Name mapper taken from the holder at the end of each load; only mapFromXml consults it.
     */
    private @Nullable NameMapper xmlQuery;
    /**
     * Guards load so that a source is parsed at most once; setSource resets it.
     */
    private boolean loaded;
    /**
     * Incremented on every setSource call that actually changes the source, so a caller can
     * compare it against a saved value.
     */
    public int version;
    /**
     * Adapter that lets ClassNames.resolve look names up through mapClassByName; its second
     * argument is ignored.
     */
    private final ClassNames.Lookup lookup = (name, t) -> mapClassByName(name);

    public ObfuscationMapping(@NotNull ObfuscatorType type, @Nullable File file) {
        if (type == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        // Any type other than NONE needs a file to read, so only NONE may be built without one.
        if (type != ObfuscatorType.NONE && file == null) {
            Checks.fail();
        }

        this.type = type;
        this.file = file;
    }

    private void load() {
        if (loaded) {
            return;
        }
        // These defaults leave the class tables empty for NONE, for the MCP branch and when
        // parsing fails.
        ClassMapping[] ret = ClassMapping.EMPTY;
        Holder<NameMapper> xml = new Holder<>();
        if (type != ObfuscatorType.NONE) {

            try {
                File fileCopy = this.file;
                if (fileCopy == null) {
                    Checks.fail();
                }

                switch (type) {
                    case ALLATORI:
                        ret = MappingParser.parse(fileCopy, xml);
                        break;
                    case DOTFUSCATOR:
                        ret = DotfuscatorParser.parse(fileCopy);
                        break;
                    case MCP:
                        // MCP data fills nameMappings instead of class entries, and mapFieldName
                        // and mapMethodName then prefer it over the class tables.
                        nameMappings = McpParser.parse(fileCopy);
                        break;
                    case PROGUARD:
                        ret = ProGuardParser.parse(fileCopy);
                        break;
                    case RETRO_GUARD:
                        ret = RetroGuardParser.parse(fileCopy);
                        break;
                    case YGUARD:
                        ret = XmlMappingParser.parse(fileCopy);
                        break;
                    case ZKM:
                        ret = TextMappingParser.load(fileCopy, xml);
                        break;
                    default:
                        Log.error(new Exception("Unknown obfuscator type: " + type));
                        break;
                }
            } catch (IOException ex) {
                Log.error(ex);
            }
        }

        loaded = true;

        for (ClassMapping cm : ret) {
            classesByOriginal.put(cm.getOriginalName(), cm);
            classesByObfuscated.put(cm.getObfuscatedName(), cm);
        }

        xmlQuery = xml.get();
    }

    public @NotNull ObfuscatorType getType() {
        ObfuscatorType type = this.type;
        if (type == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return type;
    }

    public @Nullable File getFile() {
        return file;
    }

    public void setSource(@NotNull ObfuscatorType type, @Nullable File logFile) {
        if (type == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (ObfuscatorType.NONE != type && logFile == null) {
            throw new IllegalArgumentException(
                    "logFile cannot be null; type=" + type);
        }

        // Setting the same type and an equal file does nothing, so the loaded tables and version
        // are kept as they are.
        if (this.type.equals(type) && Objects.equals(this.file, logFile)) {
            return;
        }

        this.type = type;
        this.file = logFile;
        version += 1;
        // Dropping the loaded flag and clearing the tables makes the next lookup parse the new
        // file; xmlQuery is replaced at that next load.
        loaded = false;
        classesByObfuscated.clear();
        classesByOriginal.clear();
        nameMappings = null;
    }

    public @NotNull String mapClassName(@NotNull String obfuscatedName) {
        if (obfuscatedName == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        String result;

        // Array and lambda suffixes are kept as they are and only the base class is translated;
        // for example, 'a[][]' maps 'a' and appends '[][]' again.
        int dim = obfuscatedName.indexOf('[');

        if (dim != -1) {
            result =
                    mapClass(obfuscatedName.substring(0, dim))
                            + obfuscatedName.substring(dim);
            if (result != null) {
                return result;
            }
        } else {
            int di = LambdaClassResolver.lambdaMarkerIndex(obfuscatedName);
            // A lambda marker at index 0 is not used as a split point, so only names with a
            // non-empty prefix are split.
            if (di > 0) {
                result =
                        mapClass(obfuscatedName.substring(0, di))
                                + obfuscatedName.substring(di);
                if (result != null) {
                    return result;
                }
            } else {
                result = mapClass(obfuscatedName);
                if (result != null) {
                    return result;
                }
            }
        }

        throw new IllegalStateException("Method must not return null");
    }

    private @NotNull String mapClass(@NotNull String obfuscatedName) {
        if (obfuscatedName == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        load();

        String result;
        // The DOTFUSCATOR type resolves the name through ClassNames.resolve with lookup; every
        // other type does one direct table lookup on the whole name.
        if (type == ObfuscatorType.DOTFUSCATOR) {
            result = ClassNames.resolve(obfuscatedName, lookup);
            if (result != null) {
                return result;
            }
        } else {
            result = mapClassByName(obfuscatedName);
            if (result != null) {
                return result;
            }
        }

        throw new IllegalStateException("Method must not return null");
    }

    private @NotNull String mapClassByName(@NotNull String obfuscatedName) {
        if (obfuscatedName == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        ClassMapping result = classesByObfuscated.get(obfuscatedName);
        String originalName;

        // Classes with no entry come back as given.
        originalName =
                (result == null) ? obfuscatedName : result.getOriginalName();

        if (originalName == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return originalName;
    }

    public @NotNull String mapFieldName(@NotNull String ownerName, @NotNull String fieldName) {
        if (ownerName == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (fieldName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        load();

        String cn;

        // The owner is looked up in classesByOriginal, so it must be given by its original name;
        // only the DOTFUSCATOR type first normalizes it with ClassNames.normalize.
        if (type != ObfuscatorType.DOTFUSCATOR) {
            cn = ownerName;
        } else {
            cn = ClassNames.normalize(ownerName);
        }

        String result;

        // A flat nameMappings table, when present, takes precedence and ignores the owner
        // entirely.
        if (nameMappings != null) {
            result = nameMappings.mapName(fieldName);
            if (result != null) {
                return result;
            }
        } else {
            ClassMapping cm = classesByOriginal.get(cn);

            // An unknown owner and an unknown field both yield the field name unchanged.
            if (cm == null) {
                if (fieldName != null) {
                    return fieldName;
                }
            } else {
                result = cm.getFieldMapping(fieldName);
                if (result == null) {
                    if (fieldName != null) {
                        return fieldName;
                    }
                } else if (result != null) {
                    return result;
                }
            }
        }

        throw new IllegalStateException("Method must not return null");
    }

    public @NotNull String mapMethodName(@NotNull String ownerName, @NotNull String signature, @NotNull String name) {
        if (ownerName == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (signature == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        load();

        String result;
        if (nameMappings != null) {
            result = nameMappings.mapName(name);
            if (result != null) {
                return result;
            }
        } else {
            // Unlike mapFieldName, the owner is not normalized. The entry is found by
            // methodKey(name, signature), so the signature must match the one used when the
            // mapping was added.
            ClassMapping cm = classesByOriginal.get(ownerName);

            if (cm == null) {
                if (name != null) {
                    return name;
                }
            } else {
                result = cm.getMethodMapping(name, signature);
                if (result == null) {
                    if (name != null) {
                        return name;
                    }
                } else if (result != null) {
                    return result;
                }
            }
        }

        throw new IllegalStateException("Method must not return null");
    }

    public @Nullable String mapFromXml(@Nullable String entity, @Nullable String label) {
        load();

        NameMapper xmlQuery = this.xmlQuery;
        String result;
        if (xmlQuery != null) {
            result = xmlQuery.lookup(entity, label);
            // An empty result from the mapper counts as no mapping, and the entity itself is
            // returned; without a mapper the entity is returned as it is.
            if (!StringUtils.isEmpty(result)) {
                return result;
            }
        }

        return entity;
    }

    /**
     * Group 1 is the leading whitespace plus 'at ', group 2 the dotted class name, group 3 the
     * method name (angle brackets allow <init>), and group 4 everything from '(' on. Group 2
     * backtracks to the last dot before a name followed by '(', so '\tat a.b.c(X.java:5)' splits
     * into 'a.b' and 'c'.
     */
    private static final Pattern STACK_FRAME = Pattern.compile("(\\s*at\\s+)([\\w$.]+)\\.([\\w$<>]+)(\\(.*)");

    /**
     * Maps the class and method names of a stack trace text, one "at class.method(...)" frame a
     * line; other lines stay as they are.
     */
    public @NotNull String resolveName(@NotNull String stackTrace) {
        StringBuilder result = new StringBuilder(stackTrace.length());
        // The -1 limit keeps trailing empty strings, so a trailing newline survives and the line
        // count stays the same.
        String[] lines = stackTrace.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (i > 0) result.append('\n');
            Matcher m = STACK_FRAME.matcher(line);
            if (!m.matches()) {
                result.append(line);
                continue;
            }
            // The method is looked up under the already translated class name with an empty
            // signature, so its key is ';' followed by the method name.
            String className = mapClassName(m.group(2));
            result.append(m.group(1)).append(className).append('.').append(mapMethodName(className, "", m.group(3))).append(m.group(4));
        }
        return result.toString();
    }

    public final @NotNull Set<? extends String> getClassNames() {
        load();
        // Returns the live key view of renamed class names, after making sure the file is loaded.
        Set<String> keySet = classesByObfuscated.keySet();
        if (keySet == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return keySet;
    }

    public final @NotNull Set<? extends String> getFieldNames(@NotNull String obfClassName) {
        if (obfClassName == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        load();
        // Checks.fail is called when the renamed class name has no entry.
        ClassMapping cm = classesByObfuscated.get(obfClassName);
        if (cm == null) {
            Checks.fail();
        }

        Set<? extends String> fieldNames = cm.getFieldNames();
        if (fieldNames == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return fieldNames;
    }

    public final @NotNull Set<? extends String> getMethodNames(@NotNull String obfClassName) {
        if (obfClassName == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        load();
        ClassMapping cm = classesByObfuscated.get(obfClassName);
        if (cm == null) {
            Checks.fail();
        }

        // Returns combined method keys, which ClassMapping.splitUniqueMethodId can separate into
        // signature and name.
        Set<? extends String> methodKeys = cm.getMethodKeys();
        if (methodKeys == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return methodKeys;
    }
}
