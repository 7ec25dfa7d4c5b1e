/*
 * Stand-in for libspeedup, the closed native tunnel engine that com.brivebex.speedup.Jni loads.
 * It keeps the engine's settings, builds the tun device through Jni's callbacks, opens real
 * sockets and counts the bytes that really pass; it carries no tunnel protocol to a server.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define VERSION "1.0.0-stand-in"

/* The code Master uses for bad arguments. */
#define ERR_ARGS 1012

/* Events sent to the tunnel event listener. */
#define EVENT_CONNECTED 1
#define EVENT_DISCONNECTED 2
#define EVENT_DIAL_FAILED 3

/* The tun device asked of Jni.establishVpnService in tunnel mode 0. */
#define TUN_ADDR "10.18.0.2"
#define TUN_SUBNET "255.255.255.0"
#define TUN_DNS "10.18.0.1"
#define TUN_MTU 1400

/* Jni.setEnv's range, Master.ENV_PRO to Master.ENV_DEV. */
#define ENV_PRO 0
#define ENV_DEV 3

#define MAX_BROKERS 64
#define DEVICE_ID_FILE "/speedup_device_id"

static char *work_dir, *channel, *app_key, *auth_host, *token, *server;
static int tunnel_mode, env_value, log_level;
static jobject listener;
static int tun_fd = -1, udp_fd = -1;
static time_t dial_time;
static jlong up_bytes, down_bytes;
static int broker_fds[MAX_BROKERS]; /* descriptor + 1 of each broker; 0 for a free id */

