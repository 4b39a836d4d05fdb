package hostaudio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Stand-in audio output, because this machine has no sound card: a Clip that "plays" its sound in
 * real time by appending it to the WAV file of {@link WavOutMixer}, and reports START and STOP as a
 * sound card's clip would (MicroEmulator's player takes STOP as the end of the media). Only what
 * that player uses is supported: open from a stream, start, stop, flush, close, the position.
 */
final class WavOutClip implements Clip, Runnable {
    private static final int CHUNK_MILLIS = 50;
    private final Line.Info info;
    private final Vector<LineListener> listeners = new Vector<LineListener>();
    private AudioFormat format;
    private byte[] data;
    private volatile int position;     // bytes played
    private volatile Thread playing;

    WavOutClip(Line.Info info) {
        this.info = info;
    }

    public void open(AudioInputStream stream) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0; )
            all.write(buffer, 0, n);
        open(stream.getFormat(), all.toByteArray(), 0, all.size());
    }

    public void open(AudioFormat format, byte[] bytes, int offset, int length) {
        if (isOpen())
            throw new IllegalStateException("already open");
        this.format = format;
        data = new byte[length - length % format.getFrameSize()];
        System.arraycopy(bytes, offset, data, 0, data.length);
        position = 0;
        send(LineEvent.Type.OPEN);
    }

    public synchronized void start() {
        if (!isOpen() || playing != null)
            return;
        playing = new Thread(this, "WavOutClip");
        playing.setDaemon(true);
        send(LineEvent.Type.START);
        playing.start();
    }

    /** Writes the sound in chunks, each after the time the previous one takes to play. */
    public void run() {
        int frame = format.getFrameSize();
        int chunk = Math.max(1, (int) format.getFrameRate() * CHUNK_MILLIS / 1000) * frame;
        try {
            while (playing == Thread.currentThread() && position < data.length) {
                int n = Math.min(chunk, data.length - position);
                WavOutMixer.write(format, data, position, n);
                position += n;
                Thread.sleep(n / frame * 1000L / (long) format.getFrameRate());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // stopped
        }
        synchronized (this) {
            if (playing != Thread.currentThread())
                return; // stop() has already reported it
            playing = null;
        }
        send(LineEvent.Type.STOP);
    }

    public void stop() {
        Thread thread;
        synchronized (this) {
            thread = playing;
            playing = null;
        }
        if (thread != null) {
            thread.interrupt();
            send(LineEvent.Type.STOP);
        }
    }

    public void flush() {
        // Nothing is buffered ahead of the file.
    }

    public void close() {
        if (!isOpen())
            return;
        stop();
        data = null;
        send(LineEvent.Type.CLOSE);
    }

    private void send(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        for (LineListener listener : new Vector<LineListener>(listeners))
            listener.update(event);
    }

    public boolean isOpen() { return data != null; }
    public boolean isRunning() { return playing != null; }
    public boolean isActive() { return playing != null; }
    public AudioFormat getFormat() { return format; }
    public Line.Info getLineInfo() { return info; }
    public int getFrameLength() { return isOpen() ? data.length / format.getFrameSize() : AudioSystem.NOT_SPECIFIED; }
    public long getMicrosecondLength() { return getFrameLength() * 1000000L / (long) format.getFrameRate(); }
    public int getFramePosition() { return (int) getLongFramePosition(); }
    public long getLongFramePosition() { return format == null ? 0 : position / format.getFrameSize(); }
    public long getMicrosecondPosition() { return format == null ? 0 : getLongFramePosition() * 1000000L / (long) format.getFrameRate(); }
    public int getBufferSize() { return isOpen() ? data.length : 0; }
    public int available() { return 0; }
    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    public void addLineListener(LineListener listener) { listeners.addElement(listener); }
    public void removeLineListener(LineListener listener) { listeners.removeElement(listener); }

    // No controls (MicroEmulator's player asks for none) and no seeking, looping or draining.
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    public void open() { throw new UnsupportedOperationException("open with a stream or data"); }
    public void drain() { throw new UnsupportedOperationException(); }
    public void setFramePosition(int frames) { throw new UnsupportedOperationException(); }
    public void setMicrosecondPosition(long microseconds) { throw new UnsupportedOperationException(); }
    public void setLoopPoints(int start, int end) { throw new UnsupportedOperationException(); }
    public void loop(int count) { throw new UnsupportedOperationException(); }
}
