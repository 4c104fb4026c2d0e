package flipboard.gui.item;

import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.flipping.DetailView;
import flipboard.gui.FLWebView;
import flipboard.model.FeedItem;
import flipboard.util.FlipWebViewClient;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * An item in its magazine layout: the item's magazine page is the first page; ad and related-items
 * pages can be inserted after it. One page shows at a time.
 */
public class FlipmagDetailView extends FrameLayout implements DetailView {

    /** A view shown among the pages of a detail view, told which page is current. */
    public interface DetailListener {
        void setIsCurrentPage(boolean isCurrentPage);

        /** Whether the page at position may be loaded before it is shown. */
        boolean isPrefetchable(int position);

        boolean isFullscreen();
    }

    private final FeedItem item;
    private final List<View> pages = new ArrayList<>();
    private final BehaviorSubject<Boolean> pageLoaded = BehaviorSubject.create();
    private int currentPage;
    private int nextViewIndex = -1;

    public FlipmagDetailView(Context context, FeedItem item, String partnerId) {
        super(context);
        this.item = item;
        FLWebView webView = new FLWebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new FlipWebViewClient(context, null, item) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageLoaded.onNext(true);
            }
        });
        Uri.Builder url = Uri.parse(item.getSourceMagazineURL()).buildUpon();
        if (partnerId != null) {
            url.appendQueryParameter("partner_id", partnerId);
        }
        webView.loadUrl(url.build().toString());
        insertPage(0, webView);
    }

    public FeedItem getItem() {
        return item;
    }

    /** Emits true once the magazine page has loaded. */
    public Observable<Boolean> getPageLoadObservable() {
        return pageLoaded;
    }

    /** Puts a page at index (at the end when index is past the last page). */
    public void insertPage(int index, View page) {
        int at = Math.max(0, Math.min(index, pages.size()));
        pages.add(at, page);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (at <= currentPage && pages.size() > 1) {
            currentPage++;
        }
        showCurrentPage();
    }

    private void showCurrentPage() {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setVisibility(i == currentPage ? VISIBLE : GONE);
        }
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public int getPageCount() {
        return pages.size();
    }

    @Override
    public void setCurrentPage(int page) {
        if (page >= 0 && page < pages.size()) {
            currentPage = page;
            showCurrentPage();
        }
    }

    @Override
    public void setNextViewIndex(int next) {
        nextViewIndex = next;
    }

    @Override
    public void drawPage(Canvas canvas, int pageIndex) {
        if (pageIndex >= 0 && pageIndex < pages.size()) {
            pages.get(pageIndex).draw(canvas);
        }
    }

    @Override
    public boolean setActive(boolean active) {
        return true;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void refresh() {
        showCurrentPage();
        requestLayout();
        invalidate();
    }
}
