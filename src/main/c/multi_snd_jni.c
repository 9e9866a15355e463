/* multi_snd_jni, MultiSoundPlayer's native side: GStreamer and eSpeak NG. */
#include <jni.h>
#include <gst/app/gstappsrc.h>
#include <espeak-ng/speak_lib.h>

static GList *devices;
static GstElement *graphs[64];
static char *speech_source;

/* Feeds the appsrc passed as user data. */
static int synth_callback(short *wav, int n, espeak_EVENT *events)
{
	if (n > 0)
		gst_app_src_push_buffer(events->user_data, gst_buffer_new_memdup(wav, n * 2));
	return 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	gst_init(NULL, NULL);
	GstDeviceMonitor *monitor = gst_device_monitor_new();
	gst_device_monitor_add_filter(monitor, "Audio/Sink", NULL);
	/* listed newest first */
	devices = g_list_reverse(gst_device_monitor_get_devices(monitor));
	speech_source = g_strdup_printf("appsrc name=src format=time caps=audio/x-raw,format=S16LE,layout=interleaved,channels=1,rate=%d",
		espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, NULL, 0));
	espeak_SetSynthCallback(synth_callback);
	return JNI_VERSION_1_6;
}

/* Paused; NULL when mask selects no device. */
static GstElement *build(const char *source, const char *location, int mask)
{
	g_autofree char *desc = g_strconcat(source, " ! audioconvert ! audiopanorama name=pan ! volume name=vol ! tee name=tee", NULL);
	GstElement *pipe = gst_parse_launch(desc, NULL), *tee = gst_bin_get_by_name(GST_BIN(pipe), "tee");
	if (location)
		gst_child_proxy_set(GST_CHILD_PROXY(pipe), "src::location", location, NULL);
	for (GList *d = devices; d; d = d->next, mask >>= 1)
		if (mask & 1) {
			GstElement *queue = gst_element_factory_make("queue", NULL), *sink = gst_device_create_element(d->data, NULL);
			gst_bin_add_many(GST_BIN(pipe), queue, sink, NULL);
			gst_element_link_many(tee, queue, sink, NULL);
		}
	if (tee->numsrcpads)
		gst_element_set_state(pipe, GST_STATE_PAUSED);
	else
		gst_clear_object(&pipe);
	gst_object_unref(tee);
	return pipe;
}

/* A backslash counts as a path separator. */
static GstElement *build_for_file(JNIEnv *env, jstring fileName, int mask)
{
	const char *s = (*env)->GetStringUTFChars(env, fileName, NULL);
	g_autofree char *name = g_strdelimit(g_strdup(s), "\\", '/');
	(*env)->ReleaseStringUTFChars(env, fileName, s);
	return build("filesrc name=src ! decodebin", name, mask);
}

static void drop(GstElement *pipe)
{
	gst_element_set_state(pipe, GST_STATE_NULL);
	gst_object_unref(pipe);
}

/* 0 at the end, -1 on an error, 1 after timeout. */
static int ended(GstElement *pipe, GstClockTime timeout)
{
	g_autoptr(GstMessage) msg = gst_bus_timed_pop_filtered(GST_ELEMENT_BUS(pipe), timeout, GST_MESSAGE_EOS | GST_MESSAGE_ERROR);
	return !msg ? 1 : GST_MESSAGE_TYPE(msg) == GST_MESSAGE_EOS ? 0 : -1;
}

static int play(GstElement *pipe)
{
	if (!pipe)
		return -1;
	gst_element_set_state(pipe, GST_STATE_PLAYING);
	int r = ended(pipe, GST_CLOCK_TIME_NONE);
	drop(pipe);
	return r;
}

JNIEXPORT jint JNICALL Java_MultiSoundPlayer_play_1sound_1multi(JNIEnv *env, jobject self, jstring fileName, jint deviceMask)
{
	return play(build_for_file(env, fileName, deviceMask));
}

