/*
 * Pairs a challenge string with an integer expiry in seconds; as a data class, instances compare
 * equal when both fields match.
 */
package com.pelnoza.poshost

data class OtpChallenge(val challenge: String, val expiresInSeconds: Int)
