/*
 * Runs the account sign-in screen: onCreate reads whether login is required, binds the views to
 * click listeners and one shared text watcher, fills the labels from AuthRepository's region
 * setting, then hands the intent to XLoginManager. The public flags (isLoading, isCodeSending,
 * isLoginLocked, isLoginInProgress) and countdownRemaining are the state that refreshButtonStates
 * turns into enabled, disabled, text and colour for the buttons and fields. Listener and callback
 * objects are built with this activity so they can reach those fields. A login redirect is handled
 * in onCreate and onNewIntent, and onResume clears a login still waiting for its redirect.
 */
package com.dalvetro.VoxiGo.controllers.settings.accountverification;

import app.home.listeners.LinkClickableSpan;

import app.network.VoxiUtils;

import auth.login.AuthTask;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;

import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

import accountverification.AccountVerificationCallback;
import accountverification.AccountVerificationClickListener;
import accountverification.BackPressCallback;
import accountverification.ResendCountdownTimer;

import auth.AuthRepository;

import util.ColorUtils;

import auth.login.XLoginManager;

import events.AccountInputTextWatcher;
import com.dalvetro.VoxiGo.R;

public final class AccountVerificationActivity extends BaseSwipeBackActivity {
    public static final int DEFAULT_FLAG = 0;

    /**
     * Source of the context, the isChinaRegion switch and account-type detection;
     * refreshButtonStates does nothing while this is null.
     */
    public AuthRepository inputValidator;
    /**
     * onDestroy detaches its callback and clears its running flag so it no longer reaches this
     * activity.
     */
    public AuthTask lifecycleGuard;

    public TextView titleText;
    public TextView messageText;
    public AppCompatImageView logoImage;
    public TextView primaryText;
    public TextView secondaryText;
    public TextView accountTypeLabel;
    public AppCompatEditText accountInput;
    public TextView hintText;
    public AppCompatEditText codeInput;
    public TextView submitButton;
    public AppCompatImageView toggleImage;
    public TextView agreementText;
    public TextView tipText;
    public TextView sendCodeButton;
    public TextView footerText;
    public AppCompatImageView clearAccountIcon;
    public AppCompatImageView clearCodeIcon;
    public TextView noticeText;

    public XLoginManager loginManager;

    public boolean isBindingMode;
    public boolean requireLogin;
    /**
     * Together with isCodeSending and countdownRemaining, this blocks a new code request and
     * changes the request button's label.
     */
    public boolean isLoading;
    public boolean isLoginInProgress;
    public boolean isCodeSending;
    public boolean isLoginLocked;

    /**
     * onDestroy cancels this timer; while countdownRemaining is above zero the request button
     * shows the resend countdown and stays disabled.
     */
    public CountDownTimer sendCodeTimer;
    public long countdownRemaining;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();
        // True if either the launch extra or the saved state says so, so a recreated activity
        // keeps the requirement even when its intent lacks the extra.
        requireLogin = (launchIntent != null && launchIntent.getBooleanExtra("extra_require_login", false))
                || (savedInstanceState != null
                && savedInstanceState.getBoolean("state_require_login", false));

        setContentView(R.layout.activity_account_verification);

        VoxiUtils.setLightStatusBars(getWindow(), true);
        VoxiUtils.applyPaddingFlags(
                findViewById(R.id.account_root),
                true,
                true,
                true,
                true
        );

        inputValidator = new AuthRepository(this);
        lifecycleGuard = new AuthTask(this);
        loginManager = new XLoginManager(this);
        // The saved bundle is restored before inProgress is copied, so an activity recreated
        // mid-login keeps its form locked.
        loginManager.restoreFromBundle(savedInstanceState);
        isLoginInProgress = loginManager.inProgress;

        View closeIcon = findViewById(R.id.account_close);
        titleText = findViewById(R.id.account_title);
        messageText = findViewById(R.id.account_message);
        logoImage = findViewById(R.id.account_logo);
        primaryText = findViewById(R.id.account_primary);
        secondaryText = findViewById(R.id.account_secondary);
        accountTypeLabel = findViewById(R.id.account_type_label);
        accountInput = findViewById(R.id.account_input);
        hintText = findViewById(R.id.account_hint);
        codeInput = findViewById(R.id.account_code_input);
        // This field holds the view whose label is the send/resend-code text, while sendCodeButton
        // holds the sign-in view.
        submitButton = findViewById(R.id.account_send_code_button);
        toggleImage = findViewById(R.id.account_mode_toggle);
        agreementText = findViewById(R.id.account_agreement_text);
        sendCodeButton = findViewById(R.id.account_sign_in_button);
        tipText = findViewById(R.id.account_tip_text);
        footerText = findViewById(R.id.account_footer);
        // These two fields hold the Google and X sign-in views, which get those icons further
        // down.
        clearAccountIcon = findViewById(R.id.account_google_sign_in);
        clearCodeIcon = findViewById(R.id.account_x_sign_in);
        noticeText = findViewById(R.id.account_notice);

