/*
 * Collects app-wide constants: string keys, default settings, log tags, size and time units, int
 * codes for activities, menu items and tabs, and two state enums. Interface fields are implicitly
 * public static final. Int or String fields set from constant expressions are inlined into the
 * classes that read them, so a changed value only reaches code that is recompiled.
 */
package com.jalrevik.android.app.common.conf;

public interface Constants {

	//general
	public static final String URL = "url";
	/**
	 * This key and the other string keys hold their own text as value. Renaming a constant leaves
	 * the key unchanged, but editing the string changes the key, so anything stored under the old
	 * text no longer matches.
	 */
	public static final String EMBEDDED_DEVICES_COUNT = "embeddedDevicesCount";

	public static final String FINISH_FLAG = "finishFlag";
	public static final String FINISH_POS = "finishPos";
	public static final String MESSAGE = "message";
	public static final String DIALOG_TYPE = "dialogType";
	public static final String POSITIVE_BUTTON_LABEL = "positiveButtonLabel";
	public static final String NEGATIVE_BUTTON_LABEL = "negativeButtonLabel";
	public static final String IS_CANCELABLE = "isCancelable";
	/**
	 * Same text as FRIENDLY_NAME below, so the two keys address the same entry wherever both are
	 * used.
	 */
	public static final String DEVICE_PROPERTY_FRIENDLY_NAME = "friendlyName";
	public static final String DEVICE_PROPERTY_MANUFACTURER = "manufacturer";
	public static final String CURRENT_CONN_ID = "currentConnID";
	/**
	 * A negative sentinel, kept apart from the zero-based and one-based int codes further down.
	 */
	final static public int NOT_DEFINED = -1;

	/**
	 * NOT_RUNNING, STARTING and STOPPING each have a RESTART_ counterpart, while RUNNING has none,
	 * and a check for one state does not match its counterpart. Nested enums in an interface are
	 * implicitly static.
	 */
	public static enum STATE {
		NOT_RUNNING, NOT_RUNNING_NO_CONNECTION,

		RESTART_NOT_RUNNING,

		STARTING,

		RESTART_STARTING,

		RUNNING,

		STOPPING,

		RESTART_STOPPING
	};

	public static final String NET_SERVICE_TAG = "Jalrevik-NetService";
	public static final String HTTP_SERVICE_TAG = "Jalrevik-HttpService";
	public static final String REMOTE_SERVICE_TAG = "Jalrevik-RemoteService";
	public static final String PLAYER_SERVICE_TAG = "Jalrevik-PlayerService";
	public static final String DB_TAG = "Jalrevik-DB";
	public static final String CACHE_TAG = "Jalrevik-MediaCache";
	public static final String IMAGE_CACHE_TAG = "Jalrevik-ImageCache";
	public static final String CDIR_TAG = "Jalrevik-ContentDir";
	public static final String CONN_MANAGER_TAG = "Jalrevik-ConnManager";
	public static final String STREAMING_TAG = "Jalrevik-Streaming";
	public static final String CLIENT_TAG = "Jalrevik-Client";
	public static final String COMMON_TAG = "Jalrevik-Common";
	public static final String LEGACY_ROOT_DIR = "jalrevik";

	public static final String ROOT_DIR = "jalrevik-qca";

	public static final String EXPORT_DIR = "export";

	public static final int DEFAULT_HTTP_PORT = 3470;
	public static final boolean DEFAULT_IS_HTTPS_ENABLED = true;
	public static final boolean DEFAULT_IS_EVENTING_ENABLED = true;
	public static final boolean DEFAULT_IS_STANDALONE_ONLY_MODE = false;
	public static final int DEFAULT_MASTER_DISCOVERY_TIMEOUT_MILLIS = 5000;
	public static final boolean DEFAULT_IS_USE_EXTERNAL_MEDIA_PLAYERS_ENABLED = true;
	public static final boolean DEFAULT_IS_CACHING_ENABLED = true;
	public static final String USER_AGENT = "Jalrevik Android/1.5";
	public static final boolean DEFAULT_IS_JALREVIK_SSL_SOCKET_FACTORY = true;
	/**
	 * 30 * 60 * 1000 = 1,800,000 milliseconds, which is 30 minutes.
	 */
	public static final int DEFAULT_SELF_DESTRUCT_COUNTDOWN = 30 * 60 * 1000;
	public static final String DEFAULT_HTTP_REQUEST_METHOD = "POST";
	public static final String UUID = "uuid";
	public static final String FRIENDLY_NAME = "friendlyName";
	public static final String DEVICE_TYPE = "deviceType";

