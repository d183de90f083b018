/*
 * Stand-in for the native VNC server library "androidvnc" that NativeWrapper loads. No screen is
 * captured and no client is served: it keeps the library's state (initialized, server running)
 * and reports each change of the server through NativeWrapper.sendMsgToGui, as the real server
 * reports its own.
 */
#include <jni.h>

static int initialized;
static int running;

static void send_msg_to_gui(JNIEnv *env, jobject thiz, const char *msg)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "sendMsgToGui", "(Ljava/lang/String;)V");
    if (mid == NULL) {
        return;
    }
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticVoidMethod(env, cls, mid, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, cls);
}

static jboolean stop_server(JNIEnv *env, jobject thiz)
{
    if (!running) {
        return JNI_FALSE;
    }
    running = 0;
    send_msg_to_gui(env, thiz, "N_STOP: server stopped");
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL
Java_de_melverel_library_droidvnc_NativeWrapper_stringFromJNI(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "androidvnc stand-in");
}

JNIEXPORT jboolean JNICALL
Java_de_melverel_library_droidvnc_NativeWrapper_initializeNative(JNIEnv *env, jobject thiz)
{
    initialized = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_de_melverel_library_droidvnc_NativeWrapper_destroyNative(JNIEnv *env, jobject thiz)
{
    if (!initialized) {
        return JNI_FALSE;
    }
    stop_server(env, thiz);
    initialized = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_de_melverel_library_droidvnc_NativeWrapper_startServerNative(JNIEnv *env, jobject thiz)
{
    if (!initialized) {
        return JNI_FALSE;
    }
    if (!running) {
        running = 1;
        send_msg_to_gui(env, thiz, "N_START: server started");
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_de_melverel_library_droidvnc_NativeWrapper_stopServerNative(JNIEnv *env, jobject thiz)
{
    return stop_server(env, thiz);
}

JNIEXPORT jboolean JNICALL
Java_de_melverel_library_droidvnc_NativeWrapper_isServerRunningNative(JNIEnv *env, jobject thiz)
{
    return running ? JNI_TRUE : JNI_FALSE;
}
