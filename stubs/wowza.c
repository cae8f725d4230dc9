/*
 * Stand-in for the native streaming library that wowza.Lib loads, and for the media server behind
 * it; neither is rebuilt. One in-process server relays what a publisher sends to the started
 * players of the same stream, and answers server module calls and pings. Messages go back through
 * Lib.jniMessage(key, message, code, data), buffers through Lib.jniBuffer(key, type, pts, bytes).
 * Argument positions follow WOWZClient2, the only caller.
 *
 * Calls come from several threads, and a callback may call back in: one recursive mutex guards
 * the sessions, and no session pointer is kept across a callback.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define MAX_SESSIONS 16
#define KEY_LEN 64
#define NAME_LEN 256
#define PARAM_SET_LEN 512

/* the constants of Lib.Callback */
#define SESSION_CONNECTED 1
#define SESSION_DISCONNECTED 2
#define SESSION_PLAY 10
#define SESSION_PLAY_STOP 11
#define SESSION_PLAY_META_DATA 15
#define SESSION_PUBLISHED 20
#define SESSION_UNPUBLISHED 21
#define SESSION_PING 200
#define SESSION_SERVER_MODULE 201
#define BUFFER_DATA 0
#define BUFFER_AUDIO 1
#define BUFFER_VIDEO 2
#define BUFFER_AUDIO_CONFIG 3
#define BUFFER_VIDEO_CONFIG 4

typedef struct {
    int used, publishing, started;
    char key[KEY_LEN], stream[NAME_LEN];
    int width, height, framerate, videoBitrate, channels, sampleRate, audioBitrate;
    long videoFrames, audioFrames, dataFrames;
    unsigned char sps[PARAM_SET_LEN], pps[PARAM_SET_LEN];  /* each with its start code */
    int spsLen, ppsLen;
} Session;

static Session sessions[MAX_SESSIONS];
static pthread_mutex_t lock;
static JavaVM *jvm;
static jclass libClass;
static jmethodID jniMessage, jniBuffer;
static int logLevel = 0, nextRequestId = 1;

#define LOG(...) do { if (logLevel > 0) { fprintf(stderr, "native stand-in: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    pthread_mutexattr_t attr;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    libClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "wowza/Lib"));
    jniMessage = (*env)->GetStaticMethodID(env, libClass, "jniMessage", "(Ljava/lang/String;IILjava/lang/String;)V");
    jniBuffer = (*env)->GetStaticMethodID(env, libClass, "jniBuffer", "(Ljava/lang/String;IJ[B)V");
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&lock, &attr);
    return JNI_VERSION_1_6;
}

static long long nowMs(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* Copies a Java string into buf; 0 for a null string. */
static int readString(JNIEnv *env, jstring s, char *buf, int size) {
    const char *chars;
    buf[0] = 0;
    if (s == NULL)
        return 0;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return 1;
}

/* The index of the session with this key, or -1. */
static int find(const char *key) {
    int i;
    for (i = 0; i < MAX_SESSIONS; i++)
        if (sessions[i].used && strcmp(sessions[i].key, key) == 0)
            return i;
    return -1;
}

static int findKey(JNIEnv *env, jstring jkey, char *key) {
    return readString(env, jkey, key, KEY_LEN) ? find(key) : -1;
}

static void message(JNIEnv *env, const char *key, int msg, int code, const char *data) {
    jstring k = (*env)->NewStringUTF(env, key);
    jstring d = data ? (*env)->NewStringUTF(env, data) : NULL;
    (*env)->CallStaticVoidMethod(env, libClass, jniMessage, k, msg, code, d);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    (*env)->DeleteLocalRef(env, k);
    if (d)
        (*env)->DeleteLocalRef(env, d);
}

static void buffer(JNIEnv *env, const char *key, int type, jlong pts, const unsigned char *bytes, int len) {
    jstring k = (*env)->NewStringUTF(env, key);
    jbyteArray b = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, b, 0, len, (const jbyte *) bytes);
    (*env)->CallStaticVoidMethod(env, libClass, jniBuffer, k, type, pts, b);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, b);
}

/* The first len bytes of a Java array; NULL when it holds fewer. */
static unsigned char *copyBytes(JNIEnv *env, jbyteArray jbytes, int len) {
    unsigned char *bytes;
    if (jbytes == NULL || len < 0 || len > (*env)->GetArrayLength(env, jbytes))
        return NULL;
    bytes = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, jbytes, 0, len, (jbyte *) bytes);
    return bytes;
}

/* Whether a session is a started publisher (or player) of the stream. */
static int startedIn(const Session *s, const char *stream, int publishing) {
    return s->used && s->started && !s->publishing == !publishing && strcmp(s->stream, stream) == 0;
}

