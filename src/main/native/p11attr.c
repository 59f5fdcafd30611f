/* p11attr.c - attribute table of libp11cat (the names, codes and data types of
 * Constants.Attr), value spellings (format and parse), templates and their defaults. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <errno.h>
#include "p11cat.h"

#define A(n, t) {#n, n, t}
#define AV(n, c, t) {#n, c, t}

/* same order, codes and data types as Constants.Attr */
const attrdef ATTRS[] = {
	A(CKA_CLASS, T_CLASS),
	A(CKA_TOKEN, T_BBOOL),
	A(CKA_PRIVATE, T_BBOOL),
	A(CKA_LABEL, T_UTF8),
	A(CKA_APPLICATION, T_UTF8),
	A(CKA_VALUE, T_BYTES),
	A(CKA_OBJECT_ID, T_BYTES),
	A(CKA_CERTIFICATE_TYPE, T_CERTTYPE),
	A(CKA_ISSUER, T_BYTES),
	A(CKA_SERIAL_NUMBER, T_BYTES),
	A(CKA_TRUSTED, T_BBOOL),
	A(CKA_CERTIFICATE_CATEGORY, T_ULONG),
	A(CKA_URL, T_UTF8),
	A(CKA_CHECK_VALUE, T_BYTES),
	A(CKA_KEY_TYPE, T_KEYTYPE),
	A(CKA_SUBJECT, T_BYTES),
	A(CKA_ID, T_BYTES),
	A(CKA_SENSITIVE, T_BBOOL),
	A(CKA_ENCRYPT, T_BBOOL),
	A(CKA_DECRYPT, T_BBOOL),
	A(CKA_WRAP, T_BBOOL),
	A(CKA_UNWRAP, T_BBOOL),
	A(CKA_SIGN, T_BBOOL),
	A(CKA_SIGN_RECOVER, T_BBOOL),
	A(CKA_VERIFY, T_BBOOL),
	A(CKA_VERIFY_RECOVER, T_BBOOL),
	A(CKA_DERIVE, T_BBOOL),
	A(CKA_START_DATE, T_DATE),
	A(CKA_END_DATE, T_DATE),
	A(CKA_MODULUS, T_BIGINT),
	A(CKA_MODULUS_BITS, T_ULONG),
	A(CKA_PUBLIC_EXPONENT, T_BIGINT),
	A(CKA_PRIVATE_EXPONENT, T_BIGINT),
	A(CKA_PRIME_1, T_BIGINT),
	A(CKA_PRIME_2, T_BIGINT),
	A(CKA_EXPONENT_1, T_BIGINT),
	A(CKA_EXPONENT_2, T_BIGINT),
	A(CKA_COEFFICIENT, T_BIGINT),
	A(CKA_VALUE_BITS, T_ULONG),
	A(CKA_VALUE_LEN, T_ULONG),
	A(CKA_EXTRACTABLE, T_BBOOL),
	A(CKA_LOCAL, T_BBOOL),
	A(CKA_NEVER_EXTRACTABLE, T_BBOOL),
	A(CKA_ALWAYS_SENSITIVE, T_BBOOL),
	A(CKA_KEY_GEN_MECHANISM, T_MECH),
	A(CKA_MODIFIABLE, T_BBOOL),
	AV(CKA_EC_PARAMS, 0x180UL, T_BYTES),
	AV(CKA_EC_POINT, 0x181UL, T_BYTES),
	A(CKA_ALWAYS_AUTHENTICATE, T_BBOOL),
	A(CKA_WRAP_WITH_TRUSTED, T_BBOOL),
	AV(CKA_WRAP_TEMPLATE, 0x40000211UL, T_ATTRPTR),
	AV(CKA_UNWRAP_TEMPLATE, 0x40000212UL, T_ATTRPTR),
	A(CKA_HW_FEATURE_TYPE, T_HWF),
	A(CKA_RESET_ON_INIT, T_BBOOL),
	A(CKA_HAS_RESET, T_BBOOL),
	AV(CKA_ALLOWED_MECHANISMS, 0x40000600UL, T_MECHPTR),
	/* configuration attributes of the HSM (vendor-defined range) */
	AV(CKA_UTIMACO_CFG_PATH, 0x80000100UL, T_UTF8),
	AV(CKA_CFG_ALLOW_SLOTS, 0x80000101UL, T_BBOOL),
	AV(CKA_CFG_CHECK_VALIDITY_PERIOD, 0x80000102UL, T_BBOOL),
	AV(CKA_CFG_AUTH_PLAIN_MASK, 0x80000103UL, T_MASK),
	AV(CKA_CFG_WRAP_POLICY, 0x80000104UL, T_MASK),
	AV(CKA_CFG_AUTH_KEYM_MASK, 0x80000105UL, T_MASK),
	AV(CKA_CFG_SECURE_DERIVATION, 0x80000106UL, T_BBOOL),
	AV(CKA_CFG_SECURE_IMPORT, 0x80000107UL, T_BBOOL),
	AV(CKA_CFG_SECURE_RSA_COMPONENTS, 0x80000108UL, T_BBOOL),
	AV(CKA_CFG_P11R2_BACKWARDS_COMPATIBLE, 0x80000109UL, T_BBOOL),
	AV(CKA_CFG_ENFORCE_BLINDING, 0x8000010AUL, T_BBOOL),
	AV(CKA_CFG_SECURE_SLOT_BACKUP, 0x8000010BUL, T_BBOOL),
	AV(CKA_CFG_SLOT_BACKUP_PASS_HASH, 0x8000010CUL, T_BYTES),
	AV(CKA_CFG_ENFORCE_EXT_KEYS, 0x8000010DUL, T_BBOOL),
	AV(CKA_CFG_ALLOW_WEAK_DES_KEYS, 0x8000010EUL, T_BBOOL),
};
const size_t NATTRS = sizeof ATTRS / sizeof ATTRS[0];

