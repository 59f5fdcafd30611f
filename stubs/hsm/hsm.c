/*
 * Stand-in for the HSM's PKCS#11 library (the real HSM and its library cannot be had here).
 * A plain PKCS#11 module: slots, tokens, objects and settings live in one state file named by
 * the configuration file ($P11CAT_HSM_CFG), keys come from OpenSSL, and the few extra HSM_*
 * functions the program calls are exported beside C_GetFunctionList.
 */
#define _DEFAULT_SOURCE
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <limits.h>
#include <time.h>
#include <pthread.h>
#include <p11-kit/pkcs11.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include <openssl/bn.h>
#include <openssl/err.h>
#include <openssl/core_names.h>

#define CKU_GENERIC	0x80000001UL
#define H_LOCAL		0x7FFF0001UL
#define H_GLOBAL	0x7FFF0002UL
#define H_SLOT		0x7FFF0003UL
#define CKA_CFG_PATH	0x80000100UL
#define CFG_FIRST	0x80000101UL	/* CKA_CFG_ALLOW_SLOTS .. CKA_CFG_ALLOW_WEAK_DES_KEYS */
#define NCFG		14
#define CFG_ALLOW_SLOTS	0
#define CFG_PASS_HASH	11
#define CFG_ENFORCE_EXT	12
#define AUTH_USER	0x2UL
#define AUTH_SO		0x200UL
#define AUTH_ADMIN	0x20000000UL
#define MAXUSERS	32
#define NONE		(~0UL)

typedef struct { CK_ATTRIBUTE_TYPE type; CK_ULONG len; unsigned char *val; } Attr;
typedef struct Obj {
	struct Obj *next;
	CK_OBJECT_HANDLE h;
	CK_SLOT_ID slot;
	CK_SESSION_HANDLE owner;	/* 0 for token objects */
	int ext;			/* external mark */
	CK_ULONG n;
	Attr *a;
} Obj;
typedef struct Sess {
	struct Sess *next;
	CK_SESSION_HANDLE h;
	CK_SLOT_ID slot;
	CK_FLAGS flags;
	int finding;
	CK_OBJECT_HANDLE *found;
	CK_ULONG nfound, pos;
} Sess;
typedef struct {
	unsigned char label[32], so[32], user[32], bkhash[32];
	int has_so, has_user, set[NCFG];
	CK_ULONG cfg[NCFG], auth;
} Slot;
typedef struct { char name[64]; int keyfile; char *val; CK_ULONG bits; } User;

static pthread_mutex_t g_mx = PTHREAD_MUTEX_INITIALIZER;
static int g_init, g_nusers;
static char g_cfgpath[PATH_MAX], g_statepath[PATH_MAX];
static CK_ULONG g_nslots, g_cfg[NCFG], g_nexth = 1;
static Slot *g_slots;
static User g_users[MAXUSERS];
static Obj *g_objs;
static Sess *g_sess;

/* ---- small helpers ---- */

static int cfg_kind(int i)	/* 0 bool, 1 mask, 2 hash */
{
	return i == CFG_PASS_HASH ? 2 : (i >= 2 && i <= 4) ? 1 : 0;
}

static CK_ULONG slot_cfg(Slot *sl, int i)
{
	return sl->set[i] ? sl->cfg[i] : g_cfg[i];
}

static void pad(unsigned char *d, const char *s, size_t n)
{
	size_t l = strlen(s);

	memset(d, ' ', n);
	memcpy(d, s, l < n ? l : n);
}

static void hexout(FILE *f, const unsigned char *p, CK_ULONG n)
{
	if (!n)
		fputc('-', f);
	for (CK_ULONG i = 0; i < n; i++)
		fprintf(f, "%02x", p[i]);
}

static int hv(int c)
{
	return c <= '9' ? c - '0' : (c | 0x20) - 'a' + 10;
}

static unsigned char *unhex(const char *s, CK_ULONG *n)
{
	unsigned char *b = malloc(strlen(s) / 2 + 1);

	for (*n = 0; isxdigit((unsigned char)s[0]) && isxdigit((unsigned char)s[1]); s += 2)
		b[(*n)++] = hv(s[0]) << 4 | hv(s[1]);
	return b;
}

static void sha(const void *p, size_t n, unsigned char *out)
{
	SHA256(p, n, out);
}

static int pin_eq(const unsigned char *hash, const void *pin, CK_ULONG len)
{
	unsigned char h[32];

	sha(pin, len, h);
	return !memcmp(h, hash, 32);
}

static void now(char *buf, size_t n)
{
	time_t t = time(NULL);
	struct tm tm;

	gmtime_r(&t, &tm);
	strftime(buf, n, "%Y-%m-%d %H:%M:%S", &tm);
}

/* ---- objects ---- */

static Attr *oget(Obj *o, CK_ATTRIBUTE_TYPE t)
{
	for (CK_ULONG i = 0; i < o->n; i++)
		if (o->a[i].type == t)
			return &o->a[i];
	return NULL;
}

static void oset(Obj *o, CK_ATTRIBUTE_TYPE t, const void *v, CK_ULONG len)
{
	Attr *a = oget(o, t);

	if (!a) {
		o->a = realloc(o->a, (o->n + 1) * sizeof(Attr));
		a = &o->a[o->n++];
		a->type = t;
		a->val = NULL;
	}
	free(a->val);
	a->val = malloc(len ? len : 1);
	if (len)
		memcpy(a->val, v, len);
	a->len = len;
}

static void odef(Obj *o, CK_ATTRIBUTE_TYPE t, const void *v, CK_ULONG len)
{
	if (!oget(o, t))
		oset(o, t, v, len);
}

static void osetb(Obj *o, CK_ATTRIBUTE_TYPE t, CK_BBOOL b)
{
	oset(o, t, &b, 1);
}

static void osetul(Obj *o, CK_ATTRIBUTE_TYPE t, CK_ULONG v)
{
	oset(o, t, &v, sizeof v);
}

static int obool(Obj *o, CK_ATTRIBUTE_TYPE t, int def)
{
	Attr *a = oget(o, t);

	return a && a->len == 1 ? a->val[0] != 0 : def;
}

static CK_ULONG oulong(Obj *o, CK_ATTRIBUTE_TYPE t, CK_ULONG def)
{
	Attr *a = oget(o, t);

	if (a && a->len == sizeof(CK_ULONG))
		memcpy(&def, a->val, sizeof def);
	return def;
}

static Obj *onew(CK_SLOT_ID slot)
{
	Obj *o = calloc(1, sizeof *o);

	o->slot = slot;
	return o;
}

static void olink(Obj *o)
{
	Obj **pp = &g_objs;

	while (*pp)
		pp = &(*pp)->next;
	o->h = g_nexth++;
	o->next = NULL;
	*pp = o;
}

static void ofree(Obj *o)
{
	for (CK_ULONG i = 0; i < o->n; i++) {
		OPENSSL_cleanse(o->a[i].val, o->a[i].len);
		free(o->a[i].val);
	}
	free(o->a);
	free(o);
}

static void oadd(Obj *o, CK_ATTRIBUTE_PTR t, CK_ULONG n)
{
	for (CK_ULONG i = 0; i < n; i++)
		oset(o, t[i].type, t[i].pValue, t[i].ulValueLen);
}

/* removes the slot's objects: owner 0 token objects only, owner NONE all, else that session's */
static void odestroy_where(CK_SLOT_ID slot, CK_SESSION_HANDLE owner)
{
	for (Obj **pp = &g_objs, *o; (o = *pp);) {
		if (o->slot == slot && (owner == NONE || o->owner == owner)) {
			*pp = o->next;
			ofree(o);
		} else
			pp = &o->next;
	}
}

static int is_key(Obj *o)
{
	CK_ULONG c = oulong(o, CKA_CLASS, NONE);

	return c == CKO_SECRET_KEY || c == CKO_PUBLIC_KEY || c == CKO_PRIVATE_KEY;
}

static int is_secret(Obj *o)	/* keys with CKA_SENSITIVE / CKA_EXTRACTABLE */
{
	CK_ULONG c = oulong(o, CKA_CLASS, NONE);

	return c == CKO_SECRET_KEY || c == CKO_PRIVATE_KEY;
}

static int visible(Sess *s, Obj *o)
{
	return o->slot == s->slot && (!obool(o, CKA_PRIVATE, 0) || (g_slots[s->slot].auth & AUTH_USER));
}

static Obj *ovis(Sess *s, CK_OBJECT_HANDLE h)
{
	for (Obj *o = g_objs; o; o = o->next)
		if (o->h == h)
			return visible(s, o) ? o : NULL;
	return NULL;
}

