/*
 * Integer error-code constants, with zero meaning no error.
 */
package org.mivedex.smsapi;

public class ClientError
{
	public static final int ERROR_OK          = 0;
	public static final int ERROR_UNKNOWN     = 0x08000001;
	public static final int ERROR_ACK_TIMEOUT = 0x08000005;
}