const attrdef *attr_by_name(const char *name)
{
	for (size_t i = 0; name && i < NATTRS; i++)
		if (!strcmp(ATTRS[i].name, name))
			return &ATTRS[i];
	return NULL;
}

const attrdef *attr_by_code(CK_ATTRIBUTE_TYPE code)
{
	for (size_t i = 0; i < NATTRS; i++)
		if (ATTRS[i].code == code)
			return &ATTRS[i];
	return NULL;
}

/* enum names: exactly the constants of Constants.ObjClass, CertType, KeyType, Mechanism, HwFeature */
typedef struct { const char *name; CK_ULONG v; } ename;
#define E(n) {#n, n}
static const ename E_CLASS[] = { E(CKO_DATA), E(CKO_CERTIFICATE), E(CKO_PUBLIC_KEY), E(CKO_PRIVATE_KEY),
	E(CKO_SECRET_KEY), E(CKO_HW_FEATURE), E(CKO_DOMAIN_PARAMETERS), E(CKO_MECHANISM),
	E(CKO_VENDOR_DEFINED), {NULL, 0} };
static const ename E_CERT[] = { E(CKC_X_509), E(CKC_X_509_ATTR_CERT), E(CKC_WTLS), E(CKC_VENDOR_DEFINED),
	{NULL, 0} };
static const ename E_KEY[] = { E(CKK_RSA), E(CKK_DSA), E(CKK_DH), E(CKK_EC), E(CKK_GENERIC_SECRET),
	E(CKK_DES), E(CKK_DES2), E(CKK_DES3), E(CKK_AES), E(CKK_VENDOR_DEFINED), {NULL, 0} };
static const ename E_MECH[] = { E(CKM_RSA_PKCS_KEY_PAIR_GEN), E(CKM_EC_KEY_PAIR_GEN), E(CKM_DES_KEY_GEN),
	E(CKM_DES2_KEY_GEN), E(CKM_DES3_KEY_GEN), E(CKM_AES_KEY_GEN), E(CKM_GENERIC_SECRET_KEY_GEN),
	E(CKM_VENDOR_DEFINED), {NULL, 0} };
static const ename E_HWF[] = { E(CKH_MONOTONIC_COUNTER), E(CKH_CLOCK), E(CKH_USER_INTERFACE),
	E(CKH_VENDOR_DEFINED), {NULL, 0} };

static const ename *etab(enum dtype t)
{
	switch (t) {
	case T_CLASS: return E_CLASS;
	case T_CERTTYPE: return E_CERT;
	case T_KEYTYPE: return E_KEY;
	case T_MECH: case T_MECHPTR: return E_MECH;
	case T_HWF: return E_HWF;
	default: return NULL;
	}
}

/* the enum name of v; vendor-defined codes give *_VENDOR_DEFINED; a standard code the
 * Java enums lack gives "0x<hex>" (thread-local buffer, valid until a few calls later);
 * never NULL */
