/*
 * Stand-in for the native POS core (libpelnoza_v5_pos_lib.so), which cannot be had here.
 * It implements the three JNI methods of com.pelnoza.poshost.PosCore: startCore prints its
 * arguments on one line; the stand-in verifies no licence and reaches no cloud, so
 * isSyncEnabled and triggerSync answer false.
 */
#include <jni.h>
#include <stdio.h>

static void print_arg(JNIEnv *env, const char *name, jstring value) {
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    printf(" %s=%s", name, text);
    (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT void JNICALL Java_com_pelnoza_poshost_PosCore_startCore(
    JNIEnv *env, jobject self, jstring dbPath, jint port, jstring cloudBase, jstring licenseToken,
    jstring seedMenuJson, jstring seedCashierJson) {
    printf("pos-core startCore");
    print_arg(env, "dbPath", dbPath);
    printf(" port=%d", (int) port);
    print_arg(env, "cloudBase", cloudBase);
    print_arg(env, "licenseToken", licenseToken);
    print_arg(env, "seedMenu", seedMenuJson);
    print_arg(env, "seedCashier", seedCashierJson);
    printf("\n");
    fflush(stdout);
}

JNIEXPORT jboolean JNICALL Java_com_pelnoza_poshost_PosCore_triggerSync(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_pelnoza_poshost_PosCore_isSyncEnabled(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}
