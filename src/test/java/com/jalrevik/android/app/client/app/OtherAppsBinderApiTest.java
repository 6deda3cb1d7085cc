/*
 * Tests the app's binder API the way a client in another process uses it. bind() binds by the
 * manifest action with real service binding switched on, and wraps the binder it gets in remote()
 * so that every call goes through a Proxy and a Parcel. The listener stubs are wrapped the same
 * way. Each call runs on its own thread through call() while runUntil keeps stepping the app's
 * main looper, and succeed or fail then checks the Result the call filled in. The listener stubs
 * append plain strings to the shared events list, and the tests poll that list. Teardown unbinds
 * if still bound, runs the self-destruct, waits until the app has exited, then closes the harness
 * and stops both LAN devices.
 */
package com.jalrevik.android.app.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.jalrevik.android.app.remote.aidl.BrowseResponse;
import com.jalrevik.android.app.remote.aidl.Device;
import com.jalrevik.android.app.remote.aidl.IRemoteJalrevikService;
import com.jalrevik.android.app.remote.aidl.JalrevikNetworkManagerListener;
import com.jalrevik.android.app.remote.aidl.MediaDeviceEventListener;
import com.jalrevik.android.app.remote.aidl.MediaPlayerEventListener;
import com.jalrevik.android.app.remote.aidl.Result;
import com.jalrevik.android.app.remote.aidl.VolumeInfo;
import com.jalrevik.android.app.service.net.JalrevikNetworkService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.DlnaMediaServerStandIn;
import stubs.DlnaRendererStandIn;

