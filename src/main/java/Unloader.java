// Drops the loaders' caches after a load event; what a later load needs is read again.
final class Unloader {

    public static void release() {
        ImageSet.release();
        Track.release();
    }
}
