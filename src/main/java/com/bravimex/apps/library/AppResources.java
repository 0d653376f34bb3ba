/*
 * Collects the library's resource ids into nested holder classes grouped by kind (layouts, view
 * ids, drawables, styles and strings), so other classes reach them through AppResources rather
 * than R. NativeListDialogFragment, for one, inflates Layouts.nativeList and nativeListRow and
 * finds its views through the list and option ids in Ids. Every field is copied from an R field
 * when its holder class is first used, so the values are whatever the resource build assigns and
 * should not be written down as literal numbers. Each field compiles only while a resource of that
 * exact name exists, so renaming a resource means changing the R reference on the right-hand side.
 */
package com.bravimex.apps.library;

/**
 * The library's resource ids, each one from the library's R (src/main/res).
 */
public final class AppResources {
    /**
     * Layout ids to inflate. Several field names differ from the resource names: imageScanner is
     * image_scanner, tvAd is tv_ad and nativeList is native_list_dialog, so look up the resource
     * through the right-hand side, not the field name.
     */
    public static final class Layouts {
        public static final int feedback_dialog = R.layout.feedback_dialog;
        public static final int imageScanner = R.layout.image_scanner;
        public static final int loginDialog = R.layout.login_dialog;
        public static final int navbar = R.layout.navbar;
        public static final int tvAd = R.layout.tv_ad;
        /**
         * NativeListDialogFragment inflates nativeList as the whole dialog and nativeListRow once
         * per recycled row; the dialog layout must hold listTitle, listSubtitle, listButton and
         * optionList, and the row layout must hold optionIcon, optionTitle, optionDescription,
         * optionSecondary, optionDetails and optionProgress.
         */
        public static final int nativeList = R.layout.native_list_dialog;
        public static final int nativeListRow = R.layout.native_list_row;
    }

    /**
     * View ids whose field names match their resource names in snake case; they share the one R.id
     * namespace with the ids in Ids, and the two groups hold no name in common.
     */
    public static final class ViewIds {
        public static final int cancel_button = R.id.cancel_button;
        public static final int comment_input = R.id.comment_input;
        public static final int message_text = R.id.message_text;
        public static final int scroll_view = R.id.scroll_view;
        public static final int submit_button = R.id.submit_button;
        public static final int title_text = R.id.title_text;
    }

    /**
     * View ids under camelCase names, each mapped from its snake_case resource; for example
     * listTitle is list_title and optionProgress is option_progress.
     */
    public static final class Ids {
        public static final int aboutButton = R.id.about_button;
        public static final int closeButton = R.id.close_button;
        public static final int descriptionText = R.id.description_text;
        public static final int downloadButton = R.id.download_button;
        public static final int errorText = R.id.error_text;
        public static final int featureImage = R.id.feature_image;
        public static final int loginButton = R.id.login_button;
        public static final int loginProgress = R.id.login_progress;
        public static final int loginSubtitle = R.id.login_subtitle;
        public static final int logoImage = R.id.logo_image;
        public static final int passwordInput = R.id.password_input;
        public static final int registerButton = R.id.register_button;
        public static final int signupText = R.id.signup_text;
        public static final int usernameInput = R.id.username_input;
        public static final int signInArea = R.id.sign_in_area;
        public static final int signInLabel = R.id.sign_in_label;
        public static final int avatarImage = R.id.avatar_image;
        public static final int navbarList = R.id.navbar_list;
        /**
         * listTitle, listSubtitle, listButton and optionList are looked up in the inflated dialog
         * view, and the option ids in each inflated row; the views must be a TextView, a TextView,
         * a Button and a ListView, as the fragment assigns or casts them.
         */
        public static final int listTitle = R.id.list_title;
        public static final int listSubtitle = R.id.list_subtitle;
        public static final int optionList = R.id.option_list;
        public static final int listButton = R.id.list_button;
        public static final int optionIcon = R.id.option_icon;
        public static final int optionTitle = R.id.option_title;
        public static final int optionDescription = R.id.option_description;
        public static final int optionSecondary = R.id.option_secondary;
        /**
         * optionDetails must be a LinearLayout, since the adapter adds one TextView per detail to
         * it, and optionProgress must be a ProgressBar; a view of another type fails with a
         * ClassCastException when the row is bound.
         */
        public static final int optionDetails = R.id.option_details;
        public static final int optionProgress = R.id.option_progress;
    }