static int in_list(CK_ATTRIBUTE_TYPE t, const CK_ATTRIBUTE_TYPE *l, size_t n)
{
	for (size_t i = 0; i < n; i++)
		if (l[i] == t)
			return 1;
	return 0;
}

static const CK_ATTRIBUTE_TYPE bool_attrs[] = {
	CKA_TOKEN, CKA_PRIVATE, CKA_TRUSTED, CKA_SENSITIVE, CKA_ENCRYPT, CKA_DECRYPT, CKA_WRAP, CKA_UNWRAP,
	CKA_SIGN, CKA_SIGN_RECOVER, CKA_VERIFY, CKA_VERIFY_RECOVER, CKA_DERIVE, CKA_EXTRACTABLE, CKA_LOCAL,
	CKA_NEVER_EXTRACTABLE, CKA_ALWAYS_SENSITIVE, CKA_MODIFIABLE, CKA_COPYABLE, CKA_DESTROYABLE,
	CKA_ALWAYS_AUTHENTICATE, CKA_WRAP_WITH_TRUSTED, CKA_RESET_ON_INIT, CKA_HAS_RESET
};
static const CK_ATTRIBUTE_TYPE sens_attrs[] = {
	CKA_VALUE, CKA_PRIVATE_EXPONENT, CKA_PRIME_1, CKA_PRIME_2, CKA_EXPONENT_1, CKA_EXPONENT_2, CKA_COEFFICIENT
};
static const CK_ATTRIBUTE_TYPE ro_attrs[] = {
	CKA_CLASS, CKA_KEY_TYPE, CKA_CERTIFICATE_TYPE, CKA_VALUE, CKA_VALUE_LEN, CKA_MODULUS, CKA_MODULUS_BITS,
	CKA_PUBLIC_EXPONENT, CKA_PRIVATE_EXPONENT, CKA_PRIME_1, CKA_PRIME_2, CKA_EXPONENT_1, CKA_EXPONENT_2,
	CKA_COEFFICIENT, CKA_EC_PARAMS, CKA_EC_POINT, CKA_LOCAL, CKA_ALWAYS_SENSITIVE, CKA_NEVER_EXTRACTABLE,
	CKA_KEY_GEN_MECHANISM, CKA_TOKEN, CKA_PRIVATE, CKA_MODIFIABLE
};
#define IN(t, l) in_list(t, l, sizeof l / sizeof l[0])

static CK_RV tmpl_check(CK_ATTRIBUTE_PTR t, CK_ULONG n)
{
	if (!t && n)
		return CKR_ARGUMENTS_BAD;
	for (CK_ULONG i = 0; i < n; i++) {
		if (!t[i].pValue && t[i].ulValueLen)
			return CKR_ARGUMENTS_BAD;
		if (IN(t[i].type, bool_attrs) && t[i].ulValueLen != 1)
			return CKR_ATTRIBUTE_VALUE_INVALID;
	}
	return CKR_OK;
}

/* defaults of a new object, external mark and owner */
static void defaults(Obj *o, Sess *s)
{
	CK_BBOOL f = CK_FALSE, t = CK_TRUE;

	odef(o, CKA_TOKEN, &f, 1);
	odef(o, CKA_PRIVATE, &t, 1);
	odef(o, CKA_MODIFIABLE, &t, 1);
	odef(o, CKA_LABEL, "", 0);
	odef(o, CKA_ID, "", 0);
	if (is_secret(o)) {
		odef(o, CKA_SENSITIVE, &f, 1);
		odef(o, CKA_EXTRACTABLE, &t, 1);
	}
	o->ext = slot_cfg(&g_slots[s->slot], CFG_ENFORCE_EXT) != 0;
	o->owner = obool(o, CKA_TOKEN, 0) ? 0 : s->h;
}

static CK_RV can_create(Sess *s, Obj *o)
{
	CK_ULONG a = g_slots[s->slot].auth;

	if (obool(o, CKA_PRIVATE, 1) && !(a & AUTH_USER))
		return CKR_USER_NOT_LOGGED_IN;
	if (obool(o, CKA_TOKEN, 0) && !(a & (AUTH_USER | AUTH_SO)))
		return CKR_USER_NOT_LOGGED_IN;
	return CKR_OK;
}

/* ---- state file and backup files ---- */

static void write_objs(FILE *f, CK_SLOT_ID slot, int ext, int keys)
{
	for (Obj *o = g_objs; o; o = o->next) {
		if (o->slot != slot || o->owner || (ext >= 0 && o->ext != ext) || (keys && !is_key(o)))
			continue;
		fprintf(f, "O %lu %d\n", slot, o->ext);
		for (CK_ULONG i = 0; i < o->n; i++) {
			fprintf(f, "A %lx ", o->a[i].type);
			hexout(f, o->a[i].val, o->a[i].len);
			fputc('\n', f);
		}
	}
}

static int save_state(void)
{
	char tmp[PATH_MAX + 8];
	FILE *f;

	snprintf(tmp, sizeof tmp, "%s.tmp", g_statepath);
	if (!(f = fopen(tmp, "w")))
		return -1;
	fprintf(f, "P11HSM-STATE 1\n");
	for (int i = 0; i < NCFG; i++)
		if (cfg_kind(i) != 2)
			fprintf(f, "G %lx %lx\n", CFG_FIRST + i, g_cfg[i]);
	for (CK_ULONG s = 0; s < g_nslots; s++) {
		Slot *sl = &g_slots[s];

		fprintf(f, "L %lu ", s);
		hexout(f, sl->label, 32);
		if (sl->has_so) {
			fprintf(f, "\nP %lu so ", s);
			hexout(f, sl->so, 32);
		}
		if (sl->has_user) {
			fprintf(f, "\nP %lu user ", s);
			hexout(f, sl->user, 32);
		}
		fprintf(f, "\nB %lu ", s);
		hexout(f, sl->bkhash, 32);
		fputc('\n', f);
		for (int i = 0; i < NCFG; i++)
			if (sl->set[i])
				fprintf(f, "C %lu %lx %lx\n", s, CFG_FIRST + i, sl->cfg[i]);
		write_objs(f, s, -1, 0);
	}
	if (fclose(f))
		return -1;
	return rename(tmp, g_statepath);
}

/* mode 0: state file; 1: key backup payload (into slot, marked ext, cnt = {external, internal});
   2: config backup payload (slot settings into slot) */
static void parse(FILE *f, int mode, CK_SLOT_ID slot, int ext, CK_ULONG *cnt)
{
	char *line = NULL, w[8];
	size_t cap = 0;
	unsigned long a, b, c;
	int e, k;
	Obj *o = NULL;
	CK_ULONG n;
	unsigned char *v;

	while (getline(&line, &cap, f) > 0) {
		line[strcspn(line, "\r\n")] = 0;
		if (line[0] == 'G' && mode != 1 && sscanf(line + 1, "%lx %lx", &a, &b) == 2 && a - CFG_FIRST < NCFG) {
			g_cfg[a - CFG_FIRST] = b;
		} else if (line[0] == 'C' && mode != 1 && sscanf(line + 1, "%lu %lx %lx", &c, &a, &b) == 3
				&& a - CFG_FIRST < NCFG && (c = mode ? slot : c) < g_nslots) {
			g_slots[c].set[a - CFG_FIRST] = 1;
			g_slots[c].cfg[a - CFG_FIRST] = b;
		} else if (line[0] == 'L' && !mode && sscanf(line + 1, "%lu %n", &a, &k) == 1 && a < g_nslots) {
			v = unhex(line + 1 + k, &n);
			if (n == 32)
				memcpy(g_slots[a].label, v, 32);
			free(v);
		} else if (line[0] == 'B' && !mode && sscanf(line + 1, "%lu %n", &a, &k) == 1 && a < g_nslots) {
			v = unhex(line + 1 + k, &n);
			if (n == 32)
				memcpy(g_slots[a].bkhash, v, 32);
			free(v);
		} else if (line[0] == 'P' && !mode && sscanf(line + 1, "%lu %7s %n", &a, w, &k) == 2 && a < g_nslots) {
			int so = !strcmp(w, "so");

			v = unhex(line + 1 + k, &n);
			if (n == 32) {
				memcpy(so ? g_slots[a].so : g_slots[a].user, v, 32);
				*(so ? &g_slots[a].has_so : &g_slots[a].has_user) = 1;
			}
			free(v);
		} else if (line[0] == 'O' && mode != 2 && sscanf(line + 1, "%lu %d", &a, &e) == 2) {
			o = NULL;
			if (mode == 1) {
				cnt[e ? 0 : 1]++;
				a = slot;
				e = ext;
			}
			if (a < g_nslots) {
				o = onew(a);
				o->ext = e;
				olink(o);
			}
		} else if (line[0] == 'A' && o && sscanf(line + 1, "%lx %n", &a, &k) == 1) {
			v = unhex(line + 1 + k, &n);
			oset(o, a, v, n);
			free(v);
		}
	}
	free(line);
}

