package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;

/**
 * Stand-in for Cognito's sign-in callbacks (a sign-in service is not rebuilt here).
 */
public interface AuthenticationHandler {

    void onSuccess(CognitoUserSession session);

    void getAuthenticationDetails(AuthenticationContinuation continuation, String userId);

    /**
     * Lacks the SDK's MFA and challenge callbacks.
     */
    void onFailure(Exception exception);
}
