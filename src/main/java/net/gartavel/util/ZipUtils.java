/*
 * Declares the ZipUtils class, which has no fields or methods.
 */
package net.gartavel.util;

public class ZipUtils {
	
}
