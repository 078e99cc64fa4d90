/*
 * Stand-in for the maker's native engine library "sbml" (libsbml.so), which the app loads in
 * PapyrusAppDelegate. It is not the maker's engine: each JNI entry point of the classes in
 * net.jalsavo.papyrus.sbml and net.jalsavo.papyrus.bon.BonParser hands its arguments (and, for
 * instance methods, the receiver) to a static method of net.jalsavo.papyrus.sbml.engine.Engine
 * (stubs/java), which does the work in plain Java. Method name: <Class>_<nativeMethod>.
 * Built by tools/native.sh.
 */
#include <jni.h>
#include <stddef.h>

#define ENGINE "net/jalsavo/papyrus/sbml/engine/Engine"
#define COUNT 77

static jclass engine;
static jmethodID ids[COUNT];

/* Finds the Engine through the loader of the calling class (the one that loaded this library). */
static jmethodID M(JNIEnv *e, int i, const char *name, const char *sig) {
    if (ids[i] == NULL) {
        if (engine == NULL) {
            jclass k = (*e)->FindClass(e, ENGINE);
            if (k == NULL) return NULL;
            engine = (jclass)(*e)->NewGlobalRef(e, k);
            (*e)->DeleteLocalRef(e, k);
        }
        ids[i] = (*e)->GetStaticMethodID(e, engine, name, sig);
    }
    return ids[i];
}

JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_bon_BonParser_nativeParseValue(JNIEnv *e, jclass cls, jstring a0) {
    jmethodID m = M(e, 0, "BonParser_nativeParseValue", "(Ljava/lang/String;)Lnet/jalsavo/papyrus/bon/BonValue;");
    return m ? (jobject)(*e)->CallStaticObjectMethod(e, engine, m, a0) : NULL;
}
JNIEXPORT jint JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeConvertOffsetToPageIndex(JNIEnv *e, jobject self, jlong a0, jlong a1) {
    jmethodID m = M(e, 1, "Book_nativeConvertOffsetToPageIndex", "(Ljava/lang/Object;JJ)I");
    return m ? (*e)->CallStaticIntMethod(e, engine, m, self, a0, a1) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeConvertPageIndexToOffset(JNIEnv *e, jobject self, jlong a0, jint a1) {
    jmethodID m = M(e, 2, "Book_nativeConvertPageIndexToOffset", "(Ljava/lang/Object;JI)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1) : 0;
}
JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeDisposeBook(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 3, "Book_nativeDisposeBook", "(Ljava/lang/Object;J)V");
    if (m) (*e)->CallStaticVoidMethod(e, engine, m, self, a0);
}
JNIEXPORT jlongArray JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetAudioTrackSections(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 4, "Book_nativeGetAudioTrackSections", "(Ljava/lang/Object;J)[J");
    return m ? (jlongArray)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetDocument(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 5, "Book_nativeGetDocument", "(Ljava/lang/Object;J)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0) : 0;
}
JNIEXPORT jlongArray JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetEpisodeSections(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 6, "Book_nativeGetEpisodeSections", "(Ljava/lang/Object;J)[J");
    return m ? (jlongArray)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jlongArray JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetExamSections(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 7, "Book_nativeGetExamSections", "(Ljava/lang/Object;J)[J");
    return m ? (jlongArray)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetLayout(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 8, "Book_nativeGetLayout", "(Ljava/lang/Object;J)Lnet/jalsavo/papyrus/sbml/Book$Layout;");
    return m ? (jobject)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetPageAt(JNIEnv *e, jobject self, jlong a0, jint a1) {
    jmethodID m = M(e, 9, "Book_nativeGetPageAt", "(Ljava/lang/Object;JI)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1) : 0;
}
JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetPageBackgroundContext(JNIEnv *e, jobject self, jlong a0, jint a1) {
    jmethodID m = M(e, 10, "Book_nativeGetPageBackgroundContext", "(Ljava/lang/Object;JI)Lnet/jalsavo/papyrus/sbml/PageBackgroundContext;");
    return m ? (jobject)(*e)->CallStaticObjectMethod(e, engine, m, self, a0, a1) : NULL;
}
JNIEXPORT jint JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetPageCount(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 11, "Book_nativeGetPageCount", "(Ljava/lang/Object;J)I");
    return m ? (*e)->CallStaticIntMethod(e, engine, m, self, a0) : 0;
}
JNIEXPORT jobjectArray JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetPageDrawables(JNIEnv *e, jobject self, jlong a0, jint a1, jboolean a2, jstring a3, jint a4, jint a5, jobjectArray a6, jobjectArray a7) {
    jmethodID m = M(e, 12, "Book_nativeGetPageDrawables", "(Ljava/lang/Object;JIZLjava/lang/String;II[Lnet/jalsavo/papyrus/sbml/Selection;[Ljava/lang/String;)[Lnet/jalsavo/papyrus/sbml/drawable/Drawable;");
    return m ? (jobjectArray)(*e)->CallStaticObjectMethod(e, engine, m, self, a0, a1, a2, a3, a4, a5, a6, a7) : NULL;
}
JNIEXPORT jlongArray JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetReadingTrackSections(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 13, "Book_nativeGetReadingTrackSections", "(Ljava/lang/Object;J)[J");
    return m ? (jlongArray)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jlongArray JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetTocSections(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 14, "Book_nativeGetTocSections", "(Ljava/lang/Object;J)[J");
    return m ? (jlongArray)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeSearchText(JNIEnv *e, jobject self, jlong a0, jstring a1, jlong a2) {
    jmethodID m = M(e, 15, "Book_nativeSearchText", "(Ljava/lang/Object;JLjava/lang/String;J)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1, a2) : 0;
}
JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_sbml_BookCompileParams_nativeLoad(JNIEnv *e, jclass cls, jstring a0, jobject a1, jobject a2) {
    jmethodID m = M(e, 16, "BookCompileParams_nativeLoad", "(Ljava/lang/String;Ljava/util/ArrayList;Lnet/jalsavo/papyrus/sbml/ScreenSpec;)Lnet/jalsavo/papyrus/sbml/BookCompileParams;");
    return m ? (jobject)(*e)->CallStaticObjectMethod(e, engine, m, a0, a1, a2) : NULL;
}
JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_sbml_Box_nativeGetRect(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 17, "Box_nativeGetRect", "(Ljava/lang/Object;J)Lnet/jalsavo/papyrus/sbml/Rect;");
    return m ? (jobject)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Box_nativeGetSection(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 18, "Box_nativeGetSection", "(Ljava/lang/Object;J)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Compiler_nativeCompileBook(JNIEnv *e, jobject self, jfloat a0, jobject a1, jobject a2, jobject a3, jobject a4) {
    jmethodID m = M(e, 19, "Compiler_nativeCompileBook", "(Ljava/lang/Object;FLnet/jalsavo/papyrus/sbml/Compiler$Delegate;Lnet/jalsavo/papyrus/sbml/FontFactory;Lnet/jalsavo/papyrus/sbml/PropMap;Lnet/jalsavo/papyrus/sbml/BookCompileParams;)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1, a2, a3, a4) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Compiler_nativeCompilePage(JNIEnv *e, jobject self, jfloat a0, jobject a1, jobject a2, jobject a3, jobject a4) {
    jmethodID m = M(e, 20, "Compiler_nativeCompilePage", "(Ljava/lang/Object;FLnet/jalsavo/papyrus/sbml/Compiler$Delegate;Lnet/jalsavo/papyrus/sbml/FontFactory;Lnet/jalsavo/papyrus/sbml/PropMap;Lnet/jalsavo/papyrus/sbml/PageCompileParams;)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1, a2, a3, a4) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Compiler_nativeCompileSection(JNIEnv *e, jobject self, jfloat a0, jobject a1, jobject a2, jlong a3, jobject a4) {
    jmethodID m = M(e, 21, "Compiler_nativeCompileSection", "(Ljava/lang/Object;FLnet/jalsavo/papyrus/sbml/Compiler$Delegate;Lnet/jalsavo/papyrus/sbml/FontFactory;JLnet/jalsavo/papyrus/sbml/Page$Layout;)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1, a2, a3, a4) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeFindSectionById(JNIEnv *e, jobject self, jlong a0, jstring a1) {
    jmethodID m = M(e, 22, "Document_nativeFindSectionById", "(Ljava/lang/Object;JLjava/lang/String;)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeFindSectionForKey(JNIEnv *e, jobject self, jlong a0, jstring a1, jstring a2) {
    jmethodID m = M(e, 23, "Document_nativeFindSectionForKey", "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1, a2) : 0;
}
JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeGetAnchorMap(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 24, "Document_nativeGetAnchorMap", "(Ljava/lang/Object;J)Ljava/util/Map;");
    return m ? (jobject)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeGetIndexMap(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 25, "Document_nativeGetIndexMap", "(Ljava/lang/Object;J)Ljava/util/Map;");
    return m ? (jobject)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jobjectArray JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeGetOrderedStyleNames(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 26, "Document_nativeGetOrderedStyleNames", "(Ljava/lang/Object;J)[Ljava/lang/String;");
    return m ? (jobjectArray)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeGetStyleLocation(JNIEnv *e, jobject self, jlong a0, jstring a1) {
    jmethodID m = M(e, 27, "Document_nativeGetStyleLocation", "(Ljava/lang/Object;JLjava/lang/String;)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1) : 0;
}
JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeGetStyleMap(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 28, "Document_nativeGetStyleMap", "(Ljava/lang/Object;J)Ljava/util/Map;");
    return m ? (jobject)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeGetText(JNIEnv *e, jobject self, jlong a0, jlong a1, jlong a2) {
    jmethodID m = M(e, 29, "Document_nativeGetText", "(Ljava/lang/Object;JJJ)Ljava/lang/String;");
    return m ? (jstring)(*e)->CallStaticObjectMethod(e, engine, m, self, a0, a1, a2) : NULL;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeGetVolume(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 30, "Document_nativeGetVolume", "(Ljava/lang/Object;J)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0) : 0;
}
JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_ElementNode_nativeGetProperty(JNIEnv *e, jobject self, jlong a0, jstring a1) {
    jmethodID m = M(e, 31, "ElementNode_nativeGetProperty", "(Ljava/lang/Object;JLjava/lang/String;)Ljava/lang/String;");
    return m ? (jstring)(*e)->CallStaticObjectMethod(e, engine, m, self, a0, a1) : NULL;
}
JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_ElementNode_nativeGetTag(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 32, "ElementNode_nativeGetTag", "(Ljava/lang/Object;J)Ljava/lang/String;");
    return m ? (jstring)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_sbml_ImageRegistry_nativeAddFileName(JNIEnv *e, jobject self, jlong a0, jstring a1) {
    jmethodID m = M(e, 33, "ImageRegistry_nativeAddFileName", "(Ljava/lang/Object;JLjava/lang/String;)V");
    if (m) (*e)->CallStaticVoidMethod(e, engine, m, self, a0, a1);
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_ImageRegistry_nativeCreateImageRegistry(JNIEnv *e, jobject self, jobjectArray a0) {
    jmethodID m = M(e, 34, "ImageRegistry_nativeCreateImageRegistry", "(Ljava/lang/Object;[Ljava/lang/String;)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0) : 0;
}
JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_sbml_ImageRegistry_nativeDisposeImageRegistry(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 35, "ImageRegistry_nativeDisposeImageRegistry", "(Ljava/lang/Object;J)V");
    if (m) (*e)->CallStaticVoidMethod(e, engine, m, self, a0);
}
JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_sbml_ImageRegistry_nativeSelectImage(JNIEnv *e, jobject self, jlong a0, jstring a1, jcharArray a2) {
    jmethodID m = M(e, 36, "ImageRegistry_nativeSelectImage", "(Ljava/lang/Object;JLjava/lang/String;[C)Lnet/jalsavo/papyrus/sbml/ImageSpec;");
    return m ? (jobject)(*e)->CallStaticObjectMethod(e, engine, m, self, a0, a1, a2) : NULL;
}
JNIEXPORT jfloat JNICALL Java_net_jalsavo_papyrus_sbml_LengthResolver_resolveLength(JNIEnv *e, jobject self, jobject a0, jstring a1, jstring a2) {
    jmethodID m = M(e, 37, "LengthResolver_resolveLength", "(Ljava/lang/Object;Lnet/jalsavo/papyrus/sbml/Node;Ljava/lang/String;Ljava/lang/String;)F");
    return m ? (*e)->CallStaticFloatMethod(e, engine, m, self, a0, a1, a2) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Node_nativeDisposeNode(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 38, "Node_nativeDisposeNode", "(Ljava/lang/Object;J)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Node_nativeGetOffset(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 39, "Node_nativeGetOffset", "(Ljava/lang/Object;J)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Node_nativeGetParent(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 40, "Node_nativeGetParent", "(Ljava/lang/Object;J)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Node_nativeGetVolume(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 41, "Node_nativeGetVolume", "(Ljava/lang/Object;J)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0) : 0;
}
JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_ObjectBox_nativeGetDeepProperty(JNIEnv *e, jobject self, jlong a0, jstring a1) {
    jmethodID m = M(e, 42, "ObjectBox_nativeGetDeepProperty", "(Ljava/lang/Object;JLjava/lang/String;)Ljava/lang/String;");
    return m ? (jstring)(*e)->CallStaticObjectMethod(e, engine, m, self, a0, a1) : NULL;
}
JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_ObjectBox_nativeGetProperty(JNIEnv *e, jobject self, jlong a0, jstring a1) {
    jmethodID m = M(e, 43, "ObjectBox_nativeGetProperty", "(Ljava/lang/Object;JLjava/lang/String;)Ljava/lang/String;");
    return m ? (jstring)(*e)->CallStaticObjectMethod(e, engine, m, self, a0, a1) : NULL;
}
JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_sbml_ObjectHelper_makeFontSpec(JNIEnv *e, jclass cls, jobject a0, jobject a1) {
    jmethodID m = M(e, 44, "ObjectHelper_makeFontSpec", "(Lnet/jalsavo/papyrus/sbml/Node;Lnet/jalsavo/papyrus/sbml/PropMap;)Lnet/jalsavo/papyrus/sbml/FontSpec;");
    return m ? (jobject)(*e)->CallStaticObjectMethod(e, engine, m, a0, a1) : NULL;
}
JNIEXPORT jboolean JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeContainsLocation(JNIEnv *e, jobject self, jlong a0, jlong a1) {
    jmethodID m = M(e, 45, "Page_nativeContainsLocation", "(Ljava/lang/Object;JJ)Z");
    return m ? (*e)->CallStaticBooleanMethod(e, engine, m, self, a0, a1) : 0;
}
JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeDisposePage(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 46, "Page_nativeDisposePage", "(Ljava/lang/Object;J)V");
    if (m) (*e)->CallStaticVoidMethod(e, engine, m, self, a0);
}
JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetBackgroundContext(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 47, "Page_nativeGetBackgroundContext", "(Ljava/lang/Object;J)Lnet/jalsavo/papyrus/sbml/PageBackgroundContext;");
    return m ? (jobject)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetBoxAt(JNIEnv *e, jobject self, jlong a0, jint a1, jcharArray a2) {
    jmethodID m = M(e, 48, "Page_nativeGetBoxAt", "(Ljava/lang/Object;JI[C)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1, a2) : 0;
}
JNIEXPORT jint JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetBoxCount(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 49, "Page_nativeGetBoxCount", "(Ljava/lang/Object;J)I");
    return m ? (*e)->CallStaticIntMethod(e, engine, m, self, a0) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetDocument(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 50, "Page_nativeGetDocument", "(Ljava/lang/Object;J)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0) : 0;
}
JNIEXPORT jobjectArray JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetDrawables(JNIEnv *e, jobject self, jlong a0, jobject a1, jobjectArray a2, jobjectArray a3) {
    jmethodID m = M(e, 51, "Page_nativeGetDrawables", "(Ljava/lang/Object;JLnet/jalsavo/papyrus/sbml/Rect;[Lnet/jalsavo/papyrus/sbml/Selection;[Ljava/lang/String;)[Lnet/jalsavo/papyrus/sbml/drawable/Drawable;");
    return m ? (jobjectArray)(*e)->CallStaticObjectMethod(e, engine, m, self, a0, a1, a2, a3) : NULL;
}
JNIEXPORT jfloat JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetFitHeight(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 52, "Page_nativeGetFitHeight", "(Ljava/lang/Object;J)F");
    return m ? (*e)->CallStaticFloatMethod(e, engine, m, self, a0) : 0;
}
JNIEXPORT jfloat JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetFitWidth(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 53, "Page_nativeGetFitWidth", "(Ljava/lang/Object;J)F");
    return m ? (*e)->CallStaticFloatMethod(e, engine, m, self, a0) : 0;
}
JNIEXPORT jfloatArray JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetLayout(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 54, "Page_nativeGetLayout", "(Ljava/lang/Object;J)[F");
    return m ? (jfloatArray)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jobjectArray JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetObjects(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 55, "Page_nativeGetObjects", "(Ljava/lang/Object;J)[Lnet/jalsavo/papyrus/sbml/Object;");
    return m ? (jobjectArray)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetProperty(JNIEnv *e, jobject self, jlong a0, jstring a1, jint a2) {
    jmethodID m = M(e, 56, "Page_nativeGetProperty", "(Ljava/lang/Object;JLjava/lang/String;I)Ljava/lang/String;");
    return m ? (jstring)(*e)->CallStaticObjectMethod(e, engine, m, self, a0, a1, a2) : NULL;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetSectionForProperty(JNIEnv *e, jobject self, jlong a0, jstring a1, jint a2) {
    jmethodID m = M(e, 57, "Page_nativeGetSectionForProperty", "(Ljava/lang/Object;JLjava/lang/String;I)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1, a2) : 0;
}
JNIEXPORT jobjectArray JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetTextRects(JNIEnv *e, jobject self, jlong a0, jlong a1, jlong a2) {
    jmethodID m = M(e, 58, "Page_nativeGetTextRects", "(Ljava/lang/Object;JJJ)[Lnet/jalsavo/papyrus/sbml/TextRect;");
    return m ? (jobjectArray)(*e)->CallStaticObjectMethod(e, engine, m, self, a0, a1, a2) : NULL;
}
JNIEXPORT jobjectArray JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetWordRects(JNIEnv *e, jobject self, jlong a0, jlong a1) {
    jmethodID m = M(e, 59, "Page_nativeGetWordRects", "(Ljava/lang/Object;JJ)[Lnet/jalsavo/papyrus/sbml/TextRect;");
    return m ? (jobjectArray)(*e)->CallStaticObjectMethod(e, engine, m, self, a0, a1) : NULL;
}
JNIEXPORT jboolean JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeIntersectsWithRange(JNIEnv *e, jobject self, jlong a0, jlong a1, jlong a2) {
    jmethodID m = M(e, 60, "Page_nativeIntersectsWithRange", "(Ljava/lang/Object;JJJ)Z");
    return m ? (*e)->CallStaticBooleanMethod(e, engine, m, self, a0, a1, a2) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeQueryLocationForPoint(JNIEnv *e, jobject self, jlong a0, jfloat a1, jfloat a2, jfloat a3) {
    jmethodID m = M(e, 61, "Page_nativeQueryLocationForPoint", "(Ljava/lang/Object;JFFF)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1, a2, a3) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeQueryStyleForProperty(JNIEnv *e, jobject self, jlong a0, jstring a1, jfloat a2, jfloat a3, jfloat a4) {
    jmethodID m = M(e, 62, "Page_nativeQueryStyleForProperty", "(Ljava/lang/Object;JLjava/lang/String;FFF)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1, a2, a3, a4) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Parser_nativeParseFiles(JNIEnv *e, jobject self, jfloat a0, jobject a1, jobject a2, jobject a3, jobjectArray a4) {
    jmethodID m = M(e, 63, "Parser_nativeParseFiles", "(Ljava/lang/Object;FLnet/jalsavo/papyrus/sbml/Parser$Delegate;Lnet/jalsavo/papyrus/sbml/PropMap;Lnet/jalsavo/papyrus/sbml/PropMap;[Ljava/lang/String;)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1, a2, a3, a4) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Section_nativeGetChildNodeAt(JNIEnv *e, jobject self, jlong a0, jint a1, jcharArray a2) {
    jmethodID m = M(e, 64, "Section_nativeGetChildNodeAt", "(Ljava/lang/Object;JI[C)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1, a2) : 0;
}
JNIEXPORT jint JNICALL Java_net_jalsavo_papyrus_sbml_Section_nativeGetChildNodeCount(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 65, "Section_nativeGetChildNodeCount", "(Ljava/lang/Object;J)I");
    return m ? (*e)->CallStaticIntMethod(e, engine, m, self, a0) : 0;
}
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Section_nativeGetChildSectionAt(JNIEnv *e, jobject self, jlong a0, jint a1) {
    jmethodID m = M(e, 66, "Section_nativeGetChildSectionAt", "(Ljava/lang/Object;JI)J");
    return m ? (*e)->CallStaticLongMethod(e, engine, m, self, a0, a1) : 0;
}
JNIEXPORT jint JNICALL Java_net_jalsavo_papyrus_sbml_Section_nativeGetChildSectionCount(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 67, "Section_nativeGetChildSectionCount", "(Ljava/lang/Object;J)I");
    return m ? (*e)->CallStaticIntMethod(e, engine, m, self, a0) : 0;
}
JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_Section_nativeGetText(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 68, "Section_nativeGetText", "(Ljava/lang/Object;J)Ljava/lang/String;");
    return m ? (jstring)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jboolean JNICALL Java_net_jalsavo_papyrus_sbml_Section_nativeIsAncestorOf(JNIEnv *e, jobject self, jlong a0, jlong a1) {
    jmethodID m = M(e, 69, "Section_nativeIsAncestorOf", "(Ljava/lang/Object;JJ)Z");
    return m ? (*e)->CallStaticBooleanMethod(e, engine, m, self, a0, a1) : 0;
}
JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_Style_nativeGetName(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 70, "Style_nativeGetName", "(Ljava/lang/Object;J)Ljava/lang/String;");
    return m ? (jstring)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_sbml_Style_nativeGetProperties(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 71, "Style_nativeGetProperties", "(Ljava/lang/Object;J)Lnet/jalsavo/papyrus/sbml/PropMap;");
    return m ? (jobject)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_Style_nativeGetProperty(JNIEnv *e, jobject self, jlong a0, jstring a1) {
    jmethodID m = M(e, 72, "Style_nativeGetProperty", "(Ljava/lang/Object;JLjava/lang/String;)Ljava/lang/String;");
    return m ? (jstring)(*e)->CallStaticObjectMethod(e, engine, m, self, a0, a1) : NULL;
}
JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_sbml_Style_nativeRemoveProperty(JNIEnv *e, jobject self, jlong a0, jstring a1) {
    jmethodID m = M(e, 73, "Style_nativeRemoveProperty", "(Ljava/lang/Object;JLjava/lang/String;)V");
    if (m) (*e)->CallStaticVoidMethod(e, engine, m, self, a0, a1);
}
JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_sbml_Style_nativeSetProperty(JNIEnv *e, jobject self, jlong a0, jstring a1, jstring a2) {
    jmethodID m = M(e, 74, "Style_nativeSetProperty", "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;)V");
    if (m) (*e)->CallStaticVoidMethod(e, engine, m, self, a0, a1, a2);
}
JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_TextBox_nativeGetText(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 75, "TextBox_nativeGetText", "(Ljava/lang/Object;J)Ljava/lang/String;");
    return m ? (jstring)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_TextNode_nativeGetText(JNIEnv *e, jobject self, jlong a0) {
    jmethodID m = M(e, 76, "TextNode_nativeGetText", "(Ljava/lang/Object;J)Ljava/lang/String;");
    return m ? (jstring)(*e)->CallStaticObjectMethod(e, engine, m, self, a0) : NULL;
}
