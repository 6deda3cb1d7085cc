/*
 * Holds application-wide constants: the log tag used by the other classes, an expiry timestamp, a
 * feature switch, string names and small integer codes that several classes must agree on. Every
 * field is an implicitly static final compile-time constant, so the compiler copies its value into
 * each class that uses it, and changing a value means recompiling those classes too. The string
 * values are only names, with no behaviour of their own, so renaming one silently breaks any code
 * that still looks up the old text.
 */
package com.jalrevik.android.app.conf;

public interface Constants {
    /**
     * Shared log tag, used in every Log call in CoreManager and I18N.
     */
    public static final String TAG = "Jalrevik-App"; 
    
    // Expiry date is specified as milliseconds since "the epoch"
	@SuppressWarnings("PointlessArithmeticExpression")
	public static final long APP_EXPIRE_DATE_MILLIS = 0L * 1000L;

    /**
     * The string constants from here on are key names; two constants with the same text would
     * refer to the same entry wherever they are used as keys, so each text must stay unique.
     */
    public static final String ACTIVITY_SELECTOR_TYPE = "activitySelectorType";
    public static final String ANDROID_MEDIA_PLAYER_UUID = "android_media_player_uuid";
    
	/**
	 * Being a constant boolean, any branch on this flag is fixed when the using class is compiled.
	 */
	public static final boolean SUPPORTS_CUSTOM_CHANNELS = true;
 
    public static final String HOME_ACTIVITY_SOURCE_STATE = "homeActivitySourceState";
    public static final String HOME_ACTIVITY_TARGET_STATE = "homeActivityTargetState";
    
    public static final String ASYNC_TASK_DIALOG_MESSAGE = "asyncTaskDialogMessage";
    public static final String IS_ASYNC_TASK_DIALOG_SHOWING = "isAsyncTaskDialogShowing";

    /**
     * Request codes 1 to 11 for activities; each must stay distinct so one code can never be
     * mistaken for another.
     */
    public static final int ACTIVITY_PREFERENCES = 1;
    public static final int ACTIVITY_CONNECTIONS = 2;
    public static final int ACTIVITY_WIFI_SETTINGS = 3;
    public static final int ACTIVITY_SELECT_SOURCE = 4;
    public static final int ACTIVITY_SELECT_TARGET = 5;
    public static final int ACTIVITY_MEDIA_BROWSER = 6;
    public static final int ACTIVITY_MEDIA_PLAYER = 7;
    public static final int ACTIVITY_PLAY_INDIRECT_DEVICE = 8;
    public static final int ACTIVITY_CHANNEL_CONFIGURATION = 9;
    public static final int ACTIVITY_ABOUT = 10;
    public static final int ACTIVITY_SHARE_MEDIA = 11;
    
    public static final String CHANNEL_CONFIG_URL = "channelConfigURL";
    public static final String CHANNEL_UI_URL = "channelURL"; 
    public static final String IS_INDIRECT_DEVICE = "isIndirectDevice";
    
    public static final String LIST_DATA = "listData";
    public static final String CHILD_LIST_DATA = "childListData";
    public static final String GROUP_LIST_DATA = "groupListData";
    public static final String UPNP_OBJECTS_LIST = "upnpObjectsList";
    public static final String SELECTED_UPNP_OBJECT_INDEX = "selectedUPnPObjectIndex";
    public static final String SCROLL_POSITION_MAP = "scrollPositionMap";
    public static final String HIERARCHY_ID_STACK = "browseHierarchyIdStack";
    
    public static final String SOURCE_DEVICE = "sourceDevice";
    public static final String SOURCE_DOMAIN = "sourceDomain";
    public static final String TARGET_DEVICE = "targetDevice";
    public static final String TARGET_DOMAIN = "targetDomain";
    public static final String TARGET_USER = "targetUser";
    
    public static final String POST_SHIFT_STATE = "postShiftState";
    
