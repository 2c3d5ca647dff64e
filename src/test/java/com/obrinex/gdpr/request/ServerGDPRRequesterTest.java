/*
 * Tests the GDPR requester against the stub privacy backend, which the tests drive and read
 * through plain GETs on its /_stub paths. One test makes the main host fail and requests with both
 * the main and the reserve URL. It expects the German parameters to arrive anyway, and the stub
 * log to show a 503 from the main host and a 200 from the reserve. The other test expects a direct
 * API call with an unknown public key to throw HttpException.
 */
package com.obrinex.gdpr.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mirorix.rest.HttpException;
import com.mirorix.rest.HttpRequester;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerGDPRRequesterTest {

    static final String MAIN = "https://privacy0.gamestudio.example/api/v3/privacy/";
    static final String RESERVE = "https://privacy1.gamestudio.example/api/v3/privacy/";

    /**
     * Every path goes to the main host, where the stub's control endpoints live; the body comes
     * back as UTF-8 text, which callers ignore for fail and ok and read for log.
     */
    static String stub(String path) throws Exception {
        try (InputStream in = new URL("https://privacy0.gamestudio.example" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void mainDomainFailingFallsBackToReserve() throws Exception {
        stub("/_stub/fail?host=privacy0.gamestudio.example");
        try {
            // Subscribed before request() so parameters published during the request are caught;
            // take(1) completes the observer after the first set, which lets await return.
            io.reactivex.observers.TestObserver<GDPRParams> arrived = GDPRRequest.arrivalOfParameters.take(1).test();
            new ServerGDPRRequester(new RequestData("YOUR_PUBLIC_API_KEY", MAIN, RESERVE, "de")).request();
            assertTrue(arrived.await(10, TimeUnit.SECONDS));
            assertEquals("Datenschutz", arrived.values().get(0).getTitle());
            assertTrue(arrived.values().get(0).getShowOnStart());
            String log = stub("/_stub/log");
            assertTrue(log.contains("privacy0.gamestudio.example GET /api/v3/privacy/?lang=de&public_api_key=YOUR_PUBLIC_API_KEY 503"));
            assertTrue(log.contains("privacy1.gamestudio.example GET /api/v3/privacy/?lang=de&public_api_key=YOUR_PUBLIC_API_KEY 200"));
        } finally {
            // Restores the main host even when an assertion fails, so later tests don't inherit a
            // failing main host.
            stub("/_stub/ok?host=privacy0.gamestudio.example");
        }
    }

    @Test
    public void unknownPublicApiKeyIsAnHttpError() {
        GDPRApi api = new HttpRequester().create(GDPRApi.class);
        assertThrows(HttpException.class, () -> api.getData(MAIN, "en", "UNKNOWN_KEY"));
    }
}
