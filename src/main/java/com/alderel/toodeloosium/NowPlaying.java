/*
 * Holds one static title string, empty until set, shared by all callers.
 */
package com.alderel.toodeloosium;

public class NowPlaying { 
	private static String title = "";

	public static String getTitle() {
		return title;
	}

	public static void setTitle(String title) {
		NowPlaying.title = title;
	}
}
