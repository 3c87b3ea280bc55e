/*
 * Handles taps on the account-verification screen, with the int mode fixed at construction picking
 * the action: close, send a code, verify a code, toggle binding mode, run a guarded flow, or start
 * a login through loginManager. Each request branch first checks that its helpers exist and that
 * the relevant busy flags on the activity are clear. It then sets its own flag and refreshes the
 * buttons before any work, so taps while busy do nothing. Account text is classified by
 * detectAccountType: type 3 goes to the email calls, type 1 or an empty normalized value is
 * rejected, and any other type uses the phone calls. Results come back through
 * AccountVerificationCallback instances whose modes clear the flags again.
 */
package accountverification;

import app.network.ApiTask;
import app.network.StatusException;
import app.network.ApiClient;
import app.network.VoxiUtils;

import app.compat.ObjectAdapter;

import android.content.Context;
import android.text.Editable;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.accountverification.AccountVerificationActivity;

import auth.AuthRepository;
import auth.AuthSuccessListener;
import auth.AuthFailureListener;
import auth.TokenSuccessListener;
import auth.TokenFailureListener;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AccountVerificationClickListener implements View.OnClickListener {
    public final AccountVerificationActivity activity;
    /**
     * 0 closes, 1 sends a code, 2 verifies a code, 3 toggles binding mode, 4 runs the
     * lifecycleGuard flow, and any other value starts the loginManager flow.
     */
    public final int mode;

    public AccountVerificationClickListener(AccountVerificationActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AccountVerificationActivity accountVerificationActivity = this.activity;
        switch (this.mode) {
            case 0:
                int instance = AccountVerificationActivity.DEFAULT_FLAG;
                // Closes without calling setResult, so the caller receives whatever result was set
                // earlier, RESULT_CANCELED by default.
                accountVerificationActivity.finish();
                return;
            case 1:
                AuthRepository authRepository = accountVerificationActivity.inputValidator;
                // A send is refused while the repository is missing or any of the four busy flags
                // is set; the tap then does nothing and shows no toast.
                if (authRepository != null && !accountVerificationActivity.isCodeSending && !accountVerificationActivity.isLoading && !accountVerificationActivity.isLoginLocked && !accountVerificationActivity.isLoginInProgress) {
                    // The flag is raised before any validation. Every failure path below therefore
                    // hands an error to the mode 7 callback, either directly or through the
                    // AuthFailureListener built with it, and that callback's default onError
                    // branch clears isCodeSending.
                    accountVerificationActivity.isCodeSending = true;
                    accountVerificationActivity.refreshButtonStates();
                    AuthRepository authRepository2 = accountVerificationActivity.inputValidator;
                    AppCompatEditText appCompatEditText = accountVerificationActivity.accountInput;
                    Editable editable = appCompatEditText != null ? appCompatEditText.getText() : null;
                    AccountVerificationCallback onSent = new AccountVerificationCallback(accountVerificationActivity, 6);
                    AccountVerificationCallback onFailed = new AccountVerificationCallback(accountVerificationActivity, 7);
                    // The trimmed text is used only for the phone-shape check; detectAccountType
                    // and normalizeByType read the raw Editable again.
                    String input = AuthRepository.toTrimmedString(editable);
                    boolean phoneEnabled = authRepository2.isChinaRegion;
                    Context context = authRepository2.context;
                    // An entry that looks like a phone number must also be a valid one
                    if (phoneEnabled && !input.contains("@") && AuthRepository.PHONE_PATTERN.matcher(input).matches() && !AuthRepository.CN_PHONE_PATTERN.matcher(AuthRepository.normalizePhone(input)).matches()) {
                        onFailed.onError(context.getString(R.string.account_error_invalid_phone));
                    } else {
                        // The detected type decides both how normalizeByType rewrites the text and
                        // which endpoint the request uses.
                        int accountType = authRepository2.detectAccountType(editable);
                        String account = AuthRepository.normalizeByType(editable, accountType);
                        // Type 1 or an empty normalized account falls to the final else branch,
                        // whose message mentions phone numbers only when phone support is on.
                        if (accountType != 1 && !account.isEmpty()) {
                            if (accountType == 3) {
                                ApiClient apiClient = ApiClient.INSTANCE;
                                AuthSuccessListener onSuccess = new AuthSuccessListener(authRepository2, onSent, onFailed, 0);
                                AuthFailureListener onFailure = new AuthFailureListener(authRepository2, onFailed, 0);
                                // The normalized value is trimmed again. If it is empty, postError
                                // reports status -1022 with the field name in its text and no
                                // request is sent.
                                String email = ApiClient.asTrimmedString(account);
                                if (email.isEmpty()) {
                                    apiClient.postError(onFailure, new StatusException(-1022, "email is required"));
                                } else {
                                    // The send request needs device headers; a null or empty map
                                    // produces status -1001 through postError instead of a
                                    // request.
                                    LinkedHashMap headers = apiClient.buildDeviceHeaders();
                                    if (headers != null && !headers.isEmpty()) {
                                        Map body = new LinkedHashMap<>();
                                        body.put("email", email);
                                        // On success the response goes to AuthSuccessListener mode
                                        // 0, built with the mode 6 and mode 7 callbacks. On
                                        // failure it goes to AuthFailureListener mode 0, built
                                        // with the mode 7 callback.
                                        apiClient.postJson("https://server.example/api/v1/email_send_code", body, headers,
                                                onSuccess, onFailure);
                                    } else {
                                        apiClient.postError(onFailure, new StatusException(-1001, "X-Device-ID is required"));
                                    }
                                }
                            } else {
                                ApiClient apiClient = ApiClient.INSTANCE;
                                // Any type other than 1 and 3 takes this branch; listener mode 1
                                // separates it from the email branch, and the body key becomes
                                // phone_no.
                                AuthSuccessListener onSuccess = new AuthSuccessListener(authRepository2, onSent, onFailed, 1);
                                AuthFailureListener onFailure = new AuthFailureListener(authRepository2, onFailed, 1);
                                String phone = ApiClient.asTrimmedString(account);
                                if (phone.isEmpty()) {
                                    apiClient.postError(onFailure, new StatusException(-1022, "phone_no is required"));
                                } else {
                                    LinkedHashMap headers = apiClient.buildDeviceHeaders();
                                    if (headers != null && !headers.isEmpty()) {
                                        Map body = new LinkedHashMap<>();
                                        body.put("phone_no", phone);
                                        apiClient.postJson("https://server.example/api/v1/sms_send_code", body, headers,
                                                onSuccess, onFailure);
                                    } else {
                                        apiClient.postError(onFailure, new StatusException(-1001, "X-Device-ID is required"));
                                    }
                                }
                            }
                        } else {
                            onFailed.onError(context.getString(phoneEnabled ? R.string.account_error_invalid_phone_or_email : R.string.account_error_invalid_email));
                        }
                    }
                    return;
                }
                return;
            case 2:
                AuthRepository authRepository3 = accountVerificationActivity.inputValidator;
                // Only isLoading, isLoginLocked and isLoginInProgress block verification; a
                // pending send-code request does not.
                if (authRepository3 != null && !accountVerificationActivity.isLoading && !accountVerificationActivity.isLoginLocked && !accountVerificationActivity.isLoginInProgress) {
                    boolean bindingMode = accountVerificationActivity.isBindingMode;
                    if (!bindingMode) {
                        // Outside binding mode the tap only shows login_not_authorized and raises
                        // no flag, so nothing needs clearing afterwards.
                        VoxiUtils.showResourceToast(accountVerificationActivity, R.string.login_not_authorized, VoxiUtils.getToastOffsetPx(accountVerificationActivity), 0);
                        return;
                    }
                    if (bindingMode) {
                        // isLoading stays set until a mode 1 or mode 2 AccountVerificationCallback
                        // clears it. The mode 2 instance is also called directly for the local
                        // validation errors below.
                        accountVerificationActivity.isLoading = true;
                        accountVerificationActivity.refreshButtonStates();
                        AuthRepository authRepository4 = accountVerificationActivity.inputValidator;
                        AppCompatEditText appCompatEditText2 = accountVerificationActivity.accountInput;
                        Editable text = appCompatEditText2 != null ? appCompatEditText2.getText() : null;
                        AppCompatEditText appCompatEditText3 = accountVerificationActivity.codeInput;
                        Editable code = appCompatEditText3 != null ? appCompatEditText3.getText() : null;
                        AccountVerificationCallback onVerified = new AccountVerificationCallback(accountVerificationActivity, 1);
                        AccountVerificationCallback onFailed = new AccountVerificationCallback(accountVerificationActivity, 2);
                        int accountType = authRepository4.detectAccountType(text);
                        String account = AuthRepository.normalizeByType(text, accountType);
                        String codeText = AuthRepository.toTrimmedString(code);
                        Context context = authRepository4.context;
                        if (accountType != 1 && !account.isEmpty()) {
                            // An empty code is caught before any request; the mode 2 callback
                            // clears isLoading and keeps the screen open.
                            if (codeText.isEmpty()) {
                                onFailed.onError(context.getString(R.string.account_error_code_required));
                            } else if (accountType == 3) {
                                ApiClient apiClient = ApiClient.INSTANCE;
                                TokenSuccessListener onSuccess = new TokenSuccessListener(authRepository4, onVerified, onFailed, 0);
                                TokenFailureListener onFailure = new TokenFailureListener(authRepository4, onFailed, 0);
                                // Both values are trimmed again, and an empty one is reported as
                                // status -1022 through postError, with the missing field named in
                                // the message.
                                String email = ApiClient.asTrimmedString(account);
                                String verificationCode = ApiClient.asTrimmedString(codeText);
                                if (email.isEmpty()) {
                                    apiClient.postError(onFailure, new StatusException(-1022, "email is required"));
                                } else if (verificationCode.isEmpty()) {
                                    apiClient.postError(onFailure, new StatusException(-1022, "code is required"));
                                } else {
                                    // No device headers are built on this path. The body is
                                    // wrapped in an ApiTask whose last argument is 6 for email and
                                    // 8 for phone, and sendRequest also receives onFailure.
                                    Map body = new LinkedHashMap<>();
                                    body.put("email", email);
                                    body.put("code", verificationCode);
                                    apiClient.sendRequest(new ApiTask(apiClient, body, onSuccess, onFailure, 6), onFailure);
                                }
                            } else {
                                ApiClient apiClient = ApiClient.INSTANCE;
                                TokenSuccessListener onSuccess = new TokenSuccessListener(authRepository4, onVerified, onFailed, 1);
                                TokenFailureListener onFailure = new TokenFailureListener(authRepository4, onFailed, 1);
                                String phone = ApiClient.asTrimmedString(account);
                                String verificationCode = ApiClient.asTrimmedString(codeText);
                                if (phone.isEmpty()) {
                                    apiClient.postError(onFailure, new StatusException(-1022, "phone_no is required"));
                                } else if (verificationCode.isEmpty()) {
                                    apiClient.postError(onFailure, new StatusException(-1022, "code is required"));
                                } else {
                                    Map body = new LinkedHashMap<>();
                                    body.put("phone_no", phone);
                                    body.put("code", verificationCode);
                                    apiClient.sendRequest(new ApiTask(apiClient, body, onSuccess, onFailure, 8), onFailure);
                                }
                            }
                        } else {
                            // This is the same rejection as on the send path, routed to the mode 2
                            // callback so isLoading is cleared.
                            onFailed.onError(context.getString(authRepository4.isChinaRegion ? R.string.account_error_invalid_phone_or_email : R.string.account_error_invalid_email));
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // Toggling changes only the flag and the check image and starts no request, so it
                // works even while busy flags are set.
                accountVerificationActivity.isBindingMode = !accountVerificationActivity.isBindingMode;
                AppCompatImageView appCompatImageView = accountVerificationActivity.toggleImage;
                if (appCompatImageView != null) {
                    appCompatImageView.setImageResource(accountVerificationActivity.isBindingMode ? R.drawable.mark_select : R.drawable.mark_unselect);
                    return;
                }
                return;
            case 4:
                // Needs both the repository and lifecycleGuard; as in the default branch, all four
                // busy flags must be clear.
                if (accountVerificationActivity.inputValidator != null && accountVerificationActivity.lifecycleGuard != null) {
                    if (!accountVerificationActivity.isLoginLocked && !accountVerificationActivity.isLoginInProgress && !accountVerificationActivity.isLoading && !accountVerificationActivity.isCodeSending) {
                        boolean guardedBindingMode = accountVerificationActivity.isBindingMode;
                        if (!guardedBindingMode) {
                            VoxiUtils.showResourceToast(accountVerificationActivity, R.string.login_not_authorized, VoxiUtils.getToastOffsetPx(accountVerificationActivity), 0);
                            return;
                        } else if (guardedBindingMode) {
                            // isLoginLocked is raised before runGuarded.
                            // AccountVerificationResultCallback.onError clears it by casting an
                            // ObjectAdapter target back to this activity type; here the adapter is
                            // built with 19 and this activity.
                            accountVerificationActivity.isLoginLocked = true;
                            accountVerificationActivity.refreshButtonStates();
                            accountVerificationActivity.lifecycleGuard.runGuarded(new ObjectAdapter(19, accountVerificationActivity));
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                AuthRepository authRepository5 = accountVerificationActivity.inputValidator;
                // Needs the repository and loginManager, with the same four busy flags clear as in
                // branch 4.
                if (authRepository5 != null && accountVerificationActivity.loginManager != null) {
                    if (!accountVerificationActivity.isLoginInProgress && !accountVerificationActivity.isLoginLocked && !accountVerificationActivity.isLoading && !accountVerificationActivity.isCodeSending) {
                        boolean loginBindingMode = accountVerificationActivity.isBindingMode;
                        if (!loginBindingMode) {
                            VoxiUtils.showResourceToast(accountVerificationActivity, R.string.login_not_authorized, VoxiUtils.getToastOffsetPx(accountVerificationActivity), 0);
                            return;
                        } else if (loginBindingMode) {
                            // The flag is raised before startLogin, which receives the activity
                            // and the tag "account_verification".
                            accountVerificationActivity.isLoginInProgress = true;
                            accountVerificationActivity.refreshButtonStates();
                            String resolveToken = accountVerificationActivity.loginManager.startLogin(accountVerificationActivity, "account_verification");
                            // A null or empty return leaves isLoginInProgress set. Among the
                            // callbacks here, only AccountVerificationCallback.onComplete and its
                            // mode 3 and 4 onError clear it.
                            if (resolveToken == null || resolveToken.isEmpty()) {
                                return;
                            }
                            // A non-empty return is treated as a message to show at once: the flag
                            // is cleared, the buttons are refreshed, and the text appears as a
                            // toast.
                            accountVerificationActivity.isLoginInProgress = false;
                            accountVerificationActivity.refreshButtonStates();
                            VoxiUtils.showToastAtOffset(accountVerificationActivity, resolveToken, VoxiUtils.getToastOffsetPx(accountVerificationActivity));
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                }
                return;
        }
    }
}
