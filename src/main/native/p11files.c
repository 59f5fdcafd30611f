/* p11files.c - files of libp11cat read and written with OpenSSL 3: secret key text files,
 * PEM private keys, X.509 certificates (DER or PEM), PKCS#12 files and certificate export. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <errno.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/x509.h>
#include <openssl/pkcs12.h>
#include <openssl/core_names.h>
#include <openssl/objects.h>
#include <openssl/ec.h>
#include <openssl/bn.h>
#include <openssl/err.h>
#include <openssl/crypto.h>
#include <openssl/provider.h>
#include "p11cat.h"

#define NO_KEY_TYPE ((CK_KEY_TYPE)-1)

/* password callback that never prompts: encrypted PEM files fail instead */
static int no_pass(char *buf, int size, int rw, void *u)
{
	(void)buf, (void)size, (void)rw, (void)u;
	return 0;
}

static int file_err(const char *file)
{
	return seterr("%s: %s", file, strerror(errno));
}

/* the whole file, malloc'ed */
static unsigned char *read_all(const char *file, long *len)
{
	FILE *f = fopen(file, "rb");
	unsigned char *b = NULL;
	if (!f)
		return file_err(file), NULL;
	if (fseek(f, 0, SEEK_END) || (*len = ftell(f)) < 0 || fseek(f, 0, SEEK_SET)
		|| !(b = malloc(*len + 1)) || fread(b, 1, *len, f) != (size_t)*len) {
		file_err(file);
		free(b);
		b = NULL;
	}
	fclose(f);
	return b;
}

/* creates one object from a template */
static int create(tmpl *t, CK_OBJECT_HANDLE *h)
{
	return ck("C_CreateObject", F->C_CreateObject(g_sess, t->a, t->n, h));
}

/* the template's values are wiped before they are freed */
static void t_wipe(tmpl *t)
{
	for (CK_ULONG i = 0; i < t->n; i++)
		OPENSSL_cleanse(t->a[i].pValue, t->a[i].ulValueLen);
	t_free(t);
}

int file_key(const char *file, CK_OBJECT_HANDLE *h)
{
	FILE *f;
	char *line = NULL, *name, *val, *e;
	size_t cap = 0;
	int n = 0, ok = 1;
	tmpl t = {0};
	if (!need_sess("C_CreateObject"))
		return 0;
	if (!(f = fopen(file, "r")))
		return file_err(file);
	t_ulong(&t, CKA_CLASS, CKO_SECRET_KEY);
	t_bool(&t, CKA_TOKEN, 1);
	while (ok && getline(&line, &cap, f) >= 0) {
		n++;
		for (name = line; isspace((unsigned char)*name); name++)
			;
		for (e = name + strlen(name); e > name && isspace((unsigned char)e[-1]); e--)
			;
		*e = 0;
		if (!*name || *name == '#')
			continue;
		if (!(val = strchr(name, '='))) {
			ok = seterr("%s: line %d: NAME=value expected", file, n);
			break;
		}
		for (e = val, *val++ = 0; e > name && isspace((unsigned char)e[-1]); )
			*--e = 0;
		while (isspace((unsigned char)*val))
			val++;
		if (!t_apply_line(&t, name, val, "key file")) {
			char msg[sizeof g_err];
			snprintf(msg, sizeof msg, "%s", g_err);
			ok = seterr("%s: line %d: %s", file, n, msg);
		}
	}
	if (line)
		OPENSSL_cleanse(line, cap);
	free(line);
	fclose(f);
	if (ok && (!t_get(&t, CKA_KEY_TYPE) || !t_get(&t, CKA_VALUE)))
		ok = seterr("%s: not a key file: CKA_KEY_TYPE and CKA_VALUE are needed", file);
	ok = ok && create(&t, h);
	t_wipe(&t);
	return ok;
}

