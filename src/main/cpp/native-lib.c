/*
 * libnative-lib: panel calibration and colour conversions for
 * com.nordatra.rd.rgbpanel.MainActivity.
 *
 *   int  nativeLoadCalibrationData(byte[] source)
 *   int  nativeLoadCalibration(String filePath)
 *   void nativeConvertRgbToXy(int[] rgb, float[] xy)
 *   void nativeConvertHsiToRgb(int[] hsi, int[] rgb)
 *   String stringFromJNI()
 *
 * Calibration format (assets/calibration/Standard.csv): a header line, then
 * the rows R, G and B in that order, each "channel,x,y,Y": the CIE 1931
 * chromaticity and the luminance of that channel at full drive (255).
 * A load returns 3 and replaces the calibration held, or keeps it and returns
 * -1 (no data, file not readable), -2 (malformed text) or -3 (a value out of
 * range: x, y and Y must be positive and x + y at most 1).
 */

#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    double x, y, Y;
} channel_t;

/* Built-in defaults, identical to assets/calibration/Standard.csv. */
static channel_t g_cal[3] = {{0.695, 0.302, 26.8}, {0.172, 0.704, 67.4}, {0.136, 0.048, 6.1}};
/* Loads come from a Bluetooth callback thread while the UI thread converts. */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static int load(const char *text) {
    channel_t cal[3];
    const char *line = strchr(text, '\n'); /* the header is skipped */
    char format[] = "R,%lf,%lf,%lf%n";
    int i, n;

    for (i = 0; i < 3; i++) {
        channel_t *c = &cal[i];
        format[0] = "RGB"[i];
        n = 0;
        if (line == NULL || sscanf(line + 1, format, &c->x, &c->y, &c->Y, &n) != 3 || n == 0) {
            return -2;
        }
        line += 1 + n;
        if (*line == '\r') {
            line++;
        }
        if (*line != '\n' && *line != '\0') {
            return -2;
        }
        if (!(c->x > 0 && c->y > 0 && c->x + c->y <= 1 && c->Y > 0)) {
            return -3;
        }
        if (*line == '\0') {
            line = NULL;
        }
    }
    pthread_mutex_lock(&g_lock);
    memcpy(g_cal, cal, sizeof cal);
    pthread_mutex_unlock(&g_lock);
    return 3;
}

JNIEXPORT jint JNICALL
Java_com_nordatra_rd_rgbpanel_MainActivity_nativeLoadCalibrationData(JNIEnv *env, jobject thiz,
                                                                     jbyteArray source) {
    jsize len = (*env)->GetArrayLength(env, source);
    char *text;
    int result;

    if (len == 0 || (text = malloc((size_t)len + 1)) == NULL) {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, source, 0, len, (jbyte *)text);
    text[len] = '\0';
    result = load(text);
    free(text);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_nordatra_rd_rgbpanel_MainActivity_nativeLoadCalibration(JNIEnv *env, jobject thiz,
                                                                 jstring filePath) {
    char text[4096];
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    FILE *file = fopen(path, "rb");
    size_t len;

    (*env)->ReleaseStringUTFChars(env, filePath, path);
    if (file == NULL) {
        return -1;
    }
    len = fread(text, 1, sizeof text - 1, file);
    fclose(file);
    if (len == 0) {
        return -1;
    }
    text[len] = '\0';
    return load(text);
}

JNIEXPORT void JNICALL
Java_com_nordatra_rd_rgbpanel_MainActivity_nativeConvertRgbToXy(JNIEnv *env, jobject thiz,
                                                                jintArray rgb, jfloatArray xy) {
    jint level[3];
    jfloat out[2];
    double X = 0, Y = 0, Z = 0;
    int i;

    (*env)->GetIntArrayRegion(env, rgb, 0, 3, level);
    if (level[0] == 0 && level[1] == 0 && level[2] == 0) {
        /* Black has no chromaticity: report the panel's full white. */
        level[0] = level[1] = level[2] = 255;
    }
    pthread_mutex_lock(&g_lock);
    for (i = 0; i < 3; i++) {
        const channel_t *c = &g_cal[i];
        double share = level[i] / 255.0 * c->Y / c->y;
        X += share * c->x;
        Y += share * c->y;
        Z += share * (1 - c->x - c->y);
    }
    pthread_mutex_unlock(&g_lock);
    out[0] = (jfloat)(X / (X + Y + Z));
    out[1] = (jfloat)(Y / (X + Y + Z));
    (*env)->SetFloatArrayRegion(env, xy, 0, 2, out);
}

JNIEXPORT void JNICALL
Java_com_nordatra_rd_rgbpanel_MainActivity_nativeConvertHsiToRgb(JNIEnv *env, jobject thiz,
                                                                jintArray hsi, jintArray rgb) {
    const double deg = 3.14159265358979323846 / 180;
    jint in[3], out[3];
    double c[3], h, s, i, high;
    int k, first;

    (*env)->GetIntArrayRegion(env, hsi, 0, 3, in);
    s = in[1] / 100.0;
    i = in[2] / 100.0;
    /* Hue 0..120 raises red over blue, 120..240 green over red, 240..360 blue
     * over green; the third channel takes what is left of 3 * i. */
    first = in[0] < 120 ? 0 : (in[0] < 240 ? 1 : 2);
    h = in[0] - 120.0 * first;
    high = i * (1 + s * cos(h * deg) / cos((60 - h) * deg));
    c[first] = high;
    c[(first + 2) % 3] = i * (1 - s);
    c[(first + 1) % 3] = 3 * i - high - i * (1 - s);
    for (k = 0; k < 3; k++) {
        double v = floor(c[k] * 255 + 0.5);
        out[k] = v < 0 ? 0 : (v > 255 ? 255 : (jint)v);
    }
    (*env)->SetIntArrayRegion(env, rgb, 0, 3, out);
}

JNIEXPORT jstring JNICALL
Java_com_nordatra_rd_rgbpanel_MainActivity_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "native-lib");
}
