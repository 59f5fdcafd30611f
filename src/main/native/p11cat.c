/* p11cat.c - JNI natives of p11cat.P11: loading the PKCS#11 module, the one session,
 * logins, info strings, PINs, objects, key generation, files, configuration and backups. */
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "p11cat.h"

#define CFG_LOCAL 0x7FFF0001UL
#define CFG_GLOBAL 0x7FFF0002UL
#define CFG_SLOT 0x7FFF0003UL
#define CKU_GENERIC 0x80000001UL

__thread char g_err[1024];
CK_FUNCTION_LIST_PTR F;
CK_SESSION_HANDLE g_sess;
int g_has_sess;
static void *g_lib;
/* guards the module and the session: natives run on the Swing thread and on workers */
static pthread_mutex_t g_mx = PTHREAD_MUTEX_INITIALIZER;

#define BEGIN (g_err[0] = 0, pthread_mutex_lock(&g_mx))
#define END pthread_mutex_unlock(&g_mx)

/* ---- errors ---- */

int seterr(const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(g_err, sizeof g_err, fmt, ap);
	va_end(ap);
	return 0;
}

#define E(x) { x, #x }
static const struct { CK_RV rv; const char *name; } CKR[] = {
	E(CKR_OK), E(CKR_CANCEL), E(CKR_HOST_MEMORY), E(CKR_SLOT_ID_INVALID), E(CKR_GENERAL_ERROR),
	E(CKR_FUNCTION_FAILED), E(CKR_ARGUMENTS_BAD), E(CKR_NO_EVENT), E(CKR_NEED_TO_CREATE_THREADS),
	E(CKR_CANT_LOCK), E(CKR_ATTRIBUTE_READ_ONLY), E(CKR_ATTRIBUTE_SENSITIVE),
	E(CKR_ATTRIBUTE_TYPE_INVALID), E(CKR_ATTRIBUTE_VALUE_INVALID), E(CKR_ACTION_PROHIBITED),
	E(CKR_DATA_INVALID), E(CKR_DATA_LEN_RANGE), E(CKR_DEVICE_ERROR), E(CKR_DEVICE_MEMORY),
	E(CKR_DEVICE_REMOVED), E(CKR_ENCRYPTED_DATA_INVALID), E(CKR_ENCRYPTED_DATA_LEN_RANGE),
	E(CKR_FUNCTION_CANCELED), E(CKR_FUNCTION_NOT_PARALLEL), E(CKR_FUNCTION_NOT_SUPPORTED),
	E(CKR_KEY_HANDLE_INVALID), E(CKR_KEY_SIZE_RANGE), E(CKR_KEY_TYPE_INCONSISTENT),
	E(CKR_KEY_NOT_NEEDED), E(CKR_KEY_CHANGED), E(CKR_KEY_NEEDED), E(CKR_KEY_INDIGESTIBLE),
	E(CKR_KEY_FUNCTION_NOT_PERMITTED), E(CKR_KEY_NOT_WRAPPABLE), E(CKR_KEY_UNEXTRACTABLE),
	E(CKR_MECHANISM_INVALID), E(CKR_MECHANISM_PARAM_INVALID), E(CKR_OBJECT_HANDLE_INVALID),
	E(CKR_OPERATION_ACTIVE), E(CKR_OPERATION_NOT_INITIALIZED), E(CKR_PIN_INCORRECT),
	E(CKR_PIN_INVALID), E(CKR_PIN_LEN_RANGE), E(CKR_PIN_EXPIRED), E(CKR_PIN_LOCKED),
	E(CKR_SESSION_CLOSED), E(CKR_SESSION_COUNT), E(CKR_SESSION_HANDLE_INVALID),
	E(CKR_SESSION_PARALLEL_NOT_SUPPORTED), E(CKR_SESSION_READ_ONLY), E(CKR_SESSION_EXISTS),
	E(CKR_SESSION_READ_ONLY_EXISTS), E(CKR_SESSION_READ_WRITE_SO_EXISTS), E(CKR_SIGNATURE_INVALID),
	E(CKR_SIGNATURE_LEN_RANGE), E(CKR_TEMPLATE_INCOMPLETE), E(CKR_TEMPLATE_INCONSISTENT),
	E(CKR_TOKEN_NOT_PRESENT), E(CKR_TOKEN_NOT_RECOGNIZED), E(CKR_TOKEN_WRITE_PROTECTED),
	E(CKR_UNWRAPPING_KEY_SIZE_RANGE), E(CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT),
	E(CKR_USER_ALREADY_LOGGED_IN), E(CKR_USER_NOT_LOGGED_IN), E(CKR_USER_PIN_NOT_INITIALIZED),
	E(CKR_USER_TYPE_INVALID), E(CKR_USER_ANOTHER_ALREADY_LOGGED_IN), E(CKR_USER_TOO_MANY_TYPES),
	E(CKR_WRAPPED_KEY_INVALID), E(CKR_WRAPPED_KEY_LEN_RANGE), E(CKR_WRAPPING_KEY_HANDLE_INVALID),
	E(CKR_WRAPPING_KEY_SIZE_RANGE), E(CKR_WRAPPING_KEY_TYPE_INCONSISTENT),
	E(CKR_RANDOM_SEED_NOT_SUPPORTED), E(CKR_RANDOM_NO_RNG), E(CKR_DOMAIN_PARAMS_INVALID),
	E(CKR_CURVE_NOT_SUPPORTED), E(CKR_BUFFER_TOO_SMALL), E(CKR_SAVED_STATE_INVALID),
	E(CKR_INFORMATION_SENSITIVE), E(CKR_STATE_UNSAVEABLE), E(CKR_CRYPTOKI_NOT_INITIALIZED),
	E(CKR_CRYPTOKI_ALREADY_INITIALIZED), E(CKR_MUTEX_BAD), E(CKR_MUTEX_NOT_LOCKED),
	E(CKR_NEW_PIN_MODE), E(CKR_NEXT_OTP), E(CKR_EXCEEDED_MAX_ITERATIONS),
	E(CKR_FIPS_SELF_TEST_FAILED), E(CKR_LIBRARY_LOAD_FAILED), E(CKR_PIN_TOO_WEAK),
	E(CKR_PUBLIC_KEY_INVALID), E(CKR_FUNCTION_REJECTED), E(CKR_VENDOR_DEFINED)
};

