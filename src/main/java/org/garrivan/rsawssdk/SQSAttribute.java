/*
 * Names the three message attributes that sendMessage attaches to messages.
 */
package org.garrivan.rsawssdk;

public enum SQSAttribute {
	EXTLOCATIONID,
	EXTORGANIZATIONID,
	MSGTYPE}
