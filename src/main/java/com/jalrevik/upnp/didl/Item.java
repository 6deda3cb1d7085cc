package com.jalrevik.upnp.didl;

/**
 * A DIDL-Lite item: a track, a photo or a video, whose res elements point at its media.
 */
public class Item extends DIDLObject {
}
