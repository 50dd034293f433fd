/*
 * Cognito calls getAuthenticationDetails first, then onSuccess or onFailure. Only onSuccess writes
 * to the client, so a failed sign-in is only logged and leaves the client's idToken and
 * sessionReady as they were.
 */
package net.pelvevik.android.core;

import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;

/**
 * Signs the client in: answers the user pool with the user's name and the client's password, and hands the
 * session's id token to the client.
 */
final class CognitoAuthHandler implements AuthenticationHandler {

    private final CloudApiClient client;

    CognitoAuthHandler(CloudApiClient client) {
        this.client = client;
    }

    @Override
    public void getAuthenticationDetails(AuthenticationContinuation continuation, String userId) {
        // The user id is the one Cognito passes in, while the password comes from the client;
        // continueTask then lets the sign-in go on to its result.
        continuation.setAuthenticationDetails(new AuthenticationDetails(userId, client.password, null));
        continuation.continueTask();
    }

    @Override
    public void onSuccess(CognitoUserSession session) {
        // The token is stored before sessionReady is set, so the flag is raised only once a token
        // is in place.
        client.idToken = session.getIdToken().getJWTToken();
        client.sessionReady = true;
    }

    @Override
    public void onFailure(Exception exception) {
        Log.e("PelveVik", "Sign-in failed", exception);
    }
}
