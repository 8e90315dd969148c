package com.brisatro.muzonsouth.chatbox;

/**
 * Compile-time switches read when the WebView is configured. CHATBOX_URL is the only page loaded
 * directly, once per onCreate.
 */
public class Config {

    /** Address of the admin chatbox page loaded in the WebView. */
    public static final String CHATBOX_URL = "https://chatbox.example/admin/chatbox.php";

    // ── Optional Features ────────────────────────────────

    /** Show progress bar while page loads */
    public static final boolean SHOW_PROGRESS_BAR = true;

    /** Enable JavaScript */
    public static final boolean ENABLE_JAVASCRIPT = true;

    /** Enable DOM storage / localStorage */
    public static final boolean ENABLE_DOM_STORAGE = true;

    /** Placeholder text for resident search input. */
    public static final String SEARCH_PLACEHOLDER = "Search residents...";

    /** Highlight color when search input is focused (hex with #). */
    public static final String SEARCH_FOCUS_COLOR = "#1a56db";
}
