/*
 * libnative-lib: panel calibration and colour conversions for
 * com.nordatra.rd.rgbpanel.MainActivity.
 *
 *   int  nativeLoadCalibrationData(byte[] source)
 *   int  nativeLoadCalibration(String filePath)
 *   void nativeConvertRgbToXy(int[] rgb, float[] xy)
 *   void nativeConvertHsiToRgb(int[] hsi, int[] rgb)
 *
 * Calibration format (CSV, as in assets/calibration/Standard.csv):
 *
 *   Channel,x,y,Y
 *   R,0.6950,0.3020,26.8
 *   G,0.1720,0.7040,67.4
 *   B,0.1360,0.0480,6.1
 *
 * The first non-blank line is a header and is skipped. Every other non-blank
 * line gives one channel: its name (R, G or B; Red, Green, Blue and any letter
 * case are accepted), then the CIE 1931 chromaticity x and y and the luminance
 * Y of that channel at full drive (255). Fields are separated by ',' (';' and
 * tab are accepted too), may be padded with blanks and may be enclosed in
 * double quotes. Lines may end in LF or CRLF; a UTF-8 byte order mark is
 * skipped. Numbers always use '.' as decimal separator, whatever the locale.
 *
 * Each of R, G and B must appear exactly once, with 0 < x < 1, 0 < y < 1,
 * x + y <= 1 and Y > 0. On success the calibration replaces the one held
 * before and the load returns 3, the number of channels read. Otherwise the
 * held calibration is kept and the load returns a negative value:
 *   -1  no data, or the file cannot be opened or read
 *   -2  text is malformed (bad field count, bad number, unknown channel,
 *       duplicate channel, missing header)
 *   -3  a channel is missing or a value is out of range
 *
 * Depends on libc, libm and jni.h only.
 */

#include <jni.h>
#include <math.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CHANNELS 3
#define MAX_CALIBRATION_BYTES (1024 * 1024)

#define LOAD_ERR_IO (-1)
#define LOAD_ERR_SYNTAX (-2)
#define LOAD_ERR_VALUE (-3)

typedef struct {
    double x, y, Y;    /* measured chromaticity and luminance at full drive */
    double X, Z;       /* tristimulus X and Z derived from them */
} channel_t;

typedef struct {
    channel_t ch[CHANNELS];    /* index 0 = R, 1 = G, 2 = B */
} calibration_t;

/* Built-in defaults, identical to assets/calibration/Standard.csv. */
static calibration_t g_calibration = {{
    {0.6950, 0.3020, 26.8, 0.0, 0.0},
    {0.1720, 0.7040, 67.4, 0.0, 0.0},
    {0.1360, 0.0480, 6.1, 0.0, 0.0},
}};
static int g_calibration_ready = 0;

/* Loads may come from a Bluetooth callback thread while the UI thread
 * converts colours, so the held calibration is guarded by a spin lock built
 * on GCC atomics (no pthread dependency). */
static volatile int g_lock = 0;

static void lock(void) {
    while (__sync_lock_test_and_set(&g_lock, 1)) {
        while (g_lock) {
        }
    }
}

static void unlock(void) {
    __sync_lock_release(&g_lock);
}

static void derive_xyz(channel_t *c) {
    c->X = c->x * c->Y / c->y;
    c->Z = (1.0 - c->x - c->y) * c->Y / c->y;
}

/* Must be called with the lock held. */
static void ensure_defaults(void) {
    if (!g_calibration_ready) {
        int i;
        for (i = 0; i < CHANNELS; i++) {
            derive_xyz(&g_calibration.ch[i]);
        }
        g_calibration_ready = 1;
    }
}

/* ---------------------------------------------------------------- parsing */

static int is_blank(char c) {
    return c == ' ' || c == '\t' || c == '\r' || c == '\v' || c == '\f';
}

static int is_separator(char c) {
    return c == ',' || c == ';' || c == '\t';
}

static int lower(char c) {
    return (c >= 'A' && c <= 'Z') ? c - 'A' + 'a' : c;
}

/* Case-insensitive comparison of [s, s+len) with the NUL-terminated word. */
static int field_equals(const char *s, size_t len, const char *word) {
    size_t i;
    if (strlen(word) != len) {
        return 0;
    }
    for (i = 0; i < len; i++) {
        if (lower(s[i]) != lower(word[i])) {
            return 0;
        }
    }
    return 1;
}

/* Locale-independent decimal parser for the whole field [s, s+len):
 * [+-] digits [. digits] [(e|E) [+-] digits]. Returns 0 on success. */
