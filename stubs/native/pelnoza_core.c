/*
 * Stand-in for the native POS core, libpelnoza_v5_pos_lib (loaded by PosCore.kt). Only the JNI
 * functions PosCore declares: startCore runs the till's LAN core stand-in
 * (com.pelnoza.stubs.LanCoreStandIn) on the port on all of the machine's addresses; the sync
 * functions answer from what startCore was given: without a cloud base and a licence token the
 * core is offline.
 *
 * PosCore is a Kotlin object and its external funs are not @JvmStatic, so each is an instance
 * method of com.pelnoza.poshost.PosCore (the second argument is the object, not the class).
 */
#include <jni.h>

static volatile int started;
static volatile int cloud; /* a cloud base and a licence token were both given */

static int non_empty(JNIEnv *env, jstring s)
{
    return s != NULL && (*env)->GetStringLength(env, s) > 0;
}

JNIEXPORT void JNICALL
Java_com_pelnoza_poshost_PosCore_startCore(JNIEnv *env, jobject self, jstring dbPath, jint port,
                                           jstring cloudBase, jstring licenseToken,
                                           jstring seedMenuJson, jstring seedCashierJson)
{
    (void) self; (void) dbPath; (void) seedMenuJson; (void) seedCashierJson;
    jclass core = (*env)->FindClass(env, "com/pelnoza/stubs/LanCoreStandIn");
    if (core == NULL) return; /* NoClassDefFoundError is pending for the caller */
    jmethodID start = (*env)->GetStaticMethodID(env, core, "start",
                                                "(ILjava/lang/String;)Lcom/pelnoza/stubs/LanCoreStandIn;");
    if (start == NULL) return;
    jobject running = (*env)->CallStaticObjectMethod(env, core, start, port, (jstring) NULL);
    if ((*env)->ExceptionCheck(env)) return; /* e.g. the port is taken: thrown to the caller */
    (*env)->DeleteLocalRef(env, running);
    (*env)->DeleteLocalRef(env, core);
    cloud = non_empty(env, cloudBase) && non_empty(env, licenseToken);
    started = 1;
}

/* Wakes the sync loop: accepted once the core runs, offline or not. */
JNIEXPORT jboolean JNICALL
Java_com_pelnoza_poshost_PosCore_triggerSync(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return started ? JNI_TRUE : JNI_FALSE;
}

/* A full sync now: only a core that has a cloud to sync with. */
JNIEXPORT jboolean JNICALL
Java_com_pelnoza_poshost_PosCore_forceSync(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return started && cloud ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_pelnoza_poshost_PosCore_syncMode(JNIEnv *env, jobject self)
{
    (void) self;
    return (*env)->NewStringUTF(env, started && cloud ? "cloud" : "offline");
}

JNIEXPORT jboolean JNICALL
Java_com_pelnoza_poshost_PosCore_isSyncEnabled(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return started && cloud ? JNI_TRUE : JNI_FALSE;
}
