/*
 * Opens the app once under Robolectric, with the login server up, Bluetooth on and one key
 * advertising. It then prints the activity title and the prefilled password, without asserting
 * anything.
 */
package com.example.checkkey;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.KeyDevice;
import stubs.LoginServer;

/** Starts the app as a phone would: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        LoginServer.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new KeyDevice("KEY-01", "00:11:22:33:44:01").advertise();
        MainActivity activity = Host.start();
        TextView password = ShadowDialog.getLatestDialog().findViewById(R.id.et_pwd);
        System.out.println(activity.getTitle() + " is open: the login dialog shows, password " + password.getText());
    }
}
