/*
 * Implements the media API by handing each request to a handler from HandlerFactory, passing this
 * object as the MediaServiceUtil through which handlers reach the control API, device tracker,
 * log, event handler and UPnP helper. Apart from the two convenience overloads and the static
 * error builder, every public operation is a one-line delegation, so request checks and device
 * work live in the handlers. The collaborators are injected through the bind and set methods.
 * UPnPUtil is built lazily on first request from whatever tracker, event handler and log are set
 * at that moment, so those should be injected before any handler needs the local UPnP path.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.services.DeviceTracker;
import com.jalrevik.control.api.common.services.MediaService;
import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.DeviceCapabilities;
import com.jalrevik.control.api.common.type.DeviceResponse;
import com.jalrevik.control.api.common.type.Error;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.NodeResponse;
import com.jalrevik.control.api.common.type.PlayingResponse;
import com.jalrevik.control.api.common.type.PositionInfo;
import com.jalrevik.control.api.common.type.SearchCapabilities;
import com.jalrevik.control.api.common.type.SortCapabilities;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.type.VolumeInfo;
import com.jalrevik.control.api.media.service.BrowseHandler;
import com.jalrevik.control.api.media.service.DeviceCapabilitiesHandler;
import com.jalrevik.control.api.media.service.DeviceHandler;
import com.jalrevik.control.api.media.service.DeviceListenerHandler;
import com.jalrevik.control.api.media.service.ForwardHandler;
import com.jalrevik.control.api.media.service.HandlerFactory;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.MuteHandler;
import com.jalrevik.control.api.media.service.NextHandler;
import com.jalrevik.control.api.media.service.PauseHandler;
import com.jalrevik.control.api.media.service.PlayHandler;
import com.jalrevik.control.api.media.service.PlayerSubscriptionHandler;
import com.jalrevik.control.api.media.service.PlayingHandler;
import com.jalrevik.control.api.media.service.PositionHandler;
import com.jalrevik.control.api.media.service.PreviousHandler;
import com.jalrevik.control.api.media.service.ResumeHandler;
import com.jalrevik.control.api.media.service.RewindHandler;
import com.jalrevik.control.api.media.service.SearchCapabilitiesHandler;
import com.jalrevik.control.api.media.service.SearchHandler;
import com.jalrevik.control.api.media.service.SortCapabilitiesHandler;
import com.jalrevik.control.api.media.service.StopHandler;
import com.jalrevik.control.api.media.service.VolumeHandler;
import com.jalrevik.control.api.media.service.VolumeInfoHandler;
import com.jalrevik.control.api.media.service.impl.upnp.UPnPUtil;
import com.jalrevik.control.api.v1.ControlAPIv1;
import com.jalrevik.upnp.UPnPClientEventHandler;

import java.util.ArrayList;
import java.util.List;

import org.osgi.service.log.LogService;

/**
 * Serves two roles: MediaService is the public entry point, and MediaServiceUtil is the narrower
 * view handed to each handler so handlers can call back into shared resources and other
 * operations.
 */
public class MediaServiceImpl implements MediaService, MediaServiceUtil{
	private ControlAPIv1 controlAPI;
	private DeviceTracker deviceTracker;
	private LogService log;
	private UPnPClientEventHandler upnpClientEventHandler;
	/**
	 * Volatile because getUpnpUtil reads it without a lock; this lets a thread that sees a
	 * non-null value also see the fully constructed UPnPUtil published inside createUpnpUtil.
	 */
	private volatile UPnPUtil upnpUtil;

	@Override
	public DeviceResponse getDevices(String userKey, String password) {
		// Passes a null device type straight through; how null is treated is decided by
		// DeviceHandler.getDevicesByType, not here.
		return this.getDevicesByType(userKey, password, null);
	}

	@Override
	public DeviceResponse getDevicesByType(String userKey, String password, String deviceType) {
		// A handler is fetched from HandlerFactory on every call with this as its resource source;
		// the cast is needed because the factory is looked up by class rather than returning a
		// typed handler.
		return ((DeviceHandler) HandlerFactory.getInstance(DeviceHandler.class, this))
				.getDevicesByType(userKey, password, deviceType);
	}

	@Override
	public NodeResponse browse(String userKey,
							   String password,
							   String mediaServerUUID,
							   String containerId) {
		// Fills in browse defaults: filter "*", starting index 0, requested count 30 and empty
		// sort criteria, so a plain call asks for the first 30 entries of the container.
		return this.browse(userKey, password, mediaServerUUID, containerId, "*", new Long(0), new Long(30), "");
	}

