package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the part of Android's system server that Robolectric leaves out: it creates the
 * app's services when they are bound or started and hands them their intents, and ends a started
 * service that stops itself, as the system would.
 * Used by the tests and the start command, with the app running under Robolectric.
 */
public final class AndroidHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId = 0;
    private static final Set<View> surfaced = Collections.newSetFromMap(new WeakHashMap<>());

    private AndroidHost() {
    }

    /**
     * Makes bindService of the given service class connect to a created instance of it, whether
     * the intent names the class or, within the app's package, an action of its manifest filters.
     */
    public static void hostBoundService(Class<? extends Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = service(cls.getName());
        bound.add(cls.getName());
        ComponentName name = new ComponentName(app, cls);
        List<Intent> intents = new ArrayList<>();
        intents.add(new Intent(app, cls));
        for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(name)) {
            for (int i = 0; i < filter.countActions(); i++) {
                intents.add(new Intent(filter.getAction(i)).setPackage(app.getPackageName()));
            }
        }
        for (Intent intent : intents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    /** Delivers every startService / startForegroundService intent sent so far to its service. */
    private static void runStartedServices() {
        endSelfStoppedServices();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue;
            lastStartIds.put(intent.getComponent().getClassName(), ++startId);
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, startId);
        }
    }

    /** The start id each started service was last given. */
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    /** The services bindService connects to: the system keeps them while bound. */
    private static final Set<String> bound = new java.util.HashSet<>();

    /**
     * Ends the started services that stopped themselves with stopSelf(startId) for the last start
     * they were given (as an IntentService does once its work is done): the system destroys them,
     * and a later start creates a new instance.
     */
    private static void endSelfStoppedServices() {
        lastStartIds.entrySet().removeIf(e -> {
            ServiceController<? extends Service> c = services.get(e.getKey());
            if (c == null || bound.contains(e.getKey()) || shadowOf(c.get()).getStopSelfId() != e.getValue()) return false;
            c.destroy();
            services.remove(e.getKey());
            return true;
        });
    }

    /**
     * Runs the main looper and the started services for about ms; the looper's clock moves on with
     * the time that passes, so delayed messages come due as on a device.
     */
    public static void run(long ms) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + ms;
        do {
            runStartedServices();
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Runs the scheduled job with this id as the system does once its constraints are met: binds
     * its JobService and calls onStartJob; a job that answers false is over, and its service is
     * unbound (destroyed). Returns what onStartJob answered.
     */
    public static boolean runJob(int jobId) {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        JobInfo info = scheduler.getPendingJob(jobId);
        if (info == null) throw new IllegalStateException("no job " + jobId + " is scheduled");
        String className = info.getService().getClassName();
        JobService service = service(className);
        JobParameters params = new JobParameters(null, null, jobId, info.getExtras(), info.getTransientExtras(),
                info.getClipData(), info.getClipGrantFlags(), false, false, false, null, null, null);
        boolean running = service.onStartJob(params);
        if (!running) {
            services.remove(className).destroy();
        }
        return running;
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(String className) {
        ServiceController<? extends Service> c = services.get(className);
        if (c == null) {
            try {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, c);
        }
        return (T) c.get();
    }

    /**
     * Gives each shown SurfaceView under root its surface, as the window system does once it is on
     * screen: its holder's callbacks hear surfaceCreated (Robolectric's holder never says it).
     * Each view gets it once.
     */
    public static void createSurfaces(View root) {
        if (root.getVisibility() != View.VISIBLE) {
            return;
        }
        if (root instanceof SurfaceView && surfaced.add(root)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(root)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                createSurfaces(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    /** What the activity's window shows: one line per visible view with an id or a text, indented by depth. */
    public static String screen(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    /** The same for one view tree, e.g. a dialog's window. */
    public static String screen(View root) {
        StringBuilder sb = new StringBuilder();
        screen(root, "", sb);
        return sb.toString();
    }

    private static void screen(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID && (v.getId() >>> 24) == 0x7f) {
            id = "#" + v.getResources().getResourceEntryName(v.getId());
        }
        CharSequence text = (v instanceof TextView) ? ((TextView) v).getText() : null;
        boolean shown = !id.isEmpty() || (text != null && text.length() > 0);
        if (shown) {
            sb.append(indent).append(id);
            if (text != null && text.length() > 0) sb.append(id.isEmpty() ? "" : " ").append('"').append(text).append('"');
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                screen(((ViewGroup) v).getChildAt(i), shown ? indent + "  " : indent, sb);
            }
        }
    }

    /** Destroys the services, as the system does when the app's process ends. */
    public static void reset() {
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
        lastStartIds.clear();
        bound.clear();
    }
}
