/*
 * Username and password of a password login, posted as a JSON object with those two fields.
 */
package com.branovik.base.jwt;

public record JwtAuthenticationRequest(String username, String password) {
}
