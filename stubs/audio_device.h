/*
 * Stand-in for the phone's audio device (speaker and microphone), which is not rebuilt here.
 * A thread hands the callback, once per buffer and paced in real time, the microphone's frames
 * and takes the frames to play. The microphone gives the frames of the WAV file named by
 * VOICECHANGER_MIC, else silence; what is played is appended to the WAV file named by
 * VOICECHANGER_SPEAKER, else dropped. Mono, float samples.
 */
#ifndef AUDIO_DEVICE_H
#define AUDIO_DEVICE_H

typedef void (*audio_device_callback)(void *user, const float *input, float *output, int frames);
typedef struct audio_device audio_device;

/* Opens the device and starts it. */
audio_device *audio_device_open(int samplerate, int frames, audio_device_callback callback, void *user);
void audio_device_start(audio_device *device);
void audio_device_stop(audio_device *device);
/* Stops the thread and frees the device; the callback is not called again. */
void audio_device_close(audio_device *device);

#endif