/* Replaces *slot with a copy of s (NULL for a null string). */
static void keep(JNIEnv *env, jstring s, char **slot) {
    free(*slot);
    *slot = NULL;
    if (s == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    *slot = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static int is_empty(JNIEnv *env, jstring s) {
    return s == NULL || (*env)->GetStringUTFLength(env, s) == 0;
}

static void send_event(JNIEnv *env, int event, int code, const char *extra) {
    if (listener == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID on_event = (*env)->GetMethodID(env, cls, "onTunnelEvent", "(IILjava/lang/String;)V");
    jstring text = extra == NULL ? NULL : (*env)->NewStringUTF(env, extra);
    (*env)->CallVoidMethod(env, listener, on_event, event, code, text);
}

static void call_static_void(JNIEnv *env, jclass cls, const char *name) {
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, name, "()V"));
}

static void close_fd(int *fd) {
    if (*fd >= 0) close(*fd);
    *fd = -1;
}

/* Counts what is waiting on the tun device (the apps' packets, going up) and on the socket. */
static void drain(void) {
    char buf[4096];
    ssize_t n;
    while (tun_fd >= 0 && (n = read(tun_fd, buf, sizeof buf)) > 0) up_bytes += n;
    while (udp_fd >= 0 && (n = recv(udp_fd, buf, sizeof buf, MSG_DONTWAIT)) > 0) down_bytes += n;
}

static jint hang_up(JNIEnv *env, jclass cls) {
    if (server == NULL) return 0;
    call_static_void(env, cls, "disconnectVpnService");
    close_fd(&udp_fd);
    close_fd(&tun_fd);
    free(server);
    server = NULL;
    send_event(env, EVENT_DISCONNECTED, 0, NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brivebex_speedup_Jni_init(JNIEnv *env, jclass cls, jobject context,
        jint android_ver, jstring dir, jstring channel_name, jstring key, jint mode, jobject callback) {
    keep(env, dir, &work_dir);
    keep(env, channel_name, &channel);
    keep(env, key, &app_key);
    tunnel_mode = mode;
    call_static_void(env, cls, "startServiceIfNeed");
    if ((*env)->ExceptionCheck(env)) return -1;
    if (callback != NULL) {
        jclass cb = (*env)->GetObjectClass(env, callback);
        (*env)->CallVoidMethod(env, callback,
                (*env)->GetMethodID(env, cb, "onSpeedupInitResult", "(I)V"), 0);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brivebex_speedup_Jni_setTunnelMode(JNIEnv *env, jclass cls, jint mode) {
    tunnel_mode = mode;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brivebex_speedup_Jni_setEnv(JNIEnv *env, jclass cls, jint value) {
    if (value < ENV_PRO || value > ENV_DEV) return ERR_ARGS;
    env_value = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brivebex_speedup_Jni_setLogLevel(JNIEnv *env, jclass cls, jint level) {
    if (level < 0) return ERR_ARGS;
    log_level = level;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brivebex_speedup_Jni_setAuthHost(JNIEnv *env, jclass cls, jstring host) {
    if (is_empty(env, host)) return ERR_ARGS;
    keep(env, host, &auth_host);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brivebex_speedup_Jni_updateToken(JNIEnv *env, jclass cls, jstring value) {
    if (is_empty(env, value)) return ERR_ARGS;
    keep(env, value, &token);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brivebex_speedup_Jni_setTunnelEventListener(JNIEnv *env, jclass cls,
        jobject l) {
    if (listener != NULL) (*env)->DeleteGlobalRef(env, listener);
    listener = l == NULL ? NULL : (*env)->NewGlobalRef(env, l);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brivebex_speedup_Jni_dialUp(JNIEnv *env, jclass cls, jstring to,
        jstring ts, jstring key, jstring pkg_id) {
    if (is_empty(env, to) || is_empty(env, ts)) return ERR_ARGS;
    hang_up(env, cls);
    if (tunnel_mode == 0) {
        jmethodID establish = (*env)->GetStaticMethodID(env, cls, "establishVpnService",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)Lcom/brivebex/speedup/Jni$EstablishResult;");
        jobject result = (*env)->CallStaticObjectMethod(env, cls, establish,
                (*env)->NewStringUTF(env, TUN_ADDR), (*env)->NewStringUTF(env, TUN_SUBNET),
                (*env)->NewStringUTF(env, TUN_DNS), TUN_MTU);
        if ((*env)->ExceptionCheck(env)) return -1;
        jclass result_cls = (*env)->GetObjectClass(env, result);
        jint code = (*env)->GetIntField(env, result, (*env)->GetFieldID(env, result_cls, "errorCode", "I"));
        if (code != 0) {
            send_event(env, EVENT_DIAL_FAILED, code, NULL);
            return code;
        }
        tun_fd = (*env)->GetIntField(env, result, (*env)->GetFieldID(env, result_cls, "vpnFd", "I"));
        fcntl(tun_fd, F_SETFL, fcntl(tun_fd, F_GETFL) | O_NONBLOCK);
    }
    udp_fd = socket(AF_INET, SOCK_DGRAM, 0);
    struct sockaddr_in local = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    bind(udp_fd, (struct sockaddr *) &local, sizeof local);
    if (tun_fd >= 0) {
        (*env)->CallStaticBooleanMethod(env, cls,
                (*env)->GetStaticMethodID(env, cls, "protectSocket", "(I)Z"), udp_fd);
    }
    keep(env, to, &server);
    dial_time = time(NULL);
    up_bytes = down_bytes = 0;
    send_event(env, EVENT_CONNECTED, 0, server);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brivebex_speedup_Jni_hangUp(JNIEnv *env, jclass cls) {
    return hang_up(env, cls);
}

JNIEXPORT jint JNICALL Java_com_brivebex_speedup_Jni_getTrafficInfo(JNIEnv *env, jclass cls, jlongArray out) {
    if (out == NULL || (*env)->GetArrayLength(env, out) < 3) return ERR_ARGS;
    drain();
    jlong values[3] = { server == NULL ? 0 : time(NULL) - dial_time, up_bytes, down_bytes };
    (*env)->SetLongArrayRegion(env, out, 0, 3, values);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brivebex_speedup_Jni_tcpBrokerAcquire(JNIEnv *env, jclass cls,
        jstring host, jint port, jstring cmd, jintArray out) {
    if (is_empty(env, host) || port < 1 || port > 65535) return ERR_ARGS;
    if (out == NULL || (*env)->GetArrayLength(env, out) < 2) return ERR_ARGS;
    int id = 0;
    while (id < MAX_BROKERS && broker_fds[id] != 0) id++;
    if (id == MAX_BROKERS) return ERR_ARGS;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in local = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    socklen_t len = sizeof local;
    if (fd < 0 || bind(fd, (struct sockaddr *) &local, len) != 0 || listen(fd, 8) != 0
            || getsockname(fd, (struct sockaddr *) &local, &len) != 0) {
        if (fd >= 0) close(fd);
        return ERR_ARGS;
    }
    broker_fds[id] = fd + 1;
    jint values[2] = { id + 1, ntohs(local.sin_port) };
    (*env)->SetIntArrayRegion(env, out, 0, 2, values);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brivebex_speedup_Jni_tcpBrokerRelease(JNIEnv *env, jclass cls, jint id) {
    if (id < 1 || id > MAX_BROKERS || broker_fds[id - 1] == 0) return ERR_ARGS;
    close(broker_fds[id - 1] - 1);
    broker_fds[id - 1] = 0;
    return 0;
}

/* A random id, made once and kept in a file under the work dir. */
JNIEXPORT jstring JNICALL Java_com_brivebex_speedup_Jni_getDeviceId(JNIEnv *env, jclass cls) {
    if (work_dir == NULL) return (*env)->NewStringUTF(env, "");
    char path[4096], id[33] = "";
    snprintf(path, sizeof path, "%s%s", work_dir, DEVICE_ID_FILE);
    FILE *f = fopen(path, "r");
    if (f != NULL) {
        if (fscanf(f, "%32s", id) != 1) id[0] = 0;
        fclose(f);
    }
    if (strlen(id) != 32) {
        unsigned char bytes[16];
        FILE *random = fopen("/dev/urandom", "r");
        if (random == NULL || fread(bytes, 1, sizeof bytes, random) != sizeof bytes) {
            if (random != NULL) fclose(random);
            return (*env)->NewStringUTF(env, "");
        }
        fclose(random);
        for (int i = 0; i < 16; i++) sprintf(id + 2 * i, "%02x", bytes[i]);
        f = fopen(path, "w");
        if (f != NULL) {
            fputs(id, f);
            fclose(f);
        }
    }
    return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jstring JNICALL Java_com_brivebex_speedup_Jni_getVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jstring JNICALL Java_com_brivebex_speedup_Jni_getServerLabel(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, server == NULL ? "" : server);
}

JNIEXPORT jint JNICALL Java_com_brivebex_speedup_Jni_x1024(JNIEnv *env, jclass cls, jbyteArray code) {
    return code != NULL && (*env)->GetArrayLength(env, code) > 0 ? 0 : ERR_ARGS;
}
