/*
 * A helper that every test class shares; start() must be called first. It sets the id, opens
 * MainActivity, and creates BleService from the intent the activity started, which sets the
 * instance RecExHandler needs. login() and await() then act on the dialog and the looper, and
 * exits() turns a System.exit call into a boolean.
 */
package com.example.checkkey;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.example.checkkey.bluetooth.BleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Does the phone's part: gives it an ANDROID_ID, opens the app and runs the service it starts. */
final class Host {
    /** Its last six characters are a cellphone that stubs/users.csv lists. */
    static final String ANDROID_ID = "9f3a5c2e7b123456";

    /** Drives the activity that start() opened through its life cycle. */
    static ActivityController<MainActivity> screen;

    private Host() {}

    static MainActivity start() {
        // The id must be in place before setup, because the activity fills its password field from
        // it at start: the last six characters, 123456, as StartExitTest shows.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ANDROID_ID);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        // Robolectric does not run started services, so the service is created from that intent by
        // hand. Peeking leaves the intent queued for StartExitTest to read.
        Robolectric.buildService(BleService.class, shadowOf(activity).peekNextStartedService()).create();
        return activity;
    }

    /** Types password into the login dialog and presses 登录. */
    static void login(String password) {
        // The button is found in the latest dialog, and its root view is used to reach the
        // password field in the same dialog.
        View login = ShadowDialog.getLatestDialog().findViewById(R.id.tv_btnLogin);
        ((TextView) login.getRootView().findViewById(R.id.et_pwd)).setText(password);
        login.performClick();
    }

    /** Runs the main looper until condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Real sleeps are needed because replies arrive on another thread. After ten seconds it
        // returns without failing, so callers assert afterwards.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
    }

    /** Whether action calls System.exit. */
    @SuppressWarnings("removal")
    static boolean exits(Runnable action) {
        class Exit extends SecurityException {
        }
        // checkPermission allows everything, so only exit is stopped. Exit is a local class, so
        // only its throw counts, and the finally block always removes the manager again.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit();
            }
        });
        try {
            action.run();
            return false;
        } catch (Exit e) {
            return true;
        } finally {
            System.setSecurityManager(null);
        }
    }
}
