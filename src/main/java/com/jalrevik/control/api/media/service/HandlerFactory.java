/*
 * Maps a requested handler interface to an implementation wired to the given MediaServiceUtil.
 * Most interfaces get a new instance on every call, built with that MediaServiceUtil. The device
 * listener and player subscription handlers are single static instances shared by all callers.
 * Their resource handler is reset to the latest MediaServiceUtil on each request. Callers get back
 * a plain Object and must cast it to the interface they asked for.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.media.service.impl.BrowseHandlerImpl;
import com.jalrevik.control.api.media.service.impl.DeviceCapabilitiesHandlerImpl;
import com.jalrevik.control.api.media.service.impl.DeviceHandlerImpl;
import com.jalrevik.control.api.media.service.impl.DeviceListenerHandlerImpl;
import com.jalrevik.control.api.media.service.impl.ForwardHandlerImpl;
import com.jalrevik.control.api.media.service.impl.MuteHandlerImpl;
import com.jalrevik.control.api.media.service.impl.NextHandlerImpl;
import com.jalrevik.control.api.media.service.impl.PauseHandlerImpl;
import com.jalrevik.control.api.media.service.impl.PlayHandlerImpl;
import com.jalrevik.control.api.media.service.impl.PlayerSubscriptionHandlerImpl;
import com.jalrevik.control.api.media.service.impl.PlayingHandlerImpl;
import com.jalrevik.control.api.media.service.impl.PositionHandlerImpl;
import com.jalrevik.control.api.media.service.impl.PreviousHandlerImpl;
import com.jalrevik.control.api.media.service.impl.ResumeHandlerImpl;
import com.jalrevik.control.api.media.service.impl.RewindHandlerImpl;
import com.jalrevik.control.api.media.service.impl.SearchCapabilitiesHandlerImpl;
import com.jalrevik.control.api.media.service.impl.SearchHandlerImpl;
import com.jalrevik.control.api.media.service.impl.SortCapabilitiesHandlerImpl;
import com.jalrevik.control.api.media.service.impl.StopHandlerImpl;
import com.jalrevik.control.api.media.service.impl.VolumeHandlerImpl;
import com.jalrevik.control.api.media.service.impl.VolumeInfoHandlerImpl;

/**
 * Factory class to create instances of the control api handler interfaces.
 *
 */
public class HandlerFactory {

	/**
	 * Created once with no MediaServiceUtil and reused by every DeviceListenerHandler request, so
	 * anything it holds lasts across calls and is seen by all callers.
	 */
	private static DeviceListenerHandler deviceListenerHandler = new DeviceListenerHandlerImpl();
	/**
	 * Same sharing as deviceListenerHandler: one instance, created without a MediaServiceUtil,
	 * handed to every PlayerSubscriptionHandler request.
	 */
	private static PlayerSubscriptionHandler playerSubscriptionHandler = new PlayerSubscriptionHandlerImpl();
	
	/**
	 * Generic factory method for obtaining instances of the control api interface handlers.
	 * 
	 * Each control api interface is managed separately and has a separate implementation. It is these implementations that
	 * are managed and returned by this factory.
	 * 
	 * @param clazz The Class object for the interface we wish to obtain an implementation of.
	 * @return the handler implementation for the given interface
	 */
	public static Object getInstance(Class clazz, MediaServiceUtil controlAPI) {
		// Rejects a null class up front instead of letting clazz.equals below throw a
		// NullPointerException.
		if(clazz == null) {
			throw new IllegalArgumentException("You must specify a class");
		}
		// Every matched branch assigns this and the final else throws, so the method never returns
		// null.
		Object obj = null;
		// Matching uses Class.equals against the interface objects only, so passing an
		// implementation class such as BrowseHandlerImpl.class falls through to the unknown-class
		// error.
		if(clazz.equals(BrowseHandler.class)) {
			obj = new BrowseHandlerImpl(controlAPI);
		} else if(clazz.equals(DeviceHandler.class)) {
			obj = new DeviceHandlerImpl(controlAPI);
		} else if(clazz.equals(SearchHandler.class)) {
			obj = new SearchHandlerImpl(controlAPI);
		} else if(clazz.equals(PlayHandler.class)) {
			obj = new PlayHandlerImpl(controlAPI);
		} else if(clazz.equals(StopHandler.class)) {
			obj = new StopHandlerImpl(controlAPI);
		} else if(clazz.equals(NextHandler.class)) {
			obj = new NextHandlerImpl(controlAPI);
		} else if(clazz.equals(PreviousHandler.class)) {
			obj = new PreviousHandlerImpl(controlAPI);
		} else if(clazz.equals(PauseHandler.class)) {
			obj = new PauseHandlerImpl(controlAPI);
		} else if(clazz.equals(PositionHandler.class)) {
			obj = new PositionHandlerImpl(controlAPI);
		} else if(clazz.equals(ForwardHandler.class)) {
			obj = new ForwardHandlerImpl(controlAPI);
		} else if(clazz.equals(RewindHandler.class)) {
			obj = new RewindHandlerImpl(controlAPI);
		} else if(clazz.equals(PlayingHandler.class)) {
			obj = new PlayingHandlerImpl(controlAPI);
		} else if(clazz.equals(VolumeInfoHandler.class)) {
			obj = new VolumeInfoHandlerImpl(controlAPI);
		} else if(clazz.equals(VolumeHandler.class)) {
			obj = new VolumeHandlerImpl(controlAPI);
		} else if(clazz.equals(MuteHandler.class)) {
			obj = new MuteHandlerImpl(controlAPI);
		} else if(clazz.equals(ResumeHandler.class)) {
			obj = new ResumeHandlerImpl(controlAPI);
		} else if(clazz.equals(DeviceListenerHandler.class)) {
			// The shared instance was built without a MediaServiceUtil, so it is bound here before
			// being returned; each call replaces the one set by any earlier caller.
			deviceListenerHandler.setResourceHandler(controlAPI);
			obj = deviceListenerHandler;
		} else if(clazz.equals(SearchCapabilitiesHandler.class)) {
			obj = new SearchCapabilitiesHandlerImpl(controlAPI);
		} else if(clazz.equals(SortCapabilitiesHandler.class)) {
			obj = new SortCapabilitiesHandlerImpl(controlAPI);
		} else if(clazz.equals(DeviceCapabilitiesHandler.class)) {
			obj = new DeviceCapabilitiesHandlerImpl(controlAPI);
		} else if(clazz.equals(PlayerSubscriptionHandler.class)) {
			// Same rebinding as the device listener branch: the single subscription handler now
			// uses this controlAPI for everyone holding it.
			playerSubscriptionHandler.setResourceHandler(controlAPI);
			obj = playerSubscriptionHandler;
		} else {
			// Any other class, including a handler interface with no branch above, is rejected
			// with its name in the message, e.g. String.class reports java.lang.String.
			throw new IllegalArgumentException("Unknown object class specified. Object specified: " + clazz.getName());
		}		
		return obj;
	}
	
}
