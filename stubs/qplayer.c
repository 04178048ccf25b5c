/*
 * Stand-in for the player's native engine (libQPlayer), which is not part of this project.
 *
 * It implements the native methods of com.qiniu.qplayer.mediaEngine.MediaPlayer so that the Java
 * side runs: it keeps the parameters and the view that it is given, reads a local MP4 file's
 * duration and frame size, runs a playback clock, and posts the engine's events (video size,
 * prepared, open failed, hardware decoding failed, seek complete, end of stream) in order from
 * one engine thread to MediaPlayer.postEventFromNative. It decodes and renders nothing, reads no
 * network source and has no hardware decoder. An empty URL fails nativeOpen at once, and a
 * released player's context of 0 reads as zero. Its one addition for readers: the view kept by
 * nativeSetView is the object of parameter 0.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define ENGINE_VERSION 0x01010036 /* Config.COMPONENTS_VERSION_NUM, checked by MediaPlayer.init */
#define PARAM_VERSION 272
#define PARAM_VIEW 0
#define TYPE_HW_DECODE (1 << 24)

#define EVENT_HW_DECODE_FAILED 335544321
#define EVENT_VIDEO_SIZE 354418691
#define EVENT_PREPARED 369098753
#define EVENT_OPEN_FAILED 369098754
#define EVENT_SEEK_COMPLETE 369098757
#define EVENT_EOS 369098759

typedef struct Event {
    int what, arg1, arg2;
    struct Event *next;
} Event;

typedef struct Param {
    int id, value;
    jobject obj;
    struct Param *next;
} Param;

typedef struct Engine {
    JavaVM *vm;
    jobject weak_player;
    jclass player_class;
    jmethodID post_event;
    int hw_decode;

    pthread_t thread;
    pthread_mutex_t lock;
    pthread_cond_t wake;
    int quit;
    Event *events, *last_event;
    char *open_url;

    Param *params;

    /* playback clock, ms */
    int64_t duration;
    int64_t clock_base;
    int64_t clock_started;
    int playing;
    int at_end;
} Engine;

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* The clock with the lock held: it runs while playing and stops at the duration. */
static int64_t position(Engine *e) {
    int64_t pos = e->clock_base;
    if (e->playing) {
        pos += now_ms() - e->clock_started;
    }
    return pos > e->duration ? e->duration : pos;
}

static void set_position(Engine *e, int64_t pos) {
    e->clock_base = pos;
    e->clock_started = now_ms();
    e->at_end = 0;
}

/* Queues an event with the lock held. */
static void post(Engine *e, int what, int arg1, int arg2) {
    Event *ev = calloc(1, sizeof(Event));
    ev->what = what;
    ev->arg1 = arg1;
    ev->arg2 = arg2;
    if (e->last_event) {
        e->last_event->next = ev;
    } else {
        e->events = ev;
    }
    e->last_event = ev;
    pthread_cond_signal(&e->wake);
}

