#include "audio.h"

#include <math.h>
#include <sndfile.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { NORMAL, HELIUM, GIANT, ROBOT, CAVE, MONSTER, NERVOUS, DRUNK, SQUIRREL, CHILD, DEATH, REVERSE };

float *audio_load(const char *path, long *frames, int *samplerate) {
    SF_INFO info = {0};
    SNDFILE *file = sf_open(path, SFM_READ, &info);
    if (!file) return NULL;
    float *frames_read = malloc(sizeof(float) * info.channels * (info.frames + 1)), *samples = calloc(info.frames + 1, sizeof(float));
    long n = sf_readf_float(file, frames_read, info.frames);
    for (long i = 0; i < n * info.channels; i++) samples[i / info.channels] += frames_read[i] / info.channels;
    free(frames_read);
    sf_close(file);
    *frames = n;
    *samplerate = info.samplerate;
    return samples;
}

int audio_write(const char *path, const float *samples, long frames, int samplerate) {
    SF_INFO info = {.samplerate = samplerate, .channels = 1, .format = SF_FORMAT_WAV | SF_FORMAT_PCM_16};
    SNDFILE *file = sf_open(path, SFM_WRITE, &info);
    if (!file) return -1;
    sf_command(file, SFC_SET_CLIPPING, NULL, SF_TRUE);
    long written = sf_writef_float(file, samples, frames);
    sf_close(file);
    return written == frames ? 0 : -1;
}

/* The sample at a fractional place, by linear interpolation; silence outside. */
static float at(const float *samples, long frames, double place) {
    long i = (long) floor(place);
    if (i < 0 || i >= frames) return 0;
    double fraction = place - i;
    return (float) (samples[i] * (1 - fraction) + (i + 1 < frames ? samples[i + 1] : 0) * fraction);
}

float *audio_speed(const float *samples, long frames, double speed, long *out_frames) {
    long n = (long) (frames / speed);
    float *out = calloc(n + 1, sizeof(float));
    for (long i = 0; i < n; i++) out[i] = at(samples, frames, i * speed);
    *out_frames = n;
    return out;
}

/* Changes the pitch by ratio and keeps the length: two read taps, half a 50 ms window apart, move
   through the input at ratio times the write speed and fade in and out in turn. */
static void pitch(const float *in, float *out, long frames, double ratio, int samplerate) {
    double window = samplerate / 20.0;
    for (long i = 0; i < frames; i++) {
        double phase = fmod(i * (1 - ratio) / window, 1.0);
        if (phase < 0) phase += 1;
        double other = fmod(phase + 0.5, 1.0);
        out[i] = (float) ((1 - fabs(2 * phase - 1)) * at(in, frames, i - phase * window)
                          + (1 - fabs(2 * other - 1)) * at(in, frames, i - other * window));
    }
}

static void echo(float *samples, long frames, double seconds, float decay, int samplerate) {
    long delay = (long) (seconds * samplerate);
    for (long i = delay; i < frames; i++) samples[i] += decay * samples[i - delay];
}

/* Multiplies by a sine of frequency hertz, around offset: offset 0 is ring modulation, else tremolo. */
static void modulate(float *samples, long frames, double hertz, float offset, float depth, int samplerate) {
    for (long i = 0; i < frames; i++) samples[i] *= offset + depth * (float) sin(2 * M_PI * hertz * i / samplerate);
}

float *audio_effect(const float *samples, long frames, int samplerate, int effect, long *out_frames) {
    static const double speeds[] = {[GIANT] = 0.7, [NERVOUS] = 1.5, [DRUNK] = 0.55, [SQUIRREL] = 1.5};
    static const double pitches[] = {[HELIUM] = 2.0, [MONSTER] = 0.7, [CHILD] = 1.4, [DEATH] = 0.5};
    if (effect >= 0 && effect <= SQUIRREL && speeds[effect] > 0) {
        float *out = audio_speed(samples, frames, speeds[effect], out_frames);
        if (effect == NERVOUS) modulate(out, *out_frames, 8, 0.6f, 0.4f, samplerate);
        return out;
    }
    float *out = calloc(frames + 1, sizeof(float));
    *out_frames = frames;
    if (effect >= 0 && effect <= DEATH && pitches[effect] > 0) pitch(samples, out, frames, pitches[effect], samplerate);
    else if (effect == REVERSE) for (long i = 0; i < frames; i++) out[i] = samples[frames - 1 - i];
    else memcpy(out, samples, frames * sizeof(float));
    if (effect == ROBOT) modulate(out, frames, 50, 0, 1, samplerate);
    if (effect == CAVE) echo(out, frames, 0.25, 0.5f, samplerate);
    if (effect == DEATH) echo(out, frames, 0.15, 0.4f, samplerate);
    return out;
}

void audio_report(JNIEnv *env, jobject activity, const char *format, ...) {
    char message[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jmethodID update = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, activity), "updateStatus", "(Ljava/lang/String;)V");
    if (update) (*env)->CallVoidMethod(env, activity, update, (*env)->NewStringUTF(env, message));
    else {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "Effects: %s\n", message);
    }
}
