/*
 * Before every test the shared stub server and the app's process-wide state are reset, and after
 * it the jobs, services, screens and network answers are drained so that none of them runs into
 * the next test. Tests drive the app through start, launch, next and launchApp, which record each
 * ActivityController. They also use waitFor and runStartedServices, which build and record each
 * service the app asked for, and endApp ends both lists. Progress comes from two clocks: the main
 * looper's virtual time, advanced by idle, and real time, in which Ion's requests reach the server
 * on other threads. settle and waitFor alternate the two clocks until a condition holds or twenty
 * real seconds pass.
 */
package com.zennerix;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norrolor.AgmoUser;
import com.norrolor.NotificationHelper;
import com.norrolor.Utils;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.executor.JobConsumerExecutor;
import com.zennerix.controller.Twitter11;
import com.zennerix.model.User;
import com.zennerix.ui.group.GroupHolder;
import com.zennerix.util.FollowHolder;
import com.zennerix.util.PostHolder;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.server.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one replacement API server from stubs/ for the whole run, the app pointed at it, the
 * server's state and the app's static state cleared before each test (Robolectric keeps one class loader across
 * tests), and the helpers that play the system's part: running started services, following started activities,
 * letting the main looper run until the server's answer has landed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public abstract class AppTestBase {

    /**
     * Started once per JVM, in the first test's setUp, and never stopped here; later tests reuse
     * the same instance.
     */
    protected static ApiServer server;

    /**
     * The Robolectric application of the current test, read again in every setUp.
     */
    protected Application app;

    /** The screens and services this test started, ended when it ends. */
    private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /**
     * Static so the static start and launch helpers can record into them; endApp empties both
     * lists after ending their entries.
     */
    private static final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

    @Before
    public void setUpApp() throws Exception {
        // The api.base property is set only at the first start, so it points at the one server for
        // the whole run.
        if (server == null) {
            server = ApiServer.start();
            System.setProperty("api.base", server.baseUrl());
        }
        // Runs before every test, also when the server was already running from an earlier one.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Sets the app's clock to the host's current wall time instead of Robolectric's own
        // starting value.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Drops Croutons that an earlier test's screens queued, before this test shows any.
        Crouton.cancelAllCroutons();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // no advertising-id service to bind here (Robolectric would connect it with a null binder)
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The device ID the app reads; SplashTest expects the push registration to be stored under
        // this same value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device-1");
        // Set to null as in a fresh process, so the previous test's signed-in user, Twitter client
        // and notification manager do not carry over.
        AgmoUser.instance = null;
        Twitter11.instance = null;
        NotificationHelper.notificationManager = null;
        PostHolder.clear();
        FollowHolder.clear();
        GroupHolder.clear();
        // Each name is a private static field reached by reflection; a renamed field or class
        // makes setUp throw, which fails every test.
        clearStatic("com.norrolor.PhotoPickerHelper", "instance", "fragmentRef");
        clearStatic("com.zennerix.ui.post.ChoicesTagFragment", "cachedUsers");
        clearStatic("com.norrolor.gcm.GcmRegistrar", "regid", "gcm", "mContext");
        clearStatic("com.zennerix.services.DeleteService", "deletedPostId");
        // Clearing EventBus's default instance also drops the subscribers and sticky events the
        // previous test left, such as the reward event DrawerTest waits on.
        clearStatic("de.greenrobot.event.EventBus", "defaultInstance");
    }

    /**
     * Ends the test as the system ends the app: the services it started and the jobs that are running finish their
     * work and no job starts after them, the answers in flight land, then its screens are closed and what they sent
     * on closing lands too; so nothing of this test reaches the next one.
     */
    @After
    public void endApp() throws Exception {
        // the job manager's own wait would also join the threads its jobs' requests started, which live on
        final JobManager jobs = MyApplication.getInstance().jobManager;
        // Stops the manager from handing out further jobs; consumers already blocked waiting for
        // new jobs stay asleep until they are woken below.
        jobs.stop();
        // Consumers wait on this object for new jobs, so notifyAll wakes them and lets them see
        // that the manager has stopped.
        Object newJobs = field(JobManager.class, "newJobListeners").get(jobs);
        synchronized (newJobs) {
            newJobs.notifyAll();
        }
        // The executor's count of running consumer threads; when it reaches zero below, every job
        // that was running has returned.
        final java.util.concurrent.atomic.AtomicInteger consumers = (java.util.concurrent.atomic.AtomicInteger) field(
                JobConsumerExecutor.class, "activeConsumerCount").get(field(JobManager.class, "jobConsumerExecutor").get(jobs));
        final List<boolean[]> drained = new ArrayList<boolean[]>();
        for (ServiceController<?> service : services) {
            // Only an IntentService has a worker looper to drain.
            if (service.get() instanceof IntentService) {
                final boolean[] done = new boolean[1];
                // The marker runs on the service's own looper after every intent queued before it,
                // so done[0] turning true means the service has handled all its started work.
                new Handler((Looper) field(IntentService.class, "mServiceLooper").get(service.get())).post(new Runnable() {
                    public void run() {
                        done[0] = true;
                    }
                });
                drained.add(done);
            }
        }
        settle(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (boolean[] done : drained) {
                    if (!done[0]) {
                        return false;
                    }
                }
                // All three must hold together, because a job or intent that is still running may
                // still send a request; the request count alone is not enough.
                return consumers.get() == 0 && requestsInFlight() == 0;
            }
        });
        for (ActivityController<?> screen : screens) {
            // close takes each screen through pause, stop and destroy; the requests these steps
            // send are awaited right after.
            screen.close();
        }
        screens.clear();
        waitForAnswers();
        for (ServiceController<?> service : services) {
            // Services are destroyed after the screens, once no answers are awaited.
            service.destroy();
        }
        services.clear();
        // ImageLoader is a process-wide singleton; destroying it drops its configuration, so the
        // next test's app starts with an uninitialised loader.
        ImageLoader.getInstance().destroy();
    }

    /** Runs the main looper until the condition holds; fails after twenty seconds. */
    private static void settle(Callable<Boolean> condition) {
        // Twenty seconds of real time, not looper time, because the condition usually depends on
        // other threads and on the server.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("the answers the app awaits did not land", System.currentTimeMillis() < end);
                // Runs the main-looper tasks that are already due, such as Ion's callbacks posted
                // from its worker threads; looper time does not advance here.
                shadowOf(Looper.getMainLooper()).idle();
                // The short real sleep gives the network and worker threads time to progress
                // between polls.
                Thread.sleep(5);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether every answer the app awaits from the server has landed. */
    private static final Callable<Boolean> ANSWERED = new Callable<Boolean>() {
        public Boolean call() throws Exception {
            return requestsInFlight() == 0;
        }
    };

    /** Lets the main looper run until every answer the app awaits has landed. */
    protected static void waitForAnswers() {
        settle(ANSWERED);
    }

    /** The app's requests that have not landed yet. */
    private static int requestsInFlight() throws Exception {
        Ion ion = Ion.getDefault(RuntimeEnvironment.getApplication());
        int count = 0;
        // The keys are copied while the Ion instance's lock is held, so the loop reads a fixed set
        // of groups.
        synchronized (ion) {
            for (Object group : new ArrayList<Object>(((java.util.Map<?, ?>) field(Ion.class, "inFlight").get(ion)).keySet())) {
                // Sums the pending requests of every group; zero means no request made through
                // this Ion instance is still awaiting its answer.
                count += ion.getPendingRequestCount(group);
            }
        }
        return count;
    }

    /** A new process starts with these unset; Robolectric keeps them from the test before. */
    private static void clearStatic(String type, String... names) throws Exception {
        for (String name : names) {
            // Field.set takes a null receiver for a static field; the value written is null.
            field(Class.forName(type), name).set(null, null);
        }
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared by that exact class, so a field inherited
        // from a superclass is not found.
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Registers an individual account on the server with the app's Register body shape. */
    protected static void register(String email, String password, String name) throws Exception {
        // The values are pasted into the JSON unescaped, so they must not contain quotes or
        // backslashes; the role and profile fields are the same for every account made here.
        call("POST", "/Api/Account/Register", "{\"Email\":\"" + email + "\",\"Password\":\"" + password
                + "\",\"Role\":2,\"UserProfile\":{\"Name\":\"" + name + "\",\"Gender\":1,"
                + "\"Birthday\":\"1990-01-01T00:00:00\",\"CountryId\":\"1\",\"StateId\":\"101\"}}");
    }

    /** Registers an account and signs the app in as it, as the app's sign-in screen does. */
    protected User signedIn(String email, String name) throws Exception {
        // Every account made here has the password secret1, and the later LoginEmail calls in the
        // tests rely on it.
        register(email, "secret1", name);
        String json = call("POST", "/Api/Account/LoginEmail",
                "{\"Email\":\"" + email + "\",\"Password\":\"secret1\"}");
        // The sign-in answer is parsed into the app's User, which carries the access token the
        // tests then pass as accessToken.
        User user = Utils.getGson().fromJson(json, User.class);
        AgmoUser.getInstance(app).setUser(user);
        return user;
    }

    /** A plain HTTP call to the server, for setting up what another user does. */
    protected static String call(String method, String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        conn.setRequestMethod(method);
        // With a null body the request goes out with no body and no Content-Type, as the GET calls
        // here do.
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        int code = conn.getResponseCode();
        // HttpURLConnection gives the body of a 4xx or 5xx answer only through getErrorStream,
        // which may be null when there is no body; the loop below then reads nothing.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; in != null && (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        String text = buffer.toString("UTF-8");
        // Any code but 200 throws, including the other 2xx codes; the message carries the method,
        // path, code and body, so SettingsTest can look for 401 in it.
        if (code != 200) {
            throw new IllegalStateException(method + " " + path + " -> " + code + " " + text);
        }
        return text;
    }

    /**
     * Runs the main looper for the given time of the app's clock; the answers the app awaits from the local server land
     * in that time, as they would on a device.
     */
    protected static void idle(long millis) {
        // Advances the looper's clock by millis and runs every task that falls due, so idle(2100)
        // runs the splash screen's delayed step; it then waits in real time for the requests those
        // tasks sent.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        waitForAnswers();
    }

    /**
     * Lets the main looper run, and the services the app started run as the system would run them, until the
     * condition holds with the answers the app awaits landed; fails after twenty seconds.
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round first starts any service requested since the last round, because a
            // requested service does not run until this call.
            runStartedServices();
            waitForAnswers();
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so a condition that already holds passes even past the
            // deadline.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // Each round moves both clocks, twenty real milliseconds and twenty looper
            // milliseconds, so delayed tasks and network answers both progress.
            Thread.sleep(20);
            idle(20);
        }
    }

    /** Starts each service the app asked for, as the system does. */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService takes each intent off the app's queue, so each requested start is
        // handled once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // a bind to another app's service (the store's billing), which no device here has
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each service is created and given one start command with no flags and start ID 1,
            // then kept for endApp to drain and destroy.
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
    }

    /** Launches an activity as the system does for the intent the app built. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) throws Exception {
        // The intent must name its component; an implicit intent makes getComponent return null
        // here.
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Starts the activity with the intent (null: the one a launcher gives), to be ended with the test. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        // Recorded before setup runs, so endApp closes the screen even if the setup itself throws.
        screens.add(screen);
        // setup takes the activity through create, start and resume until it is visible, as a real
        // launch would.
        return screen.setup().get();
    }

    /** Launches the activity that the given one started last. */
    protected static <T extends Activity> T next(Activity from) throws Exception {
        // The intent is taken off the activity's record, so the same start is not followed twice;
        // a null means nothing was started, and the test fails on the next line.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity was started", intent != null);
        return launch(intent);
    }

    /** The launcher's start of the app: SplashScreenActivity, then the screen it goes to after its delay. */
    protected static Activity launchApp(Intent intent) throws Exception {
        Activity splash = start(SplashScreenActivity.class, intent);
        // Looper time past the splash screen's delay, after which the splash screen has started
        // its next screen.
        idle(2100);
        return next(splash);
    }

    protected static Activity launchApp() throws Exception {
        return launchApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Whether the view tree shows this text in a visible TextView. */
    protected static boolean shows(View view, String text) {
        // A view that is INVISIBLE or GONE hides its whole subtree, even when the hidden text
        // matches.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Matches a substring, so "Tea" is also found in "Tea or coffee?".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }
}
