/* The player of EffectsActivity and MyRecordsActivity (one each), and EffectsActivity's applyeffect. */
#include "audio.h"
#include "audio_device.h"

#include <pthread.h>
#include <stdlib.h>

typedef struct {
    pthread_mutex_t lock;
    audio_device *device;
    int samplerate, effect, playing;
    float *source; /* the file as read, at its own rate */
    long source_frames;
    int source_rate;
    float *samples; /* what plays: the source at the device's rate, through the effect */
    long frames, position;
} player;

static player effects_player = {PTHREAD_MUTEX_INITIALIZER}, records_player = {PTHREAD_MUTEX_INITIALIZER};

/* Called by the device once a buffer; playback loops at the end. */
static void fill(void *user, const float *input, float *output, int frames) {
    player *p = user;
    pthread_mutex_lock(&p->lock);
    for (int i = 0; p->playing && p->frames > 0 && i < frames; i++) {
        output[i] = p->samples[p->position];
        if (++p->position >= p->frames) p->position = 0;
    }
    pthread_mutex_unlock(&p->lock);
}

/* Renders the source through the effect and plays on from the same share of the length. */
static void render(player *p, int samplerate) {
    long resampled_frames, frames;
    float *resampled = audio_speed(p->source, p->source_frames, (double) p->source_rate / p->samplerate, &resampled_frames);
    float *samples = audio_effect(resampled, resampled_frames, samplerate, p->effect, &frames);
    free(resampled);
    pthread_mutex_lock(&p->lock);
    p->position = p->frames > 0 ? (long) ((double) p->position * frames / p->frames) : 0;
    if (p->position >= frames) p->position = 0;
    free(p->samples);
    p->samples = samples;
    p->frames = frames;
    pthread_mutex_unlock(&p->lock);
}

static void cleanup(player *p) {
    if (p->device) audio_device_close(p->device);
    p->device = NULL;
    free(p->source);
    free(p->samples);
    p->source = p->samples = NULL;
    p->source_frames = p->frames = p->position = 0;
    p->playing = p->effect = 0;
}

static void start_audio(player *p, jint samplerate, jint buffersize) {
    cleanup(p);
    p->samplerate = samplerate;
    p->device = audio_device_open(samplerate, buffersize, fill, p);
}

/* Loads the whole file, paused at its start, without effect. */
static void open_file(JNIEnv *env, jobject activity, player *p, jstring path) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    long frames;
    int rate;
    float *source = audio_load(file, &frames, &rate);
    if (!source) audio_report(env, activity, "error: cannot read %s", file);
    else {
        pthread_mutex_lock(&p->lock);
        p->playing = 0;
        p->position = 0;
        pthread_mutex_unlock(&p->lock);
        free(p->source);
        p->source = source;
        p->source_frames = frames;
        p->source_rate = rate;
        p->effect = 0;
        render(p, p->samplerate);
        audio_report(env, activity, "opened %s", file);
    }
    (*env)->ReleaseStringUTFChars(env, path, file);
}

static void toggle(player *p) {
    pthread_mutex_lock(&p->lock);
    p->playing = !p->playing;
    pthread_mutex_unlock(&p->lock);
}

#define PLAYER_FUNCTIONS(prefix, p) \
    JNIEXPORT void JNICALL prefix##_startAudio(JNIEnv *env, jobject activity, jint samplerate, jint buffersize) { \
        start_audio(&p, samplerate, buffersize); } \
    JNIEXPORT void JNICALL prefix##_openFile(JNIEnv *env, jobject activity, jstring path, jint offset, jint length) { \
        open_file(env, activity, &p, path); } \
    JNIEXPORT void JNICALL prefix##_togglePlayback(JNIEnv *env, jobject activity) { toggle(&p); } \
    JNIEXPORT void JNICALL prefix##_onForeground(JNIEnv *env, jobject activity) { if (p.device) audio_device_start(p.device); } \
    JNIEXPORT void JNICALL prefix##_onBackground(JNIEnv *env, jobject activity) { if (p.device) audio_device_stop(p.device); } \
    JNIEXPORT void JNICALL prefix##_cleanup(JNIEnv *env, jobject activity) { cleanup(&p); }

PLAYER_FUNCTIONS(Java_com_alralix_voicechanger_ui_effects_EffectsActivity, effects_player)
PLAYER_FUNCTIONS(Java_com_alralix_voicechanger_ui_list_MyRecordsActivity, records_player)

JNIEXPORT void JNICALL Java_com_alralix_voicechanger_ui_effects_EffectsActivity_star(JNIEnv *env, jobject activity, jint effect, jint samplerate) {
    if (!effects_player.source) return;
    effects_player.effect = effect;
    render(&effects_player, samplerate);
}

JNIEXPORT void JNICALL Java_com_alralix_voicechanger_ui_effects_EffectsActivity_applyeffect(JNIEnv *env, jobject activity, jstring input, jstring output, jint effect) {
    const char *in = (*env)->GetStringUTFChars(env, input, NULL), *out = (*env)->GetStringUTFChars(env, output, NULL);
    long frames, processed_frames;
    int rate;
    float *samples = audio_load(in, &frames, &rate);
    if (!samples) audio_report(env, activity, "error: cannot read %s", in);
    else {
        float *processed = audio_effect(samples, frames, rate, effect, &processed_frames);
        if (audio_write(out, processed, processed_frames, rate) != 0) audio_report(env, activity, "error: cannot write %s", out);
        else audio_report(env, activity, "saved %s", out);
        free(processed);
        free(samples);
    }
    (*env)->ReleaseStringUTFChars(env, input, in);
    (*env)->ReleaseStringUTFChars(env, output, out);
}