	// time related constants
	public static final int SECOND_MILLIS = 1000;
	public static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
	public static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, well inside int range. Multiplying by more than about 24
	 * days (2,147,483,647 / 86,400,000 ≈ 24.8) overflows an int unless the value is widened to
	 * long first.
	 */
	public static final int DAY_MILLIS = 24 * HOUR_MILLIS;

	/**
	 * 65,536, 16,384 and 4,096 bytes, written as multiples of 1024.
	 */
	public static final int MAX_BUFFER_SIZE = 64 * 1024;
	public static final int STANDARD_BUFFER_SIZE = 16 * 1024;
	public static final int MIN_BUFFER_SIZE = 4 * 1024;

	public static final int DEFAULT_UPNP_LOGGING_LEVEL = 1;

	/**
	 * 15,000 and 60,000 milliseconds.
	 */
	public static final int DEFAULT_AUDIO_SEEK_MILLIS = 15 * SECOND_MILLIS;
	public static final int DEFAULT_VIDEO_SEEK_MILLIS = 60 * SECOND_MILLIS;

	// file size units
	public static final int KILOBYTE = 1024;
	public static final int MEGABYTE = KILOBYTE * KILOBYTE;
	/**
	 * 1024 * 1024 * 1024 = 1,073,741,824, still below Integer.MAX_VALUE. 2 * GIGABYTE as an int
	 * wraps to -2,147,483,648, so size arithmetic past one gigabyte needs long.
	 */
	public static final int GIGABYTE = KILOBYTE * MEGABYTE;

	// play item buffering
	public static final int MAX_BUFFERED_PLAY_ITEMS = 100;
	public static final int MARGIN_CURRENT_PLAY_ITEMS = 10;
	public static final int TRANCHE_PLAY_ITEMS = 50;

	// view browser constants
	public static final int BUFFERED_ROW_COUNT = 25;
	public static final int SECTION_ROW_COUNT = 100;

	// user viser logging
	public static final int MIN_TOAST_LEVEL = 2;

	/**
	 * Fixed literal identifiers, so any comparison against them depends on the exact characters,
	 * underscores included.
	 */
	public static final String FAKE_DEVICE_UUID = "____jalrevik_fake_device_uuid_____";
	public static final String ANDROID_ID = "android";

	public static final String ANDROID_SHARE_TO_MEDIA_SOURCE_UUID = "jalrevik_android_share_to_src_uuid";
	public static final String ANDROID_MEDIA_PLAYER_UUID = "jalrevik_android_media_player_uuid";

	/**
	 * Four states in declaration order. ordinal() and compareTo follow that order, so reordering
	 * the values changes both.
	 */
	public static enum JALREVIK_MEDIA_PLAYER_STATE {
		NOT_READY, INITIALISING, READY, FINISHING
	};

	public static final String JALREVIK_DEVICE = "jalrevikDevice";
	public static final String MEDIA_SOURCE_DEVICE = "mediaSourceDevice";
	public static final String MEDIA_PLAYER_DEVICE = "mediaPlayerDevice";

	public static final String CURRENT_SOURCE_PLAYER_PAIR = "currentSourcePlayerPair";

	public static final String HIERARCHY_ID_LIST = "hierarchyIdList";
	public static final String START_POS = "startPos";
	public static final String REQ_START_POS = "reqStartPos";
	public static final String REQ_FINISH_POS = "reqFinishPos";
	public static final String SCROLL_POSITION_MAP = "scrollPositionMap";
	public static final String DIALOG_ID = "dialogId";
	public static final String TITLE = "title";
	public static final String LIST_DATA = "listData";
	public static final String TOTAL_COUNT = "totalCount";
	public static final String BROWSE_SNAPSHOT = "browseSnapshot";
	public static final String MEDIA_PLAYER_STATE = "mediaPlayerState";
	public static final String MEDIA_SOURCE_STATE = "mediaSourceState";

