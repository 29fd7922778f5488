/*
 * Checks what start shows and asks for, with and without permissions, and that Back pressed twice
 * ends the app. Host.start runs first in each test, and Host.exits catches the exit.
 */
package com.example.checkkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.view.KeyEvent;
import android.widget.TextView;

import com.example.checkkey.bluetooth.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 (start) and 8 (exit). */
@RunWith(RobolectricTestRunner.class)
public class StartExitTest {

    @Test
    public void startShowsLoginWithPasswordFromAndroidIdAndAsksPermissions() {
        // No permissions are granted, so start must ask for them.
        MainActivity activity = Host.start();

        TextView password = ShadowDialog.getLatestDialog().findViewById(R.id.et_pwd);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The password is the last six characters of Host.ANDROID_ID.
        assertEquals("123456", password.getText().toString());
        // This takes the intent that Host.start only peeked at.
        assertEquals(BleService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // assertArrayEquals also checks the order in which the permissions are requested.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void startWithPermissionsGrantedAsksToSwitchBluetoothOn() {
        // With all four permissions granted beforehand, start asks for nothing and requests that
        // Bluetooth be switched on instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        MainActivity activity = Host.start();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void backTwiceWithinTwoSecondsEndsTheApp() {
        MainActivity activity = Host.start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first press only shows the toast; exits() returns false because System.exit is not
        // called.
        assertFalse(Host.exits(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The second press comes at once, well within two seconds, so it exits and finishes the
        // activity.
        assertTrue(Host.exits(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertTrue(activity.isFinishing());
    }
}
