/*
 * Gives typed access to the views of the activity_main layout, so callers avoid repeated lookups
 * by id. A caller either inflates the layout through one of the two inflate overloads or wraps an
 * already inflated tree with bind; both paths end in bind. bind looks up each required child by
 * its id and builds an instance only when every one is found. The binding keeps no state beyond
 * these final view references, fixed once at construction, and a missing child makes the whole
 * bind fail with a NullPointerException that names the absent resource.
 */
package ir.telnotor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.telnotor.app.R;

/**
 * Instances come only from inflate or bind, because the constructor is private; every field is
 * final and set exactly once.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Top of the inflated tree, returned by getRoot; bind passes the same FrameLayout here and to
     * the public root field, so both name one object.
     */
    @NonNull private final FrameLayout rootView;
    @NonNull public final WebView webView;
    @NonNull public final ProgressBar progressBar;
    @NonNull public final LinearLayout offlineBox;
    @NonNull public final FrameLayout root;
    @NonNull public final ImageView splashImage;
    @NonNull public final ImageView offlineLogo;
    @NonNull public final FrameLayout splashOverlay;
    @NonNull public final FrameLayout loadingOverlay;
    @NonNull public final SwipeRefreshLayout swipeRefresh;
    @NonNull public final TextView offlineBody;
    @NonNull public final TextView offlineTitle;
    @NonNull public final MaterialButton retryButton;

    private ActivityMainBinding(
            @NonNull FrameLayout rootView,
            @NonNull FrameLayout loadingOverlay,
            @NonNull TextView offlineBody,
            @NonNull LinearLayout offlineBox,
            @NonNull ImageView offlineLogo,
            @NonNull TextView offlineTitle,
            @NonNull ProgressBar progressBar,
            @NonNull MaterialButton retryButton,
            @NonNull FrameLayout root,
            @NonNull ImageView splashImage,
            @NonNull FrameLayout splashOverlay,
            @NonNull SwipeRefreshLayout swipeRefresh,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.loadingOverlay = loadingOverlay;
        this.offlineBody = offlineBody;
        this.offlineBox = offlineBox;
        this.offlineLogo = offlineLogo;
        this.offlineTitle = offlineTitle;
        this.progressBar = progressBar;
        this.retryButton = retryButton;
        this.root = root;
        this.splashImage = splashImage;
        this.splashOverlay = splashOverlay;
        this.swipeRefresh = swipeRefresh;
        this.webView = webView;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attach, so the returned tree stands alone until the
        // caller places it, for example as an activity's content view.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attach is always false here even when attachToParent is true. With attach true,
        // LayoutInflater returns the parent rather than the layout root, and bind needs the root;
        // passing parent still lets its layout params be applied.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // A true attachToParent requires a non-null parent, since the addView call below
        // dereferences it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Holds the id of the most recent lookup, so that when a lookup fails the exception at the
        // end names that view. For example, if offlineTitle is absent, id still holds
        // R.id.offlineTitle when the chain breaks, and the later views, from progressBar on, are
        // never looked up.
        int id;
        id = R.id.loadingOverlay;
        // Each lookup searches within rootView's children. Any null result skips the rest of the
        // nested checks and falls through to the throw.
        FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
        if (loadingOverlay != null) {
            id = R.id.offlineBody;
            TextView offlineBody = ViewBindings.findChildViewById(rootView, id);
            if (offlineBody != null) {
                id = R.id.offlineBox;
                LinearLayout offlineBox = ViewBindings.findChildViewById(rootView, id);
                if (offlineBox != null) {
                    id = R.id.offlineLogo;
                    ImageView offlineLogo = ViewBindings.findChildViewById(rootView, id);
                    if (offlineLogo != null) {
                        id = R.id.offlineTitle;
                        TextView offlineTitle = ViewBindings.findChildViewById(rootView, id);
                        if (offlineTitle != null) {
                            id = R.id.progressBar;
                            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                            if (progressBar != null) {
                                id = R.id.retryButton;
                                MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
                                if (retryButton != null) {
                                    // The layout's root view is itself the "root" frame
                                    FrameLayout root = (FrameLayout) rootView;
                                    id = R.id.splashImage;
                                    ImageView splashImage = ViewBindings.findChildViewById(rootView, id);
                                    if (splashImage != null) {
                                        id = R.id.splashOverlay;
                                        FrameLayout splashOverlay = ViewBindings.findChildViewById(rootView, id);
                                        if (splashOverlay != null) {
                                            id = R.id.swipeRefresh;
                                            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
                                            if (swipeRefresh != null) {
                                                id = R.id.webView;
                                                WebView webView = ViewBindings.findChildViewById(rootView, id);
                                                if (webView != null) {
                                                    // rootView is cast again for the private field, so
                                                    // getRoot and the public root field return the same
                                                    // FrameLayout.
                                                    return new ActivityMainBinding(
                                                            (FrameLayout) rootView,
                                                            loadingOverlay,
                                                            offlineBody,
                                                            offlineBox,
                                                            offlineLogo,
                                                            offlineTitle,
                                                            progressBar,
                                                            retryButton,
                                                            root,
                                                            splashImage,
                                                            splashOverlay,
                                                            swipeRefresh,
                                                            webView);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. getResourceName turns the numeric id into its
        // full resource name, so the message shows which view the layout lacks instead of a bare
        // number.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
