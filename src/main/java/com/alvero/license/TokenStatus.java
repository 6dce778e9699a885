/*
 * Three results of classifying a token string; classifyToken returns each of them.
 */
package com.alvero.license;

public enum TokenStatus { NOT_A_TOKEN, INVALID_CHECKSUM, VALID_TOKEN }