const char *ckr_name(CK_RV rv)
{
	static __thread char buf[24];
	for (size_t i = 0; i < sizeof CKR / sizeof CKR[0]; i++)
		if (CKR[i].rv == rv)
			return CKR[i].name;
	snprintf(buf, sizeof buf, "CKR_0x%lx", rv);
	return buf;
}

int ck(const char *fn, CK_RV rv)
{
	return rv == CKR_OK ? 1 : seterr("%s: %s", fn, ckr_name(rv));
}

int need_sess(const char *fn)
{
	(void)fn;
	return F && g_has_sess ? 1 : seterr("no session open: CKR_SESSION_HANDLE_INVALID");
}

static int need_mod(const char *fn)
{
	return F ? 1 : seterr("%s: CKR_CRYPTOKI_NOT_INITIALIZED", fn);
}

/* an extra function of the HSM module; NULL and g_err set when the module lacks it */
static void *hsm(const char *name)
{
	void *f = g_lib ? dlsym(g_lib, name) : NULL;
	if (!f)
		seterr("%s: not provided by the PKCS#11 module", name);
	return f;
}

/* ---- JNI helpers ---- */

static void thr(JNIEnv *env)
{
	jclass c;
	if ((*env)->ExceptionCheck(env))
		return;
	if ((c = (*env)->FindClass(env, "java/lang/Exception")))
		(*env)->ThrowNew(env, c, g_err[0] ? g_err : "unknown error in libp11cat");
}

/* Java string -> malloc'ed UTF-8 (NULL for null) */
static char *js(JNIEnv *env, jstring s)
{
	jclass c;
	jmethodID m;
	jbyteArray b;
	jsize n;
	char *r;
	if (!s || !(c = (*env)->FindClass(env, "java/lang/String"))
		|| !(m = (*env)->GetMethodID(env, c, "getBytes", "(Ljava/lang/String;)[B")))
		return NULL;
	b = (*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "UTF-8"));
	if ((*env)->ExceptionCheck(env) || !b)
		return NULL;
	n = (*env)->GetArrayLength(env, b);
	if ((r = malloc(n + 1))) {
		(*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)r);
		r[n] = 0;
	}
	return r;
}

/* UTF-8 -> Java string; invalid bytes become U+FFFD instead of upsetting the JVM */
static jstring jstr(JNIEnv *env, const char *s)
{
	jsize n = s ? strlen(s) : 0;
	jclass c = (*env)->FindClass(env, "java/lang/String");
	jmethodID m = c ? (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V") : NULL;
	jbyteArray b = m ? (*env)->NewByteArray(env, n) : NULL;
	if (!b)
		return NULL;
	(*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *)(s ? s : ""));
	return (*env)->NewObject(env, c, m, b, (*env)->NewStringUTF(env, "UTF-8"));
}

static jlongArray jlongs(JNIEnv *env, const CK_ULONG *v, CK_ULONG n)
{
	jlongArray a = (*env)->NewLongArray(env, n);
	for (CK_ULONG i = 0; a && i < n; i++) {
		jlong x = v[i];
		(*env)->SetLongArrayRegion(env, a, i, 1, &x);
	}
	return a;
}

/* growable string */
typedef struct { char *s; size_t n, cap; } sbuf;

static void sb_add(sbuf *b, const char *s, size_t n)
{
	if (b->n + n + 1 > b->cap) {
		size_t cap = (b->n + n + 1) * 2;
		char *p = realloc(b->s, cap);
		if (!p)
			return;
		b->s = p;
		b->cap = cap;
	}
	memcpy(b->s + b->n, s, n);
	b->s[b->n += n] = 0;
}

/* appends "key=value" after a ','; the value is trimmed of blanks and has ',' and '=' replaced */
static void kv(sbuf *b, const char *k, const char *fmt, ...)
{
	char v[512], *s = v;
	size_t n, o;
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(v, sizeof v, fmt, ap);
	va_end(ap);
	for (n = strlen(s); n && s[n - 1] == ' '; n--)
		;
	for (; n && *s == ' '; s++, n--)
		;
	if (b->n)
		sb_add(b, ",", 1);
	sb_add(b, k, strlen(k));
	sb_add(b, "=", 1);
	for (o = b->n, sb_add(b, s, n); o < b->n; o++)
		if (b->s[o] == ',' || b->s[o] == '=')
			b->s[o] = ' ';
}

