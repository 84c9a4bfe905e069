package com.alneza.smartliving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.BridgeConnectionManager;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NProtocolManager;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving.ui.MainActivity;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.bridge.StandInBridge;
import standin.host.AndroidHost;
import standin.keystore.AndroidKeyStore;
import standin.lock.StandInLock;
import standin.server.V2Server;

/**
 * Runs the app as its host does (Robolectric, the stand-ins of stubs/) and acts on its screens as a
 * user would: find what is shown, tap it, type into it, wait for the app to settle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected V2Server server;
    protected MainActivity activity;
    /** The test's stand-in lock, if it has one: stopped after the test. */
    protected StandInLock lock;
    /** The test's stand-in bridge, if it has one: stopped after the test. */
    protected StandInBridge bridge;

    @Before
    public void startStandIns() throws Exception {
        server = new V2Server(0);
        server.start();
        System.setProperty(NetworkManager.SERVER_URL_PROPERTY, server.getBaseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        AndroidHost.hostBoundService(SmartLivingService.class);
        AndroidKeyStore.install();  // the phone's keystore
        freshInstall();
    }

    /**
     * The app's singletons outlive a test in this JVM: clear what earlier tests left in them (keys,
     * groups, the locks' settings, events, settings, account), as a fresh install starts, and turn
     * Bluetooth on.
     */
    private static void freshInstall() throws Exception {
        for (Object[] f : new Object[][]{{KeyManager.class, "KEY_INFO_CACHE"}, {KeyManager.class, "mInstance"},
                {GroupManager.class, "GROUP_INFO"}, {GroupManager.class, "mInstance"},
                {Settings.class, "mMapDeviceSettings"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // NProtocolManager keeps the earlier test's application; without one it takes this test's
        Field context = NProtocolManager.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(NProtocolManager.getInstance(), null);
        GroupManager.initialize(RuntimeEnvironment.getApplication());
        KeyManager.initialize(RuntimeEnvironment.getApplication());
        SmartLivingApplication.getApp().reset();
        MainActivity.mInitialized = false;
        BluetoothAdapter.getDefaultAdapter().enable();
        BleDeviceManager m = BleDeviceManager.getInstance();
        m.removeAllConnectionListener();
        m.removeAllNProtocolNormalListener();
        m.removeAllOnScanResultListener();
        m.disconnectAll();
    }

    @After
    public void stopStandIns() {
        if (bridge != null) bridge.stop();
        if (lock != null) lock.stop();
        AndroidHost.reset();
        server.stop();
        System.clearProperty(NetworkManager.SERVER_URL_PROPERTY);
        AndroidKeyStore.uninstall();
    }

    /** Starts the app from its launcher activity and lets it settle. */
    protected MainActivity launch() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the app (main looper, services, server round trips) until about ms have passed. */
    protected void run(long ms) throws InterruptedException {
        AndroidHost.run(ms);
    }

    protected void settle() throws InterruptedException {
        run(800);
    }

    /** Every shown root: the activity's window and each dialog on top of it. */
    protected List<View> roots(Activity a) {
        List<View> roots = new ArrayList<>();
        roots.add(a.getWindow().getDecorView());
        if (a instanceof FragmentActivity) {
            addDialogRoots(((FragmentActivity) a).getSupportFragmentManager().getFragments(), roots);
        }
        return roots;
    }

    private void addDialogRoots(List<Fragment> fragments, List<View> roots) {
        for (Fragment f : fragments) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                roots.add(((DialogFragment) f).getDialog().getWindow().getDecorView());
            }
            if (f.isAdded()) addDialogRoots(f.getChildFragmentManager().getFragments(), roots);
        }
    }

    /** The last shown view with this id (the top-most screen's), or null. */
    protected View shown(int id) {
        return shown(activity, id);
    }

    protected View shown(Activity a, int id) {
        return shownWhere(a, v -> v.getId() == id);
    }

    /** The last view shown on this activity that matches, or null. */
    private View shownWhere(Activity a, Predicate<View> match) {
        View found = null;
        for (View root : roots(a)) {
            View v = find(root, match);
            if (v != null) found = v;
        }
        return found;
    }

    /** The last visible view below v (v included) that matches, or null. */
    private static View find(View v, Predicate<View> match) {
        if (v.getVisibility() != View.VISIBLE) return null;
        View found = match.test(v) ? v : null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = find(((ViewGroup) v).getChildAt(i), match);
                if (c != null) found = c;
            }
        }
        return found;
    }

    /** The last shown view whose text is this, or null. */
    protected TextView shownText(String text) {
        return shownText(activity, text);
    }

    /** The last view shown on this activity whose text is this, or null. */
    protected TextView shownText(Activity a, String text) {
        return (TextView) shownWhere(a, hasText(text));
    }

    private static Predicate<View> hasText(String text) {
        return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    /** Taps the shown view with this id and lets the app settle. */
    protected void tap(int id) throws InterruptedException {
        View v = shown(id);
        assertNotNull("nothing shown with id " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id)
                + "\n" + screen(), v);
        v.performClick();
        settle();
    }

    /** Taps the shown text (or its nearest clickable parent) and lets the app settle. */
    protected void tap(String text) throws InterruptedException {
        View v = shownText(text);
        assertNotNull("\"" + text + "\" is not shown\n" + screen(), v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    /** Taps the view with this id shown on this activity and lets the app settle. */
    protected void tapIn(Activity a, int id) throws InterruptedException {
        View v = shown(a, id);
        assertNotNull("nothing shown with id " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id)
                + "\n" + screen(a), v);
        v.performClick();
        settle();
    }

    /** Types into the shown text field with this id. */
    protected void type(int id, String text) {
        View v = shown(id);
        assertNotNull("no field " + id + "\n" + screen(), v);
        ((TextView) v).setText(text);
    }

    /** Waits until the view with this id is shown, for at most ms. */
    protected View await(int id, long ms) throws InterruptedException {
        return await(activity, id, ms);
    }

    /** Waits until the view with this id is shown on this activity, for at most ms. */
    protected View await(Activity a, int id, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            View v = shown(a, id);
            if (v != null) return v;
            run(50);
        }
        fail("never shown: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) + "\n" + screen(a));
        return null;
    }

    /** The text of the view with this id, once shown (at most 2 s). */
    protected String text(int id) throws InterruptedException {
        return ((TextView) await(id, 2000)).getText().toString();
    }

    /** Waits until this text is shown, for at most ms. */
    protected TextView awaitText(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            TextView v = shownText(text);
            if (v != null) return v;
            run(50);
        }
        fail("never shown: \"" + text + "\"\n" + screen());
        return null;
    }

    /** What the screen shows, windows and dialogs, for failure messages. */
    protected String screen() {
        return screen(activity);
    }

    /** What this activity shows, windows and dialogs. */
    protected String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (View root : roots(a)) {
            sb.append("----\n");
            sb.append(AndroidHost.screen(root));
        }
        return sb.toString();
    }

    protected String string(int resId, Object... args) {
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }

    /**
     * Lets time pass on the main thread's clock (delayed work, animations) while the app and the
     * stand-ins run, drawing the screen as the display would: Robolectric draws no frames, and an
     * animated drawable runs only once drawn.
     */
    protected void pass(long ms) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 100) {
            root.draw(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            run(30);
        }
    }

    /** Lets time pass as pass() does until the condition holds, for at most ms. */
    protected void passUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) pass(100);
        assertTrue("still waiting after " + ms + " ms\n" + screen(), condition.getAsBoolean());
    }

    /** Lets time pass until the view with this id shows this text, for at most ms. */
    protected void passUntilText(int id, String expected, long ms) throws InterruptedException {
        passUntil(() -> {
            View v = shown(id);
            return v instanceof TextView && expected.contentEquals(((TextView) v).getText());
        }, ms);
    }

    /** A pull down on the list; the spinner's end, which needs drawn frames, is played here. */
    protected void pullToRefresh(int id) throws InterruptedException {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) shown(id);
        float x = swipe.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 10 + i * 80, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x, 810, 0));
        assertTrue(swipe.isRefreshing());
        try {
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /** Starts the app and goes past the permission guide to the login screen. */
    protected void toLogin() throws InterruptedException {
        launch();
        await(R.id.permission_ok, 3000);
        tap(R.id.permission_ok);
        await(R.id.login_button, 5000);
    }

    /** Adds Kim's account (kim@example.com, secret12) to the stand-in server and logs in with it; Home lists the groups. */
    protected void logIn() throws InterruptedException {
        server.addAccount("kim@example.com", "secret12", "Kim", "01012345678");
        logIn(R.id.group_item_base);
    }

    /** Starts the app, logs in with Kim's account, which the stand-in server has, and waits for the view with this id. */
    protected void logIn(int shownId) throws InterruptedException {
        toLogin();
        type(R.id.login_id_text, "kim@example.com");
        type(R.id.login_passwd_text, "secret12");
        tap(R.id.login_button);
        await(shownId, 5000);
    }

    /** Logs in (logIn()), opens Home's group and, once the list has connected the lock, its settings. */
    protected void openSettings() throws InterruptedException {
        openFromRow(R.id.home_device_item_settings);
    }

    /** Logs in (logIn()), opens Home's group and, once the list has connected the lock, taps the row's button with this id. */
    protected void openFromRow(int id) throws InterruptedException {
        logIn();
        tap(R.id.group_item_base);
        pass(3000);  // the list finds the lock and connects
        tap(id);
        pass(2000);
    }

    /** Starts the app, logs in with this id and password and waits for the main tabs. */
    protected void signIn(String id, String password) throws InterruptedException {
        toLogin();
        type(R.id.login_id_text, id);
        type(R.id.login_passwd_text, password);
        tap(R.id.login_button);
        await(R.id.main_tab, 5000);
    }

    /** Adds Kim's account to the stand-in server, signs in with it, opens Home's group once listed and lets ms pass. */
    protected void signInAndOpenHome(long ms) throws InterruptedException {
        server.addAccount("kim@example.com", "secret12", "Kim", "01012345678");
        signIn("kim@example.com", "secret12");
        await(R.id.group_item_base, 5000);
        tap(R.id.group_item_base);
        pass(ms);
    }

    /** The user leaves the app and starts it again. */
    protected void restartApp() throws InterruptedException {
        activity.finish();
        settle();
        launch();
    }

    /** The app restarted itself (BaseActivity.restart): the launcher activity starts anew. */
    protected void followRestart() throws InterruptedException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the app did not restart", intent);
        activity.finish();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
    }

    /** The last activity the app started of this class, or null. */
    protected Intent started(Class<?> cls) {
        Intent found = null;
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found = i;
        }
        return found;
    }

    /** The activity the app started for a result (with this intent) has ended: the app gets its result and settles. */
    protected void receiveResult(Intent started, Activity finished) throws InterruptedException {
        shadowOf(activity).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    /** Types Kim's number (01012345678) on this activity, has a code sent by SMS and types the code the server sent. */
    protected void typeSmsCode(Activity a) throws InterruptedException {
        typeEx(a, R.id.mobile_number, "01012345678");
        press(exButton(a, R.id.mobile_number));
        String code = server.lastVerificationCode("1012345678");
        assertNotNull("no code was sent", code);
        typeEx(a, R.id.verification_code, code);
    }

    /** Taps a row of the bottom sheet on top. */
    protected void tapInSheet(int id) throws InterruptedException {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        View row = sheet.findViewById(id);
        assertNotNull(row);
        row.performClick();
        settle();
    }

    /** Taps the row with this text on the bottom sheet shown on top. */
    protected void tapInSheet(String text) throws InterruptedException {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue("no sheet shown\n" + screen(), sheet != null && sheet.isShowing());
        View v = find(sheet.getWindow().getDecorView(), hasText(text));
        assertNotNull("\"" + text + "\" is not on the sheet", v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    /** Taps the digits on the shown number pad, then lets the app check them (it does so 50 ms later). */
    protected void pin(String digits) throws InterruptedException {
        int[] keys = {R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4,
                R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9};
        for (char d : digits.toCharArray()) {
            View key = shown(keys[d - '0']);
            assertNotNull("no key " + d + "\n" + screen(), key);
            key.performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        settle();
    }

    /** Taps the view with this id on this activity, as a user can: only when it is enabled. */
    protected void press(Activity a, int id) throws InterruptedException {
        View v = shown(a, id);
        assertNotNull("not shown: " + a.getResources().getResourceEntryName(id), v);
        press(v);
    }

    /** Taps a view as a user can: once it is enabled (a server answer may enable it), waiting up to 3 s. */
    protected void press(View v) throws InterruptedException {
        for (int i = 0; i < 30 && !v.isEnabled(); i++) run(100);
        assertTrue("disabled: " + v, v.isEnabled());
        v.performClick();
        settle();
    }

    /** Types into the input of the text field with a button (ExEditText) with this id on this activity. */
    protected void typeEx(Activity a, int exId, String text) {
        View ex = shown(a, exId);
        assertNotNull("no field " + a.getResources().getResourceEntryName(exId), ex);
        ((TextView) ex.findViewById(R.id.ex_edittext_input)).setText(text);
    }

    /** The button of the text field with a button (ExEditText) with this id on this activity. */
    protected View exButton(Activity a, int exId) {
        return shown(a, exId).findViewById(R.id.ex_edittext_confirm_button);
    }

    /** Stores a lock and its group the way a lock registration leaves them (KeyManager, GroupManager). */
    protected KeyData registeredLock(String groupName, String address, String lockName) {
        GroupData group = GroupManager.getInstance().getGroupByName(groupName);
        if (group == null) {
            group = GroupData.createGroup(0, groupName, new ArrayList<>());
            GroupManager.getInstance().addGroup(group);
        }
        KeyData key = new KeyData();
        key.module_bdaddr = address;
        key.lock_name = lockName;
        key.group_id = group.id;
        key.lock_info = "FFFF180C";
        key.keySlot = 1;
        key.moduleUniqueKey = "00112233445566778899AABBCCDD";
        key.counter_keys = "0102030405060708090A0B0C0D0E0F10";
        key.reg_time = KeyData.getRegTime();
        KeyManager.getInstance().addKey(key);
        group.addDevice(address);
        GroupManager.getInstance().save();
        return key;
    }

    /** Kim's lock (Home's "Front door") as its registration left it, out of reach until it advertises: the test's lock. */
    protected StandInLock frontDoor() {
        lock = new StandInLock("C4:7F:51:00:00:01");
        lock.storeKey("Home", "Front door");
        return lock;
    }

    /** The phone has read the lock's protocol version (41: door state, etiquette, double lock). */
    protected static boolean versionRead(StandInLock lock) {
        Integer v = KeyManager.getInstance().getKeyWithAddress(lock.id).lockProtocolVersion;
        return v != null && v >= 41;
    }

    /**
     * BridgeConnectionManager is a singleton that keeps the context, fragment manager and
     * in-flight requests of the app it was made in; in this JVM it outlives a test. Start with a new
     * one, as the app's service makes it when a new process starts.
     */
    private static void freshBridgeConnections() throws Exception {
        for (String name : new String[]{"mInstance", "mMapTimerTask"}) {
            Field f = BridgeConnectionManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        BridgeConnectionManager.createInstance(RuntimeEnvironment.getApplication());
    }

    /** Kim's lock (Home's "Front door"), out of the phone's reach, and the bridge registered for it on Kim's account. */
    protected void lockWithItsBridgeOutOfReach() throws Exception {
        freshBridgeConnections();
        frontDoor();
        bridge = new StandInBridge("C4:7F:51:00:B0:01", server);
        server.addAccount("kim@example.com", "secret12", "Kim", "01012345678");
        bridge.storeRegistration(lock, "kim@example.com");
    }

    /** Logs in (logIn(int)), opens Home's group and connects its lock through the bridge from the row, then lets ms pass. */
    protected void connectThroughBridge(long ms) throws InterruptedException {
        logIn(R.id.group_item_base);
        tap(R.id.group_item_base);
        tap(R.id.home_device_item_disconnected);
        pass(ms);
    }

    /** Asks the stand-in server directly, as the app would (auth: the access token, or null); its answer. */
    protected JsonObject call(String method, String path, String auth, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/prod/api/v2" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-api-key", "test");
        if (auth != null) c.setRequestProperty("Authorization", auth);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A user who signed up on another phone and has not agreed to the terms yet. */
    protected void signUpWithoutTerms(String id, String password) throws IOException {
        assertEquals(200, call("POST", "/app/signup", null, "{\"user_id\":\"" + id + "\",\"password\":\"" + password
                + "\",\"user_name\":\"" + id + "\"}").get("code").getAsInt());
    }
}
