/*
 * Declares an empty final class that has no members.
 */
package com.cylara.mobiaudit.survey;

public final class EmptyHolder {

	
	
}
