/* Stand-in for libotnativeapp, the app's native core: the app's state is the file at the db path,
 * holding the commands dispatched to it, one a line. */
#include <errno.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct task {
    FILE *store;
    jobject state_changed_delegate;
    int refs;
};

static struct task *get_peer(JNIEnv *env, jobject obj) {
    jfieldID peer = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "peer", "J");
    return (struct task *) (intptr_t) (*env)->GetLongField(env, obj, peer);
}

static void set_peer(JNIEnv *env, jobject obj, struct task *task) {
    jfieldID peer = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "peer", "J");
    (*env)->SetLongField(env, obj, peer, (jlong) (intptr_t) task);
}

static void release(struct task *task) {
    if (--task->refs == 0)
        free(task);
}

static void init_error(JNIEnv *env, jobject delegate, const char *path) {
    char reason[1024];
    snprintf(reason, sizeof reason, "cannot open %s: %s", path, strerror(errno));
    jclass cls = (*env)->FindClass(env, "ro/fenrelor/OTNativeAppCreationException");
    jobject exc = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"),
                                    (*env)->NewStringUTF(env, reason));
    jmethodID error = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, delegate), "error",
                                          "(Lro/fenrelor/OTNativeAppCreationException;)V");
    (*env)->CallVoidMethod(env, delegate, error, exc);
}

JNIEXPORT void JNICALL Java_ro_fenrelor_OTNativeAppTask_initialize(JNIEnv *env, jobject self, jstring db_path,
                                                                  jobject delegate, jobject state_changed_delegate) {
    const char *path = (*env)->GetStringUTFChars(env, db_path, NULL);
    FILE *store = fopen(path, "a+");
    if (store == NULL) {
        init_error(env, delegate, path);
        (*env)->ReleaseStringUTFChars(env, db_path, path);
        return;
    }
    (*env)->ReleaseStringUTFChars(env, db_path, path);

    fseek(store, 0, SEEK_END);
    long size = ftell(store);
    char *state = calloc(size + 1, 1);
    rewind(store);
    fread(state, 1, size, store);

    struct task *task = calloc(1, sizeof *task);
    task->store = store;
    task->state_changed_delegate = (*env)->NewGlobalRef(env, state_changed_delegate);
    task->refs = 1;
    set_peer(env, self, task);

    jclass app_cls = (*env)->FindClass(env, "ro/fenrelor/OTNativeApp");
    jobject app = (*env)->NewObject(env, app_cls, (*env)->GetMethodID(env, app_cls, "<init>", "(J)V"),
                                    (jlong) (intptr_t) task);
    jmethodID success = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, delegate), "success",
                                            "(Lro/fenrelor/OTNativeApp;Ljava/lang/String;)V");
    jstring state_string = (*env)->NewStringUTF(env, state);
    free(state);
    (*env)->CallVoidMethod(env, delegate, success, app, state_string);
}

JNIEXPORT void JNICALL Java_ro_fenrelor_OTNativeAppTask_dispose(JNIEnv *env, jobject self) {
    struct task *task = get_peer(env, self);
    if (task == NULL)
        return;
    fclose(task->store);
    task->store = NULL;
    (*env)->DeleteGlobalRef(env, task->state_changed_delegate);
    task->state_changed_delegate = NULL;
    set_peer(env, self, NULL);
    release(task);
}

JNIEXPORT void JNICALL Java_ro_fenrelor_OTNativeApp_initialize(JNIEnv *env, jobject self, jlong task_handle) {
    struct task *task = (struct task *) (intptr_t) task_handle;
    task->refs++;
    set_peer(env, self, task);
}

JNIEXPORT void JNICALL Java_ro_fenrelor_OTNativeApp_dispose(JNIEnv *env, jobject self) {
    struct task *task = get_peer(env, self);
    if (task == NULL)
        return;
    set_peer(env, self, NULL);
    release(task);
}

JNIEXPORT void JNICALL Java_ro_fenrelor_OTNativeApp_dispatchCommand(JNIEnv *env, jobject self, jstring command) {
    struct task *task = get_peer(env, self);
    if (task == NULL || task->store == NULL)
        return;
    const char *line = (*env)->GetStringUTFChars(env, command, NULL);
    fprintf(task->store, "%s\n", line);
    fflush(task->store);
    (*env)->ReleaseStringUTFChars(env, command, line);

    jmethodID on_state_changed = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, task->state_changed_delegate),
                                                     "onStateChanged", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, task->state_changed_delegate, on_state_changed, command);
}
