/*
 * Turns an XML map file into ClassMapping objects. parse goes through the type elements found by
 * descendants and reads each one's name and newname with childText, then its method and field
 * elements. orName makes a missing newname fall back to the original name. A method signature is
 * cut down to its parenthesised part before MethodInfo.toDescriptor sees it. A type, method or
 * field without a name child is skipped.
 */
package com.alvero.obfuscator.dotfuscator;

import com.alvero.obfuscator.ClassMapping;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.util.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a Dotfuscator map file: type elements with name and newname, and their method and field
 * lists, each entry with name, newname and signature. Entries without newname keep their name.
 */
public final class DotfuscatorParser {
  private DotfuscatorParser() {
  }

  @NotNull
  public static ClassMapping[] parse(@NotNull File file) throws IOException {
    Element root = XmlUtils.parse(file).getDocumentElement();
    ArrayList<ClassMapping> result = new ArrayList<>();
    // collect stops at each match, so a type element nested inside another type element is not
    // returned as a type of its own.
    for (Element type : descendants(root, "type")) {
      String name = childText(type, "name");
      if (name == null) continue;
      // orName treats an absent or empty newname as no rename, so a type that was not renamed maps
      // to itself.
      ClassMapping mapping = new ClassMapping(name, orName(childText(type, "newname"), name));
      result.add(mapping);
      for (Element method : descendants(type, "method")) {
        String methodName = childText(method, "name");
        if (methodName == null) continue;
        mapping.addMethodMapping(methodName, toSignature(childText(method, "signature")), orName(childText(method, "newname"), methodName));
      }
      for (Element field : descendants(type, "field")) {
        String fieldName = childText(field, "name");
        if (fieldName == null) continue;
        mapping.addFieldMapping(fieldName, orName(childText(field, "newname"), fieldName));
      }
    }
    return ClassMapping.toArray(result);
  }

  /**
   * "void(int32,string)" gives "(int32, string)".
   */
  @NotNull
  private static String toSignature(@Nullable String signature) {
    // A missing signature, or one without a '(' before its last ')', gives "()". For
    // "void(int32,string)", open is 4 and close is 17, so "(int32,string)" goes to toDescriptor.
    if (signature == null) return "()";
    int open = signature.indexOf('(');
    int close = signature.lastIndexOf(')');
    if (open < 0 || close < open) return "()";
    return MethodInfo.toDescriptor(signature.substring(open, close + 1), true);
  }

  @NotNull
  private static String orName(@Nullable String newName, @NotNull String name) {
    return newName == null || newName.isEmpty() ? name : newName;
  }

  @Nullable
  private static String childText(@NotNull Element parent, @NotNull String tag) {
    // Only direct children are checked, and the first one with the tag wins. Its whole text
    // content is trimmed, so a present but empty element gives "" rather than null.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
        return n.getTextContent().trim();
      }
    }
    return null;
  }

  /**
   * The elements with the tag below parent, not looking into nested elements of the same tag.
   */
  @NotNull
  private static ArrayList<Element> descendants(@NotNull Element parent, @NotNull String tag) {
    ArrayList<Element> result = new ArrayList<>();
    collect(parent, tag, result);
    return result;
  }

  private static void collect(@NotNull Element parent, @NotNull String tag, @NotNull ArrayList<Element> result) {
    // Walks depth-first in document order. A matching element is added but not entered; any other
    // element is searched recursively.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element)) continue;
      Element e = (Element) n;
      if (tag.equals(e.getTagName())) {
        result.add(e);
      }
      else {
        collect(e, tag, result);
      }
    }
  }
}