static int parse_number(const char *s, size_t len, double *out) {
    const char *p = s;
    const char *end = s + len;
    int negative = 0;
    unsigned long long mantissa = 0;
    int significant = 0;
    int digits = 0;
    long exponent = 0;
    double value;

    if (p < end && (*p == '+' || *p == '-')) {
        negative = (*p == '-');
        p++;
    }
    while (p < end && *p >= '0' && *p <= '9') {
        if (significant < 18) {
            mantissa = mantissa * 10 + (unsigned)(*p - '0');
            if (mantissa != 0) {
                significant++;
            }
        } else {
            exponent++;
        }
        digits++;
        p++;
    }
    if (p < end && *p == '.') {
        p++;
        while (p < end && *p >= '0' && *p <= '9') {
            if (significant < 18) {
                mantissa = mantissa * 10 + (unsigned)(*p - '0');
                if (mantissa != 0) {
                    significant++;
                }
                exponent--;
            }
            digits++;
            p++;
        }
    }
    if (digits == 0) {
        return -1;
    }
    if (p < end && (*p == 'e' || *p == 'E')) {
        int exp_negative = 0;
        long e = 0;
        int exp_digits = 0;
        p++;
        if (p < end && (*p == '+' || *p == '-')) {
            exp_negative = (*p == '-');
            p++;
        }
        while (p < end && *p >= '0' && *p <= '9') {
            if (e < 100000) {
                e = e * 10 + (*p - '0');
            }
            exp_digits++;
            p++;
        }
        if (exp_digits == 0) {
            return -1;
        }
        exponent += exp_negative ? -e : e;
    }
    if (p != end) {
        return -1;
    }
    value = (double)mantissa;
    if (mantissa != 0 && exponent != 0) {
        if (exponent < -400 || exponent > 400) {
            value = exponent < 0 ? 0.0 : HUGE_VAL;
        } else if (exponent < 0) {
            value /= pow(10.0, (double)-exponent);
        } else {
            value *= pow(10.0, (double)exponent);
        }
    }
    *out = negative ? -value : value;
    return 0;
}

#define MAX_FIELDS 8

typedef struct {
    const char *start;
    size_t len;
} field_t;

/* Splits the line [s, s+len) into trimmed, unquoted fields. Returns the
 * number of fields, or -1 if there are too many or quoting is broken. */
static int split_fields(const char *s, size_t len, field_t *fields) {
    const char *p = s;
    const char *end = s + len;
    int count = 0;

    for (;;) {
        const char *fs;
        const char *fe;
        if (count == MAX_FIELDS) {
            return -1;
        }
        while (p < end && is_blank(*p)) {
            p++;
        }
        if (p < end && *p == '"') {
            fs = ++p;
            while (p < end && *p != '"') {
                p++;
            }
            if (p == end) {
                return -1;
            }
            fe = p++;
            while (p < end && is_blank(*p)) {
                p++;
            }
            if (p < end && !is_separator(*p)) {
                return -1;
            }
        } else {
            fs = p;
            while (p < end && !is_separator(*p)) {
                p++;
            }
            fe = p;
            while (fe > fs && is_blank(fe[-1])) {
                fe--;
            }
        }
        fields[count].start = fs;
        fields[count].len = (size_t)(fe - fs);
        count++;
        if (p == end) {
            return count;
        }
        p++; /* skip the separator */
    }
}

static int channel_index(const field_t *f) {
    if (field_equals(f->start, f->len, "r") || field_equals(f->start, f->len, "red")) {
        return 0;
    }
    if (field_equals(f->start, f->len, "g") || field_equals(f->start, f->len, "green")) {
        return 1;
    }
    if (field_equals(f->start, f->len, "b") || field_equals(f->start, f->len, "blue")) {
        return 2;
    }
    return -1;
}

/* Parses a calibration text of len bytes into *out. Returns the number of
 * channels (3) or a negative error code. */
