/*
 * Unchecked exception that declares no constructors, so only the default form without message or
 * cause exists.
 */
package com.alvero.util;

public final class UnexpectedStateException extends RuntimeException {

}
