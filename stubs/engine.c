/*
 * Stand-in for the native engine, not the engine itself: the build compiles it into libengine.so, which
 * NativeApplication loads. Each native method of com.elredor.core.gui.WebView logs one line through
 * android.util.Log under the tag "Engine", naming the call, the nativePtr and its arguments, so that a run
 * or a test sees what reached the engine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char* text(JNIEnv* env, jstring string)
{
	if(string==NULL)
	{
		return strdup("null");
	}
	const char* chars=(*env)->GetStringUTFChars(env, string, NULL);
	char* copy=strdup(chars);
	(*env)->ReleaseStringUTFChars(env, string, chars);
	return copy;
}

static char* format(const char* pattern, ...)
{
	va_list args;
	va_start(args, pattern);
	int length=vsnprintf(NULL, 0, pattern, args);
	va_end(args);
	char* line=malloc(length+1);
	va_start(args, pattern);
	vsnprintf(line, length+1, pattern, args);
	va_end(args);
	return line;
}

static void engineLog(JNIEnv* env, char* line)
{
	jclass log=(*env)->FindClass(env, "android/util/Log");
	jmethodID info=(*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "Engine"), (*env)->NewStringUTF(env, line));
	free(line);
}

JNIEXPORT void JNICALL Java_com_elredor_core_gui_WebView_nativeWebViewOnPageLoaded(JNIEnv* env, jobject self, jlong nativePtr)
{
	engineLog(env, format("nativeWebViewOnPageLoaded ptr=%lld", (long long)nativePtr));
}

JNIEXPORT void JNICALL Java_com_elredor_core_gui_WebView_nativeWebViewOnPageStarted(JNIEnv* env, jobject self, jlong nativePtr)
{
	engineLog(env, format("nativeWebViewOnPageStarted ptr=%lld", (long long)nativePtr));
}

JNIEXPORT void JNICALL Java_com_elredor_core_gui_WebView_nativeWebViewOnPageFailed(JNIEnv* env, jobject self, jlong nativePtr, jint errorCode, jstring description, jstring failingUrl)
{
	char* descriptionText=text(env, description);
	char* failingUrlText=text(env, failingUrl);
	engineLog(env, format("nativeWebViewOnPageFailed ptr=%lld errorCode=%d description=%s failingUrl=%s", (long long)nativePtr, (int)errorCode, descriptionText, failingUrlText));
	free(descriptionText);
	free(failingUrlText);
}

JNIEXPORT void JNICALL Java_com_elredor_core_gui_WebView_nativeWebViewProcessMessage(JNIEnv* env, jobject self, jlong nativePtr, jstring message)
{
	char* messageText=text(env, message);
	engineLog(env, format("nativeWebViewProcessMessage ptr=%lld message=%s", (long long)nativePtr, messageText));
	free(messageText);
}

JNIEXPORT void JNICALL Java_com_elredor_core_gui_WebView_nativeWebViewProcessMessageBinary(JNIEnv* env, jobject self, jlong nativePtr, jstring message, jbyteArray data)
{
	char* messageText=text(env, message);
	jsize length=(*env)->GetArrayLength(env, data);
	jbyte* bytes=(*env)->GetByteArrayElements(env, data, NULL);
	char* hex=calloc(length*3+1, 1);
	for(jsize i=0;i<length;i++)
	{
		sprintf(hex+i*3, "%02x ", (unsigned char)bytes[i]);
	}
	hex[length>0?length*3-1:0]=0;
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	engineLog(env, format("nativeWebViewProcessMessageBinary ptr=%lld message=%s data=%s", (long long)nativePtr, messageText, hex));
	free(messageText);
	free(hex);
}

JNIEXPORT jstring JNICALL Java_com_elredor_core_gui_WebView_nativeWebViewProcessMessageForResult(JNIEnv* env, jobject self, jlong nativePtr, jstring message)
{
	char* messageText=text(env, message);
	engineLog(env, format("nativeWebViewProcessMessageForResult ptr=%lld message=%s", (long long)nativePtr, messageText));
	char* answer=format("\"%s\"", messageText);
	jstring result=(*env)->NewStringUTF(env, answer);
	free(messageText);
	free(answer);
	return result;
}

JNIEXPORT void JNICALL Java_com_elredor_core_gui_WebView_nativeWebViewRestoreAllJSBindingsAndDependencies(JNIEnv* env, jobject self, jlong nativePtr)
{
	engineLog(env, format("nativeWebViewRestoreAllJSBindingsAndDependencies ptr=%lld", (long long)nativePtr));
}
