/*
 * Stand-in for the native positioning engine behind net.pelvevik.android.ips.CWrapper, which can't be had
 * here. It places the device at the RSSI-weighted mean of the beacons heard since the last update, and moves
 * it one stride along each step's heading in between.
 *
 * A beacon's "encrypted string" is read in this stand-in's own plain form: "x;y;surfaceId", the beacon's
 * place in metres on its surface and that surface's id (no spaces), e.g. "2.5;4.0;hall".
 * The build compiles this file into lib.so, the name that System.loadLibrary asks for.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STRIDE_METRES 0.7
#define SURFACE_ID_SIZE 128

typedef struct {
    double x;
    double y;
    char surface[SURFACE_ID_SIZE];           /* of the estimate, "" before any */
    double weight_sum;                       /* beacons heard since the last update */
    double x_sum;
    double y_sum;
    double strongest_rssi;
    char strongest_surface[SURFACE_ID_SIZE];
} engine;

static engine *engine_of(JNIEnv *env, jobject handle) {
    return (engine *) (*env)->GetDirectBufferAddress(env, handle);
}

JNIEXPORT jobject JNICALL Java_net_pelvevik_android_ips_CWrapper_a(JNIEnv *env, jobject self) {
    engine *state = calloc(1, sizeof(engine));
    return state == NULL ? NULL : (*env)->NewDirectByteBuffer(env, state, sizeof(engine));
}

/* Notes one observation of a known beacon; -1 when its place can't be read. */
JNIEXPORT jint JNICALL Java_net_pelvevik_android_ips_CWrapper_b(JNIEnv *env, jobject self, jobject handle,
        jstring encrypted, jint value_length, jlong timestamp, jdouble rssi) {
    engine *state = engine_of(env, handle);
    double x, y;
    char surface[SURFACE_ID_SIZE];
    if (encrypted == NULL) {
        return -1;
    }
    const char *text = (*env)->GetStringUTFChars(env, encrypted, NULL);
    int read = sscanf(text, "%lf;%lf;%127s", &x, &y, surface);
    (*env)->ReleaseStringUTFChars(env, encrypted, text);
    if (read != 3) {
        return -1;
    }
    if (state->weight_sum == 0 || rssi > state->strongest_rssi) {
        state->strongest_rssi = rssi;
        strcpy(state->strongest_surface, surface);
    }
    double weight = pow(10.0, rssi / 20.0);
    state->weight_sum += weight;
    state->x_sum += weight * x;
    state->y_sum += weight * y;
    return 0;
}

/* One step along the heading, in radians clockwise from the surface's y axis. */
JNIEXPORT jint JNICALL Java_net_pelvevik_android_ips_CWrapper_c(JNIEnv *env, jobject self, jobject handle,
        jlong timestamp, jdouble heading) {
    engine *state = engine_of(env, handle);
    state->x += STRIDE_METRES * sin(heading);
    state->y += STRIDE_METRES * cos(heading);
    return 0;
}

/* Updates the estimate from the beacons heard since the last update; keeps the stepped one when none were. */
JNIEXPORT jint JNICALL Java_net_pelvevik_android_ips_CWrapper_d(JNIEnv *env, jobject self, jobject handle,
        jlong timestamp) {
    engine *state = engine_of(env, handle);
    if (state->weight_sum > 0) {
        state->x = state->x_sum / state->weight_sum;
        state->y = state->y_sum / state->weight_sum;
        strcpy(state->surface, state->strongest_surface);
        state->weight_sum = state->x_sum = state->y_sum = 0;
    }
    return 0;
}

JNIEXPORT jdouble JNICALL Java_net_pelvevik_android_ips_CWrapper_e(JNIEnv *env, jobject self, jobject handle) {
    return engine_of(env, handle)->x;
}

JNIEXPORT jdouble JNICALL Java_net_pelvevik_android_ips_CWrapper_f(JNIEnv *env, jobject self, jobject handle) {
    return engine_of(env, handle)->y;
}

JNIEXPORT jint JNICALL Java_net_pelvevik_android_ips_CWrapper_g(JNIEnv *env, jobject self, jobject handle) {
    free(engine_of(env, handle));
    return 0;
}

JNIEXPORT jstring JNICALL Java_net_pelvevik_android_ips_CWrapper_h(JNIEnv *env, jobject self, jobject handle) {
    engine *state = engine_of(env, handle);
    return state->surface[0] == '\0' ? NULL : (*env)->NewStringUTF(env, state->surface);
}