/* returns the built string (or throws) and frees it */
static jstring sb_ret(JNIEnv *env, sbuf *b, int ok)
{
	jstring r = NULL;
	if (ok)
		r = jstr(env, b->s ? b->s : "");
	else
		thr(env);
	free(b->s);
	return r;
}

#define V(v) (v).major, (v).minor
#define TXT(f) "%.*s", (int)sizeof(f), (const char *)(f)

/* ---- module and session ---- */

static void close_sess(void)
{
	if (F && g_has_sess)
		F->C_CloseSession(g_sess);
	g_has_sess = 0;
	g_sess = CK_INVALID_HANDLE;
}

static void fin(void)
{
	close_sess();
	if (F)
		F->C_Finalize(NULL);
	F = NULL;
	if (g_lib)
		dlclose(g_lib);
	g_lib = NULL;
}

JNIEXPORT jstring JNICALL Java_p11cat_P11_getLibVersions(JNIEnv *env, jclass c)
{
	CK_INFO i;
	sbuf b = {0};
	char s[256];
	int n = sizeof i.libraryDescription;
	BEGIN;
	if (F && F->C_GetInfo(&i) == CKR_OK) {
		while (n && (i.libraryDescription[n - 1] == ' ' || !i.libraryDescription[n - 1]))
			n--;
		snprintf(s, sizeof s, "libp11cat 1.0, PKCS#11 module %.*s %u.%u", n,
			(const char *)i.libraryDescription, V(i.libraryVersion));
	} else
		snprintf(s, sizeof s, "libp11cat 1.0, PKCS#11 module not loaded");
	END;
	sb_add(&b, s, strlen(s));
	return sb_ret(env, &b, 1);
}

JNIEXPORT void JNICALL Java_p11cat_P11_initialize(JNIEnv *env, jclass c)
{
	CK_RV (*gfl)(CK_FUNCTION_LIST_PTR_PTR);
	const char *path = getenv("P11CAT_PKCS11_LIB");
	CK_RV rv;
	int ok = 0;
	BEGIN;
	fin();
	if (!path || !*path)
		seterr("P11CAT_PKCS11_LIB is not set: no PKCS#11 module to load");
	else if (!(g_lib = dlopen(path, RTLD_NOW | RTLD_LOCAL)))
		seterr("cannot load PKCS#11 module %s: %s", path, dlerror());
	else if (!(gfl = dlsym(g_lib, "C_GetFunctionList")))
		seterr("C_GetFunctionList: not provided by the PKCS#11 module %s", path);
	else if (ck("C_GetFunctionList", gfl(&F)) && F) {
		rv = F->C_Initialize(NULL);
		ok = ck("C_Initialize", rv == CKR_CRYPTOKI_ALREADY_INITIALIZED ? CKR_OK : rv);
	}
	if (!ok) {
		F = NULL;
		if (g_lib)
			dlclose(g_lib);
		g_lib = NULL;
	}
	END;
	if (!ok)
		thr(env);
}

JNIEXPORT void JNICALL Java_p11cat_P11_finalizeP11(JNIEnv *env, jclass c)
{
	BEGIN;
	fin();
	END;
}

JNIEXPORT void JNICALL Java_p11cat_P11_openSession(JNIEnv *env, jclass c, jlong slot)
{
	int ok;
	BEGIN;
	if ((ok = need_mod("C_OpenSession"))) {
		close_sess();
		ok = g_has_sess = ck("C_OpenSession", F->C_OpenSession(slot,
			CKF_SERIAL_SESSION | CKF_RW_SESSION, NULL, NULL, &g_sess));
	}
	END;
	if (!ok)
		thr(env);
}

JNIEXPORT void JNICALL Java_p11cat_P11_closeSession(JNIEnv *env, jclass c)
{
	BEGIN;
	close_sess();
	END;
}

/* ---- slots, tokens and info ---- */

JNIEXPORT jlongArray JNICALL Java_p11cat_P11_getSlotList(JNIEnv *env, jclass c)
{
	CK_SLOT_ID *v = NULL;
	CK_ULONG n = 0;
	CK_RV rv = CKR_BUFFER_TOO_SMALL;
	int ok;
	jlongArray r = NULL;
	BEGIN;
	ok = need_mod("C_GetSlotList") && ck("C_GetSlotList", F->C_GetSlotList(CK_FALSE, NULL, &n));
	while (ok && rv == CKR_BUFFER_TOO_SMALL) {
		free(v);
		v = malloc((n + 1) * sizeof *v);
		rv = F->C_GetSlotList(CK_FALSE, v, &n);
		ok = rv == CKR_BUFFER_TOO_SMALL || ck("C_GetSlotList", rv);
	}
	END;
	if (ok)
		r = jlongs(env, v, n);
	else
		thr(env);
	free(v);
	return r;
}

static int token_info(CK_SLOT_ID slot, CK_TOKEN_INFO *ti)
{
	return need_mod("C_GetTokenInfo") && ck("C_GetTokenInfo", F->C_GetTokenInfo(slot, ti));
}

