/*
 * Stand-in for the emulator's native core (library "main"), a host program: it runs no game and
 * only records each call PEInterface makes, one line a call, in the file named by the environment
 * variable PTSDK_EMU_LOG (emucore.log when it is unset).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void record(const char *format, ...) {
    const char *path = getenv("PTSDK_EMU_LOG");
    FILE *log = fopen(path ? path : "emucore.log", "a");
    if (log == NULL) {
        return;
    }
    va_list args;
    va_start(args, format);
    vfprintf(log, format, args);
    va_end(args);
    fputc('\n', log);
    fclose(log);
}

JNIEXPORT void JNICALL Java_com_talsavia_ptsdk_emu_PEInterface_peSetGamepadStat(JNIEnv *env, jclass cls, jintArray devIds) {
    jsize count = (*env)->GetArrayLength(env, devIds);
    jint *ids = (*env)->GetIntArrayElements(env, devIds, NULL);
    char line[512];
    int used = snprintf(line, sizeof line, "peSetGamepadStat");
    for (jsize i = 0; i < count && used < (int) sizeof line - 16; i++) {
        used += snprintf(line + used, sizeof line - used, " %d", ids[i]);
    }
    (*env)->ReleaseIntArrayElements(env, devIds, ids, JNI_ABORT);
    record("%s", line);
}

JNIEXPORT void JNICALL Java_com_talsavia_ptsdk_emu_PEInterface_peSetCoreId(JNIEnv *env, jclass cls, jint coreId) {
    record("peSetCoreId %d", coreId);
}

JNIEXPORT void JNICALL Java_com_talsavia_ptsdk_emu_PEInterface_peSetRomFile(JNIEnv *env, jclass cls, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    record("peSetRomFile %s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL Java_com_talsavia_ptsdk_emu_PEInterface_peInjectKey(JNIEnv *env, jclass cls, jint devId, jint keyCode, jint stat) {
    record("peInjectKey %d %d %d", devId, keyCode, stat);
}

JNIEXPORT void JNICALL Java_com_talsavia_ptsdk_emu_PEInterface_peInjectMotion(JNIEnv *env, jclass cls, jint devId, jint axis, jfloat x, jfloat y) {
    record("peInjectMotion %d %d %.2f %.2f", devId, axis, x, y);
}
