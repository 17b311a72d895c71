/*
 * libcomport: the native part of com.evrerix.COM.ComPort, on POSIX termios.
 *
 * A handle is the file descriptor of the open device (never 0, which ComPort reads as failure).
 * Reads never wait: readCom gives -1 and readMultiCom 0 when nothing is waiting. Writes wait
 * until the device takes the bytes. Failures are thrown as java.io.IOException.
 */
#define _GNU_SOURCE /* strverscmp */
#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

/* ComPort's PARITY_* and STOPBITS_* values */
enum { PARITY_NONE, PARITY_ODD, PARITY_EVEN, PARITY_MARK, PARITY_SPACE };
enum { STOPBITS_1, STOPBITS_1POINT5, STOPBITS_2 };

static void throwIO(JNIEnv *env, const char *what, const char *detail)
{
	char msg[512];
	jclass cls = (*env)->FindClass(env, "java/io/IOException");

	snprintf(msg, sizeof msg, "%s: %s", what, detail);
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

static speed_t baudConst(jint baud)
{
	switch (baud) {
	case 50: return B50;
	case 75: return B75;
	case 110: return B110;
	case 134: return B134;
	case 150: return B150;
	case 200: return B200;
	case 300: return B300;
	case 600: return B600;
	case 1200: return B1200;
	case 1800: return B1800;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
#ifdef B460800
	case 460800: return B460800;
#endif
#ifdef B921600
	case 921600: return B921600;
#endif
	default: return B0;
	}
}

JNIEXPORT jint JNICALL Java_com_evrerix_COM_ComPort_openCom(JNIEnv *env, jclass cls,
		jstring port, jint baud, jint databits, jint parity, jint stopbits)
{
	static const tcflag_t sizes[] = { CS5, CS6, CS7, CS8 };
	struct termios tio;
	const char *path;
	speed_t speed = baudConst(baud);
	int fd;

	if (speed == B0) {
		throwIO(env, "Unsupported baud rate", "");
		return 0;
	}
	if (databits < 5 || databits > 8) {
		throwIO(env, "Unsupported data bits", "");
		return 0;
	}
	path = (*env)->GetStringUTFChars(env, port, NULL);
	if (path == NULL)
		return 0;
	/* Opened without waiting for carrier, then switched back to blocking writes */
	fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
	if (fd < 0) {
		throwIO(env, path, strerror(errno));
		(*env)->ReleaseStringUTFChars(env, port, path);
		return 0;
	}
	if (fd == 0) {
		int nfd = fcntl(fd, F_DUPFD, 1);
		close(fd);
		fd = nfd;
	}
	if (fd < 0 || fcntl(fd, F_SETFL, 0) < 0 || tcgetattr(fd, &tio) < 0) {
		throwIO(env, path, strerror(errno));
		if (fd >= 0)
			close(fd);
		(*env)->ReleaseStringUTFChars(env, port, path);
		return 0;
	}

	cfmakeraw(&tio);
	tio.c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB | CRTSCTS);
#ifdef CMSPAR
	tio.c_cflag &= ~CMSPAR;
#endif
	tio.c_cflag |= CLOCAL | CREAD | sizes[databits - 5];
	switch (parity) {
	case PARITY_NONE:
		break;
	case PARITY_ODD:
		tio.c_cflag |= PARENB | PARODD;
		break;
	case PARITY_EVEN:
		tio.c_cflag |= PARENB;
		break;
#ifdef CMSPAR
	case PARITY_MARK:
		tio.c_cflag |= PARENB | PARODD | CMSPAR;
		break;
	case PARITY_SPACE:
		tio.c_cflag |= PARENB | CMSPAR;
		break;
#endif
	default:
		throwIO(env, path, "unsupported parity");
		close(fd);
		(*env)->ReleaseStringUTFChars(env, port, path);
		return 0;
	}
	/* termios has no 1.5 stop bits; the UART sends 1.5 for CSTOPB with 5 data bits */
	if (stopbits == STOPBITS_1POINT5 || stopbits == STOPBITS_2)
		tio.c_cflag |= CSTOPB;
	if (parity != PARITY_NONE)
		tio.c_iflag |= INPCK;
	tio.c_cc[VMIN] = 0;
	tio.c_cc[VTIME] = 0;
	cfsetispeed(&tio, speed);
	cfsetospeed(&tio, speed);
	if (tcsetattr(fd, TCSANOW, &tio) < 0) {
		throwIO(env, path, strerror(errno));
		close(fd);
		fd = 0;
	}
	(*env)->ReleaseStringUTFChars(env, port, path);
	return fd;
}

