/*
 * Stand-in for the P9500 label printer's native library "P9500_P9500", loaded by
 * com.evrerix.P9500.P9500. There is no printer here: each call writes the kind of label it would
 * print and that label's text to standard output, and reports success.
 */
#include <jni.h>
#include <stdio.h>

static jboolean label(JNIEnv *env, const char *kind, jstring a, jstring b, const char *flag)
{
	const char *sa = (*env)->GetStringUTFChars(env, a, NULL);
	const char *sb = b != NULL ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;

	if (sa == NULL || (b != NULL && sb == NULL))
		return JNI_FALSE;
	printf("P9500 %s label: %s%s%s%s\n", kind, sa, sb != NULL ? " " : "", sb != NULL ? sb : "",
			flag);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, a, sa);
	if (sb != NULL)
		(*env)->ReleaseStringUTFChars(env, b, sb);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_evrerix_P9500_P9500_print3ByteMACLabel(JNIEnv *env,
		jclass cls, jstring mac)
{
	return label(env, "3-byte MAC", mac, NULL, "");
}

JNIEXPORT jboolean JNICALL Java_com_evrerix_P9500_P9500_printSerNumMACLabel(JNIEnv *env,
		jclass cls, jstring sn, jstring mac)
{
	return label(env, "serial number/MAC", sn, mac, "");
}

JNIEXPORT jboolean JNICALL Java_com_evrerix_P9500_P9500_printBarcode128SN_1MACLabel(JNIEnv *env,
		jclass cls, jstring sn, jstring mac)
{
	return label(env, "Code 128 serial number/MAC barcode", sn, mac, "");
}

JNIEXPORT jboolean JNICALL Java_com_evrerix_P9500_P9500_printForceComLabel(JNIEnv *env,
		jclass cls, jstring sn, jstring mac)
{
	return label(env, "Forcecom", sn, mac, "");
}

JNIEXPORT jboolean JNICALL Java_com_evrerix_P9500_P9500_printTextLabel(JNIEnv *env,
		jclass cls, jstring text, jboolean reverse)
{
	return label(env, "text", text, NULL, reverse ? " (reverse font)" : "");
}

JNIEXPORT jboolean JNICALL Java_com_evrerix_P9500_P9500_printBarcode39Label(JNIEnv *env,
		jclass cls, jstring data, jboolean text)
{
	return label(env, "Code 39 barcode", data, NULL, text ? " (with text)" : "");
}