/* Hands a buffer to the started players of a stream, but not to its sender. */
static void relay(JNIEnv *env, const char *sender, const char *stream, int type, jlong pts, const unsigned char *bytes, int len) {
    char key[KEY_LEN];
    int i;
    for (i = 0; i < MAX_SESSIONS; i++) {
        Session *s = &sessions[i];
        if (!startedIn(s, stream, 0) || strcmp(s->key, sender) == 0)
            continue;
        strcpy(key, s->key);
        buffer(env, key, type, pts, bytes, len);
    }
}

/* The publisher's SPS and PPS as one video config; 0 until both are held. */
static int videoConfig(const Session *s, unsigned char *config) {
    if (!s->spsLen || !s->ppsLen)
        return 0;
    memcpy(config, s->sps, s->spsLen);
    memcpy(config + s->spsLen, s->pps, s->ppsLen);
    return s->spsLen + s->ppsLen;
}

/* Tells a player the stream's metadata and hands it the audio and video configs. */
static void startStream(JNIEnv *env, const char *player, int publisher) {
    static const int rates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
    const Session *p = &sessions[publisher];
    unsigned char asc[2], config[2 * PARAM_SET_LEN];
    char meta[NAME_LEN];
    int rateIndex = 4, configLen = videoConfig(p, config), i;

    for (i = 0; i < 13; i++)
        if (rates[i] == p->sampleRate)
            rateIndex = i;
    /* AAC-LC AudioSpecificConfig: object type 2, 4 bits of rate index, 4 bits of channels */
    asc[0] = (unsigned char) ((2 << 3) | (rateIndex >> 1));
    asc[1] = (unsigned char) (((rateIndex & 1) << 7) | ((p->channels & 0xf) << 3));
    snprintf(meta, sizeof meta, "{\"width\":%d,\"height\":%d,\"framerate\":%d,\"audiosamplerate\":%d,\"audiochannels\":%d}",
             p->width, p->height, p->framerate, p->sampleRate, p->channels);

    message(env, player, SESSION_PLAY_META_DATA, 0, meta);
    buffer(env, player, BUFFER_AUDIO_CONFIG, 0, asc, 2);
    if (configLen)
        buffer(env, player, BUFFER_VIDEO_CONFIG, 0, config, configLen);
}

