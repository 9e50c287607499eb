package x0;

/**
 * Stand-in: the product decodes its hidden strings here. This build decodes nothing; every call
 * fails, so no hidden string is read.
 */
public final class ByteDecoder {
    public byte[] decode(String encoded) {
        throw new UnsupportedOperationException("hidden strings are not decoded in this build");
    }
}
