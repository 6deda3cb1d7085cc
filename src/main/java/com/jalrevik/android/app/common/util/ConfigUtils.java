/*
 * Reads deployment settings from the meta-data entries of the application's manifest. Each getter
 * asks PackageManager for the ApplicationInfo with GET_META_DATA, reads one key from its metaData
 * Bundle, falls back to a caller-supplied or built-in default, and logs the value it returns.
 * getBuildVersion is strict and throws IllegalStateException when the key is missing or
 * unrecognised; every other getter logs lookup failures and returns a fallback. No value is
 * cached, so each call repeats the package lookup.
 */
package com.jalrevik.android.app.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jalrevik.android.app.common.util.log.Log;

public final class ConfigUtils
{
  /**
   * The constants down to SUPPORT_EMAIL_TO are meta-data key names that must match the
   * android:name of the manifest entries, and each is read by one getter below. DEFAULT_CUSTOMER
   * is a value, not a key.
   */
  private static final String VERSION_BUILD                       = "versionBuild";
  private static final String IS_STANDALONE_MODE_ONLY             = "isStandaloneModeOnly";
  private static final String HTTP_PORT                           = "httpPort";
  private static final String IS_USE_EXTERNAL_MEDIA_PLAYERS_ENABLED = "isUseExternalMediaPlayersEnabled";
  private static final String UPNP_LOGGING_LEVEL                  = "upnpLoggingLevel";
  private static final String IS_CACHING_ENABLED                  = "isCachingEnabled";
  /**
   * The key text is "isHttpsEnabled" and it is read by isHttpsEnabled, so the manifest entry must
   * use that spelling.
   */
  private static final String IS_HTTP_ENABLED                     = "isHttpsEnabled";
  private static final String IS_JALREVIK_SSL_SOCKET_FACTORY        = "isJalrevikSSLSocketFactory";
  private static final String HTTP_REQUEST_METHOD                 = "httpRequestMethod";
  private static final String IS_EVENTING_ENABLED                 = "isEventingEnabled";
  private static final String CUSTOMER_BUILD                      = "customerBuild";
  private static final String MASTER_DISCOVERY_TIMEOUT_MILLIS     = "masterDiscoveryTimeoutMillis";
  private static final String IS_IGNORE_MASTER_VERSION_PLATFORM   = "isIgnoreMasterVersionPlatform";
  private static final String SELF_DESTRUCT_COUNTDOWN_MILLIS      = "selfDestructCountdownMillis";
  private static final String SUPPORT_EMAIL_TO                    = "supportEmailTo";
  /**
   * Customer name that getBuildCustomer returns when the manifest has no customerBuild entry.
   */
  private static final String DEFAULT_CUSTOMER                    = "qca";

  private ConfigUtils()
  {
    // non-instantiable
  }

  /**
   * The five build tiers recognised from the versionBuild meta-data value; getBuildVersion maps
   * each accepted string to one of them.
   */
  public enum BUILD_VERSION
  {
    DEV, STAGE, UAT, PERF, PROD
    ;
  }

  /**
   * Resolves the versionBuild meta-data value to a BUILD_VERSION. Unlike the other getters it has
   * no default and throws on every failure path.
   */
  public static BUILD_VERSION getBuildVersion( Context context )
  {
    BUILD_VERSION buildVersion;

    String versionBuildStr;
    try
    {
      ApplicationInfo applicationInfo =
        context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
      Bundle bundle = applicationInfo.metaData;
      if ( bundle == null )
      {
        throw new IllegalStateException( "Unable to get the bundle metadata from the application info" );
      }

      versionBuildStr = bundle.getString( VERSION_BUILD );
      if ( versionBuildStr == null )
      {
        throw new IllegalStateException( "No value defined for the meta data param: " + VERSION_BUILD );
      }
    }
    catch( Exception e )
    {
      // The null-bundle and missing-key checks throw inside the try, so they land here too. They
      // surface with this message, with the specific cause attached.
      throw new IllegalStateException( "An error occurred trying to determine the meta data param: " + VERSION_BUILD, e );
    }

    // Matched case-insensitively. Accepted values are dev, stage, uat, perf and prod; anything else
    // throws below.
    if ( versionBuildStr.equalsIgnoreCase( "dev" ) )
    {
      buildVersion = BUILD_VERSION.DEV;
    }
    else if ( versionBuildStr.equalsIgnoreCase( "stage" ) )
    {
      buildVersion = BUILD_VERSION.STAGE;
    }
    else if ( versionBuildStr.equalsIgnoreCase( "uat" ) )
    {
      buildVersion = BUILD_VERSION.UAT;
    }
    else if ( versionBuildStr.equalsIgnoreCase( "perf" ) )
    {
      buildVersion = BUILD_VERSION.PERF;
    }
    else if ( versionBuildStr.equalsIgnoreCase( "prod" ) )
    {
      buildVersion = BUILD_VERSION.PROD;
    }
    else
    {
      throw new IllegalStateException( "The defined version build value is not valid, raw versionBuildStr: " + versionBuildStr );
    }


    // Reached only after a successful match, so the log names one of the five constants.
    Log.i( "Jalrevik-Common", "ConfigUtils.getbuildVersion - buildVersion: " + buildVersion );
    return buildVersion;
  }

