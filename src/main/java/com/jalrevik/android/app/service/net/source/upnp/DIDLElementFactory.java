/*
 * Turns content-tree nodes into DIDL-Lite objects for a UPnP content directory: generateDIDLObject
 * reads the node's type string and hands the node to one builder per class. Container builders
 * copy the id, parent id, child count and an escaped title, and the music album builder also adds
 * artist and album art. Item builders for music, photo and video copy escaped metadata, then build
 * one Res per data item. Each Res gets a URL on the HTTP service at the given address and port,
 * plus its size, duration and protocol info. A failure while building one URL or one data item is
 * logged, and the object is still returned; the shared date formatter is locked on each use.
 */
package com.jalrevik.android.app.service.net.source.upnp;

import android.content.Context;

import com.jalrevik.android.app.common.util.DLNAUtils;
import com.jalrevik.android.app.common.util.EscapeUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.UPnPProcessRequestException;
import com.jalrevik.android.app.service.net.source.android.device.tree.TreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.item.ItemTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.item.MusicItemTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.item.PhotoItemTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.item.VideoItemTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.virtual.MusicAlbumTreeNode;
import com.jalrevik.upnp.didl.Container;
import com.jalrevik.upnp.didl.DIDLObject;
import com.jalrevik.upnp.didl.Item;
import com.jalrevik.upnp.didl.Res;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DIDLElementFactory {

    //static variables

    private static final DateFormat longDateFormatter = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss");

    //constructors

    private DIDLElementFactory() {
    }

    //static methods

    public static DIDLObject generateDIDLObject(TreeNode treeNode,
            Context context, String httpServiceIPAddress, int httpServicePort) throws Exception {
        // The type string must exactly match one of the UPnPConstants class names, and the match
        // is case-sensitive; a null type throws NullPointerException to the caller.
        String upnpClass = treeNode.getType();
        DIDLObject didlObject;

        // Item builders need the context and the HTTP address and port because they produce media
        // URLs; of the container builders, only the music album needs them, for album art.
        if (upnpClass.equals(UPnPConstants.MUSIC_ITEM_CLASS)) {
            didlObject = generateMusicItemDIDLObject(treeNode, context,
                    httpServiceIPAddress, httpServicePort);
        } else if (upnpClass.equals(UPnPConstants.PHOTO_ITEM_CLASS)) {
            didlObject = generatePhotoItemDIDLObject(treeNode, context,
                    httpServiceIPAddress, httpServicePort);
        } else if (upnpClass.equals(UPnPConstants.VIDEO_ITEM_CLASS)) {
            didlObject = generateVideoItemDIDLObject(treeNode, context,
                    httpServiceIPAddress, httpServicePort);
        } else if (upnpClass.equals(UPnPConstants.MUSIC_ALBUM_CLASS)) {
            didlObject = generateMusicAlbumDIDLObject(treeNode, context,
                    httpServiceIPAddress, httpServicePort);
        } else if (upnpClass.equals(UPnPConstants.MUSIC_ARTIST_CLASS)) {
            didlObject = generateMusicArtistDIDLObject(treeNode);
        } else if (upnpClass.equals(UPnPConstants.MUSIC_GENRE_CLASS)) {
            didlObject = generateMusicGenreDIDLObject(treeNode);
        } else if (upnpClass.equals(UPnPConstants.PHOTO_ALBUM_CLASS)) {
            didlObject = generatePhotoAlbumDIDLObject(treeNode);
        } else if (upnpClass.equals(UPnPConstants.GENERIC_CONTAINER_CLASS)) {
            didlObject = generateContainerDIDLObject(treeNode);
        } else if (upnpClass.equals(UPnPConstants.VIDEO_ALBUM_CLASS)) {
            // Video albums go through the generic container builder, so their upnp:class in the
            // output is GENERIC_CONTAINER_CLASS.
            didlObject = generateContainerDIDLObject(treeNode);
        } else {
            // Any other type aborts the request with UPnPProcessRequestException, whose message
            // names both the type and the node.
            throw new UPnPProcessRequestException(
                    "Unable to process the tree node type, type: " + upnpClass
                            + ", treeNode: " + treeNode);
        }

        // Every branch either assigns a freshly built object or throws, so callers never receive
        // null.
        return didlObject;
    }

    /**
     * Builds the base container shape that the other container builders repeat: identifiers, child
     * count, restricted flag, class and escaped title.
     */
    private static DIDLObject generateContainerDIDLObject(TreeNode treeNode)
            throws Exception {
        Container didlContainer = new Container();

        // Ids and parent ids are copied verbatim, so the ids exposed to clients are exactly the
        // tree's own ids.
        didlContainer.setId(treeNode.getId());

        didlContainer.setParentId(treeNode.getParentId());

        // The child count is taken from the node as-is; nothing here recounts the children.
        didlContainer.setChildCount(treeNode.getChildCount());

        // Every object this factory emits is marked restricted, which in DIDL-Lite means clients
        // may not modify it.
        didlContainer.setRestricted(true);

        didlContainer.setUpnpClass(UPnPConstants.GENERIC_CONTAINER_CLASS);

        // The name goes through toReplaceTags first and forXML second, so the XML escaping applies
        // to the already-replaced text; every free-text field in this class uses the same two
        // steps.
        didlContainer.setTitle(EscapeUtils
                .forXML(EscapeUtils.toReplaceTags(treeNode.getName())));

        return didlContainer;
    }

    /**
     * Adds optional artist and album-art properties to the base container fields; the casts to
     * MusicAlbumTreeNode throw ClassCastException to the caller if a node of another class carries
     * this type string.
     */
    private static DIDLObject generateMusicAlbumDIDLObject(TreeNode treeNode,
            Context context, String ipAddressStr, int port) throws Exception {
        Container didlContainer = new Container();

        didlContainer.setId(treeNode.getId());

        didlContainer.setParentId(treeNode.getParentId());

        didlContainer.setChildCount(treeNode.getChildCount());

        didlContainer.setRestricted(true);

        didlContainer.setUpnpClass(UPnPConstants.MUSIC_ALBUM_CLASS);

        didlContainer.setTitle(EscapeUtils
                .forXML(EscapeUtils.toReplaceTags(treeNode.getName())));

        String tempString = ((MusicAlbumTreeNode) treeNode).getArtist();

        // A null artist leaves the property out entirely rather than writing an empty value.
        if (tempString != null) {
            didlContainer.setProperty(UPnPConstants.UPNP_ARTIST_TYPE,
                    EscapeUtils.forXML(EscapeUtils.toReplaceTags(tempString)));
        }

        tempString = ((MusicAlbumTreeNode) treeNode).getAlbumArt();

        if (tempString != null) {
            String urlString = null;

            // Album-art URLs pass 4 to the URL generator, the same value every album-art URL in
            // this class uses.
            try {
                urlString = MediaUtils.generateMediaUrlFromMediaFile(context,
                        ipAddressStr, port, 4,
                        tempString);
            } catch (Exception e) {
                // A URL failure is only logged, so the container is still returned and the
                // album-art property is set with urlString still null.
                Log.w("Jalrevik-ContentDir",
                        "DIDLElementFactory.generateMusicAlbumDIDLObject - an error occurred creating the album art url for file: "
                                + tempString + " [" + e.getMessage() + "]");
            }

            didlContainer.setProperty(UPnPConstants.UPNP_ALBUM_ART_TYPE,
                    urlString);
        }

        return didlContainer;
    }

    /**
     * Differs from the generic container builder only in the class it stamps.
     */
    private static DIDLObject generateMusicArtistDIDLObject(TreeNode treeNode)
            throws Exception {
        Container didlContainer = new Container();

        didlContainer.setId(treeNode.getId());

        didlContainer.setParentId(treeNode.getParentId());

        didlContainer.setChildCount(treeNode.getChildCount());

        didlContainer.setRestricted(true);

        didlContainer.setUpnpClass(UPnPConstants.MUSIC_ARTIST_CLASS);

        didlContainer.setTitle(EscapeUtils
                .forXML(EscapeUtils.toReplaceTags(treeNode.getName())));

        return didlContainer;
    }

    /**
     * Same shape as the artist container, stamped with the genre class.
     */
    private static DIDLObject generateMusicGenreDIDLObject(TreeNode treeNode)
            throws Exception {
        Container didlContainer = new Container();

        didlContainer.setId(treeNode.getId());

        didlContainer.setParentId(treeNode.getParentId());

        didlContainer.setChildCount(treeNode.getChildCount());

        didlContainer.setRestricted(true);

        didlContainer.setUpnpClass(UPnPConstants.MUSIC_GENRE_CLASS);

        didlContainer.setTitle(EscapeUtils
                .forXML(EscapeUtils.toReplaceTags(treeNode.getName())));

        return didlContainer;
    }

    /**
     * Same shape as the artist container, stamped with the photo album class.
     */
    private static DIDLObject generatePhotoAlbumDIDLObject(TreeNode treeNode)
            throws Exception {
        Container didlContainer = new Container();

        didlContainer.setId(treeNode.getId());

        didlContainer.setParentId(treeNode.getParentId());

        didlContainer.setChildCount(treeNode.getChildCount());

        didlContainer.setRestricted(true);

        didlContainer.setUpnpClass(UPnPConstants.PHOTO_ALBUM_CLASS);

        didlContainer.setTitle(EscapeUtils
                .forXML(EscapeUtils.toReplaceTags(treeNode.getName())));

        return didlContainer;
    }

    /**
     * Builds a music-track item; the cast throws ClassCastException if the node is not a
     * MusicItemTreeNode.
     */
    private static DIDLObject generateMusicItemDIDLObject(
            TreeNode treeNode, Context context, String ipAddressStr, int port)
            throws Exception {
        MusicItemTreeNode musicItemTreeNode = (MusicItemTreeNode) treeNode;

        // Items get the same id, parent id, restricted flag and escaped title as containers, but
        // no child count.
        Item didlItem = new Item();

        didlItem.setId(musicItemTreeNode.getId());

        didlItem.setParentId(musicItemTreeNode.getParentId());

        didlItem.setRestricted(true);

        didlItem.setUpnpClass(UPnPConstants.MUSIC_ITEM_CLASS);

        didlItem.setTitle(EscapeUtils.forXML(EscapeUtils.toReplaceTags(musicItemTreeNode
                .getName())));

        // The artist value feeds three properties (artist, creator and album artist), each added
        // only when the artist is non-null.
        String tempString = musicItemTreeNode.getArtist();

        if (tempString != null) {
            didlItem.setProperty(UPnPConstants.UPNP_ARTIST_TYPE,
                    EscapeUtils.forXML(EscapeUtils.toReplaceTags(tempString)));
        }

        tempString = musicItemTreeNode.getArtist();

        if (tempString != null) {
            didlItem.setProperty(UPnPConstants.UPNP_CREATOR_TYPE,
                    EscapeUtils.forXML(EscapeUtils.toReplaceTags(tempString)));
        }

        tempString = musicItemTreeNode.getArtist();

        if (tempString != null) {
            didlItem.setProperty(UPnPConstants.UPNP_ALBUM_ARTIST_TYPE,
                    EscapeUtils.forXML(EscapeUtils.toReplaceTags(tempString)));
        }

        tempString = musicItemTreeNode.getAlbum();

        if (tempString != null) {
            didlItem.setProperty(UPnPConstants.UPNP_ALBUM_TYPE,
                    EscapeUtils.forXML(EscapeUtils.toReplaceTags(tempString)));
        }

        // A track number of 0 or less counts as unset and is omitted; track 7 is written as the
        // string "7".
        int tempInt = musicItemTreeNode.getTrack();

        if (tempInt > 0) {
            didlItem.setProperty(UPnPConstants.UPNP_TRACK_NUMBER_TYPE, ""
                    + tempInt);
        }

        // add the year if it's set, wrapped in datetime formatting
        tempInt = musicItemTreeNode.getYear();

        // A year of 1999 becomes "1999-01-01", and zero or a negative year adds nothing.
        if (tempInt > 0) {
            didlItem.setProperty(UPnPConstants.DC_DATE_TYPE, tempInt
                    + "-01-01");
        }

        // Album art follows the same rule as in the album builder: a failed URL is logged and the
        // property is still set, with null.
        tempString = musicItemTreeNode.getAlbumArt();

        if (tempString != null) {
            String urlString = null;

            try {
                urlString = MediaUtils.generateMediaUrlFromMediaFile(context,
                        ipAddressStr, port, 4,
                        tempString);
            } catch (Exception e) {
                Log.w("Jalrevik-ContentDir",
                        "DIDLElementFactory.generateMusicItemDIDLObject - an error occurred creating the album art url for file: "
                                + tempString
                                + " ["
                                + e.getMessage()
                                + "]");
            }

            didlItem.setProperty(UPnPConstants.UPNP_ALBUM_ART_TYPE, urlString);
        }

        //now the res elements

        Iterator<ItemTreeNode.DataItem> dataItemIter = musicItemTreeNode.getDataItems()
                .iterator();
        // Res entries are gathered in a list because data items can be dropped, so the final count
        // is not known in advance.
        List<Res> resList = new ArrayList<Res>();

        while (dataItemIter.hasNext()) {
            ItemTreeNode.DataItem dataItem = dataItemIter.next();

            // Each data item is built inside its own try, so a bad item is logged and dropped
            // while the rest still become Res entries; if all of them fail, the item gets an empty
            // Res array.
            try {
                Res tempRes = new Res();

                tempString = dataItem.getData();

                // Without a file path there is nothing to serve, so the item is rejected before
                // any URL work.
                if (tempString == null) {
                    throw new IllegalStateException(
                            "Data item contains no data info: " + dataItem);
                }

                String urlString = null;

                // Track res URLs pass 1 to the URL generator; a failure is logged, and the Res
                // keeps a null URL instead of being dropped.
                try {
                    urlString = MediaUtils.generateMediaUrlFromMediaFile(
                            context, ipAddressStr, port,
                            1, tempString);
                } catch (Exception e) {
                    Log.w("Jalrevik-ContentDir",
                            "DIDLElementFactory.generateMusicItemDIDLObject - an error occurred creating the res url for file: "
                                    + tempString + " [" + e.getMessage() + "]");
                }

                tempRes.setUrl(urlString);

                long tempLong = dataItem.getSize();

                // Size is written as a decimal string only when it is positive; an unknown size
                // leaves the attribute out.
                if (tempLong > 0) {
                    tempRes.setSize("" + tempLong);
                }

                tempLong = dataItem.getDuration();

                // The millisecond duration becomes H:MM:SS.mmm text through formatDuration.
                if (tempLong > 0) {
                    tempRes.setProperty(UPnPConstants.RES_DURATION_PROP,
                            formatDuration(tempLong));
                }

                tempString = dataItem.getMimeType();

                // This check runs after the URL, size and duration are set, but a null MIME type
                // still discards the whole Res, because the throw comes before the add below.
                if (tempString == null) {
                    throw new IllegalStateException(
                            "Data item contains no mime type: " + dataItem);
                }

                // DLNAUtils derives the protocolInfo string from the MIME type alone.
                tempRes.setProtocolInfo(DLNAUtils
                        .getProtocolInfoString(tempString));

                resList.add(tempRes);
            } catch (Exception e) {
                Log.w("Jalrevik-ContentDir",
                        "DIDLElementFactory.generateMusicItemDIDLObject - an error occurred parsing a data item: "
                                + e.getMessage());
            }
        }

        // The surviving Res entries become the array that Item takes, in data-item order.
        didlItem.setRes(resList.toArray(new Res[resList.size()]));

        return didlItem;
    }

    /**
     * Builds a photo item; the data item tagged DEFAULT_TAG gets its own URL variant and
     * protocol-info variant and is placed first among the Res entries.
     */
    private static DIDLObject generatePhotoItemDIDLObject(
            TreeNode treeNode, Context context, String ipAddressStr, int port)
            throws Exception {
        PhotoItemTreeNode photoItemTreeNode = (PhotoItemTreeNode) treeNode;

        Item didlItem = new Item();

        didlItem.setId(photoItemTreeNode.getId());

        didlItem.setParentId(photoItemTreeNode.getParentId());

        didlItem.setRestricted(true);

        didlItem.setUpnpClass(UPnPConstants.PHOTO_ITEM_CLASS);

        didlItem.setTitle(EscapeUtils.forXML(EscapeUtils.toReplaceTags(photoItemTreeNode
                .getName())));

        // Date taken is in epoch milliseconds, and only positive values are written.
        long tempLong = photoItemTreeNode.getDateTaken();

        if (tempLong > 0) {
            // SimpleDateFormat holds mutable state and is not thread-safe, and this is one static
            // instance, so each use holds its lock; the output is in the JVM default time zone and
            // carries no offset.
            synchronized (longDateFormatter) {
                didlItem.setProperty(UPnPConstants.DC_DATE_TYPE,
                        longDateFormatter.format(new Date(tempLong)));
            }
        }

        // Photos expose a description, but no artist or album.
        String tempString = photoItemTreeNode.getDescription();

        if (tempString != null) {
            didlItem.setProperty(UPnPConstants.DC_DESCRIPTION_TYPE,
                    EscapeUtils.forXML(EscapeUtils.toReplaceTags(tempString)));
        }

        tempString = photoItemTreeNode.getAlbumArt();

        if (tempString != null) {
            String urlString = null;

            try {
                urlString = MediaUtils.generateMediaUrlFromMediaFile(context,
                        ipAddressStr, port, 4,
                        tempString);
            } catch (Exception e) {
                Log.w("Jalrevik-ContentDir",
                        "DIDLElementFactory.generatePhotoItemDIDLObject - an error occurred creating the album art url for file: "
                                + tempString
                                + " ["
                                + e.getMessage()
                                + "]");
            }

            didlItem.setProperty(UPnPConstants.UPNP_ALBUM_ART_TYPE, urlString);
        }

        //now the res elements

        Iterator<ItemTreeNode.DataItem> dataItemIter = photoItemTreeNode.getDataItems()
                .iterator();
        List<Res> resList = new ArrayList<Res>();

        while (dataItemIter.hasNext()) {
            ItemTreeNode.DataItem dataItem = dataItemIter.next();

            try {
                Res tempRes = new Res();

                // The tag chooses both the URL variant and the Res position; a null tag throws
                // NullPointerException at the first equals below, and the outer catch logs it and
                // drops this item.
                String dataTag = dataItem.getTag();

                tempString = dataItem.getData();

                if (tempString == null) {
                    throw new IllegalStateException(
                            "Data item contains no data info: " + dataItem);
                }

                String urlString = null;

                try {
                    // The default image passes 2 to the URL generator; every other tag passes 4,
                    // the same value that album art uses.
                    if (dataTag.equals(UPnPConstants.DEFAULT_TAG)) {
                        urlString = MediaUtils.generateMediaUrlFromMediaFile(
                                context, ipAddressStr, port,
                                2, tempString);
                    } else {
                        urlString = MediaUtils
                                .generateMediaUrlFromMediaFile(context,
                                        ipAddressStr, port,
                                        4,
                                        tempString);
                    }
                } catch (Exception e) {
                    Log.w("Jalrevik-ContentDir",
                            "DIDLElementFactory.generatePhotoItemDIDLObject - an error occurred creating the res url for file: "
                                    + tempString + " [" + e.getMessage() + "]");
                }

                // setUrl receives null when generation failed above, and the Res is still kept if
                // the MIME type check passes.
                tempRes.setUrl(urlString);

                // Size reuses the date variable, and only positive sizes are written; photo Res
                // entries carry no duration.
                tempLong = dataItem.getSize();

                if (tempLong > 0) {
                    tempRes.setSize("" + tempLong);
                }

                tempString = dataItem.getMimeType();

                if (tempString == null) {
                    throw new IllegalStateException(
                            "Data item contains no mime type: " + dataItem);
                }

                // the default image goes first in the res list
                if (dataTag.equals(UPnPConstants.DEFAULT_TAG)) {
                    tempRes.setProtocolInfo(DLNAUtils
                            .getImageProtocolInfoString(tempString,
                                    6));

                    resList.add(0, tempRes);
                } else {
                    tempRes.setProtocolInfo(DLNAUtils
                            .getImageProtocolInfoString(tempString,
                                    3));

                    resList.add(tempRes);
                }
            } catch (Exception e) {
                Log.w("Jalrevik-ContentDir",
                        "DIDLElementFactory.generatePhotoItemDIDLObject - an error occurred parsing a data item: "
                                + e.getMessage());
            }
        }

        // The default image, if there is one, sits at index 0 of this array.
        didlItem.setRes(resList.toArray(new Res[resList.size()]));

        return didlItem;
    }

    /**
     * Builds a video item much like the music builder, with date taken, album, artist and
     * description as metadata.
     */
    private static DIDLObject generateVideoItemDIDLObject(
            TreeNode treeNode, Context context, String ipAddressStr, int port)
            throws Exception {
        VideoItemTreeNode videoItemTreeNode = (VideoItemTreeNode) treeNode;

        Item didlItem = new Item();

        didlItem.setId(videoItemTreeNode.getId());

        didlItem.setParentId(videoItemTreeNode.getParentId());

        didlItem.setRestricted(true);

        didlItem.setUpnpClass(UPnPConstants.VIDEO_ITEM_CLASS);

        didlItem.setTitle(EscapeUtils.forXML(EscapeUtils.toReplaceTags(videoItemTreeNode
                .getName())));

        // Uses the same epoch-millisecond date handling as the photo builder, under the same
        // formatter lock.
        long tempLong = videoItemTreeNode.getDateTaken();

        if (tempLong > 0) {
            synchronized (longDateFormatter) {
                didlItem.setProperty(UPnPConstants.DC_DATE_TYPE,
                        longDateFormatter.format(new Date(tempLong)));
            }
        }

        // Album, artist and description are each written only when non-null, and each gets the
        // two-step escape.
        String tempString = videoItemTreeNode.getAlbum();

        if (tempString != null) {
            didlItem.setProperty(UPnPConstants.UPNP_ALBUM_TYPE,
                    EscapeUtils.forXML(EscapeUtils.toReplaceTags(tempString)));
        }

        tempString = videoItemTreeNode.getArtist();

        if (tempString != null) {
            didlItem.setProperty(UPnPConstants.UPNP_ARTIST_TYPE,
                    EscapeUtils.forXML(EscapeUtils.toReplaceTags(tempString)));
        }

        tempString = videoItemTreeNode.getDescription();

        if (tempString != null) {
            didlItem.setProperty(UPnPConstants.DC_DESCRIPTION_TYPE,
                    EscapeUtils.forXML(EscapeUtils.toReplaceTags(tempString)));
        }

        tempString = videoItemTreeNode.getAlbumArt();

        // A failed album-art URL is logged, and the property is then set with null.
        if (tempString != null) {
            String urlString = null;

            try {
                urlString = MediaUtils.generateMediaUrlFromMediaFile(context,
                        ipAddressStr, port, 4,
                        tempString);
            } catch (Exception e) {
                Log.w("Jalrevik-ContentDir",
                        "DIDLElementFactory.generateVideoItemDIDLObject - an error occurred creating the album art url for file: "
                                + tempString
                                + " ["
                                + e.getMessage()
                                + "]");
            }

            didlItem.setProperty(UPnPConstants.UPNP_ALBUM_ART_TYPE, urlString);
        }

        //now the res elements

        Iterator<ItemTreeNode.DataItem> dataItemIter = videoItemTreeNode.getDataItems()
                .iterator();
        List<Res> resList = new ArrayList<Res>();

        while (dataItemIter.hasNext()) {
            ItemTreeNode.DataItem dataItem = dataItemIter.next();

            try {
                Res tempRes = new Res();

                tempString = dataItem.getData();

                if (tempString == null) {
                    throw new IllegalStateException(
                            "Data item contains no data info: " + dataItem);
                }

                String urlString = null;

                try {
                    // Video res URLs pass 3 to the URL generator; a failure is logged, and the Res
                    // keeps a null URL.
                    urlString = MediaUtils
                            .generateMediaUrlFromMediaFile(context,
                                    ipAddressStr, port,
                                    3, tempString);
                } catch (Exception e) {
                    Log.w("Jalrevik-ContentDir",
                            "DIDLElementFactory.generateVideoItemDIDLObject - an error occurred creating the res url for file: "
                                    + tempString + " [" + e.getMessage() + "]");
                }

                tempRes.setUrl(urlString);

                tempLong = dataItem.getSize();

                if (tempLong > 0) {
                    tempRes.setSize("" + tempLong);
                }

                // Uses the same duration text as music; 5000 ms gives "0:00:05.000".
                tempLong = dataItem.getDuration();

                if (tempLong > 0) {
                    tempRes.setProperty(UPnPConstants.RES_DURATION_PROP,
                            formatDuration(tempLong));
                }

                tempString = dataItem.getMimeType();

                if (tempString == null) {
                    throw new IllegalStateException(
                            "Data item contains no mime type: " + dataItem);
                }

                // Unlike photos, video uses the plain MIME-type protocol-info variant, which takes
                // no extra argument.
                tempRes.setProtocolInfo(DLNAUtils
                        .getProtocolInfoString(tempString));

                resList.add(tempRes);
            } catch (Exception e) {
                // A failing data item is logged and skipped, and the video item is still returned
                // with the remaining entries.
                Log.w("Jalrevik-ContentDir",
                        "DIDLElementFactory.generateVideoItemDIDLObject - an error occurred parsing a data item: "
                                + e.getMessage());
            }
        }

        didlItem.setRes(resList.toArray(new Res[resList.size()]));

        return didlItem;
    }

    /**
     * Splits a millisecond count into parts by successive division and subtraction: 3723456 ms
     * gives hours 1, leaving 123456; minutes 2, leaving 3456; seconds 3; millis 456; the result is
     * "1:02:03.456".
     */
    private static String formatDuration(long durationInMilliSeconds) throws Exception {
        long tempLong = durationInMilliSeconds;
        long hours = 0;
        long minutes = 0;
        long seconds = 0;
        long millis = 0;

        // Hours are neither capped nor padded, so 90000000 ms gives "25:00:00.000"; the int
        // product 3600000 fits easily, and the division is done in long.
        hours = tempLong  / (1000 * 60 * 60);

        tempLong -= hours * (1000 * 60 * 60);
        minutes = tempLong / (1000 * 60);

        tempLong -= minutes * (1000 * 60);
        seconds = tempLong / 1000;

        tempLong -= seconds * 1000;
        millis = tempLong;

        // Minutes and seconds are zero-padded to two digits and milliseconds to three; both
        // callers pass only positive durations.
        return String.format("%d:%02d:%02d.%03d", hours, minutes, seconds,
                millis);
    }
}
