/*
 * A single-method test on any object that returns true when the object passes.
 */
package org.brarimex.tm3.util.qa;

interface UnaryPredicate 
	{
	boolean execute(Object obj);
	}
