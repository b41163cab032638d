/*
 * Stand-in for the native acpcm_laikangning library of the Lakning FHR monitors, which can't be
 * had. It exports anylyseData for LakningDataHandlerV2 and LakningDataHandlerV3: the first 100
 * bytes of a sound frame's body are 4-bit IMA ADPCM (two samples a byte, low nibble first,
 * predictor and step index starting at 0 for each frame), decoded into 200 unsigned 8-bit PCM
 * samples, the format the handlers' AudioTrack plays.
 */
#include <jni.h>

#define ADPCM_BYTES 100

static const int index_table[16] = {
    -1, -1, -1, -1, 2, 4, 6, 8,
    -1, -1, -1, -1, 2, 4, 6, 8
};

static const int step_table[89] = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
    19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
    50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
    130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
    337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
    876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
    2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
    5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
    15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
};

static int decode_nibble(int nibble, int *predictor, int *index)
{
    int step = step_table[*index];
    int diff = step >> 3;
    if (nibble & 4) diff += step;
    if (nibble & 2) diff += step >> 1;
    if (nibble & 1) diff += step >> 2;
    *predictor += (nibble & 8) ? -diff : diff;
    if (*predictor > 32767) *predictor = 32767;
    if (*predictor < -32768) *predictor = -32768;
    *index += index_table[nibble];
    if (*index < 0) *index = 0;
    if (*index > 88) *index = 88;
    return *predictor;
}

/* len is the handlers' frame count (always 1): one frame is decoded per call. */
static void anylyse(JNIEnv *env, jbyteArray data, jbyteArray output)
{
    jsize in_len = (*env)->GetArrayLength(env, data);
    jsize out_len = (*env)->GetArrayLength(env, output);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    int predictor = 0, index = 0, i, n = 0;
    for (i = 0; i < ADPCM_BYTES && i < in_len; i++) {
        int b = in[i] & 0xff;
        int nibbles[2] = { b & 0x0f, b >> 4 };
        int k;
        for (k = 0; k < 2 && n < out_len; k++) {
            int sample = decode_nibble(nibbles[k], &predictor, &index);
            out[n++] = (jbyte) ((sample >> 8) + 128);
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
}

JNIEXPORT void JNICALL
Java_com_bm_ui_bluetooth_strategy_impl_classic_LakningDataHandlerV2_anylyseData(
    JNIEnv *env, jobject self, jbyteArray data, jbyteArray output, jint len)
{
    anylyse(env, data, output);
}

JNIEXPORT void JNICALL
Java_com_bm_ui_bluetooth_strategy_impl_classic_LakningDataHandlerV3_anylyseData(
    JNIEnv *env, jobject self, jbyteArray data, jbyteArray output, jint len)
{
    anylyse(env, data, output);
}
