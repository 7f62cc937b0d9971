/*
 * Stand-in for the native "mcoutlook" library, which linked the Outlook reader to the Windows
 * mail-store API (MAPI). OutlookDatastoreReader only loads it; the work is done by the Java
 * stand-in st.ata.mc.exim.outlook.MapiImplWrapper, so this library holds no code of its own.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_2;
}
