/*
 * Empty common supertype that lets RulesConverter be bound to any of the rule holders.
 */
package org.brarimex.tm3.xliff.tools.rules;

public abstract class Rules {
}
