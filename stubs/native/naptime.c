/*
 * Stand-in for libnaptime, the headband's EEG analysis library (not available here). It carries
 * the JNI functions com.allenex.hardware.jni.JNI declares and answers them with simple statistics
 * of its input; the real analysis is not rebuilt. Plain C, no math library, so it builds alike on
 * x86 and Arm (scripts/prepare.sh: gcc -shared -fPIC).
 *
 * Live analysis: appendRawData collects samples (16-bit EEG words) into windows of WINDOW samples.
 * When a window is full, its pack is computed: the mean absolute deviation (amplitude), the mean
 * absolute step between samples (activity) and the crossings of the mean (complexity), each
 * followed by a moving average. Slow, large waves count as sleep, little activity as relaxation.
 * After a nap: appendAnalyzedData stores one analysed window each; finishAll turns them into
 * states (0 awake, 1 light sleep, 2 deep sleep), times in seconds and degrees and a score 0-100.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define VERSION "2.1.0"
#define WINDOW 256              /* samples per analysed window */
#define SAMPLE_RATE 256         /* Hz, so one window is one second */
#define MAX_VALUE 65535.0
#define SMOOTH 0.2              /* weight of the newest window in the moving averages */

typedef struct {
    double relax;               /* movePeakCount: relax degree 0-255 */
    double sleep;               /* moveFactor: sleep degree 0-255 */
    int volume;                 /* reminderDecibelValue: sound control 0-2 */
    int wake;                   /* manualOperationCount: wake-up flag */
} Window;

static double samples[WINDOW];
static int sample_count;
static int windows_seen;
static double sleep_move, rest_move, lz_move, max_sleep;
static double manual_operated;

static struct {
    int quality, sound, awaken;
    double sleep, rest, lz;
} pack;

static Window *stored;
static int stored_count, stored_capacity;

static struct {
    double relax_degree, sleep_degree, total_score, sober, heavy, light;
} result;
static double *state_value;
static int *state_record;
static int state_count;

static double clamp(double value, double low, double high) {
    return value < low ? low : value > high ? high : value;
}

static double absolute(double value) {
    return value < 0 ? -value : value;
}

static double smooth(double average, double value) {
    return windows_seen == 0 ? value : average + SMOOTH * (value - average);
}

/* Computes the pack of the full window in samples[]. */
static void analyse_window(void) {
    double mean = 0, deviation = 0, activity = 0;
    int crossings = 0, clipped = 0, i;
    for (i = 0; i < WINDOW; i++) {
        mean += samples[i];
        if (samples[i] <= 0 || samples[i] >= MAX_VALUE) {
            clipped++;
        }
    }
    mean /= WINDOW;
    for (i = 0; i < WINDOW; i++) {
        deviation += absolute(samples[i] - mean);
        if (i > 0) {
            activity += absolute(samples[i] - samples[i - 1]);
            if ((samples[i] >= mean) != (samples[i - 1] >= mean)) {
                crossings++;
            }
        }
    }
    deviation /= WINDOW;
    activity /= WINDOW - 1;

    /* A flat or clipped signal is poor contact: quality 0-100. */
    pack.quality = deviation < 2 ? 0 : (int) (100 - clipped * 100 / WINDOW);
    /* Crossings per window grow with frequency: 2 per cycle, so 255 is about 128 Hz. */
    double lz = clamp(crossings, 0, 255);
    /* Fewer crossings (slower waves) mean deeper sleep. */
    double sleep = clamp(255 - lz * 4, 0, 255);
    /* Activity relative to amplitude is high for fast, noisy signals. */
    double rest = deviation > 0 ? clamp(255 - activity / deviation * 60, 0, 255) : 0;

    sleep_move = smooth(sleep_move, sleep);
    rest_move = smooth(rest_move, rest);
    lz_move = smooth(lz_move, lz);
    windows_seen++;
    if (sleep_move > max_sleep) {
        max_sleep = sleep_move;
    }

    pack.sleep = sleep_move;
    pack.rest = rest_move;
    pack.lz = lz_move;
    pack.sound = sleep_move >= 170 ? 2 : sleep_move >= 85 ? 1 : 0;
    /* Awake again after having slept, or woken by a manual operation. */
    pack.awaken = (max_sleep >= 170 && sleep_move < 85) || manual_operated > 0 ? 1 : 0;
    manual_operated = 0;
}

