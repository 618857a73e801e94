/*
 * Declares an empty public class with no fields or methods.
 */
package org.brarimex.tm3.gltm.wordfast;

public class Utils {
}
