/*
 * Lazily builds one shared instance that reads the build version and HTTPS flag from configuration
 * once, then maps them to a REST API host and port. Both getters switch on the same build version
 * and choose the HTTPS or HTTP constant for it, and any version other than PROD, PERF or STAGE
 * falls through to the dev values. The dev constants hold the same host values as the stage ones.
 * Since the settings are cached in the single instance, a configuration change is not seen by
 * later calls.
 */
package com.jalrevik.android.app.common.core;

import android.content.Context;

import com.jalrevik.android.app.common.util.ConfigUtils;
import com.jalrevik.android.app.common.util.log.Log;

/**
 * Provides the standalone REST API host and port for the configured build version, depending on whether HTTPS is
 * enabled.
 * 
 *	This is a singleton which is instantiated lazily.
 */
public final class URLStore
{
	// Remote REST API (production)
	private static final String PROD_STANDALONE_REST_API_HTTPS_HOST		= "cloud.prod-service.example";
	/**
	 * HTTPS ports are 443 and HTTP ports 80 for every build version.
	 */
	private static final int	PROD_STANDALONE_REST_API_HTTPS_PORT		= 443;
	private static final String PROD_STANDALONE_REST_API_HTTP_HOST		= "cloud.prod-service.example";
	private static final int	PROD_STANDALONE_REST_API_HTTP_PORT		= 80;
	
	// Remote REST API (performance)
	private static final String PERF_STANDALONE_REST_API_HTTPS_HOST		= "cloud.perf-service.example";
	private static final int	PERF_STANDALONE_REST_API_HTTPS_PORT		= 443;
	private static final String PERF_STANDALONE_REST_API_HTTP_HOST		= "cloud.perf-service.example";
	private static final int	PERF_STANDALONE_REST_API_HTTP_PORT		= 80;
	
	// Remote REST API (stage)
	private static final String STAGE_STANDALONE_REST_API_HTTPS_HOST		= "cloud.stage-service.example";
	private static final int	STAGE_STANDALONE_REST_API_HTTPS_PORT		= 443;
	private static final String STAGE_STANDALONE_REST_API_HTTP_HOST		= "cloud.stage-service.example";
	private static final int	STAGE_STANDALONE_REST_API_HTTP_PORT		= 80;
	
	// Remote REST API (dev)
	private static final String DEV_STANDALONE_REST_API_HTTPS_HOST		= "cloud.stage-service.example";
	private static final int	DEV_STANDALONE_REST_API_HTTPS_PORT		= 443;
	private static final String DEV_STANDALONE_REST_API_HTTP_HOST		= "cloud.stage-service.example";
	private static final int	DEV_STANDALONE_REST_API_HTTP_PORT		= 80;
	
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance
	 * to other threads.
	 */
	private static volatile URLStore inst;
	
	/**
	 * Fixed at construction; the getters never re-read configuration.
	 */
	private ConfigUtils.BUILD_VERSION buildVersion;
	private boolean isHttpsEnabled;
	
	private URLStore(Context context)
	{
		this.buildVersion = ConfigUtils.getBuildVersion(context);
		this.isHttpsEnabled = ConfigUtils.isHttpsEnabled(context, true);
		Log.i("App-Common", "URLStore.constructor - buildVersion: " + buildVersion + ", isHttpsEnabled: " + this.isHttpsEnabled);
	}
	
	public String getStandaloneRestApiHost()
	{
		String retVal;
		
		// A null buildVersion would make this switch throw NullPointerException.
		switch (buildVersion)
		{
		 	case PROD:
		 		retVal = this.isHttpsEnabled?  PROD_STANDALONE_REST_API_HTTPS_HOST : PROD_STANDALONE_REST_API_HTTP_HOST; 
		 		break;
		 	case PERF:
		 		retVal = this.isHttpsEnabled?  PERF_STANDALONE_REST_API_HTTPS_HOST : PERF_STANDALONE_REST_API_HTTP_HOST; 
		 		break;
		 	case STAGE:
		 		retVal = this.isHttpsEnabled?  STAGE_STANDALONE_REST_API_HTTPS_HOST : STAGE_STANDALONE_REST_API_HTTP_HOST; 
		 		break;
		 	default:// any other build version uses the dev hosts
		 		retVal = this.isHttpsEnabled?  DEV_STANDALONE_REST_API_HTTPS_HOST : DEV_STANDALONE_REST_API_HTTP_HOST; 
		 		break;
		}
		
		return retVal;
	}
	
	public int getStandaloneRestApiPort() 
	{
		int retVal;
		
		switch (this.buildVersion)
		{
		 	case PROD:
		 		retVal = this.isHttpsEnabled?  PROD_STANDALONE_REST_API_HTTPS_PORT : PROD_STANDALONE_REST_API_HTTP_PORT; 
		 		break;
		 	case PERF:
		 		retVal = this.isHttpsEnabled?  PERF_STANDALONE_REST_API_HTTPS_PORT : PERF_STANDALONE_REST_API_HTTP_PORT; 
		 		break;
		 	case STAGE:
		 		retVal = this.isHttpsEnabled?  STAGE_STANDALONE_REST_API_HTTPS_PORT : STAGE_STANDALONE_REST_API_HTTP_PORT; 
		 		break;
		 	default:// any other build version uses the dev ports
		 		retVal = this.isHttpsEnabled?  DEV_STANDALONE_REST_API_HTTPS_PORT : DEV_STANDALONE_REST_API_HTTP_PORT; 
		 		break;
		}
		
		return retVal;
	}
		
	/**
	 * Only the first caller's context is used; later contexts are ignored because the instance is
	 * never rebuilt.
	 */
	public static URLStore getInstance(Context context)
	{
		if (inst == null)
		{
			synchronized (URLStore.class) 
			{
				// Checked again under the class lock so that two threads racing past the first
				// check create only one instance.
				if (inst == null)
					inst = new URLStore(context);
			}
		}
		return inst;
	}
	
}
