/*
 * Decodes H.264 Annex-B frames into a Surface using MediaCodec. The synchronized sink methods run
 * on the caller's thread. They pull the SPS and PPS out of each frame, drop frames until a
 * keyframe arrives, and put frames tagged with the current epoch into a bounded queue. A worker
 * thread polls that queue, feeds the codec and renders its output. Raising the epoch is the shared
 * signal: it discards queued frames and makes the worker release the codec and build a new one.
 */
package dev.elias.cast22;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

final class VideoDecoder implements ReceiverService.VideoSink, AutoCloseable {
    interface FormatListener { void changed(int width, int height); }
    private static final class Frame {
        /**
         * Each frame carries its own copy of the parameter sets and size, so the worker can
         * configure a codec without reading producer fields.
         */
        final byte[] data; final long pts; final int epoch; final byte[] sps, pps; final int width, height;
        Frame(byte[] data, long pts, int epoch, byte[] sps, byte[] pps, int width, int height) { this.data = data; this.pts = pts; this.epoch = epoch; this.sps = sps; this.pps = pps; this.width = width; this.height = height; }
    }
    private final Surface surface; private final FormatListener listener; private final ArrayBlockingQueue<Frame> queue = new ArrayBlockingQueue<>(12);
    /**
     * Only epoch and running are read by the worker. The remaining mutable fields are used only
     * inside the synchronized methods.
     */
    private final Thread worker; private volatile boolean running = true; private volatile int epoch; private int width=1920,height=1080; private byte[] sps,pps; private boolean awaitingKeyframe=true;

    VideoDecoder(Surface surface, FormatListener listener) { this.surface=surface; this.listener=listener; worker=new Thread(this::decode,"22Cast video"); worker.start(); }

    @Override public synchronized void frame(byte[] f, long pts) {
        if (!running || f == null || f.length == 0) return;
        byte[] nextSps = nal(f,7), nextPps = nal(f,8);
        // A full queue is treated like a stream change, so the caller never blocks. For example,
        // with 12 frames queued, the next frame clears the queue and raises the epoch, and it is
        // then kept only if it contains an IDR slice.
        boolean parameterSetsOrJump = (nextSps != null && !Arrays.equals(sps,nextSps)) || (nextPps != null && !Arrays.equals(pps,nextPps)) || queue.remainingCapacity()==0;
        if (nextSps != null) sps = nextSps; if (nextPps != null) pps = nextPps;
        if (parameterSetsOrJump) { queue.clear(); epoch++; awaitingKeyframe = true; }
        // Nothing is queued until both an SPS and a PPS have been seen.
        if (sps == null || pps == null) return;
        // After any epoch change, frames without an IDR slice (type 5) are dropped, because a
        // fresh decoder cannot start from them.
        if (awaitingKeyframe) { if (nal(f,5) == null) return; awaitingKeyframe=false; }
        // The only thread that adds to the queue holds this lock, and a full queue was cleared
        // above, so the offer has room.
        queue.offer(new Frame(f,pts,epoch,sps,pps,width,height));
    }

    @Override public synchronized void format(int newWidth,int newHeight){
        if(newWidth<=0||newHeight<=0||(width==newWidth&&height==newHeight)) return;
        // The listener runs on the caller's thread while the lock is held.
        width=newWidth;height=newHeight;queue.clear();epoch++;awaitingKeyframe=true;listener.changed(width,height);
    }
    /**
     * Clearing the parameter sets drops all frames until a new SPS and PPS arrive.
     */
    @Override public synchronized void reset(){queue.clear();sps=pps=null;epoch++;awaitingKeyframe=true;}

