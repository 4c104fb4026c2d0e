// Stand-in for the Helpshift support SDK's form list: one row a form item, tagged with its index.
package adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import flows.FormItem;

public class FormItemAdapter extends RecyclerView.Adapter<FormItemAdapter.Holder> {
    private final List<FormItem> items;
    private final View.OnClickListener clickListener;

    public FormItemAdapter(List<FormItem> items, View.OnClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each row is a bare TextView with no layout of its own in this stub, unlike the SDK's
        // adapter, which inflates its row layout.
        return new Holder(new TextView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        TextView view = (TextView) holder.itemView;
        view.setText(items.get(position).title);
        view.setTag(position);
        view.setOnClickListener(clickListener);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}
