/*
 * Reads an XML mapping file into ClassMapping objects, using only the first "map" element under
 * the document root. Its children are walked twice: the first pass collects package and class
 * renames so the second can build each class's full declared name wherever those entries appear.
 * In the second pass, method and field elements attach to the most recent class element. Missing
 * attributes and malformed method descriptions raise IOException.
 */
package com.alvero.mapping.xml;

import com.alvero.util.StringUtils;
import com.alvero.util.ElementIterator;
import com.alvero.util.XmlUtils;
import com.alvero.util.Checks;
import com.alvero.obfuscator.ClassMapping;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public final class XmlMappingParser {
  private XmlMappingParser() {}

  public static ClassMapping[] parse(@NotNull File file) throws IOException {
    Map<String, String> map = new HashMap<>();
    List<ClassMapping> mapping = new ArrayList<>();

    Element mapDeclaration = XmlUtils.parse(file).getDocumentElement();
    ElementIterator mapTags = new ElementIterator(mapDeclaration, "map");
    if (!mapTags.hasNext()) {
      throw new IOException(file.getAbsolutePath() + ": missing tag 'map'");
    }

    Element mapTag = mapTags.nextElement();
    HashMap<String, String> declaredClasses = new HashMap<>();
    ElementIterator it = new ElementIterator(mapTag);
    for (Element element : it) {
      // Every child, whatever its tag, needs non-empty name and map attributes, or the whole parse
      // fails.
      String obf = requireAttribute(element, "name");
      String de = requireAttribute(element, "map");
      if ("package".equals(element.getTagName())) {
        addPackage(obf, de, map);
      } else if ("class".equals(element.getTagName())) {
        declaredClasses.put(obf, de);
      }
    }
    ClassMapping classMapping = null;
    it = new ElementIterator(mapTag);
    for (Element element : it) {
      String obf = requireAttribute(element, "name");
      String de = requireAttribute(element, "map");
      if ("class".equals(element.getTagName())) {
        classMapping =
            createClass(obf, map, declaredClasses);
        mapping.add(classMapping);
      } else if ("method".equals(element.getTagName())) {
        if (classMapping == null) {
          // a method tag must follow a class tag
          Checks.assertionFailed();
        }
        addMethod(obf, de, classMapping);
      } else if ("field".equals(element.getTagName())) {
        if (classMapping == null) {
          // a field tag must follow a class tag
          Checks.assertionFailed();
        }
        // Field entries are stored as given, with no check on their names.
        classMapping.addFieldMapping(obf, de);
      }
    }
    return ClassMapping.toArray(mapping);
  }

  private static void addPackage(
      @NotNull String obf, String de, @NotNull Map<String, String> map) {
    String prefix = "";
    int pos = obf.lastIndexOf('.');
    if (pos != -1) {
      String parent = obf.substring(0, pos);
      // A parent's renamed form is used only if that package was added earlier; otherwise the
      // parent name is kept. With a → x stored, package a.b mapped to y becomes x.y.
      prefix = StringUtils.orDefault(map.get(parent), parent) + ".";
    }
    map.put(obf, prefix + de);
  }

  private static @NotNull ClassMapping createClass(
      @NotNull String obfuscated, @NotNull Map<String, String> packages,
      @NotNull HashMap<String, String> declaredClasses) {
    String packagePrefix = "";
    int pos = obfuscated.lastIndexOf('.');
    if (pos != -1) {
      String parent = obfuscated.substring(0, pos);
      packagePrefix = StringUtils.orDefault(packages.get(parent), parent) + ".";
    }
    StringBuilder builder = new StringBuilder();
    builder.append(packagePrefix);
    // Each loop turn takes a longer prefix ending before the next '$' and appends its declared
    // name, joined by '$'. E.g. a.b$c with a → x, a.b → Outer and a.b$c → Inner builds
    // x.Outer$Inner.
    int end = 0;
    boolean first = false;
    int start;
    do {
      // Searching from end + 1 means a '$' at index 0 never splits the name.
      start = obfuscated.indexOf('$', end + 1);
      end = start == -1 ? obfuscated.length() : start;
      if (first) {
        builder.append('$');
      } else {
        first = true;
      }
      String obfClassPart = obfuscated.substring(0, end);
      String declaredClassPart = declaredClasses.get(obfClassPart);
      if (declaredClassPart != null) {
        builder.append(declaredClassPart);
      } else {
        // A prefix with no class entry falls back to StringUtils.substringAfterLastOf with the
        // characters . and $.
        builder.append(StringUtils.substringAfterLastOf(obfClassPart, ".$"));
      }
    } while (start != -1);
    return new ClassMapping(obfuscated, builder.toString());
  }

  private static void addMethod(
      @NotNull String obfuscated, @NotNull String declared,
      @NotNull ClassMapping classMapping) throws IOException {
    // The return type before the first space is discarded: "void a(int)" yields name a and
    // signature "(int)".
    int pos = obfuscated.indexOf(' ');
    if (pos == -1) {
      throw new IOException("Wrong method description, no space between type and name of method: \""
                            + obfuscated + "\"");
    }
    String nameAndSignature = obfuscated.substring(pos + 1);
    pos = nameAndSignature.indexOf('(');
    if (pos == -1 || !nameAndSignature.endsWith(")")) {
      throw new IOException("Wrong method signature description, no brackets: \"" + obfuscated + "\"");
    }
    String obfuscatedName = nameAndSignature.substring(0, pos);
    String signature = nameAndSignature.substring(pos);
    classMapping.addMethodMapping(obfuscatedName, signature, declared);
  }

  private static @NotNull String requireAttribute(@NotNull Element element, @NotNull String name)
      throws IOException {
    // DOM getAttribute returns an empty string for an absent attribute, so missing and empty are
    // rejected alike.
    String value = element.getAttribute(name);
    if (value.isEmpty()) {
      throw new IOException("Tag \"" + element.getTagName() + "\" does not have attribute \"" + name
                            + "\" or it is empty");
    }
    return value;
  }
}
