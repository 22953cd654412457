/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package jp.valdefen.sangoku;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "jp.valdefen.sangoku.permission.C2D_MESSAGE";
	}
}
