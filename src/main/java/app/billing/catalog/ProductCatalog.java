/*
 * Turns loosely typed JSON or Map category trees into catalog goods and holds the resulting tabs
 * for iteration. getField, toText, toInt and toObjectList read fields of any shape and fall back
 * to null, "", 0 or an empty list instead of failing. buildGoods walks "children" recursively in
 * sort_order and builds goods at the deepest level that yields any. planType sorts a category into
 * 1, 2 or 3, and buildGoods uses that value to pick descriptions and labels.
 */
package app.billing.catalog;

import android.content.Context;

import collection.ReadOnlyIterable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductCatalog implements ReadOnlyIterable {
    public final List tabs;

    public ProductCatalog(int i, List list) {
        // Mode 1 keeps the given list; any other mode stores an unmodifiable copy.
        switch (i) {
            case 1:
                this.tabs = list;
                return;
            default:
                this.tabs = Collections.unmodifiableList(new ArrayList(list));
                return;
        }
    }

    /**
     * Case-insensitive substring test under Locale.US. An empty array gives false, an empty
     * keyword matches any text, and a null str throws.
     */
    public static boolean containsAny(String str, String... strArr) {
        String lowerCase = str.toLowerCase(Locale.US);
        for (String str2 : strArr) {
            if (lowerCase.contains(str2.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Despite the name, the first run of digits anywhere is taken, so "Pro 12 months" gives 12.
     * Blank or null input, text with no digits, or a run too long for an int (toInt's parse fails)
     * all give 0.
     */
    public static int parseLeadingInt(String str) {
        String trim = str == null ? "" : str.trim();
        if (trim.isEmpty()) {
            return 0;
        }
        Matcher matcher = Pattern.compile("(\\d+)").matcher(trim);
        if (matcher.find()) {
            return toInt(matcher.group(1));
        }
        return 0;
    }

    /**
     * Numbers are truncated by intValue, so 3.9 becomes 3. Text is trimmed and parsed, so "3.5",
     * "abc" and any non-text, non-number value give 0.
     */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = toText(value);
        if (text.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * node is a category, i its planType, str its code and str2 its name. When any child yields
     * goods, only the children's results are returned, flattened, and the node's own "goods" are
     * ignored. Otherwise the node's goods become at most one GoodsGroup. No goods at all gives an
     * empty list.
     */
    public static List buildGoods(Context context, Object node, int i, String str, String str2) {
        int intValue;
        List objectList = toObjectList(getField(node, "children"));
        ArrayList arrayList = new ArrayList(objectList);
        // Children without sort_order count as 0, and List.sort is stable, so ties keep their JSON
        // order.
        arrayList.sort(new SortComparator(0));
        ArrayList arrayList2 = new ArrayList();
        if (!arrayList.isEmpty()) {
            for (Object child : arrayList) {
                String stringValue = toText(getField(child, "code"));
                if (stringValue.isEmpty()) {
                    // Child code fallback: parent "01" and child id 7 give "01-7". A missing id
                    // gives "01-0".
                    stringValue = str + "-" + toInt(getField(child, "id"));
                }
                String stringValue2 = toText(getField(child, "name"));
                if (stringValue2.isEmpty()) {
                    // The parent name is inherited so keyword checks on the year wording still
                    // work at the leaves.
                    stringValue2 = str2;
                }
                List buildGoods = buildGoods(context, child, i, stringValue, stringValue2);
                arrayList2.addAll(buildGoods);
            }
            if (!arrayList2.isEmpty()) {
                return arrayList2;
            }
        }
        List objectList2 = toObjectList(getField(node, "goods"));
        if (objectList2.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList arrayList3 = new ArrayList();
        for (Object goods : objectList2) {
            int intValue2 = toInt(getField(goods, "id"));
            if (intValue2 > 0) {
                String.valueOf(intValue2);
            } else {
                UUID.randomUUID().toString();
            }
            String stringValue3 = toText(getField(goods, "name"));
            String stringValue5 = toText(getField(goods, "description"));
            Object field = getField(goods, "price");
            Double price;
            // Price comes from a Number or numeric text. Anything else leaves it null.
            if (field instanceof Number) {
                price = Double.valueOf(((Number) field).doubleValue());
            } else {
                String stringValue6 = toText(field);
                if (!stringValue6.isEmpty()) {
                    try {
                        price = Double.valueOf(Double.parseDouble(stringValue6));
                    } catch (NumberFormatException e) {
                        price = null;
                    }
                } else {
                    price = null;
                }
            }
            String stringValue7 = toText(getField(goods, "currency"));
            String stringValue8 = toText(getField(goods, "local_price"));
            // A server-side local_price wins and gets the currency prefix, so "$" and "9.99" give
            // "$9.99".
            if (!stringValue8.isEmpty()) {
                if (!stringValue7.isEmpty()) {
                    stringValue8 = stringValue7 + stringValue8;
                }
            } else {
                double doubleValue = price != null ? price.doubleValue() : 0.0d;
                String raw = toText(getField(goods, "price"));
                // A missing or non-positive price shows the raw text or "0", so a price of "abc"
                // is shown as "abc".
                if (doubleValue <= 0.0d) {
                    stringValue8 = raw.isEmpty() ? "0" : raw;
                } else {
                    // Values within 0.001 of a whole number show no decimals (30.0 gives "30").
                    // Others show up to two (9.5 gives "9.5").
                    stringValue8 = new DecimalFormat(Math.abs(doubleValue - ((double) Math.round(doubleValue))) < 0.001d ? "0" : "0.##").format(doubleValue);
                }
                if (!stringValue7.isEmpty() && !stringValue8.isEmpty()) {
                    stringValue8 = stringValue7 + stringValue8;
                }
            }
            ArrayList arrayList4 = new ArrayList();
            List objectList3 = toObjectList(getField(goods, "platforms"));
            // Each "platforms" entry becomes a PlatformProduct. Missing fields turn into empty
            // strings.
            for (Object o : objectList3) {
                String platform = toText(getField(o, "platform"));
                String pid = toText(getField(o, "platform_goods_id"));
                // The first non-empty of the known product type keys wins.
                String pt = toText(getField(o, "product_type"));
                if (pt.isEmpty()) {
                    pt = toText(getField(o, "google_product_type"));
                }
                if (pt.isEmpty()) {
                    pt = toText(getField(o, "billing_product_type"));
                }
                if (pt.isEmpty()) {
                    pt = toText(getField(o, "platform_product_type"));
                }
                arrayList4.add(new PlatformProduct(platform, pid, pt));
            }
            // With no description, a number is taken from the name. If it is positive, a
            // description is built from one of two string resources, chosen by plan type 2 plus a
            // year keyword in the group name.
            if (stringValue5.isEmpty()) {
                intValue = parseLeadingInt(stringValue3);
                if (intValue <= 0) {
                    intValue = parseLeadingInt(stringValue5);
                }
                if (intValue > 0) {
                    stringValue5 = context.getString(containsAny(str2, "年", "annual", "year") && i == 2 ? 2131690251 : 2131690250,
                            Integer.valueOf(intValue));
                }
            } else {
                // When a description is present, its number is used.
                intValue = parseLeadingInt(stringValue5);
            }
            // In year groups of plan type 2, a description that has a number but no "/" and no
            // month keyword is replaced by the year-format resource.
            String display = i == 2 && intValue > 0 && containsAny(str2, "年", "annual", "year") && !stringValue5.contains("/")
                    && !containsAny(stringValue5, "月", "month") ? context.getString(2131690251, Integer.valueOf(intValue)) : stringValue5;
            // Plan type 2 goods show their group name. All other goods share one fixed resource
            // string.
            String groupLabel = i == 2 ? str2 : context.getString(2131690253);
            // is_recommend may be a Boolean, a non-zero Number, or "1", "true" or "yes" in any
            // case. Anything else, including a missing field, is false.
            Object field2 = getField(goods, "is_recommend");
            boolean z;
            if (field2 instanceof Boolean) {
                z = ((Boolean) field2).booleanValue();
            } else if (field2 instanceof Number) {
                z = ((Number) field2).intValue() != 0;
            } else {
                String flag = toText(field2).toLowerCase(Locale.US);
                z = "1".equals(flag) || "true".equals(flag) || "yes".equals(flag);
            }
            arrayList3.add(new GoodsItem(intValue2, stringValue3, stringValue3, display, stringValue8, groupLabel, intValue, z, arrayList4));
        }
        if (arrayList3.isEmpty()) {
            return Collections.emptyList();
        }
        // Time packages without sub-categories get no group title.
        String groupCode = i == 3 && arrayList.isEmpty() ? "" : str2;
        return Collections.singletonList(new GoodsGroup(arrayList3, groupCode));
    }

    /**
     * Only JSONObject and Map elements are kept, and other elements are dropped silently. Null and
     * JSONObject.NULL give an immutable empty list. Any other non-iterable value gives a new empty
     * list.
     */
    public static List toObjectList(Object obj) {
        if (obj == null || obj == JSONObject.NULL) {
            return Collections.emptyList();
        }
        ArrayList arrayList = new ArrayList();
        if (obj instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) obj;
            for (int i = 0; i < jsonArray.length(); i++) {
                Object value = jsonArray.opt(i);
                if (value instanceof JSONObject) {
                    arrayList.add(value);
                } else if (value instanceof Map) {
                    arrayList.add(value);
                }
            }
        } else if (obj instanceof Iterable) {
            Iterator it2 = ((Iterable) obj).iterator();
            while (it2.hasNext()) {
                Object value = it2.next();
                if (value instanceof JSONObject) {
                    arrayList.add(value);
                } else if (value instanceof Map) {
                    arrayList.add(value);
                }
            }
        }
        return arrayList;
    }

    /**
     * Name and code are joined so a keyword in either counts. Membership keywords or a code
     * starting "01" give 2. Otherwise time or package keywords or a code starting "02" give 3.
     * Anything else gives 1. For example, code "02-1" with a plain name gives 3.
     */
    public static int planType(Object group) {
        String name = toText(getField(group, "name"));
        String code = toText(getField(group, "code"));
        String combined = name + " " + code;
        if (!containsAny(combined, "会员", "vip", "pro", "member") && !code.startsWith("01")) {
            if (!containsAny(combined, "时长", "时间", "package", "minute") && !code.startsWith("02")) {
                return 1;
            }
            return 3;
        }
        return 2;
    }

    /**
     * Numbers use toString, so a Double 5.0 becomes "5.0". Strings are trimmed. Booleans and
     * nested objects become "".
     */
    public static String toText(Object content) {
        if (content == null || content == JSONObject.NULL) {
            return "";
        }
        if (content instanceof Number) {
            return content.toString();
        }
        if (content instanceof String) {
            return ((String) content).trim();
        }
        return "";
    }

    /**
     * Missing keys give null from both JSONObject.opt and Map.get. Any other container type also
     * gives null.
     */
    public static Object getField(Object content, String path) {
        if (content == null || content == JSONObject.NULL) {
            return null;
        }
        if (content instanceof JSONObject) {
            return ((JSONObject) content).opt(path);
        }
        if (content instanceof Map) {
            return ((Map) content).get(path);
        }
        return null;
    }

    /**
     * Iterates the tabs exactly as stored, which is the caller's list when built in mode 1.
     */
    @Override
    public java.util.Iterator iterator() {
        return tabs.iterator();
    }
}
