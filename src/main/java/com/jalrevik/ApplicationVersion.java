/*
 * Defines three deployment environments, each holding nine fixed endpoint addresses that are
 * passed by position to the private constructor and read back through plain getters.
 * getApplicationVersionByName turns a name into one of the constants, so callers can pick an
 * environment from text. A null or unmatched name falls back to STAGE, so that lookup never
 * returns null.
 */
package com.jalrevik;

public enum ApplicationVersion {

	PROD(
			"http://www.mediahub.example",
			"http://client.mediahub.example/silo/desktopversion",
			"http://www.mediahub.example/desktopupdate",
			"https://client.mediahub.example",
			"https://m.mediahub.example/eventserver",
			"https://m.mediahub.example/boosterConfig",
			"http://naming.mediahub.example:80",
			"https://m.mediahub.example",
			"https://cloud.mediahub.example"),

	STAGE(
			"http://stage.mediahub.example",
			"http://stage.mediahub.example/silo/desktopversion",
			"http://uat.mediahub.example/desktopupdate",
			"https://stage.mediahub.example",
			"https://stage.m.mediahub.example/eventserver",
			"https://stage.m.mediahub.example/boosterConfig",
			"http://stage.naming.mediahub.example:80",
			"https://stage.m.mediahub.example",
			"https://cloud.stage.mediahub.example"),

	PERF(
			"http://perf-web.mediahub.example",
			"http://perf.mediahub.example/silo/desktopversion",
			"http://perf-web.mediahub.example/desktopupdate",
			"https://perf.mediahub.example",
			"https://perf.m.mediahub.example/eventserver",
			"https://perf.m.mediahub.example/boosterConfig",
			"http://perf-naming.mediahub.example:80",
			"https://perf.m.mediahub.example",
			"https://cloud.perf.mediahub.example");

	private String websiteURL;

	private String updateURL;

	private String downloadURL;

	private String serverBaseURL;

	private String eventserverURL;

	private String boosterconfigURL;

	private String namingURL;

	private String osgiServerAddress;

	private String cloudClientAddress;

	/**
	 * The arguments must come in the same order as the values in each constant's list. All nine
	 * are Strings, so swapping two still compiles and just gives a getter the wrong address.
	 */
	private ApplicationVersion(String websiteURL, String updateURL, String downloadURL, String serverBaseURL, String eventserverURL,
			String boosterconfigURL, String namingURL, String osgiServerAddress, String cloudClientAddress) {
		this.websiteURL = websiteURL;
		this.updateURL = updateURL;
		this.downloadURL = downloadURL;
		this.serverBaseURL = serverBaseURL;
		this.eventserverURL = eventserverURL;
		this.boosterconfigURL = boosterconfigURL;
		this.namingURL = namingURL;
		this.osgiServerAddress = osgiServerAddress;
		this.cloudClientAddress = cloudClientAddress;
	}

	public String getWebsiteURL() {
		return websiteURL;
	}

	public String getUpdateURL() {
		return updateURL;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public String getServerBaseURL() {
		return serverBaseURL;
	}

	public String getEventserverURL() {
		return eventserverURL;
	}

	public String getBoosterconfigURL() {
		return boosterconfigURL;
	}

	public String getNamingURL() {
		return namingURL;
	}
	
	public String getOsgiServerAddress() {
		return osgiServerAddress;
	}
	
	public String getCloudClientAddress() {
		return cloudClientAddress;
	}

	/**
	 * Compares against the constant names only, not against any address, and ignores case: "perf",
	 * "Perf" and "PERF" all return PERF.
	 */
	public static ApplicationVersion getApplicationVersionByName(String name) {
		ApplicationVersion appVersion = null;
		// A null name skips the loop, so appVersion stays null and the fallback below applies.
		if (name != null) {
			for (ApplicationVersion version : ApplicationVersion.values()) {
				if (version.name().equalsIgnoreCase(name)) {
					appVersion = version;
					break;
				}
			}
		}
		// Any name that matched nothing, such as "prod1", lands here and gets STAGE, not PROD.
		if (appVersion == null) {
			appVersion = STAGE;
		}
		return appVersion;
	}

}
