package com.calsator.catapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.calsator.catapp.stubs.labserver.LabServer;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What every app test shares: the stand-ins at their starting data, the lab's server stand-in, and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static LabServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = LabServer.start(0);
        }
    }

    @Before
    public void resetStandIns() throws Exception {
        System.setProperty("catapp.server", server.getBaseUrl());
        FirebaseAuth.reset();
        FirebaseDatabase.reset();
        // FileProvider keeps its roots in a static cache, but each test has new app folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void idleAfter() {
        idle();
    }

    /** Runs the main looper until the condition holds (background threads go on meanwhile); fails after 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does Android's part for the IntentServices the app started: runs each one's onHandleIntent. */
    protected static int runStartedServices() throws Exception {
        int ran = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            IntentService service = Robolectric.buildService(type, intent).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            ran++;
        }
        idle();
        return ran;
    }
}
