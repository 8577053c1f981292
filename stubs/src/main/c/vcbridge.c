/*
 * vcbridge: stand-in for the native renderer library that
 * com.alvozo.doc.bridge.NativeProducer loads (the renderer itself is not rebuilt).
 * Each native that the project calls is forwarded to the static method of the same
 * name in the plain Java stand-in class vcbridge.Renderer (stubs module), which does
 * the work. A Java exception thrown there stays pending and reaches the caller.
 * Natives that no code calls are not defined here.
 */
#include <jni.h>

static jclass renderer;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass local;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    /* found through the class loader of NativeProducer, which loads this library */
    local = (*env)->FindClass(env, "vcbridge/Renderer");
    if (local == NULL)
        return JNI_ERR;
    renderer = (jclass) (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return JNI_VERSION_1_6;
}

/* Looks the method up once; NULL (with NoSuchMethodError pending) if it is missing. */
#define METHOD(name, sig) \
    static jmethodID mid = NULL; \
    if (mid == NULL) mid = (*env)->GetStaticMethodID(env, renderer, name, sig)

#define FN(name) Java_com_alvozo_doc_bridge_NativeProducer_##name

#define DOC_ARGS "(Ljava/util/Properties;[Ljava/lang/String;[Ljava/util/Properties;Ljava/lang/Object;)Ljava/lang/Object;"

JNIEXPORT jobject JNICALL FN(loadDocument)(JNIEnv *env, jclass cls, jobject decryptProps,
        jobjectArray fileNames, jobjectArray options, jobject xrefResolver)
{
    METHOD("loadDocument", DOC_ARGS);
    if (mid == NULL) return NULL;
    return (*env)->CallStaticObjectMethod(env, renderer, mid, decryptProps, fileNames, options, xrefResolver);
}

JNIEXPORT jobject JNICALL FN(load3DDocument)(JNIEnv *env, jclass cls, jobject decryptProps,
        jobjectArray fileNames, jobjectArray options, jobject xrefResolver)
{
    METHOD("load3DDocument", DOC_ARGS);
    if (mid == NULL) return NULL;
    return (*env)->CallStaticObjectMethod(env, renderer, mid, decryptProps, fileNames, options, xrefResolver);
}

JNIEXPORT jobject JNICALL FN(load3DData)(JNIEnv *env, jclass cls, jlong hDoc)
{
    METHOD("load3DData", "(J)Ljava/lang/Object;");
    if (mid == NULL) return NULL;
    return (*env)->CallStaticObjectMethod(env, renderer, mid, hDoc);
}

JNIEXPORT void JNICALL FN(unloadDocument)(JNIEnv *env, jclass cls, jlong hDoc)
{
    METHOD("unloadDocument", "(J)V");
    if (mid == NULL) return;
    (*env)->CallStaticVoidMethod(env, renderer, mid, hDoc);
}

JNIEXPORT jint JNICALL FN(getFileFormat)(JNIEnv *env, jclass cls, jstring filePath)
{
    METHOD("getFileFormat", "(Ljava/lang/String;)I");
    if (mid == NULL) return -1;
    return (*env)->CallStaticIntMethod(env, renderer, mid, filePath);
}

JNIEXPORT jobject JNICALL FN(getDocumentProperties)(JNIEnv *env, jclass cls, jlong hDoc)
{
    METHOD("getDocumentProperties", "(J)Ljava/util/Properties;");
    if (mid == NULL) return NULL;
    return (*env)->CallStaticObjectMethod(env, renderer, mid, hDoc);
}

JNIEXPORT jobject JNICALL FN(getPageProperties)(JNIEnv *env, jclass cls, jlong hDoc, jint pageNo)
{
    METHOD("getPageProperties", "(JI)Ljava/util/Properties;");
    if (mid == NULL) return NULL;
    return (*env)->CallStaticObjectMethod(env, renderer, mid, hDoc, pageNo);
}

JNIEXPORT jobject JNICALL FN(getLayerProperties)(JNIEnv *env, jclass cls, jlong hDoc, jlong hLayer)
{
    METHOD("getLayerProperties", "(JJ)Ljava/util/Properties;");
    if (mid == NULL) return NULL;
    return (*env)->CallStaticObjectMethod(env, renderer, mid, hDoc, hLayer);
}

JNIEXPORT jlongArray JNICALL FN(getLayers)(JNIEnv *env, jclass cls, jlong hDoc, jint pageNo)
{
    METHOD("getLayers", "(JI)[J");
    if (mid == NULL) return NULL;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, renderer, mid, hDoc, pageNo);
}

JNIEXPORT jint JNICALL FN(getLayerType)(JNIEnv *env, jclass cls, jlong hDoc, jlong hLayer)
{
    METHOD("getLayerType", "(JJ)I");
    if (mid == NULL) return -1;
    return (*env)->CallStaticIntMethod(env, renderer, mid, hDoc, hLayer);
}

JNIEXPORT jbyteArray JNICALL FN(getLayerAsDS2)(JNIEnv *env, jclass cls, jlong hDoc, jlong hLayer)
{
    METHOD("getLayerAsDS2", "(JJ)[B");
    if (mid == NULL) return NULL;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, renderer, mid, hDoc, hLayer);
}

