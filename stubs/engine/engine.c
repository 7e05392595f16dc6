/*
 * Stand-in for the native game engine behind app.dorlanex.launcher.play.NativeEngine. The real
 * engine runs libgame.so and draws the game; this one only keeps the state that the calls set and
 * writes it to run.log in the run directory, so that the app around it can run and be tested.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

enum { IDLE, RUNNING, PAUSED, STOPPED };

static int state = IDLE;
static char message[256] = "not started";
static FILE *log_file;
static long long pictures;
static struct timespec resumed;
/* The last value of each setting; the engine holds them between runs. */
static long muted, resolution, anti_aliasing, sharpen, fill;

static long long elapsed_pictures(void) {
    /* About sixty pictures a second while running and not paused. */
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (now.tv_sec - resumed.tv_sec) * 60LL + (now.tv_nsec - resumed.tv_nsec) * 60LL / 1000000000LL;
}

static void note(const char *fmt, long a, long b, long c, long d, long e) {
    if (!log_file) return;
    fprintf(log_file, fmt, a, b, c, d, e);
    fputc('\n', log_file);
    fflush(log_file);
}

static void stop_by_itself(const char *reason) {
    state = STOPPED;
    snprintf(message, sizeof message, "%s", reason);
    if (log_file) fprintf(log_file, "stopped: %s\n", reason), fflush(log_file);
}

#define ENGINE(name) Java_app_dorlanex_launcher_play_NativeEngine_##name

JNIEXPORT jboolean JNICALL ENGINE(start)(JNIEnv *env, jobject self, jstring library, jint disc, jstring dir) {
    if (state == RUNNING || state == PAUSED) return JNI_FALSE;
    const char *lib = (*env)->GetStringUTFChars(env, library, NULL);
    const char *run = (*env)->GetStringUTFChars(env, dir, NULL);
    char path[4096], prev[4096];
    mkdir(run, 0700);
    snprintf(path, sizeof path, "%s/run.log", run);
    snprintf(prev, sizeof prev, "%s/run.prev.log", run);
    rename(path, prev);
    if (log_file) fclose(log_file);
    log_file = fopen(path, "w");
    snprintf(path, sizeof path, "%s/single-core", run);
    int two_cores = access(path, F_OK) != 0;

    unsigned char head[0x60] = {0};
    ssize_t got = pread(disc, head, sizeof head, 0);
    char id[7] = {0}, title[0x41] = {0};
    memcpy(id, head, 6);
    memcpy(title, head + 0x20, 0x40);
    if (log_file) {
        fprintf(log_file, "library: %s\ndisc: %s %s\ncores: %d\n", lib, id, title, two_cores ? 2 : 1);
        fprintf(log_file, "muted: %ld\nresolution: %ld\nanti-aliasing: %ld\nsharpen: %ld\nfill: %ld\n",
                muted, resolution, anti_aliasing, sharpen, fill);
        fflush(log_file);
    }
    (*env)->ReleaseStringUTFChars(env, library, lib);
    (*env)->ReleaseStringUTFChars(env, dir, run);
    close(disc);

    pictures = 0;
    clock_gettime(CLOCK_MONOTONIC, &resumed);
    state = RUNNING;
    snprintf(message, sizeof message, "running");
    static const unsigned char magic[4] = {0xC2, 0x33, 0x9F, 0x3D};
    if (got < 0x20 || memcmp(head + 0x1C, magic, 4) != 0) stop_by_itself("The disc is not a GameCube disc.");
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL ENGINE(state)(JNIEnv *env, jobject self) { return state; }

JNIEXPORT jstring JNICALL ENGINE(message)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, message);
}

JNIEXPORT jlong JNICALL ENGINE(pictures)(JNIEnv *env, jobject self) {
    return state == RUNNING ? pictures + elapsed_pictures() : pictures;
}

JNIEXPORT void JNICALL ENGINE(setPaused)(JNIEnv *env, jobject self, jboolean paused) {
    if (paused && state == RUNNING) {
        pictures += elapsed_pictures();
        state = PAUSED;
        snprintf(message, sizeof message, "paused");
    } else if (!paused && state == PAUSED) {
        clock_gettime(CLOCK_MONOTONIC, &resumed);
        state = RUNNING;
        snprintf(message, sizeof message, "running");
    }
    note("paused: %ld", paused, 0, 0, 0, 0);
}

JNIEXPORT void JNICALL ENGINE(stop)(JNIEnv *env, jobject self) {
    note("stop", 0, 0, 0, 0, 0);
    if (log_file) fclose(log_file);
    log_file = NULL;
    state = IDLE;
    snprintf(message, sizeof message, "not started");
}

JNIEXPORT void JNICALL ENGINE(setPad)(JNIEnv *env, jobject self, jint buttons, jint x, jint y, jint cx, jint cy) {
    note("pad: %ld %ld %ld %ld %ld", buttons, x, y, cx, cy);
}

JNIEXPORT void JNICALL ENGINE(setMuted)(JNIEnv *env, jobject self, jboolean on) { note("muted: %ld", muted = on, 0, 0, 0, 0); }

JNIEXPORT void JNICALL ENGINE(setResolution)(JNIEnv *env, jobject self, jint value) {
    note("resolution: %ld", resolution = value, 0, 0, 0, 0);
}

JNIEXPORT void JNICALL ENGINE(setAntiAliasing)(JNIEnv *env, jobject self, jint value) {
    note("anti-aliasing: %ld", anti_aliasing = value, 0, 0, 0, 0);
}

JNIEXPORT void JNICALL ENGINE(setSharpen)(JNIEnv *env, jobject self, jboolean on) { note("sharpen: %ld", sharpen = on, 0, 0, 0, 0); }

JNIEXPORT void JNICALL ENGINE(setFill)(JNIEnv *env, jobject self, jboolean on) { note("fill: %ld", fill = on, 0, 0, 0, 0); }

JNIEXPORT void JNICALL ENGINE(surfaceChanged)(JNIEnv *env, jobject self, jobject surface) {
    note("surface: %ld", surface != NULL, 0, 0, 0, 0);
}

JNIEXPORT void JNICALL ENGINE(surfaceDestroyed)(JNIEnv *env, jobject self) { note("surface: 0", 0, 0, 0, 0, 0); }
