/*
 * Wraps a receiver implemented in the cast22 native library. start first stops any running
 * instance, then keeps the handle returned by nativeStart. stop passes that handle to nativeStop.
 * A handle of zero means nothing is running. The private on methods only forward each call to the
 * Sink given at construction.
 */
package dev.elias.cast22;

final class NativeReceiver {
    static {
        System.loadLibrary("cast22");
    }

    interface Sink {
        void event(String kind, String value);
        void video(byte[] data, long timestampNanos);
        void pcm(short[] samples, int sampleRate, int channels, long timestampNanos);
        void format(int width, int height);
    }

    private final Sink sink;
    private long handle;

    NativeReceiver(Sink sink) {
        this.sink = sink;
    }

    synchronized void start(
        String name, String id, String certificatePath, int maxHeight,
        int fps, boolean pin, boolean audio
    ) {
        stop();
        handle = nativeStart(name, id, certificatePath, maxHeight, fps, pin, audio);
    }

    synchronized void stop() {
        if (handle == 0) return;
        // The field is cleared before nativeStop, so a second stop returns at the zero check
        // instead of passing the same handle again.
        long old = handle;
        handle = 0;
        nativeStop(old);
    }

    private void onEvent(String kind, String value) { sink.event(kind, value); }
    private void onVideo(byte[] data, long timestampNanos) { sink.video(data, timestampNanos); }
    private void onPcm(short[] samples, int sampleRate, int channels, long timestampNanos) {
        sink.pcm(samples, sampleRate, channels, timestampNanos);
    }
    private void onFormat(int width, int height) { sink.format(width, height); }

    private native long nativeStart(
        String name, String id, String certificatePath, int maxHeight,
        int fps, boolean pin, boolean audio
    );
    private native void nativeStop(long handle);
}