	@Override
	public NodeResponse browse(String userKey,
							   String password,
							   String mediaServerUUID,
							   String containerId,
							   String filter,
							   Long startingIndex,
							   Long requestedCount,
							   String sortCriteria) {
		// All eight arguments, including possibly null Long values from external callers, go to
		// BrowseHandler unchanged; any range or null checks belong to the handler.
		return ((BrowseHandler)HandlerFactory.getInstance(BrowseHandler.class,this))
				.browse(userKey,
						password,
						mediaServerUUID,
						containerId,
						filter,
						startingIndex,
						requestedCount,
						sortCriteria);
	}

	@Override
	public NodeResponse search(String userKey,
							   String password,
							   String mediaServerUUID,
							   String containerId,
							   String searchCriteria,
							   String filter,
							   Long startingIndex,
							   Long requestedCount,
							   String sortCriteria) {
		// Unlike browse, search has no defaulting overload here, so callers must supply every
		// paging and filter argument themselves.
		return ((SearchHandler)HandlerFactory.getInstance(SearchHandler.class,this))
				.search(userKey,
						password,
						mediaServerUUID,
						containerId,
						searchCriteria,
						filter,
						startingIndex,
						requestedCount,
						sortCriteria);
	}

	@Override
	public APIResponse play(String userKey, String password, String playerUUID, String resourceURI, String metadata) {
		return ((PlayHandler)HandlerFactory.getInstance(PlayHandler.class,this)).play(userKey, password, playerUUID, resourceURI, metadata);
	}

	@Override
	public APIResponse stop(String userKey, String password, String playerUUID) {
		return ((StopHandler)HandlerFactory.getInstance(StopHandler.class,this)).stop(userKey, password, playerUUID);
	}

	@Override
	public APIResponse next(String userKey, String password, String playerUUID) {
		return ((NextHandler)HandlerFactory.getInstance(NextHandler.class,this)).next(userKey, password, playerUUID);
	}

	@Override
	public APIResponse previous(String userKey, String password, String playerUUID) {
		return ((PreviousHandler)HandlerFactory.getInstance(PreviousHandler.class,this)).previous(userKey, password, playerUUID);
	}

	@Override
	public APIResponse pause(String userKey, String password, String playerUUID) {
		return ((PauseHandler)HandlerFactory.getInstance(PauseHandler.class,this)).pause(userKey, password, playerUUID);
	}

	@Override
	public APIResponse addDeviceListener(String userKey,
										 String password,
										 String callbackURL) {
		// Adding and removing device listeners share DeviceListenerHandler, so any registry of
		// callback URLs lives in that one handler type.
		return ((DeviceListenerHandler)HandlerFactory.getInstance(DeviceListenerHandler.class,this))
				.addDeviceListener(userKey,
						password,
						callbackURL);
	}

	@Override
	public APIResponse removeDeviceListener(String userKey,
						String password,
						String callbackURL) {
		return ((DeviceListenerHandler)HandlerFactory.getInstance(DeviceListenerHandler.class,this))
				.removeDeviceListener(userKey,
						password,
						callbackURL);
	}

	@Override
	public PositionInfo getPositionInfo(String userKey, String password, String playerUUID) {
		return ((PositionHandler)HandlerFactory.getInstance(PositionHandler.class,this)).getPositionInfo(userKey, password, playerUUID);
	}

	@Override
	public APIResponse forward(String userKey, String password, String playerUUID, Long numberOfSecondsToForward) {
		return ((ForwardHandler)HandlerFactory.getInstance(ForwardHandler.class,this)).forward(userKey, password, playerUUID, numberOfSecondsToForward);
	}

	@Override
	public APIResponse rewind(String userKey, String password, String playerUUID, Long numberOfSecondsToRewind) {
		return ((RewindHandler)HandlerFactory.getInstance(RewindHandler.class,this)).rewind(userKey, password, playerUUID, numberOfSecondsToRewind);
	}

	@Override
	public PlayingResponse isPlaying(String userKey, String password, String playerUUID) {
		return ((PlayingHandler)HandlerFactory.getInstance(PlayingHandler.class,this)).isPlaying(userKey, password, playerUUID);
	}

	@Override
	public VolumeInfo getVolumeInfo(String userKey, String password, String playerUUID) {
		return ((VolumeInfoHandler)HandlerFactory.getInstance(VolumeInfoHandler.class,this)).getVolumeInfo(userKey, password, playerUUID);
	}

	@Override
	public APIResponse setVolume(String userKey, String password, String playerUUID, Integer newVolume) {
		return ((VolumeHandler)HandlerFactory.getInstance(VolumeHandler.class,this)).setVolume(userKey, password, playerUUID, newVolume);
	}

	@Override
	public APIResponse setMute(String userKey, String password, String playerUUID, Boolean isMute) {
		return ((MuteHandler)HandlerFactory.getInstance(MuteHandler.class,this)).setMute(userKey, password, playerUUID, isMute);
	}