    /**
     * Drawable ids of a size to pass as an icon resource, for example to the int-icon constructor
     * of DialogOption, whose non-zero iconRes takes precedence over an icon URL in
     * NativeListDialogFragment rows.
     */
    public static final class ActionIcons {
        /**
         * The upper-case fields map to the about_ drawables; the group also holds defaultAvatar
         * and the ic_ drawables below.
         */
        public static final int FORUM = R.drawable.about_forum;
        public static final int PODCAST = R.drawable.about_podcast;
        public static final int VIDEO = R.drawable.about_video;
        public static final int GAMEPAD = R.drawable.about_gamepad;
        public static final int TWITTER = R.drawable.about_twitter;
        public static final int MAIL = R.drawable.about_mail;
        public static final int PATREON = R.drawable.about_patreon;
        public static final int DONATE = R.drawable.about_donate;
        public static final int defaultAvatar = R.drawable.default_avatar;
        /**
         * Each ic_ field carries exactly its drawable's name, so a new ic_ drawable is added here
         * under the same name.
         */
        public static final int ic_achievements = R.drawable.ic_achievements;
        public static final int ic_add = R.drawable.ic_add;
        public static final int ic_allapps = R.drawable.ic_allapps;
        public static final int ic_audio = R.drawable.ic_audio;
        public static final int ic_back = R.drawable.ic_back;
        public static final int ic_backtowindow = R.drawable.ic_backtowindow;
        public static final int ic_bookmark = R.drawable.ic_bookmark;
        public static final int ic_build = R.drawable.ic_build;
        public static final int ic_calculator = R.drawable.ic_calculator;
        public static final int ic_calendar = R.drawable.ic_calendar;
        public static final int ic_camera = R.drawable.ic_camera;
        public static final int ic_chat = R.drawable.ic_chat;
        public static final int ic_clear = R.drawable.ic_clear;
        public static final int ic_contactinfo = R.drawable.ic_contactinfo;
        public static final int ic_copy = R.drawable.ic_copy;
        public static final int ic_crop = R.drawable.ic_crop;
        public static final int ic_default = R.drawable.ic_default;
        public static final int ic_delete = R.drawable.ic_delete;
        public static final int ic_description = R.drawable.ic_description;
        public static final int ic_directions = R.drawable.ic_directions;
        public static final int ic_edit = R.drawable.ic_edit;
        public static final int ic_emoji = R.drawable.ic_emoji;
        public static final int ic_emoji2 = R.drawable.ic_emoji2;
        public static final int ic_export = R.drawable.ic_export;
        public static final int ic_fanmail = R.drawable.ic_fanmail;
        public static final int ic_feedback = R.drawable.ic_feedback;
        public static final int ic_filter = R.drawable.ic_filter;
        public static final int ic_flag = R.drawable.ic_flag;
        public static final int ic_font = R.drawable.ic_font;
        public static final int ic_fourbars = R.drawable.ic_fourbars;
        public static final int ic_fullscreen = R.drawable.ic_fullscreen;
        public static final int ic_gavel = R.drawable.ic_gavel;
        public static final int ic_gplaygames = R.drawable.ic_gplaygames;
        public static final int ic_help = R.drawable.ic_help;
        public static final int ic_highlight = R.drawable.ic_highlight;
        public static final int ic_home = R.drawable.ic_home;
        public static final int ic_import = R.drawable.ic_import;
        public static final int ic_important = R.drawable.ic_important;
        public static final int ic_info = R.drawable.ic_info;
        public static final int ic_library = R.drawable.ic_library;
        public static final int ic_like = R.drawable.ic_like;
        public static final int ic_list = R.drawable.ic_list;
        public static final int ic_location = R.drawable.ic_location;
        public static final int ic_lock = R.drawable.ic_lock;
        public static final int ic_mail = R.drawable.ic_mail;
        public static final int ic_map = R.drawable.ic_map;
        public static final int ic_merge = R.drawable.ic_merge;
        public static final int ic_microphone = R.drawable.ic_microphone;
        public static final int ic_movetofolder = R.drawable.ic_movetofolder;
        public static final int ic_movie = R.drawable.ic_movie;
        public static final int ic_new = R.drawable.ic_new;
        public static final int ic_nocheck = R.drawable.ic_nocheck;
        public static final int ic_nolocation = R.drawable.ic_nolocation;
        public static final int ic_notes = R.drawable.ic_notes;
        public static final int ic_notifications = R.drawable.ic_notifications;
        public static final int ic_open = R.drawable.ic_open;
        public static final int ic_page = R.drawable.ic_page;
        public static final int ic_pdf = R.drawable.ic_pdf;
        public static final int ic_people = R.drawable.ic_people;
        public static final int ic_person = R.drawable.ic_person;
        public static final int ic_personalize = R.drawable.ic_personalize;
        public static final int ic_play = R.drawable.ic_play;
        public static final int ic_premium = R.drawable.ic_premium;
        public static final int ic_preview = R.drawable.ic_preview;
        public static final int ic_previewlink = R.drawable.ic_previewlink;
        public static final int ic_print = R.drawable.ic_print;
        public static final int ic_record = R.drawable.ic_record;
        public static final int ic_refresh = R.drawable.ic_refresh;
        public static final int ic_relationship = R.drawable.ic_relationship;
        public static final int ic_rotatecamera = R.drawable.ic_rotatecamera;
        public static final int ic_rss = R.drawable.ic_rss;
        public static final int ic_ruler = R.drawable.ic_ruler;
        public static final int ic_save = R.drawable.ic_save;
        public static final int ic_savelocal = R.drawable.ic_savelocal;
        public static final int ic_scores = R.drawable.ic_scores;
        public static final int ic_search = R.drawable.ic_search;
        public static final int ic_selectall = R.drawable.ic_selectall;
        public static final int ic_send = R.drawable.ic_send;
        public static final int ic_settings = R.drawable.ic_settings;
        public static final int ic_share = R.drawable.ic_share;
        public static final int ic_shop = R.drawable.ic_shop;
        public static final int ic_showresults = R.drawable.ic_showresults;
        public static final int ic_skull = R.drawable.ic_skull;
        public static final int ic_sort = R.drawable.ic_sort;
        public static final int ic_sponsor = R.drawable.ic_sponsor;
        public static final int ic_stopwatch = R.drawable.ic_stopwatch;
        public static final int ic_switch = R.drawable.ic_switch;
        public static final int ic_sync = R.drawable.ic_sync;
        public static final int ic_system = R.drawable.ic_system;
        public static final int ic_threedotshoriz = R.drawable.ic_threedotshoriz;
        public static final int ic_undo = R.drawable.ic_undo;
        public static final int ic_unlock = R.drawable.ic_unlock;
        public static final int ic_video = R.drawable.ic_video;
        public static final int ic_viewall = R.drawable.ic_viewall;
        public static final int ic_volume = R.drawable.ic_volume;
        public static final int ic_yescheck = R.drawable.ic_yescheck;
        public static final int ic_zerobars = R.drawable.ic_zerobars;
    }

