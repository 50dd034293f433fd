package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;

import com.amazonaws.regions.Regions;

/**
 * Stand-in for the Cognito user pool (a sign-in service is not rebuilt here): it gives a user that signs in
 * with any credentials, without a server.
 */
public final class CognitoUserPool {

    /**
     * Unlike the SDK, ignores every argument.
     */
    public CognitoUserPool(Context context, String userPoolId, String clientId, String clientSecret, Regions region) {
        // no server to reach
    }

    public CognitoUser getUser() {
        return new CognitoUser();
    }
}