const char *enum_name(enum dtype t, CK_ULONG v)
{
	static __thread char buf[4][24];
	static __thread int next;
	const ename *e = etab(t), *vd = NULL;
	for (; e && e->name; e++) {
		if (e->v == v)
			return e->name;
		if (e->v == 0x80000000UL)
			vd = e;
	}
	if (vd && v >= 0x80000000UL)
		return vd->name;
	next = (next + 1) % 4;
	snprintf(buf[next], sizeof buf[next], "0x%lx", v);
	return buf[next];
}

char *hex_str(const unsigned char *v, CK_ULONG len)
{
	static const char hx[] = "0123456789abcdef";
	char *s = malloc(len ? 2 * len + 3 : 1), *p = s;
	if (!s)
		return NULL;
	if (len) {
		*p++ = '0';
		*p++ = 'x';
	}
	for (CK_ULONG i = 0; i < len; i++) {
		*p++ = hx[v[i] >> 4];
		*p++ = hx[v[i] & 15];
	}
	*p = 0;
	return s;
}

/* a growing string for the list formats */
typedef struct { char *s; size_t n, cap; } sbuf;

static int sb_add(sbuf *b, const char *s)
{
	size_t l = strlen(s);
	if (b->n + l + 2 > b->cap) {
		size_t cap = (b->n + l + 2) * 2;
		char *p = realloc(b->s, cap);
		if (!p)
			return 0;
		b->s = p;
		b->cap = cap;
	}
	if (b->n)
		b->s[b->n++] = ' ';
	memcpy(b->s + b->n, s, l + 1);
	b->n += l;
	return 1;
}

static char *sb_done(sbuf *b)
{
	return b->s ? b->s : strdup("");
}

/* text that cannot break the ",-," separated lists: NUL becomes ' ',
 * a '-' between ',' and ',' (or the end) becomes ' ' */
static char *fmt_text(const unsigned char *v, CK_ULONG len)
{
	char *s = malloc(len + 1);
	if (!s)
		return NULL;
	for (CK_ULONG i = 0; i < len; i++)
		s[i] = v[i] == 0 ? ' ' : (char)v[i];
	s[len] = 0;
	for (CK_ULONG i = 1; i < len; i++)
		if (s[i] == '-' && s[i - 1] == ',' && (i + 1 == len || s[i + 1] == ','))
			s[i] = ' ';
	return s;
}

char *fmt_value(const attrdef *d, const unsigned char *v, CK_ULONG len)
{
	char num[32];
	CK_ULONG u;
	switch (d->type) {
	case T_BBOOL:
		if (len != 1)
			break;
		return strdup(v[0] ? "CK_TRUE" : "CK_FALSE");
	case T_ULONG: case T_MASK: case T_CLASS: case T_CERTTYPE: case T_KEYTYPE: case T_MECH: case T_HWF:
		if (len != sizeof(CK_ULONG))
			break;
		memcpy(&u, v, sizeof u);
		if (d->type == T_ULONG || d->type == T_MASK) {
			snprintf(num, sizeof num, d->type == T_ULONG ? "%lu" : "0x%lx", u);
			return strdup(num);
		}
		return strdup(enum_name(d->type, u));
	case T_MECHPTR: {
		sbuf b = {0};
		for (CK_ULONG i = 0; i + sizeof(CK_ULONG) <= len; i += sizeof(CK_ULONG)) {
			memcpy(&u, v + i, sizeof u);
			if (!sb_add(&b, enum_name(T_MECH, u))) {
				free(b.s);
				return NULL;
			}
		}
		return sb_done(&b);
	}
	case T_ATTRPTR: {
		/* the attribute names of the nested template (its values are not shown) */
		sbuf b = {0};
		for (CK_ULONG i = 0; i + sizeof(CK_ATTRIBUTE) <= len; i += sizeof(CK_ATTRIBUTE)) {
			CK_ATTRIBUTE a;
			const attrdef *n;
			memcpy(&a, v + i, sizeof a);
			n = attr_by_code(a.type);
			snprintf(num, sizeof num, "0x%lx", a.type);
			if (!sb_add(&b, n ? n->name : num)) {
				free(b.s);
				return NULL;
			}
		}
		return sb_done(&b);
	}
	case T_UTF8:
		return fmt_text(v, len);
	case T_DATE:
		if (len == 0)
			return strdup("");
		if (len != 8)
			break;
		for (int i = 0; i < 8; i++)
			if (!isdigit(v[i]))
				return hex_str(v, len);
		return fmt_text(v, len);
	default:
		break;
	}
	return hex_str(v, len);
}

