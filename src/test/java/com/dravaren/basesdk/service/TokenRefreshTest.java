/*
 * Runs the cloud service against a local HttpServer whose book endpoint answers 1001 unless the
 * request carries the token that the login endpoint hands out. A system property points the SDK
 * host at that server, the session starts with stale values, and the counters show how many logins
 * and book requests the refresh made.
 */
package com.dravaren.basesdk.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.VTServiceManager;
import com.dravaren.basesdk.common.UdidType;
import com.dravaren.basesdk.service.basecloud.IBaseCloudService;
import com.dravaren.basesdk.service.basecloud.callback.BookInfoCallback;
import com.dravaren.basesdk.service.basecloud.entity.BookInfoEntity;
import com.dravaren.basesdk.service.basecloud.impl.d.CloudSession;
import com.dravaren.basesdk.utils.DeviceUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A cloud answer with code 1001 makes TokenRefreshInterceptor log in again and replay the request
 * once with the new session headers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TokenRefreshTest {
    private HttpServer mServer;
    /**
     * Each book request as "token/Cookie" in arrival order; copy-on-write because server threads
     * add while the test thread reads.
     */
    private final List<String> mBookRequests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the handlers run on server threads while the test thread sets or reads
     * these.
     */
    private volatile int mLogins;
    private volatile boolean mAlwaysExpired;
    private String mResult;
    /** The shared stub server's host, if a test before this one set it. */
    private String mSdkHost;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port; the actual port is read back when the host property is
        // built.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every login hands out token t2 and cookie c2 and is counted.
        mServer.createContext("/sdk/login", ex -> {
            mLogins++;
            reply(ex, "{\"code\":0,\"msg\":\"\",\"data\":{\"token\":\"t2\",\"cookie\":\"c2\"}}");
        });
        mServer.createContext("/sdk/book/info", ex -> {
            String token = ex.getRequestHeaders().getFirst("token");
            mBookRequests.add(token + "/" + ex.getRequestHeaders().getFirst("Cookie"));
            // Success needs the fresh token t2 and mAlwaysExpired false; anything else gets the
            // 1001 expiry answer.
            reply(ex, "t2".equals(token) && !mAlwaysExpired
                    ? "{\"code\":0,\"msg\":\"\",\"data\":{\"bookId\":7}}"
                    : "{\"code\":1001,\"msg\":\"token expired\"}");
        });
        mServer.start();
        // The previous value is kept so tearDown can restore it for later tests.
        mSdkHost = System.getProperty("vt.sdk.host");
        System.setProperty("vt.sdk.host", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
        DeviceUtils.init(UdidType.DRAVAREN_ID);
        VTBaseSDKManagerExt.getInstance().initialize(RuntimeEnvironment.getApplication());
        // t1/c1 is the stale session that the first book request carries.
        CloudSession.set("t1", "c1");
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        if (mSdkHost == null) {
            System.clearProperty("vt.sdk.host");
        } else {
            System.setProperty("vt.sdk.host", mSdkHost);
        }
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        // The exact body length goes out with the headers before the body is written; closing the
        // stream ends the exchange.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String getBookInfo() throws InterruptedException {
        // Cleared first so the wait below sees only this call's callback.
        mResult = null;
        VTServiceManager.getService(IBaseCloudService.class).getBookInfo(7, 0, new BookInfoCallback() {
            @Override
            public void onGetBookInfoSuccess(BookInfoEntity entity) {
                mResult = "book " + entity.getBookId();
            }

            @Override
            public void onGetBookInfoFail(int code, String msg) {
                mResult = "fail " + code;
            }
        });
        // Waits up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so
        // callbacks posted there run; on a timeout mResult stays null and the assertions fail.
        for (int i = 0; i < 500 && mResult == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mResult;
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestReplayed() throws InterruptedException {
        assertEquals("book 7", getBookInfo());
        // One login and two requests: first the stale t1/c1, then the replay with t2/c2.
        assertEquals(1, mLogins);
        assertEquals(List.of("t1/c1", "t2/c2"), mBookRequests);
    }

    @Test
    public void replayIsMadeOnlyOnce() throws InterruptedException {
        // The replay with t2 also gets 1001 and no third login follows, so the caller sees fail
        // 1001 after one login and two requests.
        mAlwaysExpired = true;
        assertEquals("fail 1001", getBookInfo());
        assertEquals(1, mLogins);
        assertEquals(2, mBookRequests.size());
    }
}
