/*
 * Turns parsed UPnP search and sort clauses into the selection string, selection arguments and
 * sort order used to query Android's MediaStore. Each clause's UPnP property is mapped to a
 * MediaStore column by media type; a property with no column for that type is logged and skipped
 * rather than failing the query. Values go into the argument list behind "?" placeholders, in the
 * same order as the placeholders, so the list lines up with the selection string.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree;

import android.provider.MediaStore;

import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.search.SearchClause;
import com.jalrevik.android.app.service.net.source.sort.SortClause;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SQLHelper {

  /**
   * Chooses which column mapping applies; in AUDIO_ALBUM both a title and an album map to the
   * album column.
   */
  public static enum MEDIA_TYPE {
    AUDIO_ITEM, AUDIO_ALBUM, PHOTO_ITEM, VIDEO_ITEM;
  }

  /**
   * Pairs a selection string with its arguments; the private constructor means only SQLHelper
   * builds them, and the getter returns the list itself.
   */
  public static class WhereComponents {

    private String selectionStmt;
    private List<String> selectionArgsList;

    private WhereComponents(final String _selectionStmt, final List<String> _selectionArgsList) {
      this.selectionStmt = _selectionStmt;
      this.selectionArgsList = _selectionArgsList;
    }

    public String getSelectionStmt() {
      return selectionStmt;
    }

    public List<String> getSelectionArgsList() {
      return selectionArgsList;
    }

    @Override
    public String toString() {
      return "[selectionStmt=" + selectionStmt + ",selectionArgsList=" + selectionArgsList + "]";
    }

  }

  /**
   * Appends _idExpr after the clause selection, joined by _beforeClauseOperator only when that
   * selection is not empty, and keeps the argument list, so _idExpr must carry no placeholders of
   * its own. With an operator printing as AND, clauses giving "artist = ?" and _idExpr "album_id =
   * 5" yield "artist = ? AND album_id = 5"; with no usable clauses the result is just "album_id =
   * 5".
   */
  public static WhereComponents generateWhereComponents(final MEDIA_TYPE _mediaType, final List<SearchClause> _searchClauses, final SearchClause.CLAUSE_OPERATOR _beforeClauseOperator, final String _idExpr) {
    final WhereComponents whereComponents = generateWhereComponents(_mediaType, _searchClauses);
    final StringBuilder buffy = new StringBuilder(whereComponents.getSelectionStmt());
    if (buffy.length() > 0) {
      buffy.append(" " + _beforeClauseOperator + " ");
    }
    buffy.append(_idExpr);
    return new WhereComponents(buffy.toString(), whereComponents.getSelectionArgsList());
  }

  /**
   * Null clauses, or none that map to a column, give an empty statement and an empty list.
   */
  public static WhereComponents generateWhereComponents(final MEDIA_TYPE _mediaType, final List<SearchClause> _searchClauses) {
    final StringBuilder selectionStmt = new StringBuilder();
    final List<String> selectionArgsList = new ArrayList<String>();
    if (_searchClauses != null) {
      SearchClause.CLAUSE_OPERATOR pendingOperator = null;
      for (final SearchClause searchClause : _searchClauses) {
        final String androidType = convertToAndroidType(_mediaType, searchClause.getLeftOperand());
        // A skipped clause leaves pendingOperator unchanged, so the operator of the last written
        // clause joins the next one: A (AND), unmapped X (OR), B gives "A AND B".
        if (androidType == null) {
          Log.w("Jalrevik-ContentDir", "SQLHelper.generateWhereComponents - search clause type not valid Android type for media - ignoring, mediaType: " + _mediaType + ", searchClause: " + searchClause);
          continue;
        }
        // No operator goes before the first written clause, even when clauses before it were
        // skipped.
        if (selectionStmt.length() > 0 && pendingOperator != null) {
          selectionStmt.append(" " + pendingOperator + " ");
        }
        selectionStmt.append(androidType);
        switch (searchClause.getOperator()) {

          case EQUALS: {
            selectionStmt.append(" = ?");
            selectionArgsList.add(searchClause.getRightOperand());
            break;
          }

          case NOT_EQUALS: {
            selectionStmt.append(" != ?");
            selectionArgsList.add(searchClause.getRightOperand());
            break;
          }

          case LESS_THAN: {
            selectionStmt.append(" < ?");
            selectionArgsList.add(searchClause.getRightOperand());
            break;
          }

          case LESS_THAN_EQUAL_TO: {
            selectionStmt.append(" <= ?");
            selectionArgsList.add(searchClause.getRightOperand());
            break;
          }

          case GREATER_THAN: {
            selectionStmt.append(" > ?");
            selectionArgsList.add(searchClause.getRightOperand());
            break;
          }

          case GREATER_THAN_EQUAL_TO: {
            selectionStmt.append(" >= ?");
            selectionArgsList.add(searchClause.getRightOperand());
            break;
          }

          // The % wildcards are put in the argument, not the statement, so "rock" binds as
          // "%rock%" and matches any value containing it.
          case CONTAINS: {
            selectionStmt.append(" LIKE ?");
            selectionArgsList.add("%" + searchClause.getRightOperand() + "%");
            break;
          }

          case NOT_CONTAINS: {
            selectionStmt.append(" NOT LIKE ?");
            selectionArgsList.add("%" + searchClause.getRightOperand() + "%");
            break;
          }

          // The right operand decides the test: "true" in any case gives IS NOT NULL, and any
          // other text gives IS NULL; no argument is added because there is no placeholder.
          case NOT_NULL: {
            final Boolean isNotNull = Boolean.parseBoolean(searchClause.getRightOperand());
            if (isNotNull) {
              selectionStmt.append(" IS NOT NULL");
            } else {
              selectionStmt.append(" IS NULL");
            }
            break;
          }

        } // switch

        // A clause carries the operator that joins it to the next clause, so the operator is
        // written before the next written clause, as in "artist = ? AND album = ?".
        pendingOperator = searchClause.getClauseOperator();

      } // for
    }

    return new WhereComponents(selectionStmt.toString(), selectionArgsList);

  }

  /**
   * Same as the three-argument form with no default.
   */
  public static String generateSortOrderStmt(final MEDIA_TYPE _mediaType, final List<SortClause> _sortClauses) {
    return generateSortOrderStmt(_mediaType, _sortClauses, null);
  }

  /**
   * Joins mapped sort columns in clause order, as in "title ASC, artist DESC"; unmapped fields are
   * skipped, and _default is used only when no clause produced a column.
   */
  public static String generateSortOrderStmt(final MEDIA_TYPE _mediaType, final List<SortClause> _sortClauses, final String _default) {

    final StringBuilder orderByStatement = new StringBuilder();
    if (_sortClauses != null) {
      final Iterator<SortClause> iter = _sortClauses.iterator();
      while (iter.hasNext()) {
        final SortClause sortClause = iter.next();
        final String androidType = convertToAndroidType(_mediaType, sortClause.getSortField());
        if (androidType == null) {
          Log.w("Jalrevik-ContentDir", "SQLHelper.generateSortOrderStmt - sort clause type not valid Android type for media - ignoring, mediaType: " + _mediaType + ", sortClause: " + sortClause);
          continue;
        }

        if (orderByStatement.length() > 0) {
          orderByStatement.append(", ");
        }
        orderByStatement.append(androidType);
        switch (sortClause.getSortOrder()) {

          case ASC: {
            orderByStatement.append(" ASC");
            break;
          }

          case DESC: {
            orderByStatement.append(" DESC");
            break;
          }

        }

      }

    }

    if (orderByStatement.length() == 0) {
      orderByStatement.append(_default);
    }

    return orderByStatement.toString();
  }

  /**
   * Maps a sort field to a column, and any combination not listed gives null, which callers skip.
   * Unlike the search mapping, titles here always use the TITLE column whatever the platform
   * version, and video artist and album reuse the audio column constants.
   */
  private static String convertToAndroidType(final MEDIA_TYPE _mediaType, final SortClause.SORT_FIELD _sortField) {
    String androidType = null;
    switch (_mediaType) {

      case AUDIO_ITEM: {
        switch (_sortField) {

          case TITLE_ORDER:
            androidType = MediaStore.Audio.AudioColumns.TITLE;
            break;

          case SIZE_ORDER:
            androidType = MediaStore.MediaColumns.SIZE;
            break;

          case ARTIST_ORDER:
            androidType = MediaStore.Audio.AudioColumns.ARTIST;
            break;

          case ALBUM_ORDER:
            androidType = MediaStore.Audio.AudioColumns.ALBUM;
            break;

        }
        break;
      }

      case AUDIO_ALBUM: {
        switch (_sortField) {

          case TITLE_ORDER:
          case ALBUM_ORDER:
            androidType = MediaStore.Audio.AudioColumns.ALBUM;
            break;

          case ARTIST_ORDER:
            androidType = MediaStore.Audio.AudioColumns.ARTIST;
            break;
        }
        break;
      }

      case PHOTO_ITEM: {
        switch (_sortField) {

          case TITLE_ORDER:
            androidType = MediaStore.Images.ImageColumns.TITLE;
            break;

          case SIZE_ORDER:
            androidType = MediaStore.MediaColumns.SIZE;
            break;
        }
        break;
      }

      case VIDEO_ITEM: {
        switch (_sortField) {

          case TITLE_ORDER:
            androidType = MediaStore.Video.VideoColumns.TITLE;
            break;

          case SIZE_ORDER:
            androidType = MediaStore.MediaColumns.SIZE;
            break;

          case ARTIST_ORDER:
            androidType = MediaStore.Audio.AudioColumns.ARTIST;
            break;

          case ALBUM_ORDER:
            androidType = MediaStore.Audio.AudioColumns.ALBUM;
            break;
        }
      }

    }
    return androidType;
  }

  /**
   * Maps a UPnP property name, compared ignoring case, to a column: "UPNP:ARTIST" on AUDIO_ITEM
   * gives the artist column, while "upnp:album" on PHOTO_ITEM gives null.
   */
  private static String convertToAndroidType(final MEDIA_TYPE _mediaType, final String _type) {
    String androidType = null;
    switch (_mediaType) {
      case AUDIO_ITEM: {
        if (_type.equalsIgnoreCase("dc:title")) {
          androidType = MediaStore.Audio.AudioColumns.TITLE;
        } else if (_type.equalsIgnoreCase("res@size")) {
          androidType = MediaStore.MediaColumns.SIZE;
        } else if (_type.equalsIgnoreCase("upnp:artist")) {
          androidType = MediaStore.Audio.AudioColumns.ARTIST;
        } else if (_type.equalsIgnoreCase("upnp:album")) {
          androidType = MediaStore.Audio.AudioColumns.ALBUM;
        }
        break;
      }

      case AUDIO_ALBUM: {
        if (_type.equalsIgnoreCase("dc:title")) {
          androidType = MediaStore.Audio.AudioColumns.ALBUM;
        } else if (_type.equalsIgnoreCase("upnp:artist")) {
          androidType = MediaStore.Audio.AudioColumns.ARTIST;
        } else if (_type.equalsIgnoreCase("upnp:album")) {
          androidType = MediaStore.Audio.AudioColumns.ALBUM;
        }
        break;
      }

      case PHOTO_ITEM: {
        if (_type.equalsIgnoreCase("dc:title")) {
          // For photos here and videos below, the title column is used from Jelly Bean on and the
          // display name before it.
          androidType = AndroidUtils.isAtLeastJellyBean() ? MediaStore.Images.ImageColumns.TITLE : MediaStore.Images.ImageColumns.DISPLAY_NAME;
        } else if (_type.equalsIgnoreCase("res@size")) {
          androidType = MediaStore.MediaColumns.SIZE;
        }
        break;
      }

      case VIDEO_ITEM: {
        if (_type.equalsIgnoreCase("dc:title")) {
          androidType = AndroidUtils.isAtLeastJellyBean() ? MediaStore.Video.VideoColumns.TITLE : MediaStore.Video.VideoColumns.DISPLAY_NAME;
        } else if (_type.equalsIgnoreCase("res@size")) {
          androidType = MediaStore.MediaColumns.SIZE;
        } else if (_type.equalsIgnoreCase("upnp:artist")) {
          androidType = MediaStore.Audio.AudioColumns.ARTIST;
        } else if (_type.equalsIgnoreCase("upnp:album")) {
          androidType = MediaStore.Audio.AudioColumns.ALBUM;
        }
        break;
      }

    }
    return androidType;
  }

}
