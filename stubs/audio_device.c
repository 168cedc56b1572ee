/*
 * Stand-in for the phone's audio device (speaker and microphone): see audio_device.h.
 */
#include "audio_device.h"

#include <pthread.h>
#include <sndfile.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

struct audio_device {
    int samplerate, frames, running, closing;
    audio_device_callback callback;
    void *user;
    SNDFILE *microphone;
    int microphone_channels;
    pthread_t thread;
    pthread_mutex_t lock;
    pthread_cond_t wake;
};

/* One speaker for the whole process, opened on the first frames played. */
static SNDFILE *speaker;
static pthread_mutex_t speaker_lock = PTHREAD_MUTEX_INITIALIZER;

static void play(const float *output, int frames, int samplerate) {
    const char *path = getenv("VOICECHANGER_SPEAKER");
    if (!path || !*path) return;
    pthread_mutex_lock(&speaker_lock);
    if (!speaker) {
        SF_INFO info = {.samplerate = samplerate, .channels = 1, .format = SF_FORMAT_WAV | SF_FORMAT_PCM_16};
        speaker = sf_open(path, SFM_WRITE, &info);
        /* the header follows every write, so the file can be read while the device runs */
        if (speaker) sf_command(speaker, SFC_SET_UPDATE_HEADER_AUTO, NULL, SF_TRUE);
    }
    if (speaker) sf_writef_float(speaker, output, frames);
    pthread_mutex_unlock(&speaker_lock);
}

static void listen(audio_device *device, float *input) {
    int channels = device->microphone_channels;
    float frames[device->frames * (channels > 0 ? channels : 1)];
    long n = device->microphone ? sf_readf_float(device->microphone, frames, device->frames) : 0;
    memset(input, 0, device->frames * sizeof(float));
    for (long i = 0; i < n * channels; i++) input[i / channels] += frames[i] / channels;
}

static void *run(void *arg) {
    audio_device *device = arg;
    float *input = calloc(device->frames, sizeof(float)), *output = calloc(device->frames, sizeof(float));
    long period = 1000000000L * device->frames / device->samplerate;
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    pthread_mutex_lock(&device->lock);
    while (!device->closing) {
        if (!device->running) {
            pthread_cond_wait(&device->wake, &device->lock);
            clock_gettime(CLOCK_MONOTONIC, &next);
            continue;
        }
        pthread_mutex_unlock(&device->lock);
        listen(device, input);
        memset(output, 0, device->frames * sizeof(float));
        device->callback(device->user, input, output, device->frames);
        play(output, device->frames, device->samplerate);
        next.tv_nsec += period;
        while (next.tv_nsec >= 1000000000L) { next.tv_nsec -= 1000000000L; next.tv_sec++; }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
        pthread_mutex_lock(&device->lock);
    }
    pthread_mutex_unlock(&device->lock);
    free(input);
    free(output);
    return NULL;
}

audio_device *audio_device_open(int samplerate, int frames, audio_device_callback callback, void *user) {
    audio_device *device = calloc(1, sizeof(audio_device));
    device->samplerate = samplerate > 0 ? samplerate : 48000;
    device->frames = frames > 0 ? frames : 480;
    device->callback = callback;
    device->user = user;
    device->running = 1;
    const char *path = getenv("VOICECHANGER_MIC");
    if (path && *path) {
        SF_INFO info = {0};
        device->microphone = sf_open(path, SFM_READ, &info);
        device->microphone_channels = info.channels;
    }
    pthread_mutex_init(&device->lock, NULL);
    pthread_cond_init(&device->wake, NULL);
    pthread_create(&device->thread, NULL, run, device);
    return device;
}

static void set_running(audio_device *device, int running) {
    pthread_mutex_lock(&device->lock);
    device->running = running;
    pthread_cond_signal(&device->wake);
    pthread_mutex_unlock(&device->lock);
}

void audio_device_start(audio_device *device) { set_running(device, 1); }

void audio_device_stop(audio_device *device) { set_running(device, 0); }

void audio_device_close(audio_device *device) {
    pthread_mutex_lock(&device->lock);
    device->closing = 1;
    pthread_cond_signal(&device->wake);
    pthread_mutex_unlock(&device->lock);
    pthread_join(device->thread, NULL);
    if (device->microphone) sf_close(device->microphone);
    pthread_mutex_destroy(&device->lock);
    pthread_cond_destroy(&device->wake);
    free(device);
}
