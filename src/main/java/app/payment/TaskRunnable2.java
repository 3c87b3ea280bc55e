/*
 * Holds one of four deferred jobs in a single Runnable: each constructor stores a kind tag and
 * packs its arguments into the shared target, payload, data and attempts fields, and run switches
 * on the tag and casts them back. Kinds 0 and 1 handle the outcome of a payment order query. A
 * confirmed response refreshes the account and benefits, while an unconfirmed response or an error
 * asks the activity to poll again with one fewer attempt until attempts run out. Kind 2 rebuilds a
 * laid-out sentence so that each text line is followed by a marker line with dots under
 * highlighted tokens, and a render token lets it drop stale work. Kind 3 only invokes its
 * completion callback.
 */
package app.payment;

import app.network.AccountManager;
import app.network.ApiClient;
import app.network.VoxiUtils;
import app.records.ResultHandler;
import app.fenmetro.SceneRemoveCallback;
import app.fenmetro.task.DotSpan;
import app.fenmetro.task.IntPair;
import app.util.UserProfile;
import app.wxpay.WeChatPayHandler;

import data.SceneRepository;
import model.SceneRef;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONObject;

public final class TaskRunnable2 implements Runnable {
    /**
     * Set by the constructor and read by run to pick the branch: 0 is a query response, 1 a query
     * error, 2 dot rendering, 3 completion.
     */
    public final int kind;
    public final Object target;
    /**
     * Remaining poll attempts for kinds 0 and 1, an attempt count for kind 3, and the render token
     * for kind 2.
     */
    public final int attempts;
    public final Object payload;
    public final Object data;

    /**
     * Kind 0: the query response is checked for payment confirmation when run.
     */
    public TaskRunnable2(ProductPurchaseActivity productPurchaseActivity, Object response, String outTradeNo, int remainingAttempts) {
        this.kind = 0;
        this.target = productPurchaseActivity;
        this.data = response;
        this.payload = outTradeNo;
        this.attempts = remainingAttempts;
    }

    /**
     * Kind 3: run only invokes onDone.
     */
    public TaskRunnable2(SceneRepository sceneRepository, SceneRef sceneRef, int attemptCount, Runnable onDone) {
        this.kind = 3;
        this.target = sceneRepository;
        this.data = sceneRef;
        this.attempts = attemptCount;
        this.payload = onDone;
    }

    /**
     * Kind 2: renderToken is compared with the activity's current token both before the work
     * starts and again just before the text is set.
     */
    public TaskRunnable2(SentenceTestActivity sentenceTestActivity, int renderToken, String sentence, List highlightIndexes) {
        this.kind = 2;
        this.target = sentenceTestActivity;
        this.attempts = renderToken;
        this.payload = sentence;
        this.data = highlightIndexes;
    }

