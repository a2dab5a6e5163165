/*
 * Tests MoonWishFcmService against SnsStandIn, a local HTTP server that each test starts afresh
 * and names to the app through the moonwish.sns.endpoint system property. Token tests read the
 * endpoint ARN the service keeps under endpointArn and compare it with the endpoints the server
 * holds. Message tests read what the NotificationManager has posted.
 */
package jp.co.sollavan.moonwish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sns.SnsStandIn;

@RunWith(RobolectricTestRunner.class)
public class MoonWishFcmServiceTest {
    private SnsStandIn sns;
    private MoonWishFcmService service;
    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        sns = new SnsStandIn();
        // Set before the service is built and cleared in tearDown, so every test talks only to its
        // own server.
        System.setProperty("moonwish.sns.endpoint", sns.url());
        service = Robolectric.setupService(MoonWishFcmService.class);
        pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty("moonwish.sns.endpoint");
        sns.stop();
    }

    @Test
    public void newTokenCreatesThenReusesEndpoint() {
        service.onNewToken("token-1");
        String arn = pref.getString("endpointArn", "");
        // The server builds the ARN from the PlatformApplicationArn the service sends, swapping
        // app for endpoint, so this prefix checks that argument too.
        assertTrue(arn.startsWith("arn:aws:sns:ap-northeast-1:000000000000:endpoint/GCM/MoonWish/"));
        assertEquals("token-1", sns.endpoints.get(arn).get("Token"));
        assertEquals("true", sns.endpoints.get(arn).get("Enabled"));

        // A new token updates the saved endpoint instead of creating a second one.
        service.onNewToken("token-2");
        assertEquals(arn, pref.getString("endpointArn", ""));
        assertEquals(1, sns.endpoints.size());
        assertEquals("token-2", sns.endpoints.get(arn).get("Token"));

        // An endpoint deleted on the server is created again.
        sns.endpoints.clear();
        // With the endpoint gone the server answers the update with 404, and the service must
        // create a new endpoint.
        service.onNewToken("token-3");
        assertEquals("token-3", sns.endpoints.get(pref.getString("endpointArn", "")).get("Token"));
    }

    @Test
    public void arnIsRecoveredFromSameTokenError() {
        // An endpoint already holding token-3 but a CustomUserData of "other" makes
        // CreatePlatformEndpoint fail with an error message naming its ARN. The service must take
        // the ARN from that message and enable the endpoint again.
        Map<String, String> held = new HashMap<>();
        held.put("Token", "token-3");
        held.put("Enabled", "false");
        held.put("CustomUserData", "other");
        String arn = "arn:aws:sns:ap-northeast-1:000000000000:endpoint/GCM/MoonWish/held";
        sns.endpoints.put(arn, held);

        service.onNewToken("token-3");
        assertEquals(arn, pref.getString("endpointArn", ""));
        assertEquals("true", held.get("Enabled"));
        assertEquals(1, sns.endpoints.size());
    }

    private Notification[] send(Bundle bundle) {
        service.onMessageReceived(new RemoteMessage(bundle));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The manager lists every notification still posted, so a count of 1 after a second
        // message shows it replaced the first.
        return shadowOf(manager).getAllNotifications().toArray(new Notification[0]);
    }

    @Test
    public void messagesBecomeNotificationsOnMainChannel() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Starting MainActivity creates the notification channel whose id the messages must carry.
        Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = manager.getNotificationChannels().get(0).getId();

        Bundle data = new Bundle();
        data.putString("other", "ignored");
        // A data message without a "default" key posts nothing.
        assertEquals(0, send(data).length);

        data.putString("default", "新月です");
        Notification[] shown = send(data);
        assertEquals(1, shown.length);
        assertEquals(channel, shown[0].getChannelId());
        assertEquals("新月です", shown[0].extras.getString(Notification.EXTRA_TEXT));

        Bundle notification = new Bundle();
        // With gcm.n.e set to 1, RemoteMessage treats the bundle as a notification payload whose
        // body is gcm.n.body.
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.body", "願い事の時間です");
        shown = send(notification);
        assertEquals(1, shown.length);
        assertEquals("願い事の時間です", shown[0].extras.getString(Notification.EXTRA_TEXT));
    }
}
