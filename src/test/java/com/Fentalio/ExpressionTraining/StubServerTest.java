package com.Fentalio.ExpressionTraining;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Runs each test against a fresh stand-in server, with both server settings pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {

    StubServer server;
    SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("results_server", server.url()).putString("stats_server", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Shows the tab at position of the activity's pager and returns that tab's fragment. */
    static Fragment page(Activity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("section_number") == position) {
                return fragment;
            }
        }
        throw new AssertionError("no page " + position);
    }

    /** Runs the main looper until the replies that Volley delivers there make done true. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
