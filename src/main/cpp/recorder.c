/* RecordActivity's recorder: the microphone into a temporary WAV file, then into destPath + ".wav". */
#include "audio.h"
#include "audio_device.h"

#include <limits.h>
#include <sndfile.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static audio_device *device;
static SNDFILE *temp;
static char temp_path[PATH_MAX], dest_path[PATH_MAX];

static void record(void *user, const float *input, float *output, int frames) {
    if (temp) sf_writef_float(temp, input, frames);
}

JNIEXPORT void JNICALL Java_com_alralix_voicechanger_ui_record_RecordActivity_startAudio(JNIEnv *env, jobject activity, jint rate, jint buffersize, jstring tempPath, jstring destPath) {
    const char *t = (*env)->GetStringUTFChars(env, tempPath, NULL), *d = (*env)->GetStringUTFChars(env, destPath, NULL);
    snprintf(temp_path, sizeof temp_path, "%s", t);
    snprintf(dest_path, sizeof dest_path, "%s.wav", d);
    (*env)->ReleaseStringUTFChars(env, tempPath, t);
    (*env)->ReleaseStringUTFChars(env, destPath, d);
    SF_INFO info = {.samplerate = rate, .channels = 1, .format = SF_FORMAT_WAV | SF_FORMAT_PCM_16};
    temp = sf_open(temp_path, SFM_WRITE, &info);
    if (!temp) audio_report(env, activity, "error: cannot write %s", temp_path);
    device = audio_device_open(rate, buffersize, record, NULL);
}

JNIEXPORT void JNICALL Java_com_alralix_voicechanger_ui_record_RecordActivity_stopAudio(JNIEnv *env, jobject activity) {
    if (!device) return;
    audio_device_close(device);
    device = NULL;
    if (!temp) return;
    sf_close(temp);
    temp = NULL;
    long frames;
    int rate;
    float *samples = audio_load(temp_path, &frames, &rate);
    if (!samples || audio_write(dest_path, samples, frames, rate) != 0) audio_report(env, activity, "error: cannot write %s", dest_path);
    free(samples);
    remove(temp_path);
}

JNIEXPORT void JNICALL Java_com_alralix_voicechanger_ui_record_RecordActivity_onForeground(JNIEnv *env, jobject activity) {
    if (device) audio_device_start(device);
}

JNIEXPORT void JNICALL Java_com_alralix_voicechanger_ui_record_RecordActivity_onBackground(JNIEnv *env, jobject activity) {
    if (device) audio_device_stop(device);
}
