/*
 * Drives the SDK instance from DSManager against a PartnerApiStub server that runs for the whole
 * class, and checks what the SDK sends: paths, form fields, headers, stat events and the deep
 * links it starts. Before each test, queued background work is drained, the request log is cleared
 * and init runs again with valid credentials. After each test, the server type and callback URL go
 * back to Production and empty. Tests read the log through lastRequest and event, and read started
 * activities through Robolectric's shadow of the application.
 */
package cards.digitalstar.partnerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.Settings;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cards.digitalstar.digitalstarcardssdk.DSCards;
import cards.digitalstar.digitalstarcardssdk.DSManager;
import cards.digitalstar.digitalstarcardssdk.DSResponses;
import cards.digitalstar.digitalstarcardssdk.DSResponses.GetClusterDataResponse;
import partnerapi.PartnerApiStub;

/**
 * Every job that talks to the partner API, against the stand-in in stubs/, which the SDK's host
 * names reach through the hosts file and trust store that surefire gives the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerApiTest {
    /**
     * This is the package name the tests register in the shadow package manager to make the cards
     * app appear installed; the store link below targets it.
     */
    private static final String CARDS_PACKAGE = "cards.digitalstar.digitalstarandroid";
    private static final String STORE_PAGE = "market://details?id=" + CARDS_PACKAGE;

    private static PartnerApiStub server;
    /**
     * The counter is static because JUnit builds a new test instance for each test method. It
     * keeps climbing across the class, so each newUser call names an account not used before, for
     * example account-3 on the third call.
     */
    private static int users;

    private final DSCards cards = DSManager.getDSCards();
    private final Application context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = PartnerApiStub.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void initAsAPartnerApp() {
        // Draining first lets requests queued by the previous test reach the log before it is
        // cleared, so they do not show up in this test's log.
        finishBackgroundRequests();
        server.clear();
        cards.init("svc-1", "secret-1", context, response -> { });
    }

    @After
    public void restoreSettings() {
        // Settings a test changed are put back, so the next test starts with the Production host
        // and an empty callback URL.
        cards.setServer(DSResponses.ServerType.Production);
        cards.setActivateOfferCallBackUrl("");
    }

    /** Reports a user not seen before, so the next cluster request fetches a fresh token. */
    private String newUser(DSResponses.UserSolvencyType solvency) {
        String account = "account-" + (++users);
        DSResponses.SetClientInfoResponse[] result = new DSResponses.SetClientInfoResponse[1];
        cards.setClientInfo(account, DSResponses.AccountType.AdvertisingID, solvency, response -> result[0] = response);
        // The result is read at once, so the callback is expected to run before setClientInfo
        // returns. The requests it starts are then waited for, which is how PARTNER_APP_START is
        // in the log when a test looks for it.
        assertEquals(DSResponses.SetClientInfoResponse.FinishedSuccessfully, result[0]);
        finishBackgroundRequests();
        return account;
    }

    /** The SDK's async requests run one after another on AsyncTask's serial executor. */
    private static void finishBackgroundRequests() {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this countDown runs only after
        // every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            // A timeout fails the test after 20 seconds instead of hanging. An interrupt becomes
            // an AssertionError because this helper declares no checked exception.
            assertTrue(done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private GetClusterDataResponse getClusterData(String clusterId, boolean isFirstStart) {
        GetClusterDataResponse[] result = new GetClusterDataResponse[1];
        // The callback is expected to run before getClusterData returns; if it has not, result[0]
        // is still null.
        cards.getClusterData(clusterId, isFirstStart, response -> result[0] = response);
        return result[0];
    }

    private GetClusterDataResponse getClusterDataAsync(String clusterId) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        GetClusterDataResponse[] result = new GetClusterDataResponse[1];
        cards.getClusterDataAsync(clusterId, response -> {
            result[0] = response;
            done.countDown();
        });
        // The async variant may answer on another thread, so the test waits up to 20 seconds for
        // the callback before reading the result.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    private static PartnerApiStub.Request lastRequest(String path) {
        PartnerApiStub.Request last = null;
        // This keeps the last request that matches by prefix, so /partnerapi/getClusterData
        // matches /partnerapi/getClusterData/clusterId/cluster-1/firstStart/1. requests() returns
        // a copy, so requests that arrive during the loop do not disturb it.
        for (PartnerApiStub.Request request : server.requests()) {
            if (request.path.startsWith(path)) {
                last = request;
            }
        }
        if (last == null) {
            fail("The stand-in got no " + path);
        }
        return last;
    }

    private static Map<String, String> event(String name) {
        Map<String, String> found = null;
        for (PartnerApiStub.Request request : server.requests()) {
            // A request matches only with the exact statEvent path and a matching event field; a
            // request without that field gives name.equals(null), which is false. When several
            // match, the last one wins.
            if (request.path.equals("/partnerapi/statEvent") && name.equals(request.form.get("event"))) {
                found = request.form;
            }
        }
        if (found == null) {
            fail("The stand-in got no " + name + " event");
        }
        return found;
    }

    private void installCardsApp() {
        PackageInfo cardsApp = new PackageInfo();
        cardsApp.packageName = CARDS_PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(cardsApp);
    }

    /** The deep links carry the clientId that the last token gave. */
    private void installCardsAppAfterAToken() {
        newUser(DSResponses.UserSolvencyType.NoPay);
        // A new user makes this cluster request fetch a token, and that token's answer carries the
        // clientId (client-42) that the deep links below expect.
        getClusterData("cluster-1", false);
        installCardsApp();
    }

    private String nextStartedUri() {
        // Robolectric removes each started intent as it returns it, so two calls give two
        // successive launches.
        return shadowOf(context).getNextStartedActivity().getDataString();
    }

    @Test
    public void getClusterDataReturnsTheClustersData() throws Exception {
        newUser(DSResponses.UserSolvencyType.NoPay);

        GetClusterDataResponse response = getClusterData("cluster-1", false);
        assertEquals(GetClusterDataResponse.FinishedSuccessfully, response);
        assertEquals("Coffee", new JSONObject(response.getJson()).getString("title"));
        // Without firstStart, the path ends at the cluster ID. The stub strips /firstStart/1
        // before it looks up the cluster, so both requests reach cluster-1.
        assertEquals("/partnerapi/getClusterData/clusterId/cluster-1", lastRequest("/partnerapi/getClusterData").path);

        assertEquals(GetClusterDataResponse.FinishedSuccessfully, getClusterData("cluster-1", true));
        assertEquals("/partnerapi/getClusterData/clusterId/cluster-1/firstStart/1", lastRequest("/partnerapi/getClusterData").path);
    }

    @Test
    public void getClusterDataAnswersAgainAfterAMistake() throws Exception {
        newUser(DSResponses.UserSolvencyType.NoPay);
        // An empty ID is refused, and the test then checks that the rejected call does not stop
        // the next valid one from succeeding.
        assertEquals(GetClusterDataResponse.InvalidClusterID, getClusterData("", false));

        GetClusterDataResponse response = getClusterData("cluster-1", false);
        assertEquals(GetClusterDataResponse.FinishedSuccessfully, response);
        assertEquals("Coffee", new JSONObject(response.getJson()).getString("title"));
    }

    @Test
    public void getClusterDataAsyncHandsTheDataToTheCallback() throws Exception {
        newUser(DSResponses.UserSolvencyType.NoPay);

        GetClusterDataResponse response = getClusterDataAsync("cluster-1");
        assertEquals(GetClusterDataResponse.FinishedSuccessfully, response);
        assertEquals(2, new JSONObject(response.getJson()).getJSONArray("offers").length());

        // Init runs again with a wrong secret, followed by a new user, so the next cluster request
        // asks for a token. The stub refuses that with status 400, which the SDK is expected to
        // report as InvalidInit.
        cards.init("svc-1", "not-the-secret", context, ignored -> { });
        newUser(DSResponses.UserSolvencyType.NoPay);
        assertEquals(GetClusterDataResponse.InvalidInit, getClusterDataAsync("cluster-1"));
    }

    @Test
    public void setClientInfoReportsThePartnerAppStart() {
        // The device ID is set before init runs again, and the test expects it in the fpr field of
        // the start event.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        cards.init("svc-1", "secret-1", context, response -> { });

        String account = newUser(DSResponses.UserSolvencyType.NoPay);

        Map<String, String> start = event("PARTNER_APP_START");
        assertEquals(account, start.get("advId"));
        assertEquals("device-7", start.get("fpr"));
        assertEquals("svc-1", start.get("serviceId"));
    }

    @Test
    public void setClientInfoSendsTheUsersSolvency() {
        newUser(DSResponses.UserSolvencyType.RegularlyPay);

        // RegularlyPay is expected to travel as pc=2; the stub accepts only 0, 1 or 2.
        assertEquals("2", lastRequest("/partnerapi/setClientInfo").form.get("pc"));
    }

    @Test
    public void installDSCardsCountsTheClusterTheUserSaw() {
        // The cluster reported as seen is expected to be remembered: installDSCards reports it in
        // its own event without being given it.
        cards.userSeeDSOffers("cluster-1");
        finishBackgroundRequests();
        assertEquals("cluster-1", event("USER_SEE_DS_OFFERS").get("clusterId"));

        cards.installDSCards();
        finishBackgroundRequests();
        assertEquals("cluster-1", event("USER_GOTO_INSTALL_DS").get("clusterId"));
        assertEquals(STORE_PAGE, nextStartedUri());
    }

    @Test
    public void openOfferLinksTheOfferInTheCardsApp() {
        installCardsAppAfterAToken();

        DSResponses.OpenOfferResponse[] result = new DSResponses.OpenOfferResponse[1];
        cards.openOffer("offer-1", response -> result[0] = response);
        // The result and the event are checked only after draining, since both may come from
        // background work.
        finishBackgroundRequests();

        assertEquals(DSResponses.OpenOfferResponse.FinishedSuccessfully, result[0]);
        assertEquals("offer-1", event("USER_GOTO_DS").get("offerId"));
        assertEquals("dssdk://activateOffer?offerID=offer-1&clientAppID=client-42", nextStartedUri());
    }

    @Test
    public void activateOfferLinksTheOfferInTheCardsApp() {
        installCardsAppAfterAToken();

        DSResponses.ActivateOfferResponse[] result = new DSResponses.ActivateOfferResponse[1];
        cards.activateOffer("offer-2", response -> result[0] = response);
        finishBackgroundRequests();

        assertEquals(DSResponses.ActivateOfferResponse.FinishedSuccessfully, result[0]);
        assertEquals("offer-2", event("USER_GOTO_DS").get("offerId"));
        assertEquals("dssdk://activateOffer?offerID=offer-2&clientAppID=client-42", nextStartedUri());
    }

    @Test
    public void openClusterLinksTheClusterInTheCardsApp() {
        installCardsAppAfterAToken();

        DSResponses.OpenClusterResponse[] result = new DSResponses.OpenClusterResponse[1];
        cards.openCluster("cluster-1", response -> result[0] = response);
        finishBackgroundRequests();

        assertEquals(DSResponses.OpenClusterResponse.FinishedSuccessfully, result[0]);
        assertEquals("cluster-1", event("USER_GOTO_DS").get("clusterId"));
        assertEquals("dssdk://openCluster?clusterID=cluster-1&clientAppID=client-42", nextStartedUri());
    }

    @Test
    public void withoutTheCardsAppOffersAndClustersOpenTheStorePage() {
        // Without the cards app, neither call is expected to answer its callback; each only logs
        // USER_GOTO_INSTALL_DS and opens the store page.
        cards.openOffer("offer-1", response -> fail("openOffer answered " + response));
        finishBackgroundRequests();
        assertEquals("offer-1", event("USER_GOTO_INSTALL_DS").get("offerId"));
        assertEquals(STORE_PAGE, nextStartedUri());

        cards.openCluster("cluster-1", response -> fail("openCluster answered " + response));
        finishBackgroundRequests();
        assertEquals("cluster-1", event("USER_GOTO_INSTALL_DS").get("clusterId"));
        assertEquals(STORE_PAGE, nextStartedUri());
    }

    @Test
    public void openDSCardsStartsTheCardsApp() {
        installCardsApp();
        ComponentName main = new ComponentName(CARDS_PACKAGE, CARDS_PACKAGE + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // This gives the installed package a MAIN/LAUNCHER activity, which openDSCards is expected
        // to start.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);

        cards.openDSCards();

        assertEquals(main, shadowOf(context).getNextStartedActivity().getComponent());
    }

    @Test
    public void setServerDevelopmentSendsRequestsToTheStageHost() {
        cards.setServer(DSResponses.ServerType.Development);
        cards.userSeeDSOffers("cluster-1");
        finishBackgroundRequests();

        assertEquals("stage-api.cards-vendor.example", lastRequest("/partnerapi/statEvent").header("Host"));
    }

    @Test
    public void requestsCarryTheLocaleAndTheSdkHeaders() {
        // The language is expected in the Locale header and the country in the Country header.
        cards.setLocale("de", "AT");
        cards.userSeeDSOffers("cluster-1");
        finishBackgroundRequests();

        PartnerApiStub.Request request = lastRequest("/partnerapi/statEvent");
        assertEquals("AT", request.header("Country"));
        assertEquals("de", request.header("Locale"));
        assertEquals("android", request.header("Platform"));
        assertEquals("api.cards-vendor.example", request.header("Host"));
    }

    @Test
    public void setActivateOfferCallBackUrlReachesTheTokenRequest() {
        // The URL holds its own ? and =, and the test expects it back unchanged after the stub
        // URL-decodes the form field.
        cards.setActivateOfferCallBackUrl("https://partner.example/activated?x=1");
        newUser(DSResponses.UserSolvencyType.NoPay);
        getClusterData("cluster-1", false);

        assertEquals("https://partner.example/activated?x=1", lastRequest("/partnerapi/getToken").form.get("callbackUrl"));
    }

    @Test
    public void getClusterDataReportsWhatTheServerRefuses() {
        cards.init("svc-1", "not-the-secret", context, response -> { });
        newUser(DSResponses.UserSolvencyType.NoPay);
        assertEquals(GetClusterDataResponse.InvalidInit, getClusterData("cluster-1", false));

        cards.init("svc-1", "secret-1", context, response -> { });
        newUser(DSResponses.UserSolvencyType.NoPay);
        GetClusterDataResponse unknown = getClusterData("cluster-x", false);
        assertEquals(GetClusterDataResponse.ServerResponseError, unknown);
        // For an unknown cluster, the stub's 400 body is expected as the error text; trim allows
        // whitespace around it.
        assertEquals("Unknown cluster: cluster-x", unknown.getError().trim());

        // The stub answers 200 with an empty body for a cluster whose offers array is empty, and
        // the test expects that as EmptyClusterData.
        assertEquals(GetClusterDataResponse.EmptyClusterData, getClusterData("cluster-empty", false));
    }

    @Test
    public void mistakesAreAnsweredWithoutARequest() {
        // The log was cleared before the @Before init, so the final empty-log check covers init as
        // well as these calls.
        assertEquals(GetClusterDataResponse.InvalidClusterID, getClusterData("", false));

        DSResponses.OpenOfferResponse[] offer = new DSResponses.OpenOfferResponse[1];
        cards.openOffer("", response -> offer[0] = response);
        assertEquals(DSResponses.OpenOfferResponse.InvalidOfferID, offer[0]);

        DSResponses.OpenClusterResponse[] cluster = new DSResponses.OpenClusterResponse[1];
        cards.openCluster(null, response -> cluster[0] = response);
        assertEquals(DSResponses.OpenClusterResponse.InvalidClusterID, cluster[0]);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, which the test expects as
        // InternetConnectionError.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(GetClusterDataResponse.InternetConnectionError, getClusterData("cluster-1", false));

        // Draining first means any request these calls queued would already be in the log.
        finishBackgroundRequests();
        assertTrue(server.requests().isEmpty());
    }
}
