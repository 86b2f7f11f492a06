/*
 * Stand-in for the native receiver library libcast22. The real library speaks the screen-mirroring
 * and audio protocols; this one speaks none of them. It listens on a free TCP port, reports
 * "ready", and turns a sender's plain framed stream (stubs/Sender.java) into the callbacks that the
 * real library makes on NativeReceiver.
 *
 * A message is 1 byte type, 4-byte big-endian payload length, payload:
 *   'P' PIN digits in ASCII      'E' UTF-8 "kind\nvalue"      'F' width, height (4 bytes each)
 *   'V' 8-byte timestamp (ns), then H.264 Annex-B bytes
 *   'A' 4-byte sample rate, 4-byte channel count, 8-byte timestamp (ns), 16-bit little-endian PCM
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_PAYLOAD (16 * 1024 * 1024)

typedef struct {
    jobject receiver;
    jmethodID on_event, on_video, on_pcm, on_format;
    int listener, client, stopping, pin, audio;
    pthread_mutex_t lock;
    pthread_t thread;
} Receiver;

static JavaVM *vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void event(JNIEnv *env, Receiver *r, const char *kind, const char *value) {
    jstring k = (*env)->NewStringUTF(env, kind), v = (*env)->NewStringUTF(env, value);
    (*env)->CallVoidMethod(env, r->receiver, r->on_event, k, v);
    check(env);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
}

static int read_full(int fd, unsigned char *buffer, size_t length) {
    while (length > 0) {
        ssize_t n = recv(fd, buffer, length, 0);
        if (n <= 0) return -1;
        buffer += n;
        length -= (size_t) n;
    }
    return 0;
}

static uint32_t be32(const unsigned char *p) {
    return (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3];
}

static int64_t be64(const unsigned char *p) {
    return (int64_t) ((uint64_t) be32(p) << 32 | be32(p + 4));
}

/* Reads one message into a new buffer; returns its type, or -1 when the connection ends. */
static int next(int fd, unsigned char **payload, uint32_t *length) {
    unsigned char head[5];
    if (read_full(fd, head, 5) < 0) return -1;
    *length = be32(head + 1);
    if (*length > MAX_PAYLOAD) return -1;
    *payload = malloc(*length + 1);
    if (*payload == NULL || read_full(fd, *payload, *length) < 0) {
        free(*payload);
        return -1;
    }
    (*payload)[*length] = 0;
    return head[0];
}

static void handle(JNIEnv *env, Receiver *r, int type, unsigned char *p, uint32_t length) {
    if (type == 'E') {
        char *split = strchr((char *) p, '\n');
        if (split != NULL) *split = 0;
        event(env, r, (char *) p, split != NULL ? split + 1 : "");
    } else if (type == 'F' && length >= 8) {
        (*env)->CallVoidMethod(env, r->receiver, r->on_format, (jint) be32(p), (jint) be32(p + 4));
    } else if (type == 'V' && length > 8) {
        jbyteArray data = (*env)->NewByteArray(env, (jsize) (length - 8));
        (*env)->SetByteArrayRegion(env, data, 0, (jsize) (length - 8), (jbyte *) (p + 8));
        (*env)->CallVoidMethod(env, r->receiver, r->on_video, data, (jlong) be64(p));
        (*env)->DeleteLocalRef(env, data);
    } else if (type == 'A' && length >= 16 && r->audio) {
        jsize count = (jsize) ((length - 16) / 2);
        jshortArray samples = (*env)->NewShortArray(env, count);
        jshort *values = (*env)->GetShortArrayElements(env, samples, NULL);
        for (jsize i = 0; i < count; i++) values[i] = (jshort) (p[16 + 2 * i] | p[17 + 2 * i] << 8);
        (*env)->ReleaseShortArrayElements(env, samples, values, 0);
        (*env)->CallVoidMethod(
            env, r->receiver, r->on_pcm, samples, (jint) be32(p), (jint) be32(p + 4), (jlong) be64(p + 8)
        );
        (*env)->DeleteLocalRef(env, samples);
    }
    check(env);
}

