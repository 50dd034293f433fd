/*
 * Wraps the remote REST API for the Android core. It signs a fixed user in to a Cognito user pool,
 * then sends GET and POST requests through a shared OkHttp client with the resulting ID token in a
 * header. The read methods (beacons, surfaces, settings, retry policy, a keyed value) parse JSON
 * replies into model objects and return null on any failure. The write methods turn observations
 * into string entries of a JSON array and post them, gated by three upload flags that getSettings
 * refreshes from the server. Every request goes through getAuthToken, which signs in on first use,
 * and reports its round-trip time to the TimeHandler.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.regions.Regions;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudApiClient {
    /**
     * Content type for every POST body built in sendPost.
     */
    private final static MediaType mediaType = MediaType.get(Surface.decode(""));
    /**
     * One static client is shared by all instances, so every CloudApiClient uses the same OkHttp
     * connection pool and dispatcher.
     */
    private final static OkHttpClient httpClient = new OkHttpClient();
    private final PrefStore prefStore;
    private final TimeHandler timeHandler;
    private final String userName;
    private final Context context;
    private final String apiKey;
    /**
     * The three upload flags start true, so data is sent until getSettings has run. getSettings
     * then sets each flag to false only when the server explicitly says false.
     */
    private boolean sendRawData = true;
    private boolean sendPositionData = true;
    private boolean sendBeaconBatteryLevel = true;
    /**
     * Created lazily by authenticate on the first getAuthToken call and kept for the life of this
     * client.
     */
    private CognitoUser cognitoUser;
    /**
     * Nothing in this class assigns sessionReady or idToken beyond these initial values.
     * getAuthToken only polls sessionReady and returns idToken, so they are left package-visible.
     */
    boolean sessionReady = false;
    String idToken = null;
    private final CognitoAuthHandler authHandler = new CognitoAuthHandler(this);
    final String password;

    CloudApiClient(Context context, String apiKey, String username, String password, TimeHandler timeHandler, PrefStore prefStore) {
        this.context = context;
        this.apiKey = apiKey;
        this.userName = username;
        this.password = password;
        this.timeHandler = timeHandler;
        this.prefStore = prefStore;
    }

    //Get the list of beacons, which is needed to construct the Beacon objects
    public List<Beacon> getBeacons() {
        try {
            // sendGet returns null when no token could be obtained, which lands in the else branch
            // below.
            final Response response = sendGet(BeaconLastSeen.decode(""));
            if (response != null && response.code() == 200 && response.body() != null) {
                // The body is read fully into a string before the response is closed, so the JSON
                // can be parsed after the connection is released.
                final JSONArray rawList = new JSONArray(response.body().string());
                response.close();
                final List<Beacon> result = new ArrayList<>();
                for (int index = 0; index < rawList.length(); index++) {
                    final JSONObject data = rawList.getJSONObject(index);
                    // Each element must hold a nested object with these fields. A missing field
                    // throws JSONException, and a non-numeric fourth value throws
                    // NumberFormatException. Either is caught below, so one bad element makes the
                    // whole call return null, not a partial list.
                    final Beacon beacon = new Beacon(data.getJSONObject(Surface.decode("")).getString(BeaconLastSeen.decode("")),
                            data.getJSONObject(Surface.decode("")).getString(BeaconLastSeen.decode("")),
                            data.getJSONObject(Surface.decode("")).getString(BeaconLastSeen.decode("")),
                            Integer.parseInt(data.getJSONObject(Surface.decode("")).getString(BeaconLastSeen.decode(""))),
                            data.getJSONObject(Surface.decode("")).getString(BeaconLastSeen.decode("")));
                    result.add(beacon);
                }
                // An empty JSON array gives an empty list, which callers can tell apart from the
                // null returned on any failure.
                return result;
            } else {
                Log.e(Surface.decode(""), BeaconLastSeen.decode(""));
                if (response != null)
                    response.close();
            }
        } catch (Exception exception) {
            Log.e(BeaconLastSeen.decode(""), Surface.decode(""), exception);
        }
        return null;
    }

    //Retrieve list of surfaces, which is needed to construct the Surface objects
    public List<Surface> getSurfaces() {
        try {
            final Response response = sendGet(BeaconLastSeen.decode(""));
            if (response != null && response.code() == 200 && response.body() != null) {
                final JSONArray rawList = new JSONArray(response.body().string());
                response.close();
                final List<Surface> result = new ArrayList<>();
                for (int index = 0; index < rawList.length(); index++) {
                    final JSONObject data = rawList.getJSONObject(index);
                    // Optional fields fall back to defaults: 0.0 for the two doubles, null for the
                    // integer and false for the boolean. The conditional that yields null has type
                    // Integer, so no unboxing happens when the field is absent.
                    final Surface surface = new Surface(data.getJSONObject(Surface.decode("")).getString(BeaconLastSeen.decode("")),
                            data.getJSONObject(Surface.decode("")).getString(BeaconLastSeen.decode("")),
                            data.has(Surface.decode("")) ? Double.parseDouble(data.getJSONObject(BeaconLastSeen.decode("")).getString(Surface.decode(""))) : 0.0,
                            data.has(BeaconLastSeen.decode("")) ? Double.parseDouble(data.getJSONObject(Surface.decode("")).getString(BeaconLastSeen.decode(""))) : 0.0,
                            apiKey,
                            data.has(Surface.decode("")) ? Integer.parseInt(data.getJSONObject(BeaconLastSeen.decode("")).getString(Surface.decode(""))) : null,
                            data.has(BeaconLastSeen.decode("")) && data.getJSONObject(Surface.decode("")).getBoolean(BeaconLastSeen.decode(""))
                    );
                    result.add(surface);
                }
                return result;
            } else {
                Log.e(Surface.decode(""), BeaconLastSeen.decode(""));
                if (response != null)
                    response.close();
            }
        } catch (Exception exception) {
            Log.e(Surface.decode(""), BeaconLastSeen.decode(""), exception);
        }
        return null;
    }

    /**
     * Posts a key, the user id and the client version, together with one fixed field. It returns
     * one string field of the JSON reply, or null on a non-200 status, missing token, missing body
     * or any exception.
     */
    public String requestValue(final String key, final String userId, final String clientVersion) {
        final JSONObject data = new JSONObject();
        try {
            data.put(BeaconLastSeen.decode(""), Surface.decode(""));
            data.put(BeaconLastSeen.decode(""), key);
            data.put(Surface.decode(""), userId);
            data.put(BeaconLastSeen.decode(""), clientVersion);
            final Response response = sendPost(Surface.decode(""), data);
            if (response != null && response.code() == 200 && response.body() != null) {
                final JSONObject rawValue = new JSONObject(response.body().string());
                final String value = rawValue.getString(Surface.decode(""));
                response.close();
                return value;
            } else {
                Log.e(BeaconLastSeen.decode(""), "");
                if (response != null)
                    response.close();
            }
        } catch (Exception exception) {
            Log.e(BeaconLastSeen.decode(""), "", exception);
        }
        return null;
    }

    //Get the global settings from the API server
    public Settings getSettings() {
        try {
            final Response response = sendGet(Surface.decode(""));
            if (response != null && response.code() == 200 && response.body() != null) {
                final JSONObject data = new JSONObject(response.body().string());
                response.close();

                // A missing nested settings object is not an error. The UUID list is then empty
                // and both long values are passed as null.
                final JSONObject bluetoothSettings = data.has(BeaconLastSeen.decode("")) ? data.getJSONObject(Surface.decode("")) : null;
                final JSONArray uuidArray = (bluetoothSettings != null && bluetoothSettings.has(BeaconLastSeen.decode(""))) ? bluetoothSettings.getJSONArray(Surface.decode("")) : null;
                final List<String> beaconUUIDs = new ArrayList<>();
                if (uuidArray != null) {
                    for (int index = 0; index < uuidArray.length(); index++) {
                        beaconUUIDs.add(uuidArray.getString(index));
                    }
                }

                // The conditionals that mix null with getLong or getBoolean have boxed types, so
                // absent settings reach the constructor as null, not as zero or false.
                final Settings settings = new Settings(apiKey,
                        beaconUUIDs,
                        bluetoothSettings == null ? null : bluetoothSettings.getLong(BeaconLastSeen.decode("")),
                        bluetoothSettings == null ? null : bluetoothSettings.getLong(Surface.decode("")),
                        data.has(BeaconLastSeen.decode("")) ? data.getBoolean(Surface.decode("")) : null,
                        data.has(BeaconLastSeen.decode("")) ? data.getBoolean(Surface.decode("")) : null,
                        data.has(BeaconLastSeen.decode("")) ? data.getBoolean(Surface.decode("")) : null
                );

                // null counts as enabled. For example, a reply without the raw-data setting keeps
                // sendRawData true, while an explicit false turns off sendLogLines,
                // sendBluetoothObservations and sendSteps until the next getSettings call.
                sendRawData = settings.getSendRawData() == null || settings.getSendRawData();
                sendPositionData = settings.getSendPositionData() == null || settings.getSendPositionData();
                sendBeaconBatteryLevel = settings.getSendBeaconBatteryLevel() == null || settings.getSendBeaconBatteryLevel();
                return settings;

            } else {
                Log.e(BeaconLastSeen.decode(""), Surface.decode(""));
                if (response != null)
                    response.close();
            }
        } catch (Exception exception) {
            Log.e(BeaconLastSeen.decode(""), Surface.decode(""), exception);
        }
        return null;
    }

    //Request the retry policy from the API
    public RetryPolicy getRetryPolicy() {
        try {
            final Response response = sendGet(Surface.decode(""));
            if (response != null && response.code() == 200 && response.body() != null) {
                final JSONObject data = new JSONObject(response.body().string());
                // All three fields are required here. A missing one throws JSONException, which is
                // caught and makes the method return null.
                final boolean deleteExpired = data.getBoolean(BeaconLastSeen.decode(""));
                final boolean deleteOnQuotaExceeded = data.getBoolean(Surface.decode(""));
                return new RetryPolicy(data.getInt(BeaconLastSeen.decode("")),
                        deleteExpired, deleteOnQuotaExceeded);
            } else {
                Log.e(BeaconLastSeen.decode(""), Surface.decode(""));
                if (response != null)
                    response.close();
            }
        } catch (IOException | JSONException exception) {
            Log.e(Surface.decode(""), BeaconLastSeen.decode(""), exception);
        }
        return null;
    }

    //Generic getter, which will add all the authentication headers etc
    private Response sendGet(String endpoint) throws IOException {
        // Blocks for up to about ten seconds on the first call while sign-in completes. See
        // getAuthToken.
        String token = getAuthToken();
        if (token == null) {
            // A null return means no request was sent. Every caller checks for null before reading
            // the response.
            return null;
        }
        final Request request = new Request.Builder().url(Surface.decode("") + endpoint).header(BeaconLastSeen.decode(""), token).build();
        // elapsedRealtime is monotonic, so the measured duration is not affected by wall-clock
        // changes during the call.
        final long startTime = SystemClock.elapsedRealtime();
        // Runs the call synchronously on the current thread, wrapped so Firebase Performance
        // Monitoring can record it.
        final Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        final long elapsed = SystemClock.elapsedRealtime() - startTime;
        // Passes one response header together with the locally measured round trip, so the
        // TimeHandler can relate server time to local time.
        timeHandler.processAPITime(response.header(Surface.decode("")), elapsed);
        return response;
    }

    //Generic sender, which will add all the authentication headers etc
    private Response sendPost(String endpoint, JSONObject data) throws IOException {
        String token = getAuthToken();
        if (token == null) {
            return null;
        }
        final RequestBody body = RequestBody.create(data.toString(), mediaType);
        // Same token handling and timing as sendGet, but with the JSON object serialised as the
        // request body.
        final Request request = new Request.Builder().url(BeaconLastSeen.decode("") + endpoint).header(Surface.decode(""), token).post(body).build();
        final long startTime = SystemClock.elapsedRealtime();
        final Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        final long elapsed = SystemClock.elapsedRealtime() - startTime;
        timeHandler.processAPITime(response.header(BeaconLastSeen.decode("")), elapsed);
        return response;
    }

    //Send one or multiple observations to the API
    private List<Integer> sendSequenced(final List<? extends Sequenced> observations, String observationFunction) {
        final String userId = prefStore.getUserId(context);
        final List<Integer> result = new ArrayList<>();
                // Batches of more than 500 are refused whole: nothing is sent and an empty list is
                // returned. Callers must split larger lists themselves. A batch of exactly 500 is
                // accepted.
                if (observations.size() <= 500) {
                    final JSONArray observationList = new JSONArray();
                    for (final Sequenced item : observations) {
                        // Each item becomes one string entry: the user id, the item's own string
                        // form and the API key, joined by fixed separators.
                        observationList.put(userId + Surface.decode("") + item + BeaconLastSeen.decode("") +
                                apiKey);
                        result.add(item.getSequenceNumber());
                    }
                    // The returned sequence numbers acknowledge the items as delivered. For items
                    // 7, 8 and 9 the result is [7, 8, 9] on success, and [] if the post fails, so
                    // the caller keeps all three for a later retry.
                    if (!postArray(observationFunction, observationList)) result.clear();
                } else Log.e(Surface.decode(""), BeaconLastSeen.decode(""));
        return result;
    }

    //Constructs and sends a JSON array of information to send to the API
    private boolean postArray(String observationFunction, JSONArray observationList) {
        // The finally block closes the response on every path, including the early return of true.
        Response response = null;
            try {
                final JSONObject data = new JSONObject();
                data.put(Surface.decode(""), observationList);
                response = sendPost(observationFunction, data);
                // Success needs a 200 status and a non-null body. The body itself is never read.
                if (response != null && response.code() == 200 && response.body() != null) {
                    return true;
                } else {
                    Log.e(BeaconLastSeen.decode(""), Surface.decode("") + observationFunction);
                }
            } catch (Exception exception) {
                Log.e(BeaconLastSeen.decode(""), Surface.decode("") + observationFunction, exception);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        return false;
    }

    //Used to send the user temporaryName to the API
    public boolean sendUserData(String temporaryName, String clientVersion) {
        boolean userOk = false;
        boolean versionOk = false;
        final String userId = prefStore.getUserId(context);
            // An unknown or empty user id skips both requests and returns false at once.
            if (userId != null && !userId.equalsIgnoreCase("")) {
                final JSONObject user = new JSONObject();
                try {
                    user.put(Surface.decode(""), apiKey);
                    user.put(BeaconLastSeen.decode(""), userId);
                    user.put(Surface.decode(""), temporaryName);
                    user.put(BeaconLastSeen.decode(""), clientVersion);
                    // The first request registers the user. The second one below sends a single
                    // joined string built from the same values. The second is sent even if the
                    // first failed.
                    Response response = sendPost(Surface.decode(""), user);
                    if (response != null && response.code() == 200) {
                        userOk = true;
                    } else {
                        // If no token was available, response is null and the logged message ends
                        // with the text "null".
                        Log.e(BeaconLastSeen.decode(""), Surface.decode("") + response);
                    }
                    if (response != null) {
                        response.close();
                    }
                    final JSONObject version = new JSONObject();
                    version.put(BeaconLastSeen.decode(""), userId + Surface.decode("") + temporaryName + BeaconLastSeen.decode("") + clientVersion + Surface.decode("") + apiKey);
                    Response versionResponse = sendPost(BeaconLastSeen.decode(""), version);
                    if (versionResponse != null && versionResponse.code() == 200) {
                        versionOk = true;
                    } else {
                        Log.e(Surface.decode(""), BeaconLastSeen.decode("") + versionResponse);
                    }
                    if (versionResponse != null) {
                        versionResponse.close();
                    }
                } catch (JSONException exception) {
                    Log.e(Surface.decode(""), BeaconLastSeen.decode(""), exception);
                } catch (IOException exception) {
                    Log.e(Surface.decode(""), BeaconLastSeen.decode(""), exception);
                }
            } else {
                Log.e(Surface.decode(""), BeaconLastSeen.decode(""));
                return false;
            }
        // True only when both requests returned 200. An exception thrown between them leaves the
        // later flag false.
        return userOk && versionOk;
    }

    /**
     * An empty list means either nothing was acknowledged or position upload is disabled. The
     * caller cannot tell the two apart.
     */
    public List<Integer> sendPositions(List<Position> observations) {
        List<Integer> result = new ArrayList<>();
            if (sendPositionData) {
                result = sendSequenced(observations, Surface.decode(""));
            }
        return result;
    }

    /**
     * Gated by sendRawData, like sendBluetoothObservations and sendSteps.
     */
    public List<Integer> sendLogLines(List<LogLine> observations) {
        List<Integer> result = new ArrayList<>();
            if (sendRawData) {
                result = sendSequenced(observations, BeaconLastSeen.decode(""));
            }
        return result;
    }

    public List<Integer> sendBluetoothObservations(List<BluetoothObservation> observations) {
        List<Integer> result = new ArrayList<>();
            if (sendRawData) {
                result = sendSequenced(observations, Surface.decode(""));
            }
        return result;
    }

    public List<Integer> sendSteps(List<Step> observations) {
        List<Integer> result = new ArrayList<>();
            if (sendRawData) {
                result = sendSequenced(observations, BeaconLastSeen.decode(""));
            }
        return result;
    }

    /**
     * Unlike sendSequenced, this method splits long lists instead of refusing them. With 1200
     * items it posts 500, 500 and then 200. The post results are ignored, so failed entries are
     * not reported to the caller.
     */
    public void sendBeaconBatteryLevel(List<BeaconBatteryLevel> observations) {
            if (sendBeaconBatteryLevel) {
                final String userId = prefStore.getUserId(context);
                JSONArray observationList = new JSONArray();
                int index = 0;
                for (final BeaconBatteryLevel battery : observations) {
                    observationList.put(userId + BeaconLastSeen.decode("") + battery + Surface.decode("") +
                            apiKey);
                    index++;
                    // A full chunk of 500 is flushed and the counter reset. With exactly 500 items
                    // this leaves an empty array, which the final post still sends.
                    if (index == 500) {
                        postArray(BeaconLastSeen.decode(""), observationList);
                        observationList = new JSONArray();
                        index = 0;
                    }
                }
                // Always posts the remainder, even when it is empty. An empty input list therefore
                // sends one post with an empty array.
                postArray(Surface.decode(""), observationList);
            }
    }

    public void sendLastSeen(List<BeaconLastSeen> observations) {
            // Gated by the same sendBeaconBatteryLevel flag as the battery upload. The chunking
            // and reporting behave exactly as in sendBeaconBatteryLevel.
            if (sendBeaconBatteryLevel) {
                final String userId = prefStore.getUserId(context);
                JSONArray observationList = new JSONArray();
                int index = 0;
                for (final BeaconLastSeen beacon : observations) {
                    observationList.put(userId + BeaconLastSeen.decode("") + beacon + Surface.decode("") +
                            apiKey);
                    index++;
                    if (index == 500) {
                        postArray(BeaconLastSeen.decode(""), observationList);
                        observationList = new JSONArray();
                        index = 0;
                    }
                }
                postArray(Surface.decode(""), observationList);
            }
    }

    private String getAuthToken() {
        // Sign-in happens once, on the first request. Later calls reuse cognitoUser.
        if (cognitoUser == null) {
            authenticate();
        }
        int count = 0;
        // Polls every 500 ms, up to 20 times, so it waits at most about ten seconds for the
        // session flag to be set.
        while (!sessionReady && count < 20) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag so callers further up can still see the
                // interruption, and stops waiting at once.
                Thread.currentThread().interrupt();
                break;
            }
            count++;
        }

        // A timeout is only logged. The method still asks for the session and returns whatever
        // idToken holds, which may be null.
        if (!sessionReady) {
            Log.e(BeaconLastSeen.decode(""), Surface.decode(""));
        }
        // Called on every request, not only the first, with the same handler used for sign-in.
        cognitoUser.getSession(authHandler);
        return idToken;
    }

    private void authenticate() {
        // The pool is built with the region fixed to US_EAST_1 and the credentials given to the
        // constructor.
        CognitoUserPool userPool = new CognitoUserPool(context, BeaconLastSeen.decode(""), Surface.decode(""), BeaconLastSeen.decode(""), Regions.US_EAST_1);
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(userName, password, null);
        cognitoUser = userPool.getUser();
        // The boolean argument asks the SDK to run sign-in in the background. Running the returned
        // Runnable starts it, and this method returns before the session exists, which is why
        // getAuthToken polls sessionReady.
        cognitoUser.initiateUserAuthentication(authenticationDetails, authHandler, true).run();

    }
}