	@Override
	public SearchCapabilities getSearchCapabilities(String userKey, String password, String mediaServerUUID) {
		return ((SearchCapabilitiesHandler)HandlerFactory.getInstance(SearchCapabilitiesHandler.class,this))
				.getSearchCapabilities(userKey, password, mediaServerUUID);
	}

	@Override
	public SortCapabilities getSortCapabilities(String userKey, String password, String mediaServerUUID) {
		return ((SortCapabilitiesHandler)HandlerFactory.getInstance(SortCapabilitiesHandler.class,this))
				.getSortCapabilities(userKey, password, mediaServerUUID);
	}

	@Override
	public APIResponse resume(String userKey, String password, String playerUUID) {
		return ((ResumeHandler)HandlerFactory.getInstance(ResumeHandler.class,this)).resume(userKey, password, playerUUID);
	}

	@Override
	public DeviceCapabilities getDeviceCapabilities(String userKey, String password, String deviceUUID) {
		return ((DeviceCapabilitiesHandler)HandlerFactory.getInstance(DeviceCapabilitiesHandler.class,this)).getDeviceCapabilities(userKey, password, deviceUUID);
	}

	@Override
	public APIResponse subscribeToPlayerEvents(String userKey,
											   String password,
											   String playerUUID,
											   String[] serviceIds,
											   String callbackUrl) {
		// Subscribe and unsubscribe both go through PlayerSubscriptionHandler with the same
		// argument shape: player UUID, list of service ids and callback URL.
		return ((PlayerSubscriptionHandler) HandlerFactory.getInstance(PlayerSubscriptionHandler.class, this))
				.subscribeToPlayerEvents(userKey, password, playerUUID, serviceIds, callbackUrl);
	}

	@Override
	public APIResponse unsubscribeToPlayerEvents(String userKey,
												 String password,
												 String playerUUID,
												 String[] serviceIds,
												 String callbackUrl) {
		return ((PlayerSubscriptionHandler) HandlerFactory.getInstance(PlayerSubscriptionHandler.class, this))
				.unsubscribeToPlayerEvents(userKey, password, playerUUID, serviceIds, callbackUrl);
	}

	/**
	 * Builds a fresh APIResponse carrying exactly one METHOD_NOT_IMPLEMENTED error whose detail
	 * text is the given method name; being static, it needs no injected collaborators.
	 */
	public static APIResponse getMethodNotImplementedResponse(String methodName){

		APIResponse resp = TypeFactory.getInstance(APIResponse.class);
		Error error = new Error(ErrorCode.METHOD_NOT_IMPLEMENTED.getErrorCode(),
								ErrorCode.METHOD_NOT_IMPLEMENTED.getErrorDescription(),
								methodName);
		List<Error> errors = new ArrayList<Error>();
		errors.add(error);
		// setErrors installs the one-element list, replacing whatever error list the new response
		// started with.
		resp.setErrors(errors);
		return resp;
	}


	protected void bindLog(LogService log) {
		this.log = log;
	}

	/**
	 * The argument is ignored and the field is simply cleared, so getLog returns null from then on
	 * until bindLog is called again.
	 */
	protected void unbindLog(LogService log) {
		this.log = null;
	}

	protected void setControlAPI(ControlAPIv1 controlAPI){
		this.controlAPI = controlAPI;
	}

	/**
	 * There is no matching unset method, so the tracker stays set until replaced.
	 */
	protected void setDeviceTracker(DeviceTracker tracker){
		this.deviceTracker = tracker;
	}

	@Override
	public DeviceTracker getDeviceTracker() {
		return deviceTracker;
	}

	@Override
	public ControlAPIv1 getControlAPI() {
		return controlAPI;
	}

	@Override
	public UPnPClientEventHandler getUpnpClientEventHandler() {
		return upnpClientEventHandler;
	}

	/**
	 * Public, unlike the other setters, so the event handler can also be replaced by code outside
	 * the package; an already built UPnPUtil keeps the reference it was given.
	 */
	public void setUpnpClientEventHandler(
			UPnPClientEventHandler upnpClientEventHandler) {
		this.upnpClientEventHandler = upnpClientEventHandler;
	}



	@Override
	public UPnPUtil getUpnpUtil() {
		// Checking without the lock first means that, once the helper exists, later calls skip
		// synchronization.
		if(upnpUtil == null){
			createUpnpUtil();
		}
		return upnpUtil;
	}

	/**
	 * Synchronized and rechecking null so that concurrent first calls build only one UPnPUtil. The
	 * tracker, event handler and log are read once here; replacing a field later does not change
	 * the references the existing helper already holds.
	 */
	private synchronized void createUpnpUtil(){
		if(upnpUtil == null){
			upnpUtil = new UPnPUtil(this.getDeviceTracker(), this.getUpnpClientEventHandler(), this.getLog());
		}
	}

	@Override
	public LogService getLog() {
		return this.log;
	}

}
