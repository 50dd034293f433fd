package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;

/**
 * Stand-in for Cognito's request for credentials (a sign-in service is not rebuilt here): it signs the user in
 * with the details it is given.
 */
public final class AuthenticationContinuation {

    private final CognitoUser user;
    private final AuthenticationHandler handler;
    private AuthenticationDetails details;

    public AuthenticationContinuation(CognitoUser user, AuthenticationHandler handler) {
        this.user = user;
        this.handler = handler;
    }

    public void setAuthenticationDetails(AuthenticationDetails details) {
        this.details = details;
    }

    /**
     * Always succeeds with the set details, where the SDK checks them against the server.
     */
    public void continueTask() {
        user.signIn(details, handler);
    }
}