static void serve(JNIEnv *env, Receiver *r, int fd, struct sockaddr_in *peer) {
    unsigned char *payload;
    uint32_t length;
    int type;
    if (r->pin) {
        char pin[8];
        unsigned int random = 0;
        FILE *source = fopen("/dev/urandom", "rb");
        if (source != NULL) {
            if (fread(&random, sizeof random, 1, source) != 1) random = (unsigned int) rand();
            fclose(source);
        }
        snprintf(pin, sizeof pin, "%04u", random % 10000);
        event(env, r, "pin", pin);
        type = next(fd, &payload, &length);
        if (type < 0) return;
        int accepted = type == 'P' && strcmp((char *) payload, pin) == 0;
        free(payload);
        if (!accepted) return;
    }
    char address[INET_ADDRSTRLEN];
    inet_ntop(AF_INET, &peer->sin_addr, address, sizeof address);
    event(env, r, "client", address);
    while ((type = next(fd, &payload, &length)) >= 0) {
        handle(env, r, type, payload, length);
        free(payload);
    }
}

static void *run(void *argument) {
    Receiver *r = argument;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    struct sockaddr_in address;
    socklen_t size = sizeof address;
    getsockname(r->listener, (struct sockaddr *) &address, &size);
    char port[8];
    snprintf(port, sizeof port, "%d", ntohs(address.sin_port));
    event(env, r, "ready", port);
    while (1) {
        size = sizeof address;
        int fd = accept(r->listener, (struct sockaddr *) &address, &size);
        pthread_mutex_lock(&r->lock);
        int stopping = r->stopping;
        if (fd >= 0 && !stopping) r->client = fd;
        pthread_mutex_unlock(&r->lock);
        if (fd < 0 || stopping) {
            if (fd >= 0) close(fd);
            break;
        }
        serve(env, r, fd, &address);
        pthread_mutex_lock(&r->lock);
        close(fd);
        r->client = -1;
        stopping = r->stopping;
        pthread_mutex_unlock(&r->lock);
        if (stopping) break;
        event(env, r, "disconnected", "");
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_dev_elias_cast22_NativeReceiver_nativeStart(
    JNIEnv *env, jobject self, jstring name, jstring id, jstring certificate, jint max_height,
    jint fps, jboolean pin, jboolean audio
) {
    int listener = socket(AF_INET, SOCK_STREAM, 0);
    int yes = 1;
    setsockopt(listener, SOL_SOCKET, SO_REUSEADDR, &yes, sizeof yes);
    struct sockaddr_in address = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_ANY) };
    if (listener < 0 || bind(listener, (struct sockaddr *) &address, sizeof address) < 0 ||
        listen(listener, 4) < 0) {
        if (listener >= 0) close(listener);
        return 0;
    }
    const char *name_text = (*env)->GetStringUTFChars(env, name, NULL);
    const char *id_text = (*env)->GetStringUTFChars(env, id, NULL);
    fprintf(stderr, "cast22 stand-in: name=%s id=%s maxHeight=%d fps=%d pin=%d audio=%d\n",
        name_text, id_text, max_height, fps, pin, audio);
    (*env)->ReleaseStringUTFChars(env, name, name_text);
    (*env)->ReleaseStringUTFChars(env, id, id_text);
    Receiver *r = calloc(1, sizeof *r);
    jclass type = (*env)->GetObjectClass(env, self);
    r->receiver = (*env)->NewGlobalRef(env, self);
    r->on_event = (*env)->GetMethodID(env, type, "onEvent", "(Ljava/lang/String;Ljava/lang/String;)V");
    r->on_video = (*env)->GetMethodID(env, type, "onVideo", "([BJ)V");
    r->on_pcm = (*env)->GetMethodID(env, type, "onPcm", "([SIIJ)V");
    r->on_format = (*env)->GetMethodID(env, type, "onFormat", "(II)V");
    r->listener = listener;
    r->client = -1;
    r->pin = pin;
    r->audio = audio;
    pthread_mutex_init(&r->lock, NULL);
    pthread_create(&r->thread, NULL, run, r);
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL Java_dev_elias_cast22_NativeReceiver_nativeStop(
    JNIEnv *env, jobject self, jlong handle
) {
    Receiver *r = (Receiver *) (intptr_t) handle;
    pthread_mutex_lock(&r->lock);
    r->stopping = 1;
    shutdown(r->listener, SHUT_RDWR);
    if (r->client >= 0) shutdown(r->client, SHUT_RDWR);
    pthread_mutex_unlock(&r->lock);
    pthread_join(r->thread, NULL);
    close(r->listener);
    pthread_mutex_destroy(&r->lock);
    (*env)->DeleteGlobalRef(env, r->receiver);
    free(r);
}
