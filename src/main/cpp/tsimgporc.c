/* Native part of gardadex.tsimgproc.TSImgProc: skin picture analysis on ARGB int pixels. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int area, x0, y0, x1, y1;
} Comp;

typedef int (*Classify)(const Comp *c);

static int luma(jint p)
{
    return (((p >> 16) & 255) * 77 + ((p >> 8) & 255) * 150 + (p & 255) * 29) >> 8;
}

static double meanLuma(const jint *px, int n)
{
    double sum = 0;
    int i;
    for (i = 0; i < n; i++) {
        sum += luma(px[i]);
    }
    return n > 0 ? sum / n : 0;
}

/* Thin and elongated: the longest side is at least 4 times the mean thickness (area / side). */
static int isLine(const Comp *c)
{
    int bw = c->x1 - c->x0 + 1, bh = c->y1 - c->y0 + 1;
    int ext = bw > bh ? bw : bh;
    return ext >= 12 && ext * ext >= 4 * c->area;
}

/* Pores: compact dark blobs of 4..400 pixels; 0 small (green), 1 medium (yellow), 2 large (red). */
static int classifyPore(const Comp *c)
{
    if (c->area < 4 || c->area > 400 || isLine(c)) {
        return -1;
    }
    return c->area < 30 ? 0 : (c->area < 100 ? 1 : 2);
}

static int classifyLine(const Comp *c)
{
    return isLine(c) ? 0 : -1;
}

static int classifyPigment(const Comp *c)
{
    return c->area > 400 && !isLine(c) ? 0 : -1;
}

static int classifySpot(const Comp *c)
{
    return c->area >= 3 ? 0 : -1;
}

/*
 * Labels the 8-connected regions of mask (iterative flood fill), classifies each region, adds
 * count and surface per class and paints the pixels of each kept region in its class colour.
 */
static void findObjects(jint *out, int w, int h, const unsigned char *mask, Classify classify,
                        const jint *colors, int *count, int *surface)
{
    int n = w * h, i, k, nComp = 0, cap = 256;
    int *lab = calloc(n, sizeof(int));
    int *stack = malloc(n * sizeof(int));
    Comp *comps = malloc(cap * sizeof(Comp));
    int *cls;

    for (i = 0; i < n; i++) {
        int top = 0;
        Comp c;
        if (!mask[i] || lab[i]) {
            continue;
        }
        if (nComp == cap) {
            cap *= 2;
            comps = realloc(comps, cap * sizeof(Comp));
        }
        nComp++;
        c.area = 0;
        c.x0 = c.x1 = i % w;
        c.y0 = c.y1 = i / w;
        lab[i] = nComp;
        stack[top++] = i;
        while (top > 0) {
            int p = stack[--top], x = p % w, y = p / w, dx, dy;
            c.area++;
            if (x < c.x0) c.x0 = x;
            if (x > c.x1) c.x1 = x;
            if (y < c.y0) c.y0 = y;
            if (y > c.y1) c.y1 = y;
            for (dy = -1; dy <= 1; dy++) {
                for (dx = -1; dx <= 1; dx++) {
                    int nx = x + dx, ny = y + dy, q;
                    if (nx < 0 || ny < 0 || nx >= w || ny >= h) {
                        continue;
                    }
                    q = ny * w + nx;
                    if (mask[q] && !lab[q]) {
                        lab[q] = nComp;
                        stack[top++] = q;
                    }
                }
            }
        }
        comps[nComp - 1] = c;
    }

    cls = malloc((nComp + 1) * sizeof(int));
    cls[0] = -1;
    for (k = 0; k < nComp; k++) {
        cls[k + 1] = classify(&comps[k]);
        if (cls[k + 1] >= 0) {
            count[cls[k + 1]]++;
            surface[cls[k + 1]] += comps[k].area;
        }
    }
    for (i = 0; i < n; i++) {
        if (cls[lab[i]] >= 0) {
            out[i] = colors[cls[lab[i]]];
        }
    }
    free(cls);
    free(comps);
    free(stack);
    free(lab);
}

/* Mask of the pixels darker than factor times the picture's mean brightness. */
static unsigned char *darkMask(const jint *px, int n, double factor)
{
    unsigned char *mask = malloc(n);
    double limit = meanLuma(px, n) * factor;
    int i;
    for (i = 0; i < n; i++) {
        mask[i] = luma(px[i]) < limit;
    }
    return mask;
}