int ec_params_from_name(const char *name, unsigned char **der, CK_ULONG *len)
{
	int nid = EC_curve_nist2nid(name), n;
	ASN1_OBJECT *o;
	EC_GROUP *g;
	unsigned char *p;
	if (nid == NID_undef && (nid = OBJ_sn2nid(name)) == NID_undef && (nid = OBJ_ln2nid(name)) == NID_undef)
		nid = OBJ_txt2nid(name);
	if (nid == NID_undef || !(g = EC_GROUP_new_by_curve_name(nid)))
		return ERR_clear_error(), seterr("unknown EC curve %s", name);
	EC_GROUP_free(g);
	o = OBJ_nid2obj(nid);
	if ((n = i2d_ASN1_OBJECT(o, NULL)) <= 0 || !(*der = p = malloc(n)))
		return seterr("cannot encode the OID of EC curve %s", name);
	*len = i2d_ASN1_OBJECT(o, &p);
	return 1;
}

static CK_KEY_TYPE key_type(const EVP_PKEY *pk)
{
	switch (EVP_PKEY_get_base_id(pk)) {
	case EVP_PKEY_RSA: case EVP_PKEY_RSA_PSS: return CKK_RSA;
	case EVP_PKEY_EC: return CKK_EC;
	default: return NO_KEY_TYPE;
	}
}

/* a BIGNUM parameter of pk into the template (pad: fixed length, 0 none); -1 when pk lacks it */
static int t_bn(tmpl *t, CK_ATTRIBUTE_TYPE type, const EVP_PKEY *pk, const char *param, int pad)
{
	BIGNUM *bn = NULL;
	unsigned char *b;
	int n, ok = 0;
	if (!EVP_PKEY_get_bn_param(pk, param, &bn))
		return ERR_clear_error(), -1;
	if ((n = pad ? pad : BN_num_bytes(bn)) < 1)
		n = 1;
	if ((b = malloc(n)) && BN_bn2binpad(bn, b, n) == n)
		ok = t_set(t, type, b, n);
	if (b)
		OPENSSL_cleanse(b, n);
	free(b);
	BN_clear_free(bn);
	return ok;
}

/* the uncompressed public point of an EC key as DER OCTET STRING */
static int t_ec_point(tmpl *t, const EVP_PKEY *pk, int nid)
{
	unsigned char pt[256], *der = NULL;
	size_t l = 0;
	int ok = 0, dl;
	ASN1_OCTET_STRING *os;
	if (!EVP_PKEY_get_octet_string_param(pk, OSSL_PKEY_PARAM_PUB_KEY, pt, sizeof pt, &l) || !l)
		return 0;
	if (pt[0] != 4) {
		EC_GROUP *g = EC_GROUP_new_by_curve_name(nid);
		EC_POINT *p = g ? EC_POINT_new(g) : NULL;
		l = p && EC_POINT_oct2point(g, p, pt, l, NULL)
			? EC_POINT_point2oct(g, p, POINT_CONVERSION_UNCOMPRESSED, pt, sizeof pt, NULL) : 0;
		EC_POINT_free(p);
		EC_GROUP_free(g);
		if (!l)
			return 0;
	}
	if ((os = ASN1_OCTET_STRING_new()) && ASN1_OCTET_STRING_set(os, pt, l)
		&& (dl = i2d_ASN1_OCTET_STRING(os, &der)) > 0)
		ok = t_set(t, CKA_EC_POINT, der, dl);
	OPENSSL_free(der);
	ASN1_OCTET_STRING_free(os);
	return ok;
}

