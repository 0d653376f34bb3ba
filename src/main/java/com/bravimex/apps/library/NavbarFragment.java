/*
 * Shows a list of ColorEntry items with a sign-in area and routes taps on them. The host calls
 * setup, and optionally setAppState and setSignInListener, before the view is created, because
 * onCreateView binds the items to the adapter and registers this fragment's state and premium
 * listeners with the account. Items labeled feedback and categoriesmenu, and aboutapp when an
 * account is set, are handled here. Other taps, and premium requests from the account, reach the
 * ItemSelectedListener. Sign-in changes update the label and avatar and are passed on to the
 * SignInListener.
 */
package com.bravimex.apps.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class NavbarFragment extends Fragment {
    private ArrayList<ColorEntry> items;
    private NavbarFragment.ItemSelectedListener itemListener;
    private TextView signInLabel;
    private ImageView avatarView;
    private boolean showIcons = true;
    private boolean showLabels = true;
    private MarketPromotion appInfo;
    private String source = null;
    private boolean adsEnabled = false;
    private boolean showBadge = false;
    private boolean showDivider = false;
    private CloudAccount accountManager;
    /**
     * Label for the premium entry built by premiumListener; null falls back to "Remove
     * Advertising".
     */
    private String premiumLabel = null;
    /**
     * Sent to the app list dialog only when it has at least four characters after trimming.
     */
    private String categoryQuery = null;
    private String subtitle = null;
    private boolean showTitle = false;
    private boolean isPremium = false;
    private boolean debugMode = false;

    public static interface ItemSelectedListener {
        public void onItemSelected (ColorEntry selection);
    }

    /**
     * Labels are matched exactly and case-sensitively, and no branch runs, not even the ones
     * handled here, while itemListener is null.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            if (itemListener == null) {
                //Do nothing if we have no listener
                return;
            }
            ColorEntry item = items.get(position);
            // aboutapp is handled here only when an account is set; without one it falls through
            // the chain to itemListener like any other item.
            if (accountManager != null && (item.getLabel().contentEquals("aboutapp"))) {
                accountManager.fetchAvatar(isPremium,adsEnabled,appInfo.getAppVersion(),source,appInfo.getMarketId());
            } else if (item.getLabel().contentEquals("feedback")) {
                // The dialog gets the user's name only while signed in, else null.
                String  name = null;
                if (accountManager != null && (accountManager.isLoggedIn())) {
                    name = accountManager.getUserName();
                }
                final FeedbackDialog dialog = FeedbackDialog.newInstance(appInfo.getAppId(), appInfo.getMarketId(),
                        name, isPremium);
                // The message is set once the dialog reports onReady, with the app name from
                // appInfo inserted.
                dialog.setListener(new FeedbackDialog.FeedbackListener() {
                    public void onReady() {
                        dialog.setMessage("I am always looking for ways to expand and improve " + appInfo.getAppName() + ".  Updates are made based on user suggestions, so please let me know what updates you want to see!");
                    }
                });
                dialog.show(getParentFragmentManager(), "feedbackdialog");
            } else if (item.getLabel().contentEquals("categoriesmenu")) {
                // Short queries are replaced by null: " art " trims to 3 characters and opens the
                // list with no category, while "games" (5) is passed as is.
                if ((categoryQuery != null) && (categoryQuery.trim().length() >= 4)) {
                    new AppListDialog(getActivity(),categoryQuery,appInfo.getMarketId(),appInfo.getAppId(),true,isPremium);
                } else {
                    new AppListDialog(getActivity(),null,appInfo.getMarketId(),appInfo.getAppId(),true,isPremium);
                }
            } else {
                itemListener.onItemSelected(item);
            }
        }
    };

    public static interface SignInListener {
        public void onSignInChanged (boolean isSignedIn);
    }

    private SignInListener signInListener = null;

    /**
     * Called by the account on sign-in changes and once by onCreateView; it writes to avatarView
     * and signInLabel, so it relies on onCreateView having found them.
     */
    private CloudAccount.SessionListener accountListener = new CloudAccount.SessionListener() {
        public void onStateChanged (boolean isSignedIn) {
            if (isSignedIn) {
                //Change Avatar and Text
                accountManager.loadAvatar(avatarView, true);
                signInLabel.setText(accountManager.getUserName());
            } else {
                //Reset Avatar and Text
                signInLabel.setText("Sign in");
                avatarView.setImageResource(AppResources.ActionIcons.defaultAvatar);
            }
            if (signInListener != null) {
                signInListener.onSignInChanged(isSignedIn);
            }
        }
    };

    /**
     * Turns an account premium request into a new ColorEntry built from the label and the string
     * "premium", so the host receives it like a tapped item.
     */
    private CloudAccount.PremiumListener premiumListener = new CloudAccount.PremiumListener() {
        public void onPremiumRequested () {
            if (itemListener == null) {
                //Do nothing if we have no listener
                return;
            }
            String label = (premiumLabel != null) ? premiumLabel : "Remove Advertising";
            ColorEntry item = new ColorEntry(label,  "premium", null, "premium");
            itemListener.onItemSelected(item);
        }
    };

    //Hands the navbar its items, the listener of the items it does not handle, the app and the account
    public void setup(ArrayList<ColorEntry> items, ItemSelectedListener listener, MarketPromotion appInfo, CloudAccount accountManager) {
        this.items = items;
        this.itemListener = listener;
        this.appInfo = appInfo;
        this.accountManager = accountManager;
    }

    //Hands the navbar the app's state: premium, ads, its source, the premium item's label and the app list's category
    public void setAppState(boolean isPremium, boolean adsEnabled, String source, String premiumLabel, String categoryQuery) {
        this.isPremium = isPremium;
        this.adsEnabled = adsEnabled;
        this.source = source;
        this.premiumLabel = premiumLabel;
        this.categoryQuery = categoryQuery;
    }

    //Hands the navbar the host's listener of sign-in changes
    public void setSignInListener(SignInListener listener) {
        this.signInListener = listener;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResources.Layouts.navbar, container, false);
        ListView list = rootView.findViewById(AppResources.Ids.navbarList);
        // The adapter shows each entry via toString in a one-line row; items must already be set
        // by setup.
        list.setAdapter(new ArrayAdapter<ColorEntry>(inflater.getContext(), android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(itemClickListener);
        signInLabel = rootView.findViewById(AppResources.Ids.signInLabel);
        avatarView = rootView.findViewById(AppResources.Ids.avatarImage);
        // Without an account the sign-in area gets no click handler, and the label and avatar keep
        // what the layout gives them.
        if (accountManager != null) {
            accountManager.setStateListener(accountListener);
            accountManager.setPremiumListener(premiumListener);
            //Signed in, the sign-in area opens the account menu, else the sign-in dialog
            rootView.findViewById(AppResources.Ids.signInArea).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (accountManager.isLoggedIn()) {
                        accountManager.showAccountMenu();
                    } else {
                        accountManager.showLoginDialog();
                    }
                }
            });
            // Calls the listener directly so a session already active when the view is built shows
            // its name and avatar, and signInListener hears of it too.
            if (accountManager.isLoggedIn()) {
                accountListener.onStateChanged(true);
            }
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

}
