/*
 * Reads an XML mapping file into class mappings and a source-file lookup. parse takes the first
 * 'mapping' element under the root, builds one ClassMapping per 'class' child with its field and
 * method entries, and returns them as an array. It also fills a SourceMapper from the 'sources'
 * sections and hands it to the caller through the holder.
 */
package com.alvero.obfuscator.mapping;

import com.alvero.obfuscator.ClassMapping;
import com.alvero.obfuscator.NameMapper;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.util.ElementIterator;
import com.alvero.util.Holder;
import com.alvero.util.StringUtils;
import com.alvero.util.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class MappingParser {
  private MappingParser() {
  }

  @SuppressWarnings({"ConstantConditions"})
  public static ClassMapping[] parse(@NotNull File file, @NotNull Holder<NameMapper> h) throws IOException {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (h == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    ArrayList<ClassMapping> classes = new ArrayList<ClassMapping>();
    Document document = XmlUtils.parse(file);
    Element root = document.getDocumentElement();
    ElementIterator it = new ElementIterator(root, "mapping");
    // A file without a 'mapping' element is rejected; only the first one is read, so any others
    // are ignored.
    if (!it.hasNext()) {
      throw new IOException(file.getAbsolutePath() + ": missing tag 'mapping'");
    }
    Element mapping = it.nextElement();
    ArrayList<ClassMapping> userClasses = classes;
    for (Element classElement : new ElementIterator(mapping, "class")) {
      ClassMapping c = new ClassMapping(XmlUtils.getAttribute(classElement, "old"), XmlUtils.getAttribute(classElement, "new"));
      userClasses.add(c);
      String fd;
      for (Element fieldElement : new ElementIterator(classElement, "field")) {
        fd = XmlUtils.getAttribute(fieldElement, "old");
        // Only the text before the first space of the old field entry is kept as the field name.
        c.addFieldMapping(StringUtils.substringBefore(fd, ' '), XmlUtils.getAttribute(fieldElement, "new"));
      }
      String md;
      for (Element methodElement : new ElementIterator(classElement, "method")) {
        md = XmlUtils.getAttribute(methodElement, "old");
        // The old method entry is split at its first '(': the part before it is the name, and the
        // rest, with '(' put back, is converted to a descriptor. For example, "run(int)" gives the
        // name "run" and "(int)" for conversion.
        c.addMethodMapping(StringUtils.substringBefore(md, '('), MethodInfo.toDescriptor('(' + StringUtils.substringAfter(md, '('), true), XmlUtils.getAttribute(methodElement, "new"));
      }
    }
    SourceMapper sources = new SourceMapper();
    // The holder receives the mapper before it is filled; addSource calls made afterwards are
    // visible through the same instance.
    h.set(sources);
    for (Element sourcesElement : new ElementIterator(mapping, "sources")) {
      for (Element classElement : new ElementIterator(sourcesElement, "source")) {
        // Keyed by the new class name and giving the old entry; a repeated class keeps the last
        // value put.
        sources.addSource(XmlUtils.getAttribute(classElement, "new"), XmlUtils.getAttribute(classElement, "old"));
      }
    }
    return ClassMapping.toArray(userClasses);
  }

  private static final class SourceMapper implements NameMapper {
    private final HashMap<String, String> sources = new HashMap<String, String>();

    @Override
    @Nullable
    public String lookup(@Nullable String name, @Nullable String context) {
      // The context argument is ignored; lookup is by name alone.
      return sources.get(name);
    }

    void addSource(@NotNull String className, @NotNull String sourceFileName) {
      if (className == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (sourceFileName == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      sources.put(className, sourceFileName);
    }
  }
}
