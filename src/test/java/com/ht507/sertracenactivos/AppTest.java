/*
 * Base class for the Robolectric tests. Before each test it clears FirebaseDatabase's cached
 * instance by reflection and sets system properties for the storage folder and the signed-in uid
 * and email; after each test it tears Glide down. The static helpers make writes and reads finish
 * before they return by idling the main looper after each call. Others start activities through a
 * full setup and inspect started intents, toasts and list rows. waitFor polls for work done on
 * other threads and advances the looper between sleeps.
 */
package com.ht507.sertracenactivos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Each test starts as a new process would: an empty database, an empty storage folder and the
 * signed-in user USER (uid UID).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String UID = "u1";
    static final String USER = "ana@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void newProcess() throws Exception {
        // The field is static, so set takes a null receiver; clearing it keeps the previous test's
        // database object from being handed out again.
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The rule creates a new temporary folder for each test and deletes it afterwards;
        // DetallesActivityTest.stored builds its paths from this property.
        System.setProperty("firebase.storage.dir", tmp.newFolder("storage").getPath());
        System.setProperty("firebase.auth.uid", UID);
        System.setProperty("firebase.auth.email", USER);
    }

    @After
    public void tearDownGlide() {
        // Glide keeps a process-wide instance, so tearing it down keeps one test's loads and
        // caches out of the next test.
        Glide.tearDown();
    }

    /**
     * Runs every task waiting on the paused main looper, which is where the database callbacks are
     * delivered before an assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Also moves the looper clock forward, so posts delayed by up to this many milliseconds run
     * too.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idles after the write so the value is in place when the caller goes on; a null value deletes
     * the node, as some tests rely on.
     */
    static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /**
     * The one-element array lets the anonymous listener hand back its result. The method returns
     * null when the node is absent, and numbers come back as Long, which is why one test expects
     * 1L.
     */
    static Object get(String path) {
        Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return out[0];
    }

    /**
     * Takes the arguments in pairs as key and value, so map("a", 1, "b", 2) gives {a=1, b=2}. An
     * odd count throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
     * ClassCastException.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /**
     * setup() runs create, start, post-create, resume and visible; the idle after it delivers the
     * reads started in onCreate.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * Removes and returns the next intent Robolectric recorded, without launching it; returns null
     * if none was started.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Passes no view to reuse, so the row is built fresh from the adapter's item at that position.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Writes a 40x30 JPEG and then the given number of zero bytes, so a test can reach a chosen
     * file size while the file still starts as a JPEG.
     */
    static void jpeg(File file, int padding) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.write(new byte[padding]);
        }
    }

    /**
     * Tries up to 100 rounds, each sleeping 50 ms for background threads and moving the looper 500
     * ms forward, about 5 s of real time at most. The final assert fails the test if the condition
     * never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idleFor(500);
        }
        assertTrue(done.getAsBoolean());
    }
}