static int bad_value(const attrdef *d, const char *s)
{
	return seterr("invalid value '%s' for %s", s, d->name);
}

/* Long.decode forms: [+]digits, [+]0x/0X/# hex, [+]0 octal; no sign '-' */
static int parse_ulong(const char *s, CK_ULONG *u)
{
	int base = 10;
	char *end;
	if (*s == '+')
		s++;
	if ((s[0] == '0' && (s[1] == 'x' || s[1] == 'X')) || s[0] == '#') {
		s += s[0] == '#' ? 1 : 2;
		base = 16;
	} else if (s[0] == '0' && s[1])
		base = 8;
	if (!*s || strspn(s, base == 16 ? "0123456789abcdefABCDEF" : base == 8 ? "01234567"
		: "0123456789") != strlen(s))
		return 0;
	errno = 0;
	*u = strtoul(s, &end, base);
	return !*end && !errno;
}

static int parse_enum(enum dtype t, const char *s, CK_ULONG *u)
{
	for (const ename *e = etab(t); e && e->name; e++)
		if (!strcmp(e->name, s)) {
			*u = e->v;
			return 1;
		}
	return parse_ulong(s, u);
}

static int hexval(int c)
{
	return isdigit(c) ? c - '0' : tolower(c) - 'a' + 10;
}

/* "0x..." (or "#...") hex into bytes; odd digit counts get a leading 0 */
static int parse_hex(const char *s, unsigned char *out, CK_ULONG *len)
{
	size_t n = strlen(s), j = 0;
	if (n % 2) {
		if (!isxdigit((unsigned char)*s))
			return 0;
		out[j++] = hexval((unsigned char)*s++), n--;
	}
	for (; *s; s += 2) {
		if (!isxdigit((unsigned char)s[0]) || !isxdigit((unsigned char)s[1]))
			return 0;
		out[j++] = hexval((unsigned char)s[0]) << 4 | hexval((unsigned char)s[1]);
	}
	*len = j;
	return 1;
}

int parse_value(const attrdef *d, const char *s, unsigned char **out, CK_ULONG *len)
{
	size_t n = strlen(s = s ? s : "");
	unsigned char *o = malloc(n + sizeof(CK_ULONG) + 1);
	CK_ULONG u;
	int ok = 0;
	if (!o)
		return seterr("out of memory");
	*len = 0;
	switch (d->type) {
	case T_BBOOL:
		if ((ok = !strcmp(s, "CK_TRUE") || !strcmp(s, "CK_FALSE"))) {
			o[0] = s[3] == 'T';
			*len = 1;
		}
		break;
	case T_ULONG: case T_MASK:
		ok = parse_ulong(s, &u);
		goto ulong;
	case T_CLASS: case T_CERTTYPE: case T_KEYTYPE: case T_MECH: case T_HWF:
		ok = parse_enum(d->type, s, &u);
	ulong:
		if (ok) {
			memcpy(o, &u, sizeof u);
			*len = sizeof u;
		}
		break;
	case T_MECHPTR: {
		/* names or numbers separated by blanks, ',' or ';' */
		char *c = strdup(s), *tok, *sp = NULL;
		CK_ULONG *m = realloc(o, (n / 2 + 1) * sizeof(CK_ULONG));
		if (!c || !m) {
			free(c);
			free(m ? (void *)m : o);
			return seterr("out of memory");
		}
		o = (unsigned char *)m;
		ok = 1;
		for (tok = strtok_r(c, " \t,;", &sp); tok && ok; tok = strtok_r(NULL, " \t,;", &sp))
			if ((ok = parse_enum(T_MECH, tok, &u)))
				m[(*len)++] = u;
		*len *= sizeof(CK_ULONG);
		free(c);
		break;
	}
	case T_ATTRPTR:
		/* a nested template cannot be written as text; only the empty one */
		ok = !*s;
		break;
	case T_BIGINT:
		if (!*s || (s[0] == '0' && (s[1] == 'x' || s[1] == 'X')) || s[0] == '#')
			ok = parse_hex(s + (*s == '#' ? 1 : *s ? 2 : 0), o, len);
		else if ((ok = parse_ulong(s, &u))) {
			/* a Long.decode number: big-endian without leading zero bytes */
			int i = 0;
			unsigned char be[sizeof u];
			for (int k = sizeof u - 1; k >= 0; k--, u >>= 8)
				be[k] = u & 0xff;
			while (i < (int)sizeof u - 1 && !be[i])
				i++;
			*len = sizeof u - i;
			memcpy(o, be + i, *len);
		}
		break;
	case T_BYTEPTR: case T_BYTES:
		if (!*s)
			ok = 1;
		else if ((s[0] == '0' && (s[1] == 'x' || s[1] == 'X')) || s[0] == '#')
			ok = parse_hex(s + (*s == '#' ? 1 : 2), o, len);
		break;
	case T_UTF8:
		memcpy(o, s, n);
		*len = n;
		ok = 1;
		break;
	case T_DATE:
		ok = n == 0 || n == 8;
		for (size_t i = 0; i < n && ok; i++)
			ok = isdigit((unsigned char)s[i]);
		if (ok) {
			memcpy(o, s, n);
			*len = n;
		}
		break;
	}
	if (!ok) {
		free(o);
		*len = 0;
		return bad_value(d, s);
	}
	*out = o;
	return 1;
}