static CK_RV read_header(FILE *f, char *info, size_t cap)
{
	char *line = NULL;
	size_t lc = 0;
	CK_RV rv = CKR_DATA_INVALID;
	int first = 1;

	info[0] = 0;
	while (getline(&line, &lc, f) > 0) {
		line[strcspn(line, "\r\n")] = 0;
		if (first) {
			first = 0;
			if (strcmp(line, "P11HSM-BACKUP 1"))
				break;
		} else if (!strcmp(line, "--")) {
			rv = CKR_OK;
			break;
		} else if (!strchr(line, '=') || strlen(info) + strlen(line) + 2 > cap) {
			break;
		} else {
			if (info[0])
				strcat(info, ",");
			strcat(info, line);
		}
	}
	free(line);
	return rv;
}

/* ---- configuration file ---- */

static char *trim(char *s)
{
	char *e;

	while (isspace((unsigned char)*s))
		s++;
	for (e = s + strlen(s); e > s && isspace((unsigned char)e[-1]); e--)
		;
	*e = 0;
	return s;
}

static void resolve(char *out, const char *dir, const char *p)
{
	snprintf(out, PATH_MAX, "%.2000s%s%.2000s", p[0] == '/' ? "" : dir, p[0] == '/' ? "" : "/", p);
}

static CK_RV load_cfg(void)
{
	const char *env = getenv("P11CAT_HSM_CFG");
	char dir[PATH_MAX], *line = NULL, *k, *v, *p, *q;
	size_t cap = 0;
	FILE *f;

	if (!env || !realpath(env, g_cfgpath) || !(f = fopen(g_cfgpath, "r")))
		return CKR_GENERAL_ERROR;
	strcpy(dir, g_cfgpath);
	*strrchr(dir, '/') = 0;
	g_nslots = 1;
	resolve(g_statepath, dir, "hsm.state");
	while (getline(&line, &cap, f) > 0) {
		line[strcspn(line, "#")] = 0;
		if (!(v = strchr(line, '=')))
			continue;
		*v++ = 0;
		k = trim(line);
		v = trim(v);
		if (!strcmp(k, "slots"))
			g_nslots = strtoul(v, NULL, 0);
		else if (!strcmp(k, "state"))
			resolve(g_statepath, dir, v);
		else if (!strcmp(k, "user") && g_nusers < MAXUSERS && (p = strchr(v, ':'))
				&& (q = strrchr(v, ':')) > p) {
			User *u = &g_users[g_nusers++];

			*p++ = 0;
			*q++ = 0;
			snprintf(u->name, sizeof u->name, "%s", v);
			u->bits = strtoul(q, NULL, 0);
			u->keyfile = !strncmp(p, "keyfile:", 8);
			p = strchr(p, ':') ? strchr(p, ':') + 1 : p + strlen(p);
			u->val = malloc(PATH_MAX);
			if (u->keyfile)
				resolve(u->val, dir, p);
			else
				snprintf(u->val, PATH_MAX, "%s", p);
		}
	}
	free(line);
	fclose(f);
	return g_nslots ? CKR_OK : CKR_GENERAL_ERROR;
}

static void reset(void)
{
	while (g_sess) {
		Sess *s = g_sess;

		g_sess = s->next;
		free(s->found);
		free(s);
	}
	while (g_objs) {
		Obj *o = g_objs;

		g_objs = o->next;
		ofree(o);
	}
	for (int i = 0; i < g_nusers; i++)
		free(g_users[i].val);
	g_nusers = 0;
	free(g_slots);
	g_slots = NULL;
	g_nslots = 0;
	memset(g_cfg, 0, sizeof g_cfg);
	g_init = 0;
}

/* ---- sessions and logins ---- */

static Sess *sess(CK_SESSION_HANDLE h)
{
	for (Sess *s = g_sess; s; s = s->next)
		if (s->h == h)
			return s;
	return NULL;
}

static void close_sess(Sess *s)
{
	Sess **pp = &g_sess;
	CK_SLOT_ID slot = s->slot;
	int left = 0;

	while (*pp != s)
		pp = &(*pp)->next;
	*pp = s->next;
	odestroy_where(slot, s->h);
	free(s->found);
	free(s);
	for (s = g_sess; s; s = s->next)
		left |= s->slot == slot;
	if (!left)	/* the last session of a slot closed: its logins end */
		g_slots[slot].auth = 0;
}

static int pw_cb(char *buf, int size, int rw, void *u)
{
	int n;

	if (!u)
		return -1;
	n = strlen(u);
	if (n > size)
		n = size;
	memcpy(buf, u, n);
	return n;
}

static CK_RV check_keyfile(const char *pub, char *tok)
{
	EVP_PKEY *pk = NULL, *ck = NULL;
	char *pw = NULL;
	FILE *f;
	int ok;

	if (!(f = fopen(tok, "r")) && (pw = strchr(tok, '#'))) {
		*pw++ = 0;
		f = fopen(tok, "r");
	}
	if (f) {
		pk = PEM_read_PrivateKey(f, NULL, pw_cb, pw);
		fclose(f);
	}
	if ((f = fopen(pub, "r"))) {
		ck = PEM_read_PUBKEY(f, NULL, NULL, NULL);
		fclose(f);
	}
	ok = pk && ck && EVP_PKEY_eq(pk, ck) == 1;
	EVP_PKEY_free(pk);
	EVP_PKEY_free(ck);
	ERR_clear_error();
	return ok ? CKR_OK : CKR_PIN_INCORRECT;
}

static CK_RV login_generic(Slot *sl, const char *pin, CK_ULONG len)
{
	char *s = malloc(len + 1), *tok;
	CK_RV rv = CKR_PIN_INCORRECT;
	User *u = NULL;

	memcpy(s, pin, len);
	s[len] = 0;
	if ((tok = strchr(s, ',')))
		*tok++ = 0;
	else
		tok = s + len;
	if (tok[0] == ':' || strchr(tok, '=') || !strncasecmp(tok, "SCARD:", 6)) {
		free(s);
		return CKR_DEVICE_ERROR;	/* a smartcard key spec: no smartcard here */
	}
	for (int i = 0; i < g_nusers; i++)
		if (!strcmp(g_users[i].name, s))
			u = &g_users[i];
	if (u)
		rv = u->keyfile ? check_keyfile(u->val, tok) : strcmp(u->val, tok) ? CKR_PIN_INCORRECT : CKR_OK;
	if (rv == CKR_OK)
		sl->auth |= u->bits;
	OPENSSL_cleanse(s, len);
	free(s);
	return rv;
}

static CK_RV login(Sess *s, CK_USER_TYPE ut, CK_UTF8CHAR_PTR pin, CK_ULONG len)
{
	Slot *sl = &g_slots[s->slot];
	CK_ULONG me = ut == CKU_SO ? AUTH_SO : AUTH_USER, other = ut == CKU_SO ? AUTH_USER : AUTH_SO;

	if (!pin && len)
		return CKR_ARGUMENTS_BAD;
	if (ut == CKU_GENERIC)
		return login_generic(sl, (const char *)pin, len);
	if (ut != CKU_SO && ut != CKU_USER)
		return CKR_USER_TYPE_INVALID;
	if (sl->auth & me)
		return CKR_USER_ALREADY_LOGGED_IN;
	if (sl->auth & other)
		return CKR_USER_ANOTHER_ALREADY_LOGGED_IN;
	if (!(ut == CKU_SO ? sl->has_so : sl->has_user))
		return CKR_USER_PIN_NOT_INITIALIZED;
	if (!pin_eq(ut == CKU_SO ? sl->so : sl->user, pin, len))
		return CKR_PIN_INCORRECT;
	sl->auth |= me;
	return CKR_OK;
}

static CK_RV init_token(CK_SLOT_ID id, CK_UTF8CHAR_PTR pin, CK_ULONG len, CK_UTF8CHAR_PTR label)
{
	Slot *sl;

	if (id >= g_nslots)
		return CKR_SLOT_ID_INVALID;
	sl = &g_slots[id];
	if ((!pin && len) || !label)
		return CKR_ARGUMENTS_BAD;
	if (!sl->has_so && !(sl->auth & AUTH_ADMIN))
		return CKR_USER_NOT_LOGGED_IN;
	if (sl->has_so && !pin_eq(sl->so, pin, len))
		return CKR_PIN_INCORRECT;
	if (len < 4 || len > 64)
		return CKR_PIN_LEN_RANGE;
	odestroy_where(id, NONE);
	memcpy(sl->label, label, 32);
	sha(pin, len, sl->so);
	sl->has_so = 1;
	sl->has_user = 0;
	sl->auth &= ~(AUTH_SO | AUTH_USER);
	save_state();
	return CKR_OK;
}

