package cardservice;

import java.util.ArrayList;
import java.util.List;

/**
 * A tiny element tree for the answers of the card service stand-in: an element holds either text
 * or child elements, and writes itself without namespace prefixes (the answer's default namespace
 * applies).
 */
final class Xml {

    final String name;
    final String text;
    final List<Xml> children = new ArrayList<>();

    Xml(String name) {
        this(name, null);
    }

    Xml(String name, String text) {
        this.name = name;
        this.text = text;
    }

    /** Adds a text child; null becomes an empty element. */
    Xml add(String childName, Object value) {
        children.add(new Xml(childName, value == null ? "" : value.toString()));
        return this;
    }

    Xml add(Xml child) {
        children.add(child);
        return this;
    }

    /** The text of the first child with that name, or null. */
    String value(String childName) {
        for (Xml child : children) {
            if (child.name.equals(childName)) {
                return child.text;
            }
        }
        return null;
    }

    void write(StringBuilder sb) {
        sb.append('<').append(name).append('>');
        if (text != null) {
            sb.append(escape(text));
        }
        for (Xml child : children) {
            child.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
