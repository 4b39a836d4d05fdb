/*
 * Abstract MP3 loader base: it reports the audio/mp3 and audio/mpeg types and returns the fixed
 * ID3 header for every block read.
 */
package unnamed;

abstract class AudioBase extends ResourceLoader2 {

    public AudioBase(final RawSource source) {
        super(source);
    }

    public final String[] getProtocols() {
        return new String[]{"audio/mp3", "audio/mpeg"};
    }

    protected final byte[] readBlock(final int requested) {
        return MediaFormats.ID3_HEADER;
    }

}
