// Stand-in for GeckoView's GeckoResult: a result that is already complete, with a value or an
// error, handed to accept's callbacks at once.
package org.mozilla.geckoview;

import java.util.function.Consumer;

public class GeckoResult<T> {
    private final T value;
    private final Throwable error;

    private GeckoResult(T value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        return new GeckoResult<>(value, null);
    }

    public static <U> GeckoResult<U> fromException(Throwable error) {
        return new GeckoResult<>(null, error);
    }

    public void accept(Consumer<T> onValue, Consumer<Throwable> onException) {
        if (error == null) onValue.accept(value);
        else onException.accept(error);
    }
}
