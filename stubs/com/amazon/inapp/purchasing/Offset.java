// Stand-in for the Amazon Appstore purchasing SDK (billing service): where a purchase-updates
// request starts, kept as text.
package com.amazon.inapp.purchasing;

public class Offset {
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String offset;

	private Offset(String offset) {
		this.offset = offset;
	}

	public static Offset fromString(String offset) {
		return new Offset(offset);
	}

	@Override
	public String toString() {
		return offset;
	}
}
