/*
 * Runs an AppAuth action that gets fresh tokens for an AuthState and reports the outcome through
 * BlockingTask. The first callback argument becomes the result, and an AuthorizationException
 * becomes the error.
 */
package com.cylara.mobiaudit.sync.records.auth;

import android.content.Context;

import com.cylara.mobiaudit.async.BlockingTask;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;

public class AuthorizationTask extends BlockingTask<String> {
    private final AuthState authService;
    private final ClientAuthentication request;
    private final Context context;

    public AuthorizationTask(Context context, AuthState authService, ClientAuthentication request) {
        this.context = context;
        this.authService = authService;
        this.request = request;
    }

    @Override
    protected void compute() {
        // The AuthorizationService is disposed inside the callback rather than when compute
        // returns, because the token request can finish after compute has already returned.
        AuthorizationService context = new AuthorizationService(this.context);
        authService.performActionWithFreshTokens(context, request, new AuthState.AuthStateAction() {
            @Override
            public void execute(String code, String state, AuthorizationException exception) {
                context.dispose();
                if (exception != null) {
                    setError(exception);
                } else {
                    setResult(code);
                }
            }
        });
    }
}
