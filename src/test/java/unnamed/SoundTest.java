package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/** Voice prompts of the running program, played by the host's player into the stand-in WAV output. */
public class SoundTest {

    /**
     * A two-part route event in hands-free mode: the pre-pause, the first instruction, "then", the
     * second with its roundabout and sliproad, and nothing for the nameless entry it also names.
     * The next event queued behind it plays once the host's player has ended the first.
     */
    @Test
    public void promptsOfRouteEventsPlayInOrderWithTheirPauses() throws Exception {
        final int[] ended = new int[1];
        File out = playInto(ended);
        SoundPlayer player = AppController.getInstance().getWorker();
        player.setHandsFree(true);
        try {
            LocationCache cache = new LocationCache();
            synchronized (ended) {
                assertTrue(cache.storeWithType(new TimedRouteKey(new ColorRgb[] {
                        new ColorRgb((byte) 120, (byte) 3, (byte) 120),
                        new ColorRgb((byte) 120, (byte) 0, (byte) 12) }, -1), (byte) 1));
                assertTrue(cache.storeWithType(new TimedRouteKey(new ColorRgb[] {
                        new ColorRgb((byte) 9, (byte) 0, (byte) 120) }, -1), (byte) 1));
                for (long end = System.currentTimeMillis() + 20000; ended[0] < 2 && System.currentTimeMillis() < end; )
                    ended.wait(1000);
            }
        } finally {
            player.setListener(null);
            player.setHandsFree(false);
            System.clearProperty("audio.out");
        }
        assertEquals(2, ended[0]);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(decode("pre-pause", "right", "then", "roundabout", "left", "sliproad"));
        expected.write(decode("pre-pause", "200", "left"));
        byte[] wav = Files.readAllBytes(out.toPath());
        assertArrayEquals(expected.toByteArray(), Arrays.copyOfRange(wav, 44, wav.length));
    }

    /**
     * The key queued when a reroute starts names no clip, so it has no stream to play; the prompt
     * queued behind it comes out of the host's player rather than waiting on a player that never ends.
     */
    @Test
    public void promptBehindTheRerouteKeyPlays() throws Exception {
        final int[] ended = new int[1];
        File out = playInto(ended);
        SoundPlayer player = AppController.getInstance().getWorker();
        // the other test's last player is released 100 ms after its end, which must not happen in this test
        Thread.sleep(1000);
        try {
            LocationCache cache = new LocationCache();
            synchronized (ended) {
                // as PlaybackController.onRoute and stop queue them
                assertTrue(cache.store(new TimedRouteKey(new ColorRgb[] {
                        new ColorRgb((byte) 120, (byte) 35, (byte) 120) }, -1)));
                assertTrue(cache.storeOne(new ColorRgb((byte) 120, (byte) 26, (byte) 120), (byte) 0));
                for (long end = System.currentTimeMillis() + 20000; ended[0] < 1 && System.currentTimeMillis() < end; )
                    ended.wait(1000);
            }
        } finally {
            player.setListener(null);
            System.clearProperty("audio.out");
        }
        assertEquals(1, ended[0]);
        byte[] wav = Files.readAllBytes(out.toPath());
        assertArrayEquals(decode("wrong_way"), Arrays.copyOfRange(wav, 44, wav.length));
    }

    /**
     * Starts the program's sound player with a WAV output of its own, which the stand-in starts
     * afresh, and counts in ended[0] the prompts that come to their end.
     */
    private static File playInto(final int[] ended) throws Exception {
        File out = File.createTempFile("sound-test", ".wav", new File("target"));
        out.deleteOnExit();
        System.setProperty("audio.out", out.getPath());
        AppController app = RunningApp.start();
        app.ensureWorker();
        app.getWorker().setListener(new PlayerListener() {
            public void playerUpdate(Player p, String event, Object data) {
                if (PlayerListener.END_OF_MEDIA.equals(event)) {
                    synchronized (ended) {
                        ended[0]++;
                        ended.notify();
                    }
                }
            }
        });
        return out;
    }

    /** The clips behind the ID3 header as the program joins them, decoded as the host's player does. */
    private static byte[] decode(String... names) throws Exception {
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        mp3.write(MediaFormats.ID3_HEADER);
        for (String name : names) {
            InputStream in = SoundTest.class.getResourceAsStream("/res/i18n/en/sounds/mp3/" + name + ".mp3");
            StreamUtil.copyStream(in, mp3);
            in.close();
        }
        AudioInputStream coded = AudioSystem.getAudioInputStream(
                new BufferedInputStream(new ByteArrayInputStream(mp3.toByteArray())));
        AudioFormat f = coded.getFormat();
        AudioInputStream pcm = AudioSystem.getAudioInputStream(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                f.getSampleRate(), 16, f.getChannels(), f.getChannels() * 2, f.getSampleRate(), false), coded);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = pcm.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
