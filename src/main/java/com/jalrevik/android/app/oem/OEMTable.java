/*
 * Builds a platform id by ORing base id 1 with the variant bit of the first table name that
 * prefixes Build.MANUFACTURER.
 */
package com.jalrevik.android.app.oem;

import android.os.Build;

public class OEMTable
{
	public static final long ANDROID_PLATFORM_ID = 1;
	
	public static final long DESKTOP_PLATFORM_ID = 2;

	// Variant bits, indexed in step with OEM_NAME_TABLE
	public static final long[] OEM_VARIANT_TABLE = { 0, 65536, 131072, 0 };
    public static final String[] OEM_NAME_TABLE = { "NULL", "CNB", "HTC", "Samsung" };
	private static final long BASE_PLATFORM_ID = 1;
	
	public static final long getPlatformId()
	{
		String oemName = Build.MANUFACTURER;
		long oemVariant = 0;
		for (int i = 0; i < OEM_NAME_TABLE.length; i++)
		{
			String oem = OEM_NAME_TABLE[i];
			if ( oemName.startsWith( oem ) )
			{
				oemVariant = OEM_VARIANT_TABLE[i];
				break;
			}
		}
		// Example: manufacturer "HTC" matches index 2, giving 1 | 131072 = 131073. With no match,
		// or a Samsung match whose bit is 0, the id stays 1.
		return BASE_PLATFORM_ID | oemVariant;
	}
}
