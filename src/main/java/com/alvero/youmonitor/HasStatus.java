/*
 * Gives an object a non-null test outcome of type TestStatus.
 */
package com.alvero.youmonitor;

import org.jetbrains.annotations.NotNull;

public interface HasStatus {
	@NotNull TestStatus getStatus();
}
