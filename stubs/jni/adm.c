/*
 * STAND-IN for the maker's native device library (libJNI) and for the amplifiers it talks to.
 * It is not the product: it is written from the Java side's native declarations and their
 * callers alone, so that the app can run where neither the library nor an amplifier can be had.
 *
 * The amplifiers are read from a text file (stubs/devices.txt, or the file named by the
 * environment variable ADM_DEVICES): one device is a block of NAME=value lines, blocks apart by
 * a blank line. The file is read again whenever its modification time changes. Commands from
 * RemoteControl change the packed state INT_DP2WIFI_PARAM0; LegacyStreamer's PCM is "played" in
 * real time by android.os.SystemClock.uptimeMillis(), and appended to the file named by
 * ADM_PLAYED when that is set. A device gone from the file takes no stream and gives no feedback.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define POLL_MS 200
#define PARAM0 "INT_DP2WIFI_PARAM0"

typedef struct prop {
	char *name, *val, *file; /* value now, and as the file last gave it */
	struct prop *next;
} prop;

typedef struct device {
	int refs;      /* the manager's while listed, and one per ADMDevice */
	int present, announced, seen;
	char changed[64];
	jobject jdev;  /* the ADMDevice handed to the client */
	prop *props;
	struct device *next;
} device;

typedef struct manager {
	device *devices;
	jobject client;
	int started;
	struct timespec mtime;
	off_t size;
} manager;

typedef struct streamer {
	jobject jdev;  /* the Java device; its nativeDevice is looked up at each use */
	jlong owner;
	int bits, channels, rate, streaming, running;
	long long base, received, played, next, clock_ms, clock_played;
	jobject jstreamer;
	FILE *out;
	char *fifo;
	size_t fifo_len, fifo_cap;
} streamer;

static pthread_mutex_t lk;
static pthread_once_t lk_once = PTHREAD_ONCE_INIT;

static void lk_init(void) {
	pthread_mutexattr_t a;
	pthread_mutexattr_init(&a);
	pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&lk, &a);
}

static void lock(void) {
	pthread_once(&lk_once, lk_init);
	pthread_mutex_lock(&lk);
}

