/*
 * Holds public string constants for names and values, grouped by blank lines into related sets,
 * with the contest ones nested in ContestKeys. Outside ContestKeys, each constant's value is its
 * own name in lower case. Inside ContestKeys, all values but SETTINGS_SHOP_CLICK's add a
 * "contest_" prefix to that form.
 */
package com.raltaria.animator.videocreator.prefs;

public final class Keys {

    /**
     * Seven of the eight values start with "contest_". SETTINGS_SHOP_CLICK does not, so code
     * matching on that prefix would pass over it.
     */
    public static final class ContestKeys {
        public static String SHOW_POPUP_HOME = "contest_show_popup_home";
        public static String SHOW_POPUP_HOMETAG = "contest_show_popup_hometag";
        public static String SHOW_POPUP_NOTIF = "contest_show_popup_notif";
        public static String SHOW_POPUP_SETTINGS = "contest_show_popup_settings";
        public static String SHOW_POPUP_PROJECT_AD = "contest_show_popup_project_ad";
        public static String DOWNLOAD_TMPL = "contest_download_tmpl";
        public static String PROJECT_AD_CLOSE = "contest_project_ad_close";
        public static String SETTINGS_SHOP_CLICK = "settings_shop_click";
    }

    public static String BACKGROUND_EDIT_OPEN = "background_edit_open";
    public static String PROJECT_SETTINGS_OPEN = "project_settings_open";
    public static String MOVIE_EXPORT_OPEN = "movie_export_open";

    /**
     * FROM is followed by STUDIO, PROJECTS, MOVIES and VIEW_PLAYER, and EXPORT and VIA by YOUTUBE,
     * FACEBOOK and ANDROID. The layout places each leading name just before the values listed
     * after it.
     */
    public static String FROM = "from";
    public static String STUDIO = "studio";
    public static String PROJECTS = "projects";
    public static String MOVIES = "movies";
    public static String VIEW_PLAYER = "view_player";

    public static String EXPORT = "export";
    public static String VIA = "via";
    public static String YOUTUBE = "youtube";
    public static String FACEBOOK = "facebook";
    public static String ANDROID = "android";

    public static String ACTION = "action";
    public static String FRAME_COUNT = "frame_count";

    /**
     * Values in this group name project, movie, sharing, import and frame-viewer operations, and
     * each is unique within the class.
     */
    public static String PROJECT_NEW = "project_new";
    public static String PROJECT_OPEN = "project_open";
    public static String PROJECT_CLONE = "project_clone";
    public static String PROJECT_DELETE = "project_delete";
    public static String MOVIE_PLAY = "movie_play";
    public static String MOVIE_DELETE = "movie_delete";
    public static String SHARE_PROJECT = "share_project";
    public static String IMPORT_PROJECT = "import_project";
    public static String FRAMES_VIEWER_COPY = "frames_viewer_copy";
    public static String FRAMES_VIEWER_PASTE = "frames_viewer_paste";
    public static String FRAMES_VIEWER_DELETE = "frames_viewer_delete";
    public static String FRAMES_VIEWER_NEW_FRAME = "frames_viewer_new_frame";
    public static String FRAMES_VIEWER_MOVE_FRAMES = "frames_viewer_move_frames";
    public static String FRAMES_VIEWER_SHARE_FRAME = "frames_viewer_share_frame";
}
