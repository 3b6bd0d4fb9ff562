// Stand-in for the desugaring runtime's class of this name, which no registry here serves.
package j$.util;

import java.util.Comparator;
import java.util.List;

public final class List$_EL {
	public static <T> void sort(List<T> list, Comparator<? super T> c) {
		list.sort(c);
	}
}
