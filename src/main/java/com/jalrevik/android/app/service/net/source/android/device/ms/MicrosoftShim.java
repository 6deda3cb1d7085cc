/*
 * Rewrites UPnP browse and search arguments from clients recognised by isMicrosoftRequest, so that
 * the fixed container ids these clients send reach this server's own containers; all other
 * requests are parsed unchanged. The constructor fills lookupIdMap once from a map keyed by the
 * public MUSIC_ROOT to PHOTO_ALL names. Both parse methods then read that map, edit the argument
 * Dictionary in place so the caller sees the changes, and hand it to UPnPRequest for parsing. A
 * search on most client containers is turned into a browse of direct children, while playlist
 * container ids are refused with MicrosoftUPnPProcessRequestException.
 */
package com.jalrevik.android.app.service.net.source.android.device.ms;

import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.UPnPProcessRequestException;
import com.jalrevik.android.app.service.net.source.UPnPRequest;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

public final class MicrosoftShim {

  private static final String MICROSOFT = "MICROSOFT";
  private static final String XBOX = "XBOX";
  private static final String WINDOWS = "WINDOWS";
  
  /**
   * Keys the constructor reads from its map; each value is the local container id that stands in
   * for one of the client container ids below.
   */
  public static final String MUSIC_ROOT = "MUSIC_ROOT";
  public static final String MUSIC_ALL = "MUSIC_ALL";
  public static final String MUSIC_ALBUMS = "MUSIC_ALBUMS";
  public static final String MUSIC_ARTISTS = "MUSIC_ARTISTS";
  public static final String MUSIC_GENRES = "MUSIC_GENRES";
  public static final String VIDEO_ALL = "VIDEO_ALL";
  public static final String PHOTO_ALL = "PHOTO_ALL";

  /**
   * ROOT_ID is mapped to itself, so a root browse finds a mapping and passes through without a
   * warning.
   */
  private static final String ROOT_ID = "0";
  private static final String MS_MUSIC_ROOT_ID = "1";
  private static final String MS_MUSIC_ALL_ID = "4"; // All Music

  private static final String MS_MUSIC_ALBUMS_ID = "7";

  private static final String MS_MUSIC_ARTISTS_ID = "6";

  private static final String MS_MUSIC_GENRES_ID = "5";

  /**
   * Neither playlist id is ever put in lookupIdMap, so a request naming 13 or F always reaches the
   * exception branch.
   */
  private static final String MS_ALL_PLAYLISTS_ID = "13";

  private static final String MS_SAVED_PLAYLISTS_ID = "F";

  private static final String MS_VIDEO_ALL_ID = "15";

  private static final String MS_PHOTO_ALL_ID = "16";

  // microsoft container id -> local container id
  private Map<String, String> lookupIdMap = new HashMap<String, String>();

  /**
   * _containerIdMap is read only here and must not be null; a missing key only logs a warning,
   * which leaves that client id unmapped so later requests for it pass through as sent.
   */
  public MicrosoftShim(final Map<String, String> _containerIdMap) {
    parseContainerIdMap(_containerIdMap);
  }

