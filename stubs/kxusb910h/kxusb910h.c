/*
 * STAND-IN for the USB I2C/SPI adapter's native library (libcalrelor.so). The adapter is a device
 * that is not here, so this library simulates one adapter for the JNI binding
 * calrelor.KXUSB910HBSP. It holds only the native methods the program calls.
 *
 * One adapter (device 0) can be opened. Settings are kept and read back, a failing call raises its
 * error bit, and kxGetError returns and clears the raised bits. An armed slave stays PENDING for
 * about a second; then a simulated bus master reads the slave's outgoing bytes and writes them
 * back: the SPI slave receives those bytes, the I2C slave the first address's address byte(s)
 * followed by those bytes. kxAbort and kxI2CfreeBus end a pending operation with nothing received.
 */
#include <jni.h>
#include <string.h>
#include <time.h>

#define ERROR_FEATURE_COMBINATION   0x0004
#define ERROR_FEATURE_NOT_ENABLED   0x0008
#define ERROR_INVALID_PARAMETER     0x0010
#define ERROR_DEVICE_NOT_FOUND      0x2000
#define ERROR_DEVICE_NOT_OPEN       0x4000

#define STATUS_I2C_SLAVE_PENDING    0x0002
#define STATUS_SPI_SLAVE_PENDING    0x0010
#define STATUS_DATA_AVAILABLE       0x0040

#define FEATURE_I2CSLAVE            0x02
#define FEATURE_SPISLAVE            0x08

#define MAX_DATA                    65536
#define MAX_ADDRS                   16
#define TRANSFER_MS                 1000

static struct {
    int open;
    int features;
    int errors;
    int status;
    long long due;                          /* when the pending transfer completes, in ms */
    jbyte i2cConfig;
    jint spiConfig[3];                      /* flags, word size, max words */
    jint gpioDirs;
    jdouble bitRate, sclTimeout;
    jbyte out[MAX_DATA];
    jsize outLen;
    jshort addrs[MAX_ADDRS];
    jint numAddrs;
    jboolean tenBit;
    jbyte in[MAX_DATA + 2];
    jsize inLen;
    jint numIndices;
} dev = { .bitRate = 100.0, .spiConfig = { 0, 8, 0 } };

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Raises error and returns false. */
static jboolean fail(int error)
{
    dev.errors |= error;
    return JNI_FALSE;
}

/* True when the adapter is open, else raises DEVICE_NOT_OPEN. */
static int isOpen(void)
{
    if (!dev.open)
        fail(ERROR_DEVICE_NOT_OPEN);
    return dev.open;
}

/* Ends a pending operation with nothing received. */
static void endPending(void)
{
    dev.status &= ~(STATUS_I2C_SLAVE_PENDING | STATUS_SPI_SLAVE_PENDING);
    dev.inLen = 0;
    dev.numIndices = 0;
}

/* The simulated bus master's transfer, once it is due. */
static void completeTransfer(void)
{
    if (!(dev.status & (STATUS_I2C_SLAVE_PENDING | STATUS_SPI_SLAVE_PENDING)) || now_ms() < dev.due)
        return;
    dev.inLen = 0;
    dev.numIndices = 0;
    if (dev.status & STATUS_I2C_SLAVE_PENDING) {
        int addr = dev.addrs[0];
        if (dev.tenBit) {
            dev.in[dev.inLen++] = (jbyte) (0xF0 | ((addr >> 7) & 0x06));
            dev.in[dev.inLen++] = (jbyte) (addr & 0xFF);
        } else {
            dev.in[dev.inLen++] = (jbyte) (addr << 1);
        }
        dev.numIndices = 1;
    }
    memcpy(dev.in + dev.inLen, dev.out, dev.outLen);
    dev.inLen += dev.outLen;
    dev.status &= ~(STATUS_I2C_SLAVE_PENDING | STATUS_SPI_SLAVE_PENDING);
    dev.status |= STATUS_DATA_AVAILABLE;
}

JNIEXPORT jint JNICALL Java_calrelor_KXUSB910HBSP_kxFindDevices(JNIEnv *env, jobject obj, jboolean findAll)
{
    return 1;
}