JNIEXPORT jbooleanArray JNICALL Java_p11cat_P11_getTokenAndPinInitStatus(JNIEnv *env, jclass c,
	jlong slot)
{
	CK_TOKEN_INFO ti;
	jboolean v[2];
	jbooleanArray r = NULL;
	int ok;
	BEGIN;
	ok = token_info(slot, &ti);
	END;
	if (!ok) {
		thr(env);
		return NULL;
	}
	v[0] = (ti.flags & CKF_TOKEN_INITIALIZED) != 0;
	v[1] = (ti.flags & CKF_USER_PIN_INITIALIZED) != 0;
	if ((r = (*env)->NewBooleanArray(env, 2)))
		(*env)->SetBooleanArrayRegion(env, r, 0, 2, v);
	return r;
}

JNIEXPORT jstring JNICALL Java_p11cat_P11_getInfo(JNIEnv *env, jclass c)
{
	CK_INFO i;
	sbuf b = {0};
	int ok;
	BEGIN;
	ok = need_mod("C_GetInfo") && ck("C_GetInfo", F->C_GetInfo(&i));
	END;
	if (ok) {
		kv(&b, "cryptokiVersion", "%u.%u", V(i.cryptokiVersion));
		kv(&b, "manufacturerID", TXT(i.manufacturerID));
		kv(&b, "flags", "0x%lx", i.flags);
		kv(&b, "libraryDescription", TXT(i.libraryDescription));
		kv(&b, "libraryVersion", "%u.%u", V(i.libraryVersion));
	}
	return sb_ret(env, &b, ok);
}

JNIEXPORT jstring JNICALL Java_p11cat_P11_getSlotInfo(JNIEnv *env, jclass c, jlong slot)
{
	CK_SLOT_INFO i;
	sbuf b = {0};
	int ok;
	BEGIN;
	ok = need_mod("C_GetSlotInfo") && ck("C_GetSlotInfo", F->C_GetSlotInfo(slot, &i));
	END;
	if (ok) {
		kv(&b, "slotDescription", TXT(i.slotDescription));
		kv(&b, "manufacturerID", TXT(i.manufacturerID));
		kv(&b, "flags", "0x%lx", i.flags);
		kv(&b, "hardwareVersion", "%u.%u", V(i.hardwareVersion));
		kv(&b, "firmwareVersion", "%u.%u", V(i.firmwareVersion));
	}
	return sb_ret(env, &b, ok);
}

JNIEXPORT jstring JNICALL Java_p11cat_P11_getTokenInfo(JNIEnv *env, jclass c, jlong slot)
{
	CK_TOKEN_INFO i;
	sbuf b = {0};
	int ok;
	BEGIN;
	ok = token_info(slot, &i);
	END;
	if (ok) {
		kv(&b, "label", TXT(i.label));
		kv(&b, "manufacturerID", TXT(i.manufacturerID));
		kv(&b, "model", TXT(i.model));
		kv(&b, "serialNumber", TXT(i.serialNumber));
		kv(&b, "flags", "0x%lx", i.flags);
		kv(&b, "maxSessionCount", "%lu", i.ulMaxSessionCount);
		kv(&b, "sessionCount", "%lu", i.ulSessionCount);
		kv(&b, "maxRwSessionCount", "%lu", i.ulMaxRwSessionCount);
		kv(&b, "rwSessionCount", "%lu", i.ulRwSessionCount);
		kv(&b, "maxPinLen", "%lu", i.ulMaxPinLen);
		kv(&b, "minPinLen", "%lu", i.ulMinPinLen);
		kv(&b, "totalPublicMemory", "%lu", i.ulTotalPublicMemory);
		kv(&b, "freePublicMemory", "%lu", i.ulFreePublicMemory);
		kv(&b, "totalPrivateMemory", "%lu", i.ulTotalPrivateMemory);
		kv(&b, "freePrivateMemory", "%lu", i.ulFreePrivateMemory);
		kv(&b, "hardwareVersion", "%u.%u", V(i.hardwareVersion));
		kv(&b, "firmwareVersion", "%u.%u", V(i.firmwareVersion));
		kv(&b, "utcTime", TXT(i.utcTime));
	}
	return sb_ret(env, &b, ok);
}

/* ---- logins and PINs ---- */

/* authentication state of the session (0 without a session) */
static int auth(CK_ULONG *st)
{
	CK_RV (*fn)(CK_SESSION_HANDLE, CK_ULONG *);
	*st = 0;
	if (!F || !g_has_sess)
		return 1;
	return (fn = hsm("HSM_GetAuthState")) && ck("HSM_GetAuthState", fn(g_sess, st));
}

JNIEXPORT jlong JNICALL Java_p11cat_P11_getAuthState(JNIEnv *env, jclass c)
{
	CK_ULONG st;
	int ok;
	BEGIN;
	ok = auth(&st);
	END;
	if (!ok)
		thr(env);
	return ok ? (jlong)st : 0;
}

static jlong login(JNIEnv *env, CK_USER_TYPE u, jstring pin)
{
	char *p = js(env, pin);
	CK_ULONG st = 0;
	int ok;
	BEGIN;
	ok = need_sess("C_Login") && ck("C_Login", F->C_Login(g_sess, u, (CK_UTF8CHAR_PTR)p,
		p ? strlen(p) : 0)) && auth(&st);
	END;
	free(p);
	if (!ok)
		thr(env);
	return ok ? (jlong)st : 0;
}

JNIEXPORT jlong JNICALL Java_p11cat_P11_loginSO(JNIEnv *env, jclass c, jstring pin)
{
	return login(env, CKU_SO, pin);
}

JNIEXPORT jlong JNICALL Java_p11cat_P11_loginUser(JNIEnv *env, jclass c, jstring pin)
{
	return login(env, CKU_USER, pin);
}

