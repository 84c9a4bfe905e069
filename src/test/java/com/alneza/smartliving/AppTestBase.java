package com.alneza.smartliving;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.ui.MainActivity;
import com.altarel.core.network.NetworkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.host.AndroidHost;
import standin.server.V2Server;

/**
 * Runs the app as its host does (Robolectric, the stand-ins of stubs/) and acts on its screens as a
 * user would: find what is shown, tap it, type into it, wait for the app to settle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected V2Server server;
    protected MainActivity activity;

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
        freshInstall();
    }

    /**
     * The app's singletons outlive a test in this JVM: clear what earlier tests left in them, as a
     * fresh install starts, and turn Bluetooth on.
     */
    private static void freshInstall() throws Exception {
        for (Object[] f : new Object[][]{{KeyManager.class, "KEY_INFO_CACHE"}, {KeyManager.class, "mInstance"},
                {GroupManager.class, "GROUP_INFO"}, {GroupManager.class, "mInstance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        GroupManager.initialize(RuntimeEnvironment.getApplication());
        KeyManager.initialize(RuntimeEnvironment.getApplication());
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
        AndroidHost.reset();
        server.stop();
        System.clearProperty(NetworkManager.SERVER_URL_PROPERTY);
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
        View found = null;
        for (View root : roots(a)) {
            View v = find(root, id);
            if (v != null) found = v;
        }
        return found;
    }

    private static View find(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        View found = v.getId() == id ? v : null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = find(((ViewGroup) v).getChildAt(i), id);
                if (c != null) found = c;
            }
        }
        return found;
    }

    /** The last shown view whose text is this, or null. */
    protected TextView shownText(String text) {
        TextView found = null;
        for (View root : roots(activity)) {
            TextView v = findText(root, text);
            if (v != null) found = v;
        }
        return found;
    }

    private static TextView findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        TextView found = (v instanceof TextView && text.contentEquals(((TextView) v).getText())) ? (TextView) v : null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView c = findText(((ViewGroup) v).getChildAt(i), text);
                if (c != null) found = c;
            }
        }
        return found;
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

    /** Types into the shown text field with this id. */
    protected void type(int id, String text) {
        View v = shown(id);
        assertNotNull("no field " + id + "\n" + screen(), v);
        ((TextView) v).setText(text);
    }

    /** Waits until the view with this id is shown, for at most ms. */
    protected View await(int id, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            View v = shown(id);
            if (v != null) return v;
            run(50);
        }
        fail("never shown: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) + "\n" + screen());
        return null;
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
        StringBuilder sb = new StringBuilder();
        for (View root : roots(activity)) {
            sb.append("----\n");
            sb.append(AndroidHost.screen(root));
        }
        return sb.toString();
    }

    protected String string(int resId, Object... args) {
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }
}
