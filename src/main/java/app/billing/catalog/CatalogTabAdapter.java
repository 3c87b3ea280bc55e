/*
 * Shows one catalog tab's goods as a flat list. setTab turns the tab's groups into rows of
 * SelectedItem, each with its group index, item index and GoodsItem, and getView binds a row to
 * the goods layout. A row's background follows GoodsItem.selected, and its tap passes the item to
 * a PurchaseRefreshCallback for the activity.
 */
package app.billing.catalog;

import app.payment.PurchaseRefreshCallback;
import app.ui.viewholders.DispatchClickListener;
import app.ui.viewholders.SelectedItem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;

import java.util.ArrayList;

/**
 * The goods of one catalog tab, group by group; a group's name heads its first item. A tap
 * selects the item (DispatchClickListener kind 0), the selected one is highlighted.
 */
public final class CatalogTabAdapter extends BaseAdapter {
    public final ProductPurchaseActivity activity;
    /**
     * Replaced in full by each setTab; adapter positions index into it.
     */
    public final ArrayList<SelectedItem> rows = new ArrayList<>();

    public CatalogTabAdapter(ProductPurchaseActivity activity) {
        this.activity = activity;
    }

    /**
     * A null tab leaves the list empty. Example: groups of 2 and 3 goods give five rows, labelled
     * only at positions 0 and 2.
     */
    public final void setTab(CatalogTab tab) {
        rows.clear();
        if (tab != null) {
            for (int section = 0; section < tab.groups.size(); section++) {
                GoodsGroup group = (GoodsGroup) tab.groups.get(section);
                for (int index = 0; index < group.goods.size(); index++) {
                    GoodsItem goods = (GoodsItem) group.goods.get(index);
                    rows.add(new SelectedItem(goods.goodsId, index == 0 ? goods.groupLabel : "", section, index, goods));
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not follow an item across setTab calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is bound again in full, label visibility, colour and listener included,
        // so nothing of its previous item remains.
        View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_purchase_goods, parent, false);
        SelectedItem item = rows.get(position);
        GoodsItem goods = item.tab;
        TextView group = row.findViewById(R.id.goods_group);
        group.setText(item.label);
        // GONE, so rows without a label take no header space.
        group.setVisibility(item.label.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) row.findViewById(R.id.goods_title)).setText(goods.displayTitle);
        ((TextView) row.findViewById(R.id.goods_price)).setText(goods.price);
        ((TextView) row.findViewById(R.id.goods_term)).setText(goods.term);
        row.setBackgroundColor(ContextCompat.getColor(row.getContext(), goods.selected ? R.color.tertiary_text_color : R.color.ui_color_surface));
        row.setOnClickListener(new DispatchClickListener(new PurchaseRefreshCallback(activity, 0), 0, item));
        return row;
    }
}