static void unlock(void) {
	pthread_mutex_unlock(&lk);
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

static void *get_ptr(JNIEnv *env, jobject o) {
	return (void *) (intptr_t) (*env)->GetLongField(env, o, field(env, o, "pointer", "J"));
}

static void set_ptr(JNIEnv *env, jobject o, void *p) {
	(*env)->SetLongField(env, o, field(env, o, "pointer", "J"), (jlong) (intptr_t) p);
}

/* ---------------------------------------------------------------- properties */

static prop *find_prop(device *d, const char *name) {
	for (prop *p = d->props; p; p = p->next)
		if (!strcmp(p->name, name))
			return p;
	return NULL;
}

static const char *get_val(device *d, const char *name) {
	prop *p = find_prop(d, name);
	return p ? p->val : NULL;
}

static void set_val(device *d, const char *name, const char *val, int from_file) {
	prop *p = find_prop(d, name);
	if (!p) {
		p = calloc(1, sizeof *p);
		p->name = strdup(name);
		p->next = d->props;
		d->props = p;
	} else if (!strcmp(p->val, val) && !from_file) {
		return;
	}
	free(p->val);
	p->val = strdup(val);
	if (from_file) {
		free(p->file);
		p->file = strdup(val);
	}
	snprintf(d->changed, sizeof d->changed, "%s", name);
}

static long long get_num(device *d, const char *name) {
	const char *v = get_val(d, name);
	return v ? strtoll(v, NULL, 0) : 0;
}

static void set_num(device *d, const char *name, long long v) {
	char buf[32];
	snprintf(buf, sizeof buf, "%lld", v);
	set_val(d, name, buf, 0);
}

static void unref(device *d) {
	if (--d->refs > 0)
		return;
	while (d->props) {
		prop *p = d->props;
		d->props = p->next;
		free(p->name);
		free(p->val);
		free(p->file);
		free(p);
	}
	free(d);
}

/* ---------------------------------------------------------------- device file */

static const char *devices_path(void) {
	const char *p = getenv("ADM_DEVICES");
	return p && *p ? p : "stubs/devices.txt";
}

static char *trim(char *s) {
	while (*s == ' ' || *s == '\t')
		s++;
	char *e = s + strlen(s);
	while (e > s && (e[-1] == '\n' || e[-1] == '\r' || e[-1] == ' ' || e[-1] == '\t'))
		*--e = 0;
	return s;
}

/* Applies one block of the file: a known MAC address updates that device, a new one adds it. */
static void apply_block(manager *m, device *block) {
	const char *mac = get_val(block, "STR_Device_MacAddress");
	device *d = NULL;
	if (!mac) {
		unref(block);
		return;
	}
	for (device *x = m->devices; x; x = x->next)
		if (x->present && !x->seen && !strcmp(get_val(x, "STR_Device_MacAddress"), mac))
			d = x;
	if (!d) {
		device **tail = &m->devices;
		while (*tail)
			tail = &(*tail)->next;
		block->present = block->seen = 1;
		block->changed[0] = 0;
		*tail = block;
		return;
	}
	d->seen = 1;
	for (prop *p = block->props; p; p = p->next) {
		prop *q = find_prop(d, p->name);
		if (!q || strcmp(q->file, p->val))
			set_val(d, p->name, p->val, 1);
	}
	unref(block);
}

static void reload(manager *m) {
	struct stat st;
	FILE *f = fopen(devices_path(), "r");
	if (f && !fstat(fileno(f), &st)) {
		m->mtime = st.st_mtim;
		m->size = st.st_size;
	} else {
		m->size = -1;
	}
	for (device *d = m->devices; d; d = d->next)
		d->seen = 0;
	device *block = NULL;
	char line[4096];
	while (f && fgets(line, sizeof line, f)) {
		char *s = trim(line), *eq = strchr(s, '=');
		if (!*s) {
			if (block)
				apply_block(m, block);
			block = NULL;
			continue;
		}
		if (!eq || *s == '#')
			continue;
		*eq = 0;
		if (!block) {
			block = calloc(1, sizeof *block);
			block->refs = 1;
		}
		set_val(block, trim(s), trim(eq + 1), 1);
	}
	if (block)
		apply_block(m, block);
	if (f)
		fclose(f);
	for (device *d = m->devices; d; d = d->next)
		if (!d->seen)
			d->present = 0;
}

static int file_changed(manager *m) {
	struct stat st;
	if (stat(devices_path(), &st))
		return m->size != -1;
	return st.st_mtim.tv_sec != m->mtime.tv_sec || st.st_mtim.tv_nsec != m->mtime.tv_nsec
			|| st.st_size != m->size;
}

/* ---------------------------------------------------------------- ADMDevice */

JNIEXPORT void JNICALL Java_com_teldatra_remotecontrol_ADMDevice_takeRef(JNIEnv *env, jobject thiz) {
	lock();
	device *d = get_ptr(env, thiz);
	if (d)
		d->refs++;
	unlock();
}

/* Drops the device reference that an ADMDevice holds; a second call does nothing. */
JNIEXPORT void JNICALL Java_com_teldatra_remotecontrol_ADMDevice_release(JNIEnv *env, jobject thiz) {
	lock();
	device *d = get_ptr(env, thiz);
	if (d) {
		set_ptr(env, thiz, NULL);
		unref(d);
	}
	unlock();
}

static jobjectArray split(JNIEnv *env, const char *val, int numbers) {
	int n = *val ? 1 : 0;
	for (const char *c = val; *c; c++)
		n += *c == ',';
	jclass cls = (*env)->FindClass(env, "java/lang/Long");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(J)Ljava/lang/Long;");
	jobjectArray arr = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Object"), NULL);
	char *copy = strdup(val), *save = NULL, *tok = strtok_r(copy, ",", &save);
	for (int i = 0; tok && i < n; i++, tok = strtok_r(NULL, ",", &save)) {
		tok = trim(tok);
		jobject o = numbers ? (*env)->CallStaticObjectMethod(env, cls, valueOf, (jlong) strtoll(tok, NULL, 0))
				: (*env)->NewStringUTF(env, tok);
		(*env)->SetObjectArrayElement(env, arr, i, o);
		(*env)->DeleteLocalRef(env, o);
	}
	free(copy);
	return arr;
}

/* STR_* answers a String, INT_* a Long, ARR_*Types an Object[] of Long, other ARR_* of String. */
JNIEXPORT jobject JNICALL Java_com_teldatra_remotecontrol_ADMDevice_getProperty(JNIEnv *env, jobject thiz, jstring jname) {
	jobject result = NULL;
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	lock();
	device *d = get_ptr(env, thiz);
	const char *val = d ? get_val(d, name) : NULL;
	if (val && !strncmp(name, "STR_", 4)) {
		result = (*env)->NewStringUTF(env, val);
	} else if (val && !strncmp(name, "INT_", 4)) {
		jclass cls = (*env)->FindClass(env, "java/lang/Long");
		result = (*env)->CallStaticObjectMethod(env, cls,
				(*env)->GetStaticMethodID(env, cls, "valueOf", "(J)Ljava/lang/Long;"), (jlong) strtoll(val, NULL, 0));
	} else if (val && !strncmp(name, "ARR_", 4)) {
		size_t len = strlen(name);
		result = split(env, val, len > 5 && !strcmp(name + len - 5, "Types"));
	}
	unlock();
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return result;
}

/* ---------------------------------------------------------------- Client */

JNIEXPORT jlong JNICALL Java_com_teldatra_remotecontrol_Client_createClient(JNIEnv *env, jobject thiz) {
	return (jlong) (intptr_t) calloc(1, 16);
}

JNIEXPORT void JNICALL Java_com_teldatra_remotecontrol_Client_releaseClient(JNIEnv *env, jobject thiz) {
	void *p = get_ptr(env, thiz);
	set_ptr(env, thiz, NULL);
	free(p);
}

/* ---------------------------------------------------------------- Manager */

JNIEXPORT void JNICALL Java_com_teldatra_remotecontrol_Manager_createManager(JNIEnv *env, jobject thiz) {
	manager *m = calloc(1, sizeof *m);
	m->size = -1;
	set_ptr(env, thiz, m);
}

JNIEXPORT void JNICALL Java_com_teldatra_remotecontrol_Manager_nativeRegisterClient(JNIEnv *env, jobject thiz, jobject client) {
	lock();
	manager *m = get_ptr(env, thiz);
	if (m->client)
		(*env)->DeleteGlobalRef(env, m->client);
	m->client = (*env)->NewGlobalRef(env, client);
	unlock();
}

JNIEXPORT void JNICALL Java_com_teldatra_remotecontrol_Manager_nativeUnregisterClient(JNIEnv *env, jobject thiz, jobject client) {
	lock();
	manager *m = get_ptr(env, thiz);
	if (m && m->client) {
		(*env)->DeleteGlobalRef(env, m->client);
		m->client = NULL;
	}
	unlock();
}

JNIEXPORT void JNICALL Java_com_teldatra_remotecontrol_Manager_nativeStart(JNIEnv *env, jobject thiz) {
	lock();
	manager *m = get_ptr(env, thiz);
	m->started = 1;
	reload(m);
	unlock();
}

JNIEXPORT void JNICALL Java_com_teldatra_remotecontrol_Manager_nativeStop(JNIEnv *env, jobject thiz) {
	lock();
	manager *m = get_ptr(env, thiz);
	if (m)
		m->started = 0;
	unlock();
}

JNIEXPORT void JNICALL Java_com_teldatra_remotecontrol_Manager_wakeLooper(JNIEnv *env, jobject thiz) {
	/* The stand-in has no looper of its own: the app's handler drives checkTimeouts. */
}

JNIEXPORT jlong JNICALL Java_com_teldatra_remotecontrol_Manager_computeMinimumTimeout(JNIEnv *env, jobject thiz) {
	return POLL_MS;
}

JNIEXPORT void JNICALL Java_com_teldatra_remotecontrol_Manager_nativeDeleteManager(JNIEnv *env, jobject thiz) {
	lock();
	manager *m = get_ptr(env, thiz);
	if (m) {
		set_ptr(env, thiz, NULL);
		while (m->devices) {
			device *d = m->devices;
			m->devices = d->next;
			if (d->jdev)
				(*env)->DeleteGlobalRef(env, d->jdev);
			d->jdev = NULL;
			unref(d);
		}
		if (m->client)
			(*env)->DeleteGlobalRef(env, m->client);
		free(m);
	}
	unlock();
}

enum { APPEARED, UPDATED, DISAPPEARED };
typedef struct { int what; device *dev; jobject jdev; char prop[64]; } event;

/*
 * Does the devices' work and makes the client's callbacks, on the thread that drives the
 * manager. The lock is not held during a callback: the app may wait there for its streamer
 * thread, which calls in too.
 */
JNIEXPORT void JNICALL Java_com_teldatra_remotecontrol_Manager_checkTimeouts(JNIEnv *env, jobject thiz, jint delta) {
	int n = 0, cap = 8;
	event *ev = malloc(cap * sizeof *ev);
	lock();
	manager *m = get_ptr(env, thiz);
	jobject client = m && m->client ? (*env)->NewLocalRef(env, m->client) : NULL;
	if (m && m->started && file_changed(m))
		reload(m);
	jclass admCls = (*env)->FindClass(env, "com/teldatra/remotecontrol/ADMDevice");
	jmethodID ctor = (*env)->GetMethodID(env, admCls, "<init>", "(J)V");
	for (device **pp = m ? &m->devices : NULL; pp && *pp;) {
		device *d = *pp;
		if (n == cap)
			ev = realloc(ev, (cap *= 2) * sizeof *ev);
		if (d->present && !d->announced) {
			jobject o = (*env)->NewObject(env, admCls, ctor, (jlong) (intptr_t) d);
			d->jdev = (*env)->NewGlobalRef(env, o);
			(*env)->DeleteLocalRef(env, o);
			d->announced = 1;
			d->changed[0] = 0;
			ev[n++] = (event) { APPEARED, d, d->jdev, "" };
		} else if (!d->present) {
			*pp = d->next;
			if (d->announced)
				ev[n++] = (event) { DISAPPEARED, d, d->jdev, "" };
			else
				unref(d);
			continue;
		} else if (d->changed[0]) {
			ev[n] = (event) { UPDATED, d, d->jdev, "" };
			memcpy(ev[n++].prop, d->changed, sizeof d->changed);
			d->changed[0] = 0;
		}
		pp = &d->next;
	}
	unlock();

	jclass clientCls = client ? (*env)->GetObjectClass(env, client) : NULL;
	for (int i = 0; i < n; i++) {
		if (!client || (*env)->ExceptionCheck(env))
			continue;
		if (ev[i].what == APPEARED) {
			(*env)->CallVoidMethod(env, client, (*env)->GetMethodID(env, clientCls, "onDeviceAppeared",
					"(Lcom/teldatra/remotecontrol/ADMDevice;)V"), ev[i].jdev);
		} else if (ev[i].what == DISAPPEARED) {
			(*env)->CallVoidMethod(env, client, (*env)->GetMethodID(env, clientCls, "onDeviceDisappeared",
					"(Lcom/teldatra/remotecontrol/ADMDevice;)V"), ev[i].jdev);
		} else {
			jstring name = (*env)->NewStringUTF(env, ev[i].prop);
			(*env)->CallVoidMethod(env, client, (*env)->GetMethodID(env, clientCls, "onDeviceUpdated",
					"(Lcom/teldatra/remotecontrol/ADMDevice;Ljava/lang/String;)V"), ev[i].jdev, name);
			(*env)->DeleteLocalRef(env, name);
		}
	}

	lock();
	for (int i = 0; i < n; i++) {
		if (ev[i].what == DISAPPEARED) {
			(*env)->DeleteGlobalRef(env, ev[i].jdev);
			ev[i].dev->jdev = NULL;
			unref(ev[i].dev);
		}
	}
	unlock();
	free(ev);
}

/* ---------------------------------------------------------------- RemoteControl */

/* A control or a streamer keeps the Java device and follows its current nativeDevice, so a
 * device that goes and comes back (Device.newInstance) takes commands and the stream again.
 * Call it locked. */
static device *device_of(JNIEnv *env, jobject teldatra) {
	jobject adm = (*env)->GetObjectField(env, teldatra,
			field(env, teldatra, "nativeDevice", "Lcom/teldatra/remotecontrol/ADMDevice;"));
	return adm ? get_ptr(env, adm) : NULL;
}

JNIEXPORT void JNICALL Java_com_teldatra_remotecontrol_LegacyRemoteControl_createLegacyRemoteControl(JNIEnv *env, jobject thiz, jobject dev) {
	set_ptr(env, thiz, (*env)->NewGlobalRef(env, dev));
}

JNIEXPORT void JNICALL Java_com_teldatra_remotecontrol_RemoteControl_release(JNIEnv *env, jobject thiz) {
	lock();
	jobject dev = get_ptr(env, thiz);
	set_ptr(env, thiz, NULL);
	unlock();
	if (dev)
		(*env)->DeleteGlobalRef(env, dev);
}

/* Sets the bits of the packed state under mask, and tells it on standard output. */
static jint command(JNIEnv *env, jobject thiz, const char *control, long long mask, long long bits, const char *shown) {
	lock();
	jobject dev = get_ptr(env, thiz);
	device *d = dev ? device_of(env, dev) : NULL;
	if (d) {
		set_num(d, PARAM0, (get_num(d, PARAM0) & ~mask) | (bits & mask));
		printf("%s: %s = %s\n", get_val(d, "STR_Device_Name"), control, shown);
		fflush(stdout);
	}
	unlock();
	return d ? 0 : -1;
}

/* Control ids are RemoteControl's: FloatVolume 0, IntegerSource 3, BooleanMute 5, BooleanPower 7. */
JNIEXPORT jint JNICALL Java_com_teldatra_remotecontrol_RemoteControl_setFloatControlValue(JNIEnv *env, jobject thiz, jfloat value, jint id) {
	if (id != 0)
		return -1;
	long level = (long) ((value + 97.5f) * 2 + 0.5f);
	level = level < 0 ? 0 : level > 255 ? 255 : level;
	char shown[32];
	snprintf(shown, sizeof shown, "%.1f dB", (level / 2.0) - 97.5);
	return command(env, thiz, "volume", 0xFFFF, level, shown);
}

JNIEXPORT jint JNICALL Java_com_teldatra_remotecontrol_RemoteControl_setIntegerControlValue(JNIEnv *env, jobject thiz, jint value, jint id) {
	if (id != 3)
		return -1;
	char shown[16];
	snprintf(shown, sizeof shown, "%d", value);
	return command(env, thiz, "source", 0x7C0000, (long long) value << 18, shown);
}

JNIEXPORT jint JNICALL Java_com_teldatra_remotecontrol_RemoteControl_setBooleanControlValue(JNIEnv *env, jobject thiz, jboolean value, jint id) {
	int bit = id == 5 ? 17 : id == 7 ? 31 : -1;
	if (bit < 0)
		return -1;
	return command(env, thiz, bit == 17 ? "mute" : "power", 1LL << bit, value ? 1LL << bit : 0, value ? "on" : "off");
}

/* ---------------------------------------------------------------- LegacyStreamer */

static long long uptime_ms(JNIEnv *env) {
	jclass cls = (*env)->FindClass(env, "android/os/SystemClock");
	return (*env)->CallStaticLongMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "uptimeMillis", "()J"));
}