JNIEXPORT void JNICALL Java_com_evrerix_COM_ComPort_closeCom(JNIEnv *env, jclass cls,
		jint handle, jstring port)
{
	if (close(handle) < 0) {
		const char *path = (*env)->GetStringUTFChars(env, port, NULL);
		throwIO(env, path != NULL ? path : "close", strerror(errno));
		if (path != NULL)
			(*env)->ReleaseStringUTFChars(env, port, path);
	}
}

JNIEXPORT jint JNICALL Java_com_evrerix_COM_ComPort_readCom(JNIEnv *env, jclass cls, jint handle)
{
	unsigned char b;
	ssize_t n = read(handle, &b, 1);

	if (n == 1)
		return b;
	if (n < 0 && errno != EAGAIN && errno != EINTR)
		throwIO(env, "Serial read failed", strerror(errno));
	return -1;
}

JNIEXPORT jint JNICALL Java_com_evrerix_COM_ComPort_readMultiCom(JNIEnv *env, jclass cls,
		jint handle, jbyteArray buf)
{
	jsize len = (*env)->GetArrayLength(env, buf);
	jbyte *tmp;
	ssize_t n;

	if (len == 0)
		return 0;
	tmp = malloc(len);
	if (tmp == NULL) {
		throwIO(env, "Serial read failed", "out of memory");
		return 0;
	}
	n = read(handle, tmp, len);
	if (n > 0) {
		(*env)->SetByteArrayRegion(env, buf, 0, (jsize) n, tmp);
	}
	else {
		if (n < 0 && errno != EAGAIN && errno != EINTR)
			throwIO(env, "Serial read failed", strerror(errno));
		n = 0;
	}
	free(tmp);
	return (jint) n;
}

JNIEXPORT void JNICALL Java_com_evrerix_COM_ComPort_writeCom(JNIEnv *env, jclass cls,
		jint handle, jbyte b)
{
	ssize_t n;

	while ((n = write(handle, &b, 1)) != 1) {
		if (n < 0 && errno != EAGAIN && errno != EINTR) {
			throwIO(env, "Serial write failed", strerror(errno));
			return;
		}
	}
}

JNIEXPORT jint JNICALL Java_com_evrerix_COM_ComPort_writeMultiCom(JNIEnv *env, jclass cls,
		jint handle, jbyteArray buf)
{
	jsize len = (*env)->GetArrayLength(env, buf);
	jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
	ssize_t n;

	if (data == NULL)
		return 0;
	n = write(handle, data, len);
	(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
	if (n < 0) {
		if (errno != EAGAIN && errno != EINTR)
			throwIO(env, "Serial write failed", strerror(errno));
		n = 0;
	}
	return (jint) n;
}

JNIEXPORT void JNICALL Java_com_evrerix_COM_ComPort_flushCom(JNIEnv *env, jclass cls, jint handle)
{
	if (tcflush(handle, TCIOFLUSH) < 0)
		throwIO(env, "Serial flush failed", strerror(errno));
}

static int byVersion(const void *a, const void *b)
{
	return strverscmp(*(char *const *) a, *(char *const *) b);
}

JNIEXPORT jobjectArray JNICALL Java_com_evrerix_COM_ComPort_enumSerialPorts(JNIEnv *env,
		jclass cls)
{
	char **names = NULL;
	size_t count = 0, i;
	struct dirent *e;
	jobjectArray result = NULL;
	jclass strCls;
	DIR *dir = opendir("/dev");

	if (dir == NULL) {
		throwIO(env, "/dev", strerror(errno));
		return NULL;
	}
	while ((e = readdir(dir)) != NULL) {
		char **more;

		if (strncmp(e->d_name, "ttyS", 4) != 0 && strncmp(e->d_name, "ttyUSB", 6) != 0
				&& strncmp(e->d_name, "ttyACM", 6) != 0)
			continue;
		more = realloc(names, (count + 1) * sizeof *names);
		if (more == NULL)
			break;
		names = more;
		names[count] = malloc(strlen(e->d_name) + 6);
		if (names[count] == NULL)
			break;
		sprintf(names[count++], "/dev/%s", e->d_name);
	}
	closedir(dir);
	qsort(names, count, sizeof *names, byVersion);

	strCls = (*env)->FindClass(env, "java/lang/String");
	if (strCls != NULL)
		result = (*env)->NewObjectArray(env, (jsize) count, strCls, NULL);
	for (i = 0; i < count; i++) {
		if (result != NULL) {
			jstring s = (*env)->NewStringUTF(env, names[i]);
			(*env)->SetObjectArrayElement(env, result, (jsize) i, s);
			(*env)->DeleteLocalRef(env, s);
		}
		free(names[i]);
	}
	free(names);
	return result;
}