static CK_RV set_pin(Sess *s, CK_UTF8CHAR_PTR old, CK_ULONG olen, CK_UTF8CHAR_PTR pin, CK_ULONG len)
{
	Slot *sl = &g_slots[s->slot];
	unsigned char *h;

	if ((!old && olen) || (!pin && len))
		return CKR_ARGUMENTS_BAD;
	/* with neither SO nor user logged in, the session's public state changes the user PIN */
	if (!(sl->auth & AUTH_SO) && !sl->has_user)
		return CKR_USER_PIN_NOT_INITIALIZED;
	h = sl->auth & AUTH_SO ? sl->so : sl->user;
	if (!pin_eq(h, old, olen))
		return CKR_PIN_INCORRECT;
	if (len < 4 || len > 64)
		return CKR_PIN_LEN_RANGE;
	sha(pin, len, h);
	save_state();
	return CKR_OK;
}

static CK_RV init_pin(Sess *s, CK_UTF8CHAR_PTR pin, CK_ULONG len)
{
	Slot *sl = &g_slots[s->slot];

	if (!pin && len)
		return CKR_ARGUMENTS_BAD;
	if (!(sl->auth & AUTH_SO))
		return CKR_USER_NOT_LOGGED_IN;
	if (len < 4 || len > 64)
		return CKR_PIN_LEN_RANGE;
	sha(pin, len, sl->user);
	sl->has_user = 1;
	save_state();
	return CKR_OK;
}

/* ---- attributes and configuration handles ---- */

static CK_RV put(CK_ATTRIBUTE_PTR t, const void *v, CK_ULONG len)
{
	if (!t->pValue) {
		t->ulValueLen = len;
		return CKR_OK;
	}
	if (t->ulValueLen < len) {
		t->ulValueLen = CK_UNAVAILABLE_INFORMATION;
		return CKR_BUFFER_TOO_SMALL;
	}
	if (len)
		memcpy(t->pValue, v, len);
	t->ulValueLen = len;
	return CKR_OK;
}

static int is_cfg(CK_OBJECT_HANDLE h)
{
	return h == H_LOCAL || h == H_GLOBAL || h == H_SLOT;
}

static CK_RV get_cfg(Sess *s, CK_OBJECT_HANDLE oh, CK_ATTRIBUTE_PTR t, CK_ULONG n)
{
	Slot *sl = s ? &g_slots[s->slot] : NULL;
	CK_RV rv = CKR_OK, r;

	for (CK_ULONG i = 0; i < n; i++) {
		CK_ULONG idx = t[i].type - CFG_FIRST, v;
		CK_BBOOL b;

		if (oh == H_LOCAL && t[i].type == CKA_CFG_PATH) {
			r = put(&t[i], g_cfgpath, strlen(g_cfgpath));
		} else if (oh != H_LOCAL && idx < NCFG && (oh == H_SLOT || idx != CFG_PASS_HASH)) {
			v = oh == H_SLOT ? slot_cfg(sl, idx) : g_cfg[idx];
			b = v != 0;
			r = cfg_kind(idx) == 2 ? put(&t[i], sl->bkhash, 32) :
				cfg_kind(idx) == 1 ? put(&t[i], &v, sizeof v) : put(&t[i], &b, 1);
		} else {
			t[i].ulValueLen = CK_UNAVAILABLE_INFORMATION;
			r = CKR_ATTRIBUTE_TYPE_INVALID;
		}
		if (r)
			rv = r;
	}
	return rv;
}

static CK_RV set_cfg(Sess *s, CK_OBJECT_HANDLE oh, CK_ATTRIBUTE_PTR t, CK_ULONG n)
{
	Slot *sl = &g_slots[s->slot];
	CK_ULONG i, idx;

	if (oh == H_LOCAL)
		return CKR_ATTRIBUTE_READ_ONLY;
	if (!(sl->auth & (oh == H_GLOBAL ? AUTH_ADMIN : AUTH_SO)))
		return CKR_USER_NOT_LOGGED_IN;
	if (oh == H_SLOT && !g_cfg[CFG_ALLOW_SLOTS])
		return CKR_ATTRIBUTE_READ_ONLY;
	for (i = 0; i < n; i++) {
		idx = t[i].type - CFG_FIRST;
		if (idx >= NCFG || (oh == H_GLOBAL && idx == CFG_PASS_HASH))
			return CKR_ATTRIBUTE_TYPE_INVALID;
		if (idx == CFG_PASS_HASH)
			return CKR_ATTRIBUTE_READ_ONLY;
		if (!t[i].pValue || t[i].ulValueLen != (cfg_kind(idx) ? sizeof(CK_ULONG) : 1))
			return CKR_ATTRIBUTE_VALUE_INVALID;
	}
	for (i = 0; i < n; i++) {
		CK_ULONG v = 0;

		idx = t[i].type - CFG_FIRST;
		if (cfg_kind(idx))
			memcpy(&v, t[i].pValue, sizeof v);
		else
			v = *(CK_BBOOL *)t[i].pValue != 0;
		if (oh == H_GLOBAL)
			g_cfg[idx] = v;
		else {
			sl->cfg[idx] = v;
			sl->set[idx] = 1;
		}
	}
	save_state();
	return CKR_OK;
}

static CK_RV get_attrs(Sess *s, CK_OBJECT_HANDLE oh, CK_ATTRIBUTE_PTR t, CK_ULONG n)
{
	CK_RV rv = CKR_OK, r;
	Obj *o;
	int sens;

	if (!t && n)
		return CKR_ARGUMENTS_BAD;
	if (is_cfg(oh))
		return get_cfg(s, oh, t, n);
	if (!(o = ovis(s, oh)))
		return CKR_OBJECT_HANDLE_INVALID;
	sens = is_secret(o) && (obool(o, CKA_SENSITIVE, 0) || !obool(o, CKA_EXTRACTABLE, 1));
	for (CK_ULONG i = 0; i < n; i++) {
		Attr *a = oget(o, t[i].type);

		if (!a) {
			t[i].ulValueLen = CK_UNAVAILABLE_INFORMATION;
			rv = CKR_ATTRIBUTE_TYPE_INVALID;
		} else if (sens && IN(t[i].type, sens_attrs)) {
			t[i].ulValueLen = CK_UNAVAILABLE_INFORMATION;
			rv = CKR_ATTRIBUTE_SENSITIVE;
		} else if ((r = put(&t[i], a->val, a->len))) {
			rv = r;
		}
	}
	return rv;
}

static CK_RV set_attrs(Sess *s, CK_OBJECT_HANDLE oh, CK_ATTRIBUTE_PTR t, CK_ULONG n)
{
	CK_RV rv;
	Obj *o;

	if ((rv = tmpl_check(t, n)) && rv == CKR_ARGUMENTS_BAD)
		return rv;
	if (is_cfg(oh))
		return set_cfg(s, oh, t, n);
	if (!(o = ovis(s, oh)))
		return CKR_OBJECT_HANDLE_INVALID;
	if (!obool(o, CKA_MODIFIABLE, 1))
		return CKR_ATTRIBUTE_READ_ONLY;
	for (CK_ULONG i = 0; i < n; i++) {
		CK_BBOOL b = t[i].ulValueLen == 1 && *(CK_BBOOL *)t[i].pValue;

		if (IN(t[i].type, ro_attrs))
			return CKR_ATTRIBUTE_READ_ONLY;
		if (rv)
			return rv;
		if ((t[i].type == CKA_SENSITIVE && obool(o, CKA_SENSITIVE, 0) && !b)
				|| (t[i].type == CKA_EXTRACTABLE && !obool(o, CKA_EXTRACTABLE, 1) && b))
			return CKR_ATTRIBUTE_READ_ONLY;
	}
	oadd(o, t, n);
	if (!o->owner)
		save_state();
	return CKR_OK;
}

/* ---- object creation and key generation ---- */

static CK_RV finish(Sess *s, Obj **o, int k, CK_RV rv, CK_OBJECT_HANDLE_PTR *ph)
{
	int tok = 0;

	for (int i = 0; i < k && !rv; i++)
		rv = can_create(s, o[i]);
	for (int i = 0; i < k; i++) {
		if (rv) {
			ofree(o[i]);
			continue;
		}
		olink(o[i]);
		*ph[i] = o[i]->h;
		tok |= !o[i]->owner;
	}
	if (tok)
		save_state();
	return rv;
}