JNIEXPORT jlong JNICALL Java_p11cat_P11_loginGeneric(JNIEnv *env, jclass c, jstring pin)
{
	return login(env, CKU_GENERIC, pin);
}

JNIEXPORT void JNICALL Java_p11cat_P11_logout(JNIEnv *env, jclass c)
{
	BEGIN;
	if (F && g_has_sess)
		F->C_Logout(g_sess);
	END;
}

JNIEXPORT void JNICALL Java_p11cat_P11_initToken(JNIEnv *env, jclass c, jlong slot, jstring pin,
	jstring label)
{
	char *p = js(env, pin), *l = js(env, label);
	CK_UTF8CHAR lab[32];
	size_t n = l ? strlen(l) : 0;
	int ok;
	memset(lab, ' ', sizeof lab);
	memcpy(lab, l ? l : "", n < sizeof lab ? n : sizeof lab);
	BEGIN;
	ok = need_mod("C_InitToken") && ck("C_InitToken", F->C_InitToken(slot, (CK_UTF8CHAR_PTR)p,
		p ? strlen(p) : 0, lab));
	END;
	free(p);
	free(l);
	if (!ok)
		thr(env);
}

JNIEXPORT void JNICALL Java_p11cat_P11_initPin(JNIEnv *env, jclass c, jstring pin)
{
	char *p = js(env, pin);
	int ok;
	BEGIN;
	ok = need_sess("C_InitPIN") && ck("C_InitPIN", F->C_InitPIN(g_sess, (CK_UTF8CHAR_PTR)p,
		p ? strlen(p) : 0));
	END;
	free(p);
	if (!ok)
		thr(env);
}

JNIEXPORT void JNICALL Java_p11cat_P11_setPin(JNIEnv *env, jclass c, jstring oldpin, jstring newpin)
{
	char *o = js(env, oldpin), *n = js(env, newpin);
	int ok;
	BEGIN;
	ok = need_sess("C_SetPIN") && ck("C_SetPIN", F->C_SetPIN(g_sess, (CK_UTF8CHAR_PTR)o,
		o ? strlen(o) : 0, (CK_UTF8CHAR_PTR)n, n ? strlen(n) : 0));
	END;
	free(o);
	free(n);
	if (!ok)
		thr(env);
}

/* HSM function that takes only the session */
static void hsm_sess(JNIEnv *env, const char *name)
{
	CK_RV (*fn)(CK_SESSION_HANDLE);
	int ok;
	BEGIN;
	ok = need_sess(name) && (fn = hsm(name)) && ck(name, fn(g_sess));
	END;
	if (!ok)
		thr(env);
}

JNIEXPORT void JNICALL Java_p11cat_P11_deleteSO(JNIEnv *env, jclass c)
{
	hsm_sess(env, "HSM_DeleteSO");
}

JNIEXPORT void JNICALL Java_p11cat_P11_deleteUser(JNIEnv *env, jclass c)
{
	hsm_sess(env, "HSM_DeleteUser");
}

/* ---- objects ---- */

JNIEXPORT jlongArray JNICALL Java_p11cat_P11_getObjectHandles(JNIEnv *env, jclass c)
{
	CK_OBJECT_HANDLE buf[64], *all = NULL, *p;
	CK_ULONG n, cnt = 0;
	jlongArray r = NULL;
	int ok, init;
	BEGIN;
	ok = init = need_sess("C_FindObjectsInit")
		&& ck("C_FindObjectsInit", F->C_FindObjectsInit(g_sess, NULL, 0));
	while (ok && (ok = ck("C_FindObjects", F->C_FindObjects(g_sess, buf, 64, &n))) && n) {
		if (!(p = realloc(all, (cnt + n) * sizeof *all))) {
			ok = ck("C_FindObjects", CKR_HOST_MEMORY);
			break;
		}
		memcpy((all = p) + cnt, buf, n * sizeof *buf);
		cnt += n;
	}
	if (init) {
		CK_RV rv = F->C_FindObjectsFinal(g_sess);
		ok = ok && ck("C_FindObjectsFinal", rv);
	}
	END;
	if (ok)
		r = jlongs(env, all, cnt);
	else
		thr(env);
	free(all);
	return r;
}

/* reads one attribute and formats it; NULL with *rv the error when it cannot be read */
static char *attr_fmt(CK_OBJECT_HANDLE h, const attrdef *d, CK_RV *rv)
{
	unsigned char *v;
	CK_ULONG len;
	char *s;
	if ((*rv = get_attr(h, d->code, &v, &len)) != CKR_OK)
		return NULL;
	s = len ? fmt_value(d, v, len) : strdup("");
	free(v);
	if (!s)
		*rv = CKR_ATTRIBUTE_VALUE_INVALID;
	return s;
}

static char *attr_code(CK_OBJECT_HANDLE h, CK_ATTRIBUTE_TYPE t, CK_RV *rv)
{
	const attrdef *d = attr_by_code(t);
	if (d)
		return attr_fmt(h, d, rv);
	*rv = CKR_ATTRIBUTE_TYPE_INVALID;
	return NULL;
}