/**
 * Another app binds the binder API (remote.RemoteJalrevikService, through the manifest's intent filter) on the
 * app's process started for that binding alone, and calls it through the binder's Proxy and Stub from binder
 * threads while the app's main thread runs: sources, players, browse, playback control, volume and listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorage.class)
public class OtherAppsBinderApiTest {

    /** The action other apps bind the service with (the manifest's intent filter). */
    private static final String ACTION = "com.jalrevik.android.app.remote.aidl.IRemoteJalrevikService";

    /**
     * Built fresh for each test; the app's main looper moves on only when the harness steps it, so
     * every wait in this class goes through runUntil or rest.
     */
    private PhoneHarness phone;
    /**
     * Each device is created per test instance but started only where a test needs it; tearDown
     * stops both in any case.
     */
    private final DlnaMediaServerStandIn server = new DlnaMediaServerStandIn("127.1.0.2");
    private final DlnaRendererStandIn renderer = new DlnaRendererStandIn("127.1.0.3");
    /**
     * The Proxy of the bound service, set by onServiceConnected and awaited by bind(); it is null
     * before that and after a disconnect.
     */
    private IRemoteJalrevikService service;
    /**
     * Non-null exactly while bound, which is how tearDown tells whether an unbind is still owed.
     */
    private ServiceConnection connection;
    /**
     * Synchronized because the listener callbacks append from the app's threads while the test
     * thread reads the list in runUntil conditions. Duplicates are kept, and one test counts them.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHarness(null);
    }

    @After
    public void tearDown() throws Exception {
        // The nested finally blocks close the harness and stop both devices even when the unbind
        // or the wait for shutdown fails.
        try {
            if (connection != null) {
                unbind();
            }
            // the idle self-destruct that the unbinding starts (its countdown not waited for) shuts the app down
            phone.app.onSelfDestruct();
            // isExited needs no activity left, no network service, and matching start and stop
            // counts in the app's log.
            phone.runUntil("shut down", phone::isExited, 30000);
        } finally {
            try {
                phone.close();
            } finally {
                renderer.stop();
                server.stop();
            }
        }
    }

    @Test
    public void anotherAppFindsTheDevicesBrowsesAndControlsAPlayer() throws Exception {
        // Bound first, because every call below goes through service.
        bind();
        JalrevikNetworkManagerListener lifecycle = JalrevikNetworkManagerListener.Stub.asInterface(remote(
                new NetworkManagerEvents()));
        // The lambda returns null only because Call needs a value;
        // addJalrevikNetworkManagerListener returns nothing.
        succeed(r -> { service.addJalrevikNetworkManagerListener(r, lifecycle); return null; });
        // Only NetworkManagerEvents.onNetworkClientStarted records "client started", so this waits
        // for that one callback, for up to 60 s.
        phone.runUntil("network client started", () -> events.contains("client started"), 60000);
        // no screen was shown: the service started the network service itself
        assertNull(phone.top());
        assertTrue(phone.isRunning(JalrevikNetworkService.class));
        assertTrue(succeed(service::isNetworkClientRunning));

        MediaDeviceEventListener devices = MediaDeviceEventListener.Stub.asInterface(remote(new DeviceEvents()));
        succeed(r -> { service.addMediaDeviceEventListener(r, devices); return null; });
        server.start();
        renderer.start();
        // Both discoveries are needed before the lists are read, and they may arrive in either
        // order.
        phone.runUntil("LAN devices found", () -> events.contains("source " + DlnaMediaServerStandIn.UDN)
                && events.contains("player " + DlnaRendererStandIn.UDN), 30000);

        List<Device> sources = succeed(service::getMediaSources);
        assertEquals("urn:schemas-upnp-org:device:MediaServer:1", sources.get(0).getDeviceType());
        assertEquals(DlnaMediaServerStandIn.FRIENDLY_NAME, find(sources, DlnaMediaServerStandIn.UDN).getFriendlyName());
        List<Device> players = succeed(service::getMediaPlayers);
        // The first entry of the player list is checked by that UUID string, ahead of the LAN
        // renderer.
        assertEquals("jalrevik_android_media_player_uuid", players.get(0).getUUID());
        String tv = find(players, DlnaRendererStandIn.UDN).getUUID();
        // Capabilities are asked for by the UUID that the player list gave.
        assertTrue(succeed(r -> service.getDeviceCapabilities(r, tv)).contains("audio/wav"));

        // a page of the NAS's radio archive, then the recording another app picks, with its metadata
        BrowseResponse page = succeed(r -> service.browse(r, DlnaMediaServerStandIn.UDN, "archive", 100, 10));
        // Start index 100 with count 10 gives the items "Recording 101" to "Recording 110", so
        // index i holds "Recording i+1"; the two checks below cover both ends and both neighbours.
        assertEquals(10, page.getNumberReturned());
        assertEquals(DlnaMediaServerStandIn.ARCHIVE_SIZE, page.getTotalMatches());
        assertTrue(page.getResult().contains("Recording 101") && page.getResult().contains("Recording 110"));
        assertFalse(page.getResult().contains("Recording 100") || page.getResult().contains("Recording 111"));
        // By the same numbering, index 104 with count 1 is "Recording 105".
        BrowseResponse song = succeed(r -> service.browse(r, DlnaMediaServerStandIn.UDN, "archive", 104, 1));
        // Takes the text of the first res element, which is the item's URI that the player is
        // given.
        Matcher res = Pattern.compile("<res[^>]*>([^<]+)</res>").matcher(song.getResult());
        assertTrue(song.getResult(), song.getResult().contains("Recording 105") && res.find());
        String uri = res.group(1);

        MediaPlayerEventListener states = MediaPlayerEventListener.Stub.asInterface(remote(new PlayerEvents()));
        // Registered before playMedia so that the "playing" state change is heard.
        succeed(r -> { service.addMediaPlayerEventListener(r, tv, states); return null; });
        // The item's whole DIDL result goes along as its metadata.
        succeed(r -> { service.playMedia(r, tv, uri, song.getResult()); return null; });
        phone.runUntil("playing", () -> events.contains("playing"), 20000);
        assertEquals(uri, renderer.getURI());

        // fast forward from within the track (at 0:00:00 the code takes the player as not started)
        phone.runUntil("a second played", () -> renderer.getPositionMillis() >= 1000, 10000);
        // From a position of at least 1000 ms, fast forwarding 20000 ms puts the position at 20000
        // or more. The check right after the call reads the renderer without waiting.
        succeed(r -> { service.ffMedia(r, tv, 20000); return null; });
        assertTrue(renderer.getPositionMillis() >= 20000);
        // playing: past the track's start
        assertTrue(succeed(r -> service.isPlaying(r, tv)));
        succeed(r -> { service.pauseMedia(r, tv); return null; });
        phone.runUntil("paused", () -> events.contains("paused"), 20000);
        assertEquals("PAUSED_PLAYBACK", renderer.getTransportState());
        succeed(r -> { service.resumeMedia(r, tv); return null; });
        assertEquals("PLAYING", renderer.getTransportState());
        // Rewinding 15000 ms from, for example, 21000 gives 6000, which is below 20000.
        succeed(r -> { service.rewMedia(r, tv, 15000); return null; });
        assertTrue(renderer.getPositionMillis() < 20000);

        VolumeInfo volume = succeed(r -> service.getVolumeInfo(r, tv));
        // 30 of 100 are the renderer's starting volume and maximum.
        assertEquals(30, volume.getCurrentVolume());
        assertEquals(100, volume.getMaxVolume());
        succeed(r -> { service.setVolume(r, tv, 55); return null; });
        assertEquals(55, renderer.getVolume());

        succeed(r -> { service.stopMedia(r, tv); return null; });
        phone.runUntil("stopped", () -> events.contains("stopped"), 20000);
        assertEquals("STOPPED", renderer.getTransportState());

        // once the other app has unbound, its listeners hear no more
        unbind();
        // The renderer is stopped after the unbind; waiting until the network client no longer
        // lists it shows that the loss was handled, and it was still not passed on.
        renderer.stop();
        phone.runUntil("renderer gone", () -> !isListed(DlnaRendererStandIn.UDN), 30000);
        assertFalse(events.contains("player lost " + DlnaRendererStandIn.UDN));
    }

    @Test
    public void callsFailUntilTheNetworkClientRunsAndOnUnknownSources() throws Exception {
        bind();
        // Before the network client runs, a data call fails with that message.
        // isNetworkClientRunning itself succeeds and answers false.
        assertTrue(fail(service::getMediaSources).contains("not in usable state"));
        assertFalse(succeed(service::isNetworkClientRunning));
        // Polls the app's own network manager, since no lifecycle listener is registered in this
        // test.
        phone.runUntil("network client started", () -> phone.app.getNetworkManager().isNetworkClientRunning(),
                60000);

        // An unknown UDN makes browse fail with a message, while getMediaSource succeeds and
        // returns null.
        assertTrue(fail(r -> service.browse(r, "uuid:none", "ROOT", 0, 10))
                .contains("No media source matching uuid: uuid:none"));
        assertNull(succeed(r -> service.getMediaSource(r, "uuid:none")));
    }

    @Test
    public void aRemovedDeviceListenerHearsNoMore() throws Exception {
        bind();
        phone.runUntil("network client started", () -> phone.app.getNetworkManager().isNetworkClientRunning(),
                60000);
        // The raw binder is kept so that a second Proxy can be made from it below.
        IBinder listener = remote(new DeviceEvents());
        MediaDeviceEventListener proxy = MediaDeviceEventListener.Stub.asInterface(listener);
        succeed(r -> { service.addMediaDeviceEventListener(r, proxy); return null; });
        renderer.start();
        phone.runUntil("renderer found", () -> events.contains("player " + DlnaRendererStandIn.UDN), 30000);
        renderer.stop();
        // Waiting for the loss first makes the next start a fresh discovery.
        phone.runUntil("renderer lost", () -> events.contains("player lost " + DlnaRendererStandIn.UDN), 30000);

        // removed through another proxy of the same listener, as the other app may hold it
        MediaDeviceEventListener otherProxy = MediaDeviceEventListener.Stub.asInterface(listener);
        succeed(r -> { service.removeMediaDeviceEventListener(r, otherProxy); return null; });
        // (a device just hosted may be found twice, around its first byebye, so the count is taken here)
        int heard = Collections.frequency(events, "player " + DlnaRendererStandIn.UDN);
        renderer.start();
        phone.runUntil("renderer listed", () -> isListed(DlnaRendererStandIn.UDN), 30000);
        // rest waits until the app has logged nothing for 2 s (up to 60 s), so any late callback
        // would have arrived by now.
        phone.rest(2000);
        // An unchanged count means the removed listener heard nothing of the rediscovery.
        assertEquals(heard, Collections.frequency(events, "player " + DlnaRendererStandIn.UDN));
    }

    /** Whether the phone's network client lists the LAN player now. */
    private boolean isListed(String uuid) {
        // The checked exception is wrapped because isListed runs inside BooleanSupplier lambdas,
        // which cannot throw it.
        try {
            for (com.jalrevik.control.api.common.type.Device player
                    : phone.app.getNetworkManager().getNonEmbeddedMediaPlayers(false)) {
                if (player.getUUID().equals(uuid)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Device find(List<Device> devices, String uuid) {
        for (Device device : devices) {
            if (device.getUUID().equals(uuid)) {
                return device;
            }
        }
        // Lists what was found, so a failing test shows the devices it got.
        throw new AssertionError("No device " + uuid + " in " + devices);
    }

    /** Binds the service as another app does, with the manifest's action; Robolectric creates it as Android does. */
    private void bind() {
        // Android rejects implicit intents for services, so the package is set; the action still
        // picks the service through the intent filter.
        Intent intent = new Intent(ACTION).setPackage(phone.app.getPackageName());
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A plain Binder answers queryLocalInterface with null, so asInterface returns a
                // Proxy instead of the local object.
                service = IRemoteJalrevikService.Stub.asInterface(remote(binder));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // Cleared in finally, so the property holds for this one bindService call even when its
        // assertion fails.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            assertTrue(phone.app.bindService(intent, connection, Context.BIND_AUTO_CREATE));
            // Robolectric also lists a bound intent among the started ones; this binding starts nothing
            shadowOf(phone.app).getNextStartedService();
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
        // The connection is delivered while the harness runs the main looper, so bind waits by
        // stepping it.
        phone.runUntil("bound", () -> service != null, 10000);
    }

    private void unbind() {
        phone.app.unbindService(connection);
        connection = null;
        // The service's shutdown log line is taken as the sign that it was destroyed.
        phone.runUntil("service destroyed", () -> phone.hasLogged("IRemoteJalrevikServiceImpl.shutdown"), 10000);
    }

    /** The binder as another process holds it: not the local object, so calls go through a Proxy and a Parcel. */
    private static IBinder remote(IBinder local) {
        // Every transaction is forwarded to the local binder on the calling thread, with its
        // Parcels as they are, so the data is marshalled as it is between processes.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Like Callable, but it lets RemoteException through and takes the Result to fill.
     */
    private interface Call<T> {
        T on(Result result) throws RemoteException;
    }

    /** Makes the call on a binder thread while the phone runs, and returns its value; its Result must be a success. */
    private <T> T succeed(Call<T> call) throws Exception {
        // A fresh Result for each call; on failure its message becomes the assertion's text.
        Result result = new Result();
        T value = call(call, result);
        assertTrue(result.getFailMessage(), result.isSuccess());
        return value;
    }

    /** Makes the call as {@link #succeed} does; its Result must be a failure, whose message is returned. */
    private String fail(Call<?> call) throws Exception {
        Result result = new Result();
        call(call, result);
        // A failure needs both the flag and a message; the message goes back for the caller to
        // check its text.
        assertFalse(result.isSuccess());
        assertNotNull(result.getFailMessage());
        return result.getFailMessage();
    }

    private <T> T call(Call<T> call, Result result) throws Exception {
        // The FutureTask keeps the call's value or exception, and get() rethrows an exception as
        // an ExecutionException.
        FutureTask<T> task = new FutureTask<T>(() -> call.on(result));
        // On its own thread, as a binder call is, so the test thread stays free to step the main
        // looper while the call runs.
        new Thread(task, "binder").start();
        // isDone turns true on a return or a throw alike; the wait allows 30 s.
        phone.runUntil("binder call", task::isDone, 30000);
        return task.get();
    }

    /** The other app's listener of the devices found and lost. */
    private class DeviceEvents extends MediaDeviceEventListener.Stub {
        /**
         * Tests match these exact strings: "source", "source lost", "player" and "player lost",
         * each followed by the UUID.
         */
        public void onMediaSourceDiscovered(Device device) {
            events.add("source " + device.getUUID());
        }

        public void onMediaSourceLost(Device device) {
            events.add("source lost " + device.getUUID());
        }

        public void onMediaPlayerDiscovered(Device device) {
            events.add("player " + device.getUUID());
        }

        public void onMediaPlayerLost(Device device) {
            events.add("player lost " + device.getUUID());
        }
    }

    /** The other app's listener of a player's states. */
    private class PlayerEvents extends MediaPlayerEventListener.Stub {
        /**
         * One fixed word per state; tests wait for "playing", "paused" and "stopped".
         */
        public void onStateTransitioning() {
            events.add("transitioning");
        }

        public void onStateStopped() {
            events.add("stopped");
        }

        public void onStatePlaying() {
            events.add("playing");
        }

        public void onStatePaused() {
            events.add("paused");
        }

        public void onStateNoMedia() {
            events.add("no media");
        }
    }

    /** The other app's listener of the network manager's lifecycle. */
    private class NetworkManagerEvents extends JalrevikNetworkManagerListener.Stub {
        /**
         * Only onNetworkClientStarted records anything; every other callback is left empty.
         */
        public void onConnected(String currentConnID, int connectionType, boolean isConnectionMobile) {}
        public void onDifferentConnectionPermitted(String lastConnID, String currentConnID, int connectionType, boolean isConnectionMobile) {}
        public void onDifferentConnectionNotPermitted(String lastConnID, String currentConnID, int connectionType, boolean isConnectionMobile) {}
        public void onNoConnection(String lastConnID, boolean isWiFiEnabled, boolean hasAvailableMobileConnection) {}
        public void onJalrevikMasterDiscovered(String friendlyName) {}
        public void onJalrevikMasterLost(String friendlyName) {}
        public void onUnregisteredJalrevikMasterDiscovered(String friendlyName) {}
        public void onUnregisteredJalrevikMasterLost(String friendlyName) {}
        public void onNetworkClientStarting(boolean isRestart, boolean isRenew) {}

        public void onNetworkClientStarted(boolean isRestart, boolean isRenew, String masterFriendlyName) {
            events.add("client started");
        }

        public void onNetworkClientStopping(boolean isRestart, boolean isRenew, boolean isConnected) {}
        public void onNetworkClientStopped(boolean isRestart, boolean isRenew, boolean isConnected) {}
        public void onNetworkClientLifecycleError(String message, int lifecycleEvent) {}
        public void onNetworkManagerStarting() {}
        public void onNetworkManagerStarted() {}
        public void onNetworkManagerStopping() {}
        public void onNetworkManagerStopped(boolean isShutdown) {}
    }
}
