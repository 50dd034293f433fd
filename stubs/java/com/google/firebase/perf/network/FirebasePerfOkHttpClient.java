package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Stand-in for Firebase Performance Monitoring's OkHttp wrapper, which no registry here serves:
 * it hands the call on to OkHttp and measures nothing.
 */
public final class FirebasePerfOkHttpClient {

    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        // Unlike Firebase, records no network trace.
        return call.execute();
    }
}
