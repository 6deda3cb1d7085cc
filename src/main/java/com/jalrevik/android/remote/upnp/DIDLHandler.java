/*
 * Builds DIDLObject items and containers from a DIDL-Lite document as a SAX parser streams it.
 * startElement creates the object for each item or container and opens a text buffer for each
 * child element whose text it keeps, and characters fills that buffer. endElement stores the text
 * as a title, class, resource URL or named property. When an item or container closes, endElement
 * appends the object to the result list, and an item's res entries, gathered in a side list, are
 * attached at that point. getDIDL is called after parsing and fills in image URLs.
 */
package com.jalrevik.android.remote.upnp;

import com.jalrevik.android.rpc.upnp.cdir.Container;
import com.jalrevik.android.rpc.upnp.cdir.DIDLObject;
import com.jalrevik.android.rpc.upnp.cdir.Item;
import com.jalrevik.android.rpc.upnp.cdir.Res;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class DIDLHandler extends DefaultHandler2 {

  boolean shared, channel;
  /**
   * Collects character data; it is non-null only between the start and end of an element whose
   * text is wanted, so text anywhere else is dropped.
   */
  StringBuffer currentText = null;
  /**
   * Qualified name of the dc: or upnp: element whose text is being captured as a generic property.
   */
  String arbitraryPropertyName = null;
  /**
   * Object under construction; set when an item or container starts and cleared once it is added
   * to the result list.
   */
  DIDLObject current;
  ArrayList<Res> currentResList;
  Res currentRes;

  static final boolean DEBUG = false;
  static final String ITEM = "item";
  static final String CONTAINER = "container";
  static final String RES = "res";
  static final String[] IMAGE_BEARING_ATTRIBUTES = {"upnp:icon", "upnp:albumArtURI"};

  ArrayList<DIDLObject> didl = new ArrayList<DIDLObject>();

  public DIDLHandler(boolean shared, boolean channel) {
    this.shared = shared;
    this.channel = channel;
  }

  @Override
  public void startDocument() throws SAXException {
    super.startDocument();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    dprint("startElement: "+uri+" - "+localName+" - "+qName);
    // Branch order matters: dc:title and upnp:class are tested before the generic prefix check, so
    // they reach their own setters and not the property map.
    if(localName.equalsIgnoreCase(ITEM)) {
      current = createItem(atts);
    }
    else if(localName.equalsIgnoreCase(CONTAINER)) {
      current = createContainer(atts);
    }
    else if (localName.equalsIgnoreCase(RES) && current instanceof Item) {
      // The list is created on the first res of an item and reset to null when the item ends, so
      // an item without res elements gets no resource array.
      if(currentResList == null) {
                currentResList = new ArrayList<Res>();
            }
            currentRes = createRes(atts);
      currentText = new StringBuffer();
    }
    else if(qName.equalsIgnoreCase("dc:title") && current != null) {
      currentText = new StringBuffer();
    }
    else if(qName.equalsIgnoreCase("upnp:class")) {
      currentText = new StringBuffer();
    }
    else if(qName.startsWith("dc:") || qName.startsWith("upnp:")) {
      arbitraryPropertyName = qName;
      currentText = new StringBuffer();
    }
  }

  public void characters(char ch[], int start, int length) {
    if(currentText != null) {
      currentText.append(ch, start, length);
    }
  }

    Res createRes(Attributes attrs) {
        Res r = new Res();
        r.setProtocolInfo(attrs.getValue("protocolInfo"));
        return r;
    }

  Item createItem(Attributes attrs) {
    Item i = new Item();
    i.setId(attrs.getValue("id"));
    i.setParentId(attrs.getValue("parentID"));
    // Only "true", in any case, or "1" gives true. A missing attribute gives false.
    String restricted = attrs.getValue("restricted");
    i.setRestricted("1".equals(restricted) || Boolean.parseBoolean(restricted));
        String ri = attrs.getValue("refID");
        if(ri != null) {
            i.setRefID(ri);
        }
    return i;
  }

  Container createContainer(Attributes attrs) {
    Container c = new Container();
    c.setId(attrs.getValue("id"));
    c.setParentId(attrs.getValue("parentID"));
    String restricted = attrs.getValue("restricted");
    c.setRestricted("1".equals(restricted) || Boolean.parseBoolean(restricted));
    String cc = attrs.getValue("childCount");
    if(cc != null) {
      // A non-numeric childCount makes parseInt throw NumberFormatException, which ends the parse.
      c.setChildCount(Integer.parseInt(cc));
    }
    return c;
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
        dprint("endElement: "+uri+" - "+localName+" - "+qName);
    if(localName.equalsIgnoreCase(ITEM) || localName.equalsIgnoreCase(CONTAINER)) {
            // Closing an item hands it the collected res entries as an array before it joins the
            // result.
            if(current instanceof Item && currentResList != null) {
                Item i =  (Item)current;
                dprint("setRes i.title = "+i.getTitle()+" -> "+currentResList.size());
                i.setRes(currentResList.toArray(new Res[currentResList.size()]));
                currentResList = null;
            }
      didl.add(current);
      current = null;
    }
    else if (localName.equalsIgnoreCase(RES) && currentText != null) {
              // The buffered text becomes the URL of the res opened in startElement.
              currentRes.setUrl(currentText.toString());
        currentResList.add(currentRes);
        currentRes = null;
        currentText = null;
    }
    else if(qName.equalsIgnoreCase("dc:title") && currentText != null) {
      current.setTitle(currentText.toString());
      currentText = null;
    }
    else if(qName.equalsIgnoreCase("upnp:class") && currentText != null) {
      current.setUpnpClass(currentText.toString());
      currentText = null;
    }
    else if(qName.equalsIgnoreCase(arbitraryPropertyName) && currentText != null) {
      current.setProperty(arbitraryPropertyName, currentText.toString());
      arbitraryPropertyName = null;
      currentText = null;
    }
  }

    /**
     * Image items take the URL of their first res entry. Other objects take upnp:icon and then
     * upnp:albumArtURI from their properties, so when both exist the album art URL is set last and
     * wins. Objects are changed in place and the same list is returned.
     */
    public List<DIDLObject> getDIDL() {
        for(DIDLObject d : didl) {
            boolean added = false;
            if(d instanceof Item) {
                Item i = (Item)d;
                if(i.getSimpleType() == Item.SimpleType.IMAGE) {
                    Res[] r = i.getRes();
                    if(r != null) {
                        i.setImageUrl(r[0].getUrl());
                        added = true;
                    }
                }
            }
            if(!added) {
                for(String s : IMAGE_BEARING_ATTRIBUTES) {
                    String imageUrl = d.getProperty(s);
                    if(imageUrl != null) {
                        d.setImageUrl(imageUrl);
                    }
                }
            }
        }
                dprint("returning didl: "+didl.size());
        return didl;
    }

  void dprint(String msg) {
  }
}