static CK_RV create(Sess *s, CK_ATTRIBUTE_PTR t, CK_ULONG n, CK_OBJECT_HANDLE_PTR ph)
{
	CK_RV rv = ph ? tmpl_check(t, n) : CKR_ARGUMENTS_BAD;
	Obj *o;

	if (rv)
		return rv;
	o = onew(s->slot);
	oadd(o, t, n);
	if (oulong(o, CKA_CLASS, NONE) == NONE || (is_key(o) && !oget(o, CKA_KEY_TYPE))) {
		rv = CKR_TEMPLATE_INCOMPLETE;
	} else {
		defaults(o, s);
		osetb(o, CKA_LOCAL, CK_FALSE);
		if (is_secret(o)) {
			odef(o, CKA_ALWAYS_SENSITIVE, "\0", 1);
			odef(o, CKA_NEVER_EXTRACTABLE, "\0", 1);
		}
	}
	return finish(s, &o, 1, rv, &ph);
}

static void gen_flags(Obj *o, Sess *s, CK_MECHANISM_TYPE m)
{
	osetb(o, CKA_LOCAL, CK_TRUE);
	osetul(o, CKA_KEY_GEN_MECHANISM, m);
	defaults(o, s);
	if (is_secret(o)) {
		osetb(o, CKA_ALWAYS_SENSITIVE, obool(o, CKA_SENSITIVE, 0));
		osetb(o, CKA_NEVER_EXTRACTABLE, !obool(o, CKA_EXTRACTABLE, 1));
	}
}

static CK_RV gen_key(Sess *s, CK_MECHANISM_PTR m, CK_ATTRIBUTE_PTR t, CK_ULONG n, CK_OBJECT_HANDLE_PTR ph)
{
	CK_RV rv = m && ph ? tmpl_check(t, n) : CKR_ARGUMENTS_BAD;
	CK_ULONG len = 0, kt;
	unsigned char key[512];
	Attr *a;
	Obj *o;

	if (rv)
		return rv;
	switch (m->mechanism) {
	case CKM_AES_KEY_GEN: kt = CKK_AES; break;
	case CKM_DES_KEY_GEN: kt = CKK_DES; len = 8; break;
	case CKM_DES2_KEY_GEN: kt = CKK_DES2; len = 16; break;
	case CKM_DES3_KEY_GEN: kt = CKK_DES3; len = 24; break;
	case CKM_GENERIC_SECRET_KEY_GEN: kt = CKK_GENERIC_SECRET; break;
	default: return CKR_MECHANISM_INVALID;
	}
	o = onew(s->slot);
	oadd(o, t, n);
	if (!len) {
		len = oulong(o, CKA_VALUE_LEN, 0);
		if (!(a = oget(o, CKA_VALUE_LEN)))
			rv = CKR_TEMPLATE_INCOMPLETE;
		else if (a->len != sizeof(CK_ULONG) || len < 1 || len > sizeof key
				|| (kt == CKK_AES && len != 16 && len != 24 && len != 32))
			rv = CKR_ATTRIBUTE_VALUE_INVALID;
	}
	if (!rv && RAND_bytes(key, len) != 1)
		rv = CKR_DEVICE_ERROR;
	if (!rv) {
		if (kt == CKK_DES || kt == CKK_DES2 || kt == CKK_DES3)	/* odd parity */
			for (CK_ULONG i = 0; i < len; i++)
				key[i] = (key[i] & 0xfe) | !(__builtin_popcount(key[i] & 0xfe) & 1);
		osetul(o, CKA_CLASS, CKO_SECRET_KEY);
		osetul(o, CKA_KEY_TYPE, kt);
		oset(o, CKA_VALUE, key, len);
		osetul(o, CKA_VALUE_LEN, len);
		gen_flags(o, s, m->mechanism);
		OPENSSL_cleanse(key, sizeof key);
	}
	return finish(s, &o, 1, rv, &ph);
}

static void osetbn(Obj *o, CK_ATTRIBUTE_TYPE t, EVP_PKEY *pk, const char *name, int padto)
{
	BIGNUM *b = NULL;
	unsigned char *buf;
	int n;

	if (EVP_PKEY_get_bn_param(pk, name, &b) <= 0)
		return;
	n = padto ? padto : BN_num_bytes(b);
	buf = malloc(n + 1);
	BN_bn2binpad(b, buf, n);
	oset(o, t, buf, n);
	OPENSSL_clear_free(buf, n);
	BN_clear_free(b);
}

static EVP_PKEY *rsa_gen(CK_ULONG bits, Attr *e)
{
	EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
	BIGNUM *bn = e ? BN_bin2bn(e->val, e->len, NULL) : NULL;
	EVP_PKEY *pk = NULL;

	if (!e) {
		bn = BN_new();
		BN_set_word(bn, 65537);
	}
	if (c && bn && EVP_PKEY_keygen_init(c) > 0 && EVP_PKEY_CTX_set_rsa_keygen_bits(c, bits) > 0
			&& EVP_PKEY_CTX_set1_rsa_keygen_pubexp(c, bn) > 0)
		EVP_PKEY_generate(c, &pk);
	EVP_PKEY_CTX_free(c);
	BN_free(bn);
	return pk;
}

static const struct { const char *name; unsigned char der[10]; int len, bytes; } g_curves[] = {
	{ "P-256", { 0x06, 0x08, 0x2a, 0x86, 0x48, 0xce, 0x3d, 0x03, 0x01, 0x07 }, 10, 32 },
	{ "P-384", { 0x06, 0x05, 0x2b, 0x81, 0x04, 0x00, 0x22 }, 7, 48 },
	{ "P-521", { 0x06, 0x05, 0x2b, 0x81, 0x04, 0x00, 0x23 }, 7, 66 },
};

static CK_RV gen_pair(Sess *s, CK_MECHANISM_PTR m, CK_ATTRIBUTE_PTR pt, CK_ULONG pn,
		CK_ATTRIBUTE_PTR vt, CK_ULONG vn, CK_OBJECT_HANDLE_PTR hpub, CK_OBJECT_HANDLE_PTR hprv)
{
	CK_RV rv = m && hpub && hprv ? tmpl_check(pt, pn) : CKR_ARGUMENTS_BAD;
	CK_OBJECT_HANDLE_PTR ph[2] = { hpub, hprv };
	EVP_PKEY *pk = NULL;
	Obj *o[2];
	Attr *a;
	int c = -1;

	if (rv || (rv = tmpl_check(vt, vn)))
		return rv;
	if (m->mechanism != CKM_RSA_PKCS_KEY_PAIR_GEN && m->mechanism != CKM_EC_KEY_PAIR_GEN)
		return CKR_MECHANISM_INVALID;
	o[0] = onew(s->slot);
	o[1] = onew(s->slot);
	oadd(o[0], pt, pn);
	oadd(o[1], vt, vn);
	if (m->mechanism == CKM_RSA_PKCS_KEY_PAIR_GEN) {
		CK_ULONG bits = oulong(o[0], CKA_MODULUS_BITS, 0);

		if (!oget(o[0], CKA_MODULUS_BITS))
			rv = CKR_TEMPLATE_INCOMPLETE;
		else if (bits < 512 || bits > 16384)
			rv = CKR_ATTRIBUTE_VALUE_INVALID;
		else if ((pk = rsa_gen(bits, oget(o[0], CKA_PUBLIC_EXPONENT)))) {
			for (int i = 0; i < 2; i++) {
				osetul(o[i], CKA_KEY_TYPE, CKK_RSA);
				osetbn(o[i], CKA_MODULUS, pk, OSSL_PKEY_PARAM_RSA_N, 0);
				osetbn(o[i], CKA_PUBLIC_EXPONENT, pk, OSSL_PKEY_PARAM_RSA_E, 0);
			}
			osetbn(o[1], CKA_PRIVATE_EXPONENT, pk, OSSL_PKEY_PARAM_RSA_D, 0);
			osetbn(o[1], CKA_PRIME_1, pk, OSSL_PKEY_PARAM_RSA_FACTOR1, 0);
			osetbn(o[1], CKA_PRIME_2, pk, OSSL_PKEY_PARAM_RSA_FACTOR2, 0);
			osetbn(o[1], CKA_EXPONENT_1, pk, OSSL_PKEY_PARAM_RSA_EXPONENT1, 0);
			osetbn(o[1], CKA_EXPONENT_2, pk, OSSL_PKEY_PARAM_RSA_EXPONENT2, 0);
			osetbn(o[1], CKA_COEFFICIENT, pk, OSSL_PKEY_PARAM_RSA_COEFFICIENT1, 0);
		}
	} else {
		if (!(a = oget(o[0], CKA_EC_PARAMS)))
			rv = CKR_TEMPLATE_INCOMPLETE;
		for (int i = 0; a && i < 3; i++)
			if (a->len == g_curves[i].len && !memcmp(a->val, g_curves[i].der, a->len))
				c = i;
		if (a && c < 0)
			rv = CKR_CURVE_NOT_SUPPORTED;
		if (!rv && (pk = EVP_PKEY_Q_keygen(NULL, NULL, "EC", g_curves[c].name))) {
			unsigned char pt[160], der[164];
			size_t pl = 0, h = 0;

			EVP_PKEY_get_octet_string_param(pk, OSSL_PKEY_PARAM_PUB_KEY, pt, sizeof pt, &pl);
			der[h++] = 0x04;
			if (pl >= 128)
				der[h++] = 0x81;
			der[h++] = pl;
			memcpy(der + h, pt, pl);
			for (int i = 0; i < 2; i++) {
				osetul(o[i], CKA_KEY_TYPE, CKK_EC);
				oset(o[i], CKA_EC_PARAMS, g_curves[c].der, g_curves[c].len);
			}
			oset(o[0], CKA_EC_POINT, der, h + pl);
			osetbn(o[1], CKA_VALUE, pk, OSSL_PKEY_PARAM_PRIV_KEY, g_curves[c].bytes);
		}
	}
	if (!rv && !pk)
		rv = CKR_DEVICE_ERROR;
	if (!rv) {
		osetul(o[0], CKA_CLASS, CKO_PUBLIC_KEY);
		osetul(o[1], CKA_CLASS, CKO_PRIVATE_KEY);
		gen_flags(o[0], s, m->mechanism);
		gen_flags(o[1], s, m->mechanism);
	}
	EVP_PKEY_free(pk);
	ERR_clear_error();
	return finish(s, o, 2, rv, ph);
}

