/*
 * Ten constants naming fields: id, source, target, workgroup, creation and modification date and
 * user, and two checksums.
 */
package org.brarimex.tm3.api;

public enum TmField {
	CREATION_DATE, CREATION_USER, ID, MODIFICATION_DATE, MODIFICATION_USER, NEXT_MD5_CHECKSUM, PREVIOUS_MD5_CHECKSUM,
	SOURCE, TARGET, WORKGROUP;
}
