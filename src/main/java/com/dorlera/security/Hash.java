/*
 * Declares hashing of a plaintext string, plus a hashLength query.
 */
package com.dorlera.security;

public interface Hash {

    public int hashLength();

    public String hash(String plaintext);
}
