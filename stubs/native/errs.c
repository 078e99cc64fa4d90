/*
 * Stand-in for the maker's native library "errs" (liberrs.so), loaded in PapyrusAppDelegate.
 * It is not the maker's code and holds no key derivation:
 * - KeyGenerator makes no key (returns null), so a book with a "p-code" stays closed, as its
 *   check requires.
 * - HttpServer (the media relay for encrypted books) declines to start: startup returns 0 and
 *   the app falls back to plain file URLs.
 * Built by tools/native.sh.
 */
#include <jni.h>
#include <stddef.h>

JNIEXPORT jbyteArray JNICALL Java_net_jalsavo_papyrus_errs_KeyGenerator_nativeGenerateKey(
        JNIEnv *e, jobject self, jstring seed, jobject components) {
    return NULL;
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_errs_HttpServer_nativeCreateHttpServer(JNIEnv *e, jobject self) {
    return 1; /* a token handle; there is no server behind it */
}

JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_errs_HttpServer_nativeDisposeHttpServer(JNIEnv *e, jobject self, jlong h) {
}

JNIEXPORT jint JNICALL Java_net_jalsavo_papyrus_errs_HttpServer_nativeStartup(
        JNIEnv *e, jobject self, jlong h, jstring host, jbyteArray appData) {
    return 0; /* declined: no port */
}

JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_errs_HttpServer_nativeShutdown(JNIEnv *e, jobject self, jlong h) {
}