    // Returns the first NAL unit of the given type (with its start code) up to the next start code, or null.
    private static byte[] nal(byte[] f,int type){int start=-1;for(int i=0;i+3<f.length;i++){int prefix=f[i]==0&&f[i+1]==0&&f[i+2]==1?3:(i+4<f.length&&f[i]==0&&f[i+1]==0&&f[i+2]==0&&f[i+3]==1?4:0);
            // The NAL type is the low 5 bits of the byte after the start code. For 00 00 00 01 67
            // … 00 00 00 01 68 …, calling nal(f,7) returns the bytes from the first start code up
            // to the second.
            if(prefix==0||i+prefix>=f.length)continue;if(start>=0)return Arrays.copyOfRange(f,start,i);if((f[i+prefix]&0x1f)==type)start=i;i+=prefix-1;}
        return start<0?null:Arrays.copyOfRange(f,start,f.length);} 
    /**
     * Exceptions are swallowed so that release is still attempted when stop fails.
     */
    private static void release(MediaCodec c){if(c==null)return;try{c.stop();}catch(Exception ignored){}try{c.release();}catch(Exception ignored){}}
    // Renders each frame at its wall-clock timestamp plus 100 ms; frames outside the 0..300 ms window are rendered immediately.
    private void drain(MediaCodec c,MediaCodec.BufferInfo info){while(true){int i=c.dequeueOutputBuffer(info,0);if(i==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){MediaFormat fmt=c.getOutputFormat();int w=fmt.getInteger(MediaFormat.KEY_WIDTH),h=fmt.getInteger(MediaFormat.KEY_HEIGHT);if(fmt.containsKey("crop-right")&&fmt.containsKey("crop-left"))w=fmt.getInteger("crop-right")-fmt.getInteger("crop-left")+1;if(fmt.containsKey("crop-bottom")&&fmt.containsKey("crop-top"))h=fmt.getInteger("crop-bottom")-fmt.getInteger("crop-top")+1;listener.changed(w,h);continue;}if(i<0)break;long target=info.presentationTimeUs*1000-System.currentTimeMillis()*1000000+100000000;if(target>0&&target<300000000)c.releaseOutputBuffer(i,System.nanoTime()+target);else c.releaseOutputBuffer(i,true);}}
    /**
     * A pending frame is kept across iterations when no input buffer frees up within 10 ms. After
     * a failure, frames from the broken epoch are discarded until the producer raises the epoch.
     * The pts is divided by 1000 to give MediaCodec microseconds.
     */
    private void decode(){MediaCodec codec=null;Frame pending=null;int codecEpoch=-1,brokenEpoch=-1;MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();try{while(running){try{if(codec!=null&&codecEpoch!=epoch){release(codec);codec=null;}if(pending==null)pending=queue.poll(8,TimeUnit.MILLISECONDS);if(pending!=null&&(pending.epoch!=epoch||pending.epoch==brokenEpoch))pending=null;if(pending!=null){if(codec==null){codecEpoch=pending.epoch;MediaFormat fmt=MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,pending.width,pending.height);fmt.setByteBuffer("csd-0",ByteBuffer.wrap(pending.sps));fmt.setByteBuffer("csd-1",ByteBuffer.wrap(pending.pps));fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,4*1024*1024);if(Build.VERSION.SDK_INT>=30)fmt.setInteger(MediaFormat.KEY_LOW_LATENCY,1);codec=MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);codec.configure(fmt,surface,null,0);codec.start();}int input=codec.dequeueInputBuffer(10000);if(input>=0){ByteBuffer in=codec.getInputBuffer(input);in.clear();if(in.remaining()<pending.data.length)throw new IllegalStateException("Video frame exceeds decoder input capacity");in.put(pending.data);codec.queueInputBuffer(input,0,pending.data.length,pending.pts/1000,0);pending=null;}}if(codec!=null)drain(codec,info);}catch(InterruptedException error){/* the loop condition decides whether to stop */ continue;}catch(Exception error){brokenEpoch=codecEpoch;release(codec);codec=null;pending=null;Log.e("22Cast","Video decoder needs a new stream",error);var receiver=ReceiverService.instance;if(receiver!=null)receiver.event("error","Video decoder failed. Restart the receiver.");}}}finally{release(codec);}}
    /**
     * The wait for the worker is capped at one second. The worker's finally block releases the
     * codec.
     */
    @Override public void close(){running=false;queue.clear();worker.interrupt();try{worker.join(1000);}catch(InterruptedException error){Thread.currentThread().interrupt();}}
}
