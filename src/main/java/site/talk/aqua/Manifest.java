/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package site.talk.aqua;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "site.talk.aqua.permission.C2D_MESSAGE";
	}
}