/* ---- find, destroy, info ---- */

static CK_RV find_init(Sess *s, CK_ATTRIBUTE_PTR t, CK_ULONG n)
{
	if (s->finding)
		return CKR_OPERATION_ACTIVE;
	if (!t && n)
		return CKR_ARGUMENTS_BAD;
	s->nfound = s->pos = 0;
	for (Obj *o = g_objs; o; o = o->next) {
		CK_ULONG i;

		if (!visible(s, o))
			continue;
		for (i = 0; i < n; i++) {
			Attr *a = oget(o, t[i].type);

			if (!a || a->len != t[i].ulValueLen || (a->len && memcmp(a->val, t[i].pValue, a->len)))
				break;
		}
		if (i < n)
			continue;
		s->found = realloc(s->found, (s->nfound + 1) * sizeof(CK_OBJECT_HANDLE));
		s->found[s->nfound++] = o->h;
	}
	s->finding = 1;
	return CKR_OK;
}

static CK_RV find(Sess *s, CK_OBJECT_HANDLE_PTR ph, CK_ULONG max, CK_ULONG_PTR cnt)
{
	if (!s->finding)
		return CKR_OPERATION_NOT_INITIALIZED;
	if (!ph || !cnt)
		return CKR_ARGUMENTS_BAD;
	for (*cnt = 0; *cnt < max && s->pos < s->nfound; (*cnt)++)
		ph[*cnt] = s->found[s->pos++];
	return CKR_OK;
}

static CK_RV find_final(Sess *s)
{
	if (!s->finding)
		return CKR_OPERATION_NOT_INITIALIZED;
	s->finding = 0;
	return CKR_OK;
}

static CK_RV destroy(Sess *s, CK_OBJECT_HANDLE h)
{
	Obj *o = ovis(s, h), **pp = &g_objs;
	int tok;

	if (!o)
		return CKR_OBJECT_HANDLE_INVALID;
	while (*pp != o)
		pp = &(*pp)->next;
	*pp = o->next;
	tok = !o->owner;
	ofree(o);
	if (tok)
		save_state();
	return CKR_OK;
}

static CK_RV get_info(CK_INFO_PTR p)
{
	if (!p)
		return CKR_ARGUMENTS_BAD;
	memset(p, 0, sizeof *p);
	p->cryptokiVersion.major = 2;
	p->cryptokiVersion.minor = 40;
	pad(p->manufacturerID, "p11cat stand-in", 32);
	pad(p->libraryDescription, "HSM stand-in PKCS#11 module", 32);
	p->libraryVersion.major = 1;
	return CKR_OK;
}

static CK_RV slot_list(CK_BBOOL present, CK_SLOT_ID_PTR l, CK_ULONG_PTR n)
{
	if (!n)
		return CKR_ARGUMENTS_BAD;
	if (l && *n < g_nslots) {
		*n = g_nslots;
		return CKR_BUFFER_TOO_SMALL;
	}
	for (CK_ULONG i = 0; l && i < g_nslots; i++)
		l[i] = i;
	*n = g_nslots;
	return CKR_OK;
}

static CK_RV slot_info(CK_SLOT_ID id, CK_SLOT_INFO_PTR p)
{
	char d[48];

	if (id >= g_nslots)
		return CKR_SLOT_ID_INVALID;
	if (!p)
		return CKR_ARGUMENTS_BAD;
	snprintf(d, sizeof d, "HSM stand-in slot %lu", id);
	pad(p->slotDescription, d, 64);
	pad(p->manufacturerID, "p11cat stand-in", 32);
	p->flags = CKF_TOKEN_PRESENT;
	p->hardwareVersion.major = p->firmwareVersion.major = 1;
	p->hardwareVersion.minor = p->firmwareVersion.minor = 0;
	return CKR_OK;
}

static CK_RV token_info(CK_SLOT_ID id, CK_TOKEN_INFO_PTR p)
{
	char sn[17], t[24];
	Slot *sl;

	if (id >= g_nslots)
		return CKR_SLOT_ID_INVALID;
	sl = &g_slots[id];
	if (!p)
		return CKR_ARGUMENTS_BAD;
	memset(p, 0, sizeof *p);
	memcpy(p->label, sl->label, 32);
	pad(p->manufacturerID, "p11cat stand-in", 32);
	pad(p->model, "stand-in", 16);
	snprintf(sn, sizeof sn, "SLOT%04lu", id % 10000);
	pad(p->serialNumber, sn, 16);
	p->flags = CKF_LOGIN_REQUIRED | (sl->has_so ? CKF_TOKEN_INITIALIZED : 0)
		| (sl->has_user ? CKF_USER_PIN_INITIALIZED : 0);
	for (Sess *s = g_sess; s; s = s->next)
		if (s->slot == id) {
			p->ulSessionCount++;
			p->ulRwSessionCount += !!(s->flags & CKF_RW_SESSION);
		}
	p->ulMaxSessionCount = p->ulMaxRwSessionCount = 1024;
	p->ulMinPinLen = 4;
	p->ulMaxPinLen = 64;
	p->ulTotalPublicMemory = p->ulFreePublicMemory = 1 << 20;
	p->ulTotalPrivateMemory = p->ulFreePrivateMemory = 1 << 20;
	p->hardwareVersion.major = p->firmwareVersion.major = 1;
	now(t, sizeof t);	/* "YYYY-MM-DD hh:mm:ss" -> "YYYYMMDDhhmmss00" */
	snprintf(sn, sizeof sn, "%.4s%.2s%.2s%.2s%.2s%.2s00", t, t + 5, t + 8, t + 11, t + 14, t + 17);
	memcpy(p->utcTime, sn, 16);
	return CKR_OK;
}

static CK_RV open_sess(CK_SLOT_ID id, CK_FLAGS fl, CK_SESSION_HANDLE_PTR ph)
{
	Sess *s;

	if (id >= g_nslots)
		return CKR_SLOT_ID_INVALID;
	if (!(fl & CKF_SERIAL_SESSION))
		return CKR_SESSION_PARALLEL_NOT_SUPPORTED;
	if (!ph)
		return CKR_ARGUMENTS_BAD;
	s = calloc(1, sizeof *s);
	s->h = g_nexth++;
	s->slot = id;
	s->flags = fl;
	s->next = g_sess;
	g_sess = s;
	*ph = s->h;
	return CKR_OK;
}

static CK_RV close_all(CK_SLOT_ID id)
{
	if (id >= g_nslots)
		return CKR_SLOT_ID_INVALID;
	for (Sess *s = g_sess, *nx; s; s = nx) {
		nx = s->next;
		if (s->slot == id)
			close_sess(s);
	}
	return CKR_OK;
}

static CK_RV logout(Sess *s)
{
	if (!g_slots[s->slot].auth)
		return CKR_USER_NOT_LOGGED_IN;
	g_slots[s->slot].auth = 0;
	return CKR_OK;
}

static CK_RV initialize(void)
{
	CK_RV rv;
	FILE *f;

	if (g_init)
		return CKR_CRYPTOKI_ALREADY_INITIALIZED;
	if ((rv = load_cfg())) {
		reset();
		return rv;
	}
	g_slots = calloc(g_nslots, sizeof(Slot));
	for (CK_ULONG i = 0; i < g_nslots; i++)
		memset(g_slots[i].label, ' ', 32);
	if ((f = fopen(g_statepath, "r"))) {
		parse(f, 0, 0, 0, NULL);
		fclose(f);
	} else if (save_state()) {
		reset();
		return CKR_GENERAL_ERROR;
	}
	g_init = 1;
	return CKR_OK;
}

