/*
 * The three outcomes a test can have, each with a readable display name.
 */
package com.alvero.youmonitor;

import org.jetbrains.annotations.NotNull;

public enum TestStatus {
	PASSED("Passed"),
	FAILED("Failed"),
	SKIPPED("Skipped");

	@NotNull
	private final String myName;

	TestStatus(@NotNull String name) {
		myName = name;
	}

	public @NotNull String getName() {
		return myName;
	}
}
