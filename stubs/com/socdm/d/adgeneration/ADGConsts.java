/*
 * Stand-in for ADG (Ad Generation)'s constants: the error codes that its listeners receive.
 */
package com.socdm.d.adgeneration;

public class ADGConsts
{
	public enum ADGErrorCode
	{
		EXCEED_LIMIT,
		NEED_CONNECTION,
		NO_AD
	}
}