/* ---- the PKCS#11 entry points ---- */

#define API(call) { \
	CK_RV rv_; \
	pthread_mutex_lock(&g_mx); \
	rv_ = g_init ? (call) : CKR_CRYPTOKI_NOT_INITIALIZED; \
	pthread_mutex_unlock(&g_mx); \
	return rv_; }
#define SAPI(h, call) { \
	CK_RV rv_; \
	Sess *s; \
	pthread_mutex_lock(&g_mx); \
	rv_ = !g_init ? CKR_CRYPTOKI_NOT_INITIALIZED : !(s = sess(h)) ? CKR_SESSION_HANDLE_INVALID : (call); \
	pthread_mutex_unlock(&g_mx); \
	return rv_; }
#define NS(name, args) CK_RV name args { return CKR_FUNCTION_NOT_SUPPORTED; }

CK_RV C_Initialize(CK_VOID_PTR args)
{
	CK_RV rv;

	pthread_mutex_lock(&g_mx);
	rv = initialize();
	pthread_mutex_unlock(&g_mx);
	return rv;
}

CK_RV C_Finalize(CK_VOID_PTR r) API((reset(), CKR_OK))
CK_RV C_GetInfo(CK_INFO_PTR p) API(get_info(p))
CK_RV C_GetSlotList(CK_BBOOL tp, CK_SLOT_ID_PTR l, CK_ULONG_PTR n) API(slot_list(tp, l, n))
CK_RV C_GetSlotInfo(CK_SLOT_ID id, CK_SLOT_INFO_PTR p) API(slot_info(id, p))
CK_RV C_GetTokenInfo(CK_SLOT_ID id, CK_TOKEN_INFO_PTR p) API(token_info(id, p))
NS(C_GetMechanismList, (CK_SLOT_ID id, CK_MECHANISM_TYPE_PTR l, CK_ULONG_PTR n))
NS(C_GetMechanismInfo, (CK_SLOT_ID id, CK_MECHANISM_TYPE m, CK_MECHANISM_INFO_PTR p))
CK_RV C_InitToken(CK_SLOT_ID id, CK_UTF8CHAR_PTR pin, CK_ULONG len, CK_UTF8CHAR_PTR label)
	API(init_token(id, pin, len, label))
CK_RV C_InitPIN(CK_SESSION_HANDLE h, CK_UTF8CHAR_PTR pin, CK_ULONG len) SAPI(h, init_pin(s, pin, len))
CK_RV C_SetPIN(CK_SESSION_HANDLE h, CK_UTF8CHAR_PTR o, CK_ULONG ol, CK_UTF8CHAR_PTR n, CK_ULONG nl)
	SAPI(h, set_pin(s, o, ol, n, nl))
CK_RV C_OpenSession(CK_SLOT_ID id, CK_FLAGS fl, CK_VOID_PTR app, CK_NOTIFY nf, CK_SESSION_HANDLE_PTR ph)
	API(open_sess(id, fl, ph))
CK_RV C_CloseSession(CK_SESSION_HANDLE h) SAPI(h, (close_sess(s), CKR_OK))
CK_RV C_CloseAllSessions(CK_SLOT_ID id) API(close_all(id))
NS(C_GetSessionInfo, (CK_SESSION_HANDLE h, CK_SESSION_INFO_PTR p))
CK_RV C_Login(CK_SESSION_HANDLE h, CK_USER_TYPE ut, CK_UTF8CHAR_PTR pin, CK_ULONG len) SAPI(h, login(s, ut, pin, len))
CK_RV C_Logout(CK_SESSION_HANDLE h) SAPI(h, logout(s))
CK_RV C_CreateObject(CK_SESSION_HANDLE h, CK_ATTRIBUTE_PTR t, CK_ULONG n, CK_OBJECT_HANDLE_PTR ph)
	SAPI(h, create(s, t, n, ph))
CK_RV C_DestroyObject(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE o) SAPI(h, destroy(s, o))
CK_RV C_GetAttributeValue(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE o, CK_ATTRIBUTE_PTR t, CK_ULONG n)
{
	/* the local configuration is the module's own: readable without a session */
	if (h == CK_INVALID_HANDLE && o == H_LOCAL)
		API(get_attrs(NULL, o, t, n))
	SAPI(h, get_attrs(s, o, t, n))
}
CK_RV C_SetAttributeValue(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE o, CK_ATTRIBUTE_PTR t, CK_ULONG n)
	SAPI(h, set_attrs(s, o, t, n))
CK_RV C_FindObjectsInit(CK_SESSION_HANDLE h, CK_ATTRIBUTE_PTR t, CK_ULONG n) SAPI(h, find_init(s, t, n))
CK_RV C_FindObjects(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE_PTR p, CK_ULONG max, CK_ULONG_PTR n)
	SAPI(h, find(s, p, max, n))
CK_RV C_FindObjectsFinal(CK_SESSION_HANDLE h) SAPI(h, find_final(s))
CK_RV C_GenerateKey(CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_ATTRIBUTE_PTR t, CK_ULONG n, CK_OBJECT_HANDLE_PTR ph)
	SAPI(h, gen_key(s, m, t, n, ph))
CK_RV C_GenerateKeyPair(CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_ATTRIBUTE_PTR pt, CK_ULONG pn,
		CK_ATTRIBUTE_PTR vt, CK_ULONG vn, CK_OBJECT_HANDLE_PTR hpub, CK_OBJECT_HANDLE_PTR hprv)
	SAPI(h, gen_pair(s, m, pt, pn, vt, vn, hpub, hprv))
NS(C_GenerateRandom, (CK_SESSION_HANDLE h, CK_BYTE_PTR p, CK_ULONG n))

NS(C_GetOperationState, (CK_SESSION_HANDLE h, CK_BYTE_PTR p, CK_ULONG_PTR n))
NS(C_SetOperationState, (CK_SESSION_HANDLE h, CK_BYTE_PTR p, CK_ULONG n, CK_OBJECT_HANDLE e, CK_OBJECT_HANDLE a))
NS(C_CopyObject, (CK_SESSION_HANDLE h, CK_OBJECT_HANDLE o, CK_ATTRIBUTE_PTR t, CK_ULONG n, CK_OBJECT_HANDLE_PTR p))
NS(C_GetObjectSize, (CK_SESSION_HANDLE h, CK_OBJECT_HANDLE o, CK_ULONG_PTR n))
NS(C_EncryptInit, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k))
NS(C_Encrypt, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dl, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_EncryptUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dl, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_EncryptFinal, (CK_SESSION_HANDLE h, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_DecryptInit, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k))
NS(C_Decrypt, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dl, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_DecryptUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dl, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_DecryptFinal, (CK_SESSION_HANDLE h, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_DigestInit, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m))
NS(C_Digest, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dl, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_DigestUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dl))
NS(C_DigestKey, (CK_SESSION_HANDLE h, CK_OBJECT_HANDLE k))
NS(C_DigestFinal, (CK_SESSION_HANDLE h, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_SignInit, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k))
NS(C_Sign, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dl, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_SignUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dl))
NS(C_SignFinal, (CK_SESSION_HANDLE h, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_SignRecoverInit, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k))
NS(C_SignRecover, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dl, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_VerifyInit, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k))
NS(C_Verify, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dl, CK_BYTE_PTR sg, CK_ULONG sl))
NS(C_VerifyUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dl))
NS(C_VerifyFinal, (CK_SESSION_HANDLE h, CK_BYTE_PTR sg, CK_ULONG sl))
NS(C_VerifyRecoverInit, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k))
NS(C_VerifyRecover, (CK_SESSION_HANDLE h, CK_BYTE_PTR sg, CK_ULONG sl, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_DigestEncryptUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dl, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_DecryptDigestUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dl, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_SignEncryptUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dl, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_DecryptVerifyUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dl, CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_WrapKey, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE w, CK_OBJECT_HANDLE k,
	CK_BYTE_PTR o, CK_ULONG_PTR ol))
NS(C_UnwrapKey, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE u, CK_BYTE_PTR w, CK_ULONG wl,
	CK_ATTRIBUTE_PTR t, CK_ULONG n, CK_OBJECT_HANDLE_PTR p))
NS(C_DeriveKey, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE b, CK_ATTRIBUTE_PTR t, CK_ULONG n,
	CK_OBJECT_HANDLE_PTR p))