CK_RV get_attr(CK_OBJECT_HANDLE h, CK_ATTRIBUTE_TYPE t, unsigned char **v, CK_ULONG *len)
{
	CK_ATTRIBUTE a = {t, NULL, 0};
	CK_RV rv = F->C_GetAttributeValue(g_sess, h, &a, 1);
	if (rv != CKR_OK)
		return rv;
	if (a.ulValueLen == CK_UNAVAILABLE_INFORMATION)
		return CKR_ATTRIBUTE_SENSITIVE;
	if (!(a.pValue = calloc(1, a.ulValueLen + 1)))
		return CKR_HOST_MEMORY;
	if ((rv = F->C_GetAttributeValue(g_sess, h, &a, 1)) != CKR_OK) {
		free(a.pValue);
		return rv;
	}
	((unsigned char *)a.pValue)[a.ulValueLen] = 0;
	*v = a.pValue;
	*len = a.ulValueLen;
	return CKR_OK;
}

/* templates */
void t_free(tmpl *t)
{
	for (CK_ULONG i = 0; i < t->n; i++)
		free(t->a[i].pValue);
	free(t->a);
	t->a = NULL;
	t->n = t->cap = 0;
}

CK_ATTRIBUTE *t_get(tmpl *t, CK_ATTRIBUTE_TYPE type)
{
	for (CK_ULONG i = 0; i < t->n; i++)
		if (t->a[i].type == type)
			return &t->a[i];
	return NULL;
}

int t_set(tmpl *t, CK_ATTRIBUTE_TYPE type, const void *v, CK_ULONG len)
{
	CK_ATTRIBUTE *a = t_get(t, type);
	void *p = malloc(len ? len : 1);
	if (!p)
		return seterr("out of memory");
	if (len)
		memcpy(p, v, len);
	if (!a) {
		if (t->n == t->cap) {
			CK_ULONG cap = t->cap ? 2 * t->cap : 16;
			CK_ATTRIBUTE *na = realloc(t->a, cap * sizeof *na);
			if (!na) {
				free(p);
				return seterr("out of memory");
			}
			t->a = na;
			t->cap = cap;
		}
		a = &t->a[t->n++];
		a->type = type;
	} else
		free(a->pValue);
	a->pValue = p;
	a->ulValueLen = len;
	return 1;
}

void t_del(tmpl *t, CK_ATTRIBUTE_TYPE type)
{
	CK_ATTRIBUTE *a = t_get(t, type);
	if (a) {
		free(a->pValue);
		*a = t->a[--t->n];
	}
}

int t_bool(tmpl *t, CK_ATTRIBUTE_TYPE type, int b)
{
	CK_BBOOL v = b ? CK_TRUE : CK_FALSE;
	return t_set(t, type, &v, sizeof v);
}

int t_ulong(tmpl *t, CK_ATTRIBUTE_TYPE type, CK_ULONG v)
{
	return t_set(t, type, &v, sizeof v);
}

