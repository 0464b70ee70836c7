/*
 * Robolectric tests for a shared utility singleton covering device model, MAC address formats,
 * server URLs built per kind constant, plain HTTP text fetches from local servers, app version
 * lookup and network availability. Every test uses the one instance from getInstance, so a test
 * that changes its public URL_APP_IP field puts the old value back in a finally block. That way
 * later tests still build URLs from the default host.
 */
package com.syroto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SyrotoUtilsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * getInstance hands back the same object each time, as asserted at 46, so a field change made
     * through utils is seen by every other use of the singleton.
     */
    private final SyrotoUtils utils = SyrotoUtils.getInstance();

    @Test
    public void sharedInstanceKnowsTheDeviceModel() {
        assertSame(utils, SyrotoUtils.getInstance());
        assertEquals(Build.MODEL.toLowerCase(), utils.deviceAgent);
    }

    @Test
    public void macAddressAsStringAndAsNumber() {
        assertEquals("10:48:b1", utils.getMacAddress(ctx, utils.MAC_TYPE_STRING));
        assertEquals("1672177", utils.getMacAddress(ctx, utils.MAC_TYPE_INTEGER));
    }

    @Test
    public void serverUrls() {
        String ip = "http://203.0.113.10";
        assertEquals(ip + "/app/xm/syroto/brolife/calculator/index.htm", utils.GetURL(utils.APP, ctx));
        // The AUTH kind appends the string form of the MAC address, the same value checked at 52,
        // as the stbid query parameter.
        assertEquals(ip + ":12080/ott-auth/user/authoriry?stbid=10:48:b1", utils.GetURL(utils.AUTH, ctx));
        assertEquals(ip + "/update/Syroto_Brolife_KeXueJiSuanQi/version.json", utils.GetURL(utils.UPDATE_VERSION, ctx));
        assertEquals(ip + "/update/Syroto_Brolife_KeXueJiSuanQi/Syroto_Brolife_KeXueJiSuanQi.apk",
                utils.GetURL(utils.UPDATE_APPNAME, ctx));
        assertEquals(ip + "/app/xm/syroto/brolife/index.htm", utils.GetURL(utils.APP_BACK_URL, ctx));
        assertEquals(ip + ":9080", utils.GetURL(utils.PROXY_IP_PORT, ctx));
        assertEquals(ip + ":20080", utils.GetURL(utils.PT_IP_PORT, ctx));
        // A kind matching no constant, such as 0, yields only the scheme prefix.
        assertEquals("http://", utils.GetURL(0, ctx));
    }

    @Test
    public void fetchesTheAppUrlFromTheServerThatUrlAppIpNames() throws Exception {
        // Port 0 makes the system choose a free port, which is read back at 82.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Echoing the request path proves which path the client asked for, and the two lines
            // check how line breaks come through.
            byte[] body = ("first\nsecond " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String appIp = utils.URL_APP_IP;
        try {
            // Both the proxy URL and the APP URL now point at the local server, so the host for
            // these kinds is read from this field on each call.
            utils.URL_APP_IP = "127.0.0.1:" + server.getAddress().getPort();
            assertEquals("http://" + utils.URL_APP_IP + ":9080", utils.GetURL(utils.PROXY_IP_PORT, ctx));
            // The expected text ends in a newline although the body did not, so the fetch adds one
            // after each line it reads.
            assertEquals("first\nsecond /app/xm/syroto/brolife/calculator/index.htm\n",
                    utils.getJSONData(utils.GetURL(utils.APP, ctx)));
        } finally {
            utils.URL_APP_IP = appIp;
            server.stop(0);
        }
    }

    @Test
    public void unreachableServerGivesEmptyText() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Binding port 0 and closing the socket leaves a port with no listener, so the connection
        // is refused, the fetch returns "", and exactly one log entry is written under the tag at
        // 99.
        assertEquals("", utils.getJSONData("http://127.0.0.1:" + port + "/version.json"));
        assertEquals(1, ShadowLog.getLogsForTag("SyrotoUtils.getJSONStr").size());
    }

    @Test
    public void cutOffBodyGivesEmptyTextAndEachFetchClosesItsConnection() throws Exception {
        // The header promises 20 bytes but only 9 arrive ("first\nsec") before the stream ends,
        // and an incomplete body yields "".
        assertEquals("", fetchOnce("Content-Length: 20\r\n\r\nfirst\nsec", true));
        assertEquals("ok\n", fetchOnce("Content-Length: 3\r\n\r\nok\n", false));
    }

    /**
     * Serves one raw HTTP response to the single connection the fetch opens on another thread,
     * then returns the fetched text.
     */
    private String fetchOnce(String response, boolean cutOff) throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            FutureTask<String> text = new FutureTask<>(
                    () -> utils.getJSONData("http://127.0.0.1:" + server.getLocalPort() + "/version.json"));
            new Thread(text).start();
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(3000);
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + response).getBytes(StandardCharsets.UTF_8));
                if (cutOff) {
                    // Closing the output half lets the client see end of stream before the
                    // promised length is reached.
                    socket.shutdownOutput();
                }
                String result = text.get(3, TimeUnit.SECONDS);
                // Read returns -1 only after the client closes its side; otherwise the 3000 ms
                // socket timeout throws and the test fails.
                while (socket.getInputStream().read() != -1) {
                    // the request; then the end that the client's close gives
                }
                return result;
            }
        }
    }

    @Test
    public void appVersionFromTheManifestOrNothingWhenNotInstalled() {
        assertEquals(1, utils.getVerCode(ctx));
        assertEquals("1.0", utils.getVerName(ctx));
        // Once the package is gone, the version lookups return -1 and "" instead of throwing.
        shadowOf(ctx.getPackageManager()).removePackage(SyrotoUtils.PACKAGENAME);
        assertEquals(-1, utils.getVerCode(ctx));
        assertEquals("", utils.getVerName(ctx));
    }

    @Test
    public void networkAvailableOnlyWhenTheActiveNetworkIsConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(utils.isNetworkAvailable(ctx));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(utils.isNetworkAvailable(ctx));
        // A null active network also counts as unavailable rather than causing an error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(utils.isNetworkAvailable(ctx));
    }
}