JNIEXPORT jstring JNICALL Java_p11cat_P11_getObjectBasicInfo(JNIEnv *env, jclass c, jlong h)
{
	unsigned char *v;
	CK_ULONG len, cls = ~0UL;
	CK_RV rv;
	char *s[4] = {0};
	sbuf b = {0};
	int ok, i;
	BEGIN;
	ok = need_sess("C_GetAttributeValue")
		&& ck("C_GetAttributeValue", get_attr(h, CKA_CLASS, &v, &len));
	if (ok) {
		if (len == sizeof cls)
			memcpy(&cls, v, len);
		free(v);
		s[0] = attr_code(h, CKA_CLASS, &rv);
		if (cls == CKO_SECRET_KEY || cls == CKO_PUBLIC_KEY || cls == CKO_PRIVATE_KEY)
			s[1] = attr_code(h, CKA_KEY_TYPE, &rv);
		else if (cls == CKO_CERTIFICATE)
			s[1] = attr_code(h, CKA_CERTIFICATE_TYPE, &rv);
		s[2] = attr_code(h, CKA_LABEL, &rv);
		s[3] = attr_code(h, CKA_ID, &rv);
	}
	END;
	for (i = 0; ok && i < 4; i++) {
		if (i)
			sb_add(&b, ",-,", 3);
		sb_add(&b, s[i] ? s[i] : "", s[i] ? strlen(s[i]) : 0);
	}
	for (i = 0; i < 4; i++)
		free(s[i]);
	return sb_ret(env, &b, ok);
}

/* errors that end an attribute listing instead of leaving one attribute out */
static int fatal(CK_RV rv)
{
	return rv == CKR_OBJECT_HANDLE_INVALID || rv == CKR_SESSION_HANDLE_INVALID
		|| rv == CKR_SESSION_CLOSED || rv == CKR_CRYPTOKI_NOT_INITIALIZED
		|| rv == CKR_DEVICE_ERROR || rv == CKR_DEVICE_REMOVED || rv == CKR_TOKEN_NOT_PRESENT
		|| rv == CKR_HOST_MEMORY || rv == CKR_GENERAL_ERROR;
}

JNIEXPORT jstring JNICALL Java_p11cat_P11_getAttributeValueList(JNIEnv *env, jclass c, jlong h)
{
	sbuf b = {0};
	CK_RV rv;
	char *s;
	int ok;
	BEGIN;
	ok = need_sess("C_GetAttributeValue");
	for (size_t i = 0; ok && i < NATTRS; i++) {
		const attrdef *d = &ATTRS[i];
		if (!(s = attr_fmt(h, d, &rv))) {
			if (fatal(rv))
				ok = ck("C_GetAttributeValue", rv);
			/* unreadable (sensitive) values: the name alone, for string-like types */
			if (rv != CKR_ATTRIBUTE_SENSITIVE || d->type < T_MECHPTR)
				continue;
		}
		if (b.n)
			sb_add(&b, ",-,", 3);
		sb_add(&b, d->name, strlen(d->name));
		if (s) {
			for (char *p = s; (p = strchr(p, '=')); )
				*p = ' ';
			sb_add(&b, "=", 1);
			sb_add(&b, s, strlen(s));
			free(s);
		}
	}
	END;
	return sb_ret(env, &b, ok);
}

static const attrdef *attr_named(JNIEnv *env, jstring name, const char *fn)
{
	char *n = js(env, name);
	const attrdef *d = n ? attr_by_name(n) : NULL;
	if (!d)
		seterr("%s: unknown attribute %s: CKR_ATTRIBUTE_TYPE_INVALID", fn, n ? n : "(null)");
	free(n);
	return d;
}

JNIEXPORT jstring JNICALL Java_p11cat_P11_getAttributeValue(JNIEnv *env, jclass c, jlong h,
	jstring name)
{
	const attrdef *d;
	sbuf b = {0};
	CK_RV rv;
	char *s = NULL;
	int ok;
	BEGIN;
	/* the local configuration is the module's own: read without a session when none is open */
	ok = (d = attr_named(env, name, "C_GetAttributeValue"))
		&& (h == CFG_LOCAL ? need_mod("C_GetAttributeValue") : need_sess("C_GetAttributeValue"));
	/* a sensitive value reads as empty, as in getAttributeValueList */
	if (ok && !(s = attr_fmt(h, d, &rv)) && rv != CKR_ATTRIBUTE_SENSITIVE)
		ok = ck("C_GetAttributeValue", rv);
	END;
	if (s)
		sb_add(&b, s, strlen(s));
	free(s);
	return sb_ret(env, &b, ok);
}

JNIEXPORT void JNICALL Java_p11cat_P11_setAttributeValue(JNIEnv *env, jclass c, jlong h,
	jstring name, jstring value)
{
	const attrdef *d;
	char *s = js(env, value);
	CK_ATTRIBUTE a = {0, NULL, 0};
	int ok;
	BEGIN;
	ok = (d = attr_named(env, name, "C_SetAttributeValue")) && need_sess("C_SetAttributeValue")
		&& parse_value(d, s ? s : "", (unsigned char **)&a.pValue, &a.ulValueLen);
	if (ok) {
		a.type = d->code;
		ok = ck("C_SetAttributeValue", F->C_SetAttributeValue(g_sess, h, &a, 1));
	}
	END;
	free(a.pValue);
	free(s);
	if (!ok)
		thr(env);
}

JNIEXPORT void JNICALL Java_p11cat_P11_destroyObject(JNIEnv *env, jclass c, jlong h)
{
	int ok;
	BEGIN;
	ok = need_sess("C_DestroyObject") && ck("C_DestroyObject", F->C_DestroyObject(g_sess, h));
	END;
	if (!ok)
		thr(env);
}

