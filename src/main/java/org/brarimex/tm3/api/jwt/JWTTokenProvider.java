/*
 * Contract with one method, getToken, that returns a token string.
 */
package org.brarimex.tm3.api.jwt;

public interface JWTTokenProvider {
	
	String getToken();

}