JNIEXPORT void JNICALL Java_com_teldatra_streamer_LegacyStreamer_createStreamer(JNIEnv *env, jobject thiz, jobject teldatra) {
	streamer *s = calloc(1, sizeof *s);
	s->jdev = (*env)->NewGlobalRef(env, teldatra);
	s->bits = 16;
	s->channels = 2;
	s->rate = 44100;
	set_ptr(env, thiz, s);
}

JNIEXPORT void JNICALL Java_com_teldatra_streamer_LegacyStreamer_nativeOpen(JNIEnv *env, jobject thiz, jint id) {
	streamer *s = get_ptr(env, thiz);
	s->owner = id;
}

JNIEXPORT jlong JNICALL Java_com_teldatra_streamer_LegacyStreamer_getOwnerID(JNIEnv *env, jobject thiz) {
	streamer *s = get_ptr(env, thiz);
	return s ? s->owner : 0;
}

JNIEXPORT void JNICALL Java_com_teldatra_streamer_LegacyStreamer_getFeedback(JNIEnv *env, jobject thiz, jlong ptr) {
	streamer *s = (streamer *) (intptr_t) ptr;
	s->jstreamer = (*env)->NewGlobalRef(env, thiz);
}

JNIEXPORT void JNICALL Java_com_teldatra_streamer_LegacyStreamer_setFormat(JNIEnv *env, jobject thiz, jint bits, jint channels, jint rate) {
	streamer *s = get_ptr(env, thiz);
	s->bits = bits;
	s->channels = channels;
	s->rate = rate;
}

