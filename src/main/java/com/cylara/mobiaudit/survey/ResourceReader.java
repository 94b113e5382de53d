package com.cylara.mobiaudit.survey;

/** 
 * Read survey resources
 */
public interface ResourceReader {

	/**
	 * Returns the contents of the resource as a UTF-8 string
	 * @param guid the id of the resource in the survey
	 * @return the contents of the resource
	 */
	String read(String guid);
	
}
