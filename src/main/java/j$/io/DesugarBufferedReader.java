/*
 * Turns a BufferedReader into a Stream by wrapping the reader in helper objects and passing them
 * to a stream factory.
 */
package j$.io;

import j$.util.Objects;
import j$.util.stream.Stream;
import j$.util.stream.u1_2;
import j$.util.w0_2;

import java.io.BufferedReader;

public final class DesugarBufferedReader {
    public static Stream lines(BufferedReader bufferedReader) {
        a_2 lineIterator = new a_2(bufferedReader);
        Objects.requireNonNull(lineIterator);
        return u1_2.E0(new w0_2(lineIterator), false);
    }
}