static void stream_state(JNIEnv *env, streamer *s, long long id) {
	lock();
	device *d = device_of(env, s->jdev);
	if (d) {
		if (id)
			set_num(d, "INT_Device_OwnerID", s->owner);
		set_num(d, "INT_Device_StreamID", id);
	}
	unlock();
}

JNIEXPORT void JNICALL Java_com_teldatra_streamer_LegacyStreamer_nativeSeek(JNIEnv *env, jobject thiz, jint second) {
	streamer *s = get_ptr(env, thiz);
	s->base = second;
	s->received = s->played = s->fifo_len = 0;
	s->next = 1;
	s->running = 0;
	s->streaming = 1;
	stream_state(env, s, 1);
}

JNIEXPORT void JNICALL Java_com_teldatra_streamer_LegacyStreamer_nativeStop(JNIEnv *env, jobject thiz) {
	streamer *s = get_ptr(env, thiz);
	s->streaming = s->running = 0;
	stream_state(env, s, 0);
}

/* Plays what the clock allows since it started, never more than was received. */
static void play(JNIEnv *env, streamer *s) {
	long long now = uptime_ms(env), can = s->clock_played + (now - s->clock_ms) * s->rate / 1000;
	if (can >= s->received) {
		can = s->received;
		s->clock_ms = now;
		s->clock_played = can;
	}
	if (can <= s->played)
		return;
	size_t bytes = (size_t) (can - s->played) * (s->bits / 8) * s->channels;
	if (s->fifo) {
		bytes = bytes < s->fifo_len ? bytes : s->fifo_len;
		const char *path = getenv("ADM_PLAYED");
		if (!s->out && path && *path)
			s->out = fopen(path, "ab");
		if (s->out) {
			fwrite(s->fifo, 1, bytes, s->out);
			fflush(s->out);
		}
		memmove(s->fifo, s->fifo + bytes, s->fifo_len - bytes);
		s->fifo_len -= bytes;
	}
	s->played = can;
}