/* the key material of pk (public part, or the private key object's) into the template */
static int key_parts(tmpl *t, EVP_PKEY *pk, int priv, const char *file)
{
	static const struct { CK_ATTRIBUTE_TYPE type; const char *param; } R[] = {
		{CKA_MODULUS, OSSL_PKEY_PARAM_RSA_N}, {CKA_PUBLIC_EXPONENT, OSSL_PKEY_PARAM_RSA_E},
		{CKA_PRIVATE_EXPONENT, OSSL_PKEY_PARAM_RSA_D}, {CKA_PRIME_1, OSSL_PKEY_PARAM_RSA_FACTOR1},
		{CKA_PRIME_2, OSSL_PKEY_PARAM_RSA_FACTOR2}, {CKA_EXPONENT_1, OSSL_PKEY_PARAM_RSA_EXPONENT1},
		{CKA_EXPONENT_2, OSSL_PKEY_PARAM_RSA_EXPONENT2}, {CKA_COEFFICIENT, OSSL_PKEY_PARAM_RSA_COEFFICIENT1},
	};
	CK_KEY_TYPE kt = key_type(pk);
	char name[80];
	unsigned char *der;
	CK_ULONG dl;
	int ok;
	if (kt == NO_KEY_TYPE)
		return seterr("%s: only RSA and EC keys are supported", file);
	t_ulong(t, CKA_CLASS, priv ? CKO_PRIVATE_KEY : CKO_PUBLIC_KEY);
	t_ulong(t, CKA_KEY_TYPE, kt);
	t_del(t, CKA_MODULUS_BITS);
	if (kt == CKK_RSA) {
		for (int i = 0; i < (priv ? 8 : 2); i++)
			if (!(ok = t_bn(t, R[i].type, pk, R[i].param, 0)) || (ok < 0 && i < 3))
				return seterr("%s: RSA key without %s", file, attr_by_code(R[i].type)->name);
		return 1;
	}
	if (!EVP_PKEY_get_utf8_string_param(pk, OSSL_PKEY_PARAM_GROUP_NAME, name, sizeof name, NULL))
		return ERR_clear_error(), seterr("%s: EC key without a named curve", file);
	if (!ec_params_from_name(name, &der, &dl))
		return 0;
	ok = t_set(t, CKA_EC_PARAMS, der, dl);
	free(der);
	if (ok && priv && t_bn(t, CKA_VALUE, pk, OSSL_PKEY_PARAM_PRIV_KEY, (EVP_PKEY_get_bits(pk) + 7) / 8) <= 0)
		return seterr("%s: EC key without its private value", file);
	if (ok && !priv && !t_ec_point(t, pk, OBJ_txt2nid(name)))
		return ERR_clear_error(), seterr("%s: EC key without its public point", file);
	return ok;
}

/* CKA_ID of a key pair: SHA-1 of the RSA modulus or of CKA_EC_POINT */
static int sha1_id(const CK_ATTRIBUTE *a, unsigned char id[20])
{
	unsigned int n = 20;
	return a && EVP_Digest(a->pValue, a->ulValueLen, id, &n, EVP_sha1(), NULL);
}

static int key_id(EVP_PKEY *pk, unsigned char id[20], const char *file)
{
	tmpl t = {0};
	int ok = key_parts(&t, pk, 0, file);
	if (ok && !(ok = sha1_id(t_get(&t, CKA_MODULUS) ? t_get(&t, CKA_MODULUS) : t_get(&t, CKA_EC_POINT), id)))
		seterr("%s: cannot compute the key id", file);
	t_free(&t);
	return ok;
}

int keypair_id(CK_OBJECT_HANDLE pub, CK_OBJECT_HANDLE prv)
{
	unsigned char *v = NULL, id[20];
	CK_ULONG len;
	CK_ATTRIBUTE a = {CKA_MODULUS, NULL, 0};
	CK_RV rv;
	int ok;
	if (!need_sess("C_GetAttributeValue"))
		return 0;
	if ((rv = get_attr(pub, CKA_MODULUS, &v, &len)) != CKR_OK)
		rv = get_attr(pub, a.type = CKA_EC_POINT, &v, &len);
	if (!ck("C_GetAttributeValue", rv))
		return 0;
	a.pValue = v;
	a.ulValueLen = len;
	ok = sha1_id(&a, id);
	free(v);
	if (!ok)
		return seterr("cannot compute the key id");
	a.type = CKA_ID;
	a.pValue = id;
	a.ulValueLen = sizeof id;
	return ck("C_SetAttributeValue", F->C_SetAttributeValue(g_sess, pub, &a, 1))
		&& ck("C_SetAttributeValue", F->C_SetAttributeValue(g_sess, prv, &a, 1));
}

