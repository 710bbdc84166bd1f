/*
 * libcie1934-lib: correlated colour temperature to chromaticity for
 * com.nordatra.rd.rgbpanel.MainActivity.
 *
 *   void nativeConvertCctToXy(float cct, char ducv, float[] xy)
 *
 * The Planckian locus is approximated by the cubic spline of Kim et al.
 * (valid from 1667 K to 25000 K; the temperature is clamped to that range).
 * The point is then moved off the locus along its normal in the CIE 1960 uv
 * diagram by Duv = (ducv - 128) / 100 * 0.02, ducv being clamped to 28..228
 * (so Duv runs from -0.02 to +0.02). Positive Duv points above the locus,
 * towards green (larger v). The result is converted back to CIE 1931 x, y.
 *
 * Depends on libc, libm and jni.h only.
 */

#include <jni.h>
#include <math.h>

#define CCT_MIN 1667.0
#define CCT_MAX 25000.0
#define CCT_DEFAULT 6500.0

#define DUCV_MIN 28
#define DUCV_MAX 228
#define DUCV_ZERO 128

/* Segments of the Kim et al. spline: x has one polynomial up to 4000 K and
 * one above; y has one up to 2222 K, one up to 4000 K and one above. */
static int x_segment(double t) {
    return t <= 4000.0 ? 0 : 1;
}

static int y_segment(double t) {
    return t <= 2222.0 ? 0 : (t <= 4000.0 ? 1 : 2);
}

/* Kim et al. cubic spline approximation of the Planckian locus in CIE 1931
 * xy, evaluated with the given segments (so that a derivative taken near a
 * segment boundary uses one smooth polynomial). */
static void planck_xy_segment(double t, int xseg, int yseg, double *x_out, double *y_out) {
    double t1 = 1.0e3 / t;    /* 10^3 / T */
    double t2 = t1 * t1;
    double t3 = t2 * t1;
    double x, y;

    if (xseg == 0) {
        x = -0.2661239 * t3 - 0.2343589 * t2 + 0.8776956 * t1 + 0.179910;
    } else {
        x = -3.0258469 * t3 + 2.1070379 * t2 + 0.2226347 * t1 + 0.240390;
    }

    if (yseg == 0) {
        y = -1.1063814 * x * x * x - 1.34811020 * x * x + 2.18555832 * x - 0.20219683;
    } else if (yseg == 1) {
        y = -0.9549476 * x * x * x - 1.37418593 * x * x + 2.09137015 * x - 0.16748867;
    } else {
        y = 3.0817580 * x * x * x - 5.87338670 * x * x + 3.75112997 * x - 0.37001483;
    }

    *x_out = x;
    *y_out = y;
}

/* CIE 1931 xy to CIE 1960 uv. */
static void xy_to_uv(double x, double y, double *u, double *v) {
    double d = -2.0 * x + 12.0 * y + 3.0;
    *u = 4.0 * x / d;
    *v = 6.0 * y / d;
}

static void planck_uv_segment(double t, int xseg, int yseg, double *u, double *v) {
    double x, y;
    planck_xy_segment(t, xseg, yseg, &x, &y);
    xy_to_uv(x, y, u, v);
}

JNIEXPORT void JNICALL
Java_com_nordatra_rd_rgbpanel_MainActivity_nativeConvertCctToXy(JNIEnv *env, jobject thiz,
                                                                jfloat cct, jchar ducv,
                                                                jfloatArray xy) {
    double t = (double)cct;
    int code = (int)ducv;
    double duv;
    double u, v, ua, va, ub, vb, du, dv, norm, nu, nv, d;
    int xseg, yseg;
    jfloat out[2];
    (void)thiz;

    if (xy == NULL || (*env)->GetArrayLength(env, xy) < 2) {
        return;
    }

    if (isnan(t)) {
        t = CCT_DEFAULT;
    }
    if (t < CCT_MIN) {
        t = CCT_MIN;
    } else if (t > CCT_MAX) {
        t = CCT_MAX;
    }
    if (code < DUCV_MIN) {
        code = DUCV_MIN;
    } else if (code > DUCV_MAX) {
        code = DUCV_MAX;
    }
    duv = (double)(code - DUCV_ZERO) / 100.0 * 0.02;

    xseg = x_segment(t);
    yseg = y_segment(t);
    planck_uv_segment(t, xseg, yseg, &u, &v);

    if (duv != 0.0) {
        /* Tangent of the locus by a central difference over 1 K, using the
         * polynomials of the segment T lies in. */
        planck_uv_segment(t - 0.5, xseg, yseg, &ua, &va);
        planck_uv_segment(t + 0.5, xseg, yseg, &ub, &vb);
        du = ub - ua;
        dv = vb - va;
        norm = sqrt(du * du + dv * dv);
        if (norm > 0.0) {
            /* Normal to the tangent, oriented towards larger v. */
            nu = -dv / norm;
            nv = du / norm;
            if (nv < 0.0) {
                nu = -nu;
                nv = -nv;
            }
            u += duv * nu;
            v += duv * nv;
        }
    }

    d = 2.0 * u - 8.0 * v + 4.0;
    out[0] = (jfloat)(3.0 * u / d);
    out[1] = (jfloat)(2.0 * v / d);
    (*env)->SetFloatArrayRegion(env, xy, 0, 2, out);
}
