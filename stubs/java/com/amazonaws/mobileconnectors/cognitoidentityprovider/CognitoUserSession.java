package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;

/**
 * Stand-in for a signed-in Cognito session (a sign-in service is not rebuilt here): it holds the id token.
 */
public final class CognitoUserSession {

    /**
     * Unlike the SDK, no access or refresh token.
     */
    private final CognitoIdToken idToken;

    CognitoUserSession(String idToken) {
        this.idToken = new CognitoIdToken(idToken);
    }

    public CognitoIdToken getIdToken() {
        return idToken;
    }
}