/* ---- key generation ---- */

JNIEXPORT jlong JNICALL Java_p11cat_P11_generateKey(JNIEnv *env, jclass c, jlong mech, jstring spec)
{
	char *s = js(env, spec);
	CK_MECHANISM m = {mech, NULL, 0};
	CK_OBJECT_HANDLE h = 0;
	CK_KEY_TYPE kt;
	tmpl t = {0};
	int ok;
	switch (m.mechanism) {
	case CKM_AES_KEY_GEN: kt = CKK_AES; break;
	case CKM_DES_KEY_GEN: kt = CKK_DES; break;
	case CKM_DES2_KEY_GEN: kt = CKK_DES2; break;
	case CKM_DES3_KEY_GEN: kt = CKK_DES3; break;
	default: kt = CKK_GENERIC_SECRET;
	}
	BEGIN;
	if ((ok = need_sess("C_GenerateKey"))) {
		t_defaults_secret(&t, kt);
		ok = t_apply(&t, s, "key")
			&& ck("C_GenerateKey", F->C_GenerateKey(g_sess, &m, t.a, t.n, &h));
	}
	END;
	t_free(&t);
	free(s);
	if (!ok)
		thr(env);
	return ok ? (jlong)h : 0;
}

JNIEXPORT jlongArray JNICALL Java_p11cat_P11_generateKeyPair(JNIEnv *env, jclass c, jlong mech,
	jstring pubSpec, jstring prvSpec)
{
	char *ps = js(env, pubSpec), *vs = js(env, prvSpec);
	CK_MECHANISM m = {mech, NULL, 0};
	CK_OBJECT_HANDLE h[2] = {0, 0};
	CK_KEY_TYPE kt = m.mechanism == CKM_EC_KEY_PAIR_GEN ? CKK_EC : CKK_RSA;
	CK_ATTRIBUTE *id;
	tmpl pub = {0}, prv = {0};
	int ok;
	BEGIN;
	if ((ok = need_sess("C_GenerateKeyPair"))) {
		t_defaults_public(&pub, kt);
		t_defaults_private(&prv, kt);
		ok = t_apply(&pub, ps, "public key") && t_apply(&prv, vs, "private key")
			&& ck("C_GenerateKeyPair", F->C_GenerateKeyPair(g_sess, &m, pub.a, pub.n,
				prv.a, prv.n, &h[0], &h[1]));
		/* no CKA_ID given: let both keys share one derived from the public key */
		if (ok && (!(id = t_get(&pub, CKA_ID)) || !id->ulValueLen)
			&& (!(id = t_get(&prv, CKA_ID)) || !id->ulValueLen))
			keypair_id(h[0], h[1]);
	}
	END;
	t_free(&pub);
	t_free(&prv);
	free(ps);
	free(vs);
	if (!ok) {
		thr(env);
		return NULL;
	}
	return jlongs(env, h, 2);
}

/* ---- files ---- */

/* session and file name checks of the file natives */
static int file_ok(const char *f, const char *what)
{
	return need_sess(what) && (f && *f ? 1 : seterr("%s: no file name given", what));
}

JNIEXPORT jlong JNICALL Java_p11cat_P11_generateKeyFromFile(JNIEnv *env, jclass c, jstring name)
{
	char *f = js(env, name);
	CK_OBJECT_HANDLE h = 0;
	int ok;
	BEGIN;
	ok = file_ok(f, "key file") && file_key(f, &h);
	END;
	free(f);
	if (!ok)
		thr(env);
	return ok ? (jlong)h : 0;
}

JNIEXPORT jlongArray JNICALL Java_p11cat_P11_generateKeyPairFromFile(JNIEnv *env, jclass c,
	jstring name)
{
	char *f = js(env, name);
	CK_OBJECT_HANDLE h[2] = {0, 0};
	int ok;
	BEGIN;
	ok = file_ok(f, "key pair file") && file_keypair(f, h);
	END;
	free(f);
	if (!ok) {
		thr(env);
		return NULL;
	}
	return jlongs(env, h, 2);
}

JNIEXPORT jlongArray JNICALL Java_p11cat_P11_importP12(JNIEnv *env, jclass c, jstring name,
	jstring pass, jstring certSpec, jstring pubSpec, jstring prvSpec)
{
	char *f = js(env, name), *p = js(env, pass), *cs = js(env, certSpec);
	char *ps = js(env, pubSpec), *vs = js(env, prvSpec);
	CK_OBJECT_HANDLE h[3] = {0, 0, 0};
	int ok;
	BEGIN;
	ok = file_ok(f, "PKCS#12 file") && file_p12(f, p, cs, ps, vs, h);
	END;
	free(f);
	free(p);
	free(cs);
	free(ps);
	free(vs);
	if (!ok) {
		thr(env);
		return NULL;
	}
	return jlongs(env, h, 3);
}

JNIEXPORT jlongArray JNICALL Java_p11cat_P11_importCert(JNIEnv *env, jclass c, jstring name,
	jstring certSpec, jstring pubSpec)
{
	char *f = js(env, name), *cs = js(env, certSpec), *ps = js(env, pubSpec);
	CK_OBJECT_HANDLE h[2] = {0, 0};
	int ok;
	BEGIN;
	ok = file_ok(f, "certificate file") && file_cert(f, cs, ps, h);
	END;
	free(f);
	free(cs);
	free(ps);
	if (!ok) {
		thr(env);
		return NULL;
	}
	return jlongs(env, h, 2);
}

