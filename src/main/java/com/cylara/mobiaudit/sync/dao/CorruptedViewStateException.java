/*
 * Checked wrapper whose cause is always the RuntimeException passed in.
 */
package com.cylara.mobiaudit.sync.dao;

/**
 * A survey's saved view state can't be read.
 */
public class CorruptedViewStateException extends Exception {

	public CorruptedViewStateException(RuntimeException cause) {
		super(cause);
	}
}
