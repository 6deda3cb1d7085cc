/*
 * Player controls one UPnP media renderer through its AVTransport service and, when the renderer
 * offers them, its RenderingControl and ConnectionManager services. setMediaRenderer must run
 * first, either directly or through the second constructor, because it binds avt, rc, pil and the
 * volume limits that every other method reads. play(Item) keeps only the item's resources that
 * match the renderer's sink protocol info, loads the first one into the transport and starts it. A
 * PlayThread then polls transport and position info and turns state changes into PlayerEvents,
 * which notifyPlayerEvent sends to the listeners in the shared map. pause(), play() and stop()
 * drive the transport and stop or replace that polling thread, and the volume methods keep the
 * level inside the renderer's limits.
 */
package com.jalrevik.android.remote.upnp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.jalrevik.android.app.R;
import com.jalrevik.android.remote.upnp.ui.ContextProviderList;
import com.jalrevik.android.rpc.upnp.PlayerEvent;
import com.jalrevik.android.rpc.upnp.PlayerListener;
import com.jalrevik.android.rpc.upnp.PositionInfo;
import com.jalrevik.android.rpc.upnp.RemoteUPnPException;
import com.jalrevik.android.rpc.upnp.cdir.Item;
import com.jalrevik.android.rpc.upnp.cdir.Res;
import com.jalrevik.service.context.ContextProvider;
import com.jalrevik.service.context.ContextService;
import com.jalrevik.upnp.client.AVTransport;
import com.jalrevik.upnp.client.ConnectionManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPException;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;

public class Player {

	/**
	 * While true, every dprint message goes to the debug log under the "Player2: " prefix.
	 */
	static final boolean DEBUG=true;
	/**
	 * PlayThread parses the renderer's relative track position with this format, an H:mm:ss
	 * pattern that does not depend on the default locale.
	 */
	static DateFormat dateFormat = new SimpleDateFormat("H:mm:ss", Locale.US);
	static final int PLAYER_NOTIFICATION_ID=40611;
	/**
	 * With this false, play(Item) does not start a ContextChecker, so no context notification is
	 * posted after playback starts.
	 */
	static final boolean ENABLE_CONTEXT=false;
	/**
	 * Renderer bound by setMediaRenderer; its UDN description is read again in most error log
	 * messages.
	 */
	UPnPDevice mr;
	/**
	 * Sink protocol info of the renderer, or null when it has no ConnectionManager or the query
	 * failed; null makes getMatchingMedia pass every resource through unfiltered.
	 */
	ProtocolInfoList pil;
	/**
	 * Null when the renderer has no RenderingControl service; volume and mute calls then do
	 * nothing.
	 */
	RenderingControl rc;
	AVTransport avt;
	/**
	 * Every AVTransport call in this class addresses instance id 0.
	 */
	Long avtInstanceId = new Long(0);
	boolean canMute;
	/**
	 * Set to -1 by setMediaRenderer when the Volume variable declares no maximum; volumeUp then
	 * skips its upper clamp.
	 */
	int maxVolume = 0;
	int volumeStep = 0;
	int currentVolume = 0;
	/**
	 * Current polling thread, replaced on each successful play; clearing its flag with playStopped
	 * ends its loop after its current sleep.
	 */
	PlayThread pt;
	HistoryEventGenerator eventGen;
	/**
	 * Keyed by the listener's binder, so adding the same remote listener twice replaces the entry,
	 * and removal finds it by the same key; the map is locked for changes and for event dispatch.
	 */
	HashMap<IBinder, PlayerListener> listeners = new HashMap<IBinder, PlayerListener>();
	BundleContext bundleContext;
	Context serviceContext;
	
	/**
	 * Leaves avt null, so setMediaRenderer must be called before any transport method.
	 */
	public Player(BundleContext ctx, Context cx) {
		bundleContext=ctx;
		serviceContext=cx;
	}
	
