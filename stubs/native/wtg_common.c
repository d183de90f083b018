/*
 * Stand-in for the engine library wtg-common (the real engine is not here).
 *
 * It takes every native call that EngineExport, NativeHandle, NetworkingCpp, Storage and ThreadCPU
 * declare and writes one line per call to the file ENGINE_LOG (named by the build):
 * the function's name, then each argument, separated by tabs. Strings are written raw (null as
 * "null"), booleans as true/false, integers in decimal, String[] as [a,b,...], byte[] as
 * aa:bb:..., addresses as their host address and handles as their pointer in hex.
 *
 * It keeps Storage for real: nested tables ("a.b" names the table b inside a) holding typed
 * values, with one persistent root kept for the process. Network interface infos are kept as
 * given. It runs no diagnostics and calls nothing back.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#ifndef ENGINE_LOG
#define ENGINE_LOG "engine.log"
#endif

/* ------------------------------------------------------------------ the log */

typedef struct {
    char *text;
    size_t length;
    size_t capacity;
} line_t;

static void line_add(line_t *line, const char *text, size_t length)
{
    if (line->length + length + 2 > line->capacity) {
        size_t capacity = (line->capacity + length + 2) * 2;
        line->text = realloc(line->text, capacity);
        line->capacity = capacity;
    }
    memcpy(line->text + line->length, text, length);
    line->length += length;
    line->text[line->length] = 0;
}

static void line_addf(line_t *line, const char *format, ...)
{
    char buffer[64];
    va_list args;
    va_start(args, format);
    int n = vsnprintf(buffer, sizeof buffer, format, args);
    va_end(args);
    line_add(line, buffer, (size_t) n);
}

static line_t line_begin(const char *function)
{
    line_t line = {NULL, 0, 0};
    line_add(&line, function, strlen(function));
    return line;
}

static void line_tab(line_t *line)
{
    line_add(line, "\t", 1);
}