static void clear_all(void) {
    sample_count = 0;
    windows_seen = 0;
    sleep_move = rest_move = lz_move = max_sleep = 0;
    manual_operated = 0;
    memset(&pack, 0, sizeof(pack));
    memset(&result, 0, sizeof(result));
    free(stored);
    stored = NULL;
    stored_count = stored_capacity = 0;
    free(state_value);
    free(state_record);
    state_value = NULL;
    state_record = NULL;
    state_count = 0;
}

JNIEXPORT jstring JNICALL Java_com_allenex_hardware_jni_JNI_getVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jboolean JNICALL Java_com_allenex_hardware_jni_JNI_appendRawData(JNIEnv *env, jobject self,
                                                                            jdouble raw) {
    samples[sample_count++] = raw;
    if (sample_count < WINDOW) {
        return JNI_FALSE;
    }
    analyse_window();
    sample_count = 0;
    return JNI_TRUE;
}

static void set_int(JNIEnv *env, jobject object, jclass cls, const char *name, int value) {
    (*env)->SetIntField(env, object, (*env)->GetFieldID(env, cls, name, "I"), value);
}

static void set_double(JNIEnv *env, jobject object, jclass cls, const char *name, double value) {
    (*env)->SetDoubleField(env, object, (*env)->GetFieldID(env, cls, name, "D"), value);
}

JNIEXPORT void JNICALL Java_com_allenex_hardware_jni_JNI_getAnalyzedDataPack(JNIEnv *env, jobject self,
                                                                              jobject data) {
    jclass cls = (*env)->GetObjectClass(env, data);
    set_int(env, data, cls, "dataQuality", pack.quality);
    set_int(env, data, cls, "soundControl", pack.sound);
    set_int(env, data, cls, "awakenStatus", pack.awaken);
    set_double(env, data, cls, "sleepStatusMoveCurrent", pack.sleep);
    set_double(env, data, cls, "restStatusMoveCurrent", pack.rest);
    set_double(env, data, cls, "lzComplexityMoveCurrent", pack.lz);
}

JNIEXPORT void JNICALL Java_com_allenex_hardware_jni_JNI_appendAnalyzedData(JNIEnv *env, jobject self,
        jdouble movePeakCount, jdouble moveFactor, jint reminderDecibelValue, jint manualOperationCount) {
    if (stored_count == stored_capacity) {
        int capacity = stored_capacity == 0 ? 256 : stored_capacity * 2;
        Window *grown = realloc(stored, capacity * sizeof(Window));
        if (grown == NULL) {
            return;
        }
        stored = grown;
        stored_capacity = capacity;
    }
    stored[stored_count].relax = clamp(movePeakCount, 0, 255);
    stored[stored_count].sleep = clamp(moveFactor, 0, 255);
    stored[stored_count].volume = reminderDecibelValue;
    stored[stored_count].wake = manualOperationCount;
    stored_count++;
}

JNIEXPORT void JNICALL Java_com_allenex_hardware_jni_JNI_setManualOperated(JNIEnv *env, jobject self,
                                                                            jdouble manualOperated) {
    manual_operated += manualOperated;
}

JNIEXPORT void JNICALL Java_com_allenex_hardware_jni_JNI_clear(JNIEnv *env, jobject self) {
    clear_all();
}