    public static final String IS_PANELS_SHOWING = "isPanelsShowing"; 
    
    public static final String IS_PLAYING = "isPlaying";
    public static final String IS_NEW_PLAY = "isNewPlay";
    public static final String CURRENT_CONN_ID = "currentConnID";
    public static final String EXIT_APP_FLAG = "exitAppFlag";
    public static final String RESET_APP_FLAG = "resetAppFlag";
    
    /**
     * Three shift directions, numbered 1 to 3; there is no local-to-local case.
     */
    public static final int SHIFT_REMOTE_SOURCE_TO_REMOTE_TARGET = 1;
    public static final int SHIFT_REMOTE_SOURCE_TO_LOCAL_TARGET = 2;
    public static final int SHIFT_LOCAL_SOURCE_TO_REMOTE_TARGET = 3;
    
    /**
     * Source and target selection codes deliberately reuse 1 and 2, so a value only has meaning
     * together with the key it was stored under, SELECTED_SOURCE_TYPE or SELECTED_TARGET_TYPE.
     */
    public static final int SELECTED_LOCAL_SOURCE = 1;
    public static final int SELECTED_REMOTE_SOURCE = 2;
    /**
     * SELECTED_LOCAL_TARGET equals SELECTED_LOCAL_SOURCE and SELECTED_REMOTE_TARGET equals
     * SELECTED_REMOTE_SOURCE, so comparing a source value against a target constant would still
     * match.
     */
    public static final int SELECTED_LOCAL_TARGET = 1;
    public static final int SELECTED_REMOTE_TARGET = 2;
    
    public static final String SELECTED_SOURCE_TYPE = "selectedSourceType";
    public static final String SELECTED_TARGET_TYPE = "selectedTargetType"; 
    
    public static final String ELSEWHERE_TAB = "elsewhereTab";
    public static final String CHANNELS_TAB = "channelsTab";
    public static final String HERE_TAB = "hereTab";
	
	public static final String IS_NOTIFICATION_SET = "isNotificationSet";

	public static final String FAKE_DEVICE_UUID = "devuser_fake_device_uuid"; 
    
	/**
	 * Menu item ids 1 to 8 are not declared in numeric order; each id appears once, so a new item
	 * needs an unused number.
	 */
	public static final int REFRESH_MENU_ITEM = 2;
    public static final int HOME_MENU_ITEM = 1;
    public static final int HISTORY_MENU_ITEM = 5;
    public static final int CONNECTIONS_MENU_ITEM = 6;
    public static final int SETTINGS_MENU_ITEM = 3;
    public static final int SEARCH_MENU_ITEM = 4;
    public static final int ABOUT_MENU_ITEM = 7;
    public static final int EXIT_MENU_ITEM = 8;
    public static final int BROWSE_CONTEXT_MENU_ITEM = 101;
    /**
     * Context menu ids are chained from 101: PLAY is 102, SELECT 103 and UNSHIFT 104, so inserting
     * an item in the chain shifts every later id.
     */
    public static final int PLAY_CONTEXT_MENU_ITEM = BROWSE_CONTEXT_MENU_ITEM + 1;
    public static final int SELECT_CONTEXT_MENU_ITEM = PLAY_CONTEXT_MENU_ITEM + 1;
    public static final int UNSHIFT_CONTEXT_MENU_ITEM = SELECT_CONTEXT_MENU_ITEM + 1;
    
    
    // Media post-processing attr
    
    public static final String SHARE_MEDIA_URI = "shareMediaURI";
    /**
     * Key names for the shared media's URI, MIME type, title, album and artist.
     */
    public static final String SHARE_MEDIA_MIME_TYPE = "shareMediaMimeType";
    public static final String SHARE_MEDIA_TITLE = "shareMediaTitle";
    public static final String SHARE_MEDIA_ALBUM = "shareMediaAlbum";
    public static final String SHARE_MEDIA_ARTIST = "shareMediaArtist";

}