static int parse_calibration(const char *text, size_t len, calibration_t *out) {
    const char *p = text;
    const char *end = text + len;
    int seen[CHANNELS] = {0, 0, 0};
    int header_done = 0;
    int i;

    if (len >= 3 && (unsigned char)p[0] == 0xEF && (unsigned char)p[1] == 0xBB &&
        (unsigned char)p[2] == 0xBF) {
        p += 3;
    }

    while (p < end) {
        const char *line = p;
        const char *line_end;
        const char *q;
        field_t fields[MAX_FIELDS];
        int nfields;
        int idx;
        int blank = 1;
        double values[3];

        while (p < end && *p != '\n') {
            if (*p == '\0') {
                return LOAD_ERR_SYNTAX;
            }
            p++;
        }
        line_end = p;
        if (p < end) {
            p++; /* skip '\n' */
        }
        for (q = line; q < line_end; q++) {
            if (!is_blank(*q)) {
                blank = 0;
                break;
            }
        }
        if (blank) {
            continue;
        }
        if (!header_done) {
            /* The header names the columns; a data row in its place means
             * the header is missing. */
            nfields = split_fields(line, (size_t)(line_end - line), fields);
            if (nfields < 0) {
                return LOAD_ERR_SYNTAX;
            }
            if (channel_index(&fields[0]) >= 0 && nfields >= 2) {
                double v;
                if (parse_number(fields[1].start, fields[1].len, &v) == 0) {
                    return LOAD_ERR_SYNTAX;
                }
            }
            header_done = 1;
            continue;
        }

        nfields = split_fields(line, (size_t)(line_end - line), fields);
        if (nfields < 0) {
            return LOAD_ERR_SYNTAX;
        }
        /* Trailing empty fields (a trailing separator) are tolerated. */
        while (nfields > 4 && fields[nfields - 1].len == 0) {
            nfields--;
        }
        if (nfields != 4) {
            return LOAD_ERR_SYNTAX;
        }
        idx = channel_index(&fields[0]);
        if (idx < 0 || seen[idx]) {
            return LOAD_ERR_SYNTAX;
        }
        for (i = 0; i < 3; i++) {
            if (parse_number(fields[i + 1].start, fields[i + 1].len, &values[i]) != 0) {
                return LOAD_ERR_SYNTAX;
            }
        }
        seen[idx] = 1;
        out->ch[idx].x = values[0];
        out->ch[idx].y = values[1];
        out->ch[idx].Y = values[2];
    }

    if (!header_done) {
        return LOAD_ERR_SYNTAX;
    }
    for (i = 0; i < CHANNELS; i++) {
        channel_t *c = &out->ch[i];
        if (!seen[i]) {
            return LOAD_ERR_VALUE;
        }
        if (!isfinite(c->x) || !isfinite(c->y) || !isfinite(c->Y) || c->x <= 0.0 ||
            c->x >= 1.0 || c->y <= 0.0 || c->y >= 1.0 || c->x + c->y > 1.0 || c->Y <= 0.0) {
            return LOAD_ERR_VALUE;
        }
        derive_xyz(c);
        if (!isfinite(c->X) || !isfinite(c->Z)) {
            return LOAD_ERR_VALUE;
        }
    }
    return CHANNELS;
}

/* Parses text and, on success, makes it the held calibration. */
static int load_calibration_text(const char *text, size_t len) {
    calibration_t parsed;
    int result;

    memset(&parsed, 0, sizeof parsed);
    result = parse_calibration(text, len, &parsed);
    if (result == CHANNELS) {
        lock();
        g_calibration = parsed;
        g_calibration_ready = 1;
        unlock();
    }
    return result;
}

/* ------------------------------------------------------------------- JNI */

