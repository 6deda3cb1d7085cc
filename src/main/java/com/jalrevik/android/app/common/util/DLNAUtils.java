/*
 * Produces values for the three DLNA HTTP headers named by the constants, working from a mime
 * type. Protocol info comes from the MimeType table, while HeaderUtil's audio, image and video
 * tests pick fixed fallbacks. Lookup failures are logged and turned into null rather than thrown.
 */
package com.jalrevik.android.app.common.util;

import com.jalrevik.android.app.common._import.dlna.HeaderUtil;
import com.jalrevik.android.app.common._import.dlna.MimeType;
import com.jalrevik.android.app.common.util.log.Log;

public class DLNAUtils
{
  public final static String CONTENT_FEATURES  = "contentFeatures.dlna.org";
  public final static String TRANSFER_MODE     = "transferMode.dlna.org";
  public final static String REAL_TIME_INFO    = "realTimeInfo.dlna.org";

  private DLNAUtils()
  {
    // utility class
  }

  /**
   * Any exception from the MimeType lookup, or from getProtocolInfo on its result, is logged and
   * yields null.
   */
  public static String getProtocolInfoString( String mimeType )
  {
    String protocolInfoString = null;
    try
    {
      protocolInfoString = MimeType.getDNLATypeByValue( mimeType ).getProtocolInfo( null );
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "DLNAUtils.getProtocolInfoString - an error occurred looking up the protocol info for mimeType: " + mimeType, e );
    }

    return protocolInfoString;
  }

  /**
   * Passes iconSize through to the image protocol info; failures likewise give null.
   */
  public static String getImageProtocolInfoString( String mimeType, int iconSize )
  {
    String protocolInfoString = null;
    try
    {
      protocolInfoString = MimeType.getDNLATypeByValue( mimeType ).getProtocolInfo( null, iconSize );
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "DLNAUtils.getImageProtocolInfoString - an error occurred looking up the protocol info for mimeType: " + mimeType + ", imageSize: " + iconSize, e );
    }

    return protocolInfoString;
  }

  public static String getContentFeatures( String mimeType )
  {
    String contentFeatures = null;

    String protocolInfoString = null;
    try
    {
      protocolInfoString = MimeType.getDNLATypeByValue( mimeType ).getProtocolInfo( null );
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "DLNAUtils.getContentFeatures - an error occurred looking up the protocol info for mimeType: " + mimeType, e );
    }
    // Keeps the protocol info from the first DLNA.ORG_PN onward and drops the leading fields, so
    // "a:b:c:DLNA.ORG_PN=X;Y" gives "DLNA.ORG_PN=X;Y".
    if ( protocolInfoString != null && protocolInfoString.indexOf( "DLNA.ORG_PN" ) != -1 )
    {
      contentFeatures = protocolInfoString.substring( protocolInfoString.indexOf( "DLNA.ORG_PN" ) );
    }

    // Used when the lookup failed or carried no DLNA.ORG_PN. A type that HeaderUtil places in none
    // of the three groups leaves the result null.
    if ( contentFeatures == null )
    {
      if ( HeaderUtil.isAudio( mimeType ) )
      {
        contentFeatures = "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
      }
      else if ( HeaderUtil.isImage( mimeType ) )
      {
        contentFeatures = "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=00f00000000000000000000000000000";
      }
      else if ( HeaderUtil.isVideo( mimeType ) )
      {
        contentFeatures = "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000";
      }
    }

    return contentFeatures;
  }

  /**
   * Audio and video map to Streaming and images to Interactive. The checks run in that order and
   * the first match wins; any other type gives null.
   */
  public static String getTransferMode( String mimeType )
  {
    String transferMode = null;
    if ( HeaderUtil.isAudio( mimeType ) )
    {
      transferMode = "Streaming";
    }
    else if ( HeaderUtil.isImage( mimeType ) )
    {
      transferMode = "Interactive";
    }
    else if ( HeaderUtil.isVideo( mimeType ) )
    {
      transferMode = "Streaming";
    }

    return transferMode;
  }

  /**
   * Returns the same value for every mime type; the argument is not read.
   */
  public static String getRealTimeInfo( String mimeType )
  {
    return "DLNA.ORG_TLAG=*";
  }

}
