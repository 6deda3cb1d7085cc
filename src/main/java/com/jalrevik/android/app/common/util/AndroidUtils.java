package com.jalrevik.android.app.common.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.WindowManager;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.util.log.Log;

import java.io.File;
import java.lang.reflect.Field;

public final class AndroidUtils
{
  private static final String ANDROID_URL_PREFIX = "android://";

  private AndroidUtils()
  {
    // non-instantiable
  }

  /**
   * Builds a one-line bracketed summary of the form
   * "[manu=...,model=...,sdk=...,isTablet=...,isAtLeastHoneycomb=...,maxHeap=...]", where maxHeap
   * is the VM heap limit in bytes from Runtime.maxMemory.
   */
  public static String getDeviceInfo( Context context )
  {
    StringBuilder deviceInfoBuilder = new StringBuilder( "[" );
    deviceInfoBuilder.append( "manu=" ).append( android.os.Build.MANUFACTURER ).append( "," );
    deviceInfoBuilder.append( "model=" ).append( android.os.Build.MODEL ).append( "," );
    deviceInfoBuilder.append( "sdk=" ).append( android.os.Build.VERSION.SDK ).append( "," );
    deviceInfoBuilder.append( "isTablet=" ).append( isTablet( context ) ).append( "," );
    deviceInfoBuilder.append( "isAtLeastHoneycomb=" ).append( isAtLeastHoneycomb() ).append( "," );
    deviceInfoBuilder.append( "maxHeap=" ).append(  Runtime.getRuntime().maxMemory() );
    deviceInfoBuilder.append( "]" );

    return deviceInfoBuilder.toString();
  }

  /**
   * Package lookup failures are logged and leave "<unknown>" in both fields. The
   * ConfigUtils.getBuildVersion call sits outside the try, so a missing or unrecognised
   * versionBuild meta-data value throws IllegalStateException out of this method.
   */
  public static String getVersionInfo( Context context )
  {
    String packageName = "<unknown>";
    String versionCode = "<unknown>";
    try
    {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
      // packageName holds the versionName here, so the "name=" field shows the version name, not
      // the package id.
      packageName = packageInfo.versionName;
      versionCode = String.valueOf( packageInfo.versionCode );
    }
    catch( Exception e )
    {
      Log.w( "Jalrevik-Common", "An error occurred trying to determine the package info", e );
    }
    StringBuilder deviceInfoBuilder = new StringBuilder( "[" );
    deviceInfoBuilder.append( "name=" ).append( packageName ).append( "," );
    deviceInfoBuilder.append( "code=" ).append( versionCode ).append( "," );
    deviceInfoBuilder.append( "build=" ).append( ConfigUtils.getBuildVersion( context ) ).append( "," );
    deviceInfoBuilder.append( "customer=" ).append( ConfigUtils.getBuildCustomer( context ) );
    deviceInfoBuilder.append( "]" );

    return deviceInfoBuilder.toString();
  }

  /**
   * Case-insensitive substring test against Build.MODEL. model must be non-null, and an empty
   * model matches any non-null device model.
   */
  public static boolean isMatchingModel( String model )
  {
    String deviceModel = android.os.Build.MODEL;

    return deviceModel != null && deviceModel.toUpperCase().contains( model.toUpperCase() );
  }

  /**
   * Only the xlarge screen size bucket counts, so a device in the large bucket returns false.
   */
  public static boolean isTablet( Context context )
  {
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }

  public static boolean isAtLeastHoneycomb()
  {
    return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }

  public static boolean isAtLeastIceCreamSandwich()
  {
    return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  }

  public static boolean isAtLeastJellyBean() { return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN; }

  public static boolean isLandscapeOrientation( Context context )
  {
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  public static void setLandscapeOrientation( FragmentActivity activity )
  {
    activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
  }

  /**
   * Returns a label for logging; any orientation value outside the four constants yields null.
   */
  public static String debugOrientation( Configuration configuration )
  {
    if ( configuration.orientation == Configuration.ORIENTATION_LANDSCAPE )
    {
      return "LANDSCAPE";
    }

    if ( configuration.orientation == Configuration.ORIENTATION_PORTRAIT )
    {
      return "PORTRAIT";
    }

    if ( configuration.orientation == Configuration.ORIENTATION_SQUARE )
    {
      return "SQUARE";
    }

    if ( configuration.orientation == Configuration.ORIENTATION_UNDEFINED )
    {
      return "UNDEFINED";
    }

    return null;
  }

  public static boolean isAtLeastHoneycombAndTablet( Context context )
  {
    return isTablet( context ) && isAtLeastHoneycomb();
  }

  public static boolean isTabletLandscapeOrientation( Context context)
  {
    return isTablet( context ) && isLandscapeOrientation( context );
  }

  /**
   * Width goes into x and height into y, both taken from the default display of the window
   * service.
   */
  public static Point getScreenSize( Context context )
  {
    WindowManager windowManager = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
    Display display = windowManager.getDefaultDisplay();

    int width = display.getWidth();
    int height = display.getHeight();

    return new Point( width, height );
  }

  public static boolean isExternalStorageMounted()
  {
    return Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED );
  }

  /**
   * Throws IllegalStateException when external storage is not mounted. Otherwise it resolves
   * dirName under the app-specific external files directory and creates it with any missing
   * parents. The same File is returned whether it already existed or was made here.
   */
  public static File createExternalStorageDirectory( Context context, String dirName )
  {
    if ( !isExternalStorageMounted() )
    {
      throw new IllegalStateException( "Can not create directory: external storage is not mounted" );
    }

    File fileToCreate = new File( context.getExternalFilesDir( null ), dirName );
    if ( !fileToCreate.exists() )
    {
      fileToCreate.mkdirs();

      Log.i( "Jalrevik-Common", "AndroidUtils.createExternalStorageDirectory - created external storage dir: " + fileToCreate );
    }

    return fileToCreate;
  }

  public static int getAndroidResourceId( String iconUrl )
  {
    int androidResId = -1;

    if ( iconUrl != null && iconUrl.startsWith( ANDROID_URL_PREFIX ) )
    {
      try
      {
        androidResId = Integer.parseInt( iconUrl.substring( ANDROID_URL_PREFIX.length() ) );
      }
      catch( NumberFormatException e )
      {
        Log.w( "Jalrevik-Common", "AndroidUtils.getAndroidResourceId - invalid res id from url: " + iconUrl, e );
      }
    }

    return androidResId;
  }

  public static String generateAndroidResourceUrl( int androidResId )
  {
    return ANDROID_URL_PREFIX + androidResId;
  }

  /**
   * Looks up an R.string field named prefix + "_" + errorCode by reflection: prefix "err" with
   * code 404 reads R.string.err_404. A missing field or resource is logged and yields null.
   */
  public static String getResourceStringFromErrorCode( Context context, String prefix, int errorCode )
  {
    String errorMessage = null;
    try
    {
      Class<R.string> c = R.string.class;
      String fieldName = prefix + "_" + errorCode;
      Field field = c.getField( fieldName );
      // The field is static, so getInt takes null as the instance.
      int messageId = field.getInt( null );
      errorMessage = context.getString( messageId );
    }
    catch( Exception e )
    {
      Log.w( "Jalrevik-Common", "AndroidUtils.getResourceStringFromErrorCode - unable to look up resource string from error code, prefix: " + prefix + ", code: " + errorCode + " [" + e.getMessage() + "]" );
    }

    return errorMessage;
  }
}
