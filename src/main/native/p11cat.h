/* p11cat.h - shared declarations of libp11cat, the program's JNI layer over PKCS#11
 * (p11cat.c: JNI natives, module and session; p11attr.c: attribute table, value
 * spellings and templates; p11files.c: key, certificate and PKCS#12 files with OpenSSL). */
#ifndef P11CAT_H
#define P11CAT_H

#include <stddef.h>
#include <p11-kit/pkcs11.h>

/* data types of the attribute table, in the order of Constants.DataType */
enum dtype { T_BBOOL, T_ULONG, T_MASK, T_CLASS, T_CERTTYPE, T_KEYTYPE, T_MECH, T_HWF,
	T_MECHPTR, T_ATTRPTR, T_BYTEPTR, T_BIGINT, T_BYTES, T_UTF8, T_DATE };

typedef struct { const char *name; CK_ATTRIBUTE_TYPE code; enum dtype type; } attrdef;

/* growable attribute template; every pValue is malloc'ed and owned by the template */
typedef struct { CK_ATTRIBUTE *a; CK_ULONG n, cap; } tmpl;

/* errors: the message of the Exception the current native throws (thread-local) */
extern __thread char g_err[1024];
int seterr(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
int ck(const char *fn, CK_RV rv);            /* 1 if CKR_OK, else sets "fn: CKR_NAME", 0 */
const char *ckr_name(CK_RV rv);

/* module state (p11cat.c) */
extern CK_FUNCTION_LIST_PTR F;
extern CK_SESSION_HANDLE g_sess;
extern int g_has_sess;
int need_sess(const char *fn);

/* attribute table and values (p11attr.c) */
extern const attrdef ATTRS[];
extern const size_t NATTRS;
const attrdef *attr_by_name(const char *name);
const attrdef *attr_by_code(CK_ATTRIBUTE_TYPE code);
const char *enum_name(enum dtype t, CK_ULONG v);
/* formats a value read from the token; malloc'ed string */
char *fmt_value(const attrdef *d, const unsigned char *v, CK_ULONG len);
char *hex_str(const unsigned char *v, CK_ULONG len);
/* parses a spelling into a malloc'ed value; 0 and g_err set when invalid */
int parse_value(const attrdef *d, const char *s, unsigned char **out, CK_ULONG *len);
/* reads one attribute; rv of C_GetAttributeValue, *v malloc'ed (NUL added) when CKR_OK */
CK_RV get_attr(CK_OBJECT_HANDLE h, CK_ATTRIBUTE_TYPE t, unsigned char **v, CK_ULONG *len);

void t_free(tmpl *t);
int t_set(tmpl *t, CK_ATTRIBUTE_TYPE type, const void *v, CK_ULONG len);
int t_bool(tmpl *t, CK_ATTRIBUTE_TYPE type, int b);
int t_ulong(tmpl *t, CK_ATTRIBUTE_TYPE type, CK_ULONG v);
CK_ATTRIBUTE *t_get(tmpl *t, CK_ATTRIBUTE_TYPE type);
/* applies "NAME=value,-,NAME=value" (null/empty: nothing); empty values keep the default */
int t_apply(tmpl *t, const char *spec, const char *what);
/* applies one "NAME=value" line of a key file (all values taken as given) */
int t_apply_line(tmpl *t, const char *name, const char *value, const char *what);
/* default templates */
void t_defaults_secret(tmpl *t, CK_KEY_TYPE kt);
void t_defaults_public(tmpl *t, CK_KEY_TYPE kt);
void t_defaults_private(tmpl *t, CK_KEY_TYPE kt);
void t_defaults_cert(tmpl *t);
extern const unsigned char OID_P256[];
extern const size_t OID_P256_LEN;

/* files (p11files.c); 0 and g_err set on failure */
int file_key(const char *file, CK_OBJECT_HANDLE *h);
int file_keypair(const char *file, CK_OBJECT_HANDLE h[2]);
int file_cert(const char *file, const char *certT, const char *pubT, CK_OBJECT_HANDLE h[2]);
int file_p12(const char *file, const char *pass, const char *certT, const char *pubT,
	const char *prvT, CK_OBJECT_HANDLE h[3]);
int file_export_cert(CK_OBJECT_HANDLE h, const char *file);
int ec_params_from_name(const char *name, unsigned char **der, CK_ULONG *len);
int keypair_id(CK_OBJECT_HANDLE pub, CK_OBJECT_HANDLE prv);

/* added for p11attr.c and p11files.c */
void t_del(tmpl *t, CK_ATTRIBUTE_TYPE type);   /* removes an attribute of the template if there */

#endif
