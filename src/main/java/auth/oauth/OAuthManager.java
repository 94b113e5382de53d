package auth.oauth;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.oauth.view.OAuthRedirectActivity;
import com.cylara.mobiaudit.oauth.view.OAuthRedirectActivitySurveyProcess;

import java.util.HashMap;
import java.util.Locale;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import api.OAuthAuthorization;

import com.google.gson.JsonParser;

/**
 * Handles the OAuth2 / OpenID Connect Authorization Code flow.
 *
 * <p>Flow overview:
 * <ol>
 *   <li>Call {@link #authenticate} to start the flow.</li>
 *   <li>This class fetches the service configuration for
 *       {@code <baseUrl>/OAuth/}, builds an {@link AuthorizationRequest}
 *       and hands its intent to the listener.</li>
 *   <li>Once the user authenticates, the redirect intent is passed back via
 *       {@link #handleRedirectIntent(Intent)}.</li>
 *   <li>The authorization code is exchanged for tokens using
 *       {@link AuthorizationService}. The {@link AuthState}
 *       is persisted in the session manager.</li>
 *   <li>The listener is then notified on the main thread.</li>
 * </ol>
 *
 * <p>Two modes exist depending on {@link Build.VERSION#SDK_INT}:
 * <ul>
 *   <li><b>Modern mode</b> ({@code SDK_INT > 19}) – the authorization intent is
 *       launched with {@code startActivityForResult} and the callback is
 *       handled in {@link #handleRedirectIntent}.</li>
 *   <li><b>Legacy mode</b> ({@code SDK_INT ≤ 19}) – the authorization request is
 *       performed with {@link PendingIntent}s that open a redirect Activity;
 *       the flow is continued through {@link #resumeAuthState}.</li>
 * </ul>
 *
 * <p>The singleton is obtained via {@link #getInstance()}, and a result
 * listener is attached via {@link #setListener}.
 */
public class OAuthManager {

    // -----------------------------------------------------------------------
    // Listener interface
    // -----------------------------------------------------------------------

    /** Callbacks for the outcome of an authentication attempt. */
    public interface AuthListener {
        /** Called on the main thread when the token exchange has completed. */
        void onSuccess(String sourceName, String subject, String siteUrl);

        /** Called when authentication fails. */
        void onError(AuthorizationException exception);

        /**
         * Called to deliver the authorization request {@code Intent} that must
         * be launched by the hosting Activity.
         *
         * @param intent the intent to start / launch
         */
        void onIntent(Intent intent);
    }

    // -----------------------------------------------------------------------
    // Singleton
    // -----------------------------------------------------------------------

    private static OAuthManager instance;

    /**
     * Returns (or creates) the process-wide singleton instance.
     * Must be called after the {@link BaseApplication} is initialised (i.e.
     * after {@link BaseApplication#getAppContext()} is available).
     */
    public static OAuthManager getInstance() {
        // Created lazily on first call. Every later call returns the same instance, so state
        // carries over between flows until reset.
        if (instance == null) {
            instance = new OAuthManager();
        }
        return instance;
    }

    // -----------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------

    /** The listener that receives the result. */
    private AuthListener listener;

    /** Service configuration fetched for the base URL. */
    private AuthorizationServiceConfiguration serviceConfig;

    /** The base URL of the backend. */
    private String baseUrl;

    /** AppAuth state of the running flow. */
    AuthState authState;

    /** Set to {@code true} to pass {@code prompt=login} to the auth endpoint. */
    private boolean forceLogin = false;

    /** Optional hint passed to the authorization request. */
    private String loginHint = "";

    /** {@code true} on Android API ≤ 19, where the redirect goes through PendingIntents. */
    private boolean legacyMode = false;

    /** {@code true} while a flow is running; prevents starting another one. */
    boolean inProgress = false;

    /** {@code true} when the auth flow originated from the survey process, not direct login. */
    private boolean surveyProcess;

    /** AppAuth service used for the token request. */
    private final AuthorizationService authService =
            new AuthorizationService(BaseApplication.getAppContext());

    /**
     * Legacy-mode error taken from the redirect intent.
     * Used by {@link #resumeAuthState} when the flow is continued.
     */
    private Exception pendingError;