  /**
   * Returns the customerBuild string, or DEFAULT_CUSTOMER when the bundle or key is absent. If the
   * package lookup itself throws, the error is logged and null is returned instead.
   */
  public static String getBuildCustomer( Context context )
  {
    String buildCustomer = null;

    try
    {
      ApplicationInfo applicationInfo =
        context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
      Bundle bundle = applicationInfo.metaData;
      if ( bundle != null )
      {
        buildCustomer = bundle.getString( CUSTOMER_BUILD );
      }

      // Also covers a null bundle, since buildCustomer stays null in that case.
      if ( buildCustomer == null )
      {
        buildCustomer = DEFAULT_CUSTOMER;
      }
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "ConfigUtils.getBuildCustomer - an error occurred trying to determine the meta data param: " + CUSTOMER_BUILD, e );
    }

    Log.i( "Jalrevik-Common", "ConfigUtils.getBuildCustomer - customerBuild: " + buildCustomer );
    return buildCustomer;
  }



  /**
   * Returns the isStandaloneModeOnly boolean, or defaultValue when the bundle is missing, the key
   * is absent, or the lookup fails. A manifest value not stored as a boolean also yields
   * defaultValue, because Bundle.getBoolean returns the default on a type mismatch.
   */
  public static boolean isStandaloneOnlyMode( Context context, boolean defaultValue )
  {
    boolean isStandaloneModeOnly = defaultValue;

    try
    {
      ApplicationInfo applicationInfo =
        context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
      Bundle bundle = applicationInfo.metaData;
      if ( bundle != null )
      {
        // Passing defaultValue here as well as in the initialiser gives the same result whether
        // the bundle lacks the key or is missing altogether.
        isStandaloneModeOnly = bundle.getBoolean( IS_STANDALONE_MODE_ONLY, defaultValue );
      }
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "ConfigUtils.isStandaloneOnlyMode - an error occurred trying to determine the meta data param: " + IS_STANDALONE_MODE_ONLY, e );
    }

    Log.i( "Jalrevik-Common", "ConfigUtils.isStandaloneOnlyMode - " + IS_STANDALONE_MODE_ONLY + ": " + isStandaloneModeOnly );
    return isStandaloneModeOnly;
  }

  /**
   * Same pattern for the isIgnoreMasterVersionPlatform flag: the manifest value wins, otherwise
   * defaultValue is used, and failures are logged at error level rather than thrown.
   */
  public static boolean isIgnoreMasterVersionPlatform( Context context, boolean defaultValue )
  {
    boolean isIgnoreMasterVersionPlatform = defaultValue;
    try
    {
      ApplicationInfo applicationInfo =
        context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
      Bundle bundle = applicationInfo.metaData;
      if ( bundle != null )
      {
        isIgnoreMasterVersionPlatform = bundle.getBoolean( IS_IGNORE_MASTER_VERSION_PLATFORM, defaultValue );
      }
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "ConfigUtils.isIgnoreMasterVersionPlatform - an error occurred trying to determine the meta data param: " + IS_IGNORE_MASTER_VERSION_PLATFORM, e );
    }

    Log.i( "Jalrevik-Common", "ConfigUtils.isIgnoreMasterVersionPlatform - " + IS_IGNORE_MASTER_VERSION_PLATFORM + ": " + isIgnoreMasterVersionPlatform );
    return isIgnoreMasterVersionPlatform;
  }

  /**
   * Reads masterDiscoveryTimeoutMillis as an int, so an entry with value 5000 returns 5000, and an
   * absent or unreadable entry gives defaultValue. The number is passed through unchecked, so zero
   * or negative values reach the caller as written.
   */
  public static int getMasterDiscoveryTimeoutMillis( Context context, int defaultValue )
  {
    int millis = defaultValue;
    try
    {
      ApplicationInfo applicationInfo =
        context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
      Bundle bundle = applicationInfo.metaData;
      if ( bundle != null )
      {
        millis = bundle.getInt( MASTER_DISCOVERY_TIMEOUT_MILLIS, defaultValue );
      }
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "ConfigUtils.getMasterDiscoveryTimeoutMillis - an error occurred trying to determine the meta data param: " + MASTER_DISCOVERY_TIMEOUT_MILLIS, e );
    }

    Log.i( "Jalrevik-Common", "ConfigUtils.getMasterDiscoveryTimeoutMillis - " + MASTER_DISCOVERY_TIMEOUT_MILLIS + ": " + millis );
    return millis;
  }

  /**
   * Flag read with the same fallback rules as isStandaloneOnlyMode.
   */
  public static boolean isUseExternalMediaPlayersEnabled( Context context, boolean defaultValue )
  {
    boolean isUseExternalMediaPlayersEnabled = defaultValue;
    try
    {
      ApplicationInfo applicationInfo =
        context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
      Bundle bundle = applicationInfo.metaData;
      if ( bundle != null )
      {
        isUseExternalMediaPlayersEnabled = bundle.getBoolean( IS_USE_EXTERNAL_MEDIA_PLAYERS_ENABLED, defaultValue );
      }
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "ConfigUtils.isUseExternalMediaPlayersEnabled - an error occurred trying to determine the meta data param: " + IS_USE_EXTERNAL_MEDIA_PLAYERS_ENABLED, e );
    }

    Log.i( "Jalrevik-Common", "ConfigUtils.isUseExternalMediaPlayersEnabled - " + IS_USE_EXTERNAL_MEDIA_PLAYERS_ENABLED + ": " + isUseExternalMediaPlayersEnabled );
    return isUseExternalMediaPlayersEnabled;
  }

  /**
   * Int read of selfDestructCountdownMillis with defaultValue as the fallback; no range check is
   * applied.
   */
  public static int getSelfDestructCountdownMillis( Context context, int defaultValue )
  {
    int millis = defaultValue;
    try
    {
      ApplicationInfo applicationInfo =
        context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
      Bundle bundle = applicationInfo.metaData;
      if ( bundle != null )
      {
        millis = bundle.getInt( SELF_DESTRUCT_COUNTDOWN_MILLIS, defaultValue );
      }
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "ConfigUtils.getSelfDestructCountdownMillis - an error occurred trying to determine the meta data param: " + SELF_DESTRUCT_COUNTDOWN_MILLIS, e );
    }

    Log.i( "Jalrevik-Common", "ConfigUtils.getSelfDestructCountdownMillis - " + SELF_DESTRUCT_COUNTDOWN_MILLIS + ": " + millis );
    return millis;
  }

  /**
   * Returns the upnpLoggingLevel int as written in the manifest, or defaultValue; the number is
   * neither mapped nor validated here.
   */
  public static int getUPnPLoggingLevel( Context context, int defaultValue )
  {
    int upnpLoggingLevel = defaultValue;
    try
    {
      ApplicationInfo applicationInfo =
        context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
      Bundle bundle = applicationInfo.metaData;
      if ( bundle != null )
      {
        upnpLoggingLevel = bundle.getInt( UPNP_LOGGING_LEVEL, defaultValue );
      }
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "ConfigUtils.getUPnPLoggingLevel - an error occurred trying to determine the meta data param: " + UPNP_LOGGING_LEVEL, e );
    }

    Log.i( "Jalrevik-Common", "ConfigUtils.getUPnPLoggingLevel - upnpLoggingLevel: " + upnpLoggingLevel );
    return upnpLoggingLevel;
  }

  /**
   * Returns the httpPort int, or defaultValue. A value stored in the bundle as anything other than
   * an int also falls back to defaultValue, since Bundle.getInt returns the default on a type
   * mismatch.
   */
  public static int getHttpPort( Context context, int defaultValue )
  {
    int httpPort = defaultValue;
    try
    {
      ApplicationInfo applicationInfo =
        context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
      Bundle bundle = applicationInfo.metaData;
      if ( bundle != null )
      {
        httpPort = bundle.getInt( HTTP_PORT, defaultValue );
      }
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "ConfigUtils.getHttpPort - an error occurred trying to determine the meta data param: " + HTTP_PORT, e );
    }

    Log.i( "Jalrevik-Common", "ConfigUtils.getHttpPort - httpPort: " + httpPort );
    return httpPort;
  }

  /**
   * Caching flag with the same default-and-log handling as the other boolean getters.
   */
  public static boolean isCachingEnabled( Context context, boolean defaultValue )
  {
    boolean isCachingEnabled = defaultValue;
    try
    {
      ApplicationInfo applicationInfo =
        context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
      Bundle bundle = applicationInfo.metaData;
      if ( bundle != null )
      {
        isCachingEnabled = bundle.getBoolean( IS_CACHING_ENABLED, defaultValue );
      }
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "ConfigUtils.isCachingEnabled - an error occurred trying to determine the meta data param: " + IS_CACHING_ENABLED, e );
    }

    Log.i( "Jalrevik-Common", "ConfigUtils.isCachingEnabled - " + IS_CACHING_ENABLED + ": " + isCachingEnabled );
    return isCachingEnabled;
  }

  /**
   * Reads the entry named by IS_HTTP_ENABLED, whose key text is isHttpsEnabled, with the same
   * fallback rules; the log line prints that key text.
   */
  public static boolean isHttpsEnabled( Context context, boolean defaultValue )
  {
    boolean isEnabled = defaultValue;
    try
    {
      ApplicationInfo applicationInfo =
        context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
      Bundle bundle = applicationInfo.metaData;
      if ( bundle != null )
      {
        isEnabled = bundle.getBoolean( IS_HTTP_ENABLED, defaultValue );
      }
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "ConfigUtils.isHttpsEnabled - an error occurred trying to determine the meta data param: " + IS_HTTP_ENABLED, e );
    }

    Log.i( "Jalrevik-Common", "ConfigUtils.isHttpsEnabled - " + IS_HTTP_ENABLED + ": " + isEnabled );
    return isEnabled;
  }

  /**
   * Flag under isJalrevikSSLSocketFactory, returning defaultValue when the entry is absent or the
   * lookup fails.
   */
  public static boolean isJalrevikSSLSocketFactory( Context context, boolean defaultValue )
  {
    boolean isEnabled = defaultValue;
    try
    {
      ApplicationInfo applicationInfo =
        context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
      Bundle bundle = applicationInfo.metaData;
      if ( bundle != null )
      {
        isEnabled = bundle.getBoolean( IS_JALREVIK_SSL_SOCKET_FACTORY, defaultValue );
      }
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "ConfigUtils.isJalrevikSSLSocketFactory - an error occurred trying to determine the meta data param: " + IS_JALREVIK_SSL_SOCKET_FACTORY, e );
    }

    Log.i( "Jalrevik-Common", "ConfigUtils.isJalrevikSSLSocketFactory - " + IS_JALREVIK_SSL_SOCKET_FACTORY + ": " + isEnabled );
    return isEnabled;
  }

  /**
   * String getter that returns the manifest value as is, using defaultValue only when it is
   * absent. method starts as null, so if the package lookup throws, the caller receives null
   * rather than defaultValue.
   */
  public static String getHttpRequestMethod( Context context, String defaultValue )
  {
    String method = null;
    try
    {
      ApplicationInfo applicationInfo =
        context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
      Bundle bundle = applicationInfo.metaData;
      if ( bundle != null )
      {
        // getString has no default here: a missing key or a non-string value yields null, which
        // the check below turns into defaultValue.
        method = bundle.getString( HTTP_REQUEST_METHOD );
      }

      if ( method == null )
      {
        method = defaultValue;
      }
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "ConfigUtils.getHttpRequestMethod - an error occurred trying to determine the meta data param: " + HTTP_REQUEST_METHOD, e );
    }

    Log.i( "Jalrevik-Common", "ConfigUtils.getHttpRequestMethod - " + HTTP_REQUEST_METHOD + ": " + method );
    return method;
  }

  public static boolean isEventingEnabled( Context context, boolean defaultValue )
  {
    boolean isEnabled = defaultValue;
    try
    {
      ApplicationInfo applicationInfo =
        context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
      Bundle bundle = applicationInfo.metaData;
      if ( bundle != null )
      {
        isEnabled = bundle.getBoolean( IS_EVENTING_ENABLED, defaultValue );
      }
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "ConfigUtils.isEventingEnabled - an error occurred trying to determine the meta data param: " + IS_EVENTING_ENABLED, e );
    }

    Log.i( "Jalrevik-Common", "ConfigUtils.isEventingEnabled - " + IS_EVENTING_ENABLED + ": " + isEnabled );
    return isEnabled;
  }

  /**
   * Same string handling as getHttpRequestMethod, applied to supportEmailTo: the manifest value
   * first, then defaultValue when absent, and null if the lookup throws.
   */
  public static String getSupportEmailTo( Context context, String defaultValue )
  {
    String emailTo = null;
    try
    {
      ApplicationInfo applicationInfo =
        context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
      Bundle bundle = applicationInfo.metaData;
      if ( bundle != null )
      {
        emailTo = bundle.getString( SUPPORT_EMAIL_TO );
      }

      if ( emailTo == null )
      {
        emailTo = defaultValue;
      }
    }
    catch( Exception e )
    {
      Log.e( "Jalrevik-Common", "ConfigUtils.getSupportEmailTo - an error occurred trying to determine the meta data param: " + SUPPORT_EMAIL_TO, e );
    }

    Log.i( "Jalrevik-Common", "ConfigUtils.getSupportEmailTo - " + SUPPORT_EMAIL_TO + ": " + emailTo );
    return emailTo;
  }
}
