/*
 * Maps a short action-icon name to a resource id from AppResources.ActionIcons, falling back to a
 * default id when nothing matches. The single static method runs a flat series of independent
 * exact-match checks against the name and returns whatever id was last assigned. It keeps no
 * state, so no setup or call order is needed before using it.
 */
package com.bravimex.apps.library;

/**
 * Holds only a static lookup; nothing in the class keeps instance state.
 */
public class ColorParser {
	
	/**
	 * Compares iconName with String.contentEquals, which is exact and case-sensitive, so "Search"
	 * or "search " with a trailing space fall through to the default id. Every if statement runs,
	 * since none uses else. A name that matches no branch, or a null name, keeps ic_default.
	 * Because each check overwrites iconResId, a name added twice would take the later line's id.
	 */
	public static final int  getIconResId( String iconName ) {
   
        // Starting from the default means the method never returns an unset value: for
        // "unknownthing" every check fails and this id is returned unchanged.
        int iconResId = AppResources.ActionIcons.ic_default; // used when no name matches
        
        // Pick some action icons
        if ( iconName != null && iconName.contentEquals("selectall" )) iconResId = AppResources.ActionIcons.ic_selectall;
        if ( iconName != null && iconName.contentEquals("stopwatch" )) iconResId = AppResources.ActionIcons.ic_stopwatch;        
        if ( iconName != null && iconName.contentEquals("sort" )) iconResId = AppResources.ActionIcons.ic_sort;
        if ( iconName != null && iconName.contentEquals("relationship" )) iconResId = AppResources.ActionIcons.ic_relationship;
        if ( iconName != null && iconName.contentEquals("ruler" )) iconResId = AppResources.ActionIcons.ic_ruler;
        if ( iconName != null && iconName.contentEquals("pdf" )) iconResId = AppResources.ActionIcons.ic_pdf;
        if ( iconName != null && iconName.contentEquals("chat" )) iconResId = AppResources.ActionIcons.ic_chat;
        // No two branches test the same name, so the order of the checks does not change the
        // result for any input.
        if ( iconName != null && iconName.contentEquals("build" )) iconResId = AppResources.ActionIcons.ic_build;
        
        // Matching is on the whole string only: "searchbar" does not match "search", since
        // contentEquals compares full content rather than a prefix.
        if ( iconName != null && iconName.contentEquals("search" )) iconResId = AppResources.ActionIcons.ic_search;
        if ( iconName != null && iconName.contentEquals("feedback" )) iconResId = AppResources.ActionIcons.ic_feedback;
        if ( iconName != null && iconName.contentEquals("merge" )) iconResId = AppResources.ActionIcons.ic_merge;
        
        // Two spellings share one id here, so "envelope" and "mail" both yield ic_mail and callers
        // may use either.
        if ( iconName != null && (iconName.contentEquals("envelope") || iconName.contentEquals("mail") )) iconResId = AppResources.ActionIcons.ic_mail;
        if ( iconName != null && iconName.contentEquals("allapps" )) iconResId = AppResources.ActionIcons.ic_allapps;
        if ( iconName != null && iconName.contentEquals("viewall" )) iconResId = AppResources.ActionIcons.ic_viewall;        
        if ( iconName != null && iconName.contentEquals("filter" )) iconResId = AppResources.ActionIcons.ic_filter;
        
        // The name must be one concatenated lowercase token; spaced or hyphenated forms do not
        // match and return the default.
        if ( iconName != null && iconName.contentEquals("threedotshoriz" )) iconResId = AppResources.ActionIcons.ic_threedotshoriz;
        if ( iconName != null && iconName.contentEquals("calendar" )) iconResId = AppResources.ActionIcons.ic_calendar;
        if ( iconName != null && iconName.contentEquals("system" )) iconResId = AppResources.ActionIcons.ic_system;
        
        
        // "yescheck" and "nocheck" map to separate ids; a name is never split or parsed, so
        // "check" alone returns the default.
        if ( iconName != null && iconName.contentEquals("yescheck" )) iconResId = AppResources.ActionIcons.ic_yescheck;
        if ( iconName != null && iconName.contentEquals("nocheck" )) iconResId = AppResources.ActionIcons.ic_nocheck;
        if ( iconName != null && iconName.contentEquals("font" )) iconResId = AppResources.ActionIcons.ic_font;
        
        if ( iconName != null && iconName.contentEquals("record" )) iconResId = AppResources.ActionIcons.ic_record;
        
        // "nolocation" contains "location", but because the comparison is exact it never triggers
        // the "location" branch.
        if ( iconName != null && iconName.contentEquals("location" )) iconResId = AppResources.ActionIcons.ic_location;
        if ( iconName != null && iconName.contentEquals("nolocation" )) iconResId = AppResources.ActionIcons.ic_nolocation;
        
    
        
        if ( iconName != null && iconName.contentEquals("movie" )) iconResId = AppResources.ActionIcons.ic_movie;    
        
        if ( iconName != null && iconName.contentEquals("notes" )) iconResId = AppResources.ActionIcons.ic_notes;
        if ( iconName != null && iconName.contentEquals("description" )) iconResId = AppResources.ActionIcons.ic_description;
        if ( iconName != null && iconName.contentEquals("bookmark" )) iconResId = AppResources.ActionIcons.ic_bookmark;
      
        if ( iconName != null && iconName.contentEquals("notifications" )) iconResId = AppResources.ActionIcons.ic_notifications;
        if ( iconName != null && iconName.contentEquals("gavel" )) iconResId = AppResources.ActionIcons.ic_gavel;
        if ( iconName != null && iconName.contentEquals("home" )) iconResId = AppResources.ActionIcons.ic_home;        
        
        // Singular "person" and plural "people" (further down) give different ids; no plural or
        // spelling normalization is done.
        if ( iconName != null && iconName.contentEquals("person" )) iconResId = AppResources.ActionIcons.ic_person;
        if ( iconName != null && iconName.contentEquals("unlock" )) iconResId = AppResources.ActionIcons.ic_unlock;
        
        if ( iconName != null && iconName.contentEquals("directions" )) iconResId = AppResources.ActionIcons.ic_directions;
        
        if ( iconName != null && iconName.contentEquals("print" )) iconResId = AppResources.ActionIcons.ic_print;
        
        if ( iconName != null && iconName.contentEquals("undo" )) iconResId = AppResources.ActionIcons.ic_undo;        
        
        if ( iconName != null && iconName.contentEquals("rss" )) iconResId = AppResources.ActionIcons.ic_rss;
        
        if ( iconName != null && iconName.contentEquals("showresults" )) iconResId = AppResources.ActionIcons.ic_showresults;
        
        if ( iconName != null && iconName.contentEquals("personalize" )) iconResId = AppResources.ActionIcons.ic_personalize;        
        
        if ( iconName != null && iconName.contentEquals("share" )) iconResId = AppResources.ActionIcons.ic_share;
        if ( iconName != null && iconName.contentEquals("sponsor" )) iconResId = AppResources.ActionIcons.ic_sponsor;
        
        if ( iconName != null && iconName.contentEquals("fanmail" )) iconResId = AppResources.ActionIcons.ic_fanmail;
        if ( iconName != null && iconName.contentEquals("premium" )) iconResId = AppResources.ActionIcons.ic_premium;
        
        if ( iconName != null && iconName.contentEquals("achievements" )) iconResId = AppResources.ActionIcons.ic_achievements;
        if ( iconName != null && iconName.contentEquals("scores" )) iconResId = AppResources.ActionIcons.ic_scores;
        
        // "import" and "export" (below) are separate entries, each with its own id.
        if ( iconName != null && iconName.contentEquals("import" )) iconResId = AppResources.ActionIcons.ic_import;
        if ( iconName != null && iconName.contentEquals("movetofolder" )) iconResId = AppResources.ActionIcons.ic_movetofolder;
        
        if ( iconName != null && iconName.contentEquals("page" )) iconResId = AppResources.ActionIcons.ic_page;
        
        // "back" and "backtowindow" (further down) are separate; the longer name never yields
        // ic_back.
        if ( iconName != null && iconName.contentEquals("back" )) iconResId = AppResources.ActionIcons.ic_back;
        if ( iconName != null && iconName.contentEquals("add" )) iconResId = AppResources.ActionIcons.ic_add;
        
        if ( iconName != null && iconName.contentEquals("delete" )) iconResId = AppResources.ActionIcons.ic_delete;
        if ( iconName != null && iconName.contentEquals("export" )) iconResId = AppResources.ActionIcons.ic_export;
        
        if ( iconName != null && iconName.contentEquals("new" )) iconResId = AppResources.ActionIcons.ic_new;
        if ( iconName != null && iconName.contentEquals("save" )) iconResId = AppResources.ActionIcons.ic_save;
        // Both "open" and "folder" resolve to ic_open.
        if (iconName != null && (iconName.contentEquals("open") || iconName.contentEquals("folder") )) iconResId = AppResources.ActionIcons.ic_open;
        
        if ( iconName != null && iconName.contentEquals("send" )) iconResId = AppResources.ActionIcons.ic_send;
        
        // Both "clear" and "cancel" resolve to ic_clear, so a cancel action shows the same icon as
        // clearing.
        if (iconName != null && (iconName.contentEquals("clear") || iconName.contentEquals("cancel") )) iconResId = AppResources.ActionIcons.ic_clear;
        
        // "emoji2" and "emoji" (further down) are different exact names; neither matches the
        // other's branch.
        if ( iconName != null && iconName.contentEquals("emoji2" )) iconResId = AppResources.ActionIcons.ic_emoji2;
        
        if ( iconName != null && iconName.contentEquals("play" )) iconResId = AppResources.ActionIcons.ic_play;
        // Both "rename" and "edit" resolve to ic_edit.
        if ( iconName != null && (iconName.contentEquals("rename") || iconName.contentEquals("edit") )) iconResId = AppResources.ActionIcons.ic_edit;
        if ( iconName != null && iconName.contentEquals("volume" )) iconResId = AppResources.ActionIcons.ic_volume;
        
        
        if ( iconName != null && iconName.contentEquals("info" )) iconResId = AppResources.ActionIcons.ic_info;
        if ( iconName != null && iconName.contentEquals("contactinfo" )) iconResId = AppResources.ActionIcons.ic_contactinfo;
        if ( iconName != null && iconName.contentEquals("important" )) iconResId = AppResources.ActionIcons.ic_important;
        
        if ( iconName != null && iconName.contentEquals("library" )) iconResId = AppResources.ActionIcons.ic_library;
        
        // "zerobars" and "fourbars" (below) each have their own id; other counts such as "twobars"
        // return the default.
        if ( iconName != null && iconName.contentEquals("zerobars" )) iconResId = AppResources.ActionIcons.ic_zerobars;
        
        if ( iconName != null && iconName.contentEquals("help" )) iconResId = AppResources.ActionIcons.ic_help;
        if ( iconName != null && iconName.contentEquals("people" )) iconResId = AppResources.ActionIcons.ic_people;
        
        if ( iconName != null && iconName.contentEquals("emoji" )) iconResId = AppResources.ActionIcons.ic_emoji;
        
        if ( iconName != null && iconName.contentEquals("shop" )) iconResId = AppResources.ActionIcons.ic_shop;
        // "money" has no id of its own and reuses ic_shop, the same value "shop" gets on the line
        // above.
        if ( iconName != null && iconName.contentEquals("money" )) iconResId = AppResources.ActionIcons.ic_shop;
        
        
        if ( iconName != null && iconName.contentEquals("audio" )) iconResId = AppResources.ActionIcons.ic_audio;
        
        if ( iconName != null && iconName.contentEquals("fourbars" )) iconResId = AppResources.ActionIcons.ic_fourbars;
        
        if ( iconName != null && iconName.contentEquals("sync" )) iconResId = AppResources.ActionIcons.ic_sync;
        if ( iconName != null && iconName.contentEquals("switch" )) iconResId = AppResources.ActionIcons.ic_switch;
        
        if ( iconName != null && iconName.contentEquals("like" )) iconResId = AppResources.ActionIcons.ic_like;
        
        if ( iconName != null && iconName.contentEquals("refresh" )) iconResId = AppResources.ActionIcons.ic_refresh;
        if ( iconName != null && iconName.contentEquals("list" )) iconResId = AppResources.ActionIcons.ic_list;
        
        if ( iconName != null && iconName.contentEquals("calculator" )) iconResId = AppResources.ActionIcons.ic_calculator;
        
        if ( iconName != null && iconName.contentEquals("map" )) iconResId = AppResources.ActionIcons.ic_map;
        
        // "savelocal" is checked separately from "save" and does not produce ic_save.
        if ( iconName != null && iconName.contentEquals("savelocal" )) iconResId = AppResources.ActionIcons.ic_savelocal;
        if ( iconName != null && iconName.contentEquals("copy" )) iconResId = AppResources.ActionIcons.ic_copy;     
       
        
        if ( iconName != null && iconName.contentEquals("camera" )) iconResId = AppResources.ActionIcons.ic_camera;
        
        if ( iconName != null && iconName.contentEquals("fullscreen" )) iconResId = AppResources.ActionIcons.ic_fullscreen;
        if ( iconName != null && iconName.contentEquals("flag" )) iconResId = AppResources.ActionIcons.ic_flag;
        
        if ( iconName != null && iconName.contentEquals("highlight" )) iconResId = AppResources.ActionIcons.ic_highlight;
        // "color" likewise reuses ic_highlight, so "highlight" and "color" give the same result.
        if ( iconName != null && iconName.contentEquals("color" )) iconResId = AppResources.ActionIcons.ic_highlight;
        
        if ( iconName != null && iconName.contentEquals("preview" )) iconResId = AppResources.ActionIcons.ic_preview;
        // "previewlink" has its own branch; exact matching keeps it from falling into the
        // "preview" branch.
        if ( iconName != null && iconName.contentEquals("previewlink" )) iconResId = AppResources.ActionIcons.ic_previewlink;
        
        if ( iconName != null && iconName.contentEquals("settings" )) iconResId = AppResources.ActionIcons.ic_settings;
        
        // "rotatecamera" and "camera" (above) are separate; the longer name does not produce
        // ic_camera.
        if ( iconName != null && iconName.contentEquals("rotatecamera" )) iconResId = AppResources.ActionIcons.ic_rotatecamera;        
        if ( iconName != null && iconName.contentEquals("crop" )) iconResId = AppResources.ActionIcons.ic_crop;
        
     
        if ( iconName != null && iconName.contentEquals("backtowindow" )) iconResId = AppResources.ActionIcons.ic_backtowindow;
        
        if ( iconName != null && iconName.contentEquals("gplaygames" )) iconResId = AppResources.ActionIcons.ic_gplaygames;
        
        // "lock" and "unlock" (earlier) are distinct entries with separate ids.
        if ( iconName != null && iconName.contentEquals("lock" )) iconResId = AppResources.ActionIcons.ic_lock;
        
        if ( iconName != null && iconName.contentEquals("skull" )) iconResId = AppResources.ActionIcons.ic_skull;
        
       
        
        if ( iconName != null && iconName.contentEquals("microphone" )) iconResId = AppResources.ActionIcons.ic_microphone;
        if ( iconName != null && iconName.contentEquals("video" )) iconResId = AppResources.ActionIcons.ic_video;
        
        
        // Here iconResId holds the id of the single branch that matched, or ic_default when none
        // did; no branch ends the checks early, so every comparison runs for every input.
        return iconResId;		
		
	}  // getIconResId
	

}