    // -----------------------------------------------------------------------
    // Private listener helpers
    // -----------------------------------------------------------------------

    private void dispatchIntent(Intent intent) {
        // The listener is read once into a local, so the null check and the call see the same
        // reference. With no listener the intent is dropped.
        AuthListener l = listener;
        if (l != null) {
            l.onIntent(intent);
        }
    }

    final void notifySuccess(String sourceName, String subject, String siteUrl) {
        AuthListener l = listener;
        if (l != null) {
            l.onSuccess(sourceName, subject, siteUrl);
        }
    }

    // -----------------------------------------------------------------------
    // Token exchange
    // -----------------------------------------------------------------------

    private void handleTokenResponse(TokenResponse response,
                                     AuthorizationException ex, final String siteUrl) {
        // When both response and ex are null, nothing is reported and inProgress stays true.
        if (response == null && ex != null) {
            // The exchange itself failed; report and clean up.
            notifyError(ex);
            inProgress = false;
            reset();
            return;
        }

        if (response != null) {
            // Extract the subject from the token's JWT payload
            final String sub = extractSubject(response);
            // Subject and source name are computed on the calling thread, so a malformed token
            // throws here before any task starts.
            final String sourceName = getSourceName(response);

            // The task updates and persists the auth state off this thread, then posts the result
            // to the main thread.
            new Thread(new TokenExchangeTask(this, response, ex, sourceName, sub, siteUrl)).start();
        }
    }

