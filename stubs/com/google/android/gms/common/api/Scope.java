/*
 * Stand-in for Google Play services' OAuth scope that a GoogleApiClient asks for.
 */
package com.google.android.gms.common.api;

public final class Scope
{
	public Scope(String scopeUri)
	{
	}
}
