package com.cylara.mobiaudit.sync.dao;

/**
 * A survey has no saved view state, so there is nothing to post.
 */
public class EmptyViewStateException extends Exception {
}
