package com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens;

/**
 * Stand-in for a Cognito id token (a sign-in service is not rebuilt here).
 */
public final class CognitoIdToken {

    private final String token;

    public CognitoIdToken(String token) {
        this.token = token;
    }

    public String getJWTToken() {
        return token;
    }
}
