/*
 * Checks, under Robolectric, the SDK calls that need no server: init's argument checks,
 * checkDSCardsInstalled against the shadow package manager, and the lookup of response values by
 * code and by string. Each helper gives the callback a one-element array to write into and reads
 * it right after the call. A callback that has not run by then leaves null, and the assertion
 * fails.
 */
package cards.digitalstar.partnerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cards.digitalstar.digitalstarcardssdk.DSCards;
import cards.digitalstar.digitalstarcardssdk.DSManager;
import cards.digitalstar.digitalstarcardssdk.DSResponses;
import cards.digitalstar.digitalstarcardssdk.DSResponses.InitResponse;

@RunWith(RobolectricTestRunner.class)
public class DSCardsTest {
    private final DSCards cards = DSManager.getDSCards();
    private final Context context = RuntimeEnvironment.getApplication();

    private InitResponse init(String serviceId, String secret, Context context) {
        InitResponse[] result = new InitResponse[1];
        // The lambda cannot assign a local variable, so it writes into the array slot instead.
        cards.init(serviceId, secret, context, response -> result[0] = response);
        return result[0];
    }

    private DSResponses.CheckDSCardsInstalledResponse checkInstalled() {
        DSResponses.CheckDSCardsInstalledResponse[] result = new DSResponses.CheckDSCardsInstalledResponse[1];
        cards.checkDSCardsInstalled(response -> result[0] = response);
        return result[0];
    }

    @Test
    public void initSucceedsWithAnApplicationContext() {
        assertEquals(InitResponse.FinishedSuccessfully, init("svc-1", "secret-1", context));
    }

    @Test
    public void initReportsTheFirstHarmlessMistake() {
        // With both ID and secret empty, InvalidServiceID is expected, so the ID is checked before
        // the secret.
        assertEquals(InitResponse.InvalidServiceID, init("", "", context));
        assertEquals(InitResponse.InvalidServiceSecretKey, init("svc-1", null, context));
        assertEquals(InitResponse.InvalidContext, init("svc-1", "secret-1", null));
    }

    @Test
    public void checkDSCardsInstalledFollowsThePackageManager() {
        init("svc-1", "secret-1", context);
        // Robolectric's package manager starts without the cards app, so the first check expects
        // Uninstalled.
        assertEquals(DSResponses.CheckDSCardsInstalledResponse.Uninstalled, checkInstalled());

        PackageInfo cardsApp = new PackageInfo();
        cardsApp.packageName = "cards.digitalstar.digitalstarandroid";
        // Registering a package with that name is all it takes for the same call to report
        // Installed.
        shadowOf(context.getPackageManager()).installPackage(cardsApp);
        assertEquals(DSResponses.CheckDSCardsInstalledResponse.Installed, checkInstalled());
    }

    @Test
    public void responsesAreFoundByCodeAndByString() {
        assertEquals(InitResponse.InvalidServiceSecretKey, InitResponse.fromValue(2));
        // A code that has no value gives null rather than throwing.
        assertNull(InitResponse.fromValue(7));
        assertEquals(DSResponses.AccountType.AdvertisingID, DSResponses.AccountType.fromValue(3));
        assertEquals(DSResponses.AccountType.AdvertisingID, DSResponses.AccountType.fromValue("advId"));
        // String lookup needs the exact string: advId matches, and the prefix adv does not.
        assertNull(DSResponses.AccountType.fromValue("adv"));
        assertEquals(DSResponses.OpenOfferResponse.InvalidOfferID, DSResponses.OpenOfferResponse.fromValue(0));
        assertEquals(DSResponses.OpenClusterResponse.FinishedSuccessfully, DSResponses.OpenClusterResponse.fromValue(9));
        // Codes belong to each enum: 0 names InvalidOfferID in OpenOfferResponse but nothing in
        // OpenClusterResponse.
        assertNull(DSResponses.OpenClusterResponse.fromValue(0));
        assertEquals(DSResponses.GetClusterDataResponse.ServerResponseError, DSResponses.GetClusterDataResponse.fromValue(5));
    }
}
