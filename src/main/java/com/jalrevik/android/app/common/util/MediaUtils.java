package com.jalrevik.android.app.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common._import.dlna.MimeTypeHelper;
import com.jalrevik.android.app.common._import.protocol.ProtocolInfo;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.http.streaming.android.AndroidStreamingRequestWorker;
import com.jalrevik.android.app.service.net.source.SearchProcessor;
import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.android.device.MediaSource;
import com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper;
import com.jalrevik.android.app.service.net.source.android.device.tree.item.MusicItemTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.item.PhotoItemTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.item.VideoItemTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.virtual.MusicAlbumTreeNode;
import com.jalrevik.android.app.service.net.source.search.SearchClause;
import org.apache.http.HttpException;
import com.jalrevik.control.api.common.type.Audio;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Folder;
import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.Photo;
import com.jalrevik.control.api.common.type.Resource;
import com.jalrevik.control.api.common.type.Video;
import com.jalrevik.control.api.common.type.impl.AudioImpl;
import com.jalrevik.control.api.common.type.impl.PhotoImpl;
import com.jalrevik.control.api.common.type.impl.ResourceImpl;
import com.jalrevik.control.api.common.type.impl.VideoImpl;
import com.jalrevik.upnp.didl.Container;
import com.jalrevik.upnp.didl.DIDLObject;
import com.jalrevik.upnp.didl.DIDLUtils;
import com.jalrevik.upnp.didl.Item;
import com.jalrevik.upnp.didl.Res;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Features utilities for the different media types.
 */
public final class MediaUtils
{
    /**
     * Each MEDIA_TYPE_* value selects a MEDIA_PATH_* segment in generateMediaUrlFromMediaFile. Any
     * other value is rejected there.
     */
    public static final int MEDIA_TYPE_MUSIC     = 1;
    public static final int MEDIA_TYPE_PHOTO     = 2;
    public static final int MEDIA_TYPE_VIDEO     = 3;
    public static final int MEDIA_TYPE_THUMBNAIL = 4;
    
    /**
     * Each path is a single segment with a leading slash, because
     * generateMediaFileFromMediaRequest strips exactly one segment after "/android".
     */
    public static final String MEDIA_PATH_MUSIC     = "/music";
    public static final String MEDIA_PATH_PHOTO     = "/photo";
    public static final String MEDIA_PATH_VIDEO     = "/video";
    public static final String MEDIA_PATH_THUMBNAIL = "/thumbnail";
        
    // Defines the lookup table to get the raw file path from the hash code of the file path of the
    // media item.
    private static final Map<String, String> encodedRawFileCache;

    // The supported audio mime types on the host device.
    private static final String[] SUPPORTED_AUDIO_MIME_TYPES;
    // The supported video mime types on the host device.
    private static final String[] SUPPORTED_VIDEO_MIME_TYPES;
    // The supported image mime types on the host device.
    private static final String[] SUPPORTED_IMAGE_MIME_TYPES;
    
    /**
     * The three lists are built once per process, at class load, from the running API level. A
     * type behind a version check is only offered on devices at or above that level.
     */
    static
    {
        // Initialise the supported mime types for audio, video and image formats, paying particular
        // attention to min api level.

        // Initialise the supported audio mime types.
        final List<String> supportedAudioMimeTypes = new ArrayList<String>();
        supportedAudioMimeTypes.add("audio/mpeg");
        supportedAudioMimeTypes.add("audio/mpeg3");
        supportedAudioMimeTypes.add("audio/mpg");
        supportedAudioMimeTypes.add("audio/mp3");
        supportedAudioMimeTypes.add("audio/3gpp");
        supportedAudioMimeTypes.add("audio/mp4");
        supportedAudioMimeTypes.add("audio/mpeg4");
        supportedAudioMimeTypes.add("audio/m4a");
        supportedAudioMimeTypes.add("audio/ogg");
        supportedAudioMimeTypes.add("audio/wav");
        supportedAudioMimeTypes.add("audio/x-wav");
        supportedAudioMimeTypes.add("audio/midi");
        // The following mime types depend on the Android api level.
        if ( Build.VERSION.SDK_INT >= 11 )
        {
            // Added for Android 3.0 (onwards)
            supportedAudioMimeTypes.add("audio/aac");
        }
        if ( Build.VERSION.SDK_INT >= 12 )
        {
            // Added for Android 3.1 (onwards)
            supportedAudioMimeTypes.add("audio/flac");
        }
        if ( Build.VERSION.SDK_INT >= 14 )
        {
            // Added for Android 4.0 (onwards)
            supportedAudioMimeTypes.add("audio/x-matroska");
        }

        SUPPORTED_AUDIO_MIME_TYPES = supportedAudioMimeTypes.toArray(new String[supportedAudioMimeTypes.size()]);
        
        // Initialise the supported video mime types.
        final List<String> supportedVideoMimeTypes = new ArrayList<String>();
        supportedVideoMimeTypes.add("video/3gpp");
        supportedVideoMimeTypes.add("video/mp4");
        // The following mime types depend on the Android api level.
        if ( Build.VERSION.SDK_INT >= 11 )
        {
            // Added for Android 3.0 (onwards)
            supportedVideoMimeTypes.add("video/mp2t");
        }
        if ( Build.VERSION.SDK_INT >= 14 )
        {
            // Added for Android 4.0 (onwards)
            supportedVideoMimeTypes.add("video/webm");
            supportedVideoMimeTypes.add("video/x-matroska");
        }
        
        SUPPORTED_VIDEO_MIME_TYPES = supportedVideoMimeTypes.toArray(new String[supportedVideoMimeTypes.size()]);
        
        // Initialise the supported image mime types.
        final List<String> supportedImageMimeTypes = new ArrayList<String>();
        supportedImageMimeTypes.add("image/jpeg");
        supportedImageMimeTypes.add("image/jpg");
        supportedImageMimeTypes.add("image/jpe");
        supportedImageMimeTypes.add("image/gif");
        supportedImageMimeTypes.add("image/png");
        supportedImageMimeTypes.add("image/bmp");
        // The following mime types depend on the Android api level.
        if ( Build.VERSION.SDK_INT >= 14 )
        {
            // Added for Android 4.0 (onwards)
            supportedImageMimeTypes.add("image/webp");
        }
        
        SUPPORTED_IMAGE_MIME_TYPES = supportedImageMimeTypes.toArray(new String[supportedImageMimeTypes.size()]);

        Log.i("Jalrevik-Common", "MediaUtils - Android version: " + Build.VERSION.SDK_INT);
        Log.i("Jalrevik-Common", "MediaUtils - Supported audio mime types: " + Arrays.asList(SUPPORTED_AUDIO_MIME_TYPES));
        Log.i("Jalrevik-Common", "MediaUtils - Supported video mime types: " + Arrays.asList(SUPPORTED_VIDEO_MIME_TYPES));
        Log.i("Jalrevik-Common", "MediaUtils - Supported image mime types: " + Arrays.asList(SUPPORTED_IMAGE_MIME_TYPES));
        
        // Every encodeFile and decodeFile call in the process shares this map. It starts empty, so
        // only URLs generated since class load can be decoded.
        encodedRawFileCache = new HashMap<String, String>();
    }
    
    // Default max byte length of encoded string elements.
    private static final int DEFAULT_MAX_BYTE_LENGTH = 1024;
    
    /**
     * Disabled constructor.
     */
    private MediaUtils()
    {
    }

    /**
     * Gets the supported audio mime types on the host device.
     */
    public static String[] getSupportedAudioMimeTypes()
    {
        // The same array instance is returned on every call, and the video and image getters
        // behave the same way. A caller that writes into the array changes the list for every
        // later caller.
        return SUPPORTED_AUDIO_MIME_TYPES;
    }
    
    /**
     * Gets the supported video mime types on the host device.
     */
    public static String[] getSupportedVideoMimeTypes()
    {
        return SUPPORTED_VIDEO_MIME_TYPES;
    }
    
    /**
     * Gets the supported image mime types on the host device.
     */
    public static String[] getSupportedImageMimeTypes()
    {
        return SUPPORTED_IMAGE_MIME_TYPES;
    }
    
    /**
     * Verifies that the media item is compatible with the Jalrevik media player.
     *
     * @param mediaItem The media item to be verified.
     *
     * @return True if the media item is compatible with the Jalrevik media player else false.
     */
    public static boolean verifyJalrevikMediaPlayerCompatibility(Node mediaItem)
    {
        // For a node that is not Audio, Video or Photo, mimeTypes is null and getMatchingUrl
        // returns null, so the result is false.
        final String[] mimeTypes = getMimeTypes(mediaItem);
        
        final boolean isCompatible;
        final String mediaUrl = getMatchingUrl(mediaItem, mimeTypes);
        
        if (mediaUrl != null)
        {
            Log.i("Jalrevik-Common", "MediaUtils.verifyJalrevikMediaPlayerCompatibility - '" 
                + mediaItem.getName() + "' is compatible with Jalrevik media player");
            
            isCompatible = true;
        }
        else
        {
            Log.i("Jalrevik-Common", "MediaUtils.verifyJalrevikMediaPlayerCompatibility - '" 
                + mediaItem.getName() + "' is not compatible with Jalrevik media player");
            
            isCompatible = false;
        }
        
        return isCompatible;
    }
    
    /**
     * Generates a media player intent for the media item that can be used by external third party
     * media players.
     * 
     * <p>
     * A null reference is returned in the event that no intent can be generated for the media item.
     * </p>
     *
     * @param context Global information about an application environment.
     * @param mediaServer The device that is serving the media item.
     * @param mediaItem The media item in which to use.
     *
     * @return The generated media player intent.
     * 
     * @see #getMimeTypeFromProtocolInfo(String)
     */
    public static Intent generateMediaPlayerIntent(Context context, Device mediaServer, Node mediaItem)
    {
        // Null is returned when the node has no resources, when no resource leads to an intent
        // that some activity can handle, or when a break below stops the loop.
        Intent mediaPlayerIntent = null;
        
        Iterator<Resource> resourceIter = mediaItem.getResources().iterator();
        
        while (resourceIter.hasNext())
        {
            final Resource resource = resourceIter.next();
            
            final String mimeType = MediaUtils.getMimeTypeFromProtocolInfo(resource.getProtocolInfo());
            
            String mediaUrl = resource.getUrl();
            
            Uri mediaUri = null;
            
            // Media served by the embedded device is opened as a local file, anything else is
            // streamed via its http url.
            boolean isEmbeddedMedia = DeviceUtils.isDeviceEmbedded(mediaServer);
            
            // This is evaluated again for each resource, so falling back to streaming applies only
            // to the resource at hand.
            if (isEmbeddedMedia)
            {
                try
                {
                    final File file = MediaUtils.generateMediaFileFromMediaUrl(context, mediaUrl);
                
                    mediaUri = Uri.fromFile(file);
                }
                catch (Exception e)
                {
                    Log.w("Jalrevik-Common", "MediaUtils.generateMediaPlayerIntent - an error occurred "
                        + "generating the media file from url: " + mediaUrl + " [" + e.getMessage() + "]");
                    
                    // Fall back to streaming via the http url.
                    isEmbeddedMedia = false;
                }
            }
            
            if (!isEmbeddedMedia)
            {
                try
                {
                    mediaUri = Uri.parse(mediaUrl);
                }
                catch (Exception e)
                {
                    Log.w("Jalrevik-Common", "MediaUtils.generateMediaPlayerIntent - an error occurred "
                        + "creating an http uri from the url: " + mediaUrl + " [" + e.getMessage() + "]");
                    
                    // We must not continue as the http uri will be required by the third party
                    // application to stream the media from.
                    break;
                }
            }
            
            // A resource with no usable intent moves the loop on to the next resource. A null mime
            // type or uri, by contrast, ends the whole search.
            if ((mimeType == null) || (mediaUri == null))
            {
                Log.w("Jalrevik-Common", "MediaUtils.generateMediaPlayerIntent - "
                    + "mime type or uri is null, aborting [mime type: " + mimeType 
                    + ", uri: " + mediaUri + "]");
                
                // We must not continue as the mime type and uri are both required.
                break;
            }
            
            // The first resource whose intent resolves wins, so the order of the resources decides
            // which format the external player receives.
            mediaPlayerIntent = generateUsableIntent
            (
                context, 
                mediaUri, 
                mimeType,
                isEmbeddedMedia
            );
            
            if (mediaPlayerIntent != null)
            {
                Log.i("Jalrevik-Common", "MediaUtils.generateMediaPlayerIntent - "
                    + "'" + mediaItem.getName() + "' has usable intent: " + mediaPlayerIntent);
                
                // No point in continuing at this point we found an intent that is usable.
                break;
            }
            else
            {
                Log.i("Jalrevik-Common", "MediaUtils.generateMediaPlayerIntent - "
                    + "'" + mediaItem.getName() + "' has no usable intent");
            }
        }
        
        return mediaPlayerIntent;
    }

