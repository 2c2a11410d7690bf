package animation;

/**
 * The frame an animation step belongs to.
 */
public class FrameContext {
    /**
     * Frame time in ns; stays 0 when built with the no-argument constructor.
     */
    public long frameTimeNs;

    public FrameContext() {
    }

    public FrameContext(long frameTimeNs) {
        this.frameTimeNs = frameTimeNs;
    }
}
