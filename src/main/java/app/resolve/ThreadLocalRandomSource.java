/*
 * Supplies the Random kept by a RandomThreadLocal holder, and fails fast if that holder's get()
 * returns null.
 */
package app.resolve;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class ThreadLocalRandomSource extends RandomSource {
    private final RandomThreadLocal randomHolder = new RandomThreadLocal();

    @Override
    public Random getRandom() {
        Random random = this.randomHolder.get();
        Intrinsics.checkNotNullExpressionValue(random, "get(...)");
        return random;
    }
}