	public Player(BundleContext ctx, Context cx, UPnPDevice renderer) throws UPnPServiceException {
		this(ctx, cx);
		setMediaRenderer(renderer);
	}
	
	public void setEventGenerator(HistoryEventGenerator heg) {
		eventGen = heg;
	}
	
	/**
	 * A missing AVTransport service aborts binding with an exception; a missing RenderingControl
	 * or ConnectionManager only clears rc or pil and logs it.
	 */
	public void setMediaRenderer(UPnPDevice renderer) throws UPnPServiceException {
		mr = renderer;


		UPnPService service = getServiceFromDevice(mr,
		"urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			throw new UPnPServiceException("UPnP device"
					+ mr.getDescriptions(null).get("UPnP.device.UDN")
					+ " does not contain an AVTransport service");
		}
		avt = new AVTransport(service);

		service = getServiceFromDevice(mr,
		"urn:schemas-upnp-org:service:RenderingControl:1");
		if (service != null) {

			rc = new RenderingControl(service);
			UPnPStateVariable sv = service.getStateVariable("Mute");

			canMute = (sv != null);

			sv = service.getStateVariable("Volume");

			// -1 marks an unknown maximum or step; volumeUp and volumeDown fall back to a step of
			// 1 in that case.
			maxVolume = -1;
			if (sv != null && sv.getMaximum() != null) {
				maxVolume = sv.getMaximum().intValue();
			}

			volumeStep = -1;
			if (sv != null && sv.getStep() != null) {
				volumeStep = sv.getStep().intValue();
			}

			// Renderers with a fine scale get coarser steps, e.g. maximum 100 and step 1 give
			// volumeStep 100 / 20 = 5, so about twenty presses span the range.
			if (maxVolume >= 25 && volumeStep == 1) {
				volumeStep = maxVolume / 20;
			}

			Log
			.d("JalrevikService", "Got rendering control: canMute = "
					+ canMute + " - maxVolume = " + maxVolume
					+ " - volStep = " + volumeStep);

		} else {
			rc = null;
			Log.d("JalrevikService", "UPnP device"
					+ mr.getDescriptions(null).get("UPnP.device.UDN")
					+ " does not contain a RenderingControl service");
		}

