/*
 * Checks how a catalogue node's JSON becomes goods groups and items: the plan type, the order and
 * titles of the groups, and each item's term, price, recommendation flag and platform id, with the
 * app's real string resources under Robolectric.
 */
package app.billing.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductCatalogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static JSONObject json(String text) throws Exception {
        // Lets the fixtures use single quotes; every single quote becomes a double quote, so no
        // fixture value may hold an apostrophe.
        return new JSONObject(text.replace('\'', '"'));
    }

    @Test
    public void childrenAreSortedAndReplaceTheNodesOwnGoods() throws Exception {
        JSONObject vip = json("{'name':'VIP','code':'01','goods':[{'id':99,'name':'Own'}],'children':["
                + "{'name':'Annual','id':7,'sort_order':2,'goods':[{'id':11,'name':'VIP 12','price':199.0,'currency':'CNY',"
                + "'is_recommend':'yes','platforms':[{'platform':' WeChat_Pay ','platform_goods_id':'wx-1'}]}]},"
                + "{'name':'Monthly','code':'01-m','sort_order':1,'goods':[{'id':12,'name':'VIP 1',"
                + "'description':'1 month / pass','price':'4.5','is_recommend':0}]}]}");
        // The node with code 01 is plan type 2; the second test shows 02 giving 3 and 09 giving 1.
        assertEquals(2, ProductCatalog.planType(vip));

        List groups = ProductCatalog.buildGoods(context, vip, 2, "01", "VIP");
        // Two groups, not three: the children replace the node's own item 99, and they come out by
        // sort_order, so Monthly (1) comes before Annual (2).
        assertEquals(2, groups.size());
        GoodsGroup monthly = (GoodsGroup) groups.get(0);
        GoodsGroup annual = (GoodsGroup) groups.get(1);
        assertEquals("Monthly", monthly.code);
        assertEquals("Annual", annual.code);

        GoodsItem month = (GoodsItem) monthly.goods.get(0);
        // A description, when present, becomes the term; the price string 4.5 has no currency and
        // stays as it is, and is_recommend 0 reads as false, as does a missing platforms list
        // giving an empty id.
        assertEquals("1 month / pass", month.term);
        assertEquals("4.5", month.price);
        assertFalse(month.recommended);
        assertEquals("", month.getPlatformGoodsId());

        GoodsItem year = (GoodsItem) annual.goods.get(0);
        // Without a description the term is formatted from the 12 in the name; price 199.0 with
        // CNY reads CNY199, is_recommend yes reads true, and the platform name padded with spaces
        // still yields wx-1.
        assertEquals(context.getString(2131690251, 12), year.term);
        assertEquals("CNY199", year.price);
        assertEquals("Annual", year.groupLabel);
        assertTrue(year.recommended);
        assertEquals("wx-1", year.getPlatformGoodsId());

        // The plan that the tab buys is the one picked, not the recommended one.
        month.selected = true;
        CatalogTab tab = new CatalogTab("VIP", 2, groups);
        assertEquals(month, tab.findRecommendedGoods());
    }

    @Test
    public void timePackagesWithoutSubcategoriesGetNoGroupTitle() throws Exception {
        JSONObject minutes = json("{'name':'Minute package','code':'02','goods':[{'id':5,'name':'Pack 30 min',"
                + "'local_price':'9.9','currency':'USD'},{'id':6,'name':'Free','price':0}]}");
        assertEquals(3, ProductCatalog.planType(minutes));

        GoodsGroup group = (GoodsGroup) ProductCatalog.buildGoods(context, minutes, 3, "02", "Minute package").get(0);
        assertEquals("", group.code);
        GoodsItem pack = (GoodsItem) group.goods.get(0);
        assertEquals("USD9.9", pack.price);
        assertEquals(30, pack.amount);
        assertEquals(context.getString(2131690250, 30), pack.term);
        assertEquals(context.getString(2131690253), pack.groupLabel);
        assertEquals("0", ((GoodsItem) group.goods.get(1)).price);
        assertEquals(1, ProductCatalog.planType(json("{'name':'Gift','code':'09'}")));
    }
}
