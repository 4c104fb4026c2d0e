// Stand-in for the Helpshift support SDK's search results list: one row a FAQ (tagged with its id) and a footer row.
package app.support.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.support.Faq;

import java.util.ArrayList;
import java.util.List;

public class FaqResultsAdapter extends RecyclerView.Adapter<FaqResultsAdapter.Holder> {
    private final List<Faq> faqs;
    private final View.OnClickListener itemClickListener;
    private final View.OnClickListener footerClickListener;

    public FaqResultsAdapter(List<Faq> faqs, View.OnClickListener itemClickListener, View.OnClickListener footerClickListener) {
        this.faqs = faqs != null ? faqs : new ArrayList<Faq>();
        this.itemClickListener = itemClickListener;
        this.footerClickListener = footerClickListener;
    }

    public Faq getFaq(String publishId) {
        for (Faq faq : faqs) {
            if (faq.publishId != null && faq.publishId.equals(publishId)) {
                return faq;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return faqs.size() + 1;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Item and footer rows are both bare TextViews in this stub, and the footer's text is
        // empty, unlike the SDK's adapter, which inflates its own row and footer layouts.
        return new Holder(new TextView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        TextView view = (TextView) holder.itemView;
        if (position < faqs.size()) {
            Faq faq = faqs.get(position);
            view.setText(faq.title);
            view.setTag(faq.publishId);
            view.setOnClickListener(itemClickListener);
        } else {
            view.setText("");
            view.setTag(null);
            view.setOnClickListener(footerClickListener);
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}
