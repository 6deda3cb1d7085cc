/*
 * Serves the Browse and Search requests of a UPnP content directory from a fixed tree of media
 * categories (music, photo and video) built once in the constructor. Each request is routed by
 * object id: getTreeNode resolves the id to a node, starting from a registered static node and
 * walking down through the dynamic children named by the rest of the id. Each result node is
 * turned into a DIDL object with the HTTP address and port, and the list is rendered to XML with
 * its returned and total counts. Before any content is listed, the per-category sharing
 * preferences are checked by id prefix. Parsing and lookup failures are logged, and the public
 * handlers then return null.
 */
package com.jalrevik.android.app.service.net.source.android.device;

import com.jalrevik.android.app.service.net.source.upnp.UPnPConstants;

import android.content.Context;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.SearchProcessor;
import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.UPnPProcessRequestException;
import com.jalrevik.android.app.service.net.source.UPnPRequest;
import com.jalrevik.android.app.service.net.source.UPnPResponse;
import com.jalrevik.android.app.service.net.source.android.device.tree.DynamicTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.StaticTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.TreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.container.MusicAlbumsTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.container.MusicAllTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.container.MusicArtistsTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.container.MusicGenresTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.container.PhotoAlbumsTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.container.PhotoAllTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.container.VideoAlbumsTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.container.VideoAllTreeNode;
import com.jalrevik.android.app.service.net.source.search.SearchClause;
import com.jalrevik.android.app.service.net.source.search.SearchClauseException;
import com.jalrevik.android.app.service.net.source.search.UPnPClassSearchClause;
import com.jalrevik.android.app.service.net.source.upnp.DIDLElementFactory;
import com.jalrevik.upnp.didl.DIDLObject;
import com.jalrevik.upnp.didl.DIDLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MediaSource
{
  /**
   * Object ids are paths whose segments are joined with "$$", so each category id has its parent's
   * id as its prefix; getTreeNode and isSharingPermitted both depend on this.
   */
  public static final String ROOT_ID = "0";

  /**
   * Children of the music container; the order of the declarations does not match the segment
   * numbers, and the list order in initTree is albums, all, artists, genres.
   */
  public static final String MUSIC_ID = "0$$0";
  public static final String MUSIC_ALBUMS_ID = "0$$0$$0";
  public static final String MUSIC_ALL_ID = "0$$0$$1";
  public static final String MUSIC_GENRES_ID = "0$$0$$3";
  public static final String MUSIC_ARTISTS_ID = "0$$0$$2";

  /**
   * Photo lives under segment 2 and video under segment 1, while initTree lists the root's
   * children as music, photo, video.
   */
  public static final String PHOTO_ID = "0$$2";
  public static final String PHOTO_ALBUMS_ID = "0$$2$$0";
  public static final String PHOTO_ALL_ID = "0$$2$$1";

  public static final String VIDEO_ID = "0$$1";
  public static final String VIDEO_ALBUMS_ID = "0$$1$$0";
  public static final String VIDEO_ALL_ID = "0$$1$$1";


  /**
   * Used for the localized titles in initTree, the sharing preferences, the media queries and DIDL
   * generation.
   */
  private Context context;
  /**
   * The address and port are never read here; they are passed unchanged to DIDLElementFactory for
   * every node that is rendered.
   */
  private String httpServiceIPAddress;
  private int httpServicePort;

  /**
   * Holds only the static ids registered by initTree, twelve entries in all, and is not changed
   * after the constructor; ids of dynamic descendants are never stored and are resolved by walking
   * from these nodes.
   */
  private Map<String, TreeNode> contentTreeMap;

  /**
   * The context must be usable before initTree runs, because the tree titles are read from its
   * string resources during construction.
   */
  public MediaSource(Context context, String httpServiceIPAddress, int httpServicePort)
  {
    this.context = context;
    this.httpServiceIPAddress = httpServiceIPAddress;
    this.httpServicePort = httpServicePort;
    Log.i("Jalrevik-ContentDir",
          "MediaSource.constructor - context: " + context + ", httpServiceIPAddress: " + httpServiceIPAddress +
          ", httpServicePort: " + httpServicePort);

    // The map has to exist before initTree, which fills it.
    contentTreeMap = new HashMap<String, TreeNode>();
    initTree();
  }

  /**
   * Dispatches on the browse flag, which must be exactly "BrowseMetadata" or
   * "BrowseDirectChildren". Any other value, an unknown id or a lookup failure is logged here, and
   * the method then returns null, so callers must be ready for a null response even though the
   * exception is declared.
   */
  public UPnPResponse handleBrowse(UPnPRequest upnpRequest) throws UPnPProcessRequestException
  {
    Log.i("Jalrevik-ContentDir", "MediaSource.handleBrowse - upnpRequest: " + upnpRequest);


    UPnPResponse upnpResponse = null;
    try
    {
      String browseFlag = upnpRequest.getBrowseFlag();
      if(browseFlag.equals("BrowseMetadata"))
      {
        upnpResponse = handleBrowseMetadata(upnpRequest.getId());
      }
      else if(browseFlag.equals("BrowseDirectChildren"))
      {
        upnpResponse = handleBrowseDirectChildren(
                          upnpRequest.getId(),
                          upnpRequest.getStartingIndex(),
                          upnpRequest.getRequestedCount(),
                          upnpRequest.getSortProcessor());
      }
      else
      {
        // This exception is caught by the catch just below, so an unknown flag ends as a logged
        // error and a null return.
        throw new UPnPProcessRequestException("Unknown type of browse flag: " + browseFlag);
      }
    }
    catch(UPnPProcessRequestException e)
    {
      Log.e("Jalrevik-ContentDir",
            "MediaSource.handleBrowse - an error occurred handling the browse request: " + upnpRequest, e);
    }

    Log.i("Jalrevik-ContentDir", "MediaSource.handleBrowse - upnpResponse: " + upnpResponse);
    return upnpResponse;
  }


  /**
   * Public entry for Search. It unpacks the request into the private overload, and both a badly
   * formed search clause (logged as a warning) and an unsupported search (logged as an error) give
   * a null response.
   */
  public UPnPResponse handleSearch(UPnPRequest upnpRequest) throws UPnPProcessRequestException
  {
    Log.i("Jalrevik-ContentDir", "MediaSource.handleSearch - upnpRequest: " + upnpRequest);

    UPnPResponse upnpResponse = null;

    try
    {
      upnpResponse = handleSearch(
                        upnpRequest.getId(),
                        upnpRequest.getStartingIndex(),
                        upnpRequest.getRequestedCount(),
                        upnpRequest.getSortProcessor(),
                        upnpRequest.getSearchProcessor());
    }
    catch(SearchClauseException e)
    {
      Log.w("Jalrevik-ContentDir",
            "MediaSource.handleSearch - an error occurred parsing the search criteria: " + e.getMessage());
    }
    catch(UPnPProcessRequestException e)
    {
      Log.e("Jalrevik-ContentDir",
            "MediaSource.handleSearch - an error occurred handling the search request: " + upnpRequest, e);
    }

    Log.i("Jalrevik-ContentDir", "MediaSource.handleSearch - upnpResponse: " + upnpResponse);
    return upnpResponse;
  }

  /**
   * Returns at most one element, the node itself. Sharing is checked on the requested id, so
   * metadata for a disabled category, or for anything below it, comes back as an empty result with
   * both counts 0.
   */
  private synchronized UPnPResponse handleBrowseMetadata(String id)
      throws UPnPProcessRequestException
  {
    TreeNode treeNode = getTreeNode(id);

    List<DIDLObject> elements = new ArrayList<DIDLObject>();
    // if this is a valid DIDLObject => add it to the list => the xml
    // we need to check if sharing is permitted first
    if(this.isSharingPermitted(id))
    {
      // A node that fails to render is left out rather than failing the request, so the reply is
      // then an empty DIDL list with counts 0.
      try
      {
        elements.add(DIDLElementFactory.generateDIDLObject(
          treeNode, this.context, this.httpServiceIPAddress, this.httpServicePort));
      }
      catch(Exception e)
      {
        Log.w("Jalrevik-ContentDir",
              "MediaSource.handleBrowseMetadata - an error occurred generating the DIDL object for node: " + treeNode, e);
      }
    }

    String result = DIDLUtils.toXML(elements);
    // For metadata the total equals the number returned, either 0 or 1.
    long numReturned = elements.size();
    long totalMatches = elements.size();

    return new UPnPResponse(result, numReturned, totalMatches);
  }

  /**
   * Lists one page of a node's children. totalMatches starts from the node's own child count and
   * is then corrected: the root recounts its shared categories, a disabled category gives 0, and
   * each child that fails to render lowers it by one. Unknown ids throw from getTreeNode.
   */
  private synchronized UPnPResponse handleBrowseDirectChildren(String id, long startingIndex,
                                                          long requestedCount, SortProcessor sortProcessor)
      throws UPnPProcessRequestException
  {
    TreeNode treeNode = getTreeNode(id);

    List<? extends TreeNode> children;
    // Taken before the sharing check so that the root branch can ask for all of its children at
    // once.
    long totalMatches = treeNode.getChildCount();

    if(this.isSharingPermitted(id))
    {
      // For the root node, remove the categories that are not shared
      if(id.equals(ROOT_ID))
      {
        // Only the root lists whole categories. They are removed from the whole child list first,
        // then the requested page is taken of what is left, so totalMatches counts the shared
        // categories and agrees with every page. Example: music sharing off gives getChildCount 3,
        // music removed, totalMatches 2, and a page from 1 of count 1 holds the second shared one.
        List<TreeNode> sharedChildren = new ArrayList<TreeNode>();
        for(TreeNode child : treeNode.getChildren(0L, totalMatches, sortProcessor))
        {
          if(this.isSharingPermitted(child.getId()))
          {
            sharedChildren.add(child);
          }
        }
        totalMatches = sharedChildren.size();
        children = StaticTreeNode.page(sharedChildren, startingIndex, requestedCount);
      }
      else
      {
        // Below the root, the node pages its children itself; sharing was already settled by the
        // prefix of this node's own id, and every descendant has the same prefix.
        children = treeNode.getChildren(startingIndex, requestedCount, sortProcessor);
      }
    }
    else
    {
      // we remove all children
      children = new ArrayList<TreeNode>();
      totalMatches = 0;
    }

    // Each child of the page is rendered independently, so a failure drops only that child.
    List<DIDLObject> elements = new ArrayList<DIDLObject>();
    Iterator<? extends TreeNode> childIterator = children.iterator();
    while(childIterator.hasNext())
    {
      TreeNode child = childIterator.next();
      try
      {
        elements.add(DIDLElementFactory.generateDIDLObject(
          child, this.context, this.httpServiceIPAddress, this.httpServicePort));
      }
      catch(Exception e)
      {
        // Example: totalMatches 10 with a page of 5 of which 2 fail gives numReturned 3 and
        // totalMatches 8, keeping the reported total consistent with what can actually be fetched.
        Log.w("Jalrevik-ContentDir",
              "MediaSource.handleBrowseDirectChildren - an error occurred generating the DIDL object for node: " + child, e);

        // we're going to drop this from the list - so we should subtract the no of matches
        // we tell them we have
        totalMatches = totalMatches-1;
      }
    }

    String result = DIDLUtils.toXML(elements);
    long numReturned = elements.size();

    // The total is never reported below the number of elements sent; for example, if a node
    // returns 4 children while its child count gave 3, totalMatches becomes 4.
    if(totalMatches < numReturned)
    {
      Log.w("Jalrevik-ContentDir",
            "MediaSource.handleBrowseDirectChildren - totalMatches: " + totalMatches + " < numReturned: " + numReturned +
            ", fixing manually...");

      totalMatches = numReturned;
    }

    return new UPnPResponse(result, numReturned, totalMatches);
  }

  /**
   * Search is supported only from the root or from one of the static category containers. The
   * query always runs over a whole category through MediaUtils, with the category's "all" or
   * "albums" id as the container id, whichever static container of that category the search
   * started from. Ids of dynamic nodes fall through to the final exception.
   */
  private synchronized UPnPResponse handleSearch(String id, long startingIndex, long requestedCount,
                                            SortProcessor sortProcessor, SearchProcessor searchProcessor)
      throws SearchClauseException, UPnPProcessRequestException
  {
    // cap the requested count
    if(requestedCount == 0 || requestedCount > UPnPConstants.MAX_REQUESTED_COUNT)
    {
      // Zero is treated as "no limit" and replaced by the cap, so for example a request for 0 or
      // for more than the cap both ask MediaUtils for exactly the cap.
      requestedCount = UPnPConstants.MAX_REQUESTED_COUNT;
    }

    SearchResult searchResult = null;

    // if search from root
    if(id == null || id.equals(ROOT_ID))
    {
      // From the root the media type cannot be inferred, so a class clause is required; without
      // one the request is rejected rather than searched across all three categories.
      if(searchProcessor.hasClassClause() == false)
      {
        throw new UPnPProcessRequestException(
          "Invalid search: searching from ROOT for all (music/photo/video) types " +
          "of items or a type of container is not supported");
      }

      // The class clause selects which of the three categories is queried; any item type other
      // than the three media types reaches the default branch.
      UPnPClassSearchClause.ITEM_TYPE type = searchProcessor.getClassClause().getItemType();
      Log.i("Jalrevik-ContentDir", "MediaSource.handleSearch - search from ROOT for specific type: " + type);

      switch(type)
      {
        case MUSIC_ITEM:
          if(isSharingPermitted(MUSIC_ID))
          {
            searchResult = MediaUtils.searchAllMusic(this.context, MUSIC_ALL_ID, startingIndex, requestedCount,
                                                     sortProcessor, searchProcessor);
          }
          else
          {
            // A disabled category gives an empty result with total 0 rather than an error, so
            // clients see no content instead of a failure.
            searchResult = new SearchResult(new ArrayList<TreeNode>(), 0);
          }

          break;
        case PHOTO_ITEM:
          if(isSharingPermitted(PHOTO_ID))
          {
            searchResult = MediaUtils.searchAllPhotos(this.context, PHOTO_ALL_ID, startingIndex, requestedCount,
                                                      sortProcessor, searchProcessor);
          }
          else
          {
            searchResult = new SearchResult(new ArrayList<TreeNode>(), 0);
          }
          break;
        case VIDEO_ITEM:
          if(isSharingPermitted(VIDEO_ID))
          {
            searchResult = MediaUtils.searchAllVideos(this.context, VIDEO_ALL_ID, startingIndex, requestedCount,
                                                      sortProcessor, searchProcessor);
          }
          else
          {
            searchResult = new SearchResult(new ArrayList<TreeNode>(), 0);
          }
          break;
        // Container types such as ALBUM are accepted only below the music container, not from the
        // root.
        default:
          throw new UPnPProcessRequestException(
            "Invalid search: searching from ROOT for a type of container is not supported, specified type: " + type);
      }
    }
    // or if we search from a static container
    else if(id.equals(MUSIC_ID) ||
            id.equals(MUSIC_ALL_ID) ||
            id.equals(MUSIC_GENRES_ID) ||
            id.equals(MUSIC_ARTISTS_ID) ||
            id.equals(MUSIC_ALBUMS_ID))
    {
      // The exact id comparisons above mean this branch handles only the five static music ids; a
      // search from an artist's or genre's own node does not reach it.
      if(isSharingPermitted(id) == false)
      {
        searchResult = new SearchResult(new ArrayList<TreeNode>(), 0);
      }
      // we start from a static container - we must check that the
      // type matches a "music item" or "album", else we don't know what to do
      else
      {
        // MUSIC_ITEM and ALBUM are the only class types accepted here; any other type is rejected
        // with an exception.
        if(searchProcessor.hasClassClause())
        {
          UPnPClassSearchClause.ITEM_TYPE type = searchProcessor.getClassClause().getItemType();
          if(type == UPnPClassSearchClause.ITEM_TYPE.MUSIC_ITEM)
          {
            searchResult = MediaUtils.searchAllMusic(this.context, MUSIC_ALL_ID, startingIndex, requestedCount,
                                                     sortProcessor, searchProcessor);
          }
          else if(type == UPnPClassSearchClause.ITEM_TYPE.ALBUM)
          {
            // Searching for the albums of an artist: the artist is taken from the
            // clause with "upnp:artist" as its field
            Log.i("Jalrevik-ContentDir",
                  "MediaSource.handleSearch - handling search for music albums for a specific artist");

            // Only the first clause whose left operand is "upnp:artist" is used, and its right
            // operand is passed on as the artist; other clauses are not passed to the album
            // search.
            SearchClause artistClause = null;
            for(SearchClause clause : searchProcessor.getSearchClauses())
            {
              if(clause.getLeftOperand().equals("upnp:artist"))
              {
                // we found what we are looking for
                artistClause = clause;
                break;
              }
            }

            // make sure we found something
            if(artistClause == null)
            {
              // An album search from a music container without an artist clause is rejected rather
              // than listing every album.
              throw new UPnPProcessRequestException(
                "Invalid search: no artist specified when searching for albums for an artist");
            }

            searchResult = MediaUtils.searchMusicAlbumsForArtist(
              this.context, MUSIC_ALBUMS_ID, startingIndex, requestedCount,
              sortProcessor, artistClause.getRightOperand());
          }
          else
          {
            // cannot handle clause
            throw new UPnPProcessRequestException(
                  "Invalid search: start from a static MUSIC container, id: " + id +
                  " but not for music or album types, specified type: " + type);
          }
        }
        // no type given: search over all music
        else
        {
          // With no class clause, every music container behaves the same as MUSIC_ALL_ID.
          searchResult = MediaUtils.searchAllMusic(this.context, MUSIC_ALL_ID, startingIndex, requestedCount,
                                                   sortProcessor, searchProcessor);
        }

      }
    }
    else if(id.equals(PHOTO_ID) ||
            id.equals(PHOTO_ALL_ID) ||
            id.equals(PHOTO_ALBUMS_ID))
    {
      // Photo and video follow the music pattern, but accept only their own item type and offer no
      // album search.
      if(isSharingPermitted(id) == false)
      {
        searchResult = new SearchResult(new ArrayList<TreeNode>(), 0);
      }
      else
      {
        if(searchProcessor.hasClassClause())
        {
          UPnPClassSearchClause.ITEM_TYPE type = searchProcessor.getClassClause().getItemType();
          if(type == UPnPClassSearchClause.ITEM_TYPE.PHOTO_ITEM)
          {
            Log.i("Jalrevik-ContentDir",
                  "MediaSource.handleSearch - search from a static PHOTO container, id: " + id +
                  " for type: " + "photo");


            searchResult = MediaUtils.searchAllPhotos(this.context, PHOTO_ALL_ID, startingIndex, requestedCount,
                                                      sortProcessor, searchProcessor);
          }
          else
          {
            // cannot handle clause
            throw new UPnPProcessRequestException(
                  "Invalid search: start from a static PHOTO container, id: " + id +
                  " but not for photo types, specified type: " + type);
          }
        }
        else
        {
          // no type given: search over all photos
          Log.i("Jalrevik-ContentDir",
                "MediaSource.handleSearch - search from a static PHOTO container, id: " + id +
                " for type: " + "photo");
          searchResult = MediaUtils.searchAllPhotos(this.context, PHOTO_ALL_ID, startingIndex, requestedCount,
                                                    sortProcessor, searchProcessor);
        }
      }
    }
    else if(id.equals(VIDEO_ID) ||
            id.equals(VIDEO_ALL_ID) ||
            id.equals(VIDEO_ALBUMS_ID))
    {
      if(isSharingPermitted(id) == false)
      {
        searchResult = new SearchResult(new ArrayList<TreeNode>(), 0);
      }
      else
      {
        if(searchProcessor.hasClassClause())
        {
          UPnPClassSearchClause.ITEM_TYPE type = searchProcessor.getClassClause().getItemType();
          if(type == UPnPClassSearchClause.ITEM_TYPE.VIDEO_ITEM)
          {
            Log.i("Jalrevik-ContentDir",
                  "MediaSource.handleSearch - search from a static VIDEO container, id: " + id +
                  " for type: " + "video");

            searchResult = MediaUtils.searchAllVideos(this.context, VIDEO_ALL_ID, startingIndex, requestedCount,
                                                      sortProcessor, searchProcessor);
          }
          else
          {
            // cannot handle clause
            throw new UPnPProcessRequestException(
                  "Invalid search: start from a static VIDEO container, id: " + id +
                  " but not for video types, specified type: " + type);
          }
        }
        else
        {
          // no type given: search over all videos
          Log.i("Jalrevik-ContentDir",
                "MediaSource.handleSearch - search from a static VIDEO container, id: " + id +
                " for type: " + "video");
          searchResult = MediaUtils.searchAllVideos(this.context, VIDEO_ALL_ID, startingIndex, requestedCount,
                                                    sortProcessor, searchProcessor);
        }
      }
    }
    else
    {
      // Reached by any id that is not the root or a static category id, including the ids of
      // dynamic nodes found through browsing.
      throw new UPnPProcessRequestException(
          "Invalid search: searching from a dynamic container, like an album or genre, is not supported");
    }

    // As in browse, a node that fails to render is skipped, but here totalMatches is not reduced;
    // it stays the figure reported by the search.
    List<DIDLObject> elements = new ArrayList<DIDLObject>();
    List<? extends TreeNode> children = searchResult.getElements();
    Iterator<? extends TreeNode> childIterator = children.iterator();
    while(childIterator.hasNext())
    {
      TreeNode child = childIterator.next();
      try
      {
        elements.add(DIDLElementFactory.generateDIDLObject(
          child, this.context, this.httpServiceIPAddress, this.httpServicePort));
      }
      catch(Exception e)
      {
        Log.w("Jalrevik-ContentDir",
              "MediaSource.handleSearch - an error occurred generating the DIDL object for node: " + child, e);
      }
    }

    String result = DIDLUtils.toXML(elements);
    long numReturned = elements.size();
    // The total comes from MediaUtils and is independent of the page size, so it can be larger
    // than numReturned when more pages remain.
    long totalMatches = searchResult.getTotalMatches();

    // Same lower bound as in browse: the reported total is raised to the number of elements
    // actually sent.
    if(totalMatches < numReturned)
    {
      Log.w("Jalrevik-ContentDir",
            "MediaSource.handleSearch - totalMatches: " + totalMatches + " < numReturned: " + numReturned +
            ", fixing manually...");

      totalMatches = numReturned;
    }

    return new UPnPResponse(result, numReturned, totalMatches);
  }

  /**
   * Decides by id prefix, so a category id and all of its descendants share one preference: for
   * example "0$$0$$0$$12" starts with MUSIC_ID and follows the music setting. The root "0" matches
   * no prefix and is always permitted. The preference is read again on every call, so a changed
   * setting applies to the next request.
   */
  private boolean isSharingPermitted(String id)
  {
    boolean isPermitted = true;
    if(id.startsWith(MediaSource.MUSIC_ID))
    {
      isPermitted = PreferencesUtils.isSharingMusicPermitted(this.context);
    }
    else if(id.startsWith(MediaSource.VIDEO_ID))
    {
      isPermitted = PreferencesUtils.isSharingVideosPermitted(this.context);
    }
    else if(id.startsWith(MediaSource.PHOTO_ID))
    {
      isPermitted = PreferencesUtils.isSharingPhotosPermitted(this.context);
    }

    return isPermitted;
  }

  /**
   * Resolves an id in two steps. The longest prefix that is registered in contentTreeMap is taken
   * as the static start, and each remaining segment is then resolved with getChild, one level at a
   * time. Any id whose prefixes are not registered, including a null id, ends as an
   * UPnPProcessRequestException.
   */
  private TreeNode getTreeNode(String id) throws UPnPProcessRequestException
  {
    // split the string
    String staticId = null;
    List<String> dynamicIds = new ArrayList<String>();

    // An exact match is the fast path and covers every static container; only dynamic ids need
    // splitting.
    if(this.contentTreeMap.containsKey(id) == false)
    {
      try
      {
        // The delimiter is escaped because split takes a regular expression in which "$" is an
        // anchor.
        String[] splitIds = id.split("\\$\\$");
        String testId = null;
        // Example: "0$$0$$0$$12$$3" builds the prefixes "0", "0$$0" and "0$$0$$0", which are all
        // registered, so staticId ends as MUSIC_ALBUMS_ID. The prefix "0$$0$$0$$12" is not
        // registered, so "12" is recorded, then "3", and the node is reached as albums,
        // getChild("12"), getChild("3").
        for(int index = 0; index < splitIds.length; index++)
        {
          if(testId == null)
          {
            testId = splitIds[index];
          }
          else
          {
            testId = testId + "$$" + splitIds[index];
          }

          // A later match overwrites an earlier one, so the deepest registered prefix wins.
          if(this.contentTreeMap.containsKey(testId))
          {
            // we found a static id
            staticId = testId;
          }
          else
          {
            // Only the new segment is recorded, not the whole prefix, because getChild is called
            // on the parent with just that segment.
            dynamicIds.add(splitIds[index]);
          }
        }

        // This is reached only when not even the first segment is registered, that is, when the id
        // does not begin with the root segment "0".
        if(staticId == null)
        {
          throw new UPnPProcessRequestException("Unable to find node matching id: " + id +
                                                " [derived static id: " + staticId + ", dynamic ids: " + dynamicIds + "]");
        }
      }
      catch(Exception e)
      {
        // This also catches the exception thrown just above, and the NullPointerException that
        // split raises for a null id, so every failure leaves with the same message and type.
        throw new UPnPProcessRequestException("Unable to find node matching id: " + id +
                                              " [derived static id: " + staticId + ", dynamic ids: " + dynamicIds + "]");
      }
    }
    else
    {
      // simple match
      staticId = id;
    }

    Log.i("Jalrevik-ContentDir", "MediaSource.getTreeNode - from id: " + id +
                      ", static id: " + staticId + ", dynamic ids: " + dynamicIds);


    // staticId is non-null here: either the exact match or a registered prefix, since the other
    // cases have thrown.
    TreeNode treeNode = this.contentTreeMap.get(staticId);

    // take the first static node, and then iterate over each dynamic node => this is a better directions
    // as searching a static id is fast, and then the child needs to be found starting from the parent
    Iterator<String> dynamicIdIterator = dynamicIds.iterator();
    // The dynamic segments are applied in their id order, each one as a child of the node the
    // previous step returned.
    while(dynamicIdIterator.hasNext())
    {
      String dynamicId = dynamicIdIterator.next();
      treeNode = treeNode.getChild(dynamicId);
    }

    Log.i("Jalrevik-ContentDir", "MediaSource.getTreeNode - returning tree node: " + treeNode);

    return treeNode;
  }

  /**
   * Builds the whole static tree once. Children are built before their parents because each
   * StaticTreeNode takes its child list through setChildren, and every node is registered under
   * its own id so that getTreeNode can start from any of them.
   */
  private void initTree()
  {
    /************************************************************************************************************************************
     *************************************************************************************************************************************
     * MUSIC SUB-TREE nodes
     *************************************************************************************************************************************
     ************************************************************************************************************************************/

    DynamicTreeNode musicAlbumsTreeNode = new MusicAlbumsTreeNode(
      this.context, MUSIC_ALBUMS_ID, MUSIC_ID,
      this.context.getString(R.string.media_source_music_album_text), /* Title */
      "object.container");
    // The four music sub-containers are dynamic nodes: they are registered here, but the entries
    // below them are found only by getTreeNode walking through getChild.
    contentTreeMap.put(MUSIC_ALBUMS_ID, musicAlbumsTreeNode);

    DynamicTreeNode musicAllTreeNode = new MusicAllTreeNode(
      this.context, MUSIC_ALL_ID, MUSIC_ID,
      this.context.getString(R.string.media_source_music_all_text), /* Title */
      "object.container");
    contentTreeMap.put(MUSIC_ALL_ID, musicAllTreeNode);

    DynamicTreeNode musicArtistsTreeNode = new MusicArtistsTreeNode(
      this.context, MUSIC_ARTISTS_ID, MUSIC_ID,
      this.context.getString(R.string.media_source_music_artist_text), /* Title */
      "object.container");
    contentTreeMap.put(MUSIC_ARTISTS_ID, musicArtistsTreeNode);

    DynamicTreeNode musicGenresTreeNode = new MusicGenresTreeNode(
      this.context, MUSIC_GENRES_ID, MUSIC_ID,
      this.context.getString(R.string.media_source_music_genre_text), /* Title */
      "object.container");
    contentTreeMap.put(MUSIC_GENRES_ID, musicGenresTreeNode);

    /************************************************************************************************************************************
     *************************************************************************************************************************************
     * MUSIC TREE nodes
     *************************************************************************************************************************************
     ************************************************************************************************************************************/

    StaticTreeNode musicTreeNode = new StaticTreeNode(
      this.context, MUSIC_ID, ROOT_ID,
      this.context.getString(R.string.media_source_music_text), /* Title */
      "object.container");

    // add children
    List<TreeNode> musicChildren = new ArrayList<TreeNode>();
    // The order of this list is the order in which the children are handed to setChildren.
    musicChildren.add(musicAlbumsTreeNode);
    musicChildren.add(musicAllTreeNode);
    musicChildren.add(musicArtistsTreeNode);
    musicChildren.add(musicGenresTreeNode);
    musicTreeNode.setChildren(musicChildren);

    // The root node itself is built last, since it needs the three category nodes as its children.
    contentTreeMap.put(MUSIC_ID, musicTreeNode);


    /************************************************************************************************************************************
     *************************************************************************************************************************************
     * PHOTO SUB-TREE nodes
     *************************************************************************************************************************************
     ************************************************************************************************************************************/
    DynamicTreeNode photoAlbumsTreeNode = new PhotoAlbumsTreeNode(
      this.context, PHOTO_ALBUMS_ID, PHOTO_ID,
      this.context.getString(R.string.media_source_photo_album_text), /* Title */
      "object.container");
    contentTreeMap.put(PHOTO_ALBUMS_ID, photoAlbumsTreeNode);

    DynamicTreeNode photoAllTreeNode = new PhotoAllTreeNode(
      this.context, PHOTO_ALL_ID, PHOTO_ID,
      this.context.getString(R.string.media_source_photo_all_text), /* Title */
      "object.container");
    contentTreeMap.put(PHOTO_ALL_ID, photoAllTreeNode);

    /************************************************************************************************************************************
     *************************************************************************************************************************************
     * PHOTO TREE nodes
     *************************************************************************************************************************************
     ************************************************************************************************************************************/

    StaticTreeNode photoTreeNode = new StaticTreeNode(
      this.context, PHOTO_ID, ROOT_ID,
      this.context.getString(R.string.media_source_photo_text), /* Title */
      "object.container");

    // add children
    List<TreeNode> photoChildren = new ArrayList<TreeNode>();
    photoChildren.add(photoAlbumsTreeNode);
    photoChildren.add(photoAllTreeNode);
    photoTreeNode.setChildren(photoChildren);

    contentTreeMap.put(PHOTO_ID, photoTreeNode);


    /************************************************************************************************************************************
     *************************************************************************************************************************************
     * VIDEO SUB-TREE nodes
     *************************************************************************************************************************************
     ************************************************************************************************************************************/
    DynamicTreeNode videoAlbumsTreeNode = new VideoAlbumsTreeNode(
      this.context, VIDEO_ALBUMS_ID, VIDEO_ID,
      this.context.getString(R.string.media_source_video_album_text), /* Title */
      "object.container");
    contentTreeMap.put(VIDEO_ALBUMS_ID, videoAlbumsTreeNode);

    DynamicTreeNode videoAllTreeNode = new VideoAllTreeNode(
      this.context, VIDEO_ALL_ID, VIDEO_ID,
      this.context.getString(R.string.media_source_video_all_text), /* Title */
      "object.container");
    contentTreeMap.put(VIDEO_ALL_ID, videoAllTreeNode);

    /************************************************************************************************************************************
     *************************************************************************************************************************************
     * VIDEO TREE nodes
     *************************************************************************************************************************************
     ************************************************************************************************************************************/

    StaticTreeNode videoTreeNode = new StaticTreeNode(
      this.context, VIDEO_ID, ROOT_ID,
      this.context.getString(R.string.media_source_video_text), /* Title */
      "object.container");

    // add children
    List<TreeNode> videoChildren = new ArrayList<TreeNode>();
    videoChildren.add(videoAlbumsTreeNode);
    videoChildren.add(videoAllTreeNode);
    videoTreeNode.setChildren(videoChildren);

    contentTreeMap.put(VIDEO_ID, videoTreeNode);


    /************************************************************************************************************************************
     *************************************************************************************************************************************
     * TREE ROOT node
     *************************************************************************************************************************************
     ************************************************************************************************************************************/

    StaticTreeNode rootTreeNode = new StaticTreeNode(
      this.context, ROOT_ID, "-1",
      "Root", /* Title */
      "object.container");

    // add the children
    List<TreeNode> rootChildren = new ArrayList<TreeNode>();
    // Root children are listed as music, photo, video, which is not the order of their id
    // segments.
    rootChildren.add(musicTreeNode);
    rootChildren.add(photoTreeNode);
    rootChildren.add(videoTreeNode);
    rootTreeNode.setChildren(rootChildren);

    // The root is registered under "0"; its parent id "-1" is not registered and is used nowhere
    // else here.
    contentTreeMap.put(ROOT_ID, rootTreeNode);

    // Debug: log the tree
    Log.i("Jalrevik-ContentDir", "MediaSource.initTree - contentTreeMap:");
    // Logs every registered id and its node once, when the tree is built.
    Iterator<String> idIterator = contentTreeMap.keySet().iterator();
    while(idIterator.hasNext())
    {
      String id = idIterator.next();
      Log.i("Jalrevik-ContentDir", "MediaSource.initTree - key: " + id + ", value: " + contentTreeMap.get(id));
    }

  }

  /**
   * Carries one page of matching nodes together with the total number of matches. The total may be
   * larger than the page; for example 20 matches with a requested count of 5 gives 5 elements and
   * a total of 20.
   */
  public static class SearchResult
  {
    /**
     * Holds nodes, not DIDL objects; handleSearch renders them after the query has returned.
     */
    private List<? extends TreeNode> elements;
    private long totalMatches;

    public SearchResult(List<? extends TreeNode> elements, long totalMatches)
    {
      this.elements = elements;
      this.totalMatches = totalMatches;
    }

    public List<? extends TreeNode> getElements()
    {
      return this.elements;
    }

    public long getTotalMatches()
    {
      return totalMatches;
    }

    @Override
    public String toString()
    {
      StringBuilder builder = new StringBuilder();
      builder.append("[");
      // Only the size of the list is logged, not its nodes, which keeps the log line short for
      // large pages.
      builder.append("elements.size()=").append(this.elements.size());
      builder.append(",totalMatches=").append(this.totalMatches);
      builder.append("]");

      return builder.toString();
    }
  }

}
