// Stand-in for the desugaring runtime's class of this name, which no registry here serves.
package j$.util;

public final class Objects {
	public static String toString(Object o) {
		return String.valueOf(o);
	}
}
