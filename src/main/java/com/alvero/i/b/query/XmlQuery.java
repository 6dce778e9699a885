/*
 * Holds a named heap query that can be switched on or off, whose XML text is parsed on demand into
 * a tree of Filter objects; evaluate passes a snapshot to the root of that tree. setText stores
 * new text and clears the cached validity. isValid or parse then turns the text into a DOM
 * document, and parseQuery walks it recursively, mapping each tag to a filter and nesting child
 * filters for and, or, not, reachable-objects and retained-objects. Helper methods check the shape
 * of each element (no children, exactly one child, a required child or attribute) and report
 * violations as ParseException with offset 0. evaluate reads query, which only parse assigns.
 */
package com.alvero.i.b.query;

import com.alvero.heap.stats.NameLists;
import com.alvero.heap.stats.RootType;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.ReachabilityLevel;
import com.alvero.util.ElementIterator;
import com.alvero.util.StringUtils;
import com.alvero.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class XmlQuery extends Filter {
    private String myName;
    private String text;
    /**
     * Root filter built by the last parse that got past parseQuery; setText does not reset it.
     */
    private Filter query;
    /**
     * Three states: null means the current text has not been parsed yet, false means the last
     * parse threw, and true means it succeeded.
     */
    private @Nullable Boolean valid;
    private boolean enabled;

    public XmlQuery(String name, String text, boolean enabled) {
        setName(name);
        setText(text);
        setEnabled(enabled);
    }

    /**
     * Copies only the name, text and enabled flag. The constructor chain runs setText, so the copy
     * starts with unknown validity and builds its own filter tree when it is next parsed.
     */
    public XmlQuery(@NotNull XmlQuery copyFrom) {
        this(
                Objects.requireNonNull(copyFrom).getName(),
                copyFrom.getText(),
                copyFrom.isEnabled()
        );
    }

    @Override
    public @NotNull String getName() {
        String myName = this.myName;
        if (myName == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return myName;
    }

    public void setName(@NotNull String name) {
        if (name == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        myName = name;
    }

    public @NotNull String getText() {
        String text = this.text;
        if (text == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return text;
    }

    public void setText(String text) {
        this.text = text;
        valid = null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void parse() throws IOException, ParseException, SAXException {
        // Set to false before any step that can throw, so an exception from the XML parser or from
        // parseQuery leaves the query marked invalid rather than unknown.
        valid = false;

        DocumentBuilder parser = XmlUtils.newDocumentBuilder();
        // The text is stored without an XML declaration. One naming UTF-8 is prepended, and the
        // whole string is encoded as UTF-8, so the declared and actual encodings agree.
        String document = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + text;
        Document db = parser
                .parse(new ByteArrayInputStream(StringUtils.toUtf8Bytes(document)));
        // Only the document's root element is interpreted, and it becomes the top of the filter
        // tree.
        query = parseQuery(db.getDocumentElement());

        valid = true;
    }

    public boolean isValid() {
        // Parses lazily on the first call after construction or setText. Any exception is
        // swallowed because parse has already set valid to false, so the unboxing on return never
        // sees null.
        if (valid == null) {
            try {
                parse();
            } catch (Exception ignored) {
            }
        }

        return valid;
    }

    @Override
    public ObjectNode evaluate(HeapSnapshot snapshot) {
        return query.evaluate(snapshot);
    }

    /**
     * Turns one element into a filter according to its tag name, recursing into children for the
     * combining tags; unknown tags throw ParseException. For example, <not><roots/></not> yields a
     * NegationFilter wrapping a KindFilter over RootType.ALL_GC_ROOTS.
     */
    private static @NotNull Filter parseQuery(@NotNull Element elem)
            throws ParseException {
        if (elem == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        Filter result;

        if ("objects".equals(elem.getTagName())) {
            assertNoChildren(elem);
            String className = getRequiredAttribute(elem, "class");
            // subclasses is optional and defaults to true. When present it must be 'true' or
            // 'false' in any letter case, so 'TRUE' is accepted but 'yes' is rejected.
            Attr subclasses = elem.getAttributeNode("subclasses");
            boolean doSubtypes;

            if (subclasses == null) {
                doSubtypes = true;
            } else if ("true".equalsIgnoreCase(subclasses.getValue())) {
                doSubtypes = true;
            } else if ("false".equalsIgnoreCase(subclasses.getValue())) {
                doSubtypes = false;
            } else {
                throw new ParseException(
                        "value of attribute 'subclasses' should be either 'true' or 'false'",
                        0
                );
            }

            // Any exception thrown while building the RecursiveRegexFilter is rethrown as a
            // ParseException carrying only its message, so callers see one exception type for bad
            // input.
            try {
                result = new RecursiveRegexFilter(className, doSubtypes);
            } catch (Exception e) {
                throw new ParseException(e.getMessage(), 0);
            }
        } else if ("roots".equals(elem.getTagName())) {
            assertNoChildren(elem);
            result = new KindFilter(RootType.ALL_GC_ROOTS);
        } else if ("generation".equals(elem.getTagName())) {
            assertNoChildren(elem);
            String generation = getRequiredAttribute(elem, "name");
            result = new StringRegexFilter(generation);
        } else if ("and".equals(elem.getTagName())) {
            // Every element child becomes an operand. The array is sized by count() before
            // iterating, so an <and> with no element children produces an AndSet over an empty
            // array.
            ElementIterator children = new ElementIterator(elem);
            Filter[] sub = new Filter[children.count()];

            for (int i = 0; i < sub.length; i++) {
                sub[i] = parseQuery(children.nextElement());
            }

            result = new AndSet(sub);
        } else if ("or".equals(elem.getTagName())) {
            // Built the same way as 'and', but the operands are combined with OrSet.
            ElementIterator children = new ElementIterator(elem);
            Filter[] sub = new Filter[children.count()];

            for (int i = 0; i < sub.length; i++) {
                sub[i] = parseQuery(children.nextElement());
            }

            result = new OrSet(sub);
        } else if ("not".equals(elem.getTagName())) {
            // getOnlyChild makes <not> reject zero children or several children.
            Filter subSet = parseQuery(getOnlyChild(elem));
            result = new NegationFilter(subSet);
        } else if ("reachable-objects".equals(elem.getTagName())) {
            // reachable-objects needs three named children: from and object-filter each wrap
            // exactly one nested query, and field-filter lists field rules per class.
            Filter from = parseQuery(getOnlyChild(getRequiredChild(elem, "from")));
            Filter of =
                    parseQuery(getOnlyChild(getRequiredChild(elem, "object-filter")));
            Element blacklist = getRequiredChild(elem, "field-filter");
            ElementIterator children = new ElementIterator(blacklist);
            NameLists[] lists = new NameLists[children.count()];

            for (int i = 0; i < lists.length; i++) {
                Element child = children.nextElement();

                // Only <class> entries are allowed inside field-filter; any other tag aborts the
                // parse, with that tag's name in the message.
                if (!"class".equals(child.getTagName())) {
                    throw new ParseException("'field-filter' should have 'class' sub-tags, found '"
                                                     + child.getTagName() + "'", 0);
                }

                String className = getRequiredAttribute(child, "name");
                lists[i] = new NameLists(className);

                // Each <allowed field=...> adds an include and each <forbidden field=...> adds an
                // exclude to this class's NameLists; a missing field attribute throws
                // ParseException.
                for (Element allowed : new ElementIterator(child, "allowed")) {
                    String field = getRequiredAttribute(allowed, "field");
                    lists[i].addInclude(field);
                }

                for (Element forbidden : new ElementIterator(child, "forbidden")) {
                    String field = getRequiredAttribute(forbidden, "field");
                    lists[i].addExclude(field);
                }
            }

            result = new ReachabilityFilter(from, of, lists);
        } else if ("retained-objects".equals(elem.getTagName())) {
            // retained-objects wraps its single child query in a ComplementFilter.
            Filter original = parseQuery(getOnlyChild(elem));
            result = new ComplementFilter(original);
        } else if ("strong-reachable".equals(elem.getTagName())) {
            // The four reachability tags take no children, and each selects one ReachabilityLevel
            // through a KeyLookupFilter.
            assertNoChildren(elem);
            result = new KeyLookupFilter(ReachabilityLevel.STRONG);
        } else if ("weak-soft-reachable".equals(elem.getTagName())) {
            assertNoChildren(elem);
            result = new KeyLookupFilter(ReachabilityLevel.WEAK_OR_SOFT);
        } else if ("pending-finalization".equals(elem.getTagName())) {
            assertNoChildren(elem);
            result =
                    new KeyLookupFilter(ReachabilityLevel.FINALIZER);
        } else if ("unreachable".equals(elem.getTagName())) {
            assertNoChildren(elem);
            result = new KeyLookupFilter(ReachabilityLevel.UNREACHABLE);
        } else {
            throw new ParseException("unexpected element: " + elem.getTagName(), 0);
        }

        Filter result2 = result;
        if (result2 == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result2;
    }

    private static void assertNoChildren(@NotNull Element elem)
            throws ParseException {
        if (elem == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Only element children count; a fresh ElementIterator is created just to test whether it
        // yields a first element.
        if (new ElementIterator(elem).hasNext()) {
            throw new ParseException(
                    "element '" + elem.getTagName() + "' allows no children",
                    0
            );
        }
    }

    private static @NotNull String getRequiredAttribute(@NotNull Element elem, String name) throws ParseException {
        if (elem == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // getAttributeNode returns null only when the attribute is absent, which lets a missing
        // attribute be reported by name.
        Attr attr = elem.getAttributeNode(name);
        if (attr == null) {
            throw new ParseException(
                    "element '" + elem.getTagName() + "' requires attribute '" + name
                            + "'",
                    0
            );
        }
        String result = attr.getValue();
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    private static Element getRequiredChild(@NotNull Element parent, String name) throws ParseException {
        if (parent == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Looks the child up by name through XmlUtils.findChild and turns a null result into a
        // ParseException naming both elements.
        Element child = XmlUtils.findChild(parent, name);

        if (child == null) {
            throw new ParseException("element '"
                                             + parent.getTagName()
                                             + "' should contain element '"
                                             + name
                                             + "'", 0);
        }

        return child;
    }

    private static Element getOnlyChild(@NotNull Element parent) throws ParseException {
        if (parent == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        ElementIterator children = new ElementIterator(parent);

        // Requires exactly one element child; for example, a <from> holding two queries fails here
        // rather than quietly using the first.
        if (children.count() != 1) {
            throw new ParseException("element '"
                                             + parent.getTagName()
                                             + "' requires one and only one child", 0);
        }

        return children.nextElement();
    }
}
