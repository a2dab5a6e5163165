/*
 * Registers this device's push token with Amazon SNS and shows incoming push messages as
 * notifications. When Firebase hands over a new token, the service loads an access key ID and
 * secret key from a bundled asset and builds an SNS client with them. It then reuses or creates a
 * platform endpoint and sets that endpoint's Token and Enabled attributes. The endpoint ARN is
 * kept in default SharedPreferences under "endpointArn", so later token refreshes update the same
 * endpoint. For an incoming message, the text comes from the data payload's "default" entry, or
 * else from the notification body, and is posted as one notification that opens MainActivity.
 */
package jp.co.sollavan.moonwish;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoonWishFcmService extends FirebaseMessagingService {
    /**
     * keyID and secretKey are filled by sendRegistrationToServer. The credentials object from
     * generateAWSCredentials reads them each time it is asked, so they must be set before any SNS
     * call.
     */
    private String keyID;
    private String secretKey;
    /**
     * Platform application under which createEndpointArn registers each device token.
     */
    private static final String APPLICATION_ARN = "arn:aws:sns:ap-northeast-1:000000000000:app/GCM/MoonWish";
    private static final String ENDPOINT = "https://sns.ap-northeast-1.amazonaws.com";

    @Override
    public void onNewToken(String token) {
        Log.d("MoonWish-MoonWishFcmService", "[SERVICE] Token = " + token);
        sendRegistrationToServer(token);
    }
    //デバイストークンの送信
    @SuppressLint({"LongLogTag"})
    private void sendRegistrationToServer(String deviceToken) {
        // Steps run in a fixed order: load the keys, build the client that reads them, pick or
        // create the endpoint, then push the token to it.
        Log.d("MoonWish-MoonWishFcmService", "sendRegistrationToServer Token = " + deviceToken);

        try {
            //秘密ファイルを取得する
            final AssetManager assetManager = getResources().getAssets();
            // Only one read call of at most 2048 bytes is made, so the whole key file is expected
            // to arrive in that single chunk.
            InputStream inputStream = assetManager.open(CommonUtility.KWIFILE_NAME);
            byte[] buffer = new byte[2048];
            //KEYを取得する。読み込めなかった場合、文字列は "" となる
            secretKey = "";
            keyID = "";
            // read returns -1 at end of stream, so an empty asset skips parsing and both keys stay
            // empty.
            if (inputStream.read(buffer) >= 0) {
                String kStr = new String(buffer);
                Log.d("MoonWish-MoonWishFcmService", "sendRegistrationToServer Read KEY");
                // The limit of 2 splits at the first comma only: the text before it becomes keyID
                // and the rest becomes secretKey. With no comma, reading cArray[1] throws and the
                // catch below runs, so secretKey stays as it was reset.
                String[] cArray = kStr.split(",", 2);
                this.keyID = cArray[0];
                this.secretKey = cArray[1];
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //SNS用の設定を作成
        AmazonSNSClient pushClient = new AmazonSNSClient(generateAWSCredentials());
        //域内のエンドポイントを指定（システムプロパティ moonwish.sns.endpoint で差し替え可能）
        pushClient.setEndpoint(System.getProperty("moonwish.sns.endpoint", ENDPOINT));
        // A stored endpoint ARN is reused. A new endpoint is created when none is stored, or below when it is gone.
        String arn = getEndPointArn();

        //未生成なので生成する
        if (arn.isEmpty()) {
            Log.d("MoonWish-MoonWishFcmService", "sendRegistrationToServer endpointが無いから作る");
            arn = createEndpointArn(deviceToken, pushClient);
        }

        //トークンやステータスを更新
        Map<String, String> attribute = new HashMap<String, String>();
        attribute.put("Token", deviceToken);
        attribute.put("Enabled", "true");
        SetEndpointAttributesRequest endpointRequest = new SetEndpointAttributesRequest()
                .withEndpointArn(arn)
                .withAttributes(attribute);
        // An endpoint deleted on the server answers NotFound; it is created again for this token.
        try {
            pushClient.setEndpointAttributes(endpointRequest);
        } catch (NotFoundException e) {
            // withEndpointArn changes the same request object in place, so the retry sends the
            // same attributes to the new ARN, which createEndpointArn has also stored. A second
            // failure here is not caught and leaves onNewToken.
            pushClient.setEndpointAttributes(endpointRequest.withEndpointArn(createEndpointArn(deviceToken, pushClient)));
        }
    }

    /**
     * Creates an SNS platform endpoint for the token and stores its ARN. If SNS rejects the call
     * because an endpoint with the same token already exists, the ARN is taken from the error text
     * instead, so registering a known token still gives a usable ARN. Any other invalid-parameter
     * error is rethrown.
     */
    @SuppressLint({"LongLogTag"})
    private String createEndpointArn(String deviceToken, AmazonSNSClient pushClient) {
        final CreatePlatformEndpointRequest request = new CreatePlatformEndpointRequest()
                .withPlatformApplicationArn(APPLICATION_ARN)
                .withToken(deviceToken);
        Log.d("MoonWish-MoonWishFcmService", "createEndpointArn Token = " + deviceToken);

        String arn;
        try {
            final CreatePlatformEndpointResult result = pushClient.createPlatformEndpoint(request);
            arn = result.getEndpointArn();
        } catch (InvalidParameterException e) {
            String message = e.getErrorMessage();
            // matches() must cover the whole message, and the capture stops at the first space.
            // For example, "... Endpoint arn:aws:sns:x:1:endpoint/GCM/MoonWish/abc already exists
            // with the same token ..." gives group 1 =
            // "arn:aws:sns:x:1:endpoint/GCM/MoonWish/abc".
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same token.*");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                // the Endpoint Already exists
                arn = m.group(1);
            } else {
                // rethrow
                throw e;
            }
        }
        // The ARN is stored in both the created case and the already-exists case.
        storeEndpointArn(arn);
        return arn;
    }

    @SuppressLint({"LongLogTag"})
    private void storeEndpointArn(String endpointArn) {
        // commit writes synchronously, so a later getEndPointArn in this process sees the new
        // value.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Log.d("MoonWish-MoonWishFcmService","endpointArnを登録。endpointArn: "+endpointArn);

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("endpointArn", endpointArn);
        editor.commit();
    }
    /**
     * Returns the stored ARN, or an empty string when none was saved. sendRegistrationToServer
     * tests isEmpty on the result to decide whether to create an endpoint.
     */
    @SuppressLint({"LongLogTag"})
    private String getEndPointArn() {
        //通知エンドポイント:endpointArn
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String arn = sharedPreferences.getString("endpointArn", "");
        if (arn.equals("")) {	// 無かった場合は空白が返ってくる
            Log.d("MoonWish-MoonWishFcmService","endpointArnが見つかりません");
            return "";
        }
        Log.d("MoonWish-MoonWishFcmService","endpointArn:"+arn);
        return arn;
    }
    /**
     * Returns a live view of the keyID and secretKey fields, not a snapshot: each getter reads its
     * field at call time.
     */
    @SuppressLint({"LongLogTag"})
    private AWSCredentials generateAWSCredentials() {
        return new AWSCredentials() {
            @Override
            public String getAWSAccessKeyId() {
                return keyID;
            }

            @Override
            public String getAWSSecretKey() {
                return secretKey;
            }
        };
    }

    /**
     * A data payload takes precedence. When any data is present, the body is its "default" entry,
     * and the notification payload is not consulted even if that entry is absent. When no body is
     * found, nothing is shown.
     */
    @SuppressLint({"LongLogTag"})
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String body = null;
        Log.d("MoonWish-MoonWishFcmService", "From: " + message.getFrom());

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Log.d("MoonWish-MoonWishFcmService", "Message data payload: " + message.getData());
            body = message.getData().get("default");
        }
        // Check if message contains a notification payload.
        else if (message.getNotification() != null) {
            Log.d("MoonWish-MoonWishFcmService", "Message Notification Body: " + message.getNotification().getBody());
            body = message.getNotification().getBody();
        }
        if (body != null){
            sendNotification(body);
        }
    }

    @SuppressLint({"LongLogTag"})
    private void sendNotification(String messageBody) {
        Log.d("MoonWish-sendNotification","Message Notification Request: " + messageBody);

        //pending intentを生成
        Intent intent = new Intent (this, MainActivity.class);
        //重複起動防止
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Uses request code 0 with FLAG_ONE_SHOT, so this PendingIntent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity (this, 0,intent, PendingIntent.FLAG_ONE_SHOT);

        Uri soundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // CommonUtility.SENDER_ID is passed as the notification channel id. On Android 8 and
        // later, a channel with that id must exist for the notification to appear.
        Notification.Builder notificationBuilder =
                new Notification.Builder(this, CommonUtility.SENDER_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("MoonWish")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is fixed, so each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(59718698, notificationBuilder.build());
    }
}