JNIEXPORT jboolean JNICALL Java_wowza_Lib_create(JNIEnv *env, jclass cls, jstring jkey, jboolean publishing, jstring version, jstring stream) {
    char key[KEY_LEN];
    int i;
    if (!readString(env, jkey, key, KEY_LEN))
        return JNI_FALSE;
    pthread_mutex_lock(&lock);
    for (i = 0; i < MAX_SESSIONS && sessions[i].used; i++)
        ;
    if (i < MAX_SESSIONS) {
        memset(&sessions[i], 0, sizeof(Session));
        sessions[i].used = 1;
        sessions[i].publishing = publishing;
        strcpy(sessions[i].key, key);
        readString(env, stream, sessions[i].stream, NAME_LEN);
        LOG("create %s stream %s", key, sessions[i].stream);
    }
    pthread_mutex_unlock(&lock);
    return i < MAX_SESSIONS ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_wowza_Lib_destroy(JNIEnv *env, jclass cls, jstring jkey) {
    char key[KEY_LEN];
    int i;
    pthread_mutex_lock(&lock);
    if ((i = findKey(env, jkey, key)) >= 0)
        sessions[i].used = 0;
    LOG("destroy %s", key);
    pthread_mutex_unlock(&lock);
}

/* The stand-in server accepts any credentials. */
JNIEXPORT void JNICALL Java_wowza_Lib_setAuthCredentials(JNIEnv *env, jclass cls, jstring jkey, jstring user, jstring password) {
    LOG("setAuthCredentials");
}

JNIEXPORT jboolean JNICALL Java_wowza_Lib_connectWOWZ(JNIEnv *env, jclass cls, jstring jkey, jstring host, jint port, jstring application) {
    char key[KEY_LEN];
    int found;
    pthread_mutex_lock(&lock);
    found = findKey(env, jkey, key) >= 0;
    LOG("connect %s port %d", key, port);
    if (found)
        message(env, key, SESSION_CONNECTED, 0, NULL);
    pthread_mutex_unlock(&lock);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_wowza_Lib_setVideoConfig(JNIEnv *env, jclass cls, jstring jkey, jint width, jint height, jint framerate, jint bitrate) {
    char key[KEY_LEN];
    int i;
    pthread_mutex_lock(&lock);
    if ((i = findKey(env, jkey, key)) >= 0) {
        sessions[i].width = width;
        sessions[i].height = height;
        sessions[i].framerate = framerate;
        sessions[i].videoBitrate = bitrate;
    }
    LOG("setVideoConfig %s %dx%d at %d fps", key, width, height, framerate);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_wowza_Lib_setAudioConfig(JNIEnv *env, jclass cls, jstring jkey, jint channels, jint sampleRate, jint bitrate) {
    char key[KEY_LEN];
    int i;
    pthread_mutex_lock(&lock);
    if ((i = findKey(env, jkey, key)) >= 0) {
        sessions[i].channels = channels;
        sessions[i].sampleRate = sampleRate;
        sessions[i].audioBitrate = bitrate;
    }
    LOG("setAudioConfig %s %d channels at %d Hz", key, channels, sampleRate);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_wowza_Lib_sessionStart(JNIEnv *env, jclass cls, jstring jkey) {
    char key[KEY_LEN], stream[NAME_LEN], player[KEY_LEN];
    int i, j, publishing;
    pthread_mutex_lock(&lock);
    if ((i = findKey(env, jkey, key)) < 0) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    sessions[i].started = 1;
    publishing = sessions[i].publishing;
    strcpy(stream, sessions[i].stream);
    LOG("sessionStart %s", key);
    message(env, key, publishing ? SESSION_PUBLISHED : SESSION_PLAY, 0, NULL);
    for (j = 0; j < MAX_SESSIONS; j++) {
        Session *s = &sessions[j];
        if (!startedIn(s, stream, !publishing))
            continue;
        if (!publishing) {
            startStream(env, key, j);   /* this player, the stream's started publisher */
            break;
        }
        strcpy(player, s->key);
        if ((i = find(key)) < 0)
            break;
        startStream(env, player, i);    /* a waiting player, this publisher */
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_wowza_Lib_sendVideo(JNIEnv *env, jclass cls, jstring jkey, jlong pts, jint len, jbyteArray jbytes) {
    char key[KEY_LEN], stream[NAME_LEN];
    unsigned char *bytes, config[2 * PARAM_SET_LEN];
    int i, nal, configLen;
    if ((bytes = copyBytes(env, jbytes, len)) == NULL)
        return;
    pthread_mutex_lock(&lock);
    if ((i = findKey(env, jkey, key)) >= 0) {
        Session *s = &sessions[i];
        s->videoFrames++;
        strcpy(stream, s->stream);
        nal = len > 4 ? bytes[4] & 0x1f : 0;
        LOG("sendVideo %s NAL type %d, %d bytes", key, nal, len);
        if ((nal == 7 || nal == 8) && len <= PARAM_SET_LEN) {
            memcpy(nal == 7 ? s->sps : s->pps, bytes, len);
            *(nal == 7 ? &s->spsLen : &s->ppsLen) = len;
            if ((configLen = videoConfig(s, config)))
                relay(env, key, stream, BUFFER_VIDEO_CONFIG, 0, config, configLen);
        } else {
            relay(env, key, stream, BUFFER_VIDEO, pts, bytes, len);
        }
    }
    pthread_mutex_unlock(&lock);
    free(bytes);
}

JNIEXPORT void JNICALL Java_wowza_Lib_sendAudio(JNIEnv *env, jclass cls, jstring jkey, jlong pts, jint len, jbyteArray jbytes) {
    char key[KEY_LEN], stream[NAME_LEN];
    unsigned char *bytes;
    int i;
    if ((bytes = copyBytes(env, jbytes, len)) == NULL)
        return;
    pthread_mutex_lock(&lock);
    if ((i = findKey(env, jkey, key)) >= 0) {
        sessions[i].audioFrames++;
        strcpy(stream, sessions[i].stream);
        LOG("sendAudio %s %d bytes", key, len);
        relay(env, key, stream, BUFFER_AUDIO, pts, bytes, len);
    }
    pthread_mutex_unlock(&lock);
    free(bytes);
}

JNIEXPORT void JNICALL Java_wowza_Lib_sendData(JNIEnv *env, jclass cls, jstring jkey, jlong pts, jstring json) {
    char key[KEY_LEN], stream[NAME_LEN];
    const char *chars;
    int i;
    if (json == NULL)
        return;
    pthread_mutex_lock(&lock);
    if ((i = findKey(env, jkey, key)) >= 0) {
        sessions[i].dataFrames++;
        strcpy(stream, sessions[i].stream);
        chars = (*env)->GetStringUTFChars(env, json, NULL);
        LOG("sendData %s %s", key, chars);
        relay(env, key, stream, BUFFER_DATA, pts, (const unsigned char *) chars, (int) strlen(chars));
        (*env)->ReleaseStringUTFChars(env, json, chars);
    }
    pthread_mutex_unlock(&lock);
}

typedef struct {
    char key[KEY_LEN];
    int msg, id;
    long long requestMs;
    char *result;       /* the module's answer; NULL for a ping */
} Reply;

/* Answers a request about 100 ms after it was made, from a thread of the stand-in's own. */
static void *answer(void *arg) {
    Reply *r = arg;
    JNIEnv *env;
    char ping[64];
    usleep(100000);
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) == JNI_OK) {
        pthread_mutex_lock(&lock);
        if (find(r->key) >= 0) {
            snprintf(ping, sizeof ping, "{\"ping\":%lld}", nowMs() - r->requestMs);
            message(env, r->key, r->msg, r->id, r->result ? r->result : ping);
        }
        pthread_mutex_unlock(&lock);
        (*jvm)->DetachCurrentThread(jvm);
    }
    free(r->result);
    free(r);
    return NULL;
}

/* Registers a request of a known session; its id, or 0 for an unknown key. */
static int request(JNIEnv *env, jstring jkey, int msg, char *result) {
    Reply *r = calloc(1, sizeof(Reply));
    pthread_t thread;
    pthread_mutex_lock(&lock);
    if (findKey(env, jkey, r->key) < 0) {
        pthread_mutex_unlock(&lock);
        free(result);
        free(r);
        return 0;
    }
    r->id = nextRequestId++;
    pthread_mutex_unlock(&lock);
    r->msg = msg;
    r->requestMs = nowMs();
    r->result = result;
    LOG("request %d of %s", r->id, r->key);
    if (pthread_create(&thread, NULL, answer, r) == 0)
        pthread_detach(thread);
    return r->id;
}

/* The server's module answers {"<name>": <params>}. */
JNIEXPORT jint JNICALL Java_wowza_Lib_callServerModule(JNIEnv *env, jclass cls, jstring jkey, jstring name, jstring params) {
    char moduleName[NAME_LEN], *result, *out;
    const char *in, *chars;
    readString(env, name, moduleName, NAME_LEN);
    chars = params ? (*env)->GetStringUTFChars(env, params, NULL) : "null";
    out = result = malloc(2 * strlen(moduleName) + strlen(chars) + 8);
    *out++ = '{';
    *out++ = '"';
    for (in = moduleName; *in; in++) {
        if (*in == '"' || *in == '\\')
            *out++ = '\\';
        *out++ = *in;
    }
    sprintf(out, "\":%s}", chars);
    if (params)
        (*env)->ReleaseStringUTFChars(env, params, chars);
    return request(env, jkey, SESSION_SERVER_MODULE, result);
}

JNIEXPORT jint JNICALL Java_wowza_Lib_sendPing(JNIEnv *env, jclass cls, jstring jkey) {
    return request(env, jkey, SESSION_PING, NULL);
}

JNIEXPORT jstring JNICALL Java_wowza_Lib_getStats(JNIEnv *env, jclass cls, jstring jkey) {
    char key[KEY_LEN], stats[NAME_LEN] = "{}";
    int i;
    pthread_mutex_lock(&lock);
    if ((i = findKey(env, jkey, key)) >= 0)
        snprintf(stats, sizeof stats, "{\"videoFrames\":%ld,\"audioFrames\":%ld,\"dataFrames\":%ld}",
                 sessions[i].videoFrames, sessions[i].audioFrames, sessions[i].dataFrames);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, stats);
}

JNIEXPORT void JNICALL Java_wowza_Lib_disconnect(JNIEnv *env, jclass cls, jstring jkey) {
    char key[KEY_LEN], stream[NAME_LEN], player[KEY_LEN];
    int i, published;
    pthread_mutex_lock(&lock);
    if ((i = findKey(env, jkey, key)) >= 0) {
        published = sessions[i].publishing && sessions[i].started;
        sessions[i].started = 0;
        strcpy(stream, sessions[i].stream);
        LOG("disconnect %s", key);
        if (published) {
            message(env, key, SESSION_UNPUBLISHED, 0, NULL);
            for (i = 0; i < MAX_SESSIONS; i++) {
                Session *s = &sessions[i];
                if (!startedIn(s, stream, 0))
                    continue;
                strcpy(player, s->key);
                message(env, player, SESSION_PLAY_STOP, 0, NULL);
            }
        }
        message(env, key, SESSION_DISCONNECTED, 0, NULL);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_wowza_Lib_setLogLevel(JNIEnv *env, jclass cls, jint level) {
    logLevel = level;
    LOG("setLogLevel %d", level);
}

/* The stand-in has no console. */
JNIEXPORT jboolean JNICALL Java_wowza_Lib_setConsolePort(JNIEnv *env, jclass cls, jint port) {
    LOG("setConsolePort %d", port);
    return port == 0 ? JNI_TRUE : JNI_FALSE;
}
