/*
 * Single-method contract for any object that hands out an ISpellChecker.
 */
package org.brarimex.tm3.api.spellcheck;

public interface ISpellCheckerProvider {
	ISpellChecker getChecker();
}
