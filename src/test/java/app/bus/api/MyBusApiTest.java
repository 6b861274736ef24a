/*
 * Runs MyBusApi against a local HTTP server that answers every request with the current reply text
 * and records each request's Age header. Each call test pings first and then makes one call, so
 * the recorded headers and the parsed replies can be checked. A separate test checks how clearing
 * the shared client is locked.
 */
package app.bus.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.melvadex.mybus.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.mybus.ui.AppException;
import app.mybus.ui.AppSettings;

/** The request token and the reply parsing every schedules call rests on, against a canned local service. */
@RunWith(RobolectricTestRunner.class)
public class MyBusApiTest {
    /**
     * Holds the Age header of each request, in the order the server received them.
     */
    private final List<String> ages = new ArrayList<>();
    /**
     * Holds the body of the next answer, read when a request arrives, so a test sets it just
     * before the call it answers.
     */
    private String reply;
    private HttpServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ages.add(ex.getRequestHeaders().getFirst("Age"));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // These JVM-wide proxy properties send plain HTTP requests made through java.net to the
        // local server, so the test host in the schedule URL never has to resolve. They are
        // cleared in tearDown so later tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        AppSettings settings = AppSettings.getInstance(context);
        settings.setScheduleWsUrl("http://schedules.test.example/SchedulesService.svc");
        settings.setSecToken("BIALA");
        // Dropping the shared client here and in tearDown makes getInstance in each test build one
        // from the settings just written.
        MyBusApi.clearInstance();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        MyBusApi.clearInstance();
    }

    @Test
    public void ageHeaderIsThePingTokenPlusTheCityCode() throws Exception {
        MyBusApi api = MyBusApi.getInstance(context);
        reply = "<int>77</int>";
        api.pingServer();
        reply = "<int>1</int>";
        api.compareScheduleFile(101, 3);
        // "BIALA" adds 66+73+65+76+65 = 345; the ping itself goes out with the start token 60
        assertEquals("405", ages.get(0));
        assertEquals("422", ages.get(1));
    }

    /** A client being built (getInstance holds the class lock) is cleared only after it is done, so the next one takes the new city. */
    @Test
    public void clearingWaitsForAClientBeingBuilt() throws Exception {
        Thread clear = new Thread(MyBusApi::clearInstance);
        // While this thread holds the class monitor, clearInstance must block, so after half a
        // second the thread is still alive. Leaving the block releases it, and the untimed join
        // then waits for it to end.
        synchronized (MyBusApi.class) {
            clear.start();
            clear.join(500);
            assertTrue(clear.isAlive());
        }
        clear.join();
    }

    @Test
    public void versionCheckWithoutANumberFailsTheCall() throws Exception {
        MyBusApi api = MyBusApi.getInstance(context);
        reply = "<int>77</int>";
        api.pingServer();
        // A value that is not a number must give the connection-failure message, not a parsed
        // result.
        reply = "<int>new</int>";
        try {
            api.compareScheduleFile(101, 3);
            fail("a reply without a number must not decide the download");
        } catch (AppException e) {
            assertEquals(context.getString(R.string.rj_server_cant_connect), e.getMessage());
        }
    }

    @Test
    public void malformedReplyFailsTheCall() throws Exception {
        MyBusApi api = MyBusApi.getInstance(context);
        reply = "<int>77</int>";
        api.pingServer();
        // Cut-off XML gives the unreadable-response message, which is distinct from the message in
        // the version check.
        reply = "<Departures time=\"12:00\"><X i=\"1\"";
        try {
            api.getRealTimeTable(1);
            fail("a broken reply must not give a departure list");
        } catch (AppException e) {
            assertEquals(context.getString(R.string.cant_read_server_response), e.getMessage());
        }
    }
}