JNIEXPORT void JNICALL Java_p11cat_P11_exportCert(JNIEnv *env, jclass c, jlong h, jstring path)
{
	char *f = js(env, path);
	int ok;
	BEGIN;
	ok = file_ok(f, "certificate file") && file_export_cert(h, f);
	END;
	free(f);
	if (!ok)
		thr(env);
}

/* ---- backup and restore ---- */

JNIEXPORT jstring JNICALL Java_p11cat_P11_getBackupInfo(JNIEnv *env, jclass c, jstring name)
{
	CK_RV (*fn)(const char *, char *, CK_ULONG *) = NULL;
	char *f = js(env, name), *buf = NULL, *p;
	const char *e = NULL;
	CK_ULONG len = 1024;
	CK_RV rv = CKR_BUFFER_TOO_SMALL;
	sbuf b = {0};
	BEGIN;
	if (!f || !*f)
		e = "no file given";
	else if (!g_lib)
		e = "no PKCS#11 module loaded";
	else if (!(fn = dlsym(g_lib, "HSM_GetBackupInfo")))
		e = "HSM_GetBackupInfo not provided by the PKCS#11 module";
	for (int i = 0; fn && rv == CKR_BUFFER_TOO_SMALL && i < 4 && (p = realloc(buf, len + 1)); i++)
		rv = fn(f, buf = p, &len);
	if (e)
		seterr("error=%s", e);
	else if (rv == CKR_OK)
		sb_add(&b, buf, strnlen(buf, len));
	else if (rv == CKR_DATA_INVALID)
		seterr("error=not a backup file (%s)", ckr_name(rv));
	else if (rv == CKR_ARGUMENTS_BAD)
		seterr("error=cannot read the file (%s)", ckr_name(rv));
	else
		seterr("error=HSM_GetBackupInfo failed (%s)", ckr_name(rv));
	END;
	if (!b.n)
		sb_add(&b, g_err, strlen(g_err));
	free(buf);
	free(f);
	return sb_ret(env, &b, 1);
}

JNIEXPORT jint JNICALL Java_p11cat_P11_backupKeys(JNIEnv *env, jclass c, jstring name, jint ktp,
	jstring pass)
{
	CK_RV (*fn)(CK_SESSION_HANDLE, const char *, CK_BBOOL, const char *, CK_ULONG *);
	char *f = js(env, name), *p = js(env, pass);
	CK_ULONG n = 0;
	int ok;
	BEGIN;
	ok = file_ok(f, "HSM_BackupKeys") && (fn = hsm("HSM_BackupKeys"))
		&& ck("HSM_BackupKeys", fn(g_sess, f, ktp != 0, p, &n));
	END;
	free(f);
	free(p);
	if (!ok)
		thr(env);
	return ok ? (jint)n : 0;
}

JNIEXPORT jintArray JNICALL Java_p11cat_P11_restoreKeys(JNIEnv *env, jclass c, jstring name,
	jint ktp)
{
	CK_RV (*fn)(CK_SESSION_HANDLE, const char *, CK_BBOOL, CK_ULONG *, CK_ULONG *);
	char *f = js(env, name);
	CK_ULONG ext = 0, in = 0;
	jint v[2];
	jintArray r = NULL;
	int ok;
	BEGIN;
	ok = file_ok(f, "HSM_RestoreKeys") && (fn = hsm("HSM_RestoreKeys"))
		&& ck("HSM_RestoreKeys", fn(g_sess, f, ktp != 0, &ext, &in));
	END;
	free(f);
	if (!ok) {
		thr(env);
		return NULL;
	}
	v[0] = ext;
	v[1] = in;
	if ((r = (*env)->NewIntArray(env, 2)))
		(*env)->SetIntArrayRegion(env, r, 0, 2, v);
	return r;
}

static void config_file(JNIEnv *env, jstring name, const char *fname)
{
	CK_RV (*fn)(CK_SESSION_HANDLE, const char *);
	char *f = js(env, name);
	int ok;
	BEGIN;
	ok = file_ok(f, fname) && (fn = hsm(fname))
		&& ck(fname, fn(g_sess, f));
	END;
	free(f);
	if (!ok)
		thr(env);
}

JNIEXPORT void JNICALL Java_p11cat_P11_backupConfig(JNIEnv *env, jclass c, jstring name)
{
	config_file(env, name, "HSM_BackupConfig");
}

JNIEXPORT void JNICALL Java_p11cat_P11_restoreConfig(JNIEnv *env, jclass c, jstring name)
{
	config_file(env, name, "HSM_RestoreConfig");
}

/* ---- configuration handles ---- */

JNIEXPORT jlong JNICALL Java_p11cat_P11_getLocalConfigHandle(JNIEnv *env, jclass c)
{
	return CFG_LOCAL;
}

JNIEXPORT jlong JNICALL Java_p11cat_P11_getGlobalConfigHandle(JNIEnv *env, jclass c)
{
	return CFG_GLOBAL;
}

JNIEXPORT jlong JNICALL Java_p11cat_P11_getSlotConfigHandle(JNIEnv *env, jclass c)
{
	return CFG_SLOT;
}
