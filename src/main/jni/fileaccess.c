/* JNI side of jp.valdefen.util.NativeFileAccess: a file's last access time, in seconds. */
#include <jni.h>
#include <sys/stat.h>

JNIEXPORT jlong JNICALL Java_jp_valdefen_util_NativeFileAccess_getAccessTime(JNIEnv *env, jclass cls, jstring filename) {
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    struct stat st;
    jlong result = stat(path, &st) == 0 ? (jlong) st.st_atime : 0;
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return result;
}
