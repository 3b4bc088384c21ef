/*
 * Stand-in for the native library yzs_usc behind cn.gardario.oraleval.sdk.OpusEncoder.
 * The encoder hands 20 ms frames (320 samples, 16 kHz mono, 16-bit little-endian) to Debian's
 * libopus; the VAD decides by the energy of each 20 ms frame.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

#define SAMPLE_RATE 16000
#define FRAME_SAMPLES 320
/* 12 kbit/s keeps a frame at a few dozen bytes, so 13 frames fit the SDK's 8320-byte audio package */
#define BITRATE 12000
#define MAX_FRAME_BYTES 255
/* mean square of a 20 ms frame above which it counts as speech (an RMS of 500) */
#define SPEECH_ENERGY (500.0 * 500.0)

typedef struct {
    int beforeMs;
    int afterMs;
    long samples;      /* samples seen since creation */
    int speechSeen;
    long lastSpeech;   /* sample count at the end of the last speech frame */
} Vad;

static void toSamples(const jbyte *pcm, int count, opus_int16 *out) {
    for (int i = 0; i < count; i++) {
        out[i] = (opus_int16) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
    }
}

JNIEXPORT jlong JNICALL Java_cn_gardario_oraleval_sdk_OpusEncoder_create(JNIEnv *env, jclass cls) {
    int err = 0;
    OpusEncoder *enc = opus_encoder_create(SAMPLE_RATE, 1, OPUS_APPLICATION_VOIP, &err);
    if (err != OPUS_OK) {
        return 0;
    }
    opus_encoder_ctl(enc, OPUS_SET_BITRATE(BITRATE));
    return (jlong) (intptr_t) enc;
}

JNIEXPORT jint JNICALL Java_cn_gardario_oraleval_sdk_OpusEncoder_encode(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray pcm, jbyteArray opus) {
    jbyte bytes[FRAME_SAMPLES * 2] = {0};
    opus_int16 samples[FRAME_SAMPLES];
    unsigned char out[MAX_FRAME_BYTES];
    jsize available = (*env)->GetArrayLength(env, pcm);
    (*env)->GetByteArrayRegion(env, pcm, 0, available < (jsize) sizeof(bytes) ? available : (jsize) sizeof(bytes), bytes);
    toSamples(bytes, FRAME_SAMPLES, samples);

    jsize room = (*env)->GetArrayLength(env, opus);
    int len = opus_encode((OpusEncoder *) (intptr_t) handle, samples, FRAME_SAMPLES, out,
            room < MAX_FRAME_BYTES ? room : MAX_FRAME_BYTES);
    if (len > 0) {
        (*env)->SetByteArrayRegion(env, opus, 0, len, (const jbyte *) out);
    }
    return len;
}

JNIEXPORT void JNICALL Java_cn_gardario_oraleval_sdk_OpusEncoder_destory(JNIEnv *env, jclass cls, jlong handle) {
    if (handle != 0) {
        opus_encoder_destroy((OpusEncoder *) (intptr_t) handle);
    }
}

JNIEXPORT jlong JNICALL Java_cn_gardario_oraleval_sdk_OpusEncoder_vadCreate(JNIEnv *env, jclass cls,
        jint beforeMs, jint afterMs) {
    Vad *vad = calloc(1, sizeof(Vad));
    if (vad == NULL) {
        return 0;
    }
    vad->beforeMs = beforeMs;
    vad->afterMs = afterMs;
    return (jlong) (intptr_t) vad;
}

/* 0: go on, 1: no speech within beforeMs of the start, 2: speech, then afterMs of silence */
JNIEXPORT jint JNICALL Java_cn_gardario_oraleval_sdk_OpusEncoder_vadProcess(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray pcm, jint sampleCount) {
    Vad *vad = (Vad *) (intptr_t) handle;
    jbyte bytes[FRAME_SAMPLES * 2];
    opus_int16 samples[FRAME_SAMPLES];
    for (int start = 0; start < sampleCount; start += FRAME_SAMPLES) {
        int count = sampleCount - start < FRAME_SAMPLES ? sampleCount - start : FRAME_SAMPLES;
        (*env)->GetByteArrayRegion(env, pcm, start * 2, count * 2, bytes);
        if ((*env)->ExceptionCheck(env)) {
            return 0;
        }
        toSamples(bytes, count, samples);
        double energy = 0;
        for (int i = 0; i < count; i++) {
            energy += (double) samples[i] * samples[i];
        }
        vad->samples += count;
        if (energy / count > SPEECH_ENERGY) {
            vad->speechSeen = 1;
            vad->lastSpeech = vad->samples;
        }
    }
    long ms = vad->samples * 1000 / SAMPLE_RATE;
    if (!vad->speechSeen) {
        return ms >= vad->beforeMs ? 1 : 0;
    }
    return (vad->samples - vad->lastSpeech) * 1000 / SAMPLE_RATE >= vad->afterMs ? 2 : 0;
}

JNIEXPORT void JNICALL Java_cn_gardario_oraleval_sdk_OpusEncoder_vadDestroy(JNIEnv *env, jclass cls, jlong handle) {
    free((Vad *) (intptr_t) handle);
}
