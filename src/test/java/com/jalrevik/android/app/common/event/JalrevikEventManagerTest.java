package com.jalrevik.android.app.common.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.db.DBManager;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.impl.AudioImpl;
import com.jalrevik.control.api.common.type.impl.DeviceImpl;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules by which plays and discoveries are queued for the cloud (the app's CoreManager holds the manager and the
 * database; no activity or service is started): the domains a play is reported under follow the kind of its source,
 * the same play is queued once a minute, a discovery each time, under the phone's own domain without an account.
 */
@RunWith(RobolectricTestRunner.class)
public class JalrevikEventManagerTest {

    private final CoreManager app = (CoreManager) RuntimeEnvironment.getApplication();

    /** Shuts the managers down as the app's exit does, so that none is left for the next test. */
    @After
    public void tearDown() {
        app.shutdownFromJalrevikMainActivities();
    }

    private static Device source(String uuid, boolean isShared) {
        DeviceImpl device = new DeviceImpl();
        device.setUUID(uuid);
        device.setFriendlyName(uuid);
        device.setShared(isShared);
        DeviceUtils.setDeviceLocal(device);
        return device;
    }

    private PlayItem play(Device source, String title) {
        AudioImpl track = new AudioImpl();
        track.setId(title);
        track.setName(title);
        return new PlayItem(0, source, DeviceUtils.generateAndroidMediaPlayerDevice(app), track);
    }

    @Test
    public void playsAreQueuedOnceAMinuteUnderTheDomainsOfTheirSourceAndDiscoveriesEachTime() throws Exception {
        PreferencesUtils.setCredentialsValidated(app, true);
        PreferencesUtils.setDomainId(app, "domain-7");
        JalrevikEventManager events = app.getJalrevikEventManager();
        DBManager db = app.getDBManager();

        events.registerPlayEvent(play(source("uuid:shifted", true), "Sea Shanty"));
        events.registerPlayEvent(play(source("uuid:shifted", true), "Sea Shanty"));
        events.registerPlayEvent(play(source("uuid:nas", false), "Sea Shanty"));
        List<PlayEvent> plays = db.getPlayEvents(-1);
        assertEquals(2, plays.size());
        assertEquals("shift:media_source_domain domain-7",
                plays.get(0).getMediaSourceDomain() + " " + plays.get(0).getMediaTargetDomain());
        assertEquals("domain-7 Not Shifted: Local Media Source",
                plays.get(1).getMediaSourceDomain() + " " + plays.get(1).getMediaTargetDomain());
        assertTrue(plays.get(1).getItemXML(), plays.get(1).getItemXML().contains("Sea Shanty"));

        PreferencesUtils.setCredentialsValidated(app, false);
        events.registerDeviceDiscovery(source("uuid:nas", false));
        events.registerDeviceDiscovery(source("uuid:nas", false));
        List<DeviceDiscoveryEvent> discoveries = db.getDeviceDiscoveryEvents(-1);
        assertEquals(2, discoveries.size());
        assertTrue(discoveries.get(0).getJalrevikDomain(), discoveries.get(0).getJalrevikDomain().startsWith("and"));
    }
}
