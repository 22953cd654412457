/*
 * Stand-in for the native appconsts library of jp.valdefen.webbaseapp.AppConsts. The real library
 * hides the app's public key and licence key; this one holds no key and returns an empty string,
 * so every signature and purchase check refuses.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_jp_valdefen_webbaseapp_AppConsts_getPubKey(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_jp_valdefen_webbaseapp_AppConsts_getAppLicenseKey(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}
