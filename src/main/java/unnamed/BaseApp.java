/*
 * Abstract base that supplies factory methods for the application's parts (screen, codec, sound
 * session) and builds a one-line diagnostic string about the device. createSession is final and
 * fixes the build order: createConfig runs first, its result is wrapped by wrapSource, and
 * newSession receives both. Subclasses change the parts by overriding those three protected hooks.
 * onState does nothing unless overridden.
 */
package unnamed;

public abstract class BaseApp implements FeatureFlags {

    public static final int[][] blankTable = null;

    public AbstractStep createScreen() {
        return new EmptyCallbacks();
    }

    public String deviceInfo() {
        // Builds "KEY=value | " pairs: the fixed device code and GPS type come first, then each
        // listed system property that is set, then free and total heap in bytes. Properties that
        // return null are skipped, so no "null" values appear.
        StringBuffer sb = new StringBuffer();
        sb.append("DEVICE_CODE=").append(327682);
        sb.append(" | ");
        sb.append("GPS_TYPE=").append(2);
        sb.append(" | ");

        String[] infoParams = {"microedition.platform",
                "microedition.encoding", "microedition.configuration",
                "microedition.profiles"};
        for (int i = 0; i < infoParams.length; i++) {
            String info = System.getProperty(infoParams[i]);
            if (info != null) {
                sb.append(infoParams[i] + "=" + info + " | ");
            }
        }

        String freeMemory = String.valueOf(Runtime.getRuntime().freeMemory());
        sb.append("freeMemory=");
        sb.append(freeMemory);
        sb.append(" | ");

        String totalMemory = String.valueOf(Runtime.getRuntime().totalMemory());
        sb.append("totalMemory=");
        sb.append(totalMemory);
        sb.append(" | ");
        return sb.toString();
    }

    public final SoundPlayer createSession(ThreadPool h) {
        // The config is created first because the same object is also the raw source that
        // wrapSource wraps.
        ResultHandler config = createConfig();
        ResourceLoader2 source = wrapSource(config);
        return newSession(source, config, h);
    }

    protected SoundPlayer newSession(ResourceLoader2 source,
                                     ResultHandler config,
                                     ThreadPool handler) {
        return new SoundPlayer(source, config, handler);
    }


    /**
     * The returned type must also be usable as a RawSource, since createSession passes this object
     * to wrapSource.
     */
    protected ResultHandler createConfig() {
        return new RouteEventEncoder();
    }

    protected ResourceLoader2 wrapSource(RawSource source) {
        return new SoundLoader(source);
    }

    public AbstractFileStore createCodec() {
        return new Codec();
    }

    public void onState(int state) {
    }
}
