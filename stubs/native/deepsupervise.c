/*
 * Stand-in for the vendor's native supervision library libdeepsupervise (no registry serves it),
 * bound to the native methods of org.syvarel.deepsupervise.UserApi that the app calls.
 * encryptLocalSysInfo joins the collected terminal fields into one record, encrypts it (RC4 keyed
 * with this library's own key) and answers Base64 through Listener.onCompleted. The regulator's
 * real key and format are not reproduced. Built by the Maven build with gcc and the JDK's JNI headers.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char *OWN_KEY = "deepsupervise-stand-in";

static void rc4(const char *key, unsigned char *data, size_t len) {
    unsigned char s[256];
    size_t klen = strlen(key), i, j = 0, k = 0;
    for (i = 0; i < 256; i++) s[i] = (unsigned char) i;
    for (i = 0; i < 256; i++) {
        j = (j + s[i] + (unsigned char) key[i % klen]) & 255;
        unsigned char t = s[i]; s[i] = s[j]; s[j] = t;
    }
    for (i = 0, j = 0; k < len; k++) {
        i = (i + 1) & 255;
        j = (j + s[i]) & 255;
        unsigned char t = s[i]; s[i] = s[j]; s[j] = t;
        data[k] ^= s[(s[i] + s[j]) & 255];
    }
}

static char *base64(const unsigned char *in, size_t len) {
    static const char tab[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char *out = malloc(4 * ((len + 2) / 3) + 1), *p = out;
    size_t i;
    for (i = 0; i < len; i += 3) {
        unsigned v = in[i] << 16 | (i + 1 < len ? in[i + 1] << 8 : 0) | (i + 2 < len ? in[i + 2] : 0);
        *p++ = tab[v >> 18 & 63];
        *p++ = tab[v >> 12 & 63];
        *p++ = i + 1 < len ? tab[v >> 6 & 63] : '=';
        *p++ = i + 2 < len ? tab[v & 63] : '=';
    }
    *p = 0;
    return out;
}

/* Encrypts a copy of text with key; returns Base64 (caller frees). */
static char *seal(const char *text, const char *key) {
    size_t len = strlen(text);
    unsigned char *buf = malloc(len + 1);
    memcpy(buf, text, len);
    rc4(key, buf, len);
    char *out = base64(buf, len);
    free(buf);
    return out;
}

static void answer(JNIEnv *env, jobject listener, const char *method, int code, const char *text) {
    if (listener == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, "(ILjava/lang/String;)V");
    if (mid == NULL) return;
    (*env)->CallVoidMethod(env, listener, mid, (jint) code, (*env)->NewStringUTF(env, text));
}

static char *dup_string(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

JNIEXPORT void JNICALL Java_org_syvarel_deepsupervise_UserApi_encryptLocalSysInfo(
        JNIEnv *env, jobject thiz, jobject info, jboolean registered, jobject listener) {
    /* The fields in the record's order, joined with '@' after the exception flag. */
    static const char *fields[] = {"acquireTime", "deviceMacAddress", "deviceName", "deviceType",
            "deviceSerialNumber", "gpsInfo", "ICCID", "IMEI1", "IMEI2", "IMSI", "MEID",
            "mobilePhoneNumber", "mobileTerminalIP", "osVersion"};
    if (info == NULL) {
        answer(env, listener, "onCompleted", 1, "");
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, info);
    jbyte flag = (*env)->GetByteField(env, info, (*env)->GetFieldID(env, cls, "exceptionFlag", "B"));
    size_t cap = 64, len = 0, n = sizeof(fields) / sizeof(fields[0]), i;
    char *record = malloc(cap);
    record[len++] = (char) flag;
    record[len] = 0;
    for (i = 0; i < n; i++) {
        jstring js = (jstring) (*env)->GetObjectField(env, info,
                (*env)->GetFieldID(env, cls, fields[i], "Ljava/lang/String;"));
        char *v = dup_string(env, js);
        size_t vl = strlen(v);
        if (len + vl + 2 > cap) {
            cap = (len + vl + 2) * 2;
            record = realloc(record, cap);
        }
        record[len++] = '@';
        memcpy(record + len, v, vl + 1);
        len += vl;
        free(v);
    }
    char *sealed = seal(record, OWN_KEY);
    /* The code is the exception flag's digit: 0 normal, 3 when a terminal field is empty. */
    answer(env, listener, "onCompleted", flag - '0', sealed);
    free(sealed);
    free(record);
}

JNIEXPORT void JNICALL Java_org_syvarel_deepsupervise_UserApi_registerUserCertificate(
        JNIEnv *env, jobject thiz, jboolean registered) {
}
