package site.topsecret.chat;

// NoOpHelper.noOp() không làm gì cả
public abstract class NoOpHelper {
    /**
     * Static only. The abstract class itself cannot be instantiated directly.
     */
    public static void noOp() {
    }
}