/* an i2d result into the template */
static int t_der(tmpl *t, CK_ATTRIBUTE_TYPE type, unsigned char *der, int len)
{
	int ok = len > 0 && t_set(t, type, der, len);
	OPENSSL_free(der);
	return ok;
}

static int cert_parts(tmpl *t, X509 *cert, const char *file)
{
	unsigned char *d[4] = {NULL, NULL, NULL, NULL};
	int l[4];
	l[0] = i2d_X509(cert, &d[0]);
	l[1] = i2d_X509_NAME(X509_get_subject_name(cert), &d[1]);
	l[2] = i2d_X509_NAME(X509_get_issuer_name(cert), &d[2]);
	l[3] = i2d_ASN1_INTEGER(X509_get0_serialNumber(cert), &d[3]);
	if (!(t_der(t, CKA_VALUE, d[0], l[0]) & t_der(t, CKA_SUBJECT, d[1], l[1])
		& t_der(t, CKA_ISSUER, d[2], l[2]) & t_der(t, CKA_SERIAL_NUMBER, d[3], l[3])))
		return seterr("%s: cannot encode the certificate", file);
	return t_ulong(t, CKA_CLASS, CKO_CERTIFICATE) && t_ulong(t, CKA_CERTIFICATE_TYPE, CKC_X_509);
}

/* the common name of the certificate's subject (OPENSSL_malloc'ed) or NULL */
static char *cert_cn(X509 *cert)
{
	X509_NAME *nm = X509_get_subject_name(cert);
	int i = X509_NAME_get_index_by_NID(nm, NID_commonName, -1);
	unsigned char *s = NULL;
	if (i < 0 || ASN1_STRING_to_UTF8(&s, X509_NAME_ENTRY_get_data(X509_NAME_get_entry(nm, i))) < 0)
		return NULL;
	return (char *)s;
}

/* creates the certificate (when cert), the public key and the private key (when priv) of pk,
 * in that order into h: defaults, one CKA_ID, label and subject of the certificate, then the
 * GUI template, then the values of the file */
static int make_objects(const char *file, EVP_PKEY *pk, X509 *cert, int priv,
	const char *certT, const char *pubT, const char *prvT, CK_OBJECT_HANDLE *h)
{
	static const char *what[] = {"certificate", "public key", "private key"};
	const char *spec[] = {certT, pubT, prvT};
	CK_KEY_TYPE kt = key_type(pk);
	unsigned char id[20], *subj = NULL;
	char *cn = NULL;
	int n = (cert != NULL) + 1 + (priv != 0), ok, sl = 0;
	if (!need_sess("C_CreateObject") || !key_id(pk, id, file))
		return 0;
	if (cert) {
		sl = i2d_X509_NAME(X509_get_subject_name(cert), &subj);
		cn = cert_cn(cert);
	}
	for (int i = 0; i < n; i++) {
		int k = cert ? i : i + 1;       /* 0 certificate, 1 public key, 2 private key */
		tmpl t = {0};
		if (k == 0)
			t_defaults_cert(&t);
		else if (k == 1)
			t_defaults_public(&t, kt);
		else
			t_defaults_private(&t, kt);
		t_set(&t, CKA_ID, id, sizeof id);
		if (cn)
			t_set(&t, CKA_LABEL, cn, strlen(cn));
		if (sl > 0)
			t_set(&t, CKA_SUBJECT, subj, sl);
		ok = t_apply(&t, spec[k], what[k])
			&& (k == 0 ? cert_parts(&t, cert, file) : key_parts(&t, pk, k == 2, file))
			&& create(&t, &h[i]);
		t_wipe(&t);
		if (!ok) {
			while (i--)
				F->C_DestroyObject(g_sess, h[i]);
			memset(h, 0, n * sizeof *h);
			break;
		}
	}
	OPENSSL_free(subj);
	OPENSSL_free(cn);
	ERR_clear_error();
	return ok;
}