JNIEXPORT jobject JNICALL FN(getLayerAsSymbol)(JNIEnv *env, jclass cls, jlong hDoc, jint pageNo)
{
    METHOD("getLayerAsSymbol", "(JI)Ljava/io/InputStream;");
    if (mid == NULL) return NULL;
    return (*env)->CallStaticObjectMethod(env, renderer, mid, hDoc, pageNo);
}

JNIEXPORT jlong JNICALL FN(getLayerAsRaster)(JNIEnv *env, jclass cls, jlong hDoc, jlong hLayer)
{
    METHOD("getLayerAsRaster", "(JJ)J");
    if (mid == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, renderer, mid, hDoc, hLayer);
}

JNIEXPORT jlong JNICALL FN(loadSymbol)(JNIEnv *env, jclass cls, jbyteArray data)
{
    METHOD("loadSymbol", "([B)J");
    if (mid == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, renderer, mid, data);
}

JNIEXPORT void JNICALL FN(unloadSymbol)(JNIEnv *env, jclass cls, jlong hSymbol)
{
    METHOD("unloadSymbol", "(J)V");
    if (mid == NULL) return;
    (*env)->CallStaticVoidMethod(env, renderer, mid, hSymbol);
}

JNIEXPORT jlong JNICALL FN(loadRaster)(JNIEnv *env, jclass cls, jbyteArray data)
{
    METHOD("loadRaster", "([B)J");
    if (mid == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, renderer, mid, data);
}

JNIEXPORT void JNICALL FN(unloadRaster)(JNIEnv *env, jclass cls, jlong hRaster)
{
    METHOD("unloadRaster", "(J)V");
    if (mid == NULL) return;
    (*env)->CallStaticVoidMethod(env, renderer, mid, hRaster);
}

JNIEXPORT jdoubleArray JNICALL FN(getPageResolution)(JNIEnv *env, jclass cls, jlong hDoc, jint pageNo)
{
    METHOD("getPageResolution", "(JI)[D");
    if (mid == NULL) return NULL;
    return (jdoubleArray) (*env)->CallStaticObjectMethod(env, renderer, mid, hDoc, pageNo);
}

JNIEXPORT jdoubleArray JNICALL FN(getPageBounds)(JNIEnv *env, jclass cls, jlong hDoc, jint pageNo)
{
    METHOD("getPageBounds", "(JI)[D");
    if (mid == NULL) return NULL;
    return (jdoubleArray) (*env)->CallStaticObjectMethod(env, renderer, mid, hDoc, pageNo);
}

JNIEXPORT jbyteArray JNICALL FN(getRasterRegion)(JNIEnv *env, jclass cls, jlong hRaster, jint reduction,
        jint x, jint y, jint width, jint height, jint format, jboolean asRGB)
{
    METHOD("getRasterRegion", "(JIIIIIIZ)[B");
    if (mid == NULL) return NULL;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, renderer, mid, hRaster, reduction,
                                                        x, y, width, height, format, asRGB);
}

JNIEXPORT jbyteArray JNICALL FN(getThumbnail)(JNIEnv *env, jclass cls, jlong hDoc, jint pageNo,
        jint dpi, jint width, jint height, jint fillColour)
{
    METHOD("getThumbnail", "(JIIIII)[B");
    if (mid == NULL) return NULL;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, renderer, mid, hDoc, pageNo, dpi, width, height, fillColour);
}

JNIEXPORT jobjectArray JNICALL FN(getGlyphs)(JNIEnv *env, jclass cls, jstring fontPath, jshort faceNo,
        jshortArray codeValues)
{
    METHOD("getGlyphs", "(Ljava/lang/String;S[S)Ljava/lang/Object;");
    if (mid == NULL) return NULL;
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, renderer, mid, fontPath, faceNo, codeValues);
}

JNIEXPORT jobject JNICALL FN(getPalette)(JNIEnv *env, jclass cls, jlong hObj)
{
    METHOD("getPalette", "(J)Ljava/lang/Object;");
    if (mid == NULL) return NULL;
    return (*env)->CallStaticObjectMethod(env, renderer, mid, hObj);
}

JNIEXPORT jobject JNICALL FN(getRasterInfo)(JNIEnv *env, jclass cls, jlong hRaster)
{
    METHOD("getRasterInfo", "(J)Ljava/lang/Object;");
    if (mid == NULL) return NULL;
    return (*env)->CallStaticObjectMethod(env, renderer, mid, hRaster);
}

JNIEXPORT jboolean JNICALL FN(startup)(JNIEnv *env, jclass cls, jobject options)
{
    METHOD("startup", "(Ljava/util/Properties;)Z");
    if (mid == NULL) return JNI_FALSE;
    return (*env)->CallStaticBooleanMethod(env, renderer, mid, options);
}

JNIEXPORT void JNICALL FN(shutdown)(JNIEnv *env, jclass cls)
{
    METHOD("shutdown", "()V");
    if (mid == NULL) return;
    (*env)->CallStaticVoidMethod(env, renderer, mid);
}
