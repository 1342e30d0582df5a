/*
 * Stand-in for gojni, the native core library behind the bindings in cymetix/, httpclient/ and
 * shadowsocks/; the core itself is not part of this project. It keeps the bound objects in a
 * table by refnum with their reference counts, and does the plainest real work behind each call:
 * TCP checks, plain HTTP GETs with a host-name cache, calls into the registered NativeNetDriver
 * and ISocketOPT. It speaks no shadowsocks and routes no packets: a tunnel only counts the bytes
 * it is given.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

typedef struct {
    int refs;
    jlong n[4];     /* number fields, by position */
    char *s[4];     /* string fields, by position; NULL reads as "" */
    int held;       /* an object this one holds, 0 for none */
    int *list, len; /* objects held in order */
} Obj;

typedef struct Host {
    struct Host *next;
    char *name;
    struct sockaddr_storage addr;
    socklen_t len;
} Host;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static Obj **objs;
static int nobjs;
static Host *cache;
static JavaVM *vm;
static jobject driver, sockopt;
static int view_ifs, view_dns; /* the network as the driver last reported it */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved) {
    vm = v;
    return JNI_VERSION_1_6;
}

static int newobj(void) {
    Obj *o = calloc(1, sizeof *o);
    o->refs = 1;
    pthread_mutex_lock(&mu);
    objs = realloc(objs, (nobjs + 1) * sizeof *objs);
    objs[nobjs] = o;
    int r = ++nobjs;
    pthread_mutex_unlock(&mu);
    return r;
}

static Obj *get(int r) {
    pthread_mutex_lock(&mu);
    Obj *o = objs[r - 1];
    pthread_mutex_unlock(&mu);
    return o;
}

static void inc(int r) {
    pthread_mutex_lock(&mu);
    objs[r - 1]->refs++;
    pthread_mutex_unlock(&mu);
}

static void dec(int r) {
    if (!r)
        return;
    pthread_mutex_lock(&mu);
    Obj *o = objs[r - 1];
    if (--o->refs)
        o = NULL;
    else
        objs[r - 1] = NULL;
    pthread_mutex_unlock(&mu);
    if (!o)
        return;
    for (int i = 0; i < 4; i++)
        free(o->s[i]);
    dec(o->held);
    for (int i = 0; i < o->len; i++)
        dec(o->list[i]);
    free(o->list);
    free(o);
}

static Obj *self(JNIEnv *e, jobject o) {
    jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "refnum", "I");
    return get((*e)->GetIntField(e, o, f));
}

/* Takes a reference to the object behind a proxy through its incRefnum. */
static int hold(JNIEnv *e, jobject p) {
    if (!p)
        return 0;
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, p), "incRefnum", "()I");
    return (*e)->CallIntMethod(e, p, m);
}

/* A new proxy of class cls that owns one reference to r. */
static jobject wrap(JNIEnv *e, const char *cls, int r) {
    jclass c = (*e)->FindClass(e, cls);
    return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(I)V"), r);
}