/* One state per stored window from its sleep degree; the state values are the chart levels. */
JNIEXPORT void JNICALL Java_com_allenex_hardware_jni_JNI_finishAll(JNIEnv *env, jobject self) {
    static const double levels[] = {40, 120, 200};
    double relax = 0, sleep = 0, seconds = (double) WINDOW / SAMPLE_RATE;
    int i, wakes = 0;
    free(state_value);
    free(state_record);
    state_count = stored_count;
    state_value = malloc((state_count > 0 ? state_count : 1) * sizeof(double));
    state_record = malloc((state_count > 0 ? state_count : 1) * sizeof(int));
    memset(&result, 0, sizeof(result));
    for (i = 0; i < state_count; i++) {
        int state = stored[i].sleep >= 170 ? 2 : stored[i].sleep >= 85 ? 1 : 0;
        state_record[i] = state;
        state_value[i] = levels[state];
        relax += stored[i].relax;
        sleep += stored[i].sleep;
        wakes += stored[i].wake ? 1 : 0;
        if (state == 0) {
            result.sober += seconds;
        } else if (state == 1) {
            result.light += seconds;
        } else {
            result.heavy += seconds;
        }
    }
    if (state_count > 0) {
        result.relax_degree = relax / state_count * 100 / 255;
        result.sleep_degree = sleep / state_count * 100 / 255;
        result.total_score = clamp((result.relax_degree + result.sleep_degree) / 2
                                   + (result.heavy + result.light) * 20 / (state_count * seconds)
                                   - wakes * 100.0 / state_count, 0, 100);
    }
}

JNIEXPORT void JNICALL Java_com_allenex_hardware_jni_JNI_getFinishDataPack(JNIEnv *env, jobject self,
                                                                            jobject data) {
    jclass cls = (*env)->GetObjectClass(env, data);
    set_double(env, data, cls, "relaxDegree", result.relax_degree);
    set_double(env, data, cls, "sleepDegree", result.sleep_degree);
    set_double(env, data, cls, "totalScore", result.total_score);
    set_double(env, data, cls, "soberTime", result.sober);
    set_double(env, data, cls, "sleepHeavyTime", result.heavy);
    set_double(env, data, cls, "sleepLightTime", result.light);
    set_int(env, data, cls, "sleepStateValueSize", state_count);
    set_int(env, data, cls, "sleepStateRecordSize", state_count);
}

/* A java.util.ArrayList of the values from fromIndex, at most size of them. */
static jobject new_list(JNIEnv *env, jint fromIndex, jint size, int doubles) {
    jclass list_class = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, list_class, (*env)->GetMethodID(env, list_class, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, list_class, "add", "(Ljava/lang/Object;)Z");
    jclass box_class = (*env)->FindClass(env, doubles ? "java/lang/Double" : "java/lang/Integer");
    jmethodID value_of = (*env)->GetStaticMethodID(env, box_class, "valueOf",
                                                   doubles ? "(D)Ljava/lang/Double;" : "(I)Ljava/lang/Integer;");
    int i;
    for (i = fromIndex < 0 ? 0 : fromIndex; i < state_count && i < fromIndex + size; i++) {
        jobject box = doubles
                      ? (*env)->CallStaticObjectMethod(env, box_class, value_of, state_value[i])
                      : (*env)->CallStaticObjectMethod(env, box_class, value_of, state_record[i]);
        (*env)->CallBooleanMethod(env, list, add, box);
        (*env)->DeleteLocalRef(env, box);
    }
    return list;
}

JNIEXPORT jobject JNICALL Java_com_allenex_hardware_jni_JNI_getFinishSleepStateRecord(JNIEnv *env, jobject self,
                                                                                       jint fromIndex, jint size) {
    return new_list(env, fromIndex, size, 0);
}

JNIEXPORT jobject JNICALL Java_com_allenex_hardware_jni_JNI_getFinishSleepStateValue(JNIEnv *env, jobject self,
                                                                                      jint fromIndex, jint size) {
    return new_list(env, fromIndex, size, 1);
}
