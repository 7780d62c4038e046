/* Gives the C allocator's unused pages back to the system after the village's uploads. */
#include <jni.h>
#include <malloc.h>

JNIEXPORT jboolean JNICALL
Java_com_cocos_game_VillageMemory209_purgeUnusedNativePages(JNIEnv *env, jclass type) {
#ifdef M_PURGE
  return mallopt(M_PURGE, 0) == 1 ? JNI_TRUE : JNI_FALSE;
#else
  return malloc_trim(0) == 1 ? JNI_TRUE : JNI_FALSE;
#endif
}
