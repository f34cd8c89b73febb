/*
 * wtlst: the app's native library. It hands the app the values that util keeps out of the code:
 * the room service's origin and address, the sync-token service's address and the access key.
 * They come from the settings of the machine the app runs on (environment variables).
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
	const char *value = getenv(name);
	return (*env)->NewStringUTF(env, value != NULL ? value : "");
}

JNIEXPORT jstring JNICALL Java_com_android_wt_livestudio_util_NativeValuesKt_roomOrigin(JNIEnv *env, jclass cls) {
	return setting(env, "LIVESTUDIO_ROOM_ORIGIN");
}

JNIEXPORT jstring JNICALL Java_com_android_wt_livestudio_util_NativeValuesKt_roomService(JNIEnv *env, jclass cls) {
	return setting(env, "LIVESTUDIO_ROOM_SERVICE");
}

JNIEXPORT jstring JNICALL Java_com_android_wt_livestudio_util_NativeValuesKt_sncshrsvan(JNIEnv *env, jclass cls) {
	return setting(env, "LIVESTUDIO_SYNC_TOKEN_SERVICE");
}

JNIEXPORT jstring JNICALL Java_com_android_wt_livestudio_util_NativeValuesKt_getAT(JNIEnv *env, jclass cls) {
	return setting(env, "LIVESTUDIO_ACCESS_KEY");
}
