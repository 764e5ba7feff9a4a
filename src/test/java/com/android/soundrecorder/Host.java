/*
 * Prepares the Android environment each test needs and creates the app's RecorderService, so that
 * the screens under test and the test itself use one service instance. start() first drops app
 * singletons left by earlier tests and empties the record root. It then sets up media store
 * deletes, media durations, mounted storage and the task list, and only after that creates the
 * service and binds it. Subclasses drive the app through mBinder and the static helpers. waitFor
 * and idle run the main looper, and deliverStartedServices hands queued start intents to the
 * service.
 */
package com.android.soundrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The parts the Android host plays for the tests: mounted storage with free space, media decoding, the
 * recorder screen's task in front, starting and binding the app's RecorderService.
 */
abstract class Host {
    /**
     * Set by start() to the current test's application and read by every static helper, so those
     * helpers only work after start() has run.
     */
    static Application APP;
    protected RecorderService mService;
    /**
     * Wraps the binder from the service's own onBind; for a binder in the same process, AIDL's
     * asInterface returns the local object, so calls reach the service directly on the test
     * thread.
     */
    protected IRecorderService mBinder;

    @Before
    public void startHost() {
        // start() must come first: storage, the media store and the task list have to be in place
        // before the service is created.
        mService = start();
        mBinder = IRecorderService.Stub.asInterface(mService.onBind(null));
    }

    @After
    public void stopHost() {
        // Destroys the service after each test; the next test's start() builds a new one.
        mService.onDestroy();
    }

    /** Starts a recording as another app's request does, and hands it to the service. */
    protected void startRecording(String mimeType, boolean highQuality) {
        // Robolectric records the start intent instead of running the service, so
        // deliverStartedServices passes it to onStartCommand by hand.
        RecorderService.startRecording(APP, mimeType, Utils.generateRecordingPath(APP, mimeType),
                highQuality, -1, 7);
        deliverStartedServices(mService);
    }

    protected void waitForState(int state) {
        // BooleanSupplier cannot throw checked exceptions, so a RemoteException from the binder
        // becomes an AssertionError that fails the test.
        waitFor(() -> {
            try {
                return mBinder.getState() == state;
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
    }

    static RecorderService start() {
        APP = RuntimeEnvironment.getApplication();
        // App singletons can outlive the application of an earlier test in the same sandbox:
        // such ones are dropped, and the sync that this application started is let finish.
        for (Class<?> singleton : new Class<?>[] {
                SdcardSynchronizer.class, RecordCleaner.class, DownloadServiceManager.class}) {
            // Each singleton keeps its instance in a static sInstance field, which field() makes
            // accessible.
            Field field = field(singleton, "sInstance");
            Object instance = get(field, null);
            // A synchronizer built for this very application is kept: the test waits until its
            // loader is idle and mDbSyncThread is cleared, then skips the reset. One from an
            // earlier application has its loader cancelled and is cleared like the others.
            if (instance instanceof SdcardSynchronizer) {
                RecordLoader loader = (RecordLoader) get(field(SdcardSynchronizer.class, "mRecordLoader"), instance);
                if (get(field(SdcardSynchronizer.class, "mContext"), instance) == APP) {
                    Field thread = field(SdcardSynchronizer.class, "mDbSyncThread");
                    waitFor(() -> !loader.isLoading() && get(thread, instance) == null);
                    continue;
                }
                loader.cancelLoader();
            }
            try {
                // A null receiver writes the static field, so the class holds no instance
                // afterwards.
                field.set(null, null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // The record root is fixed when the app's classes load: it outlives earlier tests too.
        deleteTree(new File(RecorderConstants.PATH_RECORD_ROOT));
        // The media store answers a delete that matches nothing with 0 rows.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return null;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // Every data source reports a 5000 ms duration, which is why the tests expect seek bars
        // with a maximum of 5000 and a shown duration of 00:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Block count, free blocks and available blocks for the storage path: 50000 of 100000
        // blocks are available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // The app reads a task list holding one task whose top activity is SoundRecorder.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(APP, SoundRecorder.class);
        shadowOf((ActivityManager) APP.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // create() runs onCreate only; start intents come later through deliverStartedServices.
        RecorderService service = Robolectric.buildService(RecorderService.class).create().get();
        // Activities that bind RecorderService with an explicit intent get this same service's
        // binder, so their calls and the test's mBinder share state.
        bind(RecorderService.class, service.onBind(null));
        return service;
    }

    /** Opens the activity that the package manager resolves for the intent, as the system does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // MATCH_DEFAULT_ONLY keeps only activities accepting the default category, as
        // startActivity does; when nothing resolves, info is null and the next line throws.
        ResolveInfo info = APP.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        Class<T> activity = (Class<T>) Class.forName(info.activityInfo.name);
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Binding an intent for the service's class reaches the given binder. */
    static void bind(Class<?> service, IBinder binder) {
        shadowOf(APP).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(APP, service), new ComponentName(APP, service), binder);
    }

    /**
     * Finds only fields declared on cls itself, not inherited ones; a missing name fails the test
     * with an AssertionError.
     */
    static Field field(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Field field, Object instance) {
        try {
            return field.get(instance);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first: children go first because File.delete fails on a non-empty directory. listFiles
     * returns null for a plain file or a missing path, so both fall through to the delete, whose
     * result is ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * Advances the main looper's clock by millis and runs every task due by then; idle(1100), for
     * example, runs a message posted with a one-second delay.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper and the app's background work run until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // At most 2000 rounds with a 10 ms sleep each, about 20 seconds of wall-clock time, before
        // the test fails. Each round runs tasks already due before checking, so a condition that
        // is already true returns after one idle.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep gives background threads time; it does not move the looper's
                // clock, so delayed posts are reached only through idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    /** Hands the services that the app started to them, as the system does. */
    static void deliverStartedServices(RecorderService service) {
        Intent intent;
        // Drains every queued start intent. Intents for other services are dropped unstarted, and
        // each delivered one gets flags 0 and startId 1.
        while ((intent = shadowOf(APP).getNextStartedService()) != null) {
            if (RecorderService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** The media scanner's notice that it has scanned the storage, as the system sends it. */
    static void scanFinished() {
        APP.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
    }

    static Cursor query(Uri uri, String selection, String... args) {
        // Passes no projection or sort order, so all columns come back. The cursor is moved to its
        // first row so callers can read at once, and callers must close it.
        Cursor cursor = APP.getContentResolver().query(uri, null, selection, args, null);
        cursor.moveToFirst();
        return cursor;
    }
}
