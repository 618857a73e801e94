/*
 * Four context check modes; SimilarityConfiguration defaults its context check to FULL.
 */
package org.brarimex.tm3.api.similarity;

public enum CRCCheckType {
	DISABLED, FULL, NONE, PARTIAL;
}
