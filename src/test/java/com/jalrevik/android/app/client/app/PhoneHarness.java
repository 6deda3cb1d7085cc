package com.jalrevik.android.app.client.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.service.net.JalrevikNetworkService;
import com.jalrevik.android.app.service.player.JalrevikMediaPlayerService;
import com.jalrevik.upnp.StandaloneUPnPDriver;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;
import com.jalrevik.upnp.util.NetworkUtil;

import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.CloudApiStandIn;

/**
 * Plays the phone around the app in Robolectric, for the launcher (README) and the start chain's tests. It starts
 * the cloud REST API stand-in, puts the phone on a Wi-Fi network on this machine (SSDP on the loopback broadcast
 * address, the phone at 127.1.0.1), launches the launcher activity and then does what Android does: it starts the
 * activities and services the app asks for, hands each result to the activity that asked for it, delivers new
 * intents, and runs the main looper on the real clock while the app's own threads run. What each screen shows,
 * the toasts, dialogs and the app's log are printed to the given stream.
 */
final class PhoneHarness {

    static final String PHONE_ADDRESS = "127.1.0.1";
    /** Where stubs/hosts points the cloud's host names; the port is URLStore's with isHttpsEnabled=false. */
    static final String CLOUD_ADDRESS = "127.2.0.1";
    static final int CLOUD_PORT = 80;

    final CloudApiStandIn cloud = new CloudApiStandIn(CLOUD_ADDRESS, CLOUD_PORT);
    final CoreManager app = (CoreManager) RuntimeEnvironment.getApplication();
    /** The phone's MediaStore, with its few media files, which the phone's media player opens. */
    final PhoneMediaStore media = PhoneMediaStore.install();
    /** The intents the app started that no app on this phone opens (for other apps: mail, viewers...). */
    final List<Intent> toOtherApps = new ArrayList<Intent>();

    private final PrintStream out;
    private final List<Entry> stack = new ArrayList<Entry>();
    private final Map<ComponentName, Service> services = new LinkedHashMap<ComponentName, Service>();
    private final Map<ComponentName, Service> prepared = new LinkedHashMap<ComponentName, Service>();
    private long clock = System.currentTimeMillis();
    private int logsSeen;
    private int toastsSeen;
    private Dialog dialogSeen;
    private String screenSeen;
    private long lastLogMillis;
    private final Set<SurfaceHolder.Callback> surfaceCallbacks = new HashSet<SurfaceHolder.Callback>();

    /** An activity the harness started, with the one that started it and for which request. */
    private static final class Entry {
        ActivityController<? extends Activity> controller;
        Entry caller;
        int requestCode;
        boolean started;
        boolean resumed;
        Intent newIntent;

        Activity activity() {
            return controller.get();
        }

        void pause() {
            if (resumed) {
                controller.pause();
                resumed = false;
            }
        }

        void stop() {
            pause();
            if (started) {
                controller.stop();
                started = false;
            }
        }

        void deliverNewIntent() {
            if (newIntent != null) {
                Intent intent = newIntent;
                newIntent = null;
                ReflectionHelpers.callInstanceMethod(activity(), "onNewIntent", ClassParameter.from(Intent.class, intent));
            }
        }

        void bringToFront() {
            if (!started) {
                controller.restart();
                started = true;
            }
            if (!resumed) {
                controller.resume();
                resumed = true;
            }
        }
    }

