/*
 * Converts between DIDL-Lite XML text and DIDLObject values. parse configures a SAX reader, runs
 * the text through a DIDLHandler and returns the handler's objects. The toXML methods wrap one
 * item's markup, built by itemToXML, in a DIDL-Lite root element that declares the dc, upnp and
 * dlna namespaces. Item and container markup both write title and class, then res elements where
 * included, then each named property through addIfPresent.
 */
package com.jalrevik.android.remote.upnp;

import com.jalrevik.android.rpc.upnp.cdir.Container;
import com.jalrevik.android.rpc.upnp.cdir.DIDLObject;
import com.jalrevik.android.rpc.upnp.cdir.Item;
import com.jalrevik.android.rpc.upnp.cdir.Res;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class DIDLUtils {

    static final String DIDL_HEADER_TAG = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">";
    static final String DIDL_FOOTER_TAG = "</DIDL-Lite>";

    public static List<DIDLObject> parse(boolean shared, boolean channel, String didl) throws SAXException, IOException {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
        // With namespace processing off, handlers see prefixed names such as dc:title as plain
        // qualified names.
        reader.setFeature("http://xml.org/sax/features/namespaces", false);
        // never resolve external entities from untrusted documents
        reader.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        DIDLHandler handler = new DIDLHandler(shared, channel);
        reader.setContentHandler(handler);
        // escape stray ampersands that do not start an entity reference
        String clean = didl.replaceAll("&([^;]+(?!(?:\\w|;)))", "&amp;$1");
        reader.parse(new InputSource(new StringReader(clean)));
        return handler.getDIDL();
    }

    /**
     * Full form including res elements; toXMLStripped below differs only by leaving them out.
     */
    public static String toXML(Item item) {
        StringBuffer buffy = new StringBuffer();
        buffy.append(DIDL_HEADER_TAG);
        buffy.append(itemToXML(item, true));
        buffy.append(DIDL_FOOTER_TAG);
        return buffy.toString();
    }

    public static String toXMLStripped(Item item) {
        StringBuffer buffy = new StringBuffer();
        buffy.append(DIDL_HEADER_TAG);
        buffy.append(itemToXML(item, false));
        buffy.append(DIDL_FOOTER_TAG);
        return buffy.toString();
    }

    /**
     * Returns a new buffer; the title and property values pass through escapeXml, and includeRes
     * decides whether res elements are written.
     */
    static StringBuffer itemToXML(Item item, boolean includeRes) {
        StringBuffer buffy = new StringBuffer();
        buffy.append("<item ");
        buffy.append("id=\"");buffy.append(item.getId());
        buffy.append("\" parentId=\"");buffy.append(item.getParentId());
        buffy.append("\">");
        buffy.append("<dc:title>");buffy.append(escapeXml(item.getTitle())); buffy.append("</dc:title>");
        buffy.append("<upnp:class>");buffy.append(item.getUpnpClass());buffy.append("</upnp:class>");
        if(includeRes) {
            buffy = addResElements(buffy, item);
        }
        buffy = addExtraProperties(buffy, item);
        buffy.append("</item>");
        return buffy;
    }

    static StringBuffer containerToXML(Container item) {
        StringBuffer buffy = new StringBuffer();
        buffy.append("<container ");
        buffy.append("id=\"");buffy.append(item.getId());
        buffy.append("\" parentId=\"");buffy.append(item.getParentId());
        buffy.append("\" childCount=\"");buffy.append(item.getChildCount());
        buffy.append("\">");
        buffy.append("<dc:title>");buffy.append(escapeXml(item.getTitle())); buffy.append("</dc:title>");
        buffy.append("<upnp:class>");buffy.append(item.getUpnpClass());buffy.append("</upnp:class>");
        // Containers always include their res elements, written before the extra properties.
        buffy = addExtraProperties(addResElements(buffy, item), item);
        buffy.append("</container>");
        return buffy;
    }

    /**
     * A null protocolInfo or URL is written as an empty string so each res element stays complete;
     * the same buffer is returned so calls can be chained.
     */
    static StringBuffer addResElements(StringBuffer buffy, DIDLObject o) {
        Res[] res = o.getRes();
        if(res != null) {
            for(Res r : res) {
                buffy.append("<res ");
                String s = r.getProtocolInfo();
                buffy.append("protocolInfo=\"");
                if(s == null) {
                    s = "";
                }
                buffy.append(s);buffy.append("\"");
                buffy.append(">");
                s = r.getUrl();
                if(s == null) {
                    s = "";
                }
                buffy.append(escapeXml(s));
                buffy.append("</res>");
            }
        }
        return buffy;
    }

    static StringBuffer addExtraProperties(StringBuffer buffy, DIDLObject o) {

        for( Object key : o.getPropertyNames() ) {
            buffy = addIfPresent(buffy, o, (String)key);
        }
        return buffy;
    }

    private static StringBuffer addIfPresent(StringBuffer buffy, DIDLObject item, String property) {
        String s = item.getProperty(property);
        // A dc:creator of "Unknown", in any case, is replaced by the upnp:artist value; if that
        // lookup gives null, no creator element is written.
        if(property.equals("dc:creator") && s.equalsIgnoreCase("Unknown")) {
            s = item.getProperty("upnp:artist");
        }
        if(s != null) {
            buffy.append("<"); buffy.append(property); buffy.append(">");
            buffy.append(escapeXml(s));
            buffy.append("</"); buffy.append(property); buffy.append(">");
        }
        return buffy;
    }

    /**
     * Null passes through as null; ampersands are replaced first so the entities added afterwards
     * are not escaped a second time.
     */
    private static String escapeXml(String s) {
        if(s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
