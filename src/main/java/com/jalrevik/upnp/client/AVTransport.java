/*
 * Each action goes to the inherited doAction under one of the name constants below. The typed
 * forms start from a new table that holds only InstanceID, add their own arguments and pass it to
 * the Dictionary form of the same action. getMediaInfo has no Dictionary form and calls doAction
 * itself, while next, previous and seek take only a ready Dictionary.
 */
package com.jalrevik.upnp.client;

import com.jalrevik.android.remote.upnp.GenericService;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPService;

/**
 * Wrapper for a renderer's AVTransport:1 service. The Dictionary forms take the action's arguments
 * as they are (at least InstanceID); the others build them for the given transport instance. A
 * renderer without the action, e.g. without Pause, makes the call throw NoSuchMethodException.
 */
@SuppressWarnings("unchecked")
public class AVTransport extends GenericService {

	/**
	 * Action names passed unchanged to doAction, so their spelling must match the action names of
	 * the renderer's service.
	 */
	public static final String SET_AV_TRANSPORT_URI = "SetAVTransportURI";
	public static final String PLAY = "Play";
	public static final String PAUSE = "Pause";
	public static final String STOP = "Stop";
	public static final String NEXT = "Next";
	public static final String PREVIOUS = "Previous";
	public static final String SEEK = "Seek";
	public static final String GET_MEDIA_INFO = "GetMediaInfo";
	public static final String GET_POSITION_INFO = "GetPositionInfo";
	public static final String GET_TRANSPORT_INFO = "GetTransportInfo";

	/**
	 * Argument key that instance() fills in; every typed form sends it.
	 */
	public static final String INSTANCE_ID = "InstanceID";

	public AVTransport(UPnPService service) {
		super(service);
	}

	public Dictionary<String, Object> setAVTransportURI(Dictionary<String, Object> args) throws Exception {
		return doAction(SET_AV_TRANSPORT_URI, args);
	}

	public Dictionary<String, Object> play(Dictionary<String, Object> args) throws Exception {
		return doAction(PLAY, args);
	}

	public Dictionary<String, Object> pause(Dictionary<String, Object> args) throws Exception {
		return doAction(PAUSE, args);
	}

	public Dictionary<String, Object> stop(Dictionary<String, Object> args) throws Exception {
		return doAction(STOP, args);
	}

	public Dictionary<String, Object> next(Dictionary<String, Object> args) throws Exception {
		return doAction(NEXT, args);
	}

	public Dictionary<String, Object> previous(Dictionary<String, Object> args) throws Exception {
		return doAction(PREVIOUS, args);
	}

	/**
	 * The caller's table must hold InstanceID and also the seek arguments, which AVTransport:1
	 * names Unit and Target.
	 */
	public Dictionary<String, Object> seek(Dictionary<String, Object> args) throws Exception {
		return doAction(SEEK, args);
	}

	public Dictionary<String, Object> getTransportInfo(Dictionary<String, Object> args) throws Exception {
		return doAction(GET_TRANSPORT_INFO, args);
	}

	public Dictionary<String, Object> getPositionInfo(Dictionary<String, Object> args) throws Exception {
		return doAction(GET_POSITION_INFO, args);
	}

	/**
	 * Both metadata and URI go into a Hashtable, which rejects null values, so a null uri or
	 * metaData throws NullPointerException before any action is sent.
	 */
	public Dictionary<String, Object> setAVTransportURI(Long instanceId, String uri, String metaData) throws Exception {
		Dictionary<String, Object> args = instance(instanceId);
		args.put("CurrentURI", uri);
		args.put("CurrentURIMetaData", metaData);
		return setAVTransportURI(args);
	}

	/**
	 * @param speed the play speed, "1" for normal
	 */
	public Dictionary<String, Object> play(Long instanceId, String speed) throws Exception {
		// Speed is a string, as the action expects, e.g. "1" for normal play.
		Dictionary<String, Object> args = instance(instanceId);
		args.put("Speed", speed);
		return play(args);
	}

	public Dictionary<String, Object> pause(Long instanceId) throws Exception {
		return pause(instance(instanceId));
	}

	public Dictionary<String, Object> stop(Long instanceId) throws Exception {
		return stop(instance(instanceId));
	}

	/**
	 * No Dictionary overload exists, so this builds its arguments and calls doAction directly.
	 */
	public Dictionary<String, Object> getMediaInfo(Long instanceId) throws Exception {
		return doAction(GET_MEDIA_INFO, instance(instanceId));
	}

	public Dictionary<String, Object> getPositionInfo(Long instanceId) throws Exception {
		return getPositionInfo(instance(instanceId));
	}

	public Dictionary<String, Object> getTransportInfo(Long instanceId) throws Exception {
		return getTransportInfo(instance(instanceId));
	}

	/**
	 * A fresh Hashtable per call, so the caller can add arguments without touching another call's
	 * table. A null instanceId throws NullPointerException here.
	 */
	private static Dictionary<String, Object> instance(Long instanceId) {
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put(INSTANCE_ID, instanceId);
		return args;
	}
}