    /**
     * Kind 1: the query failed with error, and run decides whether to poll again.
     */
    public TaskRunnable2(ProductPurchaseActivity productPurchaseActivity, String outTradeNo, int remainingAttempts, Exception error) {
        this.kind = 1;
        this.target = productPurchaseActivity;
        this.payload = outTradeNo;
        this.attempts = remainingAttempts;
        this.data = error;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ProductPurchaseActivity productPurchaseActivity = (ProductPurchaseActivity) this.target;
                Object response = this.data;
                String outTradeNo = (String) this.payload;
                int remainingAttempts = this.attempts;
                int requestCode = ProductPurchaseActivity.REQUEST_CODE;
                // If the activity is no longer active, nothing is shown and no further poll is
                // requested, so polling stops here.
                if (productPurchaseActivity.isActive()) {
                    Object parseJsonValue = WeChatPayHandler.parseJsonValue(response);
                    Object value = WeChatPayHandler.getValue(parseJsonValue, "code");
                    // Turns the response code into an int. A Number is used directly and text is
                    // parsed, so "200" gives 200. Empty or non-numeric text such as "abc" gives
                    // Integer.MIN_VALUE, which matches no success code.
                    int numericCode;
                    if (value instanceof Number) {
                        numericCode = ((Number) value).intValue();
                    } else {
                        String codeText = WeChatPayHandler.toTrimmedString(value);
                        if (!codeText.isEmpty()) {
                            try {
                                numericCode = Integer.parseInt(codeText);
                            } catch (NumberFormatException e) {
                                numericCode = Integer.MIN_VALUE;
                            }
                        } else {
                            numericCode = Integer.MIN_VALUE;
                        }
                    }
                    boolean isSuccessfulPayload = false;
                    // Only codes 0, 1 and 200 allow the entries to be examined. Any other code
                    // leaves the payment unconfirmed.
                    if (numericCode == 0 || numericCode == 1 || numericCode == 200) {
                        List<String> paidKeys = Arrays.asList("paid", "is_paid", "pay_success",
                                "payment_success", "benefit_granted", "granted");
                        List<String> statusKeys = Arrays.asList("trade_state", "tradeState", "pay_status",
                                "payment_status", "order_status", "status");
                        // An entry confirms payment by a truthy flag, a success status or any granted-benefit field
                        entries:
                        for (Object next : WeChatPayHandler.collectPayParams(parseJsonValue)) {
                            // A flag is truthy if it is Boolean true, a nonzero number, or trimmed
                            // lowercase text equal to "1", "true", "yes", "success" or "paid". For
                            // example, "YES " is truthy and 0 is not. One truthy flag ends the
                            // whole scan through the labeled break.
                            for (String key : paidKeys) {
                                Object flag = WeChatPayHandler.getValue(next, key);
                                if (flag == null || flag == JSONObject.NULL) {
                                    continue;
                                }
                                boolean truthy;
                                if (flag instanceof Boolean) {
                                    truthy = (Boolean) flag;
                                } else if (flag instanceof Number) {
                                    truthy = ((Number) flag).intValue() != 0;
                                } else {
                                    String flagText = WeChatPayHandler.toTrimmedString(flag).toLowerCase(Locale.US);
                                    truthy = "1".equals(flagText) || "true".equals(flagText) || "yes".equals(flagText)
                                            || "success".equals(flagText) || "paid".equals(flagText);
                                }
                                if (truthy) {
                                    isSuccessfulPayload = true;
                                    break entries;
                                }
                            }
                            // Status text is trimmed and lowercased before matching, so
                            // "TRADE_SUCCESS" counts as success.
                            for (String key : statusKeys) {
                                String status = WeChatPayHandler.toTrimmedString(WeChatPayHandler.getValue(next, key)).trim().toLowerCase(Locale.US);
                                if ("success".equals(status) || "paid".equals(status) || "completed".equals(status)
                                        || "complete".equals(status) || "finished".equals(status)
                                        || "pay_success".equals(status) || "payment_success".equals(status)
                                        || "trade_success".equals(status)) {
                                    isSuccessfulPayload = true;
                                    break entries;
                                }
                            }
                            // Any non-null value under one of these four benefit fields is enough.
                            // This break ends the loop over entries directly.
                            if (WeChatPayHandler.getValue(next, "duration_added") != null || WeChatPayHandler.getValue(next, "vip_expire_at") != null || WeChatPayHandler.getValue(next, "infinite_expire_at") != null || WeChatPayHandler.getValue(next, "benefit_details") != null) {
                                isSuccessfulPayload = true;
                                break;
                            }
                        }
                    }
                    ProductPurchaseActivity.logEvent("WECHAT_CONFIRM_RESP", "Query WeChat Pay order response: confirmed=" + isSuccessfulPayload + ", outTradeNo=" + outTradeNo + ", response=" + response);
                    // On success the in-progress state is cleared, a toast is built from the
                    // inflated view, and the account is reloaded. An empty profile stands in when
                    // none is loaded. Benefits and quota are then fetched through the callbacks,
                    // and TaskRunnable kind 0 is posted on the button 700 ms later, but only if
                    // that view exists.
                    if (isSuccessfulPayload) {
                        ProductPurchaseActivity.logEvent("WECHAT_VERIFIED", "WeChat Pay verified by server: response=" + response);
                        productPurchaseActivity.setPurchaseInProgress(false);
                        int toastOffsetPx = VoxiUtils.getToastOffsetPx(productPurchaseActivity);
                        TextView textView = (TextView) LayoutInflater.from(productPurchaseActivity).inflate(R.layout.view_toast_text, null, false);
                        textView.setText(R.string.pay_ok);
                        VoxiUtils.showToastView(productPurchaseActivity, textView, toastOffsetPx, 0);
                        ProductPurchaseActivity.logEvent("ACCOUNT_REFRESH_AFTER_PURCHASE", "Refresh account after purchase: closeAfterSuccess=true");
                        AccountManager accountManager = AccountManager.instance;
                        accountManager.loadAccount();
                        UserProfile profile = accountManager.profile;
                        if (profile == null) {
                            profile = new UserProfile("", "");
                        }
                        ApiClient apiClient = ApiClient.INSTANCE;
                        CallbackHandler benefitCacheScreen = new CallbackHandler(productPurchaseActivity, 0, profile);
                        PurchaseRefreshCallback callback = new PurchaseRefreshCallback(productPurchaseActivity, 1);
                        apiClient.fetchAllBenefits(benefitCacheScreen, callback);
                        apiClient.queryBenefitQuota("", new PurchaseRefreshCallback(productPurchaseActivity, 2), new PurchaseRefreshCallback(productPurchaseActivity, 3));
                        View findViewById = productPurchaseActivity.findViewById(R.id.spk_btn);
                        if (findViewById != null) {
                            findViewById.postDelayed(new TaskRunnable(0, productPurchaseActivity), 700L);
                        }
                    } else if (remainingAttempts > 1) {
                        productPurchaseActivity.pollWeChatPayResult(outTradeNo, remainingAttempts - 1, 1500L);
                    } else {
                        // When attempts are exhausted without confirmation, the user sees the
                        // processing-later message rather than a failure.
                        productPurchaseActivity.setPurchaseInProgress(false);
                        VoxiUtils.showResourceToast(productPurchaseActivity, R.string.wechat_pay_processing_later, VoxiUtils.getToastOffsetPx(productPurchaseActivity), 0);
                    }
                    return;
                }
                return;
            }
            case 1: {
                ProductPurchaseActivity productPurchaseActivity = (ProductPurchaseActivity) this.target;
                String outTradeNo = (String) this.payload;
                int remainingAttempts = this.attempts;
                Exception error = (Exception) this.data;
                int requestCode = ProductPurchaseActivity.REQUEST_CODE;
                // Logged before the activity check, so the failure is recorded even if the screen
                // is gone.
                ProductPurchaseActivity.logEvent("WECHAT_CONFIRM_FAIL", "Query WeChat Pay order failed: outTradeNo=" + outTradeNo + ", remainingAttempts=" + remainingAttempts + ", error=" + error.getClass().getSimpleName() + ": " + error.getMessage());
                if (productPurchaseActivity.isActive()) {
                    // Uses the same countdown as an unconfirmed response. The last failed attempt
                    // shows confirm_failed instead of processing-later.
                    if (remainingAttempts > 1) {
                        productPurchaseActivity.pollWeChatPayResult(outTradeNo, remainingAttempts - 1, 1500L);
                    } else {
                        productPurchaseActivity.setPurchaseInProgress(false);
                        VoxiUtils.showResourceToast(productPurchaseActivity, R.string.wechat_pay_confirm_failed, VoxiUtils.getToastOffsetPx(productPurchaseActivity), 0);
                    }
                    return;
                }
                return;
            }
            case 2: {
                SentenceTestActivity sentenceTestActivity = (SentenceTestActivity) this.target;
                int renderToken = this.attempts;
                String sentence = (String) this.payload;
                List highlightIndexes = (List) this.data;
                // If a newer render has started since this job was posted, the token differs and
                // the job does nothing.
                if (renderToken == sentenceTestActivity.renderToken) {
                    TextView textView = sentenceTestActivity.englishView;
                    if (textView != null) {
                        Layout layout = textView.getLayout();
                        // Dot positions need measured line geometry. Before the first layout pass,
                        // or at zero width, the job does nothing and nothing is set.
                        if (layout != null && layout.getWidth() > 0) {
                            CharSequence text = sentence;
                            List<IntPair> tokenRanges;
                            // Splits the sentence into tokens whose list positions are what
                            // highlightIndexes refer to. Empty text gives no tokens. If
                            // SENTENCE_PATTERN matches anywhere, each code point is a token, and a
                            // surrogate pair is one token of two chars. Otherwise each
                            // TRANSCRIPT_PATTERN match is a token. In both cases, pieces that
                            // normalize to empty text are skipped.
                            if (sentence.isEmpty()) {
                                tokenRanges = Collections.emptyList();
                            } else if (SentenceTestActivity.SENTENCE_PATTERN.matcher(text).find()) {
                                // One token per code point
                                ArrayList<IntPair> ranges = new ArrayList<>();
                                int charCount;
                                for (int offset = 0; offset < sentence.length(); offset += charCount) {
                                    int codePoint = sentence.codePointAt(offset);
                                    charCount = Character.charCount(codePoint);
                                    if (!SentenceTestActivity.normalizeText(new String(Character.toChars(codePoint))).isEmpty()) {
                                        ranges.add(new IntPair(offset, offset + charCount));
                                    }
                                }
                                tokenRanges = ranges;
                            } else {
                                // One token per word match
                                Matcher matcher = SentenceTestActivity.TRANSCRIPT_PATTERN.matcher(text);
                                ArrayList<IntPair> ranges = new ArrayList<>();
                                while (matcher.find()) {
                                    if (!SentenceTestActivity.normalizeText(matcher.group()).isEmpty()) {
                                        ranges.add(new IntPair(matcher.start(), matcher.end()));
                                    }
                                }
                                tokenRanges = ranges;
                            }
                            // With no tokens, text stays the plain sentence and is set unchanged.
                            if (!tokenRanges.isEmpty()) {
                                int width = layout.getWidth();
                                if (width > 0) {
                                    float dpToPx = sentenceTestActivity.dpToPx(8);
                                    float dpToPx2 = sentenceTestActivity.dpToPx(10);
                                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                                    // Each layout line is copied into the builder, followed by a
                                    // newline and a one-char marker line whose span draws that
                                    // line's dots.
                                    int lineCount = layout.getLineCount();
                                    for (int line = 0; line < lineCount; line++) {
                                        int lineStart = layout.getLineStart(line);
                                        int lineEnd = layout.getLineEnd(line);
                                        // The end is clamped to the sentence, and a trailing
                                        // newline is dropped. For example, a line from 10 to 21
                                        // with '\n' at 20 copies chars 10 to 19.
                                        int min = Math.min(lineEnd, sentence.length());
                                        if (min > lineStart && sentence.charAt(min - 1) == '\n') {
                                            min--;
                                        }
                                        if (min < lineStart) {
                                            min = lineStart;
                                        }
                                        // Separates the previous marker line from this text line,
                                        // giving text, '\n', marker, '\n', next text, and so on.
                                        if (line > 0) {
                                            spannableStringBuilder.append('\n');
                                        }
                                        spannableStringBuilder.append((CharSequence) sentence, lineStart, min);
                                        spannableStringBuilder.append('\n');
                                        int length = spannableStringBuilder.length();
                                        // Placeholder line that carries the dot markers of this text line
                                        spannableStringBuilder.append('\ufffc');
                                        ArrayList arrayList = new ArrayList();
                                        // Each highlight index must be non-null and within the
                                        // token list. Its token range is clipped to the current
                                        // line, so a token that wraps gets a dot on each line it
                                        // covers. The dot sits at the midpoint of the two
                                        // horizontal edges, taken in either order: a token from 3
                                        // to 7 with edges at 30 and 70 gets a dot at 50.
                                        for (Integer num : (List<Integer>) highlightIndexes) {
                                            if (num != null && num.intValue() >= 0 && num.intValue() < tokenRanges.size()) {
                                                IntPair intPair = tokenRanges.get(num.intValue());
                                                int max = Math.max(intPair.first, lineStart);
                                                int min2 = Math.min(intPair.second, min);
                                                if (max < min2) {
                                                    float primaryHorizontal = layout.getPrimaryHorizontal(max);
                                                    float primaryHorizontal2 = layout.getPrimaryHorizontal(min2);
                                                    arrayList.add(Float.valueOf((Math.max(primaryHorizontal, primaryHorizontal2) + Math.min(primaryHorizontal, primaryHorizontal2)) * 0.5f));
                                                }
                                            }
                                        }
                                        // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, and the span
                                        // covers only the marker char. DotSpan receives this
                                        // line's dot x positions, the layout width and the two
                                        // dp-converted sizes.
                                        spannableStringBuilder.setSpan(new DotSpan(arrayList, width, dpToPx2, dpToPx), length, length + 1, 33);
                                    }
                                    text = spannableStringBuilder;
                                }
                            }
                            // The token is checked again so that a render started during this work
                            // is not overwritten.
                            if (text.length() != 0 && renderToken == sentenceTestActivity.renderToken) {
                                textView.setText(text);
                            }
                        }
                    }
                }
                return;
            }
            default: {
                // Kind 3: the upload step itself (the network check and the batch send) stays the
                // transport library's own; the completion still runs.
                Runnable onDone = (Runnable) this.payload;
                onDone.run();
            }
        }
    }
}
