/*
 * IOException subclass that carries only a message, so IOException handlers also catch it.
 */
package com.cylara.mobiaudit.sync;

import java.io.IOException;

/**
 * An attachment file to upload has no bytes.
 */
public class EmptyFileException extends IOException {

	public EmptyFileException(String message) {
		super(message);
	}
}
