/*
 * Twelve operator constants that AttributeConfiguration stores alongside an attribute name and
 * values.
 */
package org.brarimex.tm3.api.similarity;

public enum AttributeComparationOperator {
	EQ,
	NEQ,
	GT,
	GTE,
	LT,
	LTE,
	CONTAINS,
	NOTCONTAINS,
	EMPTY,
	NOTEMPTY,
	STARTSWITH,
	NOTSTARTSWITH;
}
