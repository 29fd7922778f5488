/*
 * Checks search, connection, the key and device frames from end to end. Before each test, a login
 * with 123456 runs against LoginServer with Bluetooth on and two KeyDevice objects advertising, so
 * the search dialog already lists them. The search and connect tests work through that dialog and
 * the devices. The frame tests feed bytes straight to BlutoothSpp.checkHead and look at its static
 * fields and at the messages queued on MainActivity.handler or BleService.RecExHandler.
 */
package com.example.checkkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.checkkey.bluetooth.BleService;
import com.example.checkkey.bluetooth.BlutoothSpp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.KeyDevice;
import stubs.LoginServer;

/** Jobs 4 (search), 5 (connect), 6 (key) and 7 (device frames), behind a real login. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Rows are expected in the order these are advertised: first, then second.
     */
    private final KeyDevice first = new KeyDevice("KEY-01", "00:11:22:33:44:01");
    private final KeyDevice second = new KeyDevice("KEY-02", "00:11:22:33:44:02");
    private MainActivity activity;
    private Dialog search;
    private ListView devices;

    @Before
    public void logIn() throws Exception {
        // BlutoothSpp's static fields outlive a test, so zeroing state and head1/head2 keeps bytes
        // left from an earlier test from joining this test's frames.
        BlutoothSpp.state = 0;
        BlutoothSpp.head1 = BlutoothSpp.head2 = 0;
        LoginServer.start();
        // Bluetooth must be on before start, because BleService only gets a scanner while the
        // adapter is on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Advertising before login lets the search that login starts find both devices at once.
        first.advertise();
        second.advertise();
        activity = Host.start();
        Host.login("123456");
        // The toast marks the login reply; after it, the latest dialog is the search dialog.
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        search = ShadowDialog.getLatestDialog();
        devices = search.findViewById(R.id.lv_Devices);
    }

    @After
    public void stopServer() {
        LoginServer.stop();
    }

    @Test
    public void searchListsDevicesAndSearchesAgainAndCloseEnds() {
        assertRows("KEY-01 00:11:22:33:44:01", "KEY-02 00:11:22:33:44:02");
        // Re-advertising an address already listed adds no row, because BleService skips known
        // addresses.
        first.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        assertRows("KEY-01 00:11:22:33:44:01", "KEY-02 00:11:22:33:44:02");

        TextView button = search.findViewById(R.id.tv_btnc);
        assertEquals("重新搜索", button.getText().toString());
        // Searching again empties the list at once; scan results only come back when the looper
        // runs.
        button.performClick();
        assertRows();
        shadowOf(Looper.getMainLooper()).idle();
        assertRows("KEY-01 00:11:22:33:44:01", "KEY-02 00:11:22:33:44:02");

        // Pressing the search dialog's close icon must end the process, which Host.exits detects
        // as a System.exit call.
        assertTrue(Host.exits(() -> search.findViewById(R.id.iv_per_cha).performClick()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingAndConnectingSendsLinkThenTheKeyEverySecond() {
        connectTo(1);
        assertFalse(search.isShowing());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // accept() lets the connection callbacks finish, so BLESTA is already '2'. Idling then
        // delivers message 9, after which the loading dialog is gone and LINK has been written to
        // the device.
        second.accept();
        assertEquals('2', BleService.getBLESTA());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
        assertArrayEquals("LINK".getBytes(StandardCharsets.US_ASCII), second.received());

        // One more second of looper time brings the first key send: the bytes of a1b2c3d4e5f60718.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertArrayEquals(MainActivity.toBytes("a1b2c3d4e5f60718"), second.received());
        assertEquals("设备已连接，调试模式授权已开启。",
                ((TextView) activity.findViewById(R.id.tv_key)).getText().toString());

        // getNextScheduledTaskTime gives Duration.ZERO when nothing is queued, so any repeating
        // send left after destroy fails this check.
        Host.screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("a closed screen sends no more keys", Duration.ZERO,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void framesFromTheDeviceAreDecoded() {
        connectTo(0);
        first.accept();
        // Resetting port ensures that 8080 can only come from the frame below.
        BlutoothSpp.port = 0;

        // One frame is split over two notifications: aa 55, type 11, the four bytes 00 00 1f 90, a
        // 0 and the bb trailer. 0x1f90 is 31*256+144, which is 8080.
        first.send(bytes(0xaa, 0x55, 11, 0, 0));
        first.send(bytes(0x1f, 0x90, 0, 0xbb));

        assertEquals(8080, BlutoothSpp.port);
        // The message is only queued, since the looper has not run; hasMessages sees it waiting.
        assertTrue(MainActivity.handler.hasMessages(63));
    }

    @Test
    public void frameRules() {
        BlutoothSpp.port = 0;
        // This is the port frame fed in a single call, with cc where bb belongs.
        feed(0xaa, 0x55, 11, 0, 0, 0x1f, 0x90, 0, 0xcc);
        assertEquals("a wrong trailer drops the frame", 0, BlutoothSpp.port);
        assertFalse(MainActivity.handler.hasMessages(63));

        // Type 7 carries four bytes that become BlutoothSpp.ID as they are, and MainActivity gets
        // 37.
        feed(0xaa, 0x55, 7, 0xde, 0xad, 0xbe, 0xef, 0, 0xbb);
        assertArrayEquals(bytes(0xde, 0xad, 0xbe, 0xef), BlutoothSpp.ID);
        assertTrue(MainActivity.handler.hasMessages(37));

        // A frame with e5 as its second byte queues 100 on RecExHandler. BleService's switch
        // ignores 100, so only the queuing is checked.
        feed(0xaa, 0xe5, 1, 0, 0xbb);
        assertTrue(BleService.RecExHandler.hasMessages(100));

        // Type 12 carries the four address octets in order, so c0 a8 01 0a is 192.168.1.10.
        feed(0xaa, 0x55, 12, 192, 168, 1, 10, 0, 0xbb);
        feed(0xaa, 0x55, 12, 10, 0, 0, 1, 0, 0xbb);
        assertEquals("a second address replaces the first", "10.0.0.1",
                BlutoothSpp.ip1 + "." + BlutoothSpp.ip2 + "." + BlutoothSpp.ip3 + "." + BlutoothSpp.ip4);
    }

    private void connectTo(int row) {
        ListAdapter adapter = devices.getAdapter();
        // Clicking a row marks its device chosen and turns the button into 连接. Rows are built
        // fresh with a null convertView, so they show the current marking.
        devices.performItemClick(adapter.getView(row, null, devices), row, row);
        TextView button = search.findViewById(R.id.tv_btnc);
        assertEquals("连接", button.getText().toString());
        // 1 - row names the other row, which holds only because there are exactly two devices.
        assertNotEquals(background(adapter.getView(row, null, devices)), background(adapter.getView(1 - row, null, devices)));
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares "name mac" row by row; with no arguments, it checks that the list is empty.
     */
    private void assertRows(String... rows) {
        ListAdapter adapter = devices.getAdapter();
        assertEquals(rows.length, adapter.getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = adapter.getView(i, null, devices);
            assertEquals(rows[i], ((TextView) row.findViewById(R.id.tv_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_mac)).getText());
        }
    }

    private static int background(View row) {
        // The cast holds because DeviceAdapter sets a plain color, which gives a ColorDrawable.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private static void feed(int... values) {
        // The whole array goes in as a single chunk, as one notification would.
        BlutoothSpp.checkHead(bytes(values), values.length);
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast wraps values above 127, so 0xaa becomes -86.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