        // With login required, the close control is hidden and has no listener, so the screen
        // cannot be dismissed from it.
        if (closeIcon != null) {
            closeIcon.setVisibility(requireLogin ? View.GONE : View.VISIBLE);
            closeIcon.setOnClickListener(requireLogin ? null : new AccountVerificationClickListener(this, 0));
        }

        // The callback gets requireLogin as it is now; registering it with this activity as owner
        // ties its life to the activity's lifecycle.
        BackPressCallback backCallback = new BackPressCallback(requireLogin);
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        if (submitButton != null) {
            // The same listener type is reused for each control, with a distinct int per control:
            // 0 for close, 1 to 5 below.
            submitButton.setOnClickListener(new AccountVerificationClickListener(this, 1));
        }

        if (sendCodeButton != null) {
            sendCodeButton.setOnClickListener(new AccountVerificationClickListener(this, 2));
        }

        View forgotLink = findViewById(R.id.account_forgot_link);
        if (forgotLink != null) {
            forgotLink.setOnClickListener(new AccountVerificationClickListener(this, 3));
        }

        if (clearAccountIcon != null) {
            clearAccountIcon.setVisibility(View.VISIBLE);
        }
        if (clearAccountIcon != null) {
            clearAccountIcon.setOnClickListener(new AccountVerificationClickListener(this, 4));
        }
        if (clearCodeIcon != null) {
            clearCodeIcon.setOnClickListener(new AccountVerificationClickListener(this, 5));
        }

        // A single watcher instance serves both inputs, so an edit in either field reaches the
        // same handler.
        AccountInputTextWatcher textWatcher = new AccountInputTextWatcher(this, 1);
        if (accountInput != null) {
            accountInput.addTextChangedListener(textWatcher);
        }
        if (codeInput != null) {
            codeInput.addTextChangedListener(textWatcher);
        }

        if (inputValidator != null) {
            String initialAccount = getIntent().getStringExtra("extra_initial_account");
            AuthRepository validationConfig = inputValidator;
            Context appContext = validationConfig.context;

            String title = appContext.getString(R.string.settings_account_title);
            String message = appContext.getString(R.string.account_message);
            String primary = appContext.getString(R.string.account_primary_action);
            String secondary = appContext.getString(R.string.account_secondary_action);
            // isChinaRegion switches the label, hint and tip between the phone and the e-mail
            // wording.
            String accountLabel = validationConfig.isChinaRegion
                    ? appContext.getString(R.string.account_phone_label) : appContext.getString(R.string.account_email_label);
            String hint = validationConfig.isChinaRegion
                    ? appContext.getString(R.string.account_phone_hint) : appContext.getString(R.string.account_email_hint);
            String codeHintValue = appContext.getString(R.string.account_code_hint);
            String sendCode = appContext.getString(R.string.account_sign_in);
            String tip = validationConfig.isChinaRegion
                    ? appContext.getString(R.string.account_tip_phone) : appContext.getString(R.string.account_tip_email);
            String footer = appContext.getString(R.string.account_footer);
            String notice = appContext.getString(R.string.account_notice);

            int detectedType = validationConfig.detectAccountType(initialAccount);
            // When detectAccountType returns 1 the field starts empty; otherwise it shows the
            // initial account normalised for its detected type.
            String initialText = detectedType == 1 ? "" : AuthRepository.normalizeByType(initialAccount, detectedType);

            if (titleText != null) {
                titleText.setText(title);
            }
            if (messageText != null) {
                messageText.setText(message);
            }
            if (logoImage != null) {
                logoImage.setImageResource(R.drawable.ic_account_logo);
            }
            if (primaryText != null) {
                primaryText.setText(primary);
            }
            if (secondaryText != null) {
                secondaryText.setText(secondary);
            }
            if (accountTypeLabel != null) {
                accountTypeLabel.setText(accountLabel);
            }
            if (accountInput != null) {
                accountInput.setHint(hint);
                accountInput.setText(initialText);
                // Puts the caret after the prefilled text.
                accountInput.setSelection(accountInput.length());
            }
            if (hintText != null) {
                hintText.setText(codeHintValue);
            }
            if (sendCodeButton != null) {
                sendCodeButton.setText(sendCode);
            }
            if (tipText != null) {
                tipText.setText(tip);
            }
            if (footerText != null) {
                footerText.setText(footer);
            }
            if (clearAccountIcon != null) {
                clearAccountIcon.setImageResource(R.drawable.ic_account_google);
            }
            if (clearCodeIcon != null) {
                clearCodeIcon.setImageResource(R.drawable.ic_account_x);
            }
            if (noticeText != null) {
                noticeText.setText(notice);
            }
            if (agreementText != null) {
                String serviceText = getString(R.string.account_agreement_prefix);
                String and = getString(R.string.account_agreement_terms);
                String privacy = getString(R.string.account_agreement_and);
                String authorization = getString(R.string.account_agreement_privacy);
                // The local names do not follow the resource names; the text is just the four
                // strings in order.
                SpannableStringBuilder builder = new SpannableStringBuilder(serviceText)
                        .append(and)
                        .append(privacy)
                        .append(authorization);
                // The second and fourth parts are the clickable links
                int serviceEnd = serviceText.length();
                // Each end offset adds the next part's length, e.g. parts of length 5, 4, 3 and 6
                // give 5, 9, 12 and 18, so the spans cover [5,9) and [12,18).
                int andEnd = serviceEnd + and.length();
                int privacyEnd = andEnd + privacy.length();
                int authorizationEnd = privacyEnd + authorization.length();
                int spanColor = ColorUtils.getColor(this, R.color.link_text);
                builder.setSpan(new ForegroundColorSpan(spanColor), serviceEnd, andEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(spanColor), privacyEnd, authorizationEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new LinkClickableSpan(this, 1), serviceEnd, andEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new LinkClickableSpan(this, 1), privacyEnd, authorizationEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // LinkMovementMethod is what dispatches taps to the clickable spans; the
                // transparent highlight hides the default pressed-link background.
                agreementText.setHighlightColor(Color.TRANSPARENT);
                agreementText.setMovementMethod(LinkMovementMethod.getInstance());
                agreementText.setText(builder);
            }

            if (toggleImage != null) {
                // The icon follows isBindingMode.
                toggleImage.setImageResource(isBindingMode ? R.drawable.ic_account_mode_binding : R.drawable.ic_account_mode_login);
            }
        }

        // Runs after all views are bound, because a handled redirect refreshes them; the final
        // refresh sets the initial button states.
        handleLoginIntent(getIntent());
        refreshButtonStates();
    }