	public static final String RESET_APP_FLAG = "resetAppFlag";
	public static final String EXIT_APP_FLAG = "exitAppFlag";
	public static final String IS_NOTIFY_USER_ON_EXIT = "isNotifyUserOnExit";
	public static final String IS_COMPLETE_EXIT = "isCompleteExit";
	public static final String IS_RUN_IN_PANEL = "isRunInPanel";
	public static final String IS_INDIRECT_MEDIA_PLAYER = "isIndirectMediaPlayer";
	public static final String SHARE_NODE = "shareNode";
	public static final String META_INFO = "metaInfo";
	public static final String PLAY_ITEM = "playItem";
	public static final String IS_NEW_PLAY_ITEM = "isNewPlayItem";
	public static final String IS_SHARING = "isSharing";

	// channel api
	public static final String CHANNEL_METADATA = "channelMetadata";
	public static final String CHANNEL_CALLBACK_URL = "channelCallbackURL";
	public static final String CHANNEL_CONFIGURATION_URL = "channelConfigurationURL";
	public static final String BUTTON_TEXT = "buttonText";

	// activity
	public static final int TERMS_AND_CONDITIONS_ACTIVITY = 1;
	public static final int SPLASH_SCREEN_ACTIVITY = 2;
	public static final int SETTINGS_ACTIVITY = 3;
	public static final int WIFI_SETTINGS_ACTIVITY = 4;
	public static final int CONNECTIONS_ACTIVITY = 5;
	public static final int SELECTOR_TABS_ACTIVITY = 6;
	public static final int MEDIA_BROWSER_ACTIVITY = 7;
	public static final int CHANNEL_CONFIG_ACTIVITY = 8;

	// menu items
	public static final int BROWSE_CONTEXT_MENU_ITEM = 101;
	public static final int PLAY_CONTEXT_MENU_ITEM = 102;
	public static final int SELECT_CONTEXT_MENU_ITEM = 103;
	public static final int UNSHIFT_CONTEXT_MENU_ITEM = 104;

	// tabs
	public static final int LOCAL_DEVICE = 1;
	public static final int REMOTE_DEVICE = 2;

	public static final int MEDIA_SOURCE = 1;
	public static final int MEDIA_PLAYER = 2;

	/**
	 * Both local tab constants equal 0, so the value 0 alone cannot tell the player tab from the
	 * source tab.
	 */
	public static final int LOCAL_MEDIA_PLAYER_TAB = 0;
	public static final int LOCAL_MEDIA_SOURCE_TAB = 0;
	public static final int REMOTE_MEDIA_SOURCE_TAB = 1;
	public static final int CHANNEL_MEDIA_SOURCE_TAB = 2;
	public static final String CURRENT_TAB = "currentTab";

	public static final String IS_HANDLING_UNREGISTERED_JALREVIK_DEVICE = "isHandlingUnregisteredJalrevikDevice";
	public static final String HAS_CHANGED = "hasChanged";

	public static final String SELECTOR_STATE = "selectorState";
	public static final String SELECTOR_POST_SHIFT_STATE = "selectorPostShiftState";
	public static final String SELECTOR_TYPE = "selectorType";
	public static final String IS_LAST_ACTION_BROWSE = "isLastActionBrowse";

	// bundles
	public static final String COMMON_STATE_STORE = "commonStateStore";
	public static final String IS_INTENT_NEW_PLAY = "isIntentNewPlay";

	public static final String MEDIA_SOURCE_DOMAIN = "mediaSourceDomain";
	public static final String MEDIA_PLAYER_DOMAIN = "mediaPlayerDomain";
	public static final String MEDIA_PLAYER_USERNAME = "mediaPlayerUsername";
	
	// seeking
	public static final String IS_SEEKABLE = "isSeekable";
	/**
	 * A key separate from IS_SEEKABLE, so the two flags are stored and read independently.
	 */
	public static final String IS_SEEKABLE_VIA_SCRUBBER = "isSeekableViaScrubber";
}