		service = getServiceFromDevice(mr,
		"urn:schemas-upnp-org:service:ConnectionManager:1");
		if (service != null) {
			ConnectionManager conn = new ConnectionManager(service);
			try {
				// The Sink entry of the protocol info reply is handed to ProtocolInfoList; any
				// exception on the way leaves pil null, which disables resource filtering.
				String prot = (String) conn.getProtocolInfo().get("Sink");
				pil = new ProtocolInfoList(prot);
			} catch(Exception ex) {
				pil=null;
				Log.e("JalrevikService", "Unable to get protocolInfo from device "
						+ mr.getDescriptions(null).get("UPnP.device.UDN") + " - " + ex.getMessage(), ex);
			}
		} else {
			pil=null;
			Log.d("JalrevikService", "UPnP device"
					+ mr.getDescriptions(null).get("UPnP.device.UDN")
					+ " does not contain a ConnectionManager service");
		}
	}

	/**
	 * Matches the full service type string, version suffix included, and returns the first match
	 * or null when none has that type.
	 */
	UPnPService getServiceFromDevice(UPnPDevice device, String type) {
		UPnPService services[] = device.getServices();
		int n = services.length;

		for (int i = 0; i < n; i++) {
			if (services[i].getType().equals(type)) {
				return services[i];
			}
		}

		return null;
	}
	
	public void addListener(PlayerListener listener) {
		synchronized(listeners) {
			listeners.put(listener.asBinder(), listener);
		}
	}
	
	public void removeListener(PlayerListener listener) {
		if (listeners!=null)
			synchronized(listeners) {
				listeners.remove(listener.asBinder());
			}
	}

	/**
	 * Keeps each resource that some sink entry matches on network, protocol and content format,
	 * where each field must be equal or "*" on either side; additional info is not compared. E.g.
	 * "http-get:*:audio/mpeg:*" matches a sink entry "http-get:*:audio/mpeg:*" but not
	 * "http-get:*:video/mp4:*". A null list returns the input unchanged; no match at all returns
	 * null.
	 */
	public static Res[] getMatchingMedia(Res[] media, ProtocolInfoList pil) {
		if (pil!=null) {
			ArrayList<Res> reslist = new ArrayList<Res>();
			for (Res res: media) {
				ProtocolInfo[] pi = pil.getProtocolInfo();
				int piCount = pi.length;
				for (int i=0; i<piCount; i++) { 
					ProtocolInfo dst = pi[i];
					// The ProtocolInfo constructor throws IllegalArgumentException when a resource
					// string has fewer than three colon-separated fields.
					ProtocolInfo src = new ProtocolInfo(res.getProtocolInfo());
					if (
						( (dst.getNetwork().equals(src.getNetwork())) ||
						((dst.getNetwork().equals("*")) || (src.getNetwork().equals("*"))) ) &&
						( (dst.getProtocol().equals(src.getProtocol())) ||						
						((dst.getProtocol().equals("*")) || (src.getProtocol().equals("*"))) ) &&
						( (dst.getContentFormat().equals(src.getContentFormat())) ||
						((dst.getContentFormat().equals("*")) || (src.getContentFormat().equals("*"))) )
					) {
						//	sourceprotocol=destinationprotocol || sourceprotocol=wildcard || destinationprotocol=wildcard
					reslist.add(res);
					}
				}
			}
			if (reslist.size()>0)
				media = reslist.toArray(new Res[reslist.size()]);
			else 
				media=null;
		}
		return media;
	}
	
	/**
	 * Sends the first playable resource of the item to the renderer, stopping it first, then
	 * starts playback and a new polling thread; failures surface as RemoteUPnPException.
	 */
	public void play(Item item) throws Exception {
		boolean success = false;
		Res[] res = item.getRes();
		if (res!=null) {
			res=getMatchingMedia(res,pil);
			if (res!=null && res.length>0)
				success=true;
		}
		if (!success) {
			// Reached when the item has no resources or none of them matches the renderer's sink
			// protocol info.
			throw new RemoteUPnPException("InvalidMedia");
		}
		String url= res[0].getUrl();
		String metaData = DIDLUtils.toXML(item);
		// The DIDL text is escaped before it goes out as URI metadata; when DIDLUtils yields null
		// an empty string is sent, which also suppresses the history event below.
		if (metaData!=null)
			metaData=escapeDIDL(metaData);
		else
			metaData="";

			try {
				dprint("performing stop before play");
				try {
					// A failing stop is ignored here so that a renderer which rejects it still
					// receives the new URI.
					avt.stop(avtInstanceId);
				} catch(UPnPException ignore) {
				}
				dprint("setting avt uri = " + url);
				
				avt.setAVTransportURI(avtInstanceId, url, metaData);
			} catch (UPnPException ex) {
				// invalid URL, problems.
				Log.e("JalrevikService", "Unable to set AVTransport URI to: "+url+" - " + ex.getMessage() + " retrying after stop()");
				
				// Only UPnP error code 705 gets a second attempt, after another stop; any other
				// code fails at once.
				if (ex.getUPnPError_Code()!=705) {
					throw new RemoteUPnPException("Unable to set AVTransport URI");
				} else {
					try {
						avt.stop(avtInstanceId);
						avt.setAVTransportURI(avtInstanceId, url, metaData);
					} catch(UPnPException iex) {
						Log.e("JalrevikService", "Unable to set AVTransport URI to: "+url+" - " + ex.getMessage(), ex);
						throw new RemoteUPnPException("Unable to set AVTransport URI");
					}
				}
			}
			try {
				dprint("calling avtransport.play()");
				// Speed "1" is the normal play speed of the AVTransport Play action.
				avt.play(avtInstanceId, "1");
				MediaInfo mi = null;
				try {
					Dictionary d = avt.getMediaInfo(avtInstanceId);
					// Media info is optional; an empty or failing reply leaves mi null for the
					// polling thread.
					if (d!=null && d.size()>0)
						mi = new MediaInfo(d);
				} catch(Exception ex) {
					Log.d("JalrevikService", "Unable to get MediaInfo from transport - ignoring");
				}
				// Clearing the old poller's flag makes it leave its loop after its current sleep
				// instead of reporting alongside the new one.
				if (pt!=null)
					pt.playStopped();
				pt = new PlayThread(mi);
				pt.start();
			} catch(Exception ex) {
				Log.e("JalrevikService", "Unable to call play() on AVTransport: " + mr.getDescriptions(null).get("UPnP.device.UDN") + " - " + ex.getMessage(), ex);
				throw new RemoteUPnPException("Unable call play() on AVTransport");
			}
		if (eventGen!=null) {
			if (!metaData.equals(""))
				eventGen.postEvent(item);
		}
		if (ENABLE_CONTEXT) {
			ContextChecker ctx = new ContextChecker(item);
			Thread t = new Thread(ctx);
			t.start();
		}
	}
	
	/**
	 * Asks each registered ContextService whether it has context for the item's DIDL and gathers
	 * the providers. When any are found, the player notification is replaced by an ongoing one
	 * that cannot be cleared; it opens ContextProviderList with provider names and bitmaps in
	 * parallel arrays, index x in both describing the same provider.
	 */
	void checkContextReferences(Item item) {
		if (bundleContext!=null) {
			ArrayList<ContextProvider> providers = new ArrayList();
			try {
				ServiceReference[] srs = bundleContext.getServiceReferences(ContextService.class.getName(), null);
				if (srs!=null) {
					for(ServiceReference sr: srs) {
						Object o = bundleContext.getService(sr);
						if (o!=null) {
							ContextService cs = (ContextService) o;
							List<ContextProvider> cps=cs.hasContext(DIDLUtils.toXML(item));
							if (cps!=null && cps.size()>0) {
								providers.addAll(cps);
							}
						}
					}
					if (providers.size()>0) {
						String names[] = new String[providers.size()];
						Bitmap bitmaps[] = new Bitmap[providers.size()];
						int x=0;
						for(ContextProvider cp: providers) {
							names[x]=cp.getProviderName();
							bitmaps[x]=cp.getProviderBitmap();
							x++;
						}
						NotificationManager nm = (NotificationManager) serviceContext.getSystemService(Context.NOTIFICATION_SERVICE);
						// The old notification is removed before the new one is posted under the
						// same id.
						nm.cancel(PLAYER_NOTIFICATION_ID);

						Notification notif = new Notification(R.drawable.icon_jalrevik_notification, "Jalrevik", System.currentTimeMillis());
						notif.flags |= Notification.FLAG_ONGOING_EVENT; // ongoing
						notif.flags |= Notification.FLAG_NO_CLEAR; // not removed by clear all
						Intent intent = new Intent(serviceContext, ContextProviderList.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						intent.putExtra("jalrevik.context.provider.names", names);
						intent.putExtra("jalrevik.context.provider.bitmaps", bitmaps);
						// FLAG_CANCEL_CURRENT drops any earlier pending intent, so the activity
						// receives the current names and bitmaps.
						PendingIntent pi = PendingIntent.getActivity(serviceContext,0,intent,PendingIntent.FLAG_CANCEL_CURRENT);
						notif.setLatestEventInfo(serviceContext, "Jalrevik: " + item.getTitle(), "Jalrevik has more information about this", pi);
						nm.notify(PLAYER_NOTIFICATION_ID, notif);

					}
				}
			} catch(InvalidSyntaxException ise) {
			}
		}
	}
	/**
	 * & must be replaced first; otherwise the &lt; and &gt; produced next would become &amp;lt;
	 * and &amp;gt;. Example: "a<b&c" becomes "a&lt;b&amp;c".
	 */
	String escapeDIDL(String didl) {
		didl=didl.replaceAll("&","&amp;");
		didl=didl.replaceAll("<","&lt;");
		didl=didl.replaceAll(">","&gt;");
		return didl;
	}
	/**
	 * Picks the listener callback by event type; types other than the three below are dropped. A
	 * RemoteException from one listener is logged and the others still receive the event. Because
	 * dispatch holds the map lock, addListener and removeListener wait until it ends.
	 */
	void notifyPlayerEvent(PlayerEvent evt) {
		switch (evt.getType()) {
		case PlayerEvent.STOPPED:
			synchronized(listeners) {
				dprint("firing player event STOPPED to: " + listeners.size() + " listeners");
				for (PlayerListener p: listeners.values())
					try {
						p.mediaStopped(evt);
					} catch(RemoteException ex) {
						Log.e("JalrevikService", "Unable to dispatch mediaStopped event to listener - " + ex.getMessage(), ex);
					}
			}
			break;
		case PlayerEvent.PLAYING:
			synchronized(listeners) {
				dprint("firing player event PLAYING to: " + listeners.size() + " listeners");
				for (PlayerListener p: listeners.values())
					try {
						p.mediaPlaying(evt);
					} catch(RemoteException ex) {
						Log.e("JalrevikService", "Unable to dispatch mediaPlaying event to listener - " + ex.getMessage(), ex);
					}
			}
			break;
		case PlayerEvent.PAUSED_PLAYBACK:
			synchronized(listeners) {
				dprint("firing player event PAUSED to: " + listeners.size() + " listeners");
				for (PlayerListener p: listeners.values())
					try {
						p.mediaPaused(evt);
					} catch(RemoteException ex) {
						Log.e("JalrevikService", "Unable to dispatch mediaPlaying event to listener - " + ex.getMessage(), ex);
					}
			}
			break;
		}
	}
	/**
	 * Returns null when the query or parsing fails; PlayThread then skips its position check.
	 */
	PositionInfo getPositionInfo() {
		PositionInfo pi = null;
		try {
			Dictionary dict = avt.getPositionInfo(avtInstanceId);
			pi = new PositionInfo(dict);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("JalrevikService", "Unable to call getPositionInfo() on AVTransport - " + ex.getMessage());
		}
		return pi;
	}
	/**
	 * Returns null when the query or parsing fails; pause() and play() treat that as an
	 * unrecoverable error.
	 */
	TransportInfo getTransportInfo() {
		TransportInfo ti = null;
		try {
			Dictionary dict = avt.getTransportInfo(avtInstanceId);
			ti = new TransportInfo(dict);
		} catch (Exception ex) {
			Log.e("JalrevikService", "Unable to get transport info from device "
					+ mr.getDescriptions(null).get("UPnP.device.UDN") + " - " + ex.getMessage(), ex);
		}
		return ti;
	}
	/**
	 * The poller flag is cleared before the renderer is called, so polling ends even when the stop
	 * request fails.
	 */
	public void stop() throws Exception {
		dprint("in stop()");
		if (pt!=null)
			pt.playStopped();
		boolean succeeded = false;
		
		try {
			dprint("calling avt.stop()");
			avt.stop(avtInstanceId);
			succeeded = true;
		} catch(Exception ex) {
			Log.e("JalrevikService", "Unable to stop transport: " + mr.getDescriptions(null).get("UPnP.device.UDN") + " - " + ex.getMessage(), ex);
		}

		if (!succeeded) {
			// stop failed, this is bad.
			throw new RemoteUPnPException("Transport is in error state and cannot be recovered");
		}
	}
	
	/**
	 * Reports the poller's flag, not a fresh renderer query; false before the first play.
	 */
	public boolean isPlaying() throws Exception {
		return pt==null?false:pt.isPlaying();
	}

	/**
	 * Treats an already paused transport as success. Otherwise it sends pause and checks the state
	 * about once a second for up to five seconds; if the transport never reports PAUSED_PLAYBACK
	 * it falls back to stop(), and only a failing stop raises an exception. E.g. a renderer that
	 * pauses within two seconds ends the loop at its second check.
	 */
	public void pause() throws Exception {
		dprint("in pause()");
		boolean succeeded = false;

		TransportInfo ti = getTransportInfo();
		if (ti == null) {
			// don't know what state it's in, this is bad.
			throw new RemoteUPnPException("Transport info cannot be obtained from player");
		}

		TransportInfo.State st = ti.getTransportState();
		if (st != TransportInfo.State.PAUSED_PLAYBACK) {
			dprint("transport state = " + st);
			try {
				dprint("calling avt.pause()");
				avt.pause(avtInstanceId);
				// poll for up to five seconds until the transport reports paused
				long end = System.currentTimeMillis() + 5000;
				boolean inProgressState=true;
				while (inProgressState && (System.currentTimeMillis() < end)) {
					try {
						Thread.sleep(1000);
					} catch(InterruptedException ignore) {}
					ti = getTransportInfo();
					st = ti.getTransportState();
					dprint("checking state in loop: " + st );
					switch (st) {
					case PAUSED_PLAYBACK:
						inProgressState=false;
						break;
					}
				}
				switch (st) {
				case PAUSED_PLAYBACK:
					succeeded=true;
					break;
				default:
					succeeded=false;
					break;
				}
			} catch(Exception ex) {
				Log.d("JalrevikService", "Unable to pause transport: " + mr.getDescriptions(null).get("UPnP.device.UDN") + " - " + ex.getMessage());
			}
		} else {
			succeeded = true;
		}
		if (!succeeded) {
			try {
				stop();
				succeeded=true;
			} catch(Exception ex) {
				Log.d("JalrevikService", "Unable to stop transport: " + mr.getDescriptions(null).get("UPnP.device.UDN") + " - " + ex.getMessage(), ex);
				succeeded = false;
			}
		} else {
			// After a successful pause the poller ends, so no further events arrive until play()
			// starts a new one.
			if (pt!=null) {
				dprint("PLAY STOPPED");
				pt.playStopped();
			}
		}
		if (!succeeded) {
			// there is an error state... this is bad?
			throw new RemoteUPnPException("Transport is in error state and cannot be recovered");
		}
	}

	/**
	 * Resumes playback only when the transport status is OK; a status other than OK always raises
	 * an exception, whatever the state. An already PLAYING transport counts as success and keeps
	 * the current poller.
	 */
	public void play() throws Exception {
		dprint("in play()");
		TransportInfo ti = getTransportInfo();
		if (ti == null) {
			throw new RemoteUPnPException("Transport info cannot be obtained from player");
		}

		boolean succeeded = false;

		if (ti.getTransportStatus() == TransportInfo.Status.OK) {
			dprint("transport status = OK");
			TransportInfo.State st = ti.getTransportState();
			if (st != TransportInfo.State.PLAYING) {
				dprint("transport state = " + st);
				// let's try playing, that'll fix it, right?
				try {
					dprint("calling play()");
					avt.play(avtInstanceId, "1");
					MediaInfo mi = null;
					try {
						Dictionary d = avt.getMediaInfo(avtInstanceId);
						// Only UPnPException is ignored here; any other failure reaches the outer
						// catch and makes play() fail.
						mi = new MediaInfo(d);
					} catch(UPnPException ex) {
						Log.d("JalrevikService", "Unable to get MediaInfo from transport - ignoring");
					}
					if (pt!=null)
						pt.playStopped();
					pt = new PlayThread(mi);
					pt.start();
					succeeded = true;
				} catch(Exception ex) {
					Log.d("JalrevikService", "Unable to play transport: " + mr.getDescriptions(null).get("UPnP.device.UDN") + " - " + ex.getMessage(), ex);
				}
			} else {
				succeeded = true;
			}
		} else {
			// we can have status as "in error" but state as "stopped", which
			// just means it's stopped now and needs to be set to a play state.
			dprint("transport state = ERROR");
		}

		if (!succeeded) {
			throw new RemoteUPnPException("Transport is in error state and cannot be recovered");
		}
	}
	
	/**
	 * Returns 0 when there is no RenderingControl or the renderer reports no volume.
	 */
	int getCurrentVolume() throws Exception {
		int v = 0;
		if (rc != null) {
			Integer vol=rc.getVolume();
			if (vol!=null)
				v=vol.intValue();
		}
		
		return v;
	}
	
	void setCurrentVolume(int vol) throws Exception {
		if (rc != null) {
			rc.setVolume(new Integer(vol));
		}
	}
	
	/**
	 * Failures are logged, not rethrown, so callers see no error from a failed volume change.
	 */
	public void volumeUp() throws Exception {
		dprint("in volumeUp()");
		try {
			int cv = getCurrentVolume();
			// Without a known step the volume moves by 1; with a known maximum it is clamped, e.g.
			// current 98, step 5, maximum 100 gives 100.
			cv += (volumeStep > 0 ? volumeStep : 1);
			if (maxVolume >= 0 && cv > maxVolume) {
				cv = maxVolume;
			}
			dprint("setting volume to: " + cv);
			setCurrentVolume(cv);
		} catch(Exception ex) {
			Log.e("JalrevikService", "Unable to set volume up on: " + mr.getDescriptions(null).get("UPnP.device.UDN") + " - " + ex.getMessage(), ex);
		}
	}

	public void volumeDown() throws Exception {
		dprint("in volumeDown()");
		try {
			int cv = getCurrentVolume();
			cv -= (volumeStep > 0 ? volumeStep : 1);
			// The level never goes below 0, e.g. current 3 with step 5 becomes 0.
			if (cv < 0) {
				cv = 0;
			}
			dprint("setting volume to: " + cv);
			setCurrentVolume(cv);
		} catch(Exception ex) {
			Log.e("JalrevikService", "Unable to set volume down on: " + mr.getDescriptions(null).get("UPnP.device.UDN") + " - " + ex.getMessage(), ex);
		}
	}
	public void setMute(boolean mute) throws Exception {
		try {
			if (rc != null) {
				rc.setMute(new Boolean(mute));
			}
		} catch(Exception ex) {
			Log.e("JalrevikService", "Unable to set mute on: " + mr.getDescriptions(null).get("UPnP.device.UDN") + " - " + ex.getMessage(), ex);
		}
	}
	
	static void dprint(String s) {
		if (DEBUG)
			Log.d("JalrevikService", "Player2: " + s);
	}
	
	/**
	 * Polls the renderer every checkPeriod milliseconds while its flag is set. The first state
	 * seen is only recorded; later changes become PLAYING, PAUSED_PLAYBACK or STOPPED events. A
	 * change to STOPPED or TRANSITIONING from any other state ends the loop. A relative position
	 * that goes backwards while the state is unchanged is taken as the track restarting and is
	 * reported as STOPPED.
	 */
	class PlayThread extends Thread {
		final static long DEFAULT_CHECK_PERIOD = 1000;
		
		boolean playing=false;
		TransportInfo.State lastState = null;
		long checkPeriod;
		MediaInfo mi;
		public PlayThread(MediaInfo mi, long checkPeriod) {
			this.checkPeriod=checkPeriod;
			this.mi=mi;
		}
		public PlayThread(MediaInfo mi) {
			this(mi, DEFAULT_CHECK_PERIOD);
		}
		public void playStopped() {
			playing=false;
		}
		public boolean isPlaying() {
			return playing;
		}
		public void run() {
			dprint("in PlayThread.start()");
			playing=true;
			// Starting at -1 means the first parsed position can never count as going backwards.
			long lastTime=-1;
			while (playing) {
				TransportInfo ti;
				PositionInfo pos;
				boolean stoppedByRepeat;
				stoppedByRepeat=false;
				dprint("PlayThread getting transport info");
				ti = getTransportInfo();
				dprint("PlayThread getting position info");
				pos = getPositionInfo();
				if (pos!=null) {
					// hack to determine if repeat make life easier:
					try {
						String s = pos.getRelativeTimePosition();
						dprint("PlayThread relative time = " + s);
						if (s!=null && !s.equals("NOT_IMPLEMENTED")) {
							// Positions in the same H:mm:ss form compare correctly as times, e.g.
							// "0:03:10" followed by "0:00:02" gives a smaller value and sets
							// stoppedByRepeat.
							long thisTime = dateFormat.parse(s).getTime();
							if (thisTime < lastTime) {
								stoppedByRepeat=true;
							} else {
								stoppedByRepeat=false;
							}
							lastTime=thisTime;
						}
					} catch(ParseException ignore) {
					}
				}
				// A failed transport query ends polling without sending any event.
				if (ti == null) {
					dprint("PlayThread - transport info = null: stopping playing");
					playing=false;
				}else {
					TransportInfo.State ts = ti.getTransportState();
					dprint("PlayThread transport state = " + ts);
					// No event is sent for the first state observed, so a transport already
					// PLAYING when polling begins produces no PLAYING event.
					if (lastState==null) {
						lastState = ts;
					} else {
						PlayerEvent evt = null;
						if (ts != lastState) {
							switch(ts) {
							case PAUSED_PLAYBACK:
								evt = createPlayerEvent(pos, PlayerEvent.PAUSED_PLAYBACK);
								break;
							case PLAYING: 
								evt = createPlayerEvent(pos, PlayerEvent.PLAYING);
								break;
							case STOPPED: case TRANSITIONING:
								// Going from STOPPED to TRANSITIONING sends nothing, so one stop
								// produces a single STOPPED event.
								if (lastState!=TransportInfo.State.STOPPED) {
									evt = createPlayerEvent(pos, PlayerEvent.STOPPED);
									playing=false;
								}
								break;
							}
							if (evt!=null) 
								notifyPlayerEvent(evt);
						} else {
							if (stoppedByRepeat) {
								dprint("OUT OF TIME");
								evt = createPlayerEvent(pos, PlayerEvent.STOPPED);
								playing=false;
								notifyPlayerEvent(evt);
							}
						}
					}
					// Updated on every successful poll so the next pass compares against the
					// latest state.
					lastState = ts;
				}
				try {
					Thread.sleep(checkPeriod);
				} catch(InterruptedException ignore) {
					// An interrupt during the sleep also ends the loop.
					playing=false;
				}
			}
		}
		/**
		 * Builds an event whose item holds one resource carrying the current track URI from the
		 * position info; with no position info the resource has no URL set.
		 */
		PlayerEvent createPlayerEvent(PositionInfo pi, int eventType) {
			PlayerEvent evt = new PlayerEvent();
			Item i = new Item();
			Res r = new Res();
			if (pi != null)
				r.setUrl(pi.getCurrentTrackURI());
			i.setRes(new Res[] { r });
			evt.setItem(i);
			evt.setType(eventType);
			evt.setPositionInfo(pi);
			return evt;
		}
	}
	
	/**
	 * Runs checkContextReferences on its own thread so play(Item) returns without waiting for the
	 * context services.
	 */
	class ContextChecker implements Runnable {
		Item i;
		public ContextChecker(Item i) {
			this.i=i;
		}
		public void run() {
			checkContextReferences(i);
		}
	}

}
