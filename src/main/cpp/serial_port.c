/*
 * JNI side of DirectScalePort: puts an open serial descriptor into raw 8N1 mode at a baud rate.
 * Returns 0, or the errno of the termios call that failed.
 */
#include <jni.h>
#include <errno.h>
#include <termios.h>

static speed_t to_speed(jint baud) {
    switch (baud) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        default: return 0;
    }
}

JNIEXPORT jint JNICALL
Java_com_renvelia_sipo_DirectScalePort_configure8N1(JNIEnv *env, jclass cls, jint fd, jint baud) {
    struct termios tio;
    speed_t speed = to_speed(baud);
    if (speed == 0) return EINVAL;
    if (tcgetattr(fd, &tio) != 0) return errno;
    cfmakeraw(&tio);
    tio.c_cflag &= ~(CSIZE | PARENB | CSTOPB | CRTSCTS);
    tio.c_cflag |= CS8 | CLOCAL | CREAD;
    if (cfsetispeed(&tio, speed) != 0 || cfsetospeed(&tio, speed) != 0) return errno;
    if (tcsetattr(fd, TCSANOW, &tio) != 0) return errno;
    return 0;
}
