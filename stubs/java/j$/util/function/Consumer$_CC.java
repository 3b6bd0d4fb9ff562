// Stand-in for the desugaring runtime's class of this name, which no registry here serves.
package j$.util.function;

import java.util.function.Consumer;

public final class Consumer$_CC {
	public static <T> Consumer<T> $default$andThen(Consumer<T> self, Consumer<? super T> after) {
		return t -> {
			self.accept(t);
			after.accept(t);
		};
	}
}
