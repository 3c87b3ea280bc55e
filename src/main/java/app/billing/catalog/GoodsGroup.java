/*
 * Groups goods under a code and keeps an unmodifiable copy, so later changes to the passed list
 * don't show.
 */
package app.billing.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoodsGroup {

	public final String code;
	public final List goods;

	public GoodsGroup(ArrayList arrayList, String str) {
		this.code = str;
		this.goods = Collections.unmodifiableList(new ArrayList(arrayList));
	}
}