JNIEXPORT void JNICALL Java_com_teldatra_streamer_LegacyStreamer_nativePause(JNIEnv *env, jobject thiz, jboolean pause) {
	streamer *s = get_ptr(env, thiz);
	if (pause && s->running) {
		play(env, s);
		s->running = 0;
	}
}

JNIEXPORT jint JNICALL Java_com_teldatra_streamer_LegacyStreamer_sendData(JNIEnv *env, jobject thiz, jbyteArray data) {
	streamer *s = get_ptr(env, thiz);
	int frame = (s->bits / 8) * s->channels;
	jsize len = (*env)->GetArrayLength(env, data);
	lock();
	device *d = device_of(env, s->jdev);
	int present = d && d->present;
	unlock();
	/* A device gone from the network takes nothing and gives no feedback. */
	if (!s->streaming || frame <= 0 || !present)
		return -1;
	if (getenv("ADM_PLAYED")) {
		if (s->fifo_len + len > s->fifo_cap)
			s->fifo = realloc(s->fifo, s->fifo_cap = (s->fifo_len + len) * 2);
		(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) s->fifo + s->fifo_len);
		s->fifo_len += len;
	}
	if (!s->running) {
		s->running = 1;
		s->clock_ms = uptime_ms(env);
		s->clock_played = s->played;
	}
	s->received += len / frame;
	play(env, s);
	jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "callbackPosition", "(IJJJ)V");
	long long origin = s->base * s->rate;
	while (s->streaming && s->next * s->rate <= s->played && !(*env)->ExceptionCheck(env)) {
		jint second = (jint) (s->base + s->next++);
		(*env)->CallVoidMethod(env, s->jstreamer ? s->jstreamer : thiz, cb, second, (jlong) (origin + s->played),
				(jlong) (origin + s->received), (jlong) (origin + s->received));
	}
	return 1;
}

JNIEXPORT jint JNICALL Java_com_teldatra_streamer_LegacyStreamer_sendRecall(JNIEnv *env, jobject thiz, jlong first, jlong last) {
	return 1;
}

JNIEXPORT void JNICALL Java_com_teldatra_streamer_LegacyStreamer_release(JNIEnv *env, jobject thiz) {
	lock();
	streamer *s = get_ptr(env, thiz);
	if (s) {
		set_ptr(env, thiz, NULL);
		(*env)->DeleteGlobalRef(env, s->jdev);
		if (s->jstreamer)
			(*env)->DeleteGlobalRef(env, s->jstreamer);
		if (s->out)
			fclose(s->out);
		free(s->fifo);
		free(s);
	}
	unlock();
}
