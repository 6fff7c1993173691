/*
 * Stand-in for the maker's native library libIDCardReader, which can't be had.
 * It holds only the natives that cn.vellafen.CardReaders.IDCardReader calls:
 * - open/close: real work, a serial port (or pseudo-terminal) in raw mode;
 * - getAct: the licence check, which this stand-in always refuses ("");
 * - WltToBmpBuffer: the photo decoder is the maker's licensed code: it decodes nothing.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate)
{
	switch (baudrate) {
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 921600: return B921600;
	default: return 0;
	}
}

JNIEXPORT jobject JNICALL
Java_cn_vellafen_CardReaders_IDCardReader_open(JNIEnv *env, jclass clazz, jstring path, jint baudrate, jint flags)
{
	speed_t speed = to_speed(baudrate);
	const char *name;
	int fd;
	struct termios cfg;
	jclass fdClass;
	jobject fdObject;

	if (speed == 0)
		return NULL;
	name = (*env)->GetStringUTFChars(env, path, NULL);
	fd = open(name, O_RDWR | O_NOCTTY | flags);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd < 0)
		return NULL;
	if (isatty(fd)) {
		if (tcgetattr(fd, &cfg) != 0) {
			close(fd);
			return NULL;
		}
		cfmakeraw(&cfg);
		cfsetispeed(&cfg, speed);
		cfsetospeed(&cfg, speed);
		if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
			close(fd);
			return NULL;
		}
	}

	fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	fdObject = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
	(*env)->SetIntField(env, fdObject, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
	return fdObject;
}

JNIEXPORT void JNICALL
Java_cn_vellafen_CardReaders_IDCardReader_close(JNIEnv *env, jobject thiz)
{
	jclass readerClass = (*env)->FindClass(env, "cn/vellafen/CardReaders/IDCardReader");
	jobject fdObject = (*env)->GetObjectField(env, thiz,
			(*env)->GetFieldID(env, readerClass, "mFd", "Ljava/io/FileDescriptor;"));
	jclass fdClass;
	jint fd;

	if (fdObject == NULL)
		return;
	fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	fd = (*env)->GetIntField(env, fdObject, (*env)->GetFieldID(env, fdClass, "fd", "I"));
	if (fd >= 0)
		close(fd);
}

JNIEXPORT jstring JNICALL
Java_cn_vellafen_CardReaders_IDCardReader_getAct(JNIEnv *env, jobject thiz, jbyteArray account, jbyteArray license, jint code)
{
	/* the licence server's answer: always refused */
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL
Java_cn_vellafen_CardReaders_IDCardReader_WltToBmpBuffer(JNIEnv *env, jobject thiz, jbyteArray wlt, jbyteArray bmp, jstring key)
{
	/* no decoder: the photo stays undecoded */
	return -1;
}
