package com.belterio.fb;

/** Permission information for the manifest. This class is generated from
 * your application's manifest and should not be modified.
 *
 */
public final class Manifest {
	public static final class permission {
		/**
		 * The permission name is the app package name followed by ".permission.C2D_MESSAGE".
		 */
		public static final String C2D_MESSAGE = "com.belterio.fb.permission.C2D_MESSAGE";
	}
}