  /**
   * Example, with MUSIC_ALBUMS mapped to "a7": a client browse with ContainerID "7" and no
   * ObjectID becomes ObjectID "7", then ObjectID "a7", before UPnPRequest parses it.
   */
  public UPnPRequest parseBrowseRequest(final Dictionary _args) throws UPnPProcessRequestException {
    if (isMicrosoftRequest(_args)) {
      String containerId = (String) _args.get("ContainerID");
      String objectId = (String) _args.get("ObjectID");
      // The browse target may arrive as ContainerID; it is moved to ObjectID only when ObjectID is
      // absent, so an explicit ObjectID wins and ContainerID then stays in the arguments.
      if (objectId == null && containerId != null) {
        _args.remove("ContainerID");
        _args.put("ObjectID", containerId);
        objectId = containerId;
        Log.i("Jalrevik-ContentDir", "MicrosoftShim.parseBrowseRequest - microsoft request, converted ContainerID to ObjectID, objectId: " + objectId);
      }
      final String mappedObjectId = lookupIdMap.get(objectId);
      if (mappedObjectId != null) {
        _args.put("ObjectID", mappedObjectId);
        Log.i("Jalrevik-ContentDir", "MicrosoftShim.parseBrowseRequest - microsoft request, converted object id: " + objectId + ", to mapped id: " + mappedObjectId);
      } else {
        if (MS_ALL_PLAYLISTS_ID.equals(objectId) || MS_SAVED_PLAYLISTS_ID.equals(objectId)) {
          throw new MicrosoftUPnPProcessRequestException("The microsoft playlist container ids (13, F) are not supported");
        }
        Log.w("Jalrevik-ContentDir", "MicrosoftShim.parseBrowseRequest - microsoft request, no mapping for microsoft object id: " + objectId);
      }
    }

    return UPnPRequest.parseBrowseRequest(_args);
  }

  /**
   * For recognised clients there are four cases: no container or the root keeps the search as is;
   * the music root with criteria naming both musicAlbum and upnp:artist keeps the search but on
   * the mapped container; any other container becomes a browse of its direct children.
   */
  public UPnPRequest parseSearchRequest(final Dictionary _args) throws UPnPProcessRequestException {
    UPnPRequest retVal = null; 
    if (isMicrosoftRequest(_args)) {
      final String containerId = (String) _args.get("ContainerID");
      final String searchCriteria = (String) _args.get("SearchCriteria");
      if (containerId == null) {
        retVal = UPnPRequest.parseSearchRequest(_args);
      } else if (containerId.equals(ROOT_ID)) {
        Log.i("Jalrevik-ContentDir", "MicrosoftShim.parseSearchRequest - microsoft request, search from root supported");
        retVal = UPnPRequest.parseSearchRequest(_args);
      } else if (containerId.equals(MS_MUSIC_ROOT_ID) && searchCriteria.contains("object.container.album.musicAlbum") && searchCriteria.contains("upnp:artist")) {
        Log.i("Jalrevik-ContentDir", "MicrosoftShim.parseSearchRequest - microsoft request, search from music root for albums for a specific artist");
        final String mappedContainerId = lookupIdMap.get(containerId);
        if (mappedContainerId != null) {
          Log.i("Jalrevik-ContentDir", "MicrosoftShim.parseSearchRequest - microsoft request, converted container id: " + containerId + ", to mapped id: " + mappedContainerId);
          _args.put("ContainerID", mappedContainerId);
        } else {
          Log.w("Jalrevik-ContentDir", "MicrosoftShim.parseSearchRequest - microsoft request, no mapping for microsoft container id: " + containerId);
        }
        retVal = UPnPRequest.parseSearchRequest(_args);
      } else {
        // Example: ContainerID "7" mapped to "a7" loses ContainerID and SearchCriteria and gains
        // ObjectID "a7" and BrowseFlag BrowseDirectChildren, so the search criteria no longer
        // filter the result.
        String objectId = containerId;
        final String mappedContainerId = lookupIdMap.get(containerId);
        if (mappedContainerId != null) {
          objectId = mappedContainerId;
          Log.i("Jalrevik-ContentDir", "MicrosoftShim.parseSearchRequest - microsoft request, converted to browse request, container id: " + containerId + ", to mapped id: " + mappedContainerId);
        } else {
          if (containerId.equals(MS_ALL_PLAYLISTS_ID) || containerId.equals(MS_SAVED_PLAYLISTS_ID)) {
            throw new MicrosoftUPnPProcessRequestException("The microsoft playlist container ids (13, F) are not supported");
          }
          Log.w("Jalrevik-ContentDir", "MicrosoftShim.parseSearchRequest - microsoft request, no mapping for microsoft container id: " + containerId);
        }
        _args.remove("ContainerID");
        _args.remove("SearchCriteria");
        _args.put("ObjectID", objectId);
        _args.put("BrowseFlag", "BrowseDirectChildren");
        Log.i("Jalrevik-ContentDir", "MicrosoftShim.parseSearchRequest - microsoft request, converted to browse request, container id: " + objectId + ", to mapped id: " + mappedContainerId);
        retVal = UPnPRequest.parseBrowseRequest(_args);
      }
    } else {
      retVal = UPnPRequest.parseSearchRequest(_args);
    }
    return retVal;
  }

