package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import java.util.Map;

/**
 * Stand-in for the credentials of a Cognito sign-in (a sign-in service is not rebuilt here).
 */
public final class AuthenticationDetails {

    private final String userId;

    /**
     * Unlike the SDK, ignores password and validationData.
     */
    public AuthenticationDetails(String userId, String password, Map<String, String> validationData) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