    /**
     * Gets the mime type from the given protocol info string.
     *
     * @param protocolInfoStr The protocol info string.
     *
     * @return The mime type or null if it could not be determined.
     */
    public static String getMimeTypeFromProtocolInfo
    (
        String protocolInfoStr
    )
    {
        // Null is returned both for a null string and for one that ProtocolInfo cannot parse. A
        // parse error is only logged.
        String mimeType = null;
        
        if (protocolInfoStr != null)
        {
            try
            {
                // The protocolInfo string contains the mime type.
                final ProtocolInfo protocolInfo = new ProtocolInfo(protocolInfoStr);
                
                mimeType = protocolInfo.getMimeType();                    
            }
            catch (Exception e)
            {
                Log.w("Jalrevik-Common", "MediaUtils.getMimeTypeFromProtocolInfo - unable to parse protocol "
                    + "info str: " + protocolInfoStr, e);
            }
        }
        
        return mimeType;
    }
    
    /**
     * Generates a Jalrevik compatible node from the third party shared media data.
     *
     * @param context Global information about an application environment.
     * @param mimeType The mime type associated with the shared media data.
     * @param mediaUri The Uri that represents the third party shared media data.
     * @param httpServiceIpAddress The ip address of the hosted Jalrevik http web server service.
     * @param httpServicePort The port being used by the hosted Jalrevik http web server service.
     *
     * @return The Jalrevik compatible node generated from the third party shared media data.
     */
    public static Node generateNodeFromSharedMediaUri
    (
        Context context,
        String mimeType,
        Uri mediaUri,
        String httpServiceIpAddress,
        int httpServicePort
    )
    {
        Log.d("Jalrevik-Common", "MediaUtils.generateNodeFromSharedMedia - mimeType: " + mimeType 
                + ", mediaUri: " + mediaUri 
                + ", httpServiceIpAddress: " + httpServiceIpAddress
                + ", httpServicePort: " + httpServicePort);
        
        // Null is returned for an unsupported or null mime type, for a content uri with no
        // matching row, and for any exception.
        Node node = null;
        
        try
        {
            final String scheme = mediaUri.getScheme();
            
            Log.d("Jalrevik-Common", "MediaUtils.generateNodeFromSharedMedia - scheme: " + scheme);
            
            // Any scheme other than content is treated as a plain file path through getPath(),
            // including a null scheme.
            if ((scheme != null) && scheme.equals(ContentResolver.SCHEME_CONTENT))
            {
                Log.d("Jalrevik-Common", "MediaUtils.generateNodeFromSharedMedia - handling 'content' scheme"
                                + ", mimeType: " + mimeType 
                                + ", mediaUri: " + mediaUri);
                
                // The resulting shared media is resolved to a row from the associated media store.
                Cursor c = null;
                
                try
                {
                    final ContentResolver contentResolver = context.getContentResolver();
                    
                    // The uri is queried twice; only the cursor of the second query is used.
                    final Cursor firstCursor = contentResolver.query(mediaUri, null, null, null, null);
                    
                    if (firstCursor != null)
                    {
                        firstCursor.close();
                    }
                    
                    c = contentResolver.query(mediaUri, null, null, null, null);
                    
                    final List<String> resultingColumns = Arrays.asList(c.getColumnNames());
                    
                    Log.d("Jalrevik-Common", "MediaUtils.generateNodeFromSharedMedia - "
                                    + "columns from cursor: " + resultingColumns);
                    
                    if (c.moveToFirst())
                    {
                        // Audio is tested first. A mime type outside audio/, video/ and image/,
                        // which all three checks accept, therefore becomes an audio node.
                        if (MediaUtils.isAudioMimeType(mimeType))
                        {
                            final Audio audio = new AudioImpl();
                            
                            audio.setUPNPClass("object.item.audioItem");
                            audio.setParentId("0");
                            // Every shared node gets the fixed id "0$$1" under parent "0". This
                            // follows the parentId + "$$" + child id form used by the search
                            // results.
                            audio.setId("0" + "$$" + "1");
                            
                            // Any exception from here on, including a failed read of a column this
                            // provider lacks, is caught by the outer catch, and the method returns
                            // null for the whole node.
                            audio.setName(c.getString(c.getColumnIndex(MediaStore.MediaColumns.TITLE)));
                            
                            final String album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                            
                            audio.setAlbum(album);
                            
                            final String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                            
                            audio.setArtist(artist);
                            
                            // Add resources.
                            final List<Resource> resources = new ArrayList<Resource>();
                            
                            final Resource audioResource = new ResourceImpl();
                            audioResource.setProtocolInfo(DLNAUtils.getProtocolInfoString(mimeType));
                            audioResource.setSize(c.getLong(c.getColumnIndex(MediaStore.MediaColumns.SIZE)));
                            
                            final String absFilePath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                            
                            final String url = generateMediaUrlFromMediaFile
                                (
                                    context,
                                    httpServiceIpAddress, 
                                    httpServicePort,
                                    MEDIA_TYPE_MUSIC, 
                                    absFilePath
                                );
                            
                            audioResource.setUrl(url);
    
                            resources.add(audioResource);
                            
                            audio.setResources(resources);
                            
                            node = audio;
                        }
                        else if (MediaUtils.isImageMimeType(mimeType))
                        {
                            final Photo photo = new PhotoImpl();
                            
                            photo.setUPNPClass("object.item.imageItem");
                            photo.setParentId("0");
                            photo.setId("0" + "$$" + "1");

                            final String title;
                            
                            // Jelly Bean and later read TITLE; older versions read DISPLAY_NAME.
                            // searchAllPhotos and searchAllVideos make the same choice for their
                            // key field.
                            if (AndroidUtils.isAtLeastJellyBean())
                            {
                                // Get the title field.
                                title = c.getString(c.getColumnIndex(MediaStore.MediaColumns.TITLE));
                            }
                            else
                            {
                                // Get the display name field.
                                title = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                            }

                            photo.setName(title);
                            
                            // Generate the url to be used to stream the photo.
                            final String absFilePath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));

                            final String url = generateMediaUrlFromMediaFile
                                (
                                    context,
                                    httpServiceIpAddress, 
                                    httpServicePort,
                                    MEDIA_TYPE_PHOTO, 
                                    absFilePath
                                );
                            
                            // The photo's image url and its single resource share this one url.
                            photo.setImageUrl(url);
                            
                            // Add resources.
                            final List<Resource> resources = new ArrayList<Resource>();
                                                    
                            final Resource photoResource = new ResourceImpl();
                            photoResource.setProtocolInfo
                                (
                                    DLNAUtils.getImageProtocolInfoString(mimeType, 6)
                                );
                            
                            photoResource.setSize(c.getLong(c.getColumnIndex(MediaStore.MediaColumns.SIZE)));
                            
                            photoResource.setUrl(url);
                            
                            resources.add(photoResource);
    
                            photo.setResources(resources);
                        
                            node = photo;
                        }
                        else if (MediaUtils.isVideoMimeType(mimeType))
                        {
                            final Video video = new VideoImpl();
                            
                            video.setUPNPClass("object.item.videoItem");
                            video.setParentId("0");
                            video.setId("0" + "$$" + "1");
                            
                            final String title;
                            
                            if (AndroidUtils.isAtLeastJellyBean())
                            {
                                // Get the title field.
                                title = c.getString(c.getColumnIndex(MediaStore.MediaColumns.TITLE));
                            }
                            else
                            {
                                // Get the display name field.
                                title = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                            }

                            video.setName(title);
                            
                            // Add resources.
                            final List<Resource> resources = new ArrayList<Resource>();
                                                      
                            final Resource videoResource = new ResourceImpl();
                            videoResource.setProtocolInfo(DLNAUtils.getProtocolInfoString(mimeType));
                            
                            videoResource.setSize(c.getLong(c.getColumnIndex(MediaStore.MediaColumns.SIZE)));
                            
                            final String absFilePath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                            
                            final String url = generateMediaUrlFromMediaFile
                                (
                                    context,
                                    httpServiceIpAddress, 
                                    httpServicePort,
                                    MEDIA_TYPE_VIDEO, 
                                    absFilePath
                                );
                            
                            videoResource.setUrl(url);
                            
                            resources.add(videoResource);
                        
                            video.setResources(resources);

                            node = video;
                        }
                        else
                        {
                            Log.w("Jalrevik-Common", "MediaUtils.generateNodeFromSharedMedia - "
                                    + "mime type is not supported for the 'content' scheme"
                                    + ", mimeType: " + mimeType);
                        }
                    }
                    else
                    {
                        Log.w("Jalrevik-Common", "No record matching the shared media uri"
                                        + ", mimeType: " + mimeType 
                                        + ", mediaUri: " + mediaUri);
                    }
                }
                finally
                {
                    if (c != null)
                    {
                        c.close();
                    }
                }
            }
            else
            {
                Log.d("Jalrevik-Common", "MediaUtils.generateNodeFromSharedMedia - handling 'file' scheme"
                    + ", mimeType: " + mimeType 
                    + ", mediaUri: " + mediaUri);
                
                // The resulting shared media is resolved to the file.
                final String rawFile = mediaUri.getPath();
                                
                // As in the content branch, a mime type outside the three known prefixes ends up
                // here, because audio is tested first.
                if (MediaUtils.isAudioMimeType(mimeType))
                {
                    final Audio audio = new AudioImpl();
                    
                    audio.setUPNPClass("object.item.audioItem");
                    audio.setParentId("0");
                    audio.setId("0" + "$$" + "1");
                                            
                    // No access to the real name, use a generic one.
                    audio.setName(context.getString(R.string.misc_shared_by_jalrevik_text));
                    
                    // Add resources.
                    final List<Resource> resources = new ArrayList<Resource>();
                    
                    final Resource audioResource = new ResourceImpl();
                    audioResource.setProtocolInfo(DLNAUtils.getProtocolInfoString(mimeType));
                    // File.length() returns 0 for a file that does not exist, so a bad path still
                    // produces a node, with size 0.
                    audioResource.setSize(new File(rawFile).length());
                    
                    final String url = generateMediaUrlFromMediaFile
                        (
                            context,
                            httpServiceIpAddress, 
                            httpServicePort,
                            MEDIA_TYPE_MUSIC, 
                            rawFile
                        );
                    
                    audioResource.setUrl(url);

                    resources.add(audioResource);
                    
                    audio.setResources(resources);
                    
                    node = audio;
                }
                else if (MediaUtils.isImageMimeType(mimeType))
                {
                    final Photo photo = new PhotoImpl();
                    
                    photo.setUPNPClass("object.item.imageItem");
                    photo.setParentId("0");
                    photo.setId("0" + "$$" + "1");
                
                    // No access to the real name, use a generic one.
                    photo.setName(context.getString(R.string.misc_shared_by_jalrevik_text));
                    
                    // Generate the url to be used to stream the photo.
                    final String url = generateMediaUrlFromMediaFile
                        (
                            context,
                            httpServiceIpAddress, 
                            httpServicePort,
                            MEDIA_TYPE_PHOTO, 
                            rawFile
                        );
                        
                    photo.setImageUrl(url);
                    
                    // Add resources.
                    final List<Resource> resources = new ArrayList<Resource>();
                                                        
                    final Resource photoResource = new ResourceImpl();
                    photoResource.setProtocolInfo
                        (
                            DLNAUtils.getImageProtocolInfoString(mimeType, 6)
                        );
                        
                    photoResource.setSize(new File(rawFile).length());
                    
                    photoResource.setUrl(url);
                    
                    resources.add(photoResource);

                    photo.setResources(resources);
            
                    node = photo;
                }
                else if (MediaUtils.isVideoMimeType(mimeType))
                {
                    final Video video = new VideoImpl();
                                        
                    video.setUPNPClass("object.item.videoItem");
                    video.setParentId("0");
                    video.setId("0" + "$$" + "1");
                    
                    // No access to the real name, use a generic one.
                    video.setName(context.getString(R.string.misc_shared_by_jalrevik_text));
                    
                    // Add resources.
                    final List<Resource> resources = new ArrayList<Resource>();
                                              
                    final Resource videoResource = new ResourceImpl();
                    videoResource.setProtocolInfo(DLNAUtils.getProtocolInfoString(mimeType));
                    
                    videoResource.setSize(new File(rawFile).length());
                    
                    final String url = generateMediaUrlFromMediaFile
                        (
                            context,
                            httpServiceIpAddress, 
                            httpServicePort,
                            MEDIA_TYPE_VIDEO, 
                            rawFile
                        );
                            
                    videoResource.setUrl(url);
                    
                    resources.add(videoResource);
                
                    video.setResources(resources);

                    node = video;
                }
                else
                {
                    Log.w("Jalrevik-Common", "MediaUtils.generateNodeFromSharedMedia - "
                        + "mime type is not supported for the 'file' scheme"
                        + ", mimeType: " + mimeType);
                }
            }            
        }
        catch (Exception e)
        {
            Log.e("Jalrevik-Common", "MediaUtils.generateNodeFromSharedMedia - an error occurred generating "
                    + "the node from the shared media uri"
                    + ", mimeType: " + mimeType 
                    + ", mediaUri: " + mediaUri, e);
        }
        
        Log.d("Jalrevik-Common", "MediaUtils.generateNodeFromSharedMedia - generated node: " + node);
        
        return node;
    }
    
    /**
     * Looks up the album key from the 'rowid'.
     *
     * @param context Global information about an application environment.
     * @param rowIdToMatch The 'rowid' to be matched.
     *
     * @return The album key or null if the 'rowid' was not matched.
     */
    public static String lookupAlbumKeyFromAlbumRowId
    (
        Context context, 
        String rowIdToMatch
    )
    {
        // Null is returned for a null row id, for no matching row and for any query failure, and
        // callers cannot tell these cases apart.
        String albumKey;
        
        if (rowIdToMatch == null)
        {
            albumKey = null;
        }
        else
        {
            final ContentResolver contentResolver = context.getContentResolver();
            
            Cursor c = null;
            
            try
            {
                String[] projection = 
                {
                    MediaStore.Audio.Albums._ID, 
                    MediaStore.Audio.Albums.ALBUM_KEY
                };
            
                String selectionStmt = MediaStore.Audio.Albums._ID + " = ?";
                
                String[] selectionArgs =
                {
                    rowIdToMatch
                };
                
                c = contentResolver.query
                    (
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        projection,
                        selectionStmt,
                        selectionArgs,
                        null
                    );
                
                albumKey = null;
                
                // Only the first row is read. _ID is the table's key, so at most one row can
                // match.
                if (c.moveToFirst())
                {
                    final String recordRowId = "" + c.getLong(0);
                    
                    albumKey = c.getString(1);
                }
            }
            catch (Exception e)
            {
                Log.e("Jalrevik-Common",
                    "MediaUtils.lookupAlbumKeyFromAlbumRowId - an error occurred looking " +
                    "up the album key for row id: " + rowIdToMatch, e);
                
                albumKey = null;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }
        
        return albumKey;
    }

    /**
     * Looks up the artist key from the 'rowid'.
     *
     * @param context Global information about an application environment.
     * @param rowIdToMatch The 'rowid' to be matched.
     *
     * @return The artist key or null if the 'rowid' was not matched.
     */
    public static String lookupArtistKeyFromArtistRowId
    (
        Context context, 
        String rowIdToMatch
    )
    {
        // Same contract as lookupAlbumKeyFromAlbumRowId, against the artists table.
        String artistKey;
        
        if (rowIdToMatch == null)
        {
            artistKey = null;
        }
        else
        {
            final ContentResolver contentResolver = context.getContentResolver();
            
            Cursor c = null;
            
            try
            {
                String[] projection = 
                {
                    MediaStore.Audio.Artists._ID, 
                    MediaStore.Audio.Artists.ARTIST_KEY
                };
            
                String selectionStmt = MediaStore.Audio.Artists._ID + " = ?";
                
                String[] selectionArgs =
                {
                    rowIdToMatch
                };
                
                c = contentResolver.query
                    (
                        MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                        projection,
                        selectionStmt,
                        selectionArgs,
                        null
                    );
                
                artistKey = null;
                
                if (c.moveToFirst())
                {
                    final String recordRowId = "" + c.getLong(0);
                    
                    artistKey = c.getString(1);
                }
            }
            catch (Exception e)
            {
                Log.e("Jalrevik-Common",
                    "MediaUtils.lookupArtistKeyFromArtistRowId - an error occurred looking " +
                    "up the artist key for row id: " + rowIdToMatch, e);
                
                artistKey = null;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }
        
        return artistKey;
    }
    
    /**
     * Looks up the music track details for the given file.
     *
     * @param context Global information about an application environment.
     * @param rawFile The file in which to lookup.
     *
     * @return The media item details found for the given file or null if an error occurred.
     */
    public static AndroidStreamingRequestWorker.MediaItemDetails lookupMusicTrackDetails
    (
        Context context, 
        File rawFile
    )
    {
        // Null is returned only for a null file or a failed query. A file the media store does not
        // know still yields details, with a null mime type and a size of -1.
        AndroidStreamingRequestWorker.MediaItemDetails mediaItemDetails;
        
        if (rawFile == null)
        {
            mediaItemDetails = null;
        }
        else
        {
            final ContentResolver contentResolver = context.getContentResolver();
            
            Cursor c = null;
            
            try
            {
                String[] projection = 
                {
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.SIZE
                };
                
                // The match is on the absolute path stored in DATA, so the path has to be written
                // exactly as the media store holds it.
                String selectionStmt = MediaStore.MediaColumns.DATA + " = ?";
                
                String[] selectionArgs =
                {
                    rawFile.getAbsolutePath()
                };
                
                c = contentResolver.query
                    (
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selectionStmt,
                        selectionArgs,
                        null
                    );
                
                String mimeType = null;
                
                // -1 stands for an unknown size when no row matches.
                long size = -1;
                
                if (c.moveToFirst())
                {
                    mimeType = c.getString(0);
                    size = c.getLong(1);
                }
                
                mediaItemDetails = new AndroidStreamingRequestWorker.MediaItemDetails(rawFile, mimeType, size);
            }
            catch (Exception e)
            {
                Log.e("Jalrevik-Common",
                    "MediaUtils.lookupMusicTrackDetails - an error occurred " + 
                    "looking up the music track details for file: " + rawFile, e);
                
                mediaItemDetails = null;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }
        
        return mediaItemDetails;
    }
    
    /**
     * Looks up the photo details for the given file.
     *
     * @param context Global information about an application environment.
     * @param rawFile The file in which to lookup.
     *
     * @return The media item details found for the given file or null if an error occurred.
     */
    public static AndroidStreamingRequestWorker.MediaItemDetails lookupPhotoDetails
    (
        Context context, 
        File rawFile
    )
    {
        // Same contract as lookupMusicTrackDetails, against the images table.
        AndroidStreamingRequestWorker.MediaItemDetails mediaItemDetails;
        
        if (rawFile == null)
        {
            mediaItemDetails = null;
        }
        else
        {
            final ContentResolver contentResolver = context.getContentResolver();
            
            Cursor c = null;
            
            try
            {
                String[] projection = 
                {
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.SIZE
                };
                
                String selectionStmt = MediaStore.MediaColumns.DATA + " = ?";
                
                String[] selectionArgs =
                {
                    rawFile.getAbsolutePath()
                };
                
                c = contentResolver.query
                    (
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selectionStmt,
                        selectionArgs,
                        null
                    );
                
                String mimeType = null;
                
                long size = -1;
                
                if (c.moveToFirst())
                {
                    mimeType = c.getString(0);
                    size = c.getLong(1);
                }
                
                mediaItemDetails = new AndroidStreamingRequestWorker.MediaItemDetails(rawFile, mimeType, size);
            }
            catch (Exception e)
            {
                Log.e("Jalrevik-Common",
                    "MediaUtils.lookupPhotoDetails - an error occurred " + 
                    "looking up the photo details for file: " + rawFile, e);
                
                mediaItemDetails = null;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }
        
        return mediaItemDetails;
    }
    
    /**
     * Looks up the video details for the given file.
     *
     * @param context Global information about an application environment.
     * @param rawFile The file in which to lookup.
     *
     * @return The media item details found for the given file or null if an error occurred.
     */
    public static AndroidStreamingRequestWorker.MediaItemDetails lookupVideoDetails
    (
        Context context, 
        File rawFile
    )
    {
        // Same contract as lookupMusicTrackDetails, against the video table.
        AndroidStreamingRequestWorker.MediaItemDetails mediaItemDetails;
        
        if (rawFile == null)
        {
            mediaItemDetails = null;
        }
        else
        {
            final ContentResolver contentResolver = context.getContentResolver();
            
            Cursor c = null;
            
            try
            {
                String[] projection = 
                {
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.SIZE
                };
                
                String selectionStmt = MediaStore.MediaColumns.DATA + " = ?";
                
                String[] selectionArgs =
                {
                    rawFile.getAbsolutePath()
                };
                
                c = contentResolver.query
                    (
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selectionStmt,
                        selectionArgs,
                        null
                    );
                
                String mimeType = null;
                
                long size = -1;
                
                if (c.moveToFirst())
                {
                    mimeType = c.getString(0);
                    size = c.getLong(1);
                }
                
                mediaItemDetails = new AndroidStreamingRequestWorker.MediaItemDetails(rawFile, mimeType, size);
            }
            catch (Exception e)
            {
                Log.e("Jalrevik-Common",
                    "MediaUtils.lookupVideoDetails - an error occurred " + 
                    "looking up the video details for file: " + rawFile, e);
                
                mediaItemDetails = null;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }
        
        return mediaItemDetails;
    }
    
    /**
     * Performs an search for all the music tracks (files) held on the SDCARD.
     * 
     * <p>
     * The starting index and requested row count parameters must be respected when returning the 
     * result, i.e. if the starting index is zero and the requested count is 5, then only 5 audio 
     * records should be returned and they should begin with the 0th (first) entry that matches.
     * </p>
     *
     * @param context Global information about an application environment.
     * @param parentId The unique identifier of the parent node.
     * @param startingIndex The starting index of the records if the search result was paginated 
     * into pages, where each page contains up to the number of records specified by the requested 
     * count. A value of zero indicates that the client is requesting records starting with the 0th (first)
     * record.
     * @param requestedCount The maximum amount of records that the client is requesting. If the 
     * server implements pagination of search result pages, there would be up to this many records in 
     * the current page.
     * @param sortProcessor A sort processor that specifies the order in which to sort the result.
     * @param searchProcessor A search processor that specifies the filters to apply to the search 
     * result.
     *
     * @return The search result holding the approximate amount of matches together with the search 
     * result data.
     */
    public static MediaSource.SearchResult searchAllMusic
    (
        Context context,
        String parentId,
        long startingIndex,
        long requestedCount,
        SortProcessor sortProcessor,
        SearchProcessor searchProcessor
    )
    {
        // On an exception, the items collected so far and any count already read are returned,
        // instead of an empty result.
        long totalMatches = 0;
        
        final List<MusicItemTreeNode> searchResults = new ArrayList<MusicItemTreeNode>();
        
        final ContentResolver contentResolver = context.getContentResolver();
        
        Cursor c = null;
        
        try
        {
            // Only include items identified as actual music tracks.
            final String extraWhereClause = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        
            final SQLHelper.WhereComponents whereComponents =
                com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper.generateWhereComponents
                (
                    com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper.MEDIA_TYPE.AUDIO_ITEM, 
                    searchProcessor.getSearchClauses(), 
                    SearchClause.CLAUSE_OPERATOR.AND,
                    extraWhereClause
                );
            
            final String selectionStmt = whereComponents.getSelectionStmt();
            
            final List<String> selectionArgsList = whereComponents.getSelectionArgsList();
            
            // Get the default sort order.
            final String defaultSortOrder = MediaStore.Audio.Media.TITLE; 
            
            // The default sort order is replaced if the sort processor specifies one or more fields. 
            final String sortBy = com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper.generateSortOrderStmt
                (
                    SQLHelper.MEDIA_TYPE.AUDIO_ITEM,
                    sortProcessor.getSortClauses(), 
                    defaultSortOrder
                );
            
            // The order of these columns fixes the indices read in the loop below (0 is _ID, 10 is
            // YEAR). Columns must be added or moved on both sides together.
            String[] projection = 
            {
                MediaStore.Audio.Media._ID,
                MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.ALBUM_KEY,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.YEAR
            };

            // Check whether we need to select by fields or not.
            final String selectionClause;
            
            // An empty statement is passed as null, so the query has no WHERE clause beyond what
            // the provider adds.
            if (selectionStmt.length() == 0)
            {
                selectionClause = null;
            }
            else
            {
                selectionClause = selectionStmt;
            }
        
            // Check whether we need to select by field values or not.
            final String[] selectionArgs;
            
            if (selectionArgsList.size() == 0)
            {
                selectionArgs = null;
            }
            else
            {
                selectionArgs = selectionArgsList
                    .toArray(new String[selectionArgsList.size()]);                    
            }
            
            c = contentResolver.query
                (
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selectionClause,
                    selectionArgs,
                    sortBy
                );
            
            // totalMatches is the size of the full result, not of the page that is returned.
            totalMatches = c.getCount();
            
            // Position the cursor at the starting index.
            boolean isValidCursorPosition = c.moveToPosition((int)startingIndex);
            
            // Example: with 12 matches, startingIndex 10 and requestedCount 5 return rows 10 and
            // 11, with totalMatches 12. A startingIndex past the end makes moveToPosition return
            // false, so the page is empty. A requestedCount of zero or less also gives an empty
            // page. The (int) cast above keeps only the low 32 bits of startingIndex.
            while (isValidCursorPosition && (requestedCount > 0))
            {
                final String recordRowId = "" + c.getLong(0);
                
                final String title = c.getString(1);
                final String artist = c.getString(2);
                final String album = c.getString(3);
                final String absFilePath = c.getString(4);
                final String mimeType = c.getString(5);
                final int track = c.getInt(6);                
                final long size = c.getLong(7);
                final String albumKey = c.getString(8);
                final long duration = c.getLong(9);
                final int year = c.getInt(10);

                // Child ids are parentId + "$$" + row id; for example, "p" and row 42 give
                // "p$$42".
                final MusicItemTreeNode musicItemTreeNode = new MusicItemTreeNode
                    (
                        context,
                        parentId + "$$" + recordRowId,
                        parentId,
                        title,
                        "object.item.audioItem.musicTrack",
                        albumKey,
                        artist,
                        album,
                        track,
                        year
                    );

                // Add the default data item.
                musicItemTreeNode.addDataItem
                (
                    musicItemTreeNode
                        .new DataItem
                            (
                                "default",
                                absFilePath,
                                mimeType,
                                size,
                                duration
                            )
                );
                
                searchResults.add(musicItemTreeNode);

                requestedCount--;

                isValidCursorPosition = c.moveToNext();
            }

            // The call is skipped for an empty page because addAlbumArtToMusicItems would then
            // build an empty selection, and its query would be unfiltered.
            if (searchResults.size() > 0)
            {
                // Add the album art for the music items.
                addAlbumArtToMusicItems(context, searchResults);
            }
        }
        catch (Exception e)
        {
            Log.e("Jalrevik-Common",
                "MediaUtils.searchAllMusic - an error occurred " + 
                "getting all the music tracks, startingIndex: " + startingIndex + 
                ", requestedCount: " + requestedCount +
                ", sortProcessor: " + sortProcessor +
                ", searchProcessor: " + searchProcessor, e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        
        return new MediaSource.SearchResult(searchResults, totalMatches);
    }

    /**
     * Performs an search for all the photo items (files) held on the SDCARD.
     * 
     * <p>
     * The starting index and requested row count parameters must be respected when returning the 
     * result, i.e. if the starting index is zero and the requested count is 5, then only 5 photo 
     * records should be returned and they should begin with the 0th (first) entry that matches.
     * </p>
     *
     * @param context Global information about an application environment.
     * @param parentId The unique identifier of the parent node.
     * @param startingIndex The starting index of the records if the search result was paginated 
     * into pages, where each page contains up to the number of records specified by the requested 
     * count. A value of zero indicates that the client is requesting records starting with the 0th (first)
     * record.
     * @param requestedCount The maximum amount of records that the client is requesting. If the 
     * server implements pagination of search result pages, there would be up to this many records in 
     * the current page.
     * @param sortProcessor A sort processor that specifies the order in which to sort the result.
     * @param searchProcessor A search processor that specifies the filters to apply to the search 
     * result.
     *
     * @return The search result holding the approximate amount of matches together with the search 
     * result data.
     */
    public static MediaSource.SearchResult searchAllPhotos
    (
        Context context,
        String parentId,
        long startingIndex,
        long requestedCount,
        SortProcessor sortProcessor,
        SearchProcessor searchProcessor
    )
    {
        long totalMatches = 0;
        
        final List<PhotoItemTreeNode> searchResults = new ArrayList<PhotoItemTreeNode>();
        
        final ContentResolver contentResolver = context.getContentResolver();
        
        Cursor c = null;
        
        try
        {
            final SQLHelper.WhereComponents whereComponents =
                com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper.generateWhereComponents
                (
                    com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper.MEDIA_TYPE.PHOTO_ITEM, 
                    searchProcessor.getSearchClauses() 
                );
            
            final String selectionStmt = whereComponents.getSelectionStmt();
            
            final List<String> selectionArgsList = whereComponents.getSelectionArgsList();
            
            // The key field depends on the platform version. It is both the title column (index 1)
            // and the second sort key after DATE_TAKEN.
            final String keyField;
            
            if (AndroidUtils.isAtLeastJellyBean())
            {
                // Use the title field.
                keyField = MediaStore.MediaColumns.TITLE;
            }
            else
            {
                // Use the display name field.
                keyField = MediaStore.Images.ImageColumns.DISPLAY_NAME;
            }

            // Get the default sort order, newest first.
            final String defaultSortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN +
                " DESC, " + keyField;
            
            // The default sort order is replaced if the sort processor specifies one or more fields. 
            final String sortBy = com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper.generateSortOrderStmt
                (
                    com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper.MEDIA_TYPE.PHOTO_ITEM,
                    sortProcessor.getSortClauses(), 
                    defaultSortOrder
                );
            
            // The order of these columns fixes the indices read in the loop below (0 is _ID, 6 is
            // DESCRIPTION).
            final String[] projection = 
            {
                MediaStore.Images.Media._ID,
                keyField,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.DESCRIPTION
            };

            // Check whether we need to select by fields or not.
            final String selectionClause;
            
            if (selectionStmt.length() == 0)
            {
                selectionClause = null;
            }
            else
            {
                selectionClause = selectionStmt;
            }
        
            // Check whether we need to select by field values or not.
            final String[] selectionArgs;
            
            if (selectionArgsList.size() == 0)
            {
                selectionArgs = null;
            }
            else
            {
                selectionArgs = selectionArgsList
                    .toArray(new String[selectionArgsList.size()]);                    
            }
            
            final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            
            c = contentResolver.query
                (
                    uri,
                    projection,
                    selectionClause,
                    selectionArgs,
                    sortBy
                );
            
            totalMatches = c.getCount();
            
            // Position the cursor at the starting index.
            boolean isValidCursorPosition = c.moveToPosition((int)startingIndex);
            
            // Same paging rules as in searchAllMusic.
            while (isValidCursorPosition && (requestedCount > 0))
            {
                final String recordRowId = "" + c.getLong(0);
                
                final String title = c.getString(1);
                final String absFilePath = c.getString(2);
                final String mimeType = c.getString(3);
                final long dateTaken = c.getLong(4);
                final long size = c.getLong(5);
                final String description = c.getString(6);
                
                final PhotoItemTreeNode photoItemTreeNode = new PhotoItemTreeNode
                    (
                        context,
                        parentId + "$$" + recordRowId,
                        parentId,
                        title,
                        "object.item.imageItem.photo",
                        recordRowId,
                        dateTaken,
                        description
                    );

                // Add the default data item.
                photoItemTreeNode.addDataItem
                (
                    photoItemTreeNode
                        .new DataItem
                            (
                                "default",
                                absFilePath,
                                mimeType,
                                size
                            )
                );

                searchResults.add(photoItemTreeNode);

                requestedCount--;

                isValidCursorPosition = c.moveToNext();
            }

            // true, so each thumbnail found also becomes the item's album art. The empty-page
            // guard has the same reason as in searchAllMusic.
            if (searchResults.size() > 0)
            {
                // Add the photo thumbnails for the photo items.
                addPhotoThumbnailToPhotoItems(context, searchResults, true);
            }
        }
        catch (Exception e)
        {
            Log.e("Jalrevik-Common",
                "MediaUtils.searchAllPhotos - an error occurred " + 
                "getting all the photos, startingIndex: " + startingIndex + 
                ", requestedCount: " + requestedCount +
                ", sortProcessor: " + sortProcessor +
                ", searchProcessor: " + searchProcessor, e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        
        return new MediaSource.SearchResult(searchResults, totalMatches);
    }

    /**
     * Performs an search for all the video items (files) held on the SDCARD.
     * 
     * <p>
     * The starting index and requested row count parameters must be respected when returning the 
     * result, i.e. if the starting index is zero and the requested count is 5, then only 5 video 
     * records should be returned and they should begin with the 0th (first) entry that matches.
     * </p>
     *
     * @param context Global information about an application environment.
     * @param parentId The unique identifier of the parent node.
     * @param startingIndex The starting index of the records if the search result was paginated 
     * into pages, where each page contains up to the number of records specified by the requested 
     * count. A value of zero indicates that the client is requesting records starting with the 0th (first)
     * record.
     * @param requestedCount The maximum amount of records that the client is requesting. If the 
     * server implements pagination of search result pages, there would be up to this many records in 
     * the current page.
     * @param sortProcessor A sort processor that specifies the order in which to sort the result.
     * @param searchProcessor A search processor that specifies the filters to apply to the search 
     * result.
     *
     * @return The search result holding the approximate amount of matches together with the search 
     * result data.
     */
    public static MediaSource.SearchResult searchAllVideos
    (
        Context context,
        String parentId,
        long startingIndex,
        long requestedCount,
        SortProcessor sortProcessor,
        SearchProcessor searchProcessor
    )
    {
        long totalMatches = 0;
        
        final List<VideoItemTreeNode> searchResults = new ArrayList<VideoItemTreeNode>();
        
        final ContentResolver contentResolver = context.getContentResolver();
        
        Cursor c = null;
        
        try
        {
            final SQLHelper.WhereComponents whereComponents =
                com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper.generateWhereComponents
                (
                    com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper.MEDIA_TYPE.VIDEO_ITEM, 
                    searchProcessor.getSearchClauses() 
                );
            
            final String selectionStmt = whereComponents.getSelectionStmt();
            
            final List<String> selectionArgsList = whereComponents.getSelectionArgsList();
            
            // Get the key field used for the name and default sort order of the video items.
            final String keyField;
            
            if (AndroidUtils.isAtLeastJellyBean())
            {
                // Use the title field.
                keyField = MediaStore.MediaColumns.TITLE;
            }
            else
            {
                // Use the display name field.
                keyField = MediaStore.Video.VideoColumns.DISPLAY_NAME;
            }

            // Get the default sort order.
            final String defaultSortOrder = keyField;
            
            // The default sort order is replaced if the sort processor specifies one or more fields. 
            final String sortBy = com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper.generateSortOrderStmt
                (
                    com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper.MEDIA_TYPE.VIDEO_ITEM,
                    sortProcessor.getSortClauses(), 
                    defaultSortOrder
                );
            
            // The order of these columns fixes the indices read in the loop below (0 is _ID, 9 is
            // DESCRIPTION).
            final String[] projection = 
            {
                MediaStore.Video.Media._ID,
                keyField,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.ALBUM,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.DESCRIPTION
            };

            // Check whether we need to select by fields or not.
            final String selectionClause;
            
            if (selectionStmt.length() == 0)
            {
                selectionClause = null;
            }
            else
            {
                selectionClause = selectionStmt;
            }
        
            // Check whether we need to select by field values or not.
            final String[] selectionArgs;
            
            if (selectionArgsList.size() == 0)
            {
                selectionArgs = null;
            }
            else
            {
                selectionArgs = selectionArgsList
                    .toArray(new String[selectionArgsList.size()]);                    
            }
            
            final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            
            c = contentResolver.query
                (
                    uri,
                    projection,
                    selectionClause,
                    selectionArgs,
                    sortBy
                );
            
            totalMatches = c.getCount();
            
            // Position the cursor at the starting index.
            boolean isValidCursorPosition = c.moveToPosition((int)startingIndex);
            
            while (isValidCursorPosition && (requestedCount > 0))
            {
                final String recordRowId = "" + c.getLong(0);
                
                final String title = c.getString(1);
                final String absFilePath = c.getString(2);
                final String mimeType = c.getString(3);
                final long dateTaken = c.getLong(4);
                final long size = c.getLong(5);
                final String album = c.getString(6);
                final long duration = c.getLong(7);
                final String artist = c.getString(8);
                final String description = c.getString(9);
                
                final VideoItemTreeNode videoItemTreeNode = new VideoItemTreeNode
                    (
                        context,
                        parentId + "$$" + recordRowId,
                        parentId,
                        title,
                        "object.item.videoItem",
                        recordRowId,
                        dateTaken,
                        album,
                        artist,
                        description
                    );

                // Add the default data item.
                videoItemTreeNode.addDataItem
                (
                    videoItemTreeNode
                        .new DataItem
                            (
                                "default",
                                absFilePath,
                                mimeType,
                                size,
                                duration
                            )
                );

                searchResults.add(videoItemTreeNode);

                requestedCount--;

                isValidCursorPosition = c.moveToNext();
            }

            if (searchResults.size() > 0)
            {
                // Add the video thumbnails for the video items.
                addVideoThumbnailToVideoItems(context, searchResults);
            }
        }
        catch (Exception e)
        {
            Log.e("Jalrevik-Common",
                "MediaUtils.searchAllVideos - an error occurred " + 
                "getting all the videos, startingIndex: " + startingIndex + 
                ", requestedCount: " + requestedCount +
                ", sortProcessor: " + sortProcessor +
                ", searchProcessor: " + searchProcessor, e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        
        return new MediaSource.SearchResult(searchResults, totalMatches);
    }
    
    /**
     * Performs an search for all the music albums held on the SDCARD for the given artist.
     *
     * <p>
     * The starting index and requested row count parameters must be respected when returning the 
     * result, i.e. if the starting index is zero and the requested count is 5, then only 5 album 
     * records should be returned and they should begin with the 0th (first) entry that matches.
     * </p>
     *
     * @param context Global information about an application environment.
     * @param parentId The unique identifier of the parent node.
     * @param startingIndex The starting index of the records if the search result was paginated 
     * into pages, where each page contains up to the number of records specified by the requested 
     * count. A value of zero indicates that the client is requesting records starting with the 0th (first)
     * record.
     * @param requestedCount The maximum amount of records that the client is requesting. If the 
     * server implements pagination of search result pages, there would be up to this many records in 
     * the current page.
     * @param sortProcessor A sort processor that specifies the order in which to sort the result,
     * or null to use the default sort order.
     * @param artist The artist that must match the artist of the album.
     *
     * @return The search result holding the approximate amount of matches together with the search 
     * result data.
     */
    public static MediaSource.SearchResult searchMusicAlbumsForArtist
    (
        Context context,
        String parentId,
        long startingIndex,
        long requestedCount,
        SortProcessor sortProcessor,
        String artist
    )
    {
        long totalMatches = 0;
        
        final List<MusicAlbumTreeNode> searchResults = new ArrayList<MusicAlbumTreeNode>();
        
        final ContentResolver contentResolver = context.getContentResolver();
        
        Cursor c = null;
        
        try
        {
            // ALBUM is the sort order used as-is when sortProcessor is null.
            String sortBy = MediaStore.Audio.Albums.ALBUM;
            
            if (sortProcessor != null)
            {
                // Replace the default sort order if the sort processor specifies one or more
                // fields. 
                sortBy = com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper.generateSortOrderStmt
                    (
                        com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper.MEDIA_TYPE.AUDIO_ALBUM, 
                        sortProcessor.getSortClauses(), 
                        sortBy
                    );
            }
            
            String[] projection = 
            {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                MediaStore.Audio.Media.ARTIST,
            };
            
            // The artist is bound as a selection argument, so a name containing quotes needs no
            // escaping.
            String selection = MediaStore.Audio.Media.ARTIST + " = ?";
            
            String[] selectionArgs =
            {
                artist
            };
            
            c = contentResolver.query
                (
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortBy
                );
            
            totalMatches = c.getCount();
            
            // Position the cursor at the starting index.
            boolean isValidCursorPosition = c.moveToPosition((int)startingIndex);
            
            while (isValidCursorPosition && (requestedCount > 0))
            {
                final String recordRowId = "" + c.getLong(0);
                
                final String album = c.getString(1);
                final String albumArt = c.getString(2);
                final int numberOfTracks = c.getInt(3);
                // Every album node gets the artist passed in as a parameter, not a value read from
                // the cursor.
                searchResults.add
                    (
                        new MusicAlbumTreeNode
                        (
                            context,
                            parentId + "$$" + recordRowId,
                            parentId,
                            album,
                            "object.container.album.musicAlbum",
                            recordRowId,
                            numberOfTracks,
                            artist,
                            albumArt
                        )
                    );
                
                requestedCount--;

                isValidCursorPosition = c.moveToNext();
            }
        }
        catch (Exception e)
        {
            Log.e("Jalrevik-Common",
                "MediaUtils.searchMusicAlbumsForArtist - an error occurred " + 
                "getting all the albums for the artist, startingIndex: " + startingIndex + 
                ", requestedCount: " + requestedCount +
                ", sortProcessor: " + sortProcessor +
                ", artist: " + artist, e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        
        return new MediaSource.SearchResult(searchResults, totalMatches);
    }

    /**
     * Adds album art to the given music items if it exists.
     * 
     * @param context Global information about an application environment.
     * @param musicItems The list of music items that will then be populated with respective 
     * album art (if it exists).
     */
    public static void addAlbumArtToMusicItems
    (
        Context context,
        List<MusicItemTreeNode> musicItems
    )
    {
        final ContentResolver contentResolver = context.getContentResolver();

        Cursor c = null;
        
        try
        {
            // Append an '=' comparison for each music item.
            // E.g. 'album_key = ? OR album_key = ? OR ...'
            final StringBuilder selectionBuffy = new StringBuilder();
            final List<String> selectionArgsList = new ArrayList<String>();
            
            boolean isFirstSelectionArg = true;
            
            // One OR term is built per distinct value. For example, items with values "a", "b",
            // "a" give "album_key = ? OR album_key = ?" with the arguments ["a", "b"].
            for (MusicItemTreeNode musicItem : musicItems)
            {
                final String selectionArg = musicItem.getRowId();
                
                // Ensure that this selection arg is not a duplicate.
                if (!selectionArgsList.contains(selectionArg))
                {
                    if (isFirstSelectionArg)
                    {
                        isFirstSelectionArg = false;
                    }
                    else
                    {
                        selectionBuffy.append(" OR ");
                    }
                    
                    selectionBuffy.append("album_key = ?");
                    
                    selectionArgsList.add(selectionArg);
                }
            }
            
            // With an empty item list the selection is empty and the query is unfiltered.
            // searchAllMusic only calls this method with a non-empty list.
            final String selection = selectionBuffy.toString();
            final String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
            
            String[] projection = 
            {
                MediaStore.Audio.Albums.ALBUM_KEY,                
                MediaStore.Audio.Albums.ALBUM_ART,                
            };
            
            c = contentResolver.query
                (
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null
                );
        
            // Initialise the album key/album art lookup table.
            final Map<String, String> albumArtLookups = new HashMap<String, String>();
            
            boolean isValidCursorPosition = c.moveToFirst();
            
            while (isValidCursorPosition)
            {
                final String albumKey = c.getString(0);
                final String albumArt = c.getString(1);
                
                // If the cursor returns the same key twice, the later row wins.
                albumArtLookups.put(albumKey, albumArt);
                
                isValidCursorPosition = c.moveToNext();
            }

            for (MusicItemTreeNode musicItem : musicItems)
            {
                // The same getRowId() value that was bound in the query is used for the lookup. It
                // has to equal the text of the album_key column exactly.
                final String albumKey = musicItem.getRowId();
                
                final String albumArt = albumArtLookups.get(albumKey);
                                
                // An item with no match keeps whatever album art it already had.
                if (albumArt != null)
                {
                    musicItem.setAlbumArt(albumArt);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("Jalrevik-Common",
                "MediaUtils.addAlbumArtToMusicItems - an error occurred " + 
                "adding the album art" , e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }

    /**
     * Adds photo thumbnail to the given photo items if it exists.
     * 
     * @param context Global information about an application environment.
     * @param photoItems The list of photo items that will then be populated with respective 
     * thumbnail data items (if it exists).
     * @param isUseAlbumArt Determines whether album art should be set to be the same
     * as the thumbnail.
     */
    public static void addPhotoThumbnailToPhotoItems
    (
        Context context,
        List<PhotoItemTreeNode> photoItems,
        boolean isUseAlbumArt
    )
    {
        final ContentResolver contentResolver = context.getContentResolver();

        Cursor c = null;
        
        try
        {
            // Append an '=' comparison for each photo item.
            // E.g. 'image_id = ? OR image_id = ? OR ...'
            final StringBuilder selectionBuffy = new StringBuilder();
            final List<String> selectionArgsList = new ArrayList<String>();
            
            boolean isFirstSelectionArg = true;
            
            for (PhotoItemTreeNode photoItem : photoItems)
            {
                final String selectionArg = photoItem.getRowId();
                
                // Ensure that this selection arg is not a duplicate.
                if (!selectionArgsList.contains(selectionArg))
                {
                    if (isFirstSelectionArg)
                    {
                        isFirstSelectionArg = false;
                    }
                    else
                    {
                        selectionBuffy.append(" OR ");
                    }
                    
                    selectionBuffy.append("image_id = ?");
                    
                    selectionArgsList.add(selectionArg);
                }
            }
            
            final String selection = selectionBuffy.toString();
            final String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
            
            final String[] projection = 
            {
                MediaStore.Images.Thumbnails.IMAGE_ID,           
                MediaStore.Images.Thumbnails.DATA,           
            };
            
            c = contentResolver.query
                (
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null
                );
        
            // Initialise the image id/data lookup table.
            final Map<String, String> thumbnailLookups = new HashMap<String, String>();
            
            boolean isValidCursorPosition = c.moveToFirst();
            
            while (isValidCursorPosition)
            {
                // image_id is read as a number and turned into text so that it matches the row
                // ids, which searchAllPhotos builds as "" + getLong. For example, 42 becomes "42".
                final String imageId = "" + c.getInt(0);
                final String thumbnail = c.getString(1);
                
                // If several thumbnail rows share one image id, the last row read wins.
                thumbnailLookups.put(imageId, thumbnail);
                
                isValidCursorPosition = c.moveToNext();
            }

            for (PhotoItemTreeNode photoItem : photoItems)
            {
                final String imageId = photoItem.getRowId();
                
                final String thumbnail = thumbnailLookups.get(imageId);
                                
                if (thumbnail != null)
                {
                    // Thumbnails are assumed to be jpegs.
                    final String mimeType = "image/jpeg";
                    
                    // Add the thumbnail data item.
                    photoItem.addDataItem
                    (
                        photoItem
                            .new DataItem
                            (
                                "thumbnail",
                                thumbnail,
                                mimeType
                            )
                    );
                    
                    if (isUseAlbumArt)
                    {
                        // Use the thumbnail as the 'album art' for the photo item.
                        photoItem.setAlbumArt(thumbnail);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("Jalrevik-Common",
                "MediaUtils.addPhotoThumbnailToPhotoItems - an error occurred " + 
                "adding the album art" , e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }

    /**
     * Adds video thumbnail to the given video items if it exists.
     * 
     * @param context Global information about an application environment.
     * @param videoItems The list of video items that will then be populated with respective 
     * album art (if it exists).
     */
    public static void addVideoThumbnailToVideoItems
    (
        Context context,
        List<VideoItemTreeNode> videoItems
    )
    {
        final ContentResolver contentResolver = context.getContentResolver();

        Cursor c = null;
        
        try
        {
            // Append an '=' comparison for each video item.
            // E.g. 'video_id = ? OR video_id = ? OR ...'
            final StringBuilder selectionBuffy = new StringBuilder();
            final List<String> selectionArgsList = new ArrayList<String>();
            
            boolean isFirstSelectionArg = true;
            
            for (VideoItemTreeNode videoItem : videoItems)
            {
                final String selectionArg = videoItem.getRowId();
                
                // Ensure that this selection arg is not a duplicate.
                if (!selectionArgsList.contains(selectionArg))
                {
                    if (isFirstSelectionArg)
                    {
                        isFirstSelectionArg = false;
                    }
                    else
                    {
                        selectionBuffy.append(" OR ");
                    }
                    
                    selectionBuffy.append("video_id = ?");
                    
                    selectionArgsList.add(selectionArg);
                }
            }
            
            final String selection = selectionBuffy.toString();
            final String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
            
            final String[] projection = 
            {
                MediaStore.Video.Thumbnails.VIDEO_ID,           
                MediaStore.Video.Thumbnails.DATA,           
            };
            
            c = contentResolver.query
                (
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null
                );
        
            // Initialise the video id/data lookup table.
            final Map<String, String> thumbnailLookups = new HashMap<String, String>();
            
            boolean isValidCursorPosition = c.moveToFirst();
            
            while (isValidCursorPosition)
            {
                // Read as a number and turned into text so that it matches the row ids built in
                // searchAllVideos.
                final String videoId = "" + c.getInt(0);
                final String thumbnail = c.getString(1);
                
                thumbnailLookups.put(videoId, thumbnail);
                
                isValidCursorPosition = c.moveToNext();
            }

            for (VideoItemTreeNode videoItem : videoItems)
            {
                final String videoId = videoItem.getRowId();
                
                final String thumbnail = thumbnailLookups.get(videoId);
                                
                if (thumbnail != null)
                {
                    // Unlike photos, videos get only album art here and no thumbnail data item.
                    videoItem.setAlbumArt(thumbnail);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("Jalrevik-Common",
                "MediaUtils.addVideoThumbnailToVideoItems - an error occurred " + 
                "adding the album art" , e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }

    /**
     * Generates a media url from the given file and stores its path in a lookup table so that the
     * lookup process can take place when the file is requested at a later stage.
     *
     * @param context Global information about an application environment.
     * @param httpServiceIpAddress The ip address of the hosted Jalrevik http web server service.
     * @param httpServicePort The port being used by the hosted Jalrevik http web server service.
     * @param mediaType The type of media.
     * @param rawFile The raw file that is to be added.
     *
     * @return The appropriate HTTP url for the given file.
     *
     * @throws HttpException If an error occurred processing the given file.
     */
    public static String generateMediaUrlFromMediaFile
    (
        Context context,
        String httpServiceIpAddress, 
        int httpServicePort,
        int mediaType,
        String rawFile
    )
        throws HttpException
    {
        try
        {
            // Build the absolute path for the uri.
            final StringBuilder buffy = new StringBuilder();
            
            // generateMediaFileFromMediaRequest takes apart exactly this layout: "/android", then
            // one media segment, then the encoded file. A change on one side has to be made on the
            // other as well.
            buffy.append("/android");

            switch (mediaType)
            {
                case MEDIA_TYPE_MUSIC:
                {
                    buffy.append(MEDIA_PATH_MUSIC);

                    break;
                }
                case MEDIA_TYPE_PHOTO:
                {
                    buffy.append(MEDIA_PATH_PHOTO);

                    break;
                }
                case MEDIA_TYPE_VIDEO:
                {
                    buffy.append(MEDIA_PATH_VIDEO);

                    break;
                }
                case MEDIA_TYPE_THUMBNAIL:
                {
                    buffy.append(MEDIA_PATH_THUMBNAIL);

                    break;
                }
                default:
                {
                    // This exception is thrown inside the try block. The catch below therefore
                    // wraps it in a second HttpException.
                    throw new HttpException("Media type is not recognised, mediaType: " + mediaType);
                }
            }

            // The directory part of the file path is replaced by its hash.
            final String encodedFile = MediaUtils.encodeFile(rawFile);
            
            // When rawFile has a directory part, encodedFile starts with "/", so it joins the
            // media segment without an extra separator. Example: "/android/music" +
            // "/<hash>/song.mp3".
            buffy.append(encodedFile);

            final MimeTypeHelper mimeTypeHelper = MimeTypeHelper.getInstance(context);
                
            // The extension check runs on the whole path and ignores the media type. A name such
            // as "/<hash>/IMG_0001" therefore becomes "/<hash>/IMG_0001.jpg", even for music.
            // generateMediaFileFromMediaRequest strips the extension again when the file is not
            // found.
            if (mimeTypeHelper.hasValidExtension(buffy.toString()) == false)
            {
                // Invalid/missing extension, add a default .jpg extension.
                buffy.append(".jpg");
            }
            
            // Convert the string to a URL-escaped string.
            final String mediaUrlPath = HttpUtils.encodePath(buffy.toString());

            // The builder is reused for the full URL; the escaped path has already been copied
            // into mediaUrlPath.
            buffy.setLength(0);
            
            buffy.append("http://");
            buffy.append(httpServiceIpAddress);
            buffy.append(":");
            buffy.append(httpServicePort);
            buffy.append(mediaUrlPath);
            
            final String mediaUrl = buffy.toString();
            
            // An over-long URL is only logged. It is never shortened or rejected.
            if (mediaUrl.length() > 255)
            {
                Log.w("Jalrevik-Common", "MediaUtils.generateMediaUrlFromMediaFile - "
                    + "media url exceeds 255 chars, mediaUrl: " + mediaUrl);
            }
            
            return mediaUrl;
        }
        catch (Exception e)
        {
            // Every failure reaches the caller as an HttpException with the original exception as
            // its cause. This includes an unknown media type and any failure inside encodeFile.
            throw new HttpException
                (
                    "An error occurred processing the media file: " + rawFile, 
                    e
                );
        }
    }
    
    /**
     * Generates a media file from the given http url.
     *
     * @param context Global information about an application environment.
     * @param url The url in which to generate the file.
     *
     * @return The file that was generated from the given url or null if one it could not be 
     * generated.
     *
     * @throws HttpException If an error occurred processing the given url.
     */
    public static File generateMediaFileFromMediaUrl
    (
        Context context,
        String url
    )
        throws HttpException
    {
        try
        {
            // Examine the media request, i.e. the path and file.
            final String req = HttpUtils.decodePathFromUrl(url);

            // The decoded path must still start with "/android" followed by the media segment, or
            // the request parser cannot take it apart.
            return MediaUtils.generateMediaFileFromMediaRequest(context, req);
        }
        catch (Exception e)
        {
            throw new HttpException
                (
                    "An error occurred processing the media url: " + url, 
                    e
                );
        }
    }
    
    /**
     * Generates a media file from the given media request.
     *
     * @param context Global information about an application environment.
     * @param mediaRequest The media request in which to generate the file.
     *
     * @return The file that was generated from the given media request or null if one
     * it could not be generated.
     *
     * @throws HttpException If an error occurred processing the given media request.
     */
    public static File generateMediaFileFromMediaRequest
    (
        Context context,
        String mediaRequest
    )
        throws HttpException
    {
        String req = mediaRequest;
        
        try
        {
            // The request begins with the media type path (i.e. music, photo etc) which is
            // removed.
            req = req.replaceFirst("^/android", "");

            // Example: once "/android" is removed, "/music/<hash>/song.mp3" splits into ["",
            // "music", "<hash>", "song.mp3"], so parts[1] is the media type segment. If nothing
            // follows "/android", reading parts[1] throws, and the catch below turns that into an
            // HttpException.
            final String[] parts = req.split("/");

            final String type = "/" + parts[1];

            // replaceFirst treats type as a regular expression. For the four MEDIA_PATH_* segments
            // this acts as a plain text match. What remains, "/<hash>/song.mp3", has exactly the
            // shape that encodeFile produced.
            final String filePath = req.replaceFirst(type, "");
            
            final String escapedFile = filePath;

            // Convert the encoded file back to the raw file of which we can locate. 
            final String rawFile = MediaUtils.decodeFile(escapedFile);
            
            if (rawFile == null)
            {
                Log.w("Jalrevik-Common", "MediaUtils.generateMediaFileFromMediaRequest - " +
                    "no media file known for request: " + req);

                return null;
            }
            
            File mediaFile = new File(rawFile);
            
            // The decoded path is tried as-is first. A ".jpg" is only present when
            // generateMediaUrlFromMediaFile added it to a name without an accepted extension, and
            // only then does the file on disk lack it.
            if (FileUtils.isValidFile(mediaFile) == false)
            {
                // Strip the extension possibly added on by 
                // MediaUtils.generateMediaUrlFromMediaFile
                final MimeTypeHelper mimeTypeHelper = MimeTypeHelper.getInstance(context);
                
                final String sfilePath = mimeTypeHelper.stripExtension(rawFile);

                mediaFile = new File(sfilePath);
                
                if (FileUtils.isValidFile(mediaFile) == false)
                {
                    // Still not valid file even after attempting to strip
                    // the possible extension.
                    Log.w("Jalrevik-Common", "MediaUtils.generateMediaFileFromMediaRequest - " +
                        "giving up, still not valid file: " + mediaFile);

                    // A file that cannot be found is reported as null, not as an HttpException.
                    mediaFile = null;
                }
            }
            
            return mediaFile;
        }
        catch (Exception e)
        {
            throw new HttpException
                (
                    "An error occurred processing the media request: " + req, 
                    e
                );
        }
    }

    /**
     * Generates the DIDL object representation from the given node. 
     *
     * @param node The node in which to generate the DIDL object from.
     *
     * @return The DIDL object representation of the given node as an XML formatted string.
     */
    public static String generateDIDLFromNode(Node node)
    {
        // Initialise our collection of nodes.
        final List<Node> nodes = new ArrayList<Node>();
        
        nodes.add(node);
        
        return generateDIDLFromNodes(nodes);
    }

    /**
     * Generates the collection of DIDL objects from the given collection of nodes.
     *
     * @param nodes The collection of nodes in which to generate the DIDL objects from.
     *
     * @return The collection of DIDL objects generated from the given collection of nodes 
     * as an XML formatted string.
     */
    public static String generateDIDLFromNodes(List<Node> nodes)
    {
        // Initialise our collection of DIDL objects.
        final List<DIDLObject> didlElements = new ArrayList<DIDLObject>();
                
        for (Node node : nodes)
        {
            final DIDLObject didlElement;

            // The types are checked in this order, so a node implementing more than one of them
            // takes the first match.
            if (node instanceof Audio)
            {
                didlElement = generateMusicItemDIDLObject((Audio)node);
            }
            else if (node instanceof Video)
            {
                didlElement = generateVideoItemDIDLObject((Video)node);
            }
            else if (node instanceof Photo)
            {
                didlElement = generatePhotoItemDIDLObject((Photo)node);
            }
            else if (node instanceof Folder)
            {
                didlElement = generateFolderDIDLObject((Folder)node);
            }
            else
            {
                // One unsupported node fails the whole call; no partial DIDL is returned.
                throw new IllegalArgumentException("Node can not be converted to didl, node: " + node);
            }

            didlElements.add(didlElement);
        }
        
        final String didl = DIDLUtils.toXML(didlElements);
        
        Log.d("Jalrevik-Common", "MediaUtils.generateDIDLFromNodes - returning didl: " + didl);
        
        return didl;
    }

    /**
     * Determines if the given mime type is treated as an audio mime type.
     *
     * @param mimeType The audio mime type in which to check.
     * 
     * @return True if the given candidate string is treated as an audio mime type.
     */
    public static boolean isAudioMimeType
    (
        String mimeType
    )
    {
        final boolean isAudioMimeType;
        
        // Null is never treated as audio. A value that starts with none of "audio/", "video/" or
        // "image/" is accepted by all three is*MimeType checks. For example, "application/ogg"
        // returns true from each, so a caller that tests several in turn takes the first branch it
        // tries.
        if (mimeType != null)
        {
            if (mimeType.startsWith("audio/"))
            {
                isAudioMimeType = true;
            }
            else if (mimeType.startsWith("video/") || mimeType.startsWith("image/"))
            {
                isAudioMimeType = false;
            }
            else
            {
                // Unrecognised mime types are accepted.
                isAudioMimeType = true;
            }
        }
        else
        {
            isAudioMimeType = false;
        }
        
        return isAudioMimeType;
    }

    /**
     * Determines if the given mime type is treated as a video mime type.
     *
     * @param mimeType The video mime type in which to check.
     * 
     * @return True if the given candidate string is treated as an video mime type.
     */
    public static boolean isVideoMimeType
    (
        String mimeType
    )
    {
        final boolean isVideoMimeType;
        
        if (mimeType != null)
        {
            if (mimeType.startsWith("video/"))
            {
                isVideoMimeType = true;
            }
            else if (mimeType.startsWith("audio/") || mimeType.startsWith("image/"))
            {
                isVideoMimeType = false;
            }
            else
            {
                // Unrecognised mime types are accepted.
                isVideoMimeType = true;
            }
        }
        else
        {
            isVideoMimeType = false;
        }
        
        return isVideoMimeType;
    }
    
    /**
     * Determines if the given mime type is treated as an image mime type.
     *
     * @param mimeType The image mime type in which to check.
     * 
     * @return True if the given candidate string is treated as an image mime type.
     */
    public static boolean isImageMimeType
    (
        String mimeType
    )
    {
        final boolean isImageMimeType;
        
        if (mimeType != null)
        {
            if (mimeType.startsWith("image/"))
            {
                isImageMimeType = true;
            }
            else if (mimeType.startsWith("audio/") || mimeType.startsWith("video/"))
            {
                isImageMimeType = false;
            }
            else
            {
                // Unrecognised mime types are accepted.
                isImageMimeType = true;
            }
        }
        else
        {
            isImageMimeType = false;
        }
        
        return isImageMimeType;
    }

    // --------------------------------------------------------------------------------------------
    // Private Static Methods
    // --------------------------------------------------------------------------------------------

    /**
     * @param mediaItem The media item to be verified.
     * @param mimeTypes The mime types in which to verify.
     *
     * @return The matching url or null if one could not be found.
     */
    private static String getMatchingUrl
    (
        Node mediaItem, 
        String[] mimeTypes
    )
    {
        // Null for any node other than Audio, Video or Photo.
        String mediaUrl = null;
        
        if (mediaItem instanceof Audio)
        {
            mediaUrl = ((Audio)mediaItem).getMusicURL(mimeTypes);
        }
        else if (mediaItem instanceof Video)
        {
            mediaUrl = ((Video)mediaItem).getVideoURL(mimeTypes);
        }
        else if (mediaItem instanceof Photo)
        {
            mediaUrl = ((Photo)mediaItem).getPhotoUrl(0, mimeTypes);
        }
        
        return mediaUrl;
    }
    
    /**
     * @param mediaItem The media item for which to get the supported mime types.
     *
     * @return The supported mime types for the media item's type or null if the type is not
     * supported.
     */
    private static String[] getMimeTypes(Node mediaItem)
    {
        String[] mimeTypes = null;
        
        if (mediaItem instanceof Audio)
        {
            mimeTypes = MediaUtils.getSupportedAudioMimeTypes();
        }
        else if (mediaItem instanceof Video)
        {
            mimeTypes = MediaUtils.getSupportedVideoMimeTypes();
        }
        else if (mediaItem instanceof Photo)
        {
            mimeTypes = MediaUtils.getSupportedImageMimeTypes();
        }
        
        return mimeTypes;
    }
    
    /**
     * @param context Global information about an application environment.
     * @param mediaUri The media uri to associated with the intent.
     * @param mimeType The mime type associated with the intent.
     * @param isEmbeddedMedia Determines whether the media is opened as a local file.
     *
     * @return The intent or null if no activity can handle it.
     */
    private static Intent generateUsableIntent
    (
        Context context, 
        Uri mediaUri, 
        String mimeType,
        boolean isEmbeddedMedia
    )
    {
        // Check what kinds of activities can handle the desired action AND mime type.
        final PackageManager packageManager = context.getPackageManager();

        // Create an initial intent.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        
        // Note that setData will clear type, so we use setDataAndType instead to set both uri 
        // and mime type!
        intent.setDataAndType(mediaUri, mimeType);
        
        // The stream extra is only set for streamed (non-embedded) media.
        if (isEmbeddedMedia == false)
        {
            intent.putExtra(Intent.EXTRA_STREAM, mediaUri);            
        }
        
        // setFlags replaces any flags set on the intent before this point.
        intent.setFlags
        (
            Intent.FLAG_ACTIVITY_NO_HISTORY
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            | Intent.FLAG_GRANT_READ_URI_PERMISSION
        );

        // Query PackageManager for activities that can handle the intent.
        final List<ResolveInfo> activities = packageManager.queryIntentActivities
            (
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            );
        
        // MATCH_DEFAULT_ONLY keeps only activities in CATEGORY_DEFAULT, which are the ones
        // startActivity can reach with this intent. An empty list means the intent is dropped and
        // null is returned.
        if (activities.size() <= 0)
        {
            intent = null;
        }
        
        return intent;
    }

    /**
     * Generates the DIDL object representation for the given music item node. 
     *
     * @param musicItem The music item in which to generate the DIDL object from.
     *
     * @return The DIDL object representation of the given node.
     */
    private static DIDLObject generateMusicItemDIDLObject
    (
        Audio musicItem
    )
    {
        final Item item = new Item();

        item.setId(musicItem.getId());
        item.setParentId(musicItem.getParentId());

        // Basic properties for all music items.
        item.setRestricted(true);
        // The class is always musicTrack, whatever UPNP class the node itself carries.
        item.setUpnpClass("object.item.audioItem.musicTrack");

        // Generate properties for the item.
        if (musicItem.getName() != null)
        {
            item.setTitle
                (
                    encodeString(musicItem.getName(), DEFAULT_MAX_BYTE_LENGTH)
                );
        }
        if (musicItem.getArtist() != null)
        {
            item.setProperty
                (
                    "upnp:artist", 
                    encodeString(musicItem.getArtist(), DEFAULT_MAX_BYTE_LENGTH)
                );
        }
        if (musicItem.getAlbum() != null)
        {
            item.setProperty
                (
                    "upnp:album", 
                    encodeString(musicItem.getAlbum(), DEFAULT_MAX_BYTE_LENGTH)
                );
        }
        if (musicItem.getTrack() != null)
        {
            item.setProperty("upnp:originalTrackNumber"
                , musicItem.getTrack());
        }

        if (musicItem.getYear() != null)
        {
            item.setProperty
                (
                    "dc:date", 
                    musicItem.getYear()
                );
        }

        if (musicItem.getImageUrl() != null)
        {
            // The album art URI is copied without encodeString, unlike the text fields.
            item.setProperty("upnp:albumArtURI"
                , musicItem.getImageUrl());
        }

        if (musicItem.getGenre() != null)
        {
            item.setProperty
                (
                    "upnp:genre", 
                    encodeString(musicItem.getGenre(), DEFAULT_MAX_BYTE_LENGTH)
                );
        }
        
        // The creation date, if set, overrides the year as the date property.
        if (musicItem.getCreatedDate() != null)
        {
            // Because this runs after the year, a node with both keeps its creation date as
            // dc:date.
            item.setProperty
                (
                    "dc:date", 
                    musicItem.getCreatedDate()
                );
        }
        if (musicItem.getCreator() != null)
        {
            item.setProperty
                (
                    "dc:creator", 
                    encodeString(musicItem.getCreator(), DEFAULT_MAX_BYTE_LENGTH)
                );
        }

        // These properties are applied after the named fields above. A property with the same
        // name, such as "dc:date", is therefore set a second time here.
        for (String propertyName : musicItem.getPropertyNames())
        {
            final String value = musicItem.getProperty(propertyName);
            
            if (value != null)
            {
                item.setProperty
                (
                    propertyName,
                    encodeString(value, DEFAULT_MAX_BYTE_LENGTH)
                );                    
            }
            else
            {
                Log.w("Jalrevik-Common", "MediaUtils.generateMusicItemDIDLObject - "
                    + "'" + musicItem.getName() + "' - ignoring null property: " + propertyName);
            }
        }

        // Generate resources for the item.
        final List<Res> resources = new ArrayList<Res>();

        final List<Resource> musicResources = musicItem.getResources();

        for (Iterator<Resource> j = musicResources.iterator(); j.hasNext(); )
        {
            final Resource musicResource = j.next();

            final Res res = new Res();

            final String url = musicResource.getUrl();
            res.setUrl(url);

            final String protocolInfo = musicResource.getProtocolInfo();
            res.setProtocolInfo(protocolInfo);

            final long size = musicResource.getSize();

            // A negative size is left out instead of being written.
            if (size >= 0)
            {
                res.setSize("" + size);
            }

            for (String resourcePropertyName : musicResource.getPropertyNames())
            {
                res.setProperty
                    (
                        resourcePropertyName, 
                        encodeString(musicResource.getProperty(resourcePropertyName),
                            DEFAULT_MAX_BYTE_LENGTH)
                    );
            }

            resources.add(res);
        }

        // An item with no resources gets an empty array.
        item.setRes(resources.toArray(new Res[resources.size()]));

        return item;
    }

    /**
     * Generates the DIDL object representation for the given photo item node. 
     *
     * @param photoItem The photo item in which to generate the DIDL object from.
     *
     * @return The DIDL object representation of the given node.
     */
    private static DIDLObject generatePhotoItemDIDLObject
    (
        Photo photoItem
    )
    {
        final Item item = new Item();

        item.setId(photoItem.getId());
        item.setParentId(photoItem.getParentId());

        // Basic properties for all photo items.
        item.setRestricted(true);
        // The class is always photo, whatever UPNP class the node carries.
        item.setUpnpClass("object.item.imageItem.photo");

        // Generate properties for the item.
        if (photoItem.getName() != null)
        {
            item.setTitle
                (
                    encodeString(photoItem.getName(), DEFAULT_MAX_BYTE_LENGTH)
                );
        }
        if (photoItem.getImageUrl() != null)
        {
            item.setProperty
                (
                    "upnp:albumArtURI"
                    , photoItem.getImageUrl()
                );
        }

        // Use the creation date as the date property.
        if (photoItem.getCreatedDate() != null)
        {
            item.setProperty
                (
                    "dc:date", 
                    photoItem.getCreatedDate()
                );
        }
        if (photoItem.getCreator() != null)
        {
            item.setProperty
                (
                    "dc:creator", 
                    encodeString(photoItem.getCreator(), DEFAULT_MAX_BYTE_LENGTH)
                );
        }

        for (String propertyName : photoItem.getPropertyNames())
        {
            final String value = photoItem.getProperty(propertyName);
            
            if (value != null)
            {
                item.setProperty
                (
                    propertyName,
                    encodeString(value, DEFAULT_MAX_BYTE_LENGTH)
                );                    
            }
            else
            {
                Log.w("Jalrevik-Common", "MediaUtils.generatePhotoItemDIDLObject - "
                    + "'" + photoItem.getName() + "' - ignoring null property: " + propertyName);
            }
        }

        // Generate resources for the item.
        final List<Res> resources = new ArrayList<Res>();

        final List<Resource> photoResources = photoItem.getResources();

        for (Iterator<Resource> j = photoResources.iterator(); j.hasNext(); )
        {
            final Resource photoResource = j.next();

            final Res res = new Res();

            final String url = photoResource.getUrl();
            res.setUrl(url);

            final String protocolInfo = photoResource.getProtocolInfo();
            res.setProtocolInfo(protocolInfo);

            final long size = photoResource.getSize();

            if (size >= 0)
            {
                res.setSize("" + size);
            }

            for (String resourcePropertyName : photoResource.getPropertyNames())
            {
                res.setProperty
                    (
                        resourcePropertyName, 
                        encodeString(photoResource.getProperty(resourcePropertyName),
                            DEFAULT_MAX_BYTE_LENGTH)
                    );
            }

            resources.add(res);
        }

        item.setRes(resources.toArray(new Res[resources.size()]));

        return item;
    }

    /**
     * Generates the DIDL object representation for the given video item node. 
     *
     * @param videoItem The video item in which to generate the DIDL object from.
     *
     * @return The DIDL object representation of the given node.
     */
    private static DIDLObject generateVideoItemDIDLObject
    (
        Video videoItem
    )
    {
        final Item item = new Item();

        item.setId(videoItem.getId());
        item.setParentId(videoItem.getParentId());

        // Basic properties for all video items.
        item.setRestricted(true);
        // The class is always videoItem, whatever UPNP class the node carries.
        item.setUpnpClass("object.item.videoItem");

        // Generate properties for the item.
        if (videoItem.getName() != null)
        {
            item.setTitle
                (
                    encodeString(videoItem.getName(), DEFAULT_MAX_BYTE_LENGTH)
                );
        }
        if (videoItem.getImageUrl() != null)
        {
            item.setProperty
                (
                    "upnp:albumArtURI"
                    , videoItem.getImageUrl()
                );
        }

        // Use the creation date as the date property.
        if (videoItem.getCreatedDate() != null)
        {
            item.setProperty
                (
                    "dc:date", 
                    videoItem.getCreatedDate()
                );
        }
        if (videoItem.getCreator() != null)
        {
            item.setProperty
                (
                    "dc:creator", 
                    encodeString(videoItem.getCreator(), DEFAULT_MAX_BYTE_LENGTH)
                );
        }

        for (String propertyName : videoItem.getPropertyNames())
        {
            final String value = videoItem.getProperty(propertyName);
            
            if (value != null)
            {
                item.setProperty
                (
                    propertyName,
                    encodeString(value, DEFAULT_MAX_BYTE_LENGTH)
                );                    
            }
            else
            {
                Log.w("Jalrevik-Common", "MediaUtils.generateVideoItemDIDLObject - "
                    + "'" + videoItem.getName() + "' - ignoring null property: " + propertyName);
            }
        }

        // Generate resources for the item.
        final List<Res> resources = new ArrayList<Res>();

        final List<Resource> videoResources = videoItem.getResources();

        for (Iterator<Resource> j = videoResources.iterator(); j.hasNext(); )
        {
            final Resource videoResource = j.next();

            final Res res = new Res();

            final String url = videoResource.getUrl();
            res.setUrl(url);

            final String protocolInfo = videoResource.getProtocolInfo();
            res.setProtocolInfo(protocolInfo);

            final long size = videoResource.getSize();

            if (size >= 0)
            {
                res.setSize("" + size);
            }

            for (String resourcePropertyName : videoResource.getPropertyNames())
            {
                res.setProperty
                    (
                        resourcePropertyName, 
                        encodeString
                            (
                                videoResource.getProperty(resourcePropertyName),
                                DEFAULT_MAX_BYTE_LENGTH
                            )
                    );
            }

            resources.add(res);
        }

        item.setRes(resources.toArray(new Res[resources.size()]));

        return item;
    }
    
    /**
     * Generates the DIDL object representation for the given folder node. 
     *
     * @param folderItem The folder in which to generate the DIDL object from.
     *
     * @return The DIDL object representation of the given node.
     */
    private static DIDLObject generateFolderDIDLObject(Folder folderItem)
    {
        final Container item = new Container();
        
        item.setId(folderItem.getId());
        item.setParentId(folderItem.getParentId());

        // Basic properties for all folder items.
        item.setRestricted(true);
        item.setUpnpClass("object.container");

        // The child count is copied as reported by the folder; it is not counted here.
        item.setChildCount(folderItem.getNumberOfChildren());
        
        if (folderItem.getName() != null)
        {
            item.setTitle
                (
                    encodeString(folderItem.getName(), DEFAULT_MAX_BYTE_LENGTH)
                );
        }
        if (folderItem.getImageUrl() != null)
        {
            item.setProperty
                (
                    "upnp:albumArtURI"
                    , folderItem.getImageUrl()
                );
        }

        // Use the creation date as the date property.
        if (folderItem.getCreatedDate() != null)
        {
            item.setProperty
                (
                    "dc:date", 
                    folderItem.getCreatedDate()
                );
        }
        if (folderItem.getCreator() != null)
        {
            item.setProperty
                (
                    "dc:creator", 
                    encodeString(folderItem.getCreator(), DEFAULT_MAX_BYTE_LENGTH)
                );
        }

        for (String propertyName : folderItem.getPropertyNames())
        {
            final String value = folderItem.getProperty(propertyName);
            
            if (value != null)
            {
                item.setProperty
                (
                    propertyName,
                    encodeString(value, DEFAULT_MAX_BYTE_LENGTH)
                );                    
            }
            else
            {
                Log.w("Jalrevik-Common", "MediaUtils.generateFolderDIDLObject - "
                    + "'" + folderItem.getName() + "' - ignoring null property: " + propertyName);
            }
        }
        
        // Generate resources for the item.
        final List<Res> resources = new ArrayList<Res>();

        final List<Resource> folderResources = folderItem.getResources();

        for (Iterator<Resource> j = folderResources.iterator(); j.hasNext(); )
        {
            final Resource folderResource = j.next();

            final Res res = new Res();

            final String url = folderResource.getUrl();
            res.setUrl(url);

            final String protocolInfo = folderResource.getProtocolInfo();
            res.setProtocolInfo(protocolInfo);

            final long size = folderResource.getSize();

            if (size >= 0)
            {
                res.setSize("" + size);
            }

            for (String resourcePropertyName : folderResource.getPropertyNames())
            {
                res.setProperty
                    (
                        resourcePropertyName, 
                        encodeString
                            (
                                folderResource.getProperty(resourcePropertyName),
                                DEFAULT_MAX_BYTE_LENGTH
                            )
                    );
            }

            resources.add(res);
        }

        item.setRes(resources.toArray(new Res[resources.size()]));

        return item;
    }

    /**
     * @param rawFile The raw file (i.e. including its path) in which to be encoded.
     *
     * @return The encoded version of the given raw file, i.e. the path to the file is replaced
     * by a hash of the path, which is remembered in the lookup table.
     * 
     * See decodeFile(...)
     */
    private static String encodeFile(String rawFile)
    {
        String encodedFile;

        // Splits at the last '/' so that the directory and the file name are handled separately.
        // For example, "/sdcard/Music/song.mp3" gives the directory "/sdcard/Music" and the name
        // "/song.mp3". The name keeps its leading slash.
        final int lastSlashPos = rawFile.lastIndexOf("/");
        // Only a path with a directory part is encoded. A bare name (no slash, index -1) is
        // returned unchanged, and so is a file directly under the root (index 0, e.g.
        // "/song.mp3"). decodeFile passes the same shapes through unchanged.
        if (lastSlashPos > 0)
        {
            String aPath = rawFile.substring(0, lastSlashPos);
            String aFile = rawFile.substring(lastSlashPos);

            // Add back slash prefix.
            aPath = "/" + String.valueOf(aPath.hashCode());

            // The result always has exactly one directory level: "/" plus the decimal hashCode of
            // the directory, then the name, e.g. "/<hash>/song.mp3". decodeFile depends on this
            // single level when it splits at the last slash.
            encodedFile = aPath + aFile;

            // The key keeps its leading slash so it matches the substring that decodeFile
            // extracts. Nothing in this class removes entries. A URL therefore stays resolvable
            // for the life of the process. The map starts empty at class load, so a URL made by an
            // earlier process decodes to null.
            encodedRawFileCache.put(aPath, rawFile.substring(0, lastSlashPos));
        }
        else
        {
            encodedFile = rawFile;
        }

        Log.d("Jalrevik-Common", "MediaUtils.encodeFile - encodedRawFileCache.size(): " + encodedRawFileCache.size() +
            ", rawFile: " + rawFile + " -> encodedFile: " + encodedFile);

        return encodedFile;
    }
    
    /**
     * @param encodedFile The encoded file (i.e. no longer including its absolute path) in which
     * decode to the raw file (i.e. including its original absolute path).
     *
     * @return The decoded version of the given encoded file, or null if there is no matching
     * entry in the lookup table.
     * 
     * See encodeFile(...)
     */
    private static String decodeFile(String encodedFile)
    {
        String rawFile;

        // This is the inverse of encodeFile. "/<hash>/song.mp3" gives the key "/<hash>" and the
        // name "/song.mp3", and the result is the stored directory followed by the name.
        final int lastSlashPos = encodedFile.lastIndexOf("/");
        if (lastSlashPos > 0)
        {
            String aPath = encodedFile.substring(0, lastSlashPos);
            String aFile = encodedFile.substring(lastSlashPos);

            // Use the lookup table to get back the original path.
            String aRawFile = encodedRawFileCache.get(aPath);

            if (aRawFile != null)
            {
                rawFile = aRawFile + aFile;
            }
            else
            {
                Log.w("Jalrevik-Common", "MediaUtils.decodeFile - no entry matching encoded file: " + encodedFile);
                // Null tells generateMediaFileFromMediaRequest that no file is known for this URL.
                // That method then returns null instead of throwing.
                rawFile = null;
            }
        }
        else
        {
            // Mirrors the pass-through in encodeFile for paths that have no directory part.
            rawFile = encodedFile;
        }

        Log.d("Jalrevik-Common", "MediaUtils.decodeFile - encodedRawFileCache.size(): " + encodedRawFileCache.size() +
            ", encodedFile: " + encodedFile + " -> rawFile: " + rawFile);

        return rawFile;
    }
    
    /**
     * Sequentially applies the conversion for the given string to remove/sanitise any tags and
     * then encode the tag reduced string to be compatible with the XML format.
     * 
     * <p>
     * The given string is reduced by removing trailing characters until the encoded string is
     * no more than the maximum number of bytes long.
     * </p>
     * 
     * @param str The string to encode.
     * @param maxLength The maximum byte size of the encoded string.
     * 
     * @return The tag reduced and entity encoded string.
     */
    private static String encodeString(String str, int maxLength)
    {
        String encodedStr;

        // Each pass re-encodes the whole string from the raw input, so the byte count checked is
        // always the count of the value returned. getBytes uses the platform default charset.
        // Example: a plain ASCII string of 1030 characters with nothing to escape takes six passes
        // and comes back at 1024 bytes.
        for (encodedStr = EscapeUtils.forXML(EscapeUtils.toReplaceTags(str));
             (encodedStr.getBytes().length > maxLength);
             encodedStr = EscapeUtils.forXML(EscapeUtils.toReplaceTags(str)))
        {
            Log.w("Jalrevik-Common", "MediaUtils.encodeString - invalid string byte size: " + encodedStr.getBytes().length +
                " > maxLength: " + maxLength +
                ", bad string: " + str);

            // Remove last char and try again, i.e. until valid.
            str = str.substring(0, str.length() - 1);

            Log.d("Jalrevik-Common", "MediaUtils.encodeString - trying truncated string: " + str);
        }

        // Truncation works on the raw text, not the encoded text. Removing one character can free
        // several bytes when that character was escaped or multi-byte, so the result can end up
        // shorter than maxLength.
        return encodedStr;
    }

}
