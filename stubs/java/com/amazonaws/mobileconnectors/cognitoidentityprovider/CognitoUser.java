package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;

/**
 * Stand-in for a Cognito user (a sign-in service is not rebuilt here): signing in always succeeds and gives a
 * session whose id token is made from the user name.
 */
public final class CognitoUser {

    private String userId;
    private CognitoUserSession session;

    public Runnable initiateUserAuthentication(AuthenticationDetails details, AuthenticationHandler handler,
                                               boolean runInBackground) {
        // Ignores runInBackground, and the sign-in never reaches a server or fails, unlike the
        // SDK's.
        return () -> signIn(details, handler);
    }

    /**
     * Answers the session signed in before, or asks the handler for the user's credentials.
     */
    public void getSession(AuthenticationHandler handler) {
        if (session != null) {
            handler.onSuccess(session);
        } else {
            handler.getAuthenticationDetails(new AuthenticationContinuation(this, handler), userId);
        }
    }

    public void signIn(AuthenticationDetails details, AuthenticationHandler handler) {
        userId = details.getUserId();
        // Not a signed JWT, unlike the SDK's token.
        session = new CognitoUserSession("stand-in-id-token-" + userId);
        handler.onSuccess(session);
    }
}
