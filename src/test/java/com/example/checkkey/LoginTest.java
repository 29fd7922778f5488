/*
 * Checks login against LoginServer and how RequestHandler parses replies. The login tests start
 * the app through Host, type a password, wait for a toast, then inspect the dialogs, the headers
 * the server saw and the key the activity kept. The parse tests build OkHttp responses by hand and
 * pass them straight to RequestHandler, with no server involved.
 */
package com.example.checkkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.example.checkkey.model.KeyBean;
import com.example.checkkey.model.RequestHandler;
import com.example.checkkey.response.useBean;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import stubs.LoginServer;

/** Jobs 2 (login) and 3 (lenient replies). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void startServer() throws Exception {
        LoginServer.start();
        // lastHeaders is static, so it is cleared here; the headers check below then proves that
        // this login sent them.
        LoginServer.lastHeaders = null;
    }

    @After
    public void stopServer() {
        LoginServer.stop();
    }

    @Test
    public void listedUserLogsInAndSearches() throws Exception {
        MainActivity activity = Host.start();
        Dialog login = ShadowDialog.getLatestDialog();

        Host.login("654321");
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("登录成功，正在搜索设备", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isShowing());
        Dialog search = ShadowDialog.getLatestDialog();
        assertTrue(search.isShowing());
        assertNotNull(search.findViewById(R.id.lv_Devices));
        // The interceptor must have added a timestamp header to the login request.
        assertNotNull(LoginServer.lastHeaders.getFirst("timestamp"));
        // The key is a private field, read through reflection below; for 654321 it must hold the
        // bytes of 0f1e2d3c4b5a6978.
        assertArrayEquals(MainActivity.toBytes("0f1e2d3c4b5a6978"), key(activity));
    }

    @Test
    public void unlistedUserStaysAtLogin() throws Exception {
        Host.start();
        Dialog login = ShadowDialog.getLatestDialog();

        Host.login("000000");
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);

        // An unlisted password keeps the login dialog open and shows the same toast as a failed
        // request.
        assertTrue(login.isShowing());
        assertEquals("您还没有授权，请联系管理员", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownToastsAfterRetry() throws Exception {
        // The server is stopped before start, so every request fails.
        LoginServer.stop();
        Host.start();
        long sent = System.currentTimeMillis();

        Host.login("123456");
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("您还没有授权，请联系管理员", ShadowToast.getTextOfLatestToast());
        // At least a second passes before the toast, which shows the request was retried after a
        // delay.
        assertTrue(System.currentTimeMillis() - sent >= 1000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void repliesParseLeniently() throws Exception {
        // A string code "0" still gives 0, and nested data is parsed too.
        useBean reply = (useBean) parse(200, "{\"code\":\"0\",\"data\":{\"hex\":\"0a\"}}", useBean.class);
        assertEquals(0, reply.getCode());
        assertEquals("0a", reply.getData().getHex());
        assertEquals(3, ((useBean) parse(200, "{\"code\":3.0}", useBean.class)).getCode());
        // Strings are truncated rather than rounded ("12.9" gives 12), and text that is not a
        // number gives 0.
        assertEquals(12, ((useBean) parse(200, "{\"code\":\"12.9\"}", useBean.class)).getCode());
        assertEquals(0, ((useBean) parse(200, "{\"code\":\"abc\"}", useBean.class)).getCode());
        assertNull(parse(200, "null", Integer.class));

        // Of these, only the number 1 counts as true.
        assertEquals(true, parse(200, "1", Boolean.class));
        assertEquals(false, parse(200, "2", Boolean.class));
        assertEquals(false, parse(200, "\"yes\"", Boolean.class));

        Type keys = new TypeToken<List<KeyBean>>() {}.getType();
        assertEquals("0b", ((List<KeyBean>) parse(200, "[{\"hex\":\"0b\"}]", keys)).get(0).getHex());
        // An object where a list is expected gives null instead of throwing.
        assertNull(parse(200, "{\"hex\":\"0b\"}", keys));
    }

    @Test(expected = java.io.IOException.class)
    public void replyThatIsNotOkFails() throws Exception {
        parse(500, "{\"code\":0}", useBean.class);
    }

    private static Object parse(int status, String json, Type type) throws Exception {
        // The reason text is empty, so the exception reads "HTTP 500 ".
        Response response = new Response.Builder()
                .request(new Request.Builder().url("https://server.example/").build())
                .protocol(Protocol.HTTP_1_1).code(status).message("")
                .body(ResponseBody.create(MediaType.get("application/json"), json)).build();
        return new RequestHandler(RuntimeEnvironment.getApplication()).requestSucceed(response, type);
    }

    private static byte[] key(MainActivity activity) throws Exception {
        java.lang.reflect.Field key = MainActivity.class.getDeclaredField("key");
        key.setAccessible(true);
        return (byte[]) key.get(activity);
    }
}