    @Override
    public final void finish() {
        super.finish();
        // Suppresses the exit animation for every way this screen closes.
        overridePendingTransition(0, 0);
    }

    @Override
    public final boolean isSwipeBackEnabled() {
        Intent launchIntent = getIntent();
        // This reads the requireLogin flag and the current intent, so a required login keeps
        // swipe-back disabled even after onNewIntent replaces the intent.
        return !(requireLogin || (launchIntent != null && launchIntent.getBooleanExtra("extra_require_login", false)));
    }

    public final boolean isActivityActive() {
        // Guard used before touching views from callbacks that may arrive after the activity has
        // started finishing.
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Derives every button and field state from the current inputs and flags; call it after
     * changing any of those flags or inputs.
     */
    public final void refreshButtonStates() {
        if (inputValidator == null) {
            return;
        }
        Editable accountValue;
        Editable codeValue;
        if (accountInput != null) {
            accountValue = accountInput.getText();
        } else {
            accountValue = null;
        }
        if (codeInput != null) {
            codeValue = codeInput.getText();
        } else {
            codeValue = null;
        }
        boolean sendingCode = isCodeSending;
        boolean loading = isLoading;
        long remaining = countdownRemaining;
        // Type 1 blocks the sign-in button below, matching the empty prefill in onCreate.
        int accountType = inputValidator.detectAccountType(accountValue);
        String rawCode = AuthRepository.toTrimmedString(codeValue);
        // A code can be requested for a valid e-mail, or a phone number in the China region
        boolean isEmail = false;
        // The request check runs only when nothing is loading, no code is being sent and no
        // countdown is running, so any of those keeps it false. A value containing '@' can only
        // pass as an e-mail address.
        if (!loading && !sendingCode && remaining <= 0L) {
            String account = AuthRepository.toTrimmedString(accountValue);
            isEmail = !account.isEmpty()
                    && (Patterns.EMAIL_ADDRESS.matcher(account).matches()
                    || inputValidator.isChinaRegion && !account.contains("@")
                    && AuthRepository.PHONE_PATTERN.matcher(account).matches());
        }
        // Sign-in needs a non-empty trimmed code and an account whose detected type is not 1.
        boolean hasCode = !loading
                && accountType != 1
                && !rawCode.isEmpty();
        Context appContext = inputValidator.context;
        String normalAction;
        // Label priority is sending, then countdown, then plain send; e.g. countdownRemaining 42
        // formats the resend string with 42.
        if (sendingCode) {
            normalAction = appContext.getString(R.string.account_sending_code);
        } else if (remaining > 0L) {
            normalAction = appContext.getString(R.string.account_resend_countdown, Long.valueOf(remaining));
        } else {
            normalAction = appContext.getString(R.string.account_send_code);
        }
        // A login lock or a running login disables both buttons, both inputs and both sign-in
        // icons at once.
        boolean fieldEnabled = !isLoginLocked && !isLoginInProgress;
        boolean submitEnabled = isEmail && fieldEnabled;
        boolean codeEnabled = hasCode && fieldEnabled;
        if (submitButton != null) {
            submitButton.setText(normalAction);
            submitButton.setEnabled(submitEnabled);
            submitButton.setBackgroundResource(
                    submitEnabled
                            ? R.drawable.bg_account_submit_enabled
                            : R.drawable.bg_account_submit_disabled
            );
            submitButton.setTextColor(ColorUtils.getColor(
                    this,
                    submitEnabled ? R.color.text_on_primary : R.color.text_disabled
            ));
        }
        if (sendCodeButton != null) {
            sendCodeButton.setEnabled(codeEnabled);
            sendCodeButton.setBackgroundResource(
                    codeEnabled
                            ? R.drawable.bg_account_send_code_enabled
                            : R.drawable.bg_account_send_code_disabled
            );
            sendCodeButton.setTextColor(ColorUtils.getColor(
                    this,
                    codeEnabled ? R.color.text_on_primary : R.color.text_disabled
            ));
        }
        if (accountInput != null) {
            accountInput.setEnabled(!loading && fieldEnabled);
        }
        if (codeInput != null) {
            codeInput.setEnabled(!loading && fieldEnabled);
        }
        if (clearAccountIcon != null) {
            clearAccountIcon.setEnabled(fieldEnabled && !isCodeSending && !isLoading);
            // Disabled icons are dimmed to 55% opacity rather than hidden.
            clearAccountIcon.setAlpha(clearAccountIcon.isEnabled() ? 1.0f : 0.55f);
        }
        if (clearCodeIcon != null) {
            clearCodeIcon.setEnabled(fieldEnabled && !isCodeSending && !isLoading);
            clearCodeIcon.setAlpha(clearCodeIcon.isEnabled() ? 1.0f : 0.55f);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // requireLogin can be switched on by a later intent but never back off.
        requireLogin = requireLogin || (intent != null && intent.getBooleanExtra("extra_require_login", false));
        // Stored so later getIntent calls, such as in isSwipeBackEnabled, see the new intent.
        setIntent(intent);
        handleLoginIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (loginManager == null) {
            return;
        }
        // A new intent is delivered before onResume, so a redirect arriving that way is handled
        // first; if the manager still reports a login awaiting its redirect, its state is cleared
        // and the form unlocked.
        loginManager.restoreState();
        if (loginManager.inProgress && loginManager.awaitingRedirect) {
            loginManager.clearState();
            isLoginInProgress = false;
            if (isActivityActive()) {
                refreshButtonStates();
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the requirement survives recreation.
        outState.putBoolean("state_require_login", requireLogin);
        if (loginManager != null) {
            loginManager.saveToBundle(outState);
        }
    }

    @Override
    public final void onDestroy() {
        // Cancelling here stops the countdown from ticking on a destroyed activity.
        CountDownTimer timer = sendCodeTimer;
        if (timer != null) {
            timer.cancel();
            sendCodeTimer = null;
        }
        countdownRemaining = 0L;
        if (lifecycleGuard != null) {
            lifecycleGuard.callback = null;
            lifecycleGuard.running = false;
        }
        // Login state is cleared only when the activity is really finishing, so a recreation can
        // restore it from the saved bundle.
        if (loginManager != null && isFinishing()) {
            loginManager.clearState();
        }
        super.onDestroy();
    }

    /**
     * Refreshes only when both helpers exist and handleRedirect returns true for the intent;
     * callbacks 0 and 5 receive its outcomes.
     */
    public final void handleLoginIntent(Intent intent) {
        if (loginManager != null && inputValidator != null && loginManager.handleRedirect(
                intent,
                new AccountVerificationCallback(this, 0),
                new AccountVerificationCallback(this, 5)
        )) {
            isLoginInProgress = loginManager.inProgress;
            if (isActivityActive()) {
                refreshButtonStates();
            }
        }
    }
}
