/* Audio files and the effects, shared by the player, applyeffect and the recorder. Mono, float. */
#ifndef AUDIO_H
#define AUDIO_H

#include <jni.h>

/* Reads a whole audio file (WAV, FLAC, OGG, MP3: what libsndfile reads), its channels mixed. NULL when unreadable. */
float *audio_load(const char *path, long *frames, int *samplerate);
/* Writes a 16-bit WAV file; 0 when written. */
int audio_write(const char *path, const float *samples, long frames, int samplerate);
/* Plays the samples at another speed: speed 0.7 gives 1/0.7 times as many frames, and a lower pitch. */
float *audio_speed(const float *samples, long frames, double speed, long *out_frames);
/* The samples through effect (the index in R.array.effects_name), computed for samplerate. */
float *audio_effect(const float *samples, long frames, int samplerate, int effect, long *out_frames);
/* Hands a message to the activity's updateStatus(String), or to stderr when it has none. */
void audio_report(JNIEnv *env, jobject activity, const char *format, ...);

#endif
