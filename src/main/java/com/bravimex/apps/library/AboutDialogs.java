/*
 * Assembles the rows of an about screen and shows them as a list dialog fragment on the given
 * activity. The single static method fills a list of DialogOption rows, where lite builds and
 * version type "2" drop some promotional rows. It then attaches the rows and the caller's listener
 * to the fragment before showing it, so a tapped row reaches the listener with that row's key.
 */
package com.bravimex.apps.library;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class AboutDialogs {

    /**
     * Builds the about list and shows it through the activity. Row order in the list is display
     * order, and each row's last argument is the key handed to the listener.
     */
    public static void showAboutDialog(FragmentActivity activity, String app_name, String app_version, String app_description, NativeListDialogFragment.OptionSelectedListener listener, boolean dialogIsCancelable, String subtitle_raw, String app_icon, boolean isLite, String version_type) {

        // The title is "About " plus the app name, so an app_name of "Notes" gives "About Notes";
        // the cancelable flag and raw subtitle pass straight through to the fragment.
        NativeListDialogFragment dialogFragment =  NativeListDialogFragment.newInstance("About " + app_name, "Dismiss", dialogIsCancelable, subtitle_raw, false);

        ArrayList<DialogOption> dialogOptions = new ArrayList<DialogOption>();

        // Both description strings splice in app_name, so each app's dialog names itself in the
        // text.
        String developerDescription = app_name + " was created and developed by Alex Morgan, doing business as Kestrel Soft.  Operating out of eastern Kansas, Alex founded Kestrel Soft in the summer of 2010 and has been running the business full-time since 2012.  He has published games and app for most major platforms, including Android, iOS, Windows, Mac, Linux, and the Web.";
        String patreonDescription = "If you like what Kestrel Soft is doing and would like to see more awesome entertainment like " + app_name + ", consider becoming a patron with Patreon!";

        // The first row always describes the app itself, titled as name, " v", version: "Notes"
        // with "2.1" gives "Notes v2.1".
        dialogOptions.add(new DialogOption(AppResources.AppIcons.INFO, app_name + " v" + app_version, null, app_description, null, null, null, "about"));
        // Uses the caller's app_icon rather than a built-in icon, so each app shows its own icon
        // on this row.
        dialogOptions.add(new DialogOption(app_icon, "Developer", null, developerDescription, null, null, null, "developer"));
        // Lite builds skip this pair of rows and the two social rows further down; the remaining
        // rows keep their relative order.
        if (!isLite) {
            dialogOptions.add(new DialogOption(AppResources.ActionIcons.FORUM, "Support Community", null, "Kestrel Soft operates a global support forum community where you can get answers to many issues and questions you may have, or share your knowledge with others!  Check it out!", "https://www.kestrelsoft.example", "#1E88E5", null, "support"));
            dialogOptions.add(new DialogOption(AppResources.ActionIcons.PODCAST, "The Kestrel Show", null, "Check out The Kestrel Show, the official Kestrel Soft podcast from owner and developer Alex Morgan!", "https://www.kestrelsoft.example/viewpage.php?p=the-kestrel-show", "#1E88E5", null, "theapeshow"));
        }
        // These two video rows are added in every build, between the two optional blocks.
        dialogOptions.add(new DialogOption(AppResources.ActionIcons.VIDEO, "Watch Kestrel Soft", null, "Keep up with the best videos on the entire internet by subscribing to the Kestrel Soft channel on YouTube!", "https://www.youtube.com/user/kestrelsoft", "#F44336", null, "youtube"));
        dialogOptions.add(new DialogOption(AppResources.ActionIcons.GAMEPAD, "Dev's Gaming Channel", null, "Subscribe to the Developer's gaming YouTube channel, featuring family friendly gaming videos from the Developer and his family!", "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID", "#F44336", null, "hangar"));
        if (!isLite) {
            dialogOptions.add(new DialogOption(AppResources.ActionIcons.TWITTER, "Follow Kestrel Soft", null, "Follow Kestrel Soft on Twitter.  You know you want to!", "@kestrelsoft", "#29B6F6", null, "apetwit"));
            dialogOptions.add(new DialogOption(AppResources.ActionIcons.TWITTER, "Follow the Developer", null, "Why not also follow the Developer himself?  All the cool kids have Alex Morgan on their twitter.", "@alexmorgan", "#29B6F6", null, "devtwit"));
        }
        // Unlike the link rows, this row has no color and carries multi-line postal text in the
        // field where other rows hold a link or handle.
        dialogOptions.add(new DialogOption(AppResources.ActionIcons.MAIL, "Contact", null, "If you want to contact the developer the old fashioned way, you can do that too.  Send your awesome letters to the following address.  If you leave a return address, you will get a reply too!", "Attn: Alex Morgan\nKestrel Soft\nPO Box 00000\nSpringfield, XX 00000\nUnited States of America", null, null, "contact"));
        // contentEquals is called on version_type, so it must not be null; with version_type "2"
        // or isLite true, both this row and the donation row below are left out.
        if (!version_type.contentEquals("2") && !isLite) dialogOptions.add(new DialogOption(AppResources.ActionIcons.PATREON, "Become a Patron", null, patreonDescription, "https://www.patreon.com/kestrelsoft", "#F96854", null, "patreon"));
        if (!version_type.contentEquals("2") && !isLite) dialogOptions.add(new DialogOption(AppResources.ActionIcons.DONATE, "Donation", null, "If you want to see more glorious low cost entertainment from Kestrel Soft in the future, consider making a small donation to support future development!", "https://www.kestrelsoft.example/donation/", "#1E88E5", null, "donate"));
        // Rows and listener are set before show, so the fragment holds both when it is displayed.
        dialogFragment.setOptions(dialogOptions);
        dialogFragment.setOptionListener(listener);
        // Any exception from show is caught and printed, so a failure leaves the activity running
        // with no dialog instead of crashing.
        try {
            dialogFragment.show(activity.getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
