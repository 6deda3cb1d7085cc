/*
 * A local Stub whose answers each test sets is reached through a plain Binder that forwards every
 * transaction. IRemoteJalrevikService.Stub.asInterface therefore hands back the Proxy, so each
 * call is written to and read from Parcels. Every call gets a fresh Result. The test checks the
 * returned objects, the Result's success or fail message, and the identity of a listener binder
 * passed as an argument.
 */
package com.jalrevik.android.app.remote.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * Calls on IRemoteJalrevikService from another process go through the Proxy, a Parcel and the Stub, and come back
 * with their return values and the filled Result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IRemoteJalrevikServiceTest {

	@Test
	public void binderCallsRoundTripThroughAParcel() throws Exception {
		// A one-element array, because the anonymous stub can only capture effectively final
		// locals yet must hand the received binder back to the test.
		final IBinder[] receivedListener = new IBinder[1];
		final IRemoteJalrevikService.Stub service = new ServiceStub() {
			@Override
			public List<Device> getMediaSources(Result result) {
				Device device = new Device("uuid:1", "Living room", "urn:schemas-upnp-org:device:MediaServer:1");
				Icon icon = new Icon("http://127.0.0.1/icon.png", "image/png");
				icon.setWidth(48);
				device.setIcons(Arrays.asList(icon));
				device.setModelName("Model");
				result.setSuccess();
				return Arrays.asList(device);
			}

			@Override
			public BrowseResponse browse(Result result, String mediaSourceUUID, String objectId, int startPos, int requestedCount) {
				result.setSuccess();
				// numberReturned is requestedCount - startPos, so browse(..., 10, 30) must come
				// back as 20; swapped arguments would give -20.
				return new BrowseResponse(mediaSourceUUID + "/" + objectId, requestedCount - startPos, 42);
			}

			@Override
			public VolumeInfo getVolumeInfo(Result result, String mediaPlayerUUID) {
				// Fails on purpose, so the test sees a null return together with the fail message
				// written into the Result on the service side.
				result.setFail("No media player: " + mediaPlayerUUID);
				return null;
			}

			@Override
			public void addMediaDeviceEventListener(Result result, MediaDeviceEventListener listener) {
				receivedListener[0] = listener.asBinder();
				result.setSuccess();
			}
		};
		// a binder that is not the local service, as another process sees it
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				// Forwards the raw transaction. This Binder attaches no interface, so
				// queryLocalInterface finds none and asInterface cannot short-cut to the local
				// service.
				return service.transact(code, data, reply, flags);
			}
		};
		IRemoteJalrevikService proxy = IRemoteJalrevikService.Stub.asInterface(remote);

		Result result = new Result();
		List<Device> sources = proxy.getMediaSources(result);
		assertTrue(result.isSuccess());
		assertEquals(1, sources.size());
		assertEquals("uuid:1", sources.get(0).getUUID());
		assertEquals("Living room", sources.get(0).getFriendlyName());
		assertEquals("Model", sources.get(0).getModelName());
		// Nested Icon fields, the URL and the width, must also survive the Parcel as part of the
		// device list.
		assertEquals("http://127.0.0.1/icon.png", sources.get(0).getIcons().get(0).getURL());
		assertEquals(48, sources.get(0).getIcons().get(0).getWidth());

		result = new Result();
		BrowseResponse browseResponse = proxy.browse(result, "uuid:1", "0", 10, 30);
		assertTrue(result.isSuccess());
		assertEquals("uuid:1/0", browseResponse.getResult());
		assertEquals(20, browseResponse.getNumberReturned());
		assertEquals(42, browseResponse.getTotalMatches());

		result = new Result();
		// The null return crosses the Parcel as null, while the Result carries the failure back.
		assertNull(proxy.getVolumeInfo(result, "uuid:2"));
		assertFalse(result.isSuccess());
		assertEquals("No media player: uuid:2", result.getFailMessage());

		// Its callbacks do nothing; only the binder it is sent as matters here.
		MediaDeviceEventListener listener = new MediaDeviceEventListener.Stub() {
			@Override
			public void onMediaSourceDiscovered(Device device) {}

			@Override
			public void onMediaSourceLost(Device device) {}

			@Override
			public void onMediaPlayerDiscovered(Device device) {}

			@Override
			public void onMediaPlayerLost(Device device) {}
		};
		result = new Result();
		proxy.addMediaDeviceEventListener(result, listener);
		assertTrue(result.isSuccess());
		// Requires the binder read from the Parcel on the service side to be the same object the
		// caller wrote, not a new proxy.
		assertSame(listener.asBinder(), receivedListener[0]);
	}

	/**
	 * A service answering nothing but the calls a test overrides.
	 */
	private abstract static class ServiceStub extends IRemoteJalrevikService.Stub {
		/**
		 * Each method does nothing and answers null or false without touching the Result, so an
		 * anonymous subclass overrides only the calls a test makes.
		 */
		public void addJalrevikNetworkManagerListener(Result result, JalrevikNetworkManagerListener listener) {}
		public void removeJalrevikNetworkManagerListener(Result result, JalrevikNetworkManagerListener listener) {}
		public boolean isNetworkClientRunning(Result result) { return false; }
		public void addMediaDeviceEventListener(Result result, MediaDeviceEventListener listener) {}
		public void removeMediaDeviceEventListener(Result result, MediaDeviceEventListener listener) {}
		public List<Device> getMediaSources(Result result) { return null; }
		public Device getMediaSource(Result result, String mediaSourceUUID) { return null; }
		public List<Device> getMediaPlayers(Result result) { return null; }
		public Device getMediaPlayer(Result result, String mediaPlayerUUID) { return null; }
		public BrowseResponse browse(Result result, String mediaSourceUUID, String objectId, int startPos, int requestedCount) { return null; }
		public List<String> getDeviceCapabilities(Result result, String mediaPlayerUUID) { return null; }
		public void addMediaPlayerEventListener(Result result, String mediaPlayerUUID, MediaPlayerEventListener listener) {}
		public void removeMediaPlayerEventListener(Result result, MediaPlayerEventListener listener) {}
		public boolean isPlaying(Result result, String mediaPlayerUUID) { return false; }
		public void playMedia(Result result, String mediaPlayerUUID, String resourceURI, String metadata) {}
		public void pauseMedia(Result result, String mediaPlayerUUID) {}
		public void resumeMedia(Result result, String mediaPlayerUUID) {}
		public void stopMedia(Result result, String mediaPlayerUUID) {}
		public void rewMedia(Result result, String mediaPlayerUUID, int seekMillis) {}
		public void ffMedia(Result result, String mediaPlayerUUID, int seekMillis) {}
		public VolumeInfo getVolumeInfo(Result result, String mediaPlayerUUID) { return null; }
		public void setVolume(Result result, String mediaPlayerUUID, int volume) {}
	}
}