JNIEXPORT jboolean JNICALL Java_calrelor_KXUSB910HBSP_kxOpenDevice(JNIEnv *env, jobject obj, jint devId)
{
    if (devId != 0)
        return fail(ERROR_DEVICE_NOT_FOUND);
    dev.open = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_calrelor_KXUSB910HBSP_kxCloseDevice(JNIEnv *env, jobject obj, jboolean force)
{
    if (!isOpen())
        return JNI_FALSE;
    endPending();
    dev.open = 0;
    dev.features = 0;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_calrelor_KXUSB910HBSP_kxGetSerialString(JNIEnv *env, jobject obj, jint devId)
{
    if (devId != 0) {
        fail(ERROR_DEVICE_NOT_FOUND);
        return NULL;
    }
    return (*env)->NewStringUTF(env, "SIMULATED-0001");
}

JNIEXPORT jint JNICALL Java_calrelor_KXUSB910HBSP_kxGetError(JNIEnv *env, jobject obj)
{
    int errors = dev.errors;
    dev.errors = 0;
    return errors;
}

JNIEXPORT jint JNICALL Java_calrelor_KXUSB910HBSP_kxGetStatus(JNIEnv *env, jobject obj)
{
    if (!isOpen())
        return 0;
    completeTransfer();
    return dev.status;
}

JNIEXPORT jboolean JNICALL Java_calrelor_KXUSB910HBSP_kxEnableFeatures(JNIEnv *env, jobject obj, jbyte flags)
{
    if (!isOpen())
        return JNI_FALSE;
    if ((flags & FEATURE_I2CSLAVE) && (flags & FEATURE_SPISLAVE))
        return fail(ERROR_FEATURE_COMBINATION);
    dev.features = flags;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_calrelor_KXUSB910HBSP_kxSetSlaveData(JNIEnv *env, jobject obj, jbyteArray data, jint size)
{
    if (!isOpen())
        return JNI_FALSE;
    if (!(dev.features & (FEATURE_I2CSLAVE | FEATURE_SPISLAVE)))
        return fail(ERROR_FEATURE_NOT_ENABLED);
    if (size < 0 || size > MAX_DATA || size > (*env)->GetArrayLength(env, data))
        return fail(ERROR_INVALID_PARAMETER);
    (*env)->GetByteArrayRegion(env, data, 0, size, dev.out);
    dev.outLen = size;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_calrelor_KXUSB910HBSP_kxSetSlaveReady(JNIEnv *env, jobject obj, jbyte ready)
{
    if (!isOpen())
        return JNI_FALSE;
    if (!(dev.features & (FEATURE_I2CSLAVE | FEATURE_SPISLAVE)))
        return fail(ERROR_FEATURE_NOT_ENABLED);
    dev.status &= ~STATUS_DATA_AVAILABLE;
    dev.status |= (dev.features & FEATURE_I2CSLAVE) ? STATUS_I2C_SLAVE_PENDING : STATUS_SPI_SLAVE_PENDING;
    dev.due = now_ms() + TRANSFER_MS;
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_calrelor_KXUSB910HBSP_kxGetInData(JNIEnv *env, jobject obj)
{
    if (!isOpen())
        return NULL;
    completeTransfer();
    jbyteArray data = (*env)->NewByteArray(env, dev.inLen);
    (*env)->SetByteArrayRegion(env, data, 0, dev.inLen, dev.in);
    dev.status &= ~STATUS_DATA_AVAILABLE;
    return data;
}

JNIEXPORT jboolean JNICALL Java_calrelor_KXUSB910HBSP_kxAbort(JNIEnv *env, jobject obj)
{
    if (!isOpen())
        return JNI_FALSE;
    endPending();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_calrelor_KXUSB910HBSP_kxI2CsetBitRate(JNIEnv *env, jobject obj, jdouble kbps)
{
    if (!isOpen())
        return JNI_FALSE;
    if (!(kbps >= 31.25 && kbps <= 1500.0))
        return fail(ERROR_INVALID_PARAMETER);
    dev.bitRate = kbps;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_calrelor_KXUSB910HBSP_kxI2CsetSCLtimeout(JNIEnv *env, jobject obj, jdouble ms)
{
    if (!isOpen())
        return JNI_FALSE;
    if (!(ms >= 0.0 && ms <= 32.7))
        return fail(ERROR_INVALID_PARAMETER);
    dev.sclTimeout = ms;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_calrelor_KXUSB910HBSP_kxI2CsetConfig(JNIEnv *env, jobject obj, jbyte flags)
{
    if (!isOpen())
        return JNI_FALSE;
    dev.i2cConfig = flags;
    return JNI_TRUE;
}

JNIEXPORT jbyte JNICALL Java_calrelor_KXUSB910HBSP_kxI2CgetConfig(JNIEnv *env, jobject obj)
{
    if (!isOpen())
        return 0;
    return dev.i2cConfig;
}

JNIEXPORT jboolean JNICALL Java_calrelor_KXUSB910HBSP_kxI2CsetAddr(JNIEnv *env, jobject obj, jshortArray addrs, jint num, jboolean tenBit)
{
    jshort values[MAX_ADDRS];
    if (!isOpen())
        return JNI_FALSE;
    if (!(dev.features & FEATURE_I2CSLAVE))
        return fail(ERROR_FEATURE_NOT_ENABLED);
    if (num < 1 || num > MAX_ADDRS || num > (*env)->GetArrayLength(env, addrs))
        return fail(ERROR_INVALID_PARAMETER);
    (*env)->GetShortArrayRegion(env, addrs, 0, num, values);
    for (int i = 0; i < num; i++) {
        if (values[i] < 0 || values[i] > (tenBit ? 0x3FF : 0x7F))
            return fail(ERROR_INVALID_PARAMETER);
    }
    memcpy(dev.addrs, values, sizeof(jshort) * num);
    dev.numAddrs = num;
    dev.tenBit = tenBit;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_calrelor_KXUSB910HBSP_kxI2CfreeBus(JNIEnv *env, jobject obj)
{
    if (!isOpen())
        return JNI_FALSE;
    if (!(dev.features & FEATURE_I2CSLAVE))
        return fail(ERROR_FEATURE_NOT_ENABLED);
    if (dev.status & STATUS_I2C_SLAVE_PENDING)
        endPending();
    return JNI_TRUE;
}

JNIEXPORT jintArray JNICALL Java_calrelor_KXUSB910HBSP_kxI2CgetAddrIndices(JNIEnv *env, jobject obj)
{
    jint first = 0;
    if (!isOpen())
        return NULL;
    jintArray indices = (*env)->NewIntArray(env, dev.numIndices);
    if (dev.numIndices > 0)
        (*env)->SetIntArrayRegion(env, indices, 0, 1, &first);
    return indices;
}

JNIEXPORT jboolean JNICALL Java_calrelor_KXUSB910HBSP_kxSPIsetConfig(JNIEnv *env, jobject obj, jbyte flags, jint wordSize, jint maxWords)
{
    if (!isOpen())
        return JNI_FALSE;
    if (wordSize < 1 || wordSize > 32 || maxWords < 0)
        return fail(ERROR_INVALID_PARAMETER);
    dev.spiConfig[0] = flags & 0xFF;
    dev.spiConfig[1] = wordSize;
    dev.spiConfig[2] = maxWords;
    return JNI_TRUE;
}

JNIEXPORT jintArray JNICALL Java_calrelor_KXUSB910HBSP_kxSPIgetConfig(JNIEnv *env, jobject obj)
{
    if (!isOpen())
        return NULL;
    jintArray config = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, config, 0, 3, dev.spiConfig);
    return config;
}

JNIEXPORT jboolean JNICALL Java_calrelor_KXUSB910HBSP_kxGPIOsetDir(JNIEnv *env, jobject obj, jint dirs)
{
    if (!isOpen())
        return JNI_FALSE;
    if (dirs & ~0x1FF)
        return fail(ERROR_INVALID_PARAMETER);
    dev.gpioDirs = dirs;
    return JNI_TRUE;
}
