package hostaudio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in audio output: this machine has no sound card, so javax.sound.sampled finds no mixer and
 * the host's media player cannot play. Registered in META-INF/services (host classpath only), this
 * provider offers the one mixer of {@link WavOutMixer}, which writes what is played to a WAV file.
 */
public class WavOutProvider extends MixerProvider {
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { WavOutMixer.INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != WavOutMixer.INFO)
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        return WavOutMixer.INSTANCE;
    }
}