static jobject newObjectInfo(JNIEnv *env, int count, int surface)
{
    jclass cls = (*env)->FindClass(env, "gardadex/tsimgproc/ObjectInfo");
    jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "count", "I"), count);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "surface", "I"), surface);
    return obj;
}

static jobjectArray newObjectInfoArray(JNIEnv *env, int n, const int *count, const int *surface)
{
    jclass cls = (*env)->FindClass(env, "gardadex/tsimgproc/ObjectInfo");
    jobjectArray arr = (*env)->NewObjectArray(env, n, cls, NULL);
    int i;
    for (i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, arr, i, newObjectInfo(env, count[i], surface[i]));
    }
    return arr;
}

/*
 * Runs findObjects on the dark pixels (below factor times the mean brightness) and returns the
 * counts and surfaces of nClass classes; the output picture is the input with the regions marked.
 */
static jobjectArray analyzeDark(JNIEnv *env, jintArray input, jintArray output, int w, int h,
                                double factor, Classify classify, const jint *colors, int nClass)
{
    int count[3] = {0, 0, 0}, surface[3] = {0, 0, 0};
    jint *in = (*env)->GetIntArrayElements(env, input, NULL);
    jint *out = (*env)->GetIntArrayElements(env, output, NULL);
    unsigned char *mask = darkMask(in, w * h, factor);

    memcpy(out, in, (size_t) w * h * sizeof(jint));
    findObjects(out, w, h, mask, classify, colors, count, surface);
    free(mask);
    (*env)->ReleaseIntArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, output, out, 0);
    return newObjectInfoArray(env, nClass, count, surface);
}

JNIEXPORT void JNICALL Java_gardadex_tsimgproc_TSImgProc_getRGB(JNIEnv *env, jobject thiz,
        jintArray src, jbyteArray dst, jint width, jint height)
{
    jint *in = (*env)->GetIntArrayElements(env, src, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, dst, NULL);
    int i;
    for (i = 0; i < width * height; i++) {
        out[i * 3] = (jbyte) (in[i] >> 16);
        out[i * 3 + 1] = (jbyte) (in[i] >> 8);
        out[i * 3 + 2] = (jbyte) in[i];
    }
    (*env)->ReleaseIntArrayElements(env, src, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, out, 0);
}

static double labF(double t)
{
    return t > 0.008856 ? cbrt(t) : 7.787 * t + 16.0 / 116.0;
}

static double linear(double c)
{
    c /= 255.0;
    return c <= 0.04045 ? c / 12.92 : pow((c + 0.055) / 1.055, 2.4);
}

JNIEXPORT jobject JNICALL Java_gardadex_tsimgproc_TSImgProc_analyzeBrightness(JNIEnv *env, jobject thiz,
        jintArray pixels, jint width, jint height)
{
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    int n = width * height, i;
    double sr = 0, sg = 0, sb = 0, r, g, b, fx, fy, fz;
    jclass cls = (*env)->FindClass(env, "gardadex/tsimgproc/SkinColor");
    jobject color = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));

    for (i = 0; i < n; i++) {
        sr += (px[i] >> 16) & 255;
        sg += (px[i] >> 8) & 255;
        sb += px[i] & 255;
    }
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    if (n > 0) {
        sr /= n;
        sg /= n;
        sb /= n;
    }
    /* sRGB to XYZ, relative to the D65 white */
    r = linear(sr);
    g = linear(sg);
    b = linear(sb);
    fx = labF((0.4124564 * r + 0.3575761 * g + 0.1804375 * b) / 0.95047);
    fy = labF(0.2126729 * r + 0.7151522 * g + 0.0721750 * b);
    fz = labF((0.0193339 * r + 0.1191920 * g + 0.9503041 * b) / 1.08883);

    (*env)->SetIntField(env, color, (*env)->GetFieldID(env, cls, "red", "I"), (jint) (sr + 0.5));
    (*env)->SetIntField(env, color, (*env)->GetFieldID(env, cls, "green", "I"), (jint) (sg + 0.5));
    (*env)->SetIntField(env, color, (*env)->GetFieldID(env, cls, "blue", "I"), (jint) (sb + 0.5));
    (*env)->SetDoubleField(env, color, (*env)->GetFieldID(env, cls, "L", "D"), 116.0 * fy - 16.0);
    (*env)->SetDoubleField(env, color, (*env)->GetFieldID(env, cls, "a", "D"), 500.0 * (fx - fy));
    (*env)->SetDoubleField(env, color, (*env)->GetFieldID(env, cls, "b", "D"), 200.0 * (fy - fz));
    return color;
}

