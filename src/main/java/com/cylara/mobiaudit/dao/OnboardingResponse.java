/*
 * Holds a status text and a public, writable version number; only the status has a getter.
 */
package com.cylara.mobiaudit.dao;

public class OnboardingResponse {
    private String status;
    public int versionAtSync;

    public String getStatus() { return status; }
}
