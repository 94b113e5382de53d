package com.cylara.mobiaudit.oauth.view;

/**
 * The redirect receiver that OAuthManager names for a sign-in started from a survey.
 */
public class OAuthRedirectActivitySurveyProcess extends OAuthRedirectActivity {
}