static uint32_t be32(const unsigned char *p) {
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

static uint64_t be64(const unsigned char *p) {
    return ((uint64_t) be32(p) << 32) | be32(p + 4);
}

/*
 * Finds the box of the given type among the boxes from start to end. Sets its payload's start and
 * end and returns 1, or returns 0.
 */
static int find_box(FILE *f, long start, long end, const char *type, long *payload, long *payload_end) {
    unsigned char header[16];
    long pos = start;
    while (pos + 8 <= end) {
        if (fseek(f, pos, SEEK_SET) != 0 || fread(header, 1, 8, f) != 8) {
            return 0;
        }
        uint64_t size = be32(header);
        long header_size = 8;
        if (size == 1) {
            if (fread(header + 8, 1, 8, f) != 8) {
                return 0;
            }
            size = be64(header + 8);
            header_size = 16;
        } else if (size == 0) {
            size = end - pos;
        }
        if (size < (uint64_t) header_size || pos + size > (uint64_t) end) {
            return 0;
        }
        if (memcmp(header + 4, type, 4) == 0) {
            *payload = pos + header_size;
            *payload_end = pos + size;
            return 1;
        }
        pos += size;
    }
    return 0;
}

static int read_at(FILE *f, long pos, unsigned char *buf, size_t n) {
    return fseek(f, pos, SEEK_SET) == 0 && fread(buf, 1, n, f) == n;
}

/*
 * Reads the duration (ms) from moov/mvhd and the size of the first trak/tkhd with a nonzero one.
 * Returns 0, or -1 when the file can't be read as MP4.
 */
static int read_mp4(const char *path, int64_t *duration, int *width, int *height) {
    FILE *f = fopen(path, "rb");
    if (!f) {
        return -1;
    }
    int ret = -1;
    long moov, moov_end, box, box_end, trak, trak_end;
    unsigned char buf[96];
    fseek(f, 0, SEEK_END);
    long file_end = ftell(f);
    if (!find_box(f, 0, file_end, "moov", &moov, &moov_end)
            || !find_box(f, moov, moov_end, "mvhd", &box, &box_end)
            || !read_at(f, box, buf, 32)) {
        goto done;
    }
    uint32_t timescale;
    uint64_t units;
    if (buf[0] == 1) {
        timescale = be32(buf + 20);
        units = be64(buf + 24);
    } else {
        timescale = be32(buf + 12);
        units = be32(buf + 16);
    }
    if (timescale == 0) {
        goto done;
    }
    *duration = (int64_t) (units * 1000 / timescale);
    *width = *height = 0;
    for (long pos = moov; find_box(f, pos, moov_end, "trak", &trak, &trak_end); pos = trak_end) {
        if (find_box(f, trak, trak_end, "tkhd", &box, &box_end) && read_at(f, box, buf, 96)) {
            int offset = (buf[0] == 1) ? 88 : 76;
            *width = (int) (be32(buf + offset) >> 16);
            *height = (int) (be32(buf + offset + 4) >> 16);
            if (*width > 0 && *height > 0) {
                break;
            }
        }
    }
    ret = 0;
done:
    fclose(f);
    return ret;
}

/* Opens the source asked for by nativeOpen, on the engine thread, without the lock. */
static void open_source(Engine *e, const char *url) {
    int64_t duration = 0;
    int width = 0, height = 0;
    const char *path = strncmp(url, "file://", 7) == 0 ? url + 7 : url;
    int ret = read_mp4(path, &duration, &width, &height);
    pthread_mutex_lock(&e->lock);
    if (ret != 0) {
        post(e, EVENT_OPEN_FAILED, 0, 0);
    } else {
        e->duration = duration;
        set_position(e, 0);
        post(e, EVENT_VIDEO_SIZE, width, height);
        post(e, e->hw_decode ? EVENT_HW_DECODE_FAILED : EVENT_PREPARED, 0, 0);
    }
    pthread_mutex_unlock(&e->lock);
}

static void *engine_thread(void *arg) {
    Engine *e = arg;
    JNIEnv *env;
    (*e->vm)->AttachCurrentThreadAsDaemon(e->vm, (void **) &env, NULL);
    pthread_mutex_lock(&e->lock);
    while (!e->quit) {
        if (e->open_url) {
            char *url = e->open_url;
            e->open_url = NULL;
            pthread_mutex_unlock(&e->lock);
            open_source(e, url);
            free(url);
            pthread_mutex_lock(&e->lock);
            continue;
        }
        if (e->playing && !e->at_end && e->duration > 0 && position(e) >= e->duration) {
            e->at_end = 1;
            post(e, EVENT_EOS, 0, 0);
        }
        if (e->events) {
            Event *ev = e->events;
            e->events = ev->next;
            if (!e->events) {
                e->last_event = NULL;
            }
            /* MediaPlayer calls back into the engine from postEventFromNative. */
            pthread_mutex_unlock(&e->lock);
            (*env)->CallStaticVoidMethod(env, e->player_class, e->post_event, e->weak_player,
                                         ev->what, ev->arg1, ev->arg2, NULL);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
            free(ev);
            pthread_mutex_lock(&e->lock);
            continue;
        }
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += 5 * 1000000;
        if (until.tv_nsec >= 1000000000) {
            until.tv_sec++;
            until.tv_nsec -= 1000000000;
        }
        pthread_cond_timedwait(&e->wake, &e->lock, &until);
    }
    pthread_mutex_unlock(&e->lock);
    (*e->vm)->DetachCurrentThread(e->vm);
    return NULL;
}

/* NULL for the 0 that a released player passes. */
static Engine *engine(jlong context) {
    return (Engine *) (intptr_t) context;
}

/* The kept parameter of that id, made with the lock held when create is set. */
static Param *param(Engine *e, int id, int create) {
    for (Param *p = e->params; p; p = p->next) {
        if (p->id == id) {
            return p;
        }
    }
    if (!create) {
        return NULL;
    }
    Param *p = calloc(1, sizeof(Param));
    p->id = id;
    p->next = e->params;
    e->params = p;
    return p;
}

static void keep_object(JNIEnv *env, Param *p, jobject obj) {
    if (p->obj) {
        (*env)->DeleteGlobalRef(env, p->obj);
    }
    p->obj = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

JNIEXPORT jlong JNICALL Java_com_qiniu_qplayer_mediaEngine_MediaPlayer_nativeInit(
        JNIEnv *env, jobject thiz, jobject weak_this, jstring lib_path, jint type) {
    Engine *e = calloc(1, sizeof(Engine));
    (*env)->GetJavaVM(env, &e->vm);
    e->weak_player = (*env)->NewGlobalRef(env, weak_this);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    e->player_class = (*env)->NewGlobalRef(env, cls);
    e->post_event = (*env)->GetStaticMethodID(env, cls, "postEventFromNative",
                                              "(Ljava/lang/Object;IIILjava/lang/Object;)V");
    e->hw_decode = (type & TYPE_HW_DECODE) != 0;
    pthread_mutex_init(&e->lock, NULL);
    pthread_cond_init(&e->wake, NULL);
    pthread_create(&e->thread, NULL, engine_thread, e);
    return (jlong) (intptr_t) e;
}

/* Stops the engine and frees the context. */
JNIEXPORT jint JNICALL Java_com_qiniu_qplayer_mediaEngine_MediaPlayer_nativeUninit(
        JNIEnv *env, jobject thiz, jlong context) {
    Engine *e = engine(context);
    if (!e) {
        return 0;
    }
    pthread_mutex_lock(&e->lock);
    e->quit = 1;
    pthread_cond_signal(&e->wake);
    pthread_mutex_unlock(&e->lock);
    pthread_join(e->thread, NULL);

    pthread_mutex_lock(&e->lock);
    while (e->events) {
        Event *ev = e->events;
        e->events = ev->next;
        free(ev);
    }
    e->last_event = NULL;
    free(e->open_url);
    e->open_url = NULL;
    while (e->params) {
        Param *p = e->params;
        e->params = p->next;
        keep_object(env, p, NULL);
        free(p);
    }
    (*env)->DeleteGlobalRef(env, e->weak_player);
    (*env)->DeleteGlobalRef(env, e->player_class);
    pthread_mutex_unlock(&e->lock);
    pthread_mutex_destroy(&e->lock);
    pthread_cond_destroy(&e->wake);
    free(e);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_qiniu_qplayer_mediaEngine_MediaPlayer_nativeSetView(
        JNIEnv *env, jobject thiz, jlong context, jobject view) {
    Engine *e = engine(context);
    pthread_mutex_lock(&e->lock);
    keep_object(env, param(e, PARAM_VIEW, 1), view);
    pthread_mutex_unlock(&e->lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_qiniu_qplayer_mediaEngine_MediaPlayer_nativeOpen(
        JNIEnv *env, jobject thiz, jlong context, jstring url, jint flags) {
    Engine *e = engine(context);
    if ((*env)->GetStringUTFLength(env, url) == 0) {
        return -1; /* nothing to open */
    }
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    pthread_mutex_lock(&e->lock);
    free(e->open_url);
    e->open_url = strdup(chars);
    e->playing = 0;
    e->duration = 0;
    set_position(e, 0);
    pthread_cond_signal(&e->wake);
    pthread_mutex_unlock(&e->lock);
    (*env)->ReleaseStringUTFChars(env, url, chars);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_qiniu_qplayer_mediaEngine_MediaPlayer_nativePlay(
        JNIEnv *env, jobject thiz, jlong context) {
    Engine *e = engine(context);
    pthread_mutex_lock(&e->lock);
    if (!e->playing) {
        e->clock_started = now_ms();
        e->playing = 1;
    }
    pthread_mutex_unlock(&e->lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_qiniu_qplayer_mediaEngine_MediaPlayer_nativePause(
        JNIEnv *env, jobject thiz, jlong context) {
    Engine *e = engine(context);
    pthread_mutex_lock(&e->lock);
    e->clock_base = position(e);
    e->playing = 0;
    pthread_mutex_unlock(&e->lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_qiniu_qplayer_mediaEngine_MediaPlayer_nativeStop(
        JNIEnv *env, jobject thiz, jlong context) {
    Engine *e = engine(context);
    pthread_mutex_lock(&e->lock);
    e->playing = 0;
    set_position(e, 0);
    pthread_mutex_unlock(&e->lock);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_qiniu_qplayer_mediaEngine_MediaPlayer_nativeGetPos(
        JNIEnv *env, jobject thiz, jlong context) {
    Engine *e = engine(context);
    if (!e) {
        return 0;
    }
    pthread_mutex_lock(&e->lock);
    int64_t pos = position(e);
    pthread_mutex_unlock(&e->lock);
    return pos;
}

JNIEXPORT jint JNICALL Java_com_qiniu_qplayer_mediaEngine_MediaPlayer_nativeSetPos(
        JNIEnv *env, jobject thiz, jlong context, jlong value) {
    Engine *e = engine(context);
    pthread_mutex_lock(&e->lock);
    set_position(e, value < 0 ? 0 : value > e->duration ? e->duration : value);
    post(e, EVENT_SEEK_COMPLETE, 0, 0);
    pthread_mutex_unlock(&e->lock);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_qiniu_qplayer_mediaEngine_MediaPlayer_nativeGetDuration(
        JNIEnv *env, jobject thiz, jlong context) {
    Engine *e = engine(context);
    if (!e) {
        return 0;
    }
    pthread_mutex_lock(&e->lock);
    int64_t duration = e->duration;
    pthread_mutex_unlock(&e->lock);
    return duration;
}

JNIEXPORT jint JNICALL Java_com_qiniu_qplayer_mediaEngine_MediaPlayer_nativeGetParam(
        JNIEnv *env, jobject thiz, jlong context, jint id, jint value, jobject argv) {
    if (id == PARAM_VERSION) {
        return ENGINE_VERSION;
    }
    Engine *e = engine(context);
    if (!e) {
        return 0;
    }
    pthread_mutex_lock(&e->lock);
    Param *p = param(e, id, 0);
    jint kept = p ? p->value : 0;
    jobject obj = p ? p->obj : NULL;
    jclass array_class = (*env)->FindClass(env, "[Ljava/lang/Object;");
    if (argv && (*env)->IsInstanceOf(env, argv, array_class)) {
        (*env)->SetObjectArrayElement(env, argv, 0, obj);
    }
    pthread_mutex_unlock(&e->lock);
    return kept;
}

JNIEXPORT jint JNICALL Java_com_qiniu_qplayer_mediaEngine_MediaPlayer_nativeSetParam(
        JNIEnv *env, jobject thiz, jlong context, jint id, jint value, jobject argv) {
    Engine *e = engine(context);
    if (!e) {
        return -1;
    }
    pthread_mutex_lock(&e->lock);
    Param *p = param(e, id, 1);
    p->value = value;
    keep_object(env, p, argv);
    pthread_mutex_unlock(&e->lock);
    return 0;
}
