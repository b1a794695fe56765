/*
 * Stand-in for Google Play services' Api (a device service that no registry serves): names an API
 * that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