JNIEXPORT jint JNICALL Java_MultiSoundPlayer_speak_1text_1multi(JNIEnv *env, jobject self, jstring text, jint deviceMask, jint option)
{
	GstElement *pipe = build(speech_source, NULL, deviceMask);
	if (!pipe)
		return -1;
	GstElement *src = gst_bin_get_by_name(GST_BIN(pipe), "src");
	const char *s = (*env)->GetStringUTFChars(env, text, NULL);
	int err = espeak_Synth(s, 0, 0, POS_CHARACTER, 0, option, NULL, src);
	(*env)->ReleaseStringUTFChars(env, text, s);
	gst_app_src_end_of_stream(GST_APP_SRC(src));
	gst_object_unref(src);
	int r = play(pipe);
	return err ? -1 : r;
}

JNIEXPORT jint JNICALL Java_MultiSoundPlayer_build_1graph_1for_1file(JNIEnv *env, jobject self, jstring fileName, jint deviceMask)
{
	GstElement *pipe = build_for_file(env, fileName, deviceMask);
	int h = 0;
	while (h < 64 && graphs[h])
		h++;
	if (!pipe)
		return -1;
	/* prerolled, for duration and seeking */
	if (h < 64 && gst_element_get_state(pipe, NULL, NULL, GST_CLOCK_TIME_NONE))
		return graphs[h] = pipe, h;
	drop(pipe);
	return -1;
}

static GstElement *graph(int handle)
{
	return (unsigned) handle < 64 ? graphs[handle] : NULL;
}

/* GStreamer's refusals are 0. */
JNIEXPORT jint JNICALL Java_MultiSoundPlayer_media_1control(JNIEnv *env, jobject self, jint handle, jint control, jdouble f)
{
	GstElement *pipe = graph(handle);
	if (!pipe)
		return -2;
	int end = ended(pipe, 0), ok = TRUE;
	if (end < 1 || control == 1) {
		drop(pipe);
		graphs[handle] = NULL;
		return end < 1 ? -2 : 0;
	}
	gint64 pos = 0, t = f * GST_SECOND;
	gst_element_query_position(pipe, GST_FORMAT_TIME, &pos);
	switch (control) {
	case 0: /* PLAY */
	case 2: /* PAUSE */
		ok = gst_element_set_state(pipe, control ? GST_STATE_PAUSED : GST_STATE_PLAYING);
		break;
	case 3: /* SEEK */
		pos = 0;
		/* fall through */
	case 5: /* SKIP */
		pos += t;
		/* fall through */
	case 4: /* SET_STOP_POSITION */
		ok = gst_element_seek(pipe, 1, GST_FORMAT_TIME, GST_SEEK_FLAG_FLUSH | GST_SEEK_FLAG_ACCURATE, GST_SEEK_TYPE_SET, pos,
			control == 4 ? GST_SEEK_TYPE_SET : GST_SEEK_TYPE_NONE, t);
		break;
	case 7: /* SET_VOLUME */
		gst_child_proxy_set(GST_CHILD_PROXY(pipe), "vol::volume", f, NULL);
		break;
	case 8: /* SET_PAN */
		gst_child_proxy_set(GST_CHILD_PROXY(pipe), "pan::panorama", (float) f, NULL);
	}
	/* so the position reads right on return */
	return ok && gst_element_get_state(pipe, NULL, NULL, GST_CLOCK_TIME_NONE) ? 0 : -1;
}

static double seconds(int handle, gboolean (*query)(GstElement *, GstFormat, gint64 *))
{
	GstElement *pipe = graph(handle);
	gint64 t = -1;
	if (!pipe)
		return -2;
	query(pipe, GST_FORMAT_TIME, &t);
	return t < 0 ? -1 : t / 1e9;
}

JNIEXPORT jdouble JNICALL Java_MultiSoundPlayer_get_1duration(JNIEnv *env, jobject self, jint handle)
{
	return seconds(handle, gst_element_query_duration);
}

JNIEXPORT jdouble JNICALL Java_MultiSoundPlayer_get_1current_1position(JNIEnv *env, jobject self, jint handle)
{
	return seconds(handle, gst_element_query_position);
}

JNIEXPORT jint JNICALL Java_MultiSoundPlayer_get_1num_1devices(JNIEnv *env, jobject self)
{
	return g_list_length(devices);
}
