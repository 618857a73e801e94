/*
 * Form field names used for the error code and message in error responses.
 */
package org.brarimex.tm3.util.rest;

public enum TransferElement
	{
	ERROR_CODE, ERROR_MESSAGE
	}
