/* Stand-in for the stream engine library sc (not served here): the five natives of
   com.prilerio.SCClient, handed on to the Java class stubs.ScEngine, and the event call back. */
#include <jni.h>

static jclass engine(JNIEnv *env, jmethodID *method, const char *name, const char *sig)
{
	jclass c = (*env)->FindClass(env, "stubs/ScEngine");
	*method = (*env)->GetStaticMethodID(env, c, name, sig);
	return c;
}

JNIEXPORT void JNICALL Java_com_prilerio_SCClient_ScInit(JNIEnv *env, jobject client, jobject config)
{
	/* nothing to set up: each ScStart opens its own port */
}

JNIEXPORT jint JNICALL Java_com_prilerio_SCClient_ScStart(JNIEnv *env, jobject client, jstring url, jint inPort, jint outPort, jstring params)
{
	jmethodID m;
	jclass c = engine(env, &m, "start", "(Ljava/lang/Object;Ljava/lang/String;IILjava/lang/String;)I");
	return (*env)->CallStaticIntMethod(env, c, m, client, url, inPort, outPort, params);
}

JNIEXPORT jint JNICALL Java_com_prilerio_SCClient_ScState(JNIEnv *env, jobject client, jint port, jint flags)
{
	jmethodID m;
	jclass c = engine(env, &m, "state", "(II)I");
	return (*env)->CallStaticIntMethod(env, c, m, port, flags);
}

JNIEXPORT jint JNICALL Java_com_prilerio_SCClient_ScStop(JNIEnv *env, jobject client, jint port)
{
	jmethodID m;
	jclass c = engine(env, &m, "stop", "(I)I");
	return (*env)->CallStaticIntMethod(env, c, m, port);
}

JNIEXPORT void JNICALL Java_com_prilerio_SCClient_ScUnInit(JNIEnv *env, jobject client)
{
	jmethodID m;
	jclass c = engine(env, &m, "unInit", "()V");
	(*env)->CallStaticVoidMethod(env, c, m);
}

/* ScEngine.event: client.onScEvent(port, event), as the engine calls back. */
JNIEXPORT void JNICALL Java_stubs_ScEngine_event(JNIEnv *env, jclass c, jobject client, jint port, jint event)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, client), "onScEvent", "(II)V");
	(*env)->CallVoidMethod(env, client, m, port, event);
}
