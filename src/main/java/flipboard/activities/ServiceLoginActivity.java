package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.GoogleApiAvailability;

import actions.AppNavigator;

import app.common.StringUtils;
import app.common.UrlDecoder;
import app.common.ViewUtils;

import flipboard.gui.FLWebView;
import flipboard.gui.FlipToast;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.io.ApiCookieJar;
import flipboard.json.JsonUtils;
import flipboard.model.ConfigService;
import flipboard.model.UserInfo;
import flipboard.service.ApiRequests;
import flipboard.service.CommentDialogs;
import flipboard.service.ConfigSettingsKt;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User2;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;
import flipboard.util.SignInManager;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import observers.ObserverAdapter;

import resources.R;

import app.provider.IoSchedulers;

import app.signin.GoogleSignInProvider;
import app.signin.SignInResultListener;

public class ServiceLoginActivity extends FlipboardActivity implements TextWatcher {
    public static FlipLog logger = FlipLog.getLogger("servicelogin");

    /**
     * Package-private like sectionId, section and viewSectionAfterSuccess, because
     * SocialLoginCallback and SectionLoadTask read or write these fields after login.
     */
    String serviceName;
    String sectionId;
    private ConfigService serviceConfig;
    private FLWebView webView;
    /**
     * Uptime of the last back press accepted for WebView history navigation. It starts at 0 and is
     * only updated when a press passes the debounce check in onBackPressed.
     */
    private long lastBackPressTime;
    /**
     * Written by SectionLoadTask with the section loaded after login, then opened by
     * SocialLoginCallback when no section id was given.
     */
    Section section;
    boolean viewSectionAfterSuccess;
    private boolean subscribeAfterLogin;
    private String entryPointForThanks;
    private String usageOpenedFrom;
    private String loginToken;
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    /**
     * Set only on the YouTube path with Play services available, so onActivityResult forwards
     * nothing on the native and web paths.
     */
    private GoogleSignInProvider externalLoginHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after super.onCreate, no extras are read and no
        // login view is built.
        if (isFinishing()) {
            return;
        }
        // Every extra except service may be absent; missing strings stay null and are handled
        // where they are used.
        Intent intent = getIntent();
        serviceName = intent.getStringExtra("service");
        subscribeAfterLogin = intent.getBooleanExtra("subscribe", false);
        entryPointForThanks = intent.getStringExtra("extra_entry_point_for_thanks_login");
        sectionId = intent.getStringExtra("extra_entry_section_id");
        // Defaults to true; SocialLoginCallback only consults it when no section id was passed,
        // since the id takes precedence.
        viewSectionAfterSuccess = intent.getBooleanExtra("viewSectionAfterSuccess", true);
        usageOpenedFrom = intent.getStringExtra("extra_usage_login_opened_from");
        loginToken = intent.getStringExtra("extra_query_parameter_token");
        // Without a service name there is nothing to look up or log in to, so the activity closes
        // at once.
        if (serviceName == null) {
            FlipLog.mainLogger.error("missing service for LoginActivity");
            finish();
            return;
        }
        serviceConfig = flipboardManager.getConfigService(String.valueOf(serviceName));
        if (serviceConfig == null) {
            FlipLog.mainLogger.error("No service config in LoginActivity for service=%s", serviceName);
            finish();
            return;
        } else if ("youtube".equals(serviceName) && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == 0) {
            // A Play services result of 0 (ConnectionResult.SUCCESS) routes YouTube through Google
            // sign-in; the 3242 request code is what the helper later matches in
            // handleActivityResult.
            externalLoginHelper = new GoogleSignInProvider(this, GoogleSignInProvider.AuthScope.YouTube, 3242, new SignInResultListener() {
                @Override
                public void onSignInSuccess(String userId, String authToken, String authSecret, String screenName) {
                    // Exchanges the Google tokens for a service login on an IO scheduler; each
                    // result is posted through runOnMain before it touches dialogs or the
                    // activity.
                    FlipboardManager.getInstance().getFlapClient().getClient().loginWithToken(serviceName, authToken, authSecret)
                            .subscribeOn(IoSchedulers.io())
                            .subscribe(new ObserverAdapter<UserInfo>() {
                                @Override
                                public void onError(Throwable throwable) {
                                    flipboardManager.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The error dialog appears only while the screen is
                                            // resumed, so a failure arriving after the user has
                                            // left is dropped.
                                            if (isResumed()) {
                                                CommentDialogs.showErrorDialog(ServiceLoginActivity.this, getString(R.string.login_failure_title), getString(R.string.login_failure_message), true);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onNext(final UserInfo userInfo) {
                                    // A response without success is thrown as an exception
                                    // carrying the server's errormessage, so it never reaches
                                    // handleLoginSuccess.
                                    if (!userInfo.success) {
                                        throw new RuntimeException(userInfo.errormessage);
                                    }
                                    flipboardManager.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            handleLoginSuccess(userInfo);
                                        }
                                    });
                                }
                            });
                }

                @Override
                public void onSignInCancelled(SignInManager.SignInMethod signInMethod) {
                    // Cancelling Google sign-in ends the whole activity instead of falling back to
                    // the native or web login.
                    FlipToast.showToast(ServiceLoginActivity.this, getResources().getString(R.string.login_request_canceled));
                    finish();
                }

                @Override
                public void onSignInError(String authToken, String authSecret, String screenName) {
                    if (isResumed()) {
                        CommentDialogs.showErrorDialog(ServiceLoginActivity.this, getString(R.string.login_failure_title), authSecret, true);
                    }
                }
            });
            // The result of this flow comes back through onActivityResult, which hands it to this
            // helper.
            externalLoginHelper.start(this);
        } else {
            // Any authenticationMode other than exactly "native", including null, uses the web
            // login page.
            boolean doNativeLogin = serviceConfig.authenticationMode != null && serviceConfig.authenticationMode.equals("native");
            if (doNativeLogin) {
                showNativeLoginForm(serviceConfig);
            } else {
                loadWebLogin();
            }
        }
    }

    /**
     * Builds the credential form. Both fields feed the TextWatcher methods of this activity, which
     * keep the login button enabled only when neither field is empty. The button passes the same
     * service config to performNativeLogin.
     */
    private void showNativeLoginForm(final ConfigService service) {
        setContentView(R.layout.service_login_native);
        FLToolbar toolbar = findViewById(R.id.action_bar);
        toolbar.setTitle(service.getName());
        setToolbar(toolbar);
        usernameField = findViewById(R.id.service_login_username);
        usernameField.addTextChangedListener(this);
        passwordField = findViewById(R.id.service_login_password);
        passwordField.addTextChangedListener(this);
        // Requests the soft keyboard to be shown whenever this window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        loginButton = findViewById(R.id.service_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performNativeLogin(service);
            }
        });
        // help
        findViewById(R.id.login_help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppNavigator.openHelp(ServiceLoginActivity.this);
            }
        });
    }

    /**
     * Resizes the first child of the root view from the config's tablet dimensions, taking the
     * portrait or landscape pair for the current orientation. Nothing changes unless the portrait
     * width or height is above 0, even when only landscape values are set.
     */
    private void updateWebViewSize() {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (serviceConfig.loginPageTabletPortraitWidth > 0 || serviceConfig.loginPageTabletPortraitHeight > 0) {
            final int width;
            final int height;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = serviceConfig.loginPageTabletPortraitWidth;
                height = serviceConfig.loginPageTabletPortraitHeight;
            } else {
                width = serviceConfig.loginPageTabletLandscapeWidth;
                height = serviceConfig.loginPageTabletLandscapeHeight;
            }
            ViewGroup topLayout = (ViewGroup) getRootView();
            if (topLayout != null) {
                View childLayout = topLayout.getChildAt(0);
                if (childLayout != null) {
                    ViewGroup.LayoutParams layoutParams = childLayout.getLayoutParams();
                    // A configured 0 means wrap content; other values are dp converted to pixels.
                    // For example, 500 at density 2.0 gives 1000 px, with any fraction dropped by
                    // the int cast.
                    if (width == 0) {
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, displayMetrics);
                    }
                    if (height == 0) {
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, displayMetrics);
                    }
                }
            }
        }
    }

    private void loadWebLogin() {
        // Phones get a full-screen window; tablets get a wrap-content window that
        // updateWebViewSize then sizes from the service config.
        if (!FlipboardManager.getInstance().isTabletMode()) {
            setContentView(R.layout.service_login);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            setContentView(R.layout.service_login_tablet);
            getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            updateWebViewSize();
        }
        swipeEnabled = false;
        final User2 account = flipboardManager.getUser();
        String targetUrl;
        // The subscribe variant of the login URL is used when the caller asked to subscribe after
        // login; both variants carry the entry point extra.
        if (subscribeAfterLogin) {
            targetUrl = flipboardManager.getCommentaryService().buildSubscribeLoginUrl(account, serviceName, entryPointForThanks);
        } else {
            targetUrl = flipboardManager.getCommentaryService().buildLoginUrl(account, serviceName, entryPointForThanks);
        }
        // The token is appended with a separator chosen from the URL so far: path/login becomes
        // path/login?token=T, while path/login?x=1 becomes path/login?x=1&token=T.
        if (loginToken != null) {
            String format = "%s?token=%s";
            if (targetUrl.contains("?")) {
                format = "%s&token=%s";
            }
            targetUrl = StringUtils.format(format, targetUrl, loginToken);
        }
        // the login token is kept out of the logs
        String loggableUrl = loginToken != null && !loginToken.isEmpty() ? targetUrl.replace(loginToken, "***") : targetUrl;
        logger.info("login: %s -> %s", serviceName, loggableUrl);
        webView = (FLWebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // The WebView neither saves typed passwords or form data nor serves the login page from a
        // cache.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        // When the config setting is on, every "Safari" not already preceded by "Mobile " becomes
        // "Mobile Safari"; an agent that already says "Mobile Safari" is left as it is.
        if (ConfigSettingsKt.getConfigSetting().getModifyUserAgentForTabletServiceLogin()) {
            String userAgentString = webSettings.getUserAgentString();
            if (userAgentString != null) {
                webSettings.setUserAgentString(userAgentString.replaceAll("(?<!Mobile )Safari", "Mobile Safari"));
            }
        }
        // Clears WebView cookies from earlier sessions, then copies every cookie from the API
        // client's cookie jar, so the login page carries the same session as API calls. flush
        // writes them out before the page loads.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.setAcceptCookie(true);

        ApiCookieJar cookieJar = (ApiCookieJar) FlipboardManager.getInstance().getNetworkMonitor().getClient().cookieJar();
        for (Cookie cookie : cookieJar.getCookies()) {
            cookieManager.setCookie(cookie.domain(), cookie.toString());
        }
        cookieManager.flush();
        final ServiceLoginActivity activity = this;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                logger.info("page end: %s", url);
                // Page callbacks that arrive after the screen left the resumed state leave the
                // progress dialog and the network monitor's current URL untouched.
                if (ServiceLoginActivity.this.isScreenResumed()) {
                    CommentDialogs.hideProgressDialog(activity);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                logger.info("page start: %s", url);
                if (ServiceLoginActivity.this.isScreenResumed()) {
                    FlipboardManager.getInstance().getNetworkMonitor().setCurrentUrl(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Once the screen is no longer resumed, returning true swallows every navigation,
                // so no callback URL is acted on.
                if (!ServiceLoginActivity.this.isScreenResumed()) {
                    return true;
                }
                logger.info("loading: %s", url);
                CommentDialogs.hideProgressDialog(activity);
                if (url.startsWith("flipboard://yoyo?json=")) {
                    String jsonString = UrlDecoder.decode(url.substring(22));
                    UserInfo userInfo = JsonUtils.fromJson(jsonString, UserInfo.class);
                    if (userInfo.success) {
                        handleLoginSuccess(userInfo.get());
                    } else if (userInfo.errorcode == 1103) {
                        logger.info("%s: login was canceled: %s", serviceName, userInfo);
                        finish();
                    } else {
                        String message = userInfo.displaymessage;
                        if (message == null) {
                            message = getResources().getString(R.string.login_failure_message);
                        }
                        String category = getString(R.string.login_failure_title);
                        CommentDialogs.showErrorDialog(activity, category, message, true);
                    }
                    return true;
                } else if (url.startsWith("flipboard://openUrl?url=")) {
                    Uri uri = Uri.parse(url);
                    String urlParam = uri.getQueryParameter("url");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlParam));
                    startActivity(intent);
                    return true;
                }

                // NYTimes login ends on a success page whose URL is handed to the nytimesCallback endpoint.
                if ("nytimes".equals(serviceName) && handleNytimesCallback(url, account)) {
                    return true;
                }

                // Store links are handed to whichever app handles ACTION_VIEW for them, and the
                // WebView does not load them.
                if (url.startsWith("market:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setType("text/html"); //HTML mail
                    i.setData(Uri.parse(url));
                    if (ViewUtils.canHandleIntent(ServiceLoginActivity.this, i)) {
                        finish();
                        startActivity(i);
                        return true;
                    }
                }
                // False lets the WebView load every URL not handled above.
                return false;
            }
        });

        // Hides any progress dialog still showing before the first page load starts.
        CommentDialogs.hideProgressDialog(this);
        logger.info("load url %s", loggableUrl);
        webView.loadUrl(targetUrl);
    }

    /**
     * Only afterTextChanged does work; this callback and onTextChanged are left empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // enable the login button only if both username and password are not empty
        Editable username = usernameField.getText();
        // Both fields share this listener, so an edit to either one rechecks both before the
        // button state changes.
        Editable password = passwordField.getText();
        loginButton.setEnabled((username != null && username.length() > 0)
                && (password != null && password.length() > 0));
    }

    /**
     * Reached on success from every login path. It records a login usage event with the caller's
     * opened-from extra, which may be null, and returns RESULT_OK. It then removes the user's
     * existing sections for this service before onServiceLogin, whose SocialLoginCallback opens
     * the result and finishes.
     */
    protected void handleLoginSuccess(UserInfo userInfo) {
        UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceName)
                .set(UsageEvent.CommonEventData.nav_from, usageOpenedFrom)
                .submit();
        setResult(Activity.RESULT_OK);
        flipboardManager.getUser().removeSectionsForService(serviceName);
        flipboardManager.onServiceLogin(serviceName, userInfo, "social_login", new SocialLoginCallback(this));
    }

    /**
     * Detects the NYTimes success page: the path must end in success.html and the query must
     * contain NYT-S. The full URL is then sent to the nytimesCallback endpoint inside the WebView,
     * and true keeps the WebView from loading the success page itself. For example,
     * .../success.html?NYT-S=x returns true, while .../success.html with no query returns false.
     */
    protected boolean handleNytimesCallback(String url, User2 account) {
        if (url == null) {
            return false;
        }
        boolean callbackFound = false;
        // HttpUrl.parse returns null for anything that is not a well-formed http or https URL,
        // which leaves callbackFound false.
        HttpUrl parsedUrl = HttpUrl.parse(url);
        if (parsedUrl != null && parsedUrl.encodedPath().endsWith("success.html")) {
            if (parsedUrl.query() != null && parsedUrl.query().contains("NYT-S")) {
                callbackFound = true;
                ApiRequests commentaryService = flipboardManager.getCommentaryService();
                String callbackUrl = commentaryService.buildUrl("/v1/users/nytimesCallback", account, "url", parsedUrl.toString());
                webView.loadUrl(callbackUrl);
            }
        }
        return callbackFound;
    }

    /**
     * Sends the typed credentials to the commentary service. Both listener callbacks are posted
     * through runOnMain before they touch dialogs, the share panel or handleLoginSuccess.
     */
    void performNativeLogin(final ConfigService service) {
        ViewUtils.hideKeyboard(this);

        // read the username and password from the text fields
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        CommentDialogs.dismissDialogs(this);
        final ServiceLoginActivity activity = this;
        flipboardManager.getCommentaryService().loginWithCredentials(flipboardManager.getUser(), service, username, password, new ApiRequests.LoginListener() {
            @Override
            public void onError(int i, int i1, String s) {
                // On failure, the progress dialog is hidden and a generic failure message is
                // shown; the codes and text passed to onError are not used.
                flipboardManager.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        CommentDialogs.hideProgressDialog(activity);
                        getSharePanel().showError(getString(R.string.login_failure));
                    }
                });
            }

            @Override
            public void onSuccess(final UserInfo userInfo) {
                flipboardManager.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // On success, a progress dialog is shown and left up while
                        // handleLoginSuccess carries the login on to section loading.
                        CommentDialogs.showProgressDialog(activity, "authenticating");
                        getSharePanel().showSuccess(getString(R.string.login_success));
                        handleLoginSuccess(userInfo.get());
                        logger.info("native login, service: %s", serviceName);
                    }
                });
            }
        });
    }

    /**
     * Forwards results so the Google sign-in started in onCreate can complete; on the other paths
     * the helper is null and nothing is forwarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (externalLoginHelper != null) {
            externalLoginHelper.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Back steps through WebView history only when the touch did not move and at least 400 ms have
     * passed since the last accepted press. For example, with history available, presses at 1000
     * and 1200 ms uptime go back once, and the second falls to the default back handling. A press
     * with no history also falls through.
     */
    @Override
    public void onBackPressed() {
        if (webView != null) {
            long time = SystemClock.uptimeMillis();
            if (!flipboardManager.isTouchMoved() && time - lastBackPressTime >= 400) {
                lastBackPressTime = time;
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public String getScreenName() {
        return "service_login";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateWebViewSize();
    }
}
