package com.jalrevik.control.api.common.util;

import com.jalrevik.control.api.common.type.TypeFactory;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The XML form of the control API's data types, the wire form of its REST API (replies of the cloud and of a
 * master, callbacks of a master to the phone). One reflective mapping serves every type:
 * <ul>
 * <li>An object of a type of com.jalrevik.control.api.common.type is an element named after its type (the
 * interface an XImpl class implements, e.g. Device, or the class, e.g. Error). Its child elements are its fields
 * (those of its class and superclasses, the static and transient ones aside), named after the field, which is named
 * after its property (getUUID: UUID, getFriendlyName: friendlyName, isShared: shared). A null field is left out.</li>
 * <li>A field of a simple type (String, a number, a boolean) holds its value as text.</li>
 * <li>A field holding an object holds that object's element, so the element tells the kind of a Node.</li>
 * <li>A list or array field holds one element per item, in order (a null item is left out); a map field one
 * {@code <entry key="...">} element per entry, which holds the value.</li>
 * <li>An item or map value of a simple type is an element named after its class (String, Integer, Long,
 * Boolean, Double) holding the value as text; a value of any other class is written as a String of its
 * text.</li>
 * </ul>
 * Errors travel so in every reply:
 * {@code <DeviceResponse><errors><Error><code>1301</code><description>...</description><detail>...</detail></Error></errors><devices><Device><UUID>uuid:1</UUID>...</Device></devices></DeviceResponse>}.
 * Reading ignores the elements that match no field and the whitespace between elements.
 */
public class XMLUtil {

    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String ENTRY = "entry";
    private static final String KEY = "key";

    private XMLUtil() {
    }

    /**
     * @param object an object of a type of com.jalrevik.control.api.common.type
     * @return its XML form
     */
    public static String toXML(Object object) {
        StringBuilder xml = new StringBuilder(XML_DECLARATION);
        writeObject(xml, object);
        return xml.toString();
    }

    /**
     * @param xml the XML form of an object
     * @param type the type expected; when the root element names a subtype of it, an object of that subtype is made
     * @return the object
     * @throws Exception when the XML is not well formed or a value does not fit its field
     */
    public static <T> T toObject(String xml, Class<T> type) throws Exception {
        DocumentBuilderFactory factory = com.jalrevik.upnp.util.XMLUtil.newDocumentBuilderFactory();
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        Class<?> rootType = TypeFactory.getType(root.getTagName());
        return type.cast(readObject(root, rootType != null && type.isAssignableFrom(rootType) ? rootType : type));
    }

    private static void writeObject(StringBuilder xml, Object object) {
        String name = TypeFactory.getTypeName(object.getClass());
        if (name == null) {
            throw new IllegalArgumentException("Not a type of the control API: " + object.getClass().getName());
        }
        xml.append('<').append(name).append('>');
        for (Class<?> c = object.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (isMapped(field)) {
                    Object value = get(field, object);
                    if (value != null) {
                        xml.append('<').append(field.getName()).append('>');
                        writeValue(xml, value, field.getType());
                        xml.append("</").append(field.getName()).append('>');
                    }
                }
            }
        }
        xml.append("</").append(name).append('>');
    }

    private static void writeValue(StringBuilder xml, Object value, Class<?> declaredType) {
        if (isSimple(declaredType)) {
            escape(xml, value.toString(), false);
        } else if (declaredType.isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                writeItem(xml, Array.get(value, i));
            }
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                writeItem(xml, item);
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                xml.append('<').append(ENTRY).append(' ').append(KEY).append("=\"");
                escape(xml, String.valueOf(entry.getKey()), true);
                xml.append("\">");
                writeItem(xml, entry.getValue());
                xml.append("</").append(ENTRY).append('>');
            }
        } else {
            writeItem(xml, value);
        }
    }

    private static void writeItem(StringBuilder xml, Object item) {
        if (item == null) {
            return;
        }
        if (TypeFactory.getTypeName(item.getClass()) != null) {
            writeObject(xml, item);
        } else {
            String name = isSimple(item.getClass()) ? item.getClass().getSimpleName() : "String";
            xml.append('<').append(name).append('>');
            escape(xml, item.toString(), false);
            xml.append("</").append(name).append('>');
        }
    }

    private static Object readObject(Element element, Class<?> type) throws Exception {
        Object object = TypeFactory.getInstance(type);
        for (Element child : children(element)) {
            Field field = findField(object.getClass(), child.getTagName());
            if (field != null) {
                field.set(object, readValue(child, field.getType()));
            }
        }
        return object;
    }

    private static Object readValue(Element element, Class<?> type) throws Exception {
        if (isSimple(type)) {
            return parseSimple(element.getTextContent(), type);
        }
        List<Element> children = children(element);
        if (type.isArray()) {
            Object array = Array.newInstance(type.getComponentType(), children.size());
            for (int i = 0; i < children.size(); i++) {
                Array.set(array, i, readItem(children.get(i)));
            }
            return array;
        } else if (List.class.isAssignableFrom(type)) {
            List<Object> list = new ArrayList<Object>();
            for (Element child : children) {
                list.add(readItem(child));
            }
            return list;
        } else if (Map.class.isAssignableFrom(type)) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Element entry : children) {
                List<Element> value = children(entry);
                map.put(entry.getAttribute(KEY), value.isEmpty() ? null : readItem(value.get(0)));
            }
            return map;
        }
        return children.isEmpty() ? null : readItem(children.get(0));
    }

    private static Object readItem(Element element) throws Exception {
        String name = element.getTagName();
        for (Class<?> simple : new Class<?>[] {String.class, Integer.class, Long.class, Boolean.class, Double.class}) {
            if (simple.getSimpleName().equals(name)) {
                return parseSimple(element.getTextContent(), simple);
            }
        }
        Class<?> type = TypeFactory.getType(name);
        if (type == null) {
            throw new IllegalArgumentException("Unknown element: " + name);
        }
        return readObject(element, type);
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type == String.class || type == Integer.class || type == Long.class
                || type == Boolean.class || type == Double.class;
    }

    private static Object parseSimple(String text, Class<?> type) {
        if (type == String.class) {
            return text;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text.trim());
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(text.trim());
        }
        throw new IllegalArgumentException("Not a simple type: " + type.getName());
    }

    private static boolean isMapped(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic();
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && isMapped(field)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static Object get(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<Element>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) nodes.item(i));
            }
        }
        return children;
    }

    private static void escape(StringBuilder xml, String text, boolean isAttribute) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> xml.append("&amp;");
                case '<' -> xml.append("&lt;");
                case '>' -> xml.append("&gt;");
                case '"' -> xml.append(isAttribute ? "&quot;" : "\"");
                // kept as references, a parser would turn them into plain line feeds or spaces
                case '\r' -> xml.append("&#13;");
                case '\n' -> xml.append(isAttribute ? "&#10;" : "\n");
                case '\t' -> xml.append(isAttribute ? "&#9;" : "\t");
                default -> xml.append(c);
            }
        }
    }
}
