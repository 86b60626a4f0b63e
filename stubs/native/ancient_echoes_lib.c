/* Stand-in for the app's native core: takes the page's IPC messages and prints what reached it
   on the JVM's System.out. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_vellador_newword_Ipc_ipc(JNIEnv *env, jobject self, jstring url, jstring message) {
    jclass strings = (*env)->FindClass(env, "java/lang/String");
    jobjectArray parts = (*env)->NewObjectArray(env, 2, strings, NULL);
    (*env)->SetObjectArrayElement(env, parts, 0, url);
    (*env)->SetObjectArrayElement(env, parts, 1, message);
    jmethodID format = (*env)->GetStaticMethodID(env, strings, "format",
        "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/String;");
    jobject line = (*env)->CallStaticObjectMethod(env, strings, format,
        (*env)->NewStringUTF(env, "ipc url=%s message=%s"), parts);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
        (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    (*env)->CallVoidMethod(env, out,
        (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V"), line);
}