    /**
     * Exchanges the authorization code for tokens using AppAuth and passes
     * the result to {@link #handleTokenResponse}.
     */
    private void performTokenRequest(AuthorizationResponse resp, final String siteUrl) {
        // siteUrl is only passed through to the token task.
        TokenRequest tokenRequest = resp.createTokenExchangeRequest();
        authService.performTokenRequest(tokenRequest, OAuthAuthorization.get(),
                new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(TokenResponse response,
                                                        AuthorizationException ex) {
                        handleTokenResponse(response, ex, siteUrl);
                    }
                });
    }

    // -----------------------------------------------------------------------
    // Lifecycle helpers
    // -----------------------------------------------------------------------

    /**
     * Enables <em>legacy mode</em> on Android API ≤ 19, where the redirect
     * Activity is opened through PendingIntents.
     */
    private void checkLegacyDevice() {
        // This only ever sets the flag; reset is what clears it between flows.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            legacyMode = true;
        }
    }

    /**
     * Clears all mutable state so the singleton can be reused for the next
     * login attempt without carrying over the service config, auth state,
     * or listener from the previous run.
     */
    final void reset() {
        // inProgress is not cleared here; every caller clears it itself before calling reset.
        baseUrl = null;
        authState = null;
        serviceConfig = null;
        forceLogin = false;
        // Clearing the listener drops any callback that arrives after this point.
        listener = null;
        pendingError = null;
        surveyProcess = false;
        legacyMode = false;
        loginHint = "";
    }

    // -----------------------------------------------------------------------
    // Authorization
    // -----------------------------------------------------------------------

    /**
     * Builds the {@link AuthorizationRequest} for this login attempt.
     * Requests the scopes: openid, RM.API, offline_access, RM.SM.APP.SESSION.
     * An additional parameter carries the {@code siteUrl}.
     */
    private AuthorizationRequest buildAuthRequest() {
        // serviceConfig must already be set by discovery. Locale.US keeps the lowercased scheme
        // independent of the device locale.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                serviceConfig,
                "YOUR_CLIENT_ID",
                "code",
                Uri.parse("com.example.surveys".toLowerCase(Locale.US) + "://oauthlogin"));

        builder.setScopes("openid", "RM.API", "offline_access", "RM.SM.APP.SESSION");

        // forceLogin stays set until reset, so it must be enabled before the request is built.
        if (forceLogin) {
            builder.setPrompt("login");
        }

        // An empty hint, which is the default after reset, adds nothing to the request.
        if (!"".equals(loginHint)) {
            builder.setLoginHint(loginHint);
        }

        // The site URL is read back from the authorization response
        HashMap<String, String> additionalParameters = new HashMap<>();
        // getSiteUrl reads this value back from the response's request, so baseUrl must be set
        // before building.
        additionalParameters.put("siteUrl", baseUrl);
        builder.setAdditionalParameters(additionalParameters);

        return builder.build();
    }

    /**
     * Creates the authorization request and dispatches the intent that
     * opens the authorization server's login page.
     */
    private void requestAuthorization() {
        AuthorizationRequest authRequest = buildAuthRequest();

        AuthorizationService authorizationService =
                new AuthorizationService(BaseApplication.getAppContext());

        dispatchIntent(authorizationService.getAuthorizationRequestIntent(authRequest));
        // The intent is built and handed on; the service's browser binding is no longer needed.
        authorizationService.dispose();
    }

    // -----------------------------------------------------------------------
    // Static launch helper
    // -----------------------------------------------------------------------

    /**
     * Starts the login flow.
     * In legacy mode, builds an auth request and launches it with a
     * PendingIntent pointing to the appropriate redirect Activity
     * (regular or survey-process). In modern mode, launches the given
     * intent directly via startActivityForResult.
     *
     * @param activity the hosting Activity used as the context for intent resolution
     * @param intent   the authorization intent (ignored in legacy mode,
     *                 where the request is rebuilt from the singleton state)
     */
    public static void launchLogin(Activity activity, Intent intent) {
        OAuthManager mgr = OAuthManager.getInstance();
        if (mgr.isLegacyMode()) {
            // Build the redirect PendingIntents so the
            // browser returns to the correct Activity (regular or survey).
            Intent intReturn = new Intent(activity, OAuthRedirectActivity.class);
            // The survey flag must be set before launching, because reset clears it at the end of
            // every flow.
            if (OAuthManager.getInstance().isSurveyProcess()){
                intReturn = new Intent(activity, OAuthRedirectActivitySurveyProcess.class);
            }

            int flagPendingIntent = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flagPendingIntent = flagPendingIntent | PendingIntent.FLAG_IMMUTABLE;
            }

            // The passed intent is ignored here. The request is rebuilt from the singleton state,
            // which is only complete after discovery.
            AuthorizationRequest authRequest = OAuthManager.getInstance().buildAuthRequest();

            AuthorizationService authorizationService =
                    new AuthorizationService(BaseApplication.getAppContext());

            // Distinct request codes keep the completion and cancel PendingIntents separate,
            // although both open the same activity.
            authorizationService.performAuthorizationRequest(authRequest,
                    PendingIntent.getActivity(activity, 468, intReturn, flagPendingIntent),
                    PendingIntent.getActivity(activity, 472, intReturn, flagPendingIntent));
            authorizationService.dispose();
            return;
        }
        // Modern browser path
        activity.startActivityForResult(intent, 3333);
    }

    private void discoverConfiguration() {
        // Set before the asynchronous fetch, so a second authenticate call during discovery
        // returns early.
        inProgress = true;
        // Evaluated again for each flow because reset clears legacyMode.
        checkLegacyDevice();

        // The path is appended as is: a baseUrl of "x" gives "x/OAuth/", while "x/" gives
        // "x//OAuth/".
        Uri configUri = Uri.parse(baseUrl + "/OAuth/");

        AuthorizationServiceConfiguration.fetchFromIssuer(
                configUri,
                new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                    @Override
                    public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration config,
                                                              AuthorizationException ex) {
                        // When both config and ex are null, nothing is reported and inProgress
                        // stays true.
                        if (config == null && ex != null) {
                            notifyError(ex);
                            inProgress = false;
                            reset();
                            return;
                        }

                        if (config != null) {
                            serviceConfig = config;
                            // Prepare the AppAuth state object for this session
                            authState = new AuthState(config);
                            // authState must exist before the intent is dispatched, because
                            // handleRedirectIntent updates it.
                            requestAuthorization();
                        }
                    }
                });
    }

    // -----------------------------------------------------------------------
    // Extras / token extraction helpers
    // -----------------------------------------------------------------------

    /**
     * Extracts the {@code siteUrl} value embedded in the additional parameters
     * of the request behind the authorization response.
     */
    private String getSiteUrl(AuthorizationResponse resp) {
        // Returns null when the request carried no siteUrl parameter.
        return resp.request.additionalParameters.get("siteUrl");
    }

    /** Returns the fixed source name. */
    private String getSourceName(TokenResponse response) {
            return "VELOCITY";
    }

    /** Extracts the {@code sub} claim from the payload of the token's JWT. */
    private String extractSubject(TokenResponse response) {
        // The second dot-separated segment is decoded, so "a.b.c" gives "b". A value without a dot
        // throws ArrayIndexOutOfBoundsException.
        String segment2 = response.idToken.split("\\.")[1];
        // URL_SAFE decodes the '-' and '_' alphabet used in JWT segments.
        byte[] decodedAsBytes = Base64.decode(segment2, Base64.URL_SAFE);
        String decodedString = new String(decodedAsBytes);
        return JsonParser.parseString(decodedString).getAsJsonObject().get("sub").getAsString();
    }

    // -----------------------------------------------------------------------
    // Auth response handling
    // -----------------------------------------------------------------------

    /**
     * Central handler for an authorization response (either from a redirect
     * intent or from a resumed auth state).
     *
     * <p>Steps:
     * <ol>
     *   <li>Resolve the effective exception (legacy mode may carry a pending
     *       error from the redirect intent).</li>
     *   <li>If {@code response} is null but an exception exists, report the
     *       error and clean up.</li>
     *   <li>Extract {@code siteUrl} from the authorization request's additional
     *       parameters and pass it to {@link #performTokenRequest}.</li>
     * </ol>
     */
    private void handleAuthResponse(AuthorizationResponse response,
                                    AuthorizationException exception) {
        // Legacy mode: if the redirect intent carried an error,
        // prefer it over the one passed in.
        if (legacyMode) {
            if (pendingError != null) {
                // pendingError is only ever assigned from AuthorizationException.fromIntent or
                // null, so the cast holds. It replaces the passed exception whenever it is set.
                exception = (AuthorizationException) pendingError;
            }
        }

        // If both are null, the method returns without reporting and inProgress stays true. A
        // non-null response goes on to the token exchange even when an exception is also set.
        if (response == null) {
            // Nothing to exchange; surface the authorization error if any
            if (exception != null) {
                notifyError(exception);
                inProgress = false;
                reset();
            }
            return;
        }

        // The authorization succeeded; exchange the code for tokens.
        performTokenRequest(response, getSiteUrl(response));

    }

    private void notifyError(AuthorizationException exception) {
        AuthListener l = listener;
        if (l != null) {
            l.onError(exception);
        }
    }

    // -----------------------------------------------------------------------
    // Public accessors
    // -----------------------------------------------------------------------

    /** Returns {@code true} if the auth flow originated from the survey process, not direct login. */
    public boolean isSurveyProcess() {
        return surveyProcess;
    }

    /** Returns {@code true} on Android API ≤ 19 where legacy mode is used. */
    public boolean isLegacyMode() {
        return legacyMode;
    }

    /** Returns {@code true} while a flow is running. */
    public boolean isInProgress() {
        return inProgress;
    }

    /** Marks whether this auth flow was launched from the survey process. */
    public void setSurveyProcess(boolean value) {
        surveyProcess = value;
    }

    /** Attaches a listener that will receive auth result callbacks. */
    public void setListener(AuthListener listener) {
        // Callbacks read this field at call time, so replacing it mid-flow redirects later
        // results. Reset clears it.
        this.listener = listener;
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    /**
     * Entry point: starts the OAuth flow for the given site.
     * Does nothing if a flow is already in progress.
     *
     * @param baseUrl  the site base URL
     * @param listener the AuthListener that will receive the outcome
     */
    public void authenticate(String baseUrl, AuthListener listener) {
        // An ignored call does not replace the running flow's base URL or listener.
        if (inProgress)
            return;
        // Both are assigned before discovery because buildAuthRequest and the callbacks read them.
        this.baseUrl = baseUrl;
        this.listener = listener;
        discoverConfiguration();
    }

    /**
     * Posts the given {@link Runnable} to the main (UI) thread.
     * Used to dispatch listener callbacks safely.
     */
    protected void postToMainThread(Runnable runnable) {
        // The runnable is always queued and never run inline, even when called from the main
        // thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Requests that {@code prompt=login} be passed to the authorization server,
     * forcing the user to re-enter credentials regardless of any existing session.
     */
    public void enableForceLogin() {
        forceLogin = true;
    }

    /** Sets the hint passed to the authorization request. */
    public void setLoginHint(String hint) {
        // A null hint is stored as is and is not treated as empty.
        loginHint = hint;
    }

    /** Returns the base URL of the backend for this instance. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Called with the intent carrying the authorization response.
     * In legacy mode the state is only stored; otherwise the response is
     * handled right away.
     *
     * @param intent the {@link Intent} carrying the authorization response
     */
    public void handleRedirectIntent(Intent intent) {
        // A null intent is reported as an error and ends the flow.
        if (intent == null) {
            notifyError(
                    AuthorizationException.fromTemplate(
                            AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW, null));
            inProgress = false;
            reset();
        } else {
            AuthorizationResponse resp = AuthorizationResponse.fromIntent(intent);
            AuthorizationException ex = AuthorizationException.fromIntent(intent);
            // authState is only set once discovery has succeeded, and this call needs it to be
            // non-null.
            authState.update(resp, ex);

            // In legacy mode the state is stored under "RUNNING_AUTH_PROCESS" and the flow waits
            // for resumeAuthState. ex may be null here.
            if (legacyMode) {
                // Persist the auth state
                BaseApplication.getInstance().getSessionManager().put("RUNNING_AUTH_PROCESS", authState);
                // Carry the error to resumeAuthState()
                pendingError = ex;
            } else {
                // Modern mode: handle the response directly.
                handleAuthResponse(resp, ex);
            }
        }
    }

    /**
     * Continues an authorization flow from a stored auth state.
     *
     * @param authState the restored {@link AuthState}
     */
    public void resumeAuthState(AuthState authState) {
        // This uses the passed state, not the field. legacyMode and pendingError still come from
        // the singleton, so a reset in between drops the stored error.
        handleAuthResponse(
                authState.getLastAuthorizationResponse(),
                authState.getAuthorizationException());
    }

    // =======================================================================
    //  Inner classes
    // =======================================================================

    /**
     * Runnable that stores the token response in the auth state on a
     * background thread.
     *
     * <p>It updates the {@link AuthState} inside the manager,
     * persists it to the session manager, and posts a result notification
     * back to the main thread.
     */
    static class TokenExchangeTask implements Runnable {

        /** Outer reference used to access the authState and post notifications. */
        final OAuthManager manager;

        private final TokenResponse tokenResponse;

        private final AuthorizationException exception;

        /** Fixed source name. */
        final String sourceName;

        /** User ID from the {@code sub} claim. */
        final String subject;

        /** The site URL captured before the authorization started. */
        final String siteUrl;

        TokenExchangeTask(OAuthManager outer, TokenResponse tokenResponse, AuthorizationException exception, String sourceName, String subject, String siteUrl) {
            manager = outer;
            this.tokenResponse = tokenResponse;
            this.exception = exception;
            this.sourceName = sourceName;
            this.subject = subject;
            this.siteUrl = siteUrl;
        }

        /**
         * Runs on its own thread. The state is persisted before the main-thread notification is
         * posted, so the stored state already holds the tokens when the listener is called.
         */
        @Override
        public void run() {
            // Update AppAuth state with the token response
            manager.authState.update(tokenResponse, exception);

            // Persist
            BaseApplication.getInstance().getSessionManager().put("RUNNING_AUTH_PROCESS", manager.authState);

            // Notify the caller on the UI thread
            manager.postToMainThread(new ResultNotifier(this));
        }

        /**
         * Runnable that delivers the success callback to the AuthListener
         * on the main thread.
         */
        class ResultNotifier implements Runnable {

            final TokenExchangeTask exchange;

            ResultNotifier(TokenExchangeTask outer) {
                exchange = outer;
            }

            @Override
            public void run() {
                // Notifies before cleaning up, because reset removes the listener.
                exchange.manager
                        .notifySuccess(exchange.sourceName, exchange.subject, exchange.siteUrl);
                // Cleared before reset because reset leaves inProgress untouched.
                exchange.manager.inProgress = false;
                exchange.manager.reset();
            }
        }
    }
}