  @Override
  public String toString() {
    return "[lookupIdMap=" + lookupIdMap + "]";
  }

  /**
   * The user agent is upper-cased first, so matching ignores case: "some windows client" becomes
   * "SOME WINDOWS CLIENT" and matches, while a missing x_jalrevik_useragent entry means the
   * request is not recognised.
   */
  private boolean isMicrosoftRequest(final Dictionary _args) {
    boolean retVal = false;
    String userAgent = (String) _args.get("x_jalrevik_useragent");
    if (userAgent != null) {
      userAgent = userAgent.toUpperCase();
      if (userAgent.contains(XBOX) || userAgent.contains(MICROSOFT) || userAgent.contains(WINDOWS)) {
        retVal = true;
      }
    }
    return retVal;
  }

  /**
   * Each known key copies its local id under the matching client id, in one block per key, so
   * adding a mapping needs a new constant pair and one more block here.
   */
  private void parseContainerIdMap(final Map<String, String> _containerIdMap) {
    lookupIdMap.put(ROOT_ID, ROOT_ID);
    String mappedId;
    mappedId = _containerIdMap.get(MUSIC_ROOT);
    if (mappedId != null) {
      lookupIdMap.put(MS_MUSIC_ROOT_ID, mappedId);
    } else {
      Log.w("Jalrevik-ContentDir", "MicrosoftShim.parseContainerIdMap - " + MUSIC_ROOT + " not set");
    }
    mappedId = _containerIdMap.get(MUSIC_ALL);
    if (mappedId != null) {
      lookupIdMap.put(MS_MUSIC_ALL_ID, mappedId);
    } else {
      Log.w("Jalrevik-ContentDir", "MicrosoftShim.parseContainerIdMap - " + MUSIC_ALL + " not set");
    }
    mappedId = _containerIdMap.get(MUSIC_ALBUMS);
    if (mappedId != null) {
      lookupIdMap.put(MS_MUSIC_ALBUMS_ID, mappedId);
    } else {
      Log.w("Jalrevik-ContentDir", "MicrosoftShim.parseContainerIdMap - " + MUSIC_ALBUMS + " not set");
    }
    mappedId = _containerIdMap.get(MUSIC_ARTISTS);
    if (mappedId != null) {
      lookupIdMap.put(MS_MUSIC_ARTISTS_ID, mappedId);
    } else {
      Log.w("Jalrevik-ContentDir", "MicrosoftShim.parseContainerIdMap - " + MUSIC_ARTISTS + " not set");
    }
    mappedId = _containerIdMap.get(MUSIC_GENRES);
    if (mappedId != null) {
      lookupIdMap.put(MS_MUSIC_GENRES_ID, mappedId);
    } else {
      Log.w("Jalrevik-ContentDir", "MicrosoftShim.parseContainerIdMap - " + MUSIC_GENRES + " not set");
    }
    mappedId = _containerIdMap.get(VIDEO_ALL);
    if (mappedId != null) {
      lookupIdMap.put(MS_VIDEO_ALL_ID, mappedId);
    } else {
      Log.w("Jalrevik-ContentDir", "MicrosoftShim.parseContainerIdMap - " + VIDEO_ALL + " not set");
    }
    mappedId = _containerIdMap.get(PHOTO_ALL);
    if (mappedId != null) {
      lookupIdMap.put(MS_PHOTO_ALL_ID, mappedId);
    } else {
      Log.w("Jalrevik-ContentDir", "MicrosoftShim.parseContainerIdMap - " + PHOTO_ALL + " not set");
    }
  }

}
