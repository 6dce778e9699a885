/*
 * Reads XML files into DOM documents, writes documents back to files as indented UTF-8, and looks
 * up child elements, text and attributes of elements. Each parse and each new document get a fresh
 * DocumentBuilder from newDocumentBuilder, so no parser state is kept between calls. SAX parse
 * errors and transform errors in write are both rethrown as IOException, so callers handle one
 * checked exception type for reading and writing.
 */
package com.alvero.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the XML files the UI reads and writes. A file that is not well-formed XML gives
 * IOException.
 */
public final class XmlUtils {
  private XmlUtils() {
  }

  @NotNull
  public static DocumentBuilder newDocumentBuilder() {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      // The checked ParserConfigurationException is wrapped unchecked so that callers of the parse
      // and create methods need not declare it.
      throw new RuntimeException(e);
    }
  }

  @NotNull
  public static Document parse(@NotNull File file) throws IOException {
    // Try-with-resources closes the buffered file stream whether parsing returns or throws.
    try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
      return parse(is);
    }
  }

  @NotNull
  public static Document parse(@NotNull InputStream is) throws IOException {
    try {
      return newDocumentBuilder().parse(is);
    } catch (SAXException e) {
      // The SAX message becomes the IOException message, and the SAXException is kept as its
      // cause.
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * Writes the document as indented UTF-8.
   */
  public static void write(@NotNull Document document, @NotNull File file) throws IOException {
    // FileOutputStream replaces any existing content of the file as soon as it is opened.
    try (OutputStream os = new FileOutputStream(file)) {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      // INDENT alone leaves the indent width to the transformer, and this Apache XSLT property
      // sets it to two spaces.
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      transformer.transform(new DOMSource(document), new StreamResult(os));
    } catch (TransformerException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * The root element of a new, otherwise empty document.
   */
  @NotNull
  public static Element createRootElement(@NotNull String name) {
    // The document owns the returned root, and the caller reaches it through getOwnerDocument to
    // create further nodes.
    Document document = newDocumentBuilder().newDocument();
    Element root = document.createElement(name);
    document.appendChild(root);
    return root;
  }

  /**
   * The first child element with this tag name, or null.
   */
  @Nullable
  public static Element findChild(@NotNull Element parent, @NotNull String name) {
    ElementIterator it = new ElementIterator(parent, name);
    // Only the first element the iterator yields is taken; later matches are ignored.
    return it.hasNext() ? it.nextElement() : null;
  }

  /**
   * The trimmed text of the first child element with this tag name, or "" when there is none.
   */
  @NotNull
  public static String childText(@NotNull Element parent, @NotNull String name) {
    Element child = findChild(parent, name);
    return child != null ? elementText(child) : "";
  }

  @NotNull
  public static String elementText(@NotNull Element element) {
    // getTextContent joins the text of all descendants, so the text of nested elements is included
    // before trimming.
    String text = element.getTextContent();
    return text != null ? text.trim() : "";
  }

  /**
   * As DOM has it: "" when the attribute is absent.
   */
  @NotNull
  public static String getAttribute(@NotNull Element element, @NotNull String name) {
    return element.getAttribute(name);
  }

  @Nullable
  public static String getOptionalAttribute(@NotNull Element element, @NotNull String name) {
    // hasAttribute tells an absent attribute from one set to "", which getAttribute alone cannot
    // do.
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }

  public static boolean getBoolean(@NotNull Element element, @NotNull String name, boolean defaultValue) {
    String value = getOptionalAttribute(element, name);
    // Boolean.parseBoolean gives true only for "true" in any letter case, so a present value such
    // as "yes" reads as false, not as the default.
    return value != null ? Boolean.parseBoolean(value) : defaultValue;
  }
}