NS(C_SeedRandom, (CK_SESSION_HANDLE h, CK_BYTE_PTR p, CK_ULONG n))
NS(C_GetFunctionStatus, (CK_SESSION_HANDLE h))
NS(C_CancelFunction, (CK_SESSION_HANDLE h))
NS(C_WaitForSlotEvent, (CK_FLAGS fl, CK_SLOT_ID_PTR id, CK_VOID_PTR r))

static CK_FUNCTION_LIST g_list = {
	{ 2, 40 }, C_Initialize, C_Finalize, C_GetInfo, C_GetFunctionList, C_GetSlotList, C_GetSlotInfo,
	C_GetTokenInfo, C_GetMechanismList, C_GetMechanismInfo, C_InitToken, C_InitPIN, C_SetPIN,
	C_OpenSession, C_CloseSession, C_CloseAllSessions, C_GetSessionInfo, C_GetOperationState,
	C_SetOperationState, C_Login, C_Logout, C_CreateObject, C_CopyObject, C_DestroyObject,
	C_GetObjectSize, C_GetAttributeValue, C_SetAttributeValue, C_FindObjectsInit, C_FindObjects,
	C_FindObjectsFinal, C_EncryptInit, C_Encrypt, C_EncryptUpdate, C_EncryptFinal, C_DecryptInit,
	C_Decrypt, C_DecryptUpdate, C_DecryptFinal, C_DigestInit, C_Digest, C_DigestUpdate, C_DigestKey,
	C_DigestFinal, C_SignInit, C_Sign, C_SignUpdate, C_SignFinal, C_SignRecoverInit, C_SignRecover,
	C_VerifyInit, C_Verify, C_VerifyUpdate, C_VerifyFinal, C_VerifyRecoverInit, C_VerifyRecover,
	C_DigestEncryptUpdate, C_DecryptDigestUpdate, C_SignEncryptUpdate, C_DecryptVerifyUpdate,
	C_GenerateKey, C_GenerateKeyPair, C_WrapKey, C_UnwrapKey, C_DeriveKey, C_SeedRandom,
	C_GenerateRandom, C_GetFunctionStatus, C_CancelFunction, C_WaitForSlotEvent
};

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR pp)
{
	if (!pp)
		return CKR_ARGUMENTS_BAD;
	*pp = &g_list;
	return CKR_OK;
}

/* ---- the HSM's extra functions ---- */

static CK_RV delete_so(Sess *s, int so)
{
	Slot *sl = &g_slots[s->slot];

	if (!(sl->auth & AUTH_ADMIN))
		return CKR_USER_NOT_LOGGED_IN;
	if (so) {
		odestroy_where(s->slot, NONE);
		memset(sl->label, ' ', 32);
		sl->has_so = 0;
		sl->auth &= ~AUTH_SO;
	}
	sl->has_user = 0;
	sl->auth &= ~AUTH_USER;
	save_state();
	return CKR_OK;
}

static CK_RV backup_keys(Sess *s, const char *file, CK_BBOOL ext, const char *pw, CK_ULONG *count)
{
	Slot *sl = &g_slots[s->slot];
	CK_ULONG n = 0, ne = 0;
	char t[32];
	FILE *f;

	if (!file || !count)
		return CKR_ARGUMENTS_BAD;
	if (!(sl->auth & (AUTH_USER | AUTH_SO)))
		return CKR_USER_NOT_LOGGED_IN;
	for (Obj *o = g_objs; o; o = o->next)
		if (o->slot == s->slot && !o->owner && is_key(o) && o->ext == !!ext) {
			n++;
			ne += o->ext;
		}
	if (!(f = fopen(file, "w")))
		return CKR_ARGUMENTS_BAD;
	now(t, sizeof t);
	fprintf(f, "P11HSM-BACKUP 1\nkind=keys\nslot=%lu\ntime=%s\nkeys=%lu\nexternal=%lu\ninternal=%lu\n--\n",
		s->slot, t, n, ne, n - ne);
	write_objs(f, s->slot, !!ext, 1);
	if (fclose(f))
		return CKR_DEVICE_ERROR;
	if (pw && *pw) {	/* the slot's backup password: its hash is CKA_CFG_SLOT_BACKUP_PASS_HASH */
		sha(pw, strlen(pw), sl->bkhash);
		save_state();
	}
	*count = n;
	return CKR_OK;
}

static CK_RV restore(Sess *s, const char *file, int keys, CK_BBOOL ext, CK_ULONG *cnt)
{
	Slot *sl = &g_slots[s->slot];
	char info[1024];
	CK_RV rv;
	FILE *f;

	if (!file)
		return CKR_ARGUMENTS_BAD;
	if (!(sl->auth & (keys ? AUTH_USER : AUTH_SO | AUTH_ADMIN)))
		return CKR_USER_NOT_LOGGED_IN;
	if (!(f = fopen(file, "r")))
		return CKR_ARGUMENTS_BAD;
	rv = read_header(f, info, sizeof info);
	if (!rv && strncmp(info, keys ? "kind=keys," : "kind=config,", keys ? 10 : 12))
		rv = CKR_DATA_INVALID;
	if (!rv) {
		parse(f, keys ? 1 : 2, s->slot, !!ext, cnt);
		save_state();
	}
	fclose(f);
	return rv;
}

static CK_RV restore_keys(Sess *s, const char *file, CK_BBOOL ext, CK_ULONG *next, CK_ULONG *nint)
{
	CK_ULONG cnt[2] = { 0, 0 };
	CK_RV rv = restore(s, file, 1, ext, cnt);

	if (next)
		*next = cnt[0];
	if (nint)
		*nint = cnt[1];
	return rv;
}

static CK_RV backup_config(Sess *s, const char *file)
{
	Slot *sl = &g_slots[s->slot];
	int n = 0, i;
	char t[32];
	FILE *f;

	if (!file)
		return CKR_ARGUMENTS_BAD;
	if (!(sl->auth & (AUTH_SO | AUTH_ADMIN)))
		return CKR_USER_NOT_LOGGED_IN;
	if (!(f = fopen(file, "w")))
		return CKR_ARGUMENTS_BAD;
	for (i = 0; i < NCFG; i++)
		n += (cfg_kind(i) != 2) + sl->set[i];
	now(t, sizeof t);
	fprintf(f, "P11HSM-BACKUP 1\nkind=config\nslot=%lu\ntime=%s\nsettings=%d\n--\n", s->slot, t, n);
	for (i = 0; i < NCFG; i++)
		if (cfg_kind(i) != 2)
			fprintf(f, "G %lx %lx\n", CFG_FIRST + i, g_cfg[i]);
	for (i = 0; i < NCFG; i++)
		if (sl->set[i])
			fprintf(f, "C %lu %lx %lx\n", s->slot, CFG_FIRST + i, sl->cfg[i]);
	return fclose(f) ? CKR_DEVICE_ERROR : CKR_OK;
}

static CK_RV auth_state(Sess *s, CK_ULONG *state)
{
	if (!state)
		return CKR_ARGUMENTS_BAD;
	*state = g_slots[s->slot].auth;
	return CKR_OK;
}

CK_RV HSM_GetAuthState(CK_SESSION_HANDLE h, CK_ULONG *state) SAPI(h, auth_state(s, state))
CK_RV HSM_DeleteSO(CK_SESSION_HANDLE h) SAPI(h, delete_so(s, 1))
CK_RV HSM_DeleteUser(CK_SESSION_HANDLE h) SAPI(h, delete_so(s, 0))
CK_RV HSM_BackupKeys(CK_SESSION_HANDLE h, const char *file, CK_BBOOL external, const char *password, CK_ULONG *count)
	SAPI(h, backup_keys(s, file, external, password, count))
CK_RV HSM_RestoreKeys(CK_SESSION_HANDLE h, const char *file, CK_BBOOL external, CK_ULONG *extInFile, CK_ULONG *intInFile)
	SAPI(h, restore_keys(s, file, external, extInFile, intInFile))
CK_RV HSM_BackupConfig(CK_SESSION_HANDLE h, const char *file) SAPI(h, backup_config(s, file))
CK_RV HSM_RestoreConfig(CK_SESSION_HANDLE h, const char *file) SAPI(h, restore(s, file, 0, 0, NULL))

CK_RV HSM_GetBackupInfo(const char *file, char *buf, CK_ULONG *len)
{
	char info[1024];
	CK_ULONG n;
	CK_RV rv;
	FILE *f;

	if (!file || !len || !(f = fopen(file, "r")))
		return CKR_ARGUMENTS_BAD;
	rv = read_header(f, info, sizeof info);
	fclose(f);
	if (rv)
		return rv;
	n = strlen(info) + 1;
	if (buf && *len < n)
		rv = CKR_BUFFER_TOO_SMALL;
	else if (buf)
		memcpy(buf, info, n);
	*len = n;
	return rv;
}