int t_apply_line(tmpl *t, const char *name, const char *value, const char *what)
{
	const attrdef *d = attr_by_name(name);
	unsigned char *v;
	CK_ULONG len;
	int ok;
	if (!d)
		return seterr("unknown attribute %s in %s template", name, what);
	if (!parse_value(d, value, &v, &len))
		return 0;
	ok = t_set(t, d->code, v, len);
	free(v);
	return ok;
}

int t_apply(tmpl *t, const char *spec, const char *what)
{
	char *s, *e, *next, *eq;
	int ok = 1;
	if (!spec || !*spec)
		return 1;
	if (!(s = strdup(spec)))
		return seterr("out of memory");
	for (e = s; e && ok; e = next) {
		if ((next = strstr(e, ",-,")))
			*next = 0, next += 3;
		if ((eq = strchr(e, '=')))
			*eq++ = 0;
		if (!*e && !eq)
			continue;               /* an empty entry */
		if (!attr_by_name(e))
			ok = seterr("unknown attribute %s in %s template", e, what);
		else if (eq && *eq)
			ok = t_apply_line(t, e, eq, what);
	}
	free(s);
	return ok;
}

/* default templates: what the GUI templates are applied over */
void t_defaults_secret(tmpl *t, CK_KEY_TYPE kt)
{
	t_ulong(t, CKA_CLASS, CKO_SECRET_KEY);
	t_ulong(t, CKA_KEY_TYPE, kt);
	t_bool(t, CKA_TOKEN, 1);
	t_bool(t, CKA_PRIVATE, 1);
	t_bool(t, CKA_SENSITIVE, 1);
	t_bool(t, CKA_EXTRACTABLE, 0);
	t_bool(t, CKA_ENCRYPT, 1);
	t_bool(t, CKA_DECRYPT, 1);
	t_bool(t, CKA_WRAP, 1);
	t_bool(t, CKA_UNWRAP, 1);
	t_set(t, CKA_LABEL, "", 0);
	if (kt == CKK_AES)
		t_ulong(t, CKA_VALUE_LEN, 32);
}

const unsigned char OID_P256[] = {0x06, 0x08, 0x2a, 0x86, 0x48, 0xce, 0x3d, 0x03, 0x01, 0x07};
const size_t OID_P256_LEN = sizeof OID_P256;

void t_defaults_public(tmpl *t, CK_KEY_TYPE kt)
{
	static const unsigned char e65537[] = {0x01, 0x00, 0x01};
	t_ulong(t, CKA_CLASS, CKO_PUBLIC_KEY);
	t_ulong(t, CKA_KEY_TYPE, kt);
	t_bool(t, CKA_TOKEN, 1);
	t_bool(t, CKA_PRIVATE, 0);
	t_bool(t, CKA_VERIFY, 1);
	t_set(t, CKA_LABEL, "", 0);
	if (kt == CKK_EC) {
		t_set(t, CKA_EC_PARAMS, OID_P256, OID_P256_LEN);
		return;
	}
	t_bool(t, CKA_ENCRYPT, 1);
	t_bool(t, CKA_WRAP, 1);
	if (kt == CKK_RSA) {
		t_ulong(t, CKA_MODULUS_BITS, 2048);
		t_set(t, CKA_PUBLIC_EXPONENT, e65537, sizeof e65537);
	}
}

void t_defaults_private(tmpl *t, CK_KEY_TYPE kt)
{
	t_ulong(t, CKA_CLASS, CKO_PRIVATE_KEY);
	t_ulong(t, CKA_KEY_TYPE, kt);
	t_bool(t, CKA_TOKEN, 1);
	t_bool(t, CKA_PRIVATE, 1);
	t_bool(t, CKA_SENSITIVE, 1);
	t_bool(t, CKA_EXTRACTABLE, 0);
	t_bool(t, CKA_SIGN, 1);
	t_set(t, CKA_LABEL, "", 0);
	if (kt == CKK_EC)
		t_bool(t, CKA_DERIVE, 1);
	else {
		t_bool(t, CKA_DECRYPT, 1);
		t_bool(t, CKA_UNWRAP, 1);
	}
}

void t_defaults_cert(tmpl *t)
{
	t_ulong(t, CKA_CLASS, CKO_CERTIFICATE);
	t_ulong(t, CKA_CERTIFICATE_TYPE, CKC_X_509);
	t_bool(t, CKA_TOKEN, 1);
	t_bool(t, CKA_PRIVATE, 0);
	t_set(t, CKA_LABEL, "", 0);
}
