/*
 * Caches Integer.MAX_VALUE as decimal text, set once at class load.
 */
package net.valvitec;

public class IntLimits {	
	public static String maxIntText;

	static {
		maxIntText = String.valueOf(Integer.MAX_VALUE);
	
	}
}
