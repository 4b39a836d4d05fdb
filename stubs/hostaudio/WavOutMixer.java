package hostaudio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;

/**
 * Stand-in audio output, because this machine has no sound card. The only line it gives is a
 * {@link WavOutClip}, the kind MicroEmulator's media player asks for. All that the clips play goes,
 * in the order played, into one WAV file: the path in the system property audio.out, by default
 * target/audio-out.wav. The first clip played in a run (or after audio.out changes) starts the file
 * afresh and fixes its format.
 */
final class WavOutMixer implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("WAV file output", "stand-in",
            "writes what is played to the WAV file named by -Daudio.out", "1.0") { };
    static final WavOutMixer INSTANCE = new WavOutMixer();
    private static final Line.Info CLIP = new Line.Info(Clip.class);
    private static final int HEADER = 44;

    private static RandomAccessFile file;
    private static String path;
    private static AudioFormat fileFormat;

    /** Appends played PCM bytes to the WAV file and updates the lengths in its header. */
    static synchronized void write(AudioFormat format, byte[] data, int offset, int length) throws IOException {
        String wanted = System.getProperty("audio.out", "target/audio-out.wav");
        if (file == null || !wanted.equals(path)) {
            if (file != null)
                file.close();
            path = wanted;
            File out = new File(path);
            if (out.getAbsoluteFile().getParentFile() != null)
                out.getAbsoluteFile().getParentFile().mkdirs();
            file = new RandomAccessFile(out, "rw");
            file.setLength(0);
            fileFormat = format;
            int frame = format.getFrameSize(), rate = (int) format.getSampleRate();
            file.writeBytes("RIFF");
            file.writeInt(Integer.reverseBytes(HEADER - 8));
            file.writeBytes("WAVEfmt ");
            file.writeInt(Integer.reverseBytes(16));
            file.writeShort(Short.reverseBytes((short) 1)); // PCM
            file.writeShort(Short.reverseBytes((short) format.getChannels()));
            file.writeInt(Integer.reverseBytes(rate));
            file.writeInt(Integer.reverseBytes(rate * frame));
            file.writeShort(Short.reverseBytes((short) frame));
            file.writeShort(Short.reverseBytes((short) format.getSampleSizeInBits()));
            file.writeBytes("data");
            file.writeInt(0);
        }
        if (!format.matches(fileFormat))
            throw new IOException("format " + format + " differs from the WAV file's " + fileFormat);
        file.seek(file.length());
        file.write(data, offset, length);
        int size = (int) file.length() - HEADER;
        file.seek(4);
        file.writeInt(Integer.reverseBytes(size + HEADER - 8));
        file.seek(HEADER - 4);
        file.writeInt(Integer.reverseBytes(size));
    }

    public Mixer.Info getMixerInfo() { return INFO; }
    public Line.Info[] getSourceLineInfo() { return new Line.Info[] { CLIP }; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    public boolean isLineSupported(Line.Info info) { return info.getLineClass() == Clip.class; }
    public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
    public Line[] getSourceLines() { return new Line[0]; }
    public Line[] getTargetLines() { return new Line[0]; }

    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info))
            throw new IllegalArgumentException("only clips are supported: " + info);
        return new WavOutClip(CLIP);
    }

    public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
    public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    // The mixer itself is always open and has no controls.
    public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    public void open() { }
    public void close() { }
    public boolean isOpen() { return true; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }
}
