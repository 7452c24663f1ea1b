/*
 * Stand-in for the terminal's card-slot drivers (libiccardone, libiccardtwo, libpsam), which are a
 * device and can't be had here. Built once a slot with -DSLOT=1 (IC1), 2 (IC2) or 3 (PSAM); each
 * library keeps its own slot's state and acts as a slot with a card seated.
 */
#include <jni.h>

#if SLOT == 1
#define CLASS IcCardApiOne
#define KIND Icc
#elif SLOT == 2
#define CLASS IcCardApiTwo
#define KIND Icc
#else
#define CLASS PsamCardApi
#define KIND Psam
#endif

#define JOIN(c, k, n) Java_com_jalbedor_cardreader_api_##c##_Native##k##n
#define NAME(c, k, n) JOIN(c, k, n)
#define FN(n) JNIEXPORT jint JNICALL NAME(CLASS, KIND, n)

static int opened;
static int powered;

FN(Open)(JNIEnv *env, jobject self) {
    opened = 1;
    return 0;
}

FN(Close)(JNIEnv *env, jobject self) {
    opened = 0;
    powered = 0;
    return 0;
}

#if SLOT == 3
FN(Detect)(JNIEnv *env, jobject self) {
    return opened ? 0 : -1;
}
#endif

FN(PowerUp)(JNIEnv *env, jobject self, jbyteArray atr_data, jbyteArray atr_len,
            jint op_voltage, jint emv_flag, jint baudrate_fd, jint baudrate_di, jint timeout) {
    const jbyte atr[] = {0x3B, 0x02, 0x14, SLOT};
    const jbyte len = sizeof atr;
    if (!opened) {
        return -1;
    }
    (*env)->SetByteArrayRegion(env, atr_data, 0, len, atr);
    (*env)->SetByteArrayRegion(env, atr_len, 0, 1, &len);
    powered = 1;
    return len;
}

FN(Apdu)(JNIEnv *env, jobject self, jbyteArray send_apdu, jint apdu_len, jbyteArray recv_data) {
    const jbyte ok[] = {(jbyte) 0x90, 0x00};
    const jbyte wrong_length[] = {0x67, 0x00};
    jint n = apdu_len > 5 ? apdu_len - 5 : 0;
    jbyte *apdu;
    if (!powered) {
        return -1;
    }
    if (apdu_len < 4) {
        (*env)->SetByteArrayRegion(env, recv_data, 0, 2, wrong_length);
        return 2;
    }
    apdu = (*env)->GetByteArrayElements(env, send_apdu, NULL);
    (*env)->SetByteArrayRegion(env, recv_data, 0, n, apdu + 5);
    (*env)->ReleaseByteArrayElements(env, send_apdu, apdu, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, recv_data, n, 2, ok);
    return n + 2;
}

FN(PowerDown)(JNIEnv *env, jobject self) {
    powered = 0;
    return 0;
}