JNIEXPORT jint JNICALL Java_gardadex_tsimgproc_TSImgProc_getAvgRGB(JNIEnv *env, jobject thiz,
        jintArray pixels, jint sx, jint sy, jint sw, jint sh, jint width, jint height)
{
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    int x0 = sx < 0 ? 0 : sx, y0 = sy < 0 ? 0 : sy;
    int x1 = sx + sw > width ? width : sx + sw, y1 = sy + sh > height ? height : sy + sh;
    double sr = 0, sg = 0, sb = 0;
    int x, y, n = 0;

    for (y = y0; y < y1; y++) {
        for (x = x0; x < x1; x++) {
            jint p = px[y * width + x];
            sr += (p >> 16) & 255;
            sg += (p >> 8) & 255;
            sb += p & 255;
            n++;
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    if (n == 0) {
        return (jint) 0xFF000000;
    }
    return (jint) (0xFF000000u | ((unsigned) (sr / n + 0.5) << 16) | ((unsigned) (sg / n + 0.5) << 8)
                   | (unsigned) (sb / n + 0.5));
}

/* White light: pores darker than 0.65 of the mean brightness. */
JNIEXPORT jobjectArray JNICALL Java_gardadex_tsimgproc_TSImgProc_analyzePore(JNIEnv *env, jobject thiz,
        jintArray input, jintArray output, jint width, jint height)
{
    static const jint colors[3] = {(jint) 0xFF00FF00, (jint) 0xFFFFFF00, (jint) 0xFFFF0000};
    return analyzeDark(env, input, output, width, height, 0.65, classifyPore, colors, 3);
}

/* White light: the fine lines are fainter than pores, darker than 0.85 of the mean brightness. */
JNIEXPORT jobject JNICALL Java_gardadex_tsimgproc_TSImgProc_analyzeSkinTexture(JNIEnv *env, jobject thiz,
        jintArray input, jintArray output, jint width, jint height)
{
    static const jint colors[1] = {(jint) 0xFF0000FF};
    jobjectArray res = analyzeDark(env, input, output, width, height, 0.85, classifyLine, colors, 1);
    return (*env)->GetObjectArrayElement(env, res, 0);
}

/* UV light: pigment spots are large dark blobs. */
JNIEXPORT jobject JNICALL Java_gardadex_tsimgproc_TSImgProc_analyzePigmentation(JNIEnv *env, jobject thiz,
        jintArray input, jintArray output, jint width, jint height)
{
    static const jint colors[1] = {(jint) 0xFFFF00FF};
    jobjectArray res = analyzeDark(env, input, output, width, height, 0.65, classifyPigment, colors, 1);
    return (*env)->GetObjectArrayElement(env, res, 0);
}

/* UV light: red (porphyrin) and white fluorescent spots, brighter than the picture's mean. */
JNIEXPORT jobjectArray JNICALL Java_gardadex_tsimgproc_TSImgProc_analyzePorphyrin(JNIEnv *env, jobject thiz,
        jintArray input, jintArray output, jint width, jint height)
{
    static const jint colors[2] = {(jint) 0xFFFF0000, (jint) 0xFF00FFFF};
    int count[2] = {0, 0}, surface[2] = {0, 0};
    int n = width * height, i;
    jint *in = (*env)->GetIntArrayElements(env, input, NULL);
    jint *out = (*env)->GetIntArrayElements(env, output, NULL);
    unsigned char *red = malloc(n), *white = malloc(n);
    double meanR = 0, meanY = meanLuma(in, n);

    for (i = 0; i < n; i++) {
        meanR += (in[i] >> 16) & 255;
    }
    meanR = n > 0 ? meanR / n : 0;
    for (i = 0; i < n; i++) {
        int r = (in[i] >> 16) & 255, g = (in[i] >> 8) & 255, b = in[i] & 255;
        int max = r > g ? (r > b ? r : b) : (g > b ? g : b);
        int min = r < g ? (r < b ? r : b) : (g < b ? g : b);
        red[i] = r > meanR + 80 && r > g + 60 && r > b + 60;
        white[i] = luma(in[i]) > meanY + 100 && max - min < 60;
    }
    memcpy(out, in, (size_t) n * sizeof(jint));
    findObjects(out, width, height, red, classifySpot, &colors[0], &count[0], &surface[0]);
    findObjects(out, width, height, white, classifySpot, &colors[1], &count[1], &surface[1]);
    free(red);
    free(white);
    (*env)->ReleaseIntArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, output, out, 0);
    return newObjectInfoArray(env, 2, count, surface);
}