static void fail(JNIEnv *e, const char *msg) {
    (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/Exception"), msg);
}

static char *jstrdup(JNIEnv *e, jstring s) {
    if (!s)
        return NULL;
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    char *d = strdup(c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return d;
}

static jstring str(JNIEnv *e, const char *s) {
    return (*e)->NewStringUTF(e, s ? s : "");
}

static void setstr(JNIEnv *e, char **slot, jstring v) {
    free(*slot);
    *slot = jstrdup(e, v);
}

static void keep(JNIEnv *e, jobject *slot, jobject o) {
    if (*slot)
        (*e)->DeleteGlobalRef(e, *slot);
    *slot = o ? (*e)->NewGlobalRef(e, o) : NULL;
}

/* go.Seq */

JNIEXPORT void JNICALL Java_go_Seq_incGoRef(JNIEnv *e, jclass c, jint r, jobject p) { inc(r); }
JNIEXPORT void JNICALL Java_go_Seq_decGoRef(JNIEnv *e, jclass c, jint r) { dec(r); }

JNIEXPORT void JNICALL Java_cymetix_Cymetix__1init(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL Java_httpclient_Httpclient__1init(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL Java_shadowsocks_Shadowsocks__1init(JNIEnv *e, jclass c) {}

/* Bound structs: a constructor, and a getter and setter for each field. */

#define NEW(cls) \
    JNIEXPORT jint JNICALL Java_##cls##__1_1New(JNIEnv *e, jclass c) { return newobj(); }
#define LONG(cls, f, i) \
    JNIEXPORT jlong JNICALL Java_##cls##_get##f(JNIEnv *e, jobject o) { return self(e, o)->n[i]; } \
    JNIEXPORT void JNICALL Java_##cls##_set##f(JNIEnv *e, jobject o, jlong v) { self(e, o)->n[i] = v; }
#define STR(cls, f, i) \
    JNIEXPORT jstring JNICALL Java_##cls##_get##f(JNIEnv *e, jobject o) { return str(e, self(e, o)->s[i]); } \
    JNIEXPORT void JNICALL Java_##cls##_set##f(JNIEnv *e, jobject o, jstring v) { setstr(e, &self(e, o)->s[i], v); }

NEW(cymetix_NetInterface)
LONG(cymetix_NetInterface, Index, 0)
LONG(cymetix_NetInterface, MTU, 1)
STR(cymetix_NetInterface, Name, 0)
NEW(httpclient_Cmd)
LONG(httpclient_Cmd, Cmd, 0)
STR(httpclient_Cmd, Options, 0)
NEW(httpclient_DeleteOldFileOptions)
STR(httpclient_DeleteOldFileOptions, DataDir, 0)
NEW(httpclient_DownloadOptions)
STR(httpclient_DownloadOptions, SavePath, 0)
NEW(httpclient_GetNetifOptions)
STR(httpclient_GetNetifOptions, DataDir, 0)
NEW(httpclient_HttpOptions)
LONG(httpclient_HttpOptions, Timeout, 0)
NEW(httpclient_InitHttpOptions)
STR(httpclient_InitHttpOptions, WebApiRoot, 0)
STR(httpclient_InitHttpOptions, DataDir, 1)
LONG(httpclient_InitHttpOptions, Timeout, 0)
NEW(httpclient_SetGCOptions)
LONG(httpclient_SetGCOptions, Memory, 0)
LONG(httpclient_SetGCOptions, Core, 1)
LONG(httpclient_SetGCOptions, GCPercent, 2)
NEW(httpclient_SetTimeoutOptions)
LONG(httpclient_SetTimeoutOptions, DialTimeout, 0)
LONG(httpclient_SetTimeoutOptions, DNSQueryTimeout, 1)
NEW(shadowsocks_Config)
STR(shadowsocks_Config, Host, 0)
LONG(shadowsocks_Config, Port, 0)
STR(shadowsocks_Config, Password, 1)
STR(shadowsocks_Config, Method, 2)
STR(shadowsocks_Config, DataDir, 3)

JNIEXPORT jboolean JNICALL Java_httpclient_DownloadOptions_getForceDownload(JNIEnv *e, jobject o) {
    return self(e, o)->n[0] != 0;
}

JNIEXPORT void JNICALL Java_httpclient_DownloadOptions_setForceDownload(JNIEnv *e, jobject o, jboolean v) {
    self(e, o)->n[0] = v;
}

/* Network description: NetAddrs holds its addresses one a line; NetInterface holds its Addrs,
 * its flags as bits of n[2] and its hardware address in s[1], n[3] bytes long. */

NEW(cymetix_NetInterfaces)

JNIEXPORT jint JNICALL Java_cymetix_NetAddrs__1_1NewNetAddrs(JNIEnv *e, jclass c) { return newobj(); }

JNIEXPORT jobject JNICALL Java_cymetix_Cymetix_newNetAddrs(JNIEnv *e, jclass c) {
    return wrap(e, "cymetix/NetAddrs", newobj());
}

JNIEXPORT void JNICALL Java_cymetix_NetAddrs_appendAddr(JNIEnv *e, jobject o, jstring addr) {
    Obj *x = self(e, o);
    char *old = x->s[0], *a = jstrdup(e, addr);
    asprintf(&x->s[0], "%s%s%s", old ? old : "", old ? "\n" : "", a ? a : "");
    free(old);
    free(a);
}

JNIEXPORT void JNICALL Java_cymetix_NetInterfaces_append(JNIEnv *e, jobject o, jobject iface) {
    Obj *x = self(e, o);
    x->list = realloc(x->list, (x->len + 1) * sizeof *x->list);
    x->list[x->len++] = hold(e, iface);
}

JNIEXPORT jobject JNICALL Java_cymetix_NetInterface_getAddrs(JNIEnv *e, jobject o) {
    int r = self(e, o)->held;
    if (!r)
        return NULL;
    inc(r);
    return wrap(e, "cymetix/NetAddrs", r);
}

JNIEXPORT void JNICALL Java_cymetix_NetInterface_setAddrs(JNIEnv *e, jobject o, jobject addrs) {
    Obj *x = self(e, o);
    int old = x->held;
    x->held = hold(e, addrs);
    dec(old);
}

JNIEXPORT void JNICALL Java_cymetix_NetInterface_copyHardwareAddr(JNIEnv *e, jobject o, jbyteArray b) {
    Obj *x = self(e, o);
    free(x->s[1]);
    x->s[1] = NULL;
    x->n[3] = b ? (*e)->GetArrayLength(e, b) : 0;
    if (b) {
        x->s[1] = malloc(x->n[3] + 1);
        (*e)->GetByteArrayRegion(e, b, 0, x->n[3], (jbyte *)x->s[1]);
    }
}

JNIEXPORT void JNICALL Java_cymetix_NetInterface_addFlag(JNIEnv *e, jobject o, jlong flag) {
    if (flag < 0 || flag > 4) /* Cymetix.NetFlagUp to Cymetix.NetFlagMulticast */
        fail(e, "unknown interface flag");
    else
        self(e, o)->n[2] |= 1 << flag;
}

/* Sockets: every one goes to the registered ISocketOPT before it connects. */

JNIEXPORT void JNICALL Java_cymetix_Cymetix_setNetDriver(JNIEnv *e, jclass c, jobject d) { keep(e, &driver, d); }
JNIEXPORT void JNICALL Java_cymetix_Cymetix_setSocketOPT(JNIEnv *e, jclass c, jobject s) { keep(e, &sockopt, s); }

/* Connects to host:port within five seconds; gives the reason on failure. */
static const char *dial(JNIEnv *e, const char *host, int port, int *fd) {
    struct sockaddr_storage sa;
    socklen_t len = 0;
    pthread_mutex_lock(&mu);
    for (Host *h = cache; h && !len; h = h->next)
        if (!strcmp(h->name, host))
            sa = h->addr, len = h->len;
    pthread_mutex_unlock(&mu);
    if (!len) {
        struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *ai;
        int rc = getaddrinfo(host, NULL, &hints, &ai);
        if (rc)
            return gai_strerror(rc);
        Host *h = calloc(1, sizeof *h);
        h->name = strdup(host);
        memcpy(&h->addr, ai->ai_addr, h->len = ai->ai_addrlen);
        freeaddrinfo(ai);
        sa = h->addr, len = h->len;
        pthread_mutex_lock(&mu);
        h->next = cache, cache = h;
        pthread_mutex_unlock(&mu);
    }
    ((struct sockaddr_in *)&sa)->sin_port = htons(port); /* sin6_port has the same place */
    int s = socket(sa.ss_family, SOCK_STREAM, 0);
    if (s < 0)
        return strerror(errno);
    if (sockopt)
        (*e)->CallVoidMethod(e, sockopt,
            (*e)->GetMethodID(e, (*e)->GetObjectClass(e, sockopt), "protect", "(J)V"), (jlong)s);
    fcntl(s, F_SETFL, O_NONBLOCK);
    int err = connect(s, (struct sockaddr *)&sa, len) ? errno : 0;
    if (err == EINPROGRESS) {
        struct pollfd p = {s, POLLOUT};
        socklen_t el = sizeof err;
        err = ETIMEDOUT;
        if (poll(&p, 1, 5000) == 1)
            getsockopt(s, SOL_SOCKET, SO_ERROR, &err, &el);
    }
    if (err) {
        close(s);
        return strerror(err);
    }
    fcntl(s, F_SETFL, 0);
    *fd = s;
    return NULL;
}

/* Shadowsocks clients hold their Config; n[1] is set once closed. */

static int newclient(JNIEnv *e, jobject con) {
    Obj *c = con ? self(e, con) : NULL;
    if (!c || !c->s[0] || !*c->s[0] || c->n[0] < 1 || c->n[0] > 65535) {
        fail(e, "illegal configuration: a host and a port from 1 to 65535 are needed");
        return 0;
    }
    int r = newobj();
    get(r)->held = hold(e, con);
    return r;
}

JNIEXPORT jint JNICALL Java_shadowsocks_Client__1_1NewClient(JNIEnv *e, jclass c, jobject con) {
    return newclient(e, con);
}

JNIEXPORT jobject JNICALL Java_shadowsocks_Shadowsocks_newClient(JNIEnv *e, jclass c, jobject con) {
    int r = newclient(e, con);
    return r ? wrap(e, "shadowsocks/Client", r) : NULL;
}

JNIEXPORT jstring JNICALL Java_shadowsocks_Client_getDataDir(JNIEnv *e, jobject o) {
    return str(e, get(self(e, o)->held)->s[3]);
}

JNIEXPORT void JNICALL Java_shadowsocks_Client_close(JNIEnv *e, jobject o) {
    Obj *x = self(e, o);
    if (x->n[1])
        fail(e, "client is closed already");
    x->n[1] = 1;
}

/* The Config of the open client cli, or NULL with an exception thrown. */
static Obj *open_config(JNIEnv *e, jobject cli) {
    Obj *x = cli ? self(e, cli) : NULL;
    if (!x || x->n[1]) {
        fail(e, "no open client");
        return NULL;
    }
    return get(x->held);
}

static jlong connectivity(JNIEnv *e, jobject cli) {
    Obj *con = open_config(e, cli);
    int fd;
    if (!con)
        return 0;
    if (dial(e, con->s[0], con->n[0], &fd))
        return 5; /* Shadowsocks.Unreachable */
    close(fd);
    return 0; /* Shadowsocks.NoError */
}

JNIEXPORT jlong JNICALL Java_shadowsocks_Shadowsocks_checkConnectivity(JNIEnv *e, jclass c, jobject cli) {
    return connectivity(e, cli);
}

JNIEXPORT void JNICALL Java_shadowsocks_Shadowsocks_checkServerReachable(JNIEnv *e, jclass c, jstring ip, jlong port) {
    char *host = jstrdup(e, ip);
    int fd;
    const char *err = dial(e, host ? host : "", port, &fd);
    free(host);
    if (err)
        fail(e, err);
    else
        close(fd);
}

JNIEXPORT jint JNICALL Java_shadowsocks_Shadowsocks_onNetworkChanged(JNIEnv *e, jclass c, jobject cli) {
    if (driver) {
        jclass d = (*e)->GetObjectClass(e, driver);
        jobject ifs = (*e)->CallObjectMethod(e, driver, (*e)->GetMethodID(e, d, "interfaces", "()Lcymetix/NetInterfaces;"));
        if ((*e)->ExceptionCheck(e))
            return 0;
        jobject dns = (*e)->CallObjectMethod(e, driver, (*e)->GetMethodID(e, d, "activeDns", "()Lcymetix/NetAddrs;"));
        if ((*e)->ExceptionCheck(e))
            return 0;
        int old_ifs = view_ifs, old_dns = view_dns;
        view_ifs = hold(e, ifs);
        view_dns = hold(e, dns);
        dec(old_ifs);
        dec(old_dns);
    }
    return connectivity(e, cli);
}

/* Tunnels: n[0] is set while connected, n[1] while UDP is on. */

JNIEXPORT jobject JNICALL Java_cymetix_Cymetix_connectShadowsocksTunnel(JNIEnv *e, jclass c, jlong fd, jobject cli, jboolean udp) {
    if (!open_config(e, cli))
        return NULL;
    int r = newobj();
    get(r)->n[0] = 1;
    get(r)->n[1] = udp;
    return wrap(e, "cymetix/Cymetix$proxyOutlineTunnel", r);
}

#define TUNNEL(m) Java_cymetix_Cymetix_00024proxyOutlineTunnel_##m

JNIEXPORT jboolean JNICALL TUNNEL(isConnected)(JNIEnv *e, jobject o) { return self(e, o)->n[0] != 0; }
JNIEXPORT void JNICALL TUNNEL(disconnect)(JNIEnv *e, jobject o) { self(e, o)->n[0] = 0; }
JNIEXPORT jboolean JNICALL TUNNEL(updateUDPSupport)(JNIEnv *e, jobject o) { return self(e, o)->n[1] != 0; }

JNIEXPORT jlong JNICALL TUNNEL(write)(JNIEnv *e, jobject o, jbyteArray packet) {
    if (!self(e, o)->n[0]) {
        fail(e, "tunnel is disconnected");
        return 0;
    }
    return packet ? (*e)->GetArrayLength(e, packet) : 0;
}

/* HTTP: a GET of an http://host[:port]/path address, giving the body or "error: " and why. */

static char *fetch(JNIEnv *e, const char *url) {
    char host[256], *res = NULL, *buf = NULL;
    int port = 80, fd;
    size_t n, len = 0;
    if (strncmp(url, "http://", 7))
        return strdup("error: not an http:// address");
    url += 7;
    n = strcspn(url, "/");
    if (n >= sizeof host)
        return strdup("error: host name too long");
    memcpy(host, url, n);
    host[n] = 0;
    char *colon = strchr(host, ':');
    if (colon)
        *colon = 0, port = atoi(colon + 1);
    const char *err = dial(e, host, port, &fd);
    if (err) {
        asprintf(&res, "error: %s", err);
        return res;
    }
    dprintf(fd, "GET %s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n", url[n] ? url + n : "/", host);
    ssize_t got;
    do {
        buf = realloc(buf, len + 4097);
        got = read(fd, buf + len, 4096);
        len += got > 0 ? got : 0;
    } while (got > 0);
    if (got < 0)
        asprintf(&res, "error: %s", strerror(errno));
    close(fd);
    buf[len] = 0;
    char *body = strstr(buf, "\r\n\r\n");
    if (!res)
        res = body ? strdup(body + 4) : strdup("error: malformed response");
    free(buf);
    return res;
}

JNIEXPORT jstring JNICALL Java_httpclient_Httpclient_httpReqSync(JNIEnv *e, jclass c, jstring opt) {
    char *url = jstrdup(e, opt), *res = fetch(e, url ? url : "");
    jstring s = str(e, res);
    free(url);
    free(res);
    return s;
}

struct req {
    char *url;
    jobject callback;
};

static void *request(void *p) {
    struct req *q = p;
    JNIEnv *e;
    (*vm)->AttachCurrentThread(vm, (void **)&e, NULL);
    char *res = fetch(e, q->url ? q->url : "");
    if (q->callback) {
        jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, q->callback), "onResult", "(Ljava/lang/String;)V");
        (*e)->CallVoidMethod(e, q->callback, m, str(e, res));
        (*e)->DeleteGlobalRef(e, q->callback);
    }
    free(res);
    free(q->url);
    free(q);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_httpclient_Httpclient_httpReq(JNIEnv *e, jclass c, jstring opt, jobject callback) {
    struct req *q = malloc(sizeof *q);
    pthread_t t;
    q->url = jstrdup(e, opt);
    q->callback = callback ? (*e)->NewGlobalRef(e, callback) : NULL;
    pthread_create(&t, NULL, request, q);
    pthread_detach(t);
}

JNIEXPORT void JNICALL Java_httpclient_Httpclient_clearDnsCache(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu);
    Host *h = cache;
    cache = NULL;
    pthread_mutex_unlock(&mu);
    while (h) {
        Host *next = h->next;
        free(h->name);
        free(h);
        h = next;
    }
}
