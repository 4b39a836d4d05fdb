package unnamed;

/**
 * The byte arrays are shared constants and must not be modified.
 */
public interface MediaFormats
{
    /**
     * Magic header of AMR audio files.
     */
    byte[] AMR_MAGIC = "#!AMR\n".getBytes();

    /**
     * RIFF container magic bytes.
     */
    byte[] RIFF_MAGIC = "RIFF".getBytes();

    /**
     * Subchunk magic for the "WAVE/fmt " format chunk inside a RIFF file.
     */
    byte[] WAVE_FMT_MAGIC = "WAVEfmt ".getBytes();

    /**
     * Subchunk magic for the "data" chunk inside a RIFF/WAVE file.
     */
    byte[] DATA_MAGIC = "data".getBytes();

    /**
     * Default record: a single colour (120, 20, 120) and -1 as its time.
     */
    TimedRouteKey defaultRecord =
        new TimedRouteKey(new ColorRgb[]{new ColorRgb((byte) 0x78, (byte) 0x14, (byte) 0x78)}, -1);

    /**
     * ID3v2.3 header prefix with a TSSE and a TIT2 frame.
     */
    byte[] ID3_HEADER = new byte[]{'I','D','3',3,0,0,0,
            0,0,0x17,'T','S','S','E',0,0,0,0x01,0,0,0,'T','I','T','2',
            0,0,0,0x02,0,0,0,'X'};
}