static void arg_string(line_t *line, JNIEnv *env, jstring value)
{
    line_tab(line);
    if (value == NULL) {
        line_add(line, "null", 4);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    line_add(line, chars, strlen(chars));
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void arg_bool(line_t *line, jboolean value)
{
    line_tab(line);
    line_add(line, value ? "true" : "false", value ? 4 : 5);
}

static void arg_long(line_t *line, long long value)
{
    line_tab(line);
    line_addf(line, "%lld", value);
}

static jfieldID pointer_field(JNIEnv *env, jobject handle)
{
    jclass cls = (*env)->GetObjectClass(env, handle);
    return (*env)->GetFieldID(env, cls, "pointer", "J");
}

static void *handle_get(JNIEnv *env, jobject handle)
{
    if (handle == NULL) {
        return NULL;
    }
    return (void *) (intptr_t) (*env)->GetLongField(env, handle, pointer_field(env, handle));
}

static void handle_set(JNIEnv *env, jobject handle, void *pointer)
{
    (*env)->SetLongField(env, handle, pointer_field(env, handle), (jlong) (intptr_t) pointer);
}

static void arg_handle(line_t *line, JNIEnv *env, jobject handle)
{
    line_tab(line);
    if (handle == NULL) {
        line_add(line, "null", 4);
        return;
    }
    line_addf(line, "%llx", (unsigned long long) (intptr_t) handle_get(env, handle));
}

static void arg_strings(line_t *line, JNIEnv *env, jobjectArray values)
{
    line_tab(line);
    if (values == NULL) {
        line_add(line, "null", 4);
        return;
    }
    line_add(line, "[", 1);
    jsize count = (*env)->GetArrayLength(env, values);
    for (jsize i = 0; i < count; i++) {
        if (i > 0) {
            line_add(line, ",", 1);
        }
        jstring value = (jstring) (*env)->GetObjectArrayElement(env, values, i);
        if (value == NULL) {
            line_add(line, "null", 4);
        } else {
            const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
            line_add(line, chars, strlen(chars));
            (*env)->ReleaseStringUTFChars(env, value, chars);
            (*env)->DeleteLocalRef(env, value);
        }
    }
    line_add(line, "]", 1);
}

static void arg_bytes(line_t *line, JNIEnv *env, jbyteArray values)
{
    line_tab(line);
    if (values == NULL) {
        line_add(line, "null", 4);
        return;
    }
    jsize count = (*env)->GetArrayLength(env, values);
    jbyte *bytes = (*env)->GetByteArrayElements(env, values, NULL);
    for (jsize i = 0; i < count; i++) {
        line_addf(line, i > 0 ? ":%02x" : "%02x", (unsigned char) bytes[i]);
    }
    (*env)->ReleaseByteArrayElements(env, values, bytes, JNI_ABORT);
}

static void line_end(line_t *line)
{
    line_add(line, "\n", 1);
    int fd = open(ENGINE_LOG, O_WRONLY | O_CREAT | O_APPEND, 0644);
    if (fd >= 0) {
        /* One write per line, so lines of concurrent calls never mix. */
        ssize_t written = write(fd, line->text, line->length);
        (void) written;
        close(fd);
    }
    free(line->text);
}

/* Log a call whose arguments are all of one simple kind. */
#define LOG0(name) do { line_t l = line_begin(name); line_end(&l); } while (0)

/* -------------------------------------------------------------- the engine */

#define EXPORT(name) JNIEXPORT void JNICALL Java_wtg_common_EngineExport_##name

EXPORT(init_1engine)(JNIEnv *env, jclass cls) { LOG0("init_engine"); }
EXPORT(uninit_1engine)(JNIEnv *env, jclass cls) { LOG0("uninit_engine"); }

EXPORT(perform_1test)(JNIEnv *env, jclass cls, jstring id, jstring data, jboolean block)
{
    line_t l = line_begin("perform_test");
    arg_string(&l, env, id);
    arg_string(&l, env, data);
    arg_bool(&l, block);
    line_end(&l);
}

EXPORT(clear_1test_1history)(JNIEnv *env, jclass cls) { LOG0("clear_test_history"); }
EXPORT(re_1run_1tests)(JNIEnv *env, jclass cls) { LOG0("re_run_tests"); }

EXPORT(on_1result_1available)(JNIEnv *env, jclass cls, jint id)
{
    line_t l = line_begin("on_result_available");
    arg_long(&l, id);
    line_end(&l);
}

EXPORT(attempt_1interact_1login)(JNIEnv *env, jclass cls, jstring user, jstring password, jstring server,
                                 jstring domain, jshort type, jstring web_domain, jstring custom_field,
                                 jboolean save)
{
    line_t l = line_begin("attempt_interact_login");
    arg_string(&l, env, user);
    arg_string(&l, env, password);
    arg_string(&l, env, server);
    arg_string(&l, env, domain);
    arg_long(&l, type);
    arg_string(&l, env, web_domain);
    arg_string(&l, env, custom_field);
    arg_bool(&l, save);
    line_end(&l);
}

EXPORT(attempt_1interact_1token_1login)(JNIEnv *env, jclass cls) { LOG0("attempt_interact_token_login"); }

EXPORT(accept_1or_1reject_1virtual_1connection)(JNIEnv *env, jclass cls, jint id, jboolean result)
{
    line_t l = line_begin("accept_or_reject_virtual_connection");
    arg_long(&l, id);
    arg_bool(&l, result);
    line_end(&l);
}

EXPORT(report_1software_1use)(JNIEnv *env, jclass cls, jlong affiliation, jstring software)
{
    line_t l = line_begin("report_software_use");
    arg_long(&l, affiliation);
    arg_string(&l, env, software);
    line_end(&l);
}

EXPORT(WTG_1E_1engine_1event_1with_1str_1data)(JNIEnv *env, jclass cls, jshort event, jstring reason)
{
    line_t l = line_begin("WTG_E_engine_event_with_str_data");
    arg_long(&l, event);
    arg_string(&l, env, reason);
    line_end(&l);
}

EXPORT(on_1native_1event)(JNIEnv *env, jclass cls, jshort event)
{
    line_t l = line_begin("on_native_event");
    arg_long(&l, event);
    line_end(&l);
}

EXPORT(WTG_1E_1accept_1or_1reject_1remote_1access)(JNIEnv *env, jclass cls, jstring reason)
{
    line_t l = line_begin("WTG_E_accept_or_reject_remote_access");
    arg_string(&l, env, reason);
    line_end(&l);
}

EXPORT(WTG_1E_1wd_1on_1disconnect)(JNIEnv *env, jclass cls) { LOG0("WTG_E_wd_on_disconnect"); }

EXPORT(WTG_1E_1wd_1on_1connect)(JNIEnv *env, jclass cls, jstring host, jboolean encrypted)
{
    line_t l = line_begin("WTG_E_wd_on_connect");
    arg_string(&l, env, host);
    arg_bool(&l, encrypted);
    line_end(&l);
}

EXPORT(WTG_1E_1wd_1on_1listen)(JNIEnv *env, jclass cls, jstring ip, jstring port)
{
    line_t l = line_begin("WTG_E_wd_on_listen");
    arg_string(&l, env, ip);
    arg_string(&l, env, port);
    line_end(&l);
}

EXPORT(WTG_1E_1wd_1on_1discover)(JNIEnv *env, jclass cls, jobjectArray shares)
{
    line_t l = line_begin("WTG_E_wd_on_discover");
    arg_strings(&l, env, shares);
    line_end(&l);
}

EXPORT(WTG_1E_1xfer_1on_1detect_1content_1paths)(JNIEnv *env, jclass cls, jboolean stop)
{
    line_t l = line_begin("WTG_E_xfer_on_detect_content_paths");
    arg_bool(&l, stop);
    line_end(&l);
}

EXPORT(WTG_1E_1xfer_1on_1import_1data_1status)(JNIEnv *env, jclass cls, jlong handle, jboolean success,
                                               jshort r_handle, jshort once)
{
    line_t l = line_begin("WTG_E_xfer_on_import_data_status");
    arg_long(&l, handle);
    arg_bool(&l, success);
    arg_long(&l, r_handle);
    arg_long(&l, once);
    line_end(&l);
}

EXPORT(WTG_1E_1xfer_1on_1file_1created)(JNIEnv *env, jclass cls, jstring reference)
{
    line_t l = line_begin("WTG_E_xfer_on_file_created");
    arg_string(&l, env, reference);
    line_end(&l);
}

EXPORT(WTG_1E_1xfer_1on_1file_1deleted)(JNIEnv *env, jclass cls, jstring reference)
{
    line_t l = line_begin("WTG_E_xfer_on_file_deleted");
    arg_string(&l, env, reference);
    line_end(&l);
}

EXPORT(WTG_1E_1xfer_1on_1back)(JNIEnv *env, jclass cls) { LOG0("WTG_E_xfer_on_back"); }

EXPORT(WTG_1E_1xfer_1on_1export_1data)(JNIEnv *env, jclass cls, jlong handle, jstring marker,
                                       jshort p_handle, jint offset)
{
    line_t l = line_begin("WTG_E_xfer_on_export_data");
    arg_long(&l, handle);
    arg_string(&l, env, marker);
    arg_long(&l, p_handle);
    arg_long(&l, offset);
    line_end(&l);
}

EXPORT(WTG_1E_1xfer_1on_1export_1data_1status)(JNIEnv *env, jclass cls, jlong handle, jboolean success,
                                               jshort height, jshort once)
{
    line_t l = line_begin("WTG_E_xfer_on_export_data_status");
    arg_long(&l, handle);
    arg_bool(&l, success);
    arg_long(&l, height);
    arg_long(&l, once);
    line_end(&l);
}

EXPORT(WTG_1E_1call_1from_1UI)(JNIEnv *env, jclass cls, jstring handle, jstring function, jstring result)
{
    line_t l = line_begin("WTG_E_call_from_UI");
    arg_string(&l, env, handle);
    arg_string(&l, env, function);
    arg_string(&l, env, result);
    line_end(&l);
}

/* ------------------------------------------------------- native objects */

/* Every object a handle points at starts with its kind, so clear() knows what to release. */
enum kind { KIND_SESSION = 0x57540001, KIND_TABLE, KIND_NETWORK_INFO };

enum value_type { TYPE_STRING, TYPE_BOOL, TYPE_INTEGER };

typedef struct value {
    char *key;
    enum value_type type;
    char *string;
    jboolean boolean;
    jlong integer;
    struct value *next;
} value_t;

typedef struct table {
    enum kind kind;
    char *name;
    struct table *children;
    struct table *next;
    value_t *values;
} table_t;

typedef struct {
    enum kind kind;
} session_t;

typedef struct {
    enum kind kind;
    char address[64];
    jshort prefix;
    unsigned char bssid[6];
    int has_bssid;
    unsigned char mac[6];
    int has_mac;
} network_info_t;

static pthread_mutex_t storage_lock = PTHREAD_MUTEX_INITIALIZER;
/* The persistent root: made on first use, kept until the process ends. */
static table_t *persistent_root = NULL;

static jobject new_handle(JNIEnv *env, const char *class_name, void *pointer)
{
    jclass cls = (*env)->FindClass(env, class_name);
    if (cls == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jobject handle = (*env)->NewObject(env, cls, init);
    if (handle != NULL) {
        handle_set(env, handle, pointer);
    }
    return handle;
}

JNIEXPORT void JNICALL Java_wtg_common_NativeHandle_clear(JNIEnv *env, jobject self)
{
    line_t l = line_begin("clear");
    arg_handle(&l, env, self);
    line_end(&l);

    pthread_mutex_lock(&storage_lock);
    enum kind *object = (enum kind *) handle_get(env, self);
    handle_set(env, self, NULL);
    /* Tables belong to their parent and stay; only the handle lets go of them. */
    if (object != NULL && (*object == KIND_SESSION || *object == KIND_NETWORK_INFO)) {
        *object = 0;
        free(object);
    }
    pthread_mutex_unlock(&storage_lock);
}

/* ------------------------------------------------------------- networking */

static int parse_mac(const char *text, unsigned char out[6])
{
    unsigned int b[6];
    char tail;
    if (sscanf(text, "%2x:%2x:%2x:%2x:%2x:%2x%c", &b[0], &b[1], &b[2], &b[3], &b[4], &b[5], &tail) != 6 &&
        sscanf(text, "%2x-%2x-%2x-%2x-%2x-%2x%c", &b[0], &b[1], &b[2], &b[3], &b[4], &b[5], &tail) != 6) {
        return 0;
    }
    for (int i = 0; i < 6; i++) {
        out[i] = (unsigned char) b[i];
    }
    return 1;
}

JNIEXPORT jbyteArray JNICALL Java_wtg_common_NetworkingCpp_Networking_1CreateMACAddress(JNIEnv *env, jclass cls,
                                                                                      jstring mac_address)
{
    line_t l = line_begin("Networking_CreateMACAddress");
    arg_string(&l, env, mac_address);
    line_end(&l);

    if (mac_address == NULL) {
        return NULL;
    }
    unsigned char mac[6];
    const char *chars = (*env)->GetStringUTFChars(env, mac_address, NULL);
    int ok = parse_mac(chars, mac);
    (*env)->ReleaseStringUTFChars(env, mac_address, chars);
    if (!ok) {
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, 6);
    (*env)->SetByteArrayRegion(env, result, 0, 6, (const jbyte *) mac);
    return result;
}

JNIEXPORT jobject JNICALL Java_wtg_common_NetworkingCpp_Networking_1NetworkInfo_1Create(JNIEnv *env, jclass cls,
                                                                                      jobject ip_address,
                                                                                      jshort subnet_length)
{
    jstring address = NULL;
    if (ip_address != NULL) {
        jclass inet = (*env)->GetObjectClass(env, ip_address);
        jmethodID get = (*env)->GetMethodID(env, inet, "getHostAddress", "()Ljava/lang/String;");
        address = (jstring) (*env)->CallObjectMethod(env, ip_address, get);
    }

    line_t l = line_begin("Networking_NetworkInfo_Create");
    arg_string(&l, env, address);
    arg_long(&l, subnet_length);
    line_end(&l);

    network_info_t *info = calloc(1, sizeof *info);
    info->kind = KIND_NETWORK_INFO;
    info->prefix = subnet_length;
    if (address != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, address, NULL);
        snprintf(info->address, sizeof info->address, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, address, chars);
    }
    return new_handle(env, "wtg/common/NativeHandle$NetworkInterfaceInfo", info);
}

static void set_mac(JNIEnv *env, const char *function, jobject handle, jbyteArray mac_address, int bssid)
{
    line_t l = line_begin(function);
    arg_handle(&l, env, handle);
    arg_bytes(&l, env, mac_address);
    line_end(&l);

    network_info_t *info = (network_info_t *) handle_get(env, handle);
    if (info == NULL || info->kind != KIND_NETWORK_INFO || mac_address == NULL ||
        (*env)->GetArrayLength(env, mac_address) != 6) {
        return;
    }
    (*env)->GetByteArrayRegion(env, mac_address, 0, 6, (jbyte *) (bssid ? info->bssid : info->mac));
    if (bssid) {
        info->has_bssid = 1;
    } else {
        info->has_mac = 1;
    }
}

JNIEXPORT void JNICALL Java_wtg_common_NetworkingCpp_Networking_1NetworkInfo_1SetBSSID(JNIEnv *env, jclass cls,
                                                                                     jobject handle,
                                                                                     jbyteArray mac_address)
{
    set_mac(env, "Networking_NetworkInfo_SetBSSID", handle, mac_address, 1);
}

JNIEXPORT void JNICALL Java_wtg_common_NetworkingCpp_Networking_1NetworkInfo_1SetMACAddress(JNIEnv *env, jclass cls,
                                                                                          jobject handle,
                                                                                          jbyteArray mac_address)
{
    set_mac(env, "Networking_NetworkInfo_SetMACAddress", handle, mac_address, 0);
}

/* ---------------------------------------------------------------- storage */

static char *copy_string(JNIEnv *env, jstring value)
{
    if (value == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static table_t *new_table(const char *name)
{
    table_t *table = calloc(1, sizeof *table);
    table->kind = KIND_TABLE;
    table->name = strdup(name);
    return table;
}

static table_t *as_table(void *pointer)
{
    table_t *table = (table_t *) pointer;
    return (table != NULL && table->kind == KIND_TABLE) ? table : NULL;
}

/* Follows a dotted path below table; with create, missing tables on the way are made. */
static table_t *find_table(table_t *table, const char *path, int create)
{
    if (table == NULL || path == NULL) {
        return NULL;
    }
    char *names = strdup(path);
    char *saveptr = NULL;
    for (char *name = strtok_r(names, ".", &saveptr); name != NULL && table != NULL;
         name = strtok_r(NULL, ".", &saveptr)) {
        table_t *child = table->children;
        while (child != NULL && strcmp(child->name, name) != 0) {
            child = child->next;
        }
        if (child == NULL && create) {
            child = new_table(name);
            child->next = table->children;
            table->children = child;
        }
        table = child;
    }
    free(names);
    return table;
}

static value_t *find_value(table_t *table, const char *key, int create)
{
    if (table == NULL || key == NULL) {
        return NULL;
    }
    value_t *value = table->values;
    while (value != NULL && strcmp(value->key, key) != 0) {
        value = value->next;
    }
    if (value == NULL && create) {
        value = calloc(1, sizeof *value);
        value->key = strdup(key);
        value->next = table->values;
        table->values = value;
    }
    return value;
}

JNIEXPORT jobject JNICALL Java_wtg_common_Storage_Storage_1Create(JNIEnv *env, jclass cls)
{
    LOG0("Storage_Create");
    session_t *session = calloc(1, sizeof *session);
    session->kind = KIND_SESSION;
    return new_handle(env, "wtg/common/NativeHandle$GlobalStorage", session);
}

JNIEXPORT void JNICALL Java_wtg_common_Storage_Storage_1Clear(JNIEnv *env, jclass cls, jobject storage)
{
    line_t l = line_begin("Storage_Clear");
    arg_handle(&l, env, storage);
    line_end(&l);

    if (storage == NULL) {
        return;
    }
    pthread_mutex_lock(&storage_lock);
    session_t *session = (session_t *) handle_get(env, storage);
    handle_set(env, storage, NULL);
    if (session != NULL && session->kind == KIND_SESSION) {
        session->kind = 0;
        free(session);
    }
    pthread_mutex_unlock(&storage_lock);
}

JNIEXPORT jobject JNICALL Java_wtg_common_Storage_Storage_1Table_1GetPersistent(JNIEnv *env, jclass cls,
                                                                              jobject storage)
{
    line_t l = line_begin("Storage_Table_GetPersistent");
    arg_handle(&l, env, storage);
    line_end(&l);

    pthread_mutex_lock(&storage_lock);
    session_t *session = (session_t *) handle_get(env, storage);
    table_t *root = NULL;
    if (session != NULL && session->kind == KIND_SESSION) {
        if (persistent_root == NULL) {
            persistent_root = new_table("");
        }
        root = persistent_root;
    }
    pthread_mutex_unlock(&storage_lock);
    return new_handle(env, "wtg/common/NativeHandle$TableHandle", root);
}

static jobject table_lookup(JNIEnv *env, const char *function, jobject table, jstring name, int create)
{
    line_t l = line_begin(function);
    arg_handle(&l, env, table);
    arg_string(&l, env, name);
    line_end(&l);

    char *path = copy_string(env, name);
    pthread_mutex_lock(&storage_lock);
    table_t *found = find_table(as_table(handle_get(env, table)), path, create);
    pthread_mutex_unlock(&storage_lock);
    free(path);
    return new_handle(env, "wtg/common/NativeHandle$TableHandle", found);
}

JNIEXPORT jobject JNICALL Java_wtg_common_Storage_Storage_1Table_1Create(JNIEnv *env, jclass cls, jobject table,
                                                                       jstring name)
{
    return table_lookup(env, "Storage_Table_Create", table, name, 1);
}

JNIEXPORT jobject JNICALL Java_wtg_common_Storage_Storage_1Table_1Get(JNIEnv *env, jclass cls, jobject table,
                                                                    jstring name)
{
    return table_lookup(env, "Storage_Table_Get", table, name, 0);
}

JNIEXPORT jboolean JNICALL Java_wtg_common_Storage_Storage_1Table_1Has(JNIEnv *env, jclass cls, jobject table,
                                                                     jstring name)
{
    line_t l = line_begin("Storage_Table_Has");
    arg_handle(&l, env, table);
    arg_string(&l, env, name);
    line_end(&l);

    char *path = copy_string(env, name);
    pthread_mutex_lock(&storage_lock);
    table_t *found = find_table(as_table(handle_get(env, table)), path, 0);
    pthread_mutex_unlock(&storage_lock);
    free(path);
    return found != NULL ? JNI_TRUE : JNI_FALSE;
}

/* Returns the value slot of key in table, made if missing and emptied of its old content. */
static value_t *set_value(JNIEnv *env, jobject table, jstring key, enum value_type type)
{
    char *name = copy_string(env, key);
    value_t *value = find_value(as_table(handle_get(env, table)), name, 1);
    free(name);
    if (value != NULL) {
        free(value->string);
        value->string = NULL;
        value->type = type;
    }
    return value;
}

JNIEXPORT void JNICALL Java_wtg_common_Storage_Storage_1Set_1String(JNIEnv *env, jclass cls, jobject table,
                                                                  jstring key, jstring value)
{
    line_t l = line_begin("Storage_Set_String");
    arg_handle(&l, env, table);
    arg_string(&l, env, key);
    arg_string(&l, env, value);
    line_end(&l);

    char *copy = copy_string(env, value);
    pthread_mutex_lock(&storage_lock);
    value_t *slot = set_value(env, table, key, TYPE_STRING);
    if (slot != NULL) {
        slot->string = copy;
        copy = NULL;
    }
    pthread_mutex_unlock(&storage_lock);
    free(copy);
}

JNIEXPORT void JNICALL Java_wtg_common_Storage_Storage_1Set_1Bool(JNIEnv *env, jclass cls, jobject table,
                                                                jstring key, jboolean value)
{
    line_t l = line_begin("Storage_Set_Bool");
    arg_handle(&l, env, table);
    arg_string(&l, env, key);
    arg_bool(&l, value);
    line_end(&l);

    pthread_mutex_lock(&storage_lock);
    value_t *slot = set_value(env, table, key, TYPE_BOOL);
    if (slot != NULL) {
        slot->boolean = value ? JNI_TRUE : JNI_FALSE;
    }
    pthread_mutex_unlock(&storage_lock);
}

JNIEXPORT void JNICALL Java_wtg_common_Storage_Storage_1Set_1Integer(JNIEnv *env, jclass cls, jobject table,
                                                                   jstring key, jlong value)
{
    line_t l = line_begin("Storage_Set_Integer");
    arg_handle(&l, env, table);
    arg_string(&l, env, key);
    arg_long(&l, value);
    line_end(&l);

    pthread_mutex_lock(&storage_lock);
    value_t *slot = set_value(env, table, key, TYPE_INTEGER);
    if (slot != NULL) {
        slot->integer = value;
    }
    pthread_mutex_unlock(&storage_lock);
}

/* The bool stored under key, or NULL when key holds no bool. */
static value_t *get_bool(JNIEnv *env, const char *function, jobject table, jstring key)
{
    line_t l = line_begin(function);
    arg_handle(&l, env, table);
    arg_string(&l, env, key);
    line_end(&l);

    char *name = copy_string(env, key);
    value_t *value = find_value(as_table(handle_get(env, table)), name, 0);
    free(name);
    return (value != NULL && value->type == TYPE_BOOL) ? value : NULL;
}

JNIEXPORT jboolean JNICALL Java_wtg_common_Storage_Storage_1Get_1Bool(JNIEnv *env, jclass cls, jobject table,
                                                                    jstring key)
{
    pthread_mutex_lock(&storage_lock);
    value_t *value = get_bool(env, "Storage_Get_Bool", table, key);
    jboolean result = value != NULL ? value->boolean : JNI_FALSE;
    pthread_mutex_unlock(&storage_lock);
    return result;
}

JNIEXPORT jboolean JNICALL Java_wtg_common_Storage_Storage_1Has_1Bool(JNIEnv *env, jclass cls, jobject table,
                                                                    jstring key)
{
    pthread_mutex_lock(&storage_lock);
    value_t *value = get_bool(env, "Storage_Has_Bool", table, key);
    pthread_mutex_unlock(&storage_lock);
    return value != NULL ? JNI_TRUE : JNI_FALSE;
}

/* -------------------------------------------------------------- thread CPU */

JNIEXPORT void JNICALL Java_wtg_common_ThreadCPU_RegisterThread(JNIEnv *env, jclass cls, jstring name)
{
    line_t l = line_begin("RegisterThread");
    arg_string(&l, env, name);
    line_end(&l);
}

JNIEXPORT void JNICALL Java_wtg_common_ThreadCPU_UpdateCPUTime(JNIEnv *env, jclass cls)
{
    LOG0("UpdateCPUTime");
}