JNIEXPORT jint JNICALL
Java_com_nordatra_rd_rgbpanel_MainActivity_nativeLoadCalibrationData(JNIEnv *env, jobject thiz,
                                                                     jbyteArray source) {
    jsize len;
    char *buffer;
    int result;
    (void)thiz;

    if (source == NULL) {
        return LOAD_ERR_IO;
    }
    len = (*env)->GetArrayLength(env, source);
    if (len <= 0) {
        return LOAD_ERR_IO;
    }
    if (len > MAX_CALIBRATION_BYTES) {
        return LOAD_ERR_SYNTAX;
    }
    buffer = (char *)malloc((size_t)len);
    if (buffer == NULL) {
        return LOAD_ERR_IO;
    }
    (*env)->GetByteArrayRegion(env, source, 0, len, (jbyte *)buffer);
    if ((*env)->ExceptionCheck(env)) {
        free(buffer);
        return LOAD_ERR_IO;
    }
    result = load_calibration_text(buffer, (size_t)len);
    free(buffer);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_nordatra_rd_rgbpanel_MainActivity_nativeLoadCalibration(JNIEnv *env, jobject thiz,
                                                                 jstring filePath) {
    const char *path;
    FILE *file;
    char *buffer;
    size_t size = 0;
    size_t capacity = 4096;
    int result;
    (void)thiz;

    if (filePath == NULL) {
        return LOAD_ERR_IO;
    }
    path = (*env)->GetStringUTFChars(env, filePath, NULL);
    if (path == NULL) {
        return LOAD_ERR_IO;
    }
    file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    if (file == NULL) {
        return LOAD_ERR_IO;
    }

    buffer = (char *)malloc(capacity);
    if (buffer == NULL) {
        fclose(file);
        return LOAD_ERR_IO;
    }
    for (;;) {
        size_t n;
        if (size == capacity) {
            char *bigger;
            if (capacity >= MAX_CALIBRATION_BYTES) {
                free(buffer);
                fclose(file);
                return LOAD_ERR_SYNTAX;
            }
            bigger = (char *)realloc(buffer, capacity * 2);
            if (bigger == NULL) {
                free(buffer);
                fclose(file);
                return LOAD_ERR_IO;
            }
            buffer = bigger;
            capacity *= 2;
        }
        n = fread(buffer + size, 1, capacity - size, file);
        size += n;
        if (n == 0) {
            break;
        }
    }
    if (ferror(file)) {
        free(buffer);
        fclose(file);
        return LOAD_ERR_IO;
    }
    fclose(file);

    if (size == 0) {
        free(buffer);
        return LOAD_ERR_IO;
    }
    result = load_calibration_text(buffer, size);
    free(buffer);
    return result;
}

static int clamp_int(int v, int lo, int hi) {
    return v < lo ? lo : (v > hi ? hi : v);
}

JNIEXPORT void JNICALL
Java_com_nordatra_rd_rgbpanel_MainActivity_nativeConvertRgbToXy(JNIEnv *env, jobject thiz,
                                                                jintArray rgb, jfloatArray xy) {
    jint levels[CHANNELS];
    jfloat out[2];
    double X = 0.0, Y = 0.0, Z = 0.0, sum;
    calibration_t cal;
    int i;
    (void)thiz;

    if (rgb == NULL || xy == NULL) {
        return;
    }
    if ((*env)->GetArrayLength(env, rgb) < CHANNELS || (*env)->GetArrayLength(env, xy) < 2) {
        return;
    }
    (*env)->GetIntArrayRegion(env, rgb, 0, CHANNELS, levels);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }

    lock();
    ensure_defaults();
    cal = g_calibration;
    unlock();

    for (i = 0; i < CHANNELS; i++) {
        levels[i] = clamp_int(levels[i], 0, 255);
    }
    if (levels[0] == 0 && levels[1] == 0 && levels[2] == 0) {
        /* Black has no chromaticity: report the panel's full white. */
        levels[0] = levels[1] = levels[2] = 255;
    }
    for (i = 0; i < CHANNELS; i++) {
        double share = levels[i] / 255.0;
        X += share * cal.ch[i].X;
        Y += share * cal.ch[i].Y;
        Z += share * cal.ch[i].Z;
    }
    sum = X + Y + Z;
    if (!(sum > 0.0)) {
        out[0] = out[1] = 0.0f;
    } else {
        out[0] = (jfloat)(X / sum);
        out[1] = (jfloat)(Y / sum);
    }
    (*env)->SetFloatArrayRegion(env, xy, 0, 2, out);
}

JNIEXPORT void JNICALL
Java_com_nordatra_rd_rgbpanel_MainActivity_nativeConvertHsiToRgb(JNIEnv *env, jobject thiz,
                                                                jintArray hsi, jintArray rgb) {
    static const double DEG = 3.14159265358979323846 / 180.0;
    jint in[3];
    jint out[3];
    double h, s, i, r, g, b;
    int k;
    (void)thiz;

    if (hsi == NULL || rgb == NULL) {
        return;
    }
    if ((*env)->GetArrayLength(env, hsi) < 3 || (*env)->GetArrayLength(env, rgb) < 3) {
        return;
    }
    (*env)->GetIntArrayRegion(env, hsi, 0, 3, in);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }

    /* Hue 360 is kept as 360 (same colour as 0); other values wrap into 0..360. */
    h = (double)in[0];
    if (h < 0.0 || h > 360.0) {
        h = fmod(h, 360.0);
        if (h < 0.0) {
            h += 360.0;
        }
    }
    s = clamp_int(in[1], 0, 100) / 100.0;
    i = clamp_int(in[2], 0, 100) / 100.0;

    if (h < 120.0) {
        b = i * (1.0 - s);
        r = i * (1.0 + s * cos(h * DEG) / cos((60.0 - h) * DEG));
        g = 3.0 * i - (r + b);
    } else if (h < 240.0) {
        h -= 120.0;
        r = i * (1.0 - s);
        g = i * (1.0 + s * cos(h * DEG) / cos((60.0 - h) * DEG));
        b = 3.0 * i - (r + g);
    } else {
        h -= 240.0;
        g = i * (1.0 - s);
        b = i * (1.0 + s * cos(h * DEG) / cos((60.0 - h) * DEG));
        r = 3.0 * i - (g + b);
    }

    {
        double c[3];
        c[0] = r;
        c[1] = g;
        c[2] = b;
        for (k = 0; k < 3; k++) {
            double v = floor(c[k] * 255.0 + 0.5);
            if (!(v > 0.0)) {
                v = 0.0;
            } else if (v > 255.0) {
                v = 255.0;
            }
            out[k] = (jint)v;
        }
    }
    (*env)->SetIntArrayRegion(env, rgb, 0, 3, out);
}