    /**
     * @param out where screens, toasts, dialogs and the app's log are printed; null prints nothing
     */
    PhoneHarness(PrintStream out) throws Exception {
        this.out = out;
        try (DatagramSocket free = new DatagramSocket(0)) {
            System.setProperty(SsdpMessage.SSDP_PORT_KEY, Integer.toString(free.getLocalPort()));
        }
        // the app's HTTP server on a free port (its manifest setting): the last run's port may still be in TIME_WAIT
        try (ServerSocket free = new ServerSocket(0)) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                    .putInt("httpPort", free.getLocalPort());
        }
        System.setProperty(SsdpMessage.SSDP_ADDRESS_KEY, "127.255.255.255");
        System.setProperty(NetworkUtil.DEFAULT_IF_ADDRESS, PHONE_ADDRESS);
        System.setProperty(NetworkUtil.DEFAULT_IF_PORT_KEY, "0");
        System.setProperty(StandaloneUPnPDriver.MONITOR_NETWORK_KEY, "false");
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        prepareNetworkService();
        preparePlayerService();
        connectWiFi();
        cloud.start();
    }

    /** The phone's Wi-Fi connection: its network, at the phone's address on this machine. */
    private void connectWiFi() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeWiFi");
        shadowOf(wifi).setInetAddress(InetAddress.getByName(PHONE_ADDRESS));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the launcher activity, as a tap on the app's icon does. */
    void launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        print("launching " + launcher.getComponent().getShortClassName());
        app.startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        step();
    }

    /** Runs the phone until the condition holds; throws when it does not within the time. */
    void runUntil(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("Not within " + timeoutMillis + " ms: " + what + "; screen: " + screenSeen);
            }
            pause(50);
        }
    }

    /** Runs the phone until the app has logged nothing for that long. */
    void rest(long quietMillis) {
        lastLogMillis = System.currentTimeMillis();
        runUntil("quiet", () -> System.currentTimeMillis() - lastLogMillis >= quietMillis, 60000);
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    boolean isRunning(Class<? extends Service> service) {
        return services.containsKey(new ComponentName(app, service));
    }

    /** True once no activity is left and the network service is gone, with its network client down. */
    boolean isExited() {
        return stack.isEmpty() && !isRunning(JalrevikNetworkService.class) && isNetworkDown();
    }

    /** True when the network service's lifecycle threads have ended and each client started has stopped (as logged). */
    private boolean isNetworkDown() {
        return count("QueueHandlerThread.run", "starting thread...") == count("QueueHandlerThread.run", "thread stopped")
                && count("network client is started") == count("network client is stopped");
    }

    boolean hasLogged(String text) {
        return count(text) > 0;
    }

    /** The number of the app's log lines that hold all these texts. */
    static int count(String... texts) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            boolean isMatch = item.msg != null;
            for (String text : texts) {
                isMatch = isMatch && item.msg.contains(text);
            }
            count += isMatch ? 1 : 0;
        }
        return count;
    }

    /** Taps the view of the screen in front, as a user does. */
    void click(int viewId) {
        View view = top().findViewById(viewId);
        print("user taps \"" + (view instanceof TextView ? ((TextView) view).getText() : viewId) + "\"");
        view.performClick();
        step();
    }

    /** Taps the first row that shows the text in a list of the dialog or else the screen in front, as a user does. */
    void clickRow(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        AdapterView<?> list = dialog != null && dialog.isShowing() ? listWithRow(dialog.getWindow().getDecorView(), text)
                : null;
        list = list != null ? list : listWithRow(top().getWindow().getDecorView(), text);
        if (list == null) {
            throw new AssertionError("No row \"" + text + "\" on the screen: " + screenSeen);
        }
        int position = rowOf(list, text);
        print("user taps the row \"" + text + "\"");
        list.performItemClick(list.getAdapter().getView(position, null, (ViewGroup) list), position,
                list.getAdapter().getItemId(position));
        step();
    }

    private static AdapterView<?> listWithRow(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        } else if (view instanceof AdapterView) {
            return rowOf((AdapterView<?>) view, text) >= 0 ? (AdapterView<?>) view : null;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> list = listWithRow(((ViewGroup) view).getChildAt(i), text);
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static int rowOf(AdapterView<?> list, String text) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (texts(adapter.getView(i, null, (ViewGroup) list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    void pressBack() {
        print("user presses back");
        top().onBackPressed();
        step();
    }

    /** The user leaves the app: back to the home screen, then back twice; the app shuts down. */
    void exitApp() {
        runUntil("home screen", () -> {
            if (!(top() instanceof HomeActivity)) {
                pressBack();
            }
            return top() instanceof HomeActivity;
        }, 30000);
        pressBack();
        pressBack();
        runUntil("exit", this::isExited, 30000);
    }

    /** The user goes to another app (home, then that app): the app's activity in front stops, as Android stops it. */
    void pressHome() {
        print("user presses home");
        stack.get(stack.size() - 1).stop();
        step();
    }

    void selectMenu(int itemId) {
        print("user selects menu item " + top().getResources().getResourceEntryName(itemId));
        shadowOf(top()).clickMenuItem(itemId);
        step();
    }

    /** Takes the activity in front away as Android does when it needs the memory (it is not finishing). */
    void reclaimTop() {
        Entry entry = stack.remove(stack.size() - 1);
        print("system reclaims " + entry.activity().getClass().getSimpleName());
        entry.stop();
        entry.controller.destroy();
    }

    /**
     * Runs the app's own shutdown (as its self-destruct does, so that no manager of this test is left for the next
     * one in the same JVM), finishes what is left, lets the services stop, then stops the stand-in and clears the
     * driver's settings.
     */
    void close() {
        try {
            if (!isExited()) {
                app.onSelfDestruct();
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                stack.get(i).activity().finish();
            }
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end && !(stack.isEmpty() && services.isEmpty() && isNetworkDown())) {
                shadowOf(app).clearNextStartedActivities();
                step();
                if (stack.isEmpty()) {
                    for (Service service : services.values()) {
                        service.stopSelf();
                    }
                }
                pause(50);
            }
        } finally {
            cloud.stop();
            for (String key : new String[] {SsdpMessage.SSDP_PORT_KEY, SsdpMessage.SSDP_ADDRESS_KEY,
                    NetworkUtil.DEFAULT_IF_ADDRESS, NetworkUtil.DEFAULT_IF_PORT_KEY,
                    StandaloneUPnPDriver.MONITOR_NETWORK_KEY}) {
                System.clearProperty(key);
            }
        }
    }

    /** One turn of the phone: services, the looper up to now, activity starts and finishes, then the printout. */
    private void step() {
        startServices();
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        startActivities();
        finishActivities();
        if (top() != null) {
            createSurfaces(top().getWindow().getDecorView());
        }
        stopServices();
        printChanges();
    }

    /** Gives each SurfaceView on the screen its surface, telling its callbacks once, as the phone's window does. */
    private void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                if (surfaceCallbacks.add(callback)) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Makes the network service's instance ready and hands its binder to the binders, as Robolectric hands a binder
     * to bindService only when it is known before the call.
     */
    private void prepareNetworkService() {
        Intent intent = new Intent(app, JalrevikNetworkService.class);
        Service service = Robolectric.buildService(JalrevikNetworkService.class, intent).get();
        prepared.put(intent.getComponent(), service);
        // for its intent alone, so that Robolectric binds other services (robolectric.bindRealServices) as Android does
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** As the network service's, for the media player service: its binder goes to the binders of its intent. */
    private void preparePlayerService() {
        Intent intent = new Intent(app, JalrevikMediaPlayerService.class);
        Service service = Robolectric.buildService(JalrevikMediaPlayerService.class, intent).get();
        prepared.put(intent.getComponent(), service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** Creates each service the app starts or binds (once), as Android does. */
    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName name = intent.getComponent();
            if (!services.containsKey(name)) {
                Service service = prepared.containsKey(name) ? prepared.remove(name)
                        : Robolectric.buildService(type(name, Service.class), intent).get();
                services.put(name, service);
                print("service started: " + name.getShortClassName());
                service.onCreate();
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private void stopServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopService(intent.getComponent());
        }
        for (Map.Entry<ComponentName, Service> service : new ArrayList<>(services.entrySet())) {
            if (shadowOf(service.getValue()).isStoppedBySelf()) {
                stopService(service.getKey());
            }
        }
    }

    private void stopService(ComponentName name) {
        Service service = services.remove(name);
        if (service != null) {
            service.onDestroy();
            print("service stopped: " + name.getShortClassName());
            if (service instanceof JalrevikNetworkService) {
                prepareNetworkService();
            } else if (service instanceof JalrevikMediaPlayerService) {
                preparePlayerService();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> type(ComponentName name, Class<T> base) {
        try {
            return (Class<? extends T>) Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startActivities() {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            ComponentName name = intent.getComponent();
            if (name == null) {
                ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
                if (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName)) {
                    print("no app on this phone opens " + intent.getAction() + " " + intent.getData());
                    toOtherApps.add(intent);
                    continue;
                }
                name = new ComponentName(app, resolved.activityInfo.name);
            }
            int existing = indexOf(name);
            // a singleTask activity (its manifest's launch mode) that exists takes the intent as CLEAR_TOP|SINGLE_TOP does
            boolean isSingleTask = existing >= 0 && !stack.get(existing).activity().isFinishing()
                    && launchMode(name) == ActivityInfo.LAUNCH_SINGLE_TASK;
            if (existing >= 0 && (isSingleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                for (int i = existing + 1; i < stack.size(); i++) {
                    stack.get(i).activity().finish();
                }
                if (isSingleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    if (existing == stack.size() - 1) {
                        // the app's activity in front (stopped while another app was in front) takes the intent and resumes
                        Entry front = stack.get(existing);
                        front.pause();
                        front.newIntent = intent;
                        front.deliverNewIntent();
                        front.bringToFront();
                    } else {
                        stack.get(existing).newIntent = intent;
                    }
                    continue;
                }
                stack.get(existing).activity().finish();
            }
            launch(intent.setComponent(name), started.requestCode);
        }
    }

    private void launch(Intent intent, int requestCode) {
        Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        Entry entry = new Entry();
        entry.controller = Robolectric.buildActivity(type(intent.getComponent(), Activity.class), intent);
        entry.caller = caller;
        entry.requestCode = requestCode;
        if (caller != null) {
            caller.pause();
        }
        stack.add(entry);
        entry.controller.create();
        if (!entry.activity().isFinishing()) {
            entry.controller.start().postCreate(null).resume();
            // the services it asked for exist before the looper runs again (visible() runs it), as on Android
            startServices();
            entry.controller.visible();
            entry.started = true;
            entry.resumed = true;
            if (caller != null) {
                caller.stop();
            }
        }
    }

    /** Takes finished activities off the stack; the one then in front gets its new intent and result, and resumes. */
    private void finishActivities() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (!entry.activity().isFinishing()) {
                continue;
            }
            boolean wasInFront = i == stack.size() - 1;
            if (wasInFront && entry.resumed) {
                // Android brings the one below back in a later message, once the system has heard of this pause: the
                // app's own threads run in between (a setting's change, say, that the pause hands to the network service)
                entry.pause();
                pause(50);
            }
            entry.pause();
            stack.remove(i);
            Entry front = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (front != null && wasInFront) {
                front.deliverNewIntent();
                deliverResult(entry, front);
                if (!front.activity().isFinishing()) {
                    front.bringToFront();
                }
            } else if (entry.caller != null) {
                deliverResult(entry, entry.caller);
            }
            entry.stop();
            entry.controller.destroy();
            i = stack.size();
        }
    }

    private void deliverResult(Entry finished, Entry to) {
        if (finished.caller == to && finished.requestCode >= 0 && !to.activity().isDestroyed()) {
            ShadowActivity shadow = shadowOf(finished.activity());
            shadowOf(to.activity()).callOnActivityResult(finished.requestCode, shadow.getResultCode(),
                    shadow.getResultIntent());
        }
    }

    private int launchMode(ComponentName name) {
        try {
            return app.getPackageManager().getActivityInfo(name, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private int indexOf(ComponentName name) {
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).activity().getComponentName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Prints the app's new log lines (info and above). */
    private void printLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = logsSeen; i < logs.size(); i++) {
            ShadowLog.LogItem item = logs.get(i);
            if (item.type >= Log.INFO) {
                lastLogMillis = System.currentTimeMillis();
                if (out != null) {
                    out.println("log " + "VDIWEA".charAt(Math.min(item.type - 2, 5)) + "/" + item.tag + ": " + item.msg
                            + (item.throwable != null ? " [" + item.throwable + "]" : ""));
                }
            }
        }
        logsSeen = logs.size();
    }

    private void printChanges() {
        printLog();
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            print("toast: " + texts(toasts.get(i).getView()));
        }
        toastsSeen = toasts.size();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
            dialogSeen = dialog;
            print("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        Activity top = top();
        String screen = top == null ? "(no activity)" : top.getClass().getSimpleName() + " \"" + top.getTitle() + "\": "
                + texts(top.getWindow().getDecorView());
        if (!screen.equals(screenSeen)) {
            screenSeen = screen;
            print("screen " + screen);
        }
    }

    /** The texts a view shows, the rows of its lists as "[row; row]". */
    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            texts.append(texts.length() > 0 ? " [" : "[");
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                texts.append(i > 0 ? "; " : "");
                texts.append(texts(adapter.getView(i, null, (ViewGroup) view)));
            }
            texts.append("]");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                char last = texts.length() > 0 ? texts.charAt(texts.length() - 1) : '[';
                texts.append(last == '[' || last == ' ' ? "" : " | ").append(text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void print(String line) {
        printLog();
        if (out != null) {
            out.println(line);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
