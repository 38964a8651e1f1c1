/*
 * Declares an empty interface with no methods or constants of its own.
 */
package net.gartavel.audio;

public interface Api {
}
