/*
 * Builds the membership-center screen model from the signed-in account's profile extras.
 * buildSummary reads the benefit_quota_list map and sorts each benefit_details entry into a
 * category by keyword matching. It sums remaining and total seconds overall and per category, then
 * makes a header (remaining minutes, a Bluetooth-dependent title, and either one progress fraction
 * or colored segments) and one item per detail. The stored activity must be a
 * MembershipCenterActivity, because it is cast to get strings, colors and the application context.
 * The static helpers turn loosely typed JSON values, such as numbers, numeric strings and the text
 * "null", into text, doubles, booleans, dates and minutes.
 */
package app.json;

import ble.BleConnection;

import app.network.AccountManager;

import app.util.UserProfile;

import benefit.BenefitEntry;

import benefits.BenefitSummary;
import benefits.MembershipHeader;
import benefits.MembershipItem;
import progress.ProgressSegment;

import page.PageMode;

import text.StringUtils;

import util.ColorUtils;

import android.app.Application;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.VoxiGoApplication;
import com.dalvetro.VoxiGo.controllers.settings.personal.MembershipCenterActivity;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class BenefitSummaryBuilder {

    // 存放 Activity 引用
    public final Object activity;

    public BenefitSummaryBuilder(Object activity) {
        this.activity = activity;
    }

    /**
     * Recomputes everything from the current account state on each call, with nothing kept between
     * calls. The result has four parts: section texts, header, items and the idea-card flag.
     */
    public BenefitSummary buildSummary() {
        AccountManager accountManager = AccountManager.instance;
        accountManager.loadAccount();
        UserProfile profile = accountManager.profile;
        // The extra map is cast to LinkedHashMap. With a null profile or null extra the code
        // continues with an empty map, so every lookup below yields null and the summary ends with
        // no items, zero minutes and the idea card hidden.
        Map<?, ?> profileData = profile != null ? (LinkedHashMap<?, ?>) profile.extra : null;
        if (profileData == null) {
            profileData = Collections.<Object, Object>emptyMap();
        }
        Object quotaObj = profileData.get("benefit_quota_list");
        // A missing or non-map quota also becomes empty, which later leaves showIdeaCard false.
        Map<?, ?> quota = quotaObj instanceof Map ? (Map<?, ?>) quotaObj : Collections.<Object, Object>emptyMap();
        Application plusAppl = (Application) ((MembershipCenterActivity) activity).getApplicationContext();
        // With any other application class, or a null BLE manager, isBluetoothConnected stays
        // false and the header uses the Bluetooth-off title.
        BleConnection bleManager = plusAppl instanceof VoxiGoApplication
                ? ((VoxiGoApplication) plusAppl).getBleManager() : null;
        boolean isBluetoothConnected = bleManager != null && bleManager.isDeviceReady();
        Object detailsObj = quota.get("benefit_details");
        List<Map<?, ?>> benefitDetails;
        // Only Map elements are kept. Other list elements are dropped without error, and a value
        // that is not a list means no details at all.
        if (!(detailsObj instanceof List)) {
            benefitDetails = Collections.emptyList();
        } else {
            List<Map<?, ?>> filteredDetails = new ArrayList<>();
            for (Object item : (List<?>) detailsObj) {
                if (item instanceof Map) {
                    filteredDetails.add((Map<?, ?>) item);
                }
            }
            benefitDetails = Collections.unmodifiableList(filteredDetails);
        }
        // The quota total counts only when it is present and parseable: "abc" gives false here,
        // while orZero on the next line still turns it into 0.
        boolean hasQuotaTotalRemaining = quota.containsKey("total_remaining_seconds") && toDouble(quota.get("total_remaining_seconds")) != null;
        double totalRemainingSeconds = orZero(toDouble(quota.get("total_remaining_seconds")));
        boolean isInfinite = toBoolean(quota.get("is_infinite"));

        // LinkedHashMap keeps categories in the order they first appear among the details, and
        // that order becomes the left-to-right order of the header segments.
        LinkedHashMap<Integer, Double> categoryRemainingSeconds = new LinkedHashMap<>();
        LinkedHashMap<Integer, Double> categoryTotalSeconds = new LinkedHashMap<>();
        List<BenefitEntry> benefitEntries = new ArrayList<>();

        // Starts from the quota total and becomes true once any detail carries a parseable
        // remaining_seconds. It is only read when choosing the single progress fraction.
        boolean hasRemainingData = hasQuotaTotalRemaining;
        boolean hasRealBenefits = false;
        boolean hasDetailRemaining = false;
        double derivedRemainingSeconds = 0.0d;
        double derivedTotalSeconds = 0.0d;

        for (Map<?, ?> detail : benefitDetails) {
            String sourceType = toText(detail.get("source_type"));
            Locale enUS = Locale.US;
            // Matching runs on the lowercased text "source_type benefit_name". Locale.US keeps the
            // default locale from changing how letters lowercase. The tests are substring checks
            // in a fixed order, and the first hit wins.
            String name = (sourceType.toLowerCase(enUS) + " " + toText(detail.get("benefit_name")).toLowerCase(enUS)).trim();

            // ── 分类判断 ──
            // 0 新人/赠送，1 设备赠送，2 会员，3 会员+，4 时长包，5 其他
            int category;
            // Order decides overlaps: "device_gift" matches category 1 before the gift test, and
            // "vip plus pack" is 3 because plus words come before package words. "vip bonus" is 0
            // because gift and bonus come before the plain member words, while a bare "vip" is 2.
            if (containsAny(name, "welcome", "new user", "new_user", "新人", "新用户")) {
                category = 0;
            } else if (containsAny(name, "device_gift", "device", "设备")) {
                category = 1;
            } else if (containsAny(name,
                    "pro+", "pro plus", "pro_plus", "pro＋",
                    "prime+", "prime plus", "prime_plus", "prime＋",
                    "peime+", "peime plus", "peime_plus", "peime＋",
                    "vip+", "vip plus", "vip_plus", "vip＋",
                    "premium+", "premium plus", "premium_plus", "premium＋",
                    "member+", "member plus", "member_plus", "member＋",
                    "会员+", "会员＋")) {
                category = 3;
            } else if (containsAny(name, "package", "pack", "bundle", "特惠", "优惠", "礼包", "加油包", "时长包")) {
                category = 4;
            } else if (containsAny(name, "gift", "bonus", "赠")) {
                category = 0;
            } else if (containsAny(name, "pro", "prime", "peime", "vip", "premium", "member", "会员")) {
                category = 2;
            } else {
                category = 5;
            }

            String sourceTypeLower = toText(detail.get("source_type")).toLowerCase(enUS);
            // A benefit counts as real only when it is not category 0 and its source type is not
            // welcome_gift. With only welcome or gift entries, the header shows the unused
            // subtitle and a single progress fraction instead of segments.
            if (category != 0 && !"welcome_gift".equals(sourceTypeLower)) {
                hasRealBenefits = true;
            }

            Double remainingSecs = toDouble(detail.get("remaining_seconds"));
            Double totalSecs = toDouble(detail.get("total_seconds"));

            if (remainingSecs != null) {
                // Negative remaining values count as 0, so a bad entry cannot reduce the sum of
                // the others.
                derivedRemainingSeconds += Math.max(0.0d, remainingSecs);
                hasDetailRemaining = true;
                hasRemainingData = true;
            }

            if (totalSecs != null) {
                // A detail without total_seconds contributes its remaining seconds as its total,
                // so on its own it reads as full.
                derivedTotalSeconds += Math.max(0.0d, totalSecs);
            } else if (remainingSecs != null) {
                derivedTotalSeconds += Math.max(0.0d, remainingSecs);
            }

            // Per-category sums follow the same clamping and total fallback. A category seen for
            // the first time starts from 0 through orZero, and every detail adds its category key
            // even when it adds 0 seconds.
            categoryRemainingSeconds.put(category,
                    orZero(categoryRemainingSeconds.get(category))
                            + Math.max(0.0d, remainingSecs != null ? remainingSecs : 0.0d));

            categoryTotalSeconds.put(category,
                    orZero(categoryTotalSeconds.get(category))
                            + Math.max(0.0d, totalSecs != null ? totalSecs : (remainingSecs != null ? remainingSecs : 0.0d)));

            // Keeps the raw detail with its computed category, so the item pass below does not
            // classify it again.
            benefitEntries.add(new BenefitEntry(detail, category));
        }

        // 明细中没有剩余时长时，退回使用总剩余时长
        if (!hasDetailRemaining) {
            // The quota total is used only when no detail had remaining_seconds. Once any detail
            // has it, the quota total is ignored even if it is larger.
            if (hasQuotaTotalRemaining) {
                derivedRemainingSeconds = Math.max(0.0d, totalRemainingSeconds);
            } else {
                derivedRemainingSeconds = 0.0d;
            }
        }

        // Remaining time is shown in minutes, grouped for the default locale: 30 seconds shows
        // "1", 7500 seconds shows "125", and 90000 seconds shows "1,500" in an English locale. An
        // infinite quota shows the infinity sign instead.
        String remainingDisplay = isInfinite ? "\u221e"
                : NumberFormat.getIntegerInstance(Locale.getDefault())
                .format(Math.max(toMinutes(derivedRemainingSeconds), 0));

        // The title depends only on the Bluetooth state, and the subtitle only on hasRealBenefits.
        int titleRes = isBluetoothConnected ? R.string.membership_header_bt_on : R.string.membership_header_bt_off;
        MembershipCenterActivity act = (MembershipCenterActivity) activity;
        String headerTitle = act.getString(titleRes);
        String headerSubtitle = act.getString(hasRealBenefits
                ? R.string.membership_header_subtitle_usable : R.string.membership_header_subtitle_unused);

        float progressFraction;
        // The single fraction is used only when there are no real benefits. With real benefits it
        // stays 0 and the segments below carry the progress.
        if (hasRealBenefits) {
            progressFraction = 0.0f;
        } else {
            float computedFraction;
            if (isInfinite) {
                computedFraction = 1.0f;
            } else if (derivedTotalSeconds > 0.0d) {
                computedFraction = (float) (derivedRemainingSeconds / derivedTotalSeconds);
            } else if (derivedRemainingSeconds > 0.0d && hasRemainingData) {
                computedFraction = 1.0f;
            } else {
                computedFraction = 0.0f;
            }
            progressFraction = Math.max(0.0f, Math.min(1.0f, computedFraction));
        }

        List<ProgressSegment> segments;
        // Segments use per-category remaining seconds. When all of those are zero they fall back
        // to per-category totals, so a fully used set of benefits still shows the mix of
        // categories.
        if (!hasRealBenefits) {
            segments = Collections.emptyList();
        } else {
            ArrayList<Integer> orderedCategories = new ArrayList<>(categoryRemainingSeconds.keySet());
            double totalSegmentSeconds = sumValues(orderedCategories, categoryRemainingSeconds);
            LinkedHashMap<Integer, Double> effectiveSeconds = categoryRemainingSeconds;
            if (totalSegmentSeconds <= 0.0d) {
                if (orderedCategories.isEmpty()) {
                    orderedCategories = new ArrayList<>(categoryTotalSeconds.keySet());
                }
                totalSegmentSeconds = sumValues(orderedCategories, categoryTotalSeconds);
                effectiveSeconds = categoryTotalSeconds;
            }

            if (totalSegmentSeconds <= 0.0d) {
                segments = Collections.emptyList();
            } else {
                List<ProgressSegment> builtSegments = new ArrayList<>();
                // Each shown segment is its share of the chosen sum: member 3000 s and package
                // 1000 s give 0.75 and 0.25. Categories with 0 seconds are skipped, so the shown
                // shares add up to 1.
                for (Integer seg : orderedCategories) {
                    double segValue = Math.max(0.0d, orZero(effectiveSeconds.get(seg)));
                    if (segValue <= 0.0d) {
                        continue;
                    }
                    int color;
                    // Category 5 and any other value take the "other" color.
                    switch (seg) {
                        case 0:
                            color = ColorUtils.getColor(act, R.color.membership_progress_welcome);
                            break;
                        case 1:
                            color = ColorUtils.getColor(act, R.color.membership_progress_device);
                            break;
                        case 2:
                            color = ColorUtils.getColor(act, R.color.membership_progress_member);
                            break;
                        case 3:
                            color = ColorUtils.getColor(act, R.color.membership_progress_plus);
                            break;
                        case 4:
                            color = ColorUtils.getColor(act, R.color.membership_progress_package);
                            break;
                        default:
                            color = ColorUtils.getColor(act, R.color.membership_progress_other);
                            break;
                    }
                    builtSegments.add(new ProgressSegment(color, (float) (segValue / totalSegmentSeconds)));
                }
                segments = Collections.unmodifiableList(builtSegments);
            }
        }

        MembershipHeader header = new MembershipHeader(hasRealBenefits, isBluetoothConnected,
                remainingDisplay, headerTitle, headerSubtitle, progressFraction, segments);

        List<MembershipItem> items = new ArrayList<>();
        // Second pass: each entry becomes one MembershipItem, with values read again from the
        // detail rather than taken from the sums above.
        for (BenefitEntry entry : benefitEntries) {
            Map<?, ?> detail = entry.detail;
            boolean detailInfinite = toBoolean(detail.get("is_infinite"));
            Double remainingSecs = toDouble(detail.get("remaining_seconds"));
            Double totalSecs = toDouble(detail.get("total_seconds"));

            double remainingDouble = orZero(remainingSecs);
            double totalDouble = orZero(totalSecs);
            int remainingMins = toMinutes(remainingDouble);
            // Without total_seconds the total minutes equal the remaining minutes, so the item
            // reads as full.
            int totalMins = totalSecs != null ? toMinutes(totalDouble) : remainingMins;
            // Expired needs a parseable remaining of 0 or less and a total that is missing or
            // positive: 0 of 3600 is expired and 0 of 0 is not. A missing remaining or an infinite
            // detail is never expired.
            boolean isExpired = !detailInfinite
                    && remainingSecs != null && remainingDouble <= 0.0d
                    && (totalSecs == null || totalDouble > 0.0d);

            String detailId = toText(detail.get("detail_id"));
            int category = entry.category;
            // Without detail_id the id becomes "category_name", e.g. "2_VIP", so two details
            // without an id that share category and name get the same id.
            if (detailId.isEmpty()) {
                detailId = category + "_" + toText(detail.get("benefit_name"));
            }

            String benefitName = toText(detail.get("benefit_name"));
            // An empty name falls back to a per-category string resource, and category 5 uses the
            // default name.
            if (benefitName.isEmpty()) {
                switch (category) {
                    case 0:
                        benefitName = act.getString(R.string.membership_name_welcome);
                        break;
                    case 1:
                        benefitName = act.getString(R.string.membership_name_device);
                        break;
                    case 2:
                        benefitName = act.getString(R.string.membership_name_member);
                        break;
                    case 3:
                        benefitName = act.getString(R.string.membership_name_plus);
                        break;
                    case 4:
                        benefitName = act.getString(R.string.membership_name_package);
                        break;
                    default:
                        benefitName = act.getString(R.string.membership_name_default);
                        break;
                }
            }

            String deviceNo = toText(detail.get("device_serial_no"));
            // The "SN:" prefix is added only when a serial is present; otherwise the text is
            // empty.
            String deviceSN = !deviceNo.isEmpty() ? "SN:" + deviceNo : "";

            String timeDisplay;
            float barProgress;
            boolean hasProgress;
            // Category 0 items show one minute figure, the larger of total and remaining: 600 s
            // remaining of 1800 s shows 30 minutes, with the bar at one third.
            if (category == 0 && !detailInfinite) {
                timeDisplay = act.getString(R.string.membership_item_minutes,
                        Integer.valueOf(Math.max(Math.max(totalMins, remainingMins), 0)));
                double refVal = Math.max(totalDouble, remainingDouble);
                if (refVal > 0.0d) {
                    barProgress = Math.max(0.0f, Math.min(1.0f, (float) (remainingDouble / refVal)));
                } else {
                    barProgress = remainingDouble > 0.0d ? 1.0f : 0.0f;
                }
                hasProgress = true;
            } else if (detailInfinite) {
                timeDisplay = "\u221e";
                barProgress = 0.0f;
                hasProgress = false;
            } else {
                // Other finite items show "remaining/total" in minutes: 600 of 1800 seconds gives
                // "10/30" with the bar at one third. When both values come to 0 minutes, the text
                // is "0" and no bar is shown.
                int maxTotal = Math.max(totalMins, remainingMins);
                if (maxTotal <= 0) {
                    timeDisplay = "0";
                    barProgress = 0.0f;
                    hasProgress = false;
                } else {
                    timeDisplay = Math.max(remainingMins, 0) + "/" + Math.max(totalMins, remainingMins);
                    double refVal2 = Math.max(totalDouble, remainingDouble);
                    if (refVal2 > 0.0d) {
                        barProgress = Math.max(0.0f, Math.min(1.0f, (float) (remainingDouble / refVal2)));
                    } else {
                        barProgress = remainingDouble > 0.0d ? 1.0f : 0.0f;
                    }
                    hasProgress = true;
                }
            }

            // ── 消耗状态判断 ──
            String statusText;
            int statusType;
            String status = toText(detail.get("consume_status"));
            // consume_order may be a number, truncated by intValue so 1.9 gives 1, or an integer
            // string. Anything else, including a decimal string, gives 0.
            Object consumeOrderObj = detail.get("consume_order");
            int order;
            if (consumeOrderObj instanceof Number) {
                order = ((Number) consumeOrderObj).intValue();
            } else {
                String orderStr = toText(consumeOrderObj);
                if (!orderStr.isEmpty()) {
                    try {
                        order = Integer.parseInt(orderStr);
                    } catch (NumberFormatException exc) {
                        order = 0;
                    }
                } else {
                    order = 0;
                }
            }

            // Status precedence: category 0 is always activated (type 2), even if expired. Next,
            // any expired item is type 3, then device items may be priority (type 1), and all
            // others are normal (type 0).
            if (category == 0) {
                statusText = act.getString(R.string.membership_status_activated);
                statusType = 2;
            } else if (isExpired) {
                statusText = act.getString(R.string.membership_status_expired);
                statusType = 3;
            } else if (category == 1) {
                String statusLower = status.toLowerCase(Locale.US);
                // These are substring matches, so "consum" also covers "consuming" and "consumed",
                // but "unconsumed" and "inactive" are not priority.
                // consume_order 1 means priority whatever the status text says.
                if (statusLower.contains("priority")
                        || (statusLower.contains("consum") && !statusLower.contains("unconsum"))
                        || statusLower.contains("using")
                        || (statusLower.contains("active") && !statusLower.contains("inactive"))
                        || statusLower.contains("优先") || order == 1) {
                    statusText = act.getString(R.string.membership_status_priority);
                    statusType = 1;
                } else {
                    statusText = act.getString(R.string.membership_status_normal);
                    statusType = 0;
                }
            } else {
                statusText = act.getString(R.string.membership_status_normal);
                statusType = 0;
            }

            // ── 日期显示 ──
            Date expireAt = toDate(detail.get("expire_at"));
            Date nextResetAt = toDate(detail.get("next_reset_at"));
            String dateTextFinal;
            if (category == 1) {
                // Device items prefer the next reset date over the expiry date; with neither, the
                // device-empty string is shown.
                Date displayDate = nextResetAt != null ? nextResetAt : expireAt;
                String formattedDate = formatDate(displayDate);
                dateTextFinal = formattedDate.isEmpty()
                        ? act.getString(R.string.membership_date_device_empty)
                        : act.getString(R.string.membership_date_device_reset, formattedDate);
                // 设备赠礼额外显示过期时间
                String sourceType2 = toText(detail.get("source_type")).toLowerCase(Locale.US);
                String benefitNameRaw = toText(detail.get("benefit_name")).toLowerCase(Locale.US);
                // The device_gift test looks at the raw source type and name, not the category, so
                // a detail classed as device through "device" or "设备" alone gets no expiry suffix.
                boolean isDeviceGift = (sourceType2 + " " + benefitNameRaw).contains("device_gift");
                if (isDeviceGift) {
                    String expFormatted = formatDate(expireAt);
                    if (!expFormatted.isEmpty()) {
                        String expireText = act.getString(R.string.membership_date_device_expire,
                                expFormatted);
                        if (!dateTextFinal.isEmpty()) {
                            Locale loc2 = Locale.getDefault();
                            String lang = loc2.getLanguage().toLowerCase(Locale.US);
                            // 中日韩用全角逗号，其他用半角
                            String sep2 = (lang.startsWith("zh") || lang.startsWith("ja") || lang.startsWith("ko"))
                                    ? "\uff0c" : ", ";
                            dateTextFinal = StringUtils.appendAndBuild(sep2, expireText,
                                    PageMode.builderOf(dateTextFinal));
                        } else {
                            dateTextFinal = expireText;
                        }
                    }
                }
            } else {
                // Other categories prefer the expiry date and use the reset date only as a
                // fallback; with neither, the date text is empty.
                Date fillDate = expireAt != null ? expireAt : nextResetAt;
                String formatted = formatDate(fillDate);
                dateTextFinal = formatted.isEmpty()
                        ? ""
                        : act.getString(R.string.membership_date_expire, formatted);
            }

            // ── 百分比标签 ──
            String percentLabel;
            // A percent label appears only on expired package items; all others get an empty
            // string.
            if (category == 4 && isExpired) {
                percentLabel = act.getString(R.string.membership_percent_unused);
            } else {
                percentLabel = "";
            }

            items.add(new MembershipItem(detailId, category, benefitName, timeDisplay, deviceSN,
                    statusText, statusType, dateTextFinal, percentLabel, hasProgress, barProgress));
        }

        String sectionTitle = act.getString(R.string.membership_section_benefit_usage);
        String sectionSubtitle = act.getString(R.string.membership_section_benefit_usage_subtitle);
        String sectionHint = act.getString(R.string.membership_idea_title);
        String ideaText = act.getString(R.string.membership_idea_text);
        // The idea card depends only on the quota map having any key, so it shows even when
        // benefit_details is empty.
        boolean showIdeaCard = !quota.isEmpty();
        return new BenefitSummary(sectionTitle, sectionSubtitle, sectionHint, ideaText, header,
                items, showIdeaCard);
    }

    /** 秒数换算为分钟，不足一分钟但大于 0 时按 1 分钟计 */
    public static int toMinutes(double d) {
        // Above one minute the value is floored: 59 s gives 1, 119 s gives 1, 120 s gives 2, and 0
        // or negative gives 0. Very large values stop at Integer.MAX_VALUE because the int cast
        // saturates.
        if (d <= 0.0d) {
            return 0;
        }
        int minutes = (int) Math.floor(d / 60.0d);
        if (minutes <= 0) {
            return 1;
        }
        return minutes;
    }

    public static double orZero(Double d) {
        return d != null ? d : 0.0d;
    }

    /**
     * Sums only the listed categories, counting missing or negative values as 0.
     */
    public static double sumValues(ArrayList<Integer> list, LinkedHashMap<Integer, Double> map) {
        double total = 0.0d;
        for (Integer category : list) {
            total += Math.max(0.0d, orZero(map.get(category)));
        }
        return total;
    }

    // ════════════════════════════════════════════════════════════════════
    // 通用工具函数
    // ════════════════════════════════════════════════════════════════════

    public static boolean toBoolean(Object obj) {
        // Numbers are true by intValue, so 0.5 is false and 2 is true. Text is true only for "1",
        // "true" or "yes" in any case, and null is false.
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue();
        }
        if (obj instanceof Number) {
            return ((Number) obj).intValue() != 0;
        }
        String lower = toText(obj).toLowerCase(Locale.US);
        return "1".equals(lower) || "true".equals(lower) || "yes".equals(lower);
    }

    /**
     * A plain case-sensitive substring test that returns at the first hit, so callers lowercase
     * the name before calling.
     */
    public static boolean containsAny(String name, String... keywords) {
        for (String keyword : keywords) {
            if (name.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /** 数值大于 1e12 视为毫秒，否则视为秒 */
    public static Date toDate(Object obj) {
        if (obj instanceof Date) {
            return (Date) obj;
        }
        if (obj instanceof Number) {
            double d = ((Number) obj).doubleValue();
            // Non-positive numbers give null. 1500000000 is read as seconds and 1500000000000 as
            // milliseconds, and both end as the same millisecond value.
            if (d <= 0.0d) {
                return null;
            }
            return new Date((long) ((d > 1.0E12d ? d / 1000.0d : d) * 1000.0d));
        }
        String text = toText(obj);
        if (text.isEmpty()) {
            return null;
        }
        // Only plain digit strings take the numeric path. A sign or decimal point sends the text
        // to the date patterns, where it fails and yields null.
        if (text.matches("\\d+")) {
            double d2 = Double.parseDouble(text);
            if (d2 <= 0.0d) {
                return null;
            }
            return new Date((long) ((d2 > 1.0E12d ? d2 / 1000.0d : d2) * 1000.0d));
        }
        // Patterns are tried in order, non-lenient, and those without an offset are read in the
        // default time zone. parse(String) may stop before the end of the text, so the first
        // pattern that fits decides which fields are read; time patterns sit ahead of the
        // date-only ones.
        String[] patterns = {
                "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd",
                "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
                sdf.setLenient(false);
                sdf.setTimeZone(TimeZone.getDefault());
                return sdf.parse(text);
            } catch (ParseException ignored) {
            }
        }
        // Text that fits none of the patterns gives null rather than an error.
        return null;
    }

    /**
     * Strings are parsed with Double.parseDouble, so "1e3" gives 1000.0 and " 42 " gives 42.0
     * after trimming. Empty, "null" or unparseable text gives null, which callers treat as
     * missing.
     */
    public static Double toDouble(Object obj) {
        if (obj instanceof Number) {
            return Double.valueOf(((Number) obj).doubleValue());
        }
        String text = toText(obj);
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(Double.parseDouble(text));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        // Single-digit months and days print without a leading zero, in the default time zone, and
        // a null date gives an empty string that callers use to pick a fallback text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.M.d", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    /**
     * Trims the text and maps a literal "null" in any case to empty, so nulls that arrived as text
     * read the same as missing keys in every helper above.
     */
    public static String toText(Object obj) {
        if (obj == null) {
            return "";
        }
        String text = String.valueOf(obj).trim();
        return "null".equalsIgnoreCase(text) ? "" : text;
    }
}