int file_keypair(const char *file, CK_OBJECT_HANDLE h[2])
{
	FILE *f = fopen(file, "r");
	EVP_PKEY *pk;
	int ok;
	if (!f)
		return file_err(file);
	pk = PEM_read_PrivateKey(f, NULL, no_pass, NULL);
	fclose(f);
	if (!pk)
		return ERR_clear_error(), seterr("%s: not a PEM private key", file);
	ok = make_objects(file, pk, NULL, 1, NULL, NULL, NULL, h);
	EVP_PKEY_free(pk);
	return ok;
}

int file_cert(const char *file, const char *certT, const char *pubT, CK_OBJECT_HANDLE h[2])
{
	long len;
	unsigned char *b = read_all(file, &len);
	const unsigned char *p = b;
	X509 *cert;
	int ok;
	if (!b)
		return 0;
	if (!(cert = d2i_X509(NULL, &p, len))) {
		BIO *bio = BIO_new_mem_buf(b, len);
		cert = bio ? PEM_read_bio_X509(bio, NULL, no_pass, NULL) : NULL;
		BIO_free(bio);
	}
	free(b);
	if (!cert)
		return ERR_clear_error(), seterr("%s: not an X.509 certificate (DER or PEM)", file);
	ok = X509_get0_pubkey(cert) ? make_objects(file, X509_get0_pubkey(cert), cert, 0, certT, pubT, NULL, h)
		: seterr("%s: the certificate's public key cannot be read", file);
	X509_free(cert);
	ERR_clear_error();
	return ok;
}

static OSSL_PROVIDER *legacy;

int file_p12(const char *file, const char *pass, const char *certT, const char *pubT,
	const char *prvT, CK_OBJECT_HANDLE h[3])
{
	long len;
	unsigned char *b = read_all(file, &len);
	const unsigned char *p = b;
	PKCS12 *p12;
	EVP_PKEY *pk = NULL;
	X509 *cert = NULL;
	int ok;
	if (!b)
		return 0;
	p12 = d2i_PKCS12(NULL, &p, len);
	free(b);
	if (!p12)
		return ERR_clear_error(), seterr("%s: not a PKCS#12 file", file);
	if (!pass)
		pass = "";
	/* older files use algorithms of the legacy provider: load it (once) and try again */
	ok = PKCS12_parse(p12, pass, &pk, &cert, NULL) || (!legacy
		&& (legacy = OSSL_PROVIDER_try_load(NULL, "legacy", 1)) && PKCS12_parse(p12, pass, &pk, &cert, NULL));
	PKCS12_free(p12);
	if (!ok)
		ok = seterr("%s: PKCS#12 password incorrect or file damaged", file);
	else if (!pk || !cert)
		ok = seterr("%s: the PKCS#12 file lacks the private key or the certificate", file);
	else
		ok = make_objects(file, pk, cert, 1, certT, pubT, prvT, h);
	EVP_PKEY_free(pk);
	X509_free(cert);
	ERR_clear_error();
	return ok;
}

int file_export_cert(CK_OBJECT_HANDLE h, const char *file)
{
	unsigned char *v = NULL;
	CK_ULONG len, cls = 0;
	FILE *f;
	int ok;
	if (!need_sess("C_GetAttributeValue"))
		return 0;
	if (!ck("C_GetAttributeValue", get_attr(h, CKA_CLASS, &v, &len)))
		return 0;
	if (len == sizeof cls)
		memcpy(&cls, v, len);
	free(v);
	if (cls != CKO_CERTIFICATE)
		return seterr("object %lu is not a certificate", h);
	if (!ck("C_GetAttributeValue", get_attr(h, CKA_VALUE, &v, &len)))
		return 0;
	if (!len)
		ok = seterr("the certificate has no value");
	else if (!(f = fopen(file, "wb")))
		ok = file_err(file);
	else {
		ok = fwrite(v, 1, len, f) == len;
		if (fclose(f) || !ok)
			ok = file_err(file);
	}
	free(v);
	return ok;
}
