package com.cylara.mobiaudit.sync.records.auth;

import android.content.Context;

import com.cylara.mobiaudit.async.BlockingTask;

import net.openid.appauth.d_2;
import net.openid.appauth.e_2;
import net.openid.appauth.h_2;
import net.openid.appauth.k;

public class AuthorizationTask extends BlockingTask<String> {
    private final d_2 authService;
    private final k request;
    private final Context context;

    public AuthorizationTask(Context context, d_2 authService, k request) {
        this.context = context;
        this.authService = authService;
        this.request = request;
    }

    @Override
    protected void compute() {
        // This local shadows the field, so this.context is the Context the task was built with.
        h_2 context = new h_2(this.context);
        authService.a(context, request, new d_2.b_2() {
            @Override
            public void a(String code, String state, e_2 exception) {
                // A non-null exception ends the task with an error. Otherwise the code becomes the
                // result, and state is ignored.
                if (exception != null) {
                    setError(exception);
                } else {
                    setResult(code);
                }
            }
        });
    }
}
