package com.jalrevik.android.app;

public final class Version {
	
	public static final String INSTALL_PREF_KEY = "com.jalrevik.installtype";
	
	public static enum AppVersion { PROD, STAGE };
	public static enum InstallMethod { UNSET, DOWNLOAD, PREINSTALL };
	
	// The initial install method defaults to DOWNLOAD
	static final InstallMethod INITIAL_INSTALL_METHOD = InstallMethod.DOWNLOAD;
	
	// Do not access this variable directly, instead access the static getters and setters within this class
	static InstallMethod installMethod = null;
	
	/**
	 * @return The current application version.
	 */
	public static AppVersion getVersion() {
		// Always PROD.
		return AppVersion.PROD;
	}
	
	public static void setInstallMethod(InstallMethod mInstallMethod) {
		// Passing null reverts getInstallMethod to the DOWNLOAD default.
		installMethod = mInstallMethod;
	}
	
	public static InstallMethod getInstallMethod() {
		// Null means never set, and DOWNLOAD is returned until setInstallMethod is called.
		return installMethod == null ? INITIAL_INSTALL_METHOD : installMethod;
	}

}
