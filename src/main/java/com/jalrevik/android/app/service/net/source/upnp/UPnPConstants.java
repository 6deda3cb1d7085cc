/*
 * Constants for the UPnP content directory: the upnp:class names that DIDLElementFactory matches
 * tree-node types against and stamps on its output, the DIDL-Lite property names it stores
 * metadata under, and the tags that mark a data item's role.
 */
package com.jalrevik.android.app.service.net.source.upnp;

public interface UPnPConstants {

    public static final int MAX_REQUESTED_COUNT = 100;

    public static final String GENERIC_CONTAINER_CLASS = "object.container";

    public static final String MUSIC_ITEM_CLASS = "object.item.audioItem.musicTrack";

    public static final String PHOTO_ITEM_CLASS = "object.item.imageItem.photo";

    public static final String VIDEO_ITEM_CLASS = "object.item.videoItem";

    public static final String MUSIC_ALBUM_CLASS = "object.container.album.musicAlbum";

    /**
     * Holds the same string as GENERIC_CONTAINER_CLASS, so a video album and a generic container
     * cannot be told apart by class.
     */
    public static final String VIDEO_ALBUM_CLASS = "object.container";

    public static final String PHOTO_ALBUM_CLASS = "object.container.album.photoAlbum";

    public static final String MUSIC_ARTIST_CLASS = "object.container.person.musicArtist";

    public static final String MUSIC_GENRE_CLASS = "object.container.genre.musicGenre";

    public static final String UPNP_CLASS_TYPE = "upnp:class";

    public static final String DC_TITLE_TYPE = "dc:title";

    public static final String DC_DESCRIPTION_TYPE = "dc:description";

    public static final String DC_DATE_TYPE = "dc:date";

    /**
     * Set as a property on a Res, not on the object, with the H:MM:SS.mmm text from the factory's
     * duration formatter.
     */
    public static final String RES_DURATION_PROP = "duration";

    public static final String RES_SIZE_TYPE = "res@size";

    public static final String UPNP_ALBUM_ART_TYPE = "upnp:albumArtURI";

    public static final String UPNP_ALBUM_TYPE = "upnp:album";

    public static final String UPNP_ALBUM_ARTIST_TYPE = "upnp:albumArtist";

    public static final String UPNP_ARTIST_TYPE = "upnp:artist";

    public static final String UPNP_GENRE_TYPE = "upnp:genre";

    public static final String UPNP_TRACK_NUMBER_TYPE = "upnp:originalTrackNumber";

    public static final String UPNP_CREATOR_TYPE = "dc:creator";

    /**
     * The photo builder compares each data item's tag with this value to pick the primary image,
     * which goes first among its Res entries.
     */
    public static final String DEFAULT_TAG = "default";

    public static final String THUMBNAIL_TAG = "thumbnail";
}
