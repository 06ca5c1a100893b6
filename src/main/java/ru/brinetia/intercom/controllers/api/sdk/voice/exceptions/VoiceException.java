/*
 * Checked exception carrying one of three voice error codes.
 */
package ru.brinetia.intercom.controllers.api.sdk.voice.exceptions;

public class VoiceException extends Exception {
	public static final int BUSY = 2;
	public static final int CODEC = 3;
	public static final int LOGIN = 1;
	public final int code;

	public VoiceException(int code) {
		// Any code other than LOGIN or BUSY gets the CODEC message.
		super(code == LOGIN ? "[ LOGIN ]" : code == BUSY ? "[ BUSY ]" : "[ CODEC ]");
		this.code = code;
	}
}