    /**
     * Holds a single drawable id, app_info, under the name INFO.
     */
    public static final class AppIcons {
        public static final int INFO = R.drawable.app_info;
    }

    /**
     * Style resource ids, not colour or attribute values; pass them only where a style resource id
     * is expected.
     */
    public static final class Themes {
        public static final int lightTheme = R.style.LightTheme;
        public static final int darkTheme = R.style.DarkTheme;
        public static final int defaultTheme = R.style.DefaultTheme;
        public static final int accentTheme = R.style.AccentTheme;
        public static final int customTheme = R.style.CustomTheme;
    }

    /**
     * String resource ids rather than text; the text is resolved from them, for example with
     * Context.getString, which follows the current locale.
     */
    public static final class StringRes {
        public static final int ratePromptTitle = R.string.rate_prompt_title;
        public static final int promptYes = R.string.prompt_yes;
        public static final int promptNo = R.string.prompt_no;
        public static final int rateLater = R.string.rate_later;
        /**
         * The rate message is kept as three separate ids, start, middle and end, each resolved on
         * its own.
         */
        public static final int rateMessageStart = R.string.rate_message_start;
        public static final int rateMessageMiddle = R.string.rate_message_middle;
        public static final int rateMessageEnd = R.string.rate_message_end;
        /**
         * The update prompt has a title, a button label and a message in two parts, updateMessage
         * and updateMessageEnd.
         */
        public static final int updateTitle = R.string.update_title;
        public static final int updateButton = R.string.update_button;
        public static final int updateMessage = R.string.update_message;
        public static final int updateMessageEnd = R.string.update_message_end;
        public static final int noUpdateTitle = R.string.no_update_title;
        public static final int noUpdateMessage = R.string.no_update_message;
        public static final int playNagTitle = R.string.play_nag_title;
        public static final int playNagMessage = R.string.play_nag_message;
    }
}
