/*
 * Shows one scheduled day of a seven-step devotional reading and can play narrated audio for it.
 * onCreate parses the DISPLAY_DAY extra, loads that day's schedule entry, content, scripture HTML
 * and saved notes, builds the WebViews and click listeners, and then starts Firebase sign-in.
 * ContentUpdateHandler runs the audio chain from there: sign-in, then the optional intro playlist,
 * then the main playlist, then in audio mode the per-file downloads, and finally the ExoPlayer
 * queue. The currentStep field decides which layouts updateContent and updateButtonView show, and
 * the drawer, the previous button and onClick change it. onPause writes notes, bookmarks and
 * meditation answers back to the user database and asks for a sync.
 */
package com.dalletra.dailybread.daily;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaItem.ClippingConfiguration;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.DailyBreadPreferences;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.database.DailyBreadApplicationDatabase;
import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.item.BookmarkItem;
import com.dalletra.dailybread.item.MedNoteItem;
import com.dalletra.dailybread.item.NoteItem;
import com.dalletra.dailybread.tabs.BookSuppActivity;
import com.dalletra.dailybread.util.DailySevenStepsParser;
import com.dalletra.dailybread.util.FileUtils;
import com.dalletra.dailybread.util.M3uParser;
import com.dalletra.dailybread.util.MD5Utils;
import com.dalletra.dailybread.util.MusicEntry;
import com.dalletra.dailybread.util.ResourceFileParser;
import com.dalletra.dailybread.util.TranslationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The activity is also the click listener for the next or complete button (buttonLayout), so the
 * onClick method further down handles moving forward through the steps and finishing the day.
 */
public class DailyActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = "DailyActivity";
    private static final String ANA = "Google Analytics";
    /**
     * Log tag shared by all playback, playlist and download messages, so the whole audio chain can
     * be followed by filtering on one tag.
     */
    public static final String AUD = "media3";

    /**
     * Asset path prefixes for the two scripture versions. onCreate builds a full path from a
     * prefix, the converted verse reference and ".html", then passes it to
     * ResourceFileParser.parseScriptureFile.
     */
    private static final String PREFIX_CUNP = "scripture/CUNP/";
    private static final String PREFIX_RCUV = "scripture/RCUV/";
    /**
     * Preference key holding the selected font-size index, not a size. The index selects an entry
     * from R.array.FontSize, and the dialog falls back to 1 when nothing is stored.
     */
    private static final String FONT_SIZE = "FONT";

    private static final String H2_END = "</h2>";
    private static final String H2_H3_START = "</h2><h3 class=\"s\">";
    private static final String H3_START = "<h3 class=\"s\">";
    private static final String H3_END = "</h3>";
    private static final String H3_H2_START = "</h3><h2 class=\"d\">";
    private static final String H4_START = "<h4>";
    private static final String H4_END = "</h4>";
    private static final String NOTE_START = "<note>";
    private static final String INSERT_START = "<insert>";
    private static final String INSERT_END = "</insert>";
    /**
     * First part of the page header. It loads jQuery and Bootstrap scripts from remote hosts and,
     * when the document is ready, turns every element marked data-toggle popover into a popover.
     * editHintPopOver marks footnote links this way, so the popovers only work when the WebView
     * has JavaScript enabled and the scripts can be fetched.
     */
    private static final String HTML_START1= "<html><body><head><script src=\"https://ajax.googleapis.com/ajax/libs/jquery/3.5.1/jquery.min.js\"></script><script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.4.1/js/bootstrap.min.js\"></script><script> $(document).ready(function(){ $('[data-toggle=\"popover\"]').popover();$('.popover-dismiss').popover({ trigger: 'focus' }) }); </script><style>";
    /**
     * Style rules for the scripture and content pages: colors for verse numbers and insertions,
     * indentation classes q1 to q6, lists whose items carry letter or primed-letter labels, the
     * popover look, and rules that hide aside elements and the chapter navigation footer. Because
     * asides are hidden, footnote text reaches the reader only through the popovers built by
     * editHintPopOver.
     */
    private static final String HTML_START2= "insert { color: black; }sup { vertical-align: super; font-size: smaller; color: red; }note { margin-left: 2em; color: black; }h2 { display: block; font-size: 95%; margin-top: 1em;margin-bottom: 1em; color: grey }h3 { display: block; font-size: 120%; margin-top: 1em;margin-bottom: 1em; margin-left: 0; margin-right: 0;font-weight: bold; color: brown }sub { display: block; margin-left: 0.5em; color: brown }h4 { display: block; margin-top: 1.33em; margin-bottom: 1.33em; margin-left: 0; margin-right: 0; font-weight: bold }chapter { font-size: 120%; font-weight: bold; color: brown }div.q1 { text-indent: 1.5em; }div.q2 { text-indent: 3em; }div.q3 { text-indent: 4.5em; }div.q4 { text-indent: 6em; }div.q5 { text-indent: 7.5em; }div.q6 { text-indent: 9em; }ul.a { list-style-type: none; margin-left: 0; padding-left: 2em; text-indent: -2em; }ul.a li.a1:before { content: \"A\"; display: inline-block; width: 2em; text-indent: 0; text-align: center; }ul.a li.a2:before { content: \"A'\"; display: inline-block; width: 2em; text-indent: 0; text-align: center; }ul.b { list-style-type: none; padding-left: 1.4em; text-indent: -2em; }ul.b li.b1:before { content: \"B\"; display: inline-block; width: 2em; text-indent: 0; text-align: center; }ul.b li.b2:before { content: \"B'\"; display: inline-block; width: 2em; text-indent: 0; text-align: center; }ul.c { list-style-type: none; padding-left: 1.4em; text-indent: -2em; }ul.c li.c1:before { content: \"C\"; display: inline-block; width: 2em; text-indent: 0; text-align: center; }ul.c li.c2:before { content: \"C'\"; display: inline-block; width: 2em; text-indent: 0; text-align: center; }ul.d { list-style-type: none; padding-left: 1.4em; text-indent: -2em; }ul.d li.d1:before { content: \"D\"; display: inline-block; width: 2em; text-indent: 0; text-align: center; }ul.d li.d2:before { content: \"D'\"; display: inline-block; width: 2em; text-indent: 0; text-align: center; }ul.e { list-style-type: none; padding-left: 1.4em; text-indent: -2em; }ul.e li.e1:before { content: \"E\"; display: inline-block; width: 2em; text-indent: 0; text-align: center; }ul.e li.e2:before { content: \"E'\"; display: inline-block; width: 2em; text-indent: 0; text-align: center; }ul.f { list-style-type: none; padding-left: 1.4em; text-indent: -2em; }ul.f li.f1:before { content: \"F\"; display: inline-block; width: 2em; text-indent: 0; text-align: center; }ul.f li.f2:before { content: \"F'\"; display: inline-block; width: 2em; text-indent: 0; text-align: center; }ul.q1 { list-style-type: trad-chinese-informal; margin-left: 1em; margin-top: 0; margin-bottom: 0; }ul.q1 li { margin: 0; padding: 0; }ul.q2 { list-style-type: decimal; margin-left: 1em; margin-top: 0; margin-bottom: 0; }ul.q2 li { margin: 0; padding: 0; }ul.q0 { list-style-type: none; margin-left: 0; margin-top: 0; margin-bottom: 0; }ul.q0 li { margin: 0; padding: 0; }.popover{position:absolute;top:0;left:0;z-index:1060;display:none;max-width:276px;padding:1px;font-family:\"Helvetica Neue\",Helvetica,Arial,sans-serif;font-style:normal;font-weight:400;line-height:1.42857143;line-break:auto;text-align:left;text-align:start;text-decoration:none;text-shadow:none;text-transform:none;letter-spacing:normal;word-break:normal;word-spacing:normal;word-wrap:normal;white-space:normal;font-size:14px;background-color:#fff;background-clip:padding-box;border:1px solid #ccc;border:1px solid rgba(0,0,0,.2);border-radius:6px;-webkit-box-shadow:0 5px 10px rgba(0,0,0,.2);box-shadow:0 5px 10px rgba(0,0,0,.2)}.popover.top{margin-top:-10px}.popover.right{margin-left:10px}.popover.bottom{margin-top:10px}.popover.left{margin-left:-10px}.popover>.arrow{border-width:11px}.popover>.arrow,.popover>.arrow:after{position:absolute;display:block;width:0;height:0;border-color:transparent;border-style:solid}.popover>.arrow:after{content:\"\";border-width:10px}.popover.top>.arrow{bottom:-11px;left:50%;margin-left:-11px;border-top-color:#999;border-top-color:rgba(0,0,0,.25);border-bottom-width:0}.popover.top>.arrow:after{bottom:1px;margin-left:-10px;content:\" \";border-top-color:#fff;border-bottom-width:0}.popover.right>.arrow{top:50%;left:-11px;margin-top:-11px;border-right-color:#999;border-right-color:rgba(0,0,0,.25);border-left-width:0}.popover.right>.arrow:after{bottom:-10px;left:1px;content:\" \";border-right-color:#fff;border-left-width:0}.popover.bottom>.arrow{top:-11px;left:50%;margin-left:-11px;border-top-width:0;border-bottom-color:#999;border-bottom-color:rgba(0,0,0,.25)}.popover.bottom>.arrow:after{top:1px;margin-left:-10px;content:\" \";border-top-width:0;border-bottom-color:#fff}.popover.left>.arrow{top:50%;right:-11px;margin-top:-11px;border-right-width:0;border-left-color:#999;border-left-color:rgba(0,0,0,.25)}.popover.left>.arrow:after{right:1px;bottom:-10px;content:\" \";border-right-width:0;border-left-color:#fff}.popover-title{padding:8px 14px;margin:0;font-size:14px;background-color:#f7f7f7;border-bottom:1px solid #ebebeb;border-radius:5px 5px 0 0}.popover-content{padding:9px 14px}div.chap-nav.foot-chap-nav { display: none; } aside { display: none; }";
    /**
     * Full header used for the verse WebView, the step 4 content and the introduction. It closes
     * the style and head tags, so the caller appends body content and then HTML_END.
     */
    private static final String HTML_START = HTML_START1 + HTML_START2 + " </style></head>";
    private static final String HTML_END = "</body></html>";
    /**
     * Separate header for the step 4 reflection WebView. It has no scripts or popover rules and
     * sets a grey page background, which visually sets the reflection text apart from the main
     * content.
     */
    private static final String REFLECT_START= "<html><body><head><style>insert { color: black; }sup { vertical-align: super; font-size: smaller; color: red; }h2 { display: block; font-size: 95%; margin-top: 1em;margin-bottom: 1em; color: grey }h3 { display: block; font-size: 120%; margin-top: 1em;margin-bottom: 1em; margin-left: 0; margin-right: 0;font-weight: bold; color: brown }sub { display: block; margin-left: 0.5em; color: brown }h4 { display: block; margin-top: 1.33em; margin-bottom: 1.33em; margin-left: 0; margin-right: 0; font-weight: bold }body { background-color: #D3D3D3; }chapter { font-size: 120%; font-weight: bold; color: brown }ul.q1 { list-style-type: trad-chinese-informal; margin-left: 1em; margin-top: 0; margin-bottom: 0; }ul.q1 li { margin: 0; padding: 0; }ul.q2 { list-style-type: decimal; margin-left: 1em; margin-top: 0; margin-bottom: 0; }ul.q2 li { margin: 0; padding: 0; }ul.q0 { list-style-type: none; margin-left: 0; margin-top: 0; margin-bottom: 0; }ul.q0 li { margin: 0; padding: 0; }</style></head>";
    /**
     * Request code for the FBShareActivity launch. onActivityResult checks it before reading the
     * edited notes that come back.
     */
    public static final int INTENT_FB_SHARE = 10001;
    /**
     * Extra key under which the share screen returns the user's notes; onActivityResult reads it
     * from the result intent.
     */
    public static final String INTENT_RESULT_USER_NOTES = "INTENT_RESULT_USER_NOTES";

    private static final String SKIP_BIBLE_VERSE="見上節。";

    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    private static final List<String> PERMISSIONS = Arrays.asList(new String[]{"publish_actions"});
    private boolean pendingPublishReauthorization = false;

    /**
     * Parses the DISPLAY_DAY extra, which must follow the day-month-year pattern with dashes, for
     * example dd-MM-yyyy with numeric fields.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Intent extra holding the day to show, as a string in the dd-MM-yyyy pattern. Without it
     * onCreate finishes the activity at once.
     */
    public static final String DISPLAY_DAY = "DISPLAY_DAY";
    /**
     * Intent extra flag. When it is true and no saved state exists, the activity opens directly at
     * STEP_6, the notes step.
     */
    public static final String RESUME_TO_NOTE = "RESUME_TO_NOTE";

    private DailyBreadApplication application;
    /**
     * Schedule entry for the displayed day. It supplies the content filename, meditationFile,
     * outlineFile, referenceFile, color and startDate used throughout the activity.
     */
    private DailyBreadApplicationDatabase.ReadingSchedule todayReadingSchedule;
    /**
     * Parsed content of the day: title, date info, prayer, verse reference, the step 4 content
     * list and the supplementary reflection list.
     */
    private DailySevenStepsParser.DailySevenStepsContent dailyContent;
    private DailyBreadUserDatabase userData;
    /**
     * Mirrors whether the user database holds a bookmark for parsedDate. The bookmark menu action
     * toggles it and onPrepareOptionsMenu picks the on or off icon from it.
     */
    private boolean bookMarked;
    /**
     * Read once in onCreate. It selects the checked final-step icon, and onClick skips saving and
     * syncing completion again when it is already true.
     */
    private boolean markCompleted;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private LinearLayout sevenStepsLayout;
    private LinearLayout introductionLayout;
    private LinearLayout meditationLayout;
    private LinearLayout step1Layout;
    private LinearLayout step2Layout;
    private LinearLayout step3Layout;
    private LinearLayout step4Layout;
    private LinearLayout step5Layout;
    private LinearLayout step6Layout;
    private LinearLayout step7Layout;
    private LinearLayout step4ReflectionLayout;
    private LinearLayout prevBtnLayout;
    private LinearLayout facebookButtonLayout;
    /**
     * Background color of these indicators marks the shown scripture version: printBible paints
     * the selected one black and the other white.
     */
    private TextView verNstnUVIndicator;
    private TextView verRCUVIndicator;
    private EditText noteEditText;
    private WebView bibleWebView;
    /**
     * Key for every per-day user record in this activity: bookmark, note, and the completion saved
     * in onClick.
     */
    private Date parsedDate;
    /**
     * Narration player holding the queue built by ContentUpdateHandler. Its listener drives the
     * background music player and scrolls the page to each track's section.
     */
    private ExoPlayer player;
    /**
     * Background music player. It is never given a queue; it gets one file at a time when the
     * narration moves to an item that names background music, and it copies the narration's play
     * and pause state.
     */
    private ExoPlayer bgmPlayer;
    private FirebaseStorage storage;
    /**
     * True when the displayed day equals the schedule's startDate. Entering audio mode then also
     * shows the introduction, and leaving audio mode hides it again.
     */
    private boolean isStartOfBook;
    /**
     * Plain text of the RCUV passage, captured by editHintPopOver and sent as a share extra.
     */
    String clipboardBibleVerse;
    /**
     * Popover-ready HTML of each version, built once in onCreate and reprinted by printBible
     * whenever the version changes.
     */
    String verRCUV;
    String verNstnUV;
    /**
     * Toggled by the audio menu item. It switches onPrepareOptionsMenu between the reading layout
     * and the audio layout of the menu.
     */
    private boolean isAudioModeON = false;
    /**
     * Guards creation of the intro WebView, so showIntroductionContext and
     * showIntroductionInAudioMode together add it to introductionLayout at most once.
     */
    private boolean displayedIntro;
    /**
     * Set only around the notes sync call in onPause and passed into syncNotesData.
     */
    private boolean isNotesChanged = false;

    private PlayerView playerControlView;

    // Firebase related
    private FirebaseAuth mFirebaseAuth;
    /**
     * Static, so it is shared by every instance of this activity and can be set from other classes
     * through setBookmarkChange. onPause passes it to syncBookmarkData.
     */
    private static boolean isBookmarkChanged = false;
    /**
     * Storage URL prefix. Playlist paths and audio file paths are appended to it before being
     * turned into StorageReference objects.
     */
    private final String firebaseBaseURL = "gs://audio-storage.example/Audio/";
    /**
     * Becomes true only once the main playlist file has downloaded, and is cleared again when
     * parsing fails. It decides whether the audio menu item is shown and whether
     * downloadAllAudioFiles does anything.
     */
    private boolean isDownloadPlaylistOK;
    /**
     * Entries parsed from the main playlist, with intro entries placed in front.
     * downloadAllAudioFiles and the player queue builder both walk it in this order.
     */
    private List<MusicEntry> audioPlaylist;
    private List<MusicEntry> introPlaylist;
    /**
     * In-memory copy of the meditation answers for this day's meditation file. It is loaded in
     * onCreate, edited through setMedNoteCache while the user types, and written back item by item
     * in onPause.
     */
    private List<MedNoteItem> medNoteItemList;
    private String referenceFile;

    // date parts used for the Firebase file names
    private String theyear, themonth, theday;


    /**
     * Marks bookmark data as changed, so the next onPause passes true to syncBookmarkData.
     */
    public static void setBookmarkChange() {
        isBookmarkChanged = true;
    }

    @Override
    protected void onDestroy() {
        // Both players are checked for null because onCreate can call finish and return before it
        // creates them. Each one is stopped before it is released.
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (player != null) {
            Log.d(AUD, "player release");
            player.stop();
            player.release();
        }
        if (bgmPlayer != null) {
            Log.d(AUD, "bmgplayer release");
            bgmPlayer.stop();
            bgmPlayer.release();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ensure the database is initialized before use
        if (DailyBreadApplication.getInstance().getDatabase() == null) {
            Log.d("Trace", "baseActivity onCreate initialize");
            DailyBreadApplication.getInstance().initialize();
        }

        // The step is restored from its saved ordinal, so the order of the READING constants must
        // stay stable; reordering them would restore the wrong step after a configuration change.
        if (savedInstanceState != null) {
            int ordinal = savedInstanceState.getInt("currentStep");
            currentStep = READING.values()[ordinal];
        } else if (getIntent().getBooleanExtra(RESUME_TO_NOTE, false)) {
            currentStep = READING.STEP_6;
        } else {
            currentStep = READING.STEP_1;
        }
        // The day string is required. Without it the activity closes before any layout is set.
        String displayDay = getIntent().getExtras().getString(DISPLAY_DAY);
        if (displayDay == null) {
            Log.d(TAG, "Failed to get display day!");
            finish();
            return;
        }
        Log.d(TAG, "Parsed Date: " + displayDay);
        application = DailyBreadApplication.getInstance();
        // Splits the dd-MM-yyyy string on dashes. Integer.parseInt drops leading zeros, so a day
        // token "07" becomes "7" and a month token "03" becomes "3". A non-numeric token throws
        // NumberFormatException.
        String[] dateTokens = displayDay.split("-");
        theday = String.valueOf(Integer.parseInt(dateTokens[0]));
        themonth = String.valueOf(Integer.parseInt(dateTokens[1]));
        theyear = String.valueOf(Integer.parseInt(dateTokens[2]));

        try {
            // parsedDate comes from the same string as the three parts, so the Firebase file names
            // and the database keys refer to the same day.
            parsedDate = dateFormatter.parse(displayDay);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        // Date.equals compares exact millisecond values, so isStartOfBook is set only when the
        // schedule's startDate is the same instant as the midnight date parsed here.
        todayReadingSchedule = application.getDailyReadingSchedule(parsedDate);
        if (todayReadingSchedule != null && todayReadingSchedule.startDate.equals(parsedDate)) {
            isStartOfBook = true;
        }

        // The completion key is built from the unpadded parts, giving the shape day-month-year
        // with no leading zeros, such as "7-3-" followed by the year.
        markCompleted = application.getDailyComplete(theday + "-" + themonth + "-" + theyear);
        userData = DailyBreadApplication.getUserData();

        // Without user data or a schedule entry the activity cannot show the day, so it finishes.
        // onDestroy copes with the players not existing yet.
        if (userData == null) {
            Log.d(TAG," userData is null");
            finish();
            return;
        }

        if (todayReadingSchedule == null) {
            Log.d(TAG,"todayReadingSchedule is null");
            finish();
            return;
        }

        if (userData.isBookmark(parsedDate)) {
            bookMarked = true;
        } else {
            bookMarked = false;
        }

        final String filename = todayReadingSchedule.filename;
        // The content filename comes from the schedule, and month and day are passed so the parser
        // can pick out this day's section.
        dailyContent = DailySevenStepsParser.parseContentFile(this, filename, themonth, theday);
        setContentView(R.layout.activity_daily);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The home-as-up slot shows a menu icon; pressing it reaches onOptionsItemSelected as
        // android.R.id.home, which opens the drawer.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        Resources res = getResources();
        // The action bar title interleaves the date parts with localized year, month and day
        // suffixes from resources.
        actionBar.setTitle(theyear + res.getString(R.string.year) + themonth + res.getString(R.string.month)  + theday + res.getString(R.string.day));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // When the drawer opens, its checked item is synced with currentStep, since the previous
        // and next buttons can change the step while the drawer is closed. INTRO and MEDIT have no
        // case here, so the earlier checked item stays.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                switch (currentStep) {
                    case STEP_1:
                        navigationView.setCheckedItem(R.id.nav_step1);
                        break;
                    case STEP_2:
                        navigationView.setCheckedItem(R.id.nav_step2);
                        break;
                    case STEP_3:
                        navigationView.setCheckedItem(R.id.nav_step3);
                        break;
                    case STEP_4:
                        navigationView.setCheckedItem(R.id.nav_step4);
                        break;
                    case STEP_5:
                        navigationView.setCheckedItem(R.id.nav_step5);
                        break;
                    case STEP_6:
                        navigationView.setCheckedItem(R.id.nav_step6);
                        break;
                    case STEP_7:
                        navigationView.setCheckedItem(R.id.nav_step7);
                        break;
                    case STEP_ALL:
                        navigationView.setCheckedItem(R.id.nav_all);
                        break;
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        navigationView = (NavigationView) findViewById(R.id.nvView);
        // update menu items for Simplified Chinese
        if (TranslationManager.isSimplifiedChinese()) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.drawer_daily_sc);
        }

        // Each selection sets currentStep before refreshing. Intro and meditation use their own
        // show methods, which hide the seven-step layout instead of calling updateContent.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                menuItem.setChecked(true);
                drawerLayout.closeDrawers();
                switch(menuItem.getItemId()) {
                    case R.id.nav_intro:
                        currentStep = READING.INTRO;
                        showIntroductionContext();
                        break;
                    case R.id.nav_supp:
                        currentStep = READING.MEDIT;
                        showMeditationContext();
                        break;
                    case R.id.nav_all:
                        currentStep = READING.STEP_ALL;
                        updateButtonView();
                        updateContent();
                        break;
                    // The seven-step entry and the step 1 entry share one branch, so both open the
                    // first step.
                    case R.id.nav_seven_step:
                    case R.id.nav_step1:
                        currentStep = READING.STEP_1;
                        updateButtonView();
                        updateContent();
                        break;
                    case R.id.nav_step2:
                        currentStep = READING.STEP_2;
                        updateButtonView();
                        updateContent();
                        break;
                    case R.id.nav_step3:
                        currentStep = READING.STEP_3;
                        updateButtonView();
                        updateContent();
                        break;
                    case R.id.nav_step4:
                        currentStep = READING.STEP_4;
                        updateButtonView();
                        updateContent();
                        break;
                    case R.id.nav_step5:
                        currentStep = READING.STEP_5;
                        updateButtonView();
                        updateContent();
                        break;
                    case R.id.nav_step6:
                        currentStep = READING.STEP_6;
                        updateButtonView();
                        updateContent();
                        break;
                    case R.id.nav_step7:
                        currentStep = READING.STEP_7;
                        updateButtonView();
                        updateContent();
                        break;
                }
                return true;
            }
        });

        // Turns the verse reference into an asset file name by replacing the full-width colon with
        // an underscore, the full-width tilde with "~" and the full-width comma with an
        // ideographic comma. For example, a reference ending in 3：1～5 becomes a name ending in
        // 3_1~5.
        final String verseFile = dailyContent.getTodayBibleVerse().replace("：", "_").replace("～","~").replace("，","、");
        String verRCUV_temp = ResourceFileParser.parseScriptureFile(this, PREFIX_RCUV + verseFile + ".html");
        // Only the RCUV call passes true, so clipboardBibleVerse always holds RCUV text, whichever
        // version is on screen.
        verRCUV = editHintPopOver(verRCUV_temp,true);
        String verNstnUV_temp = ResourceFileParser.parseScriptureFile(this, PREFIX_CUNP + verseFile + ".html");
        verNstnUV = editHintPopOver(verNstnUV_temp,false);


        TextView titleText = findViewById(R.id.title);
        String title_conv = TranslationManager.translate(dailyContent.getTitle());
        titleText.setText(title_conv);
        TextView dateText = findViewById(R.id.date);
        String date_conv = TranslationManager.translate(dailyContent.getDateInfo());
        dateText.setText(date_conv);

        // Reset here so the first visit to the introduction, from the drawer or from audio mode,
        // builds the intro WebView.
        displayedIntro = false;
        sevenStepsLayout = (LinearLayout) findViewById(R.id.seven_steps_layout);
        introductionLayout = (LinearLayout) findViewById(R.id.introduction_layout);
        meditationLayout = (LinearLayout) findViewById(R.id.meditation_layout);
        step1Layout = (LinearLayout) findViewById(R.id.step1Layout);
        step2Layout = (LinearLayout) findViewById(R.id.step2Layout);
        step3Layout = (LinearLayout) findViewById(R.id.step3Layout);
        step4Layout = (LinearLayout) findViewById(R.id.step4Layout);
        step5Layout = (LinearLayout) findViewById(R.id.step5Layout);
        step6Layout = (LinearLayout) findViewById(R.id.step6Layout);
        step7Layout = (LinearLayout) findViewById(R.id.step7Layout);
        step4ReflectionLayout=(LinearLayout)findViewById(R.id.step4ReflectionLayout);

        prevBtnLayout = (LinearLayout) findViewById(R.id.prevButtonLayout);
        // Moves back one step and redraws. updateContent hides this button at STEP_1. In STEP_ALL
        // or any other step it only redraws, without changing the step.
        prevBtnLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (currentStep) {
                    case STEP_2:
                        currentStep = READING.STEP_1;
                        updateContent();
                        updateButtonView();
                        break;
                    case STEP_3:
                        currentStep = READING.STEP_2;
                        updateContent();
                        updateButtonView();
                        break;
                    case STEP_4:
                        currentStep = READING.STEP_3;
                        updateContent();
                        updateButtonView();
                        break;
                    case STEP_5:
                        currentStep = READING.STEP_4;
                        updateContent();
                        updateButtonView();
                        break;
                    case STEP_6:
                        currentStep = READING.STEP_5;
                        updateContent();
                        updateButtonView();
                        break;
                    case STEP_7:
                        currentStep = READING.STEP_6;
                        updateContent();
                        updateButtonView();
                        break;
                    case STEP_ALL:
                    default:
                        updateContent();
                        updateButtonView();
                }
            }
        });

        LinearLayout buttonView = (LinearLayout) findViewById(R.id.buttonLayout);
        // The next or complete button is handled by the activity's own onClick, which advances the
        // step or finishes the day.
        buttonView.setOnClickListener(this);

        TextView step1Text = (TextView) findViewById(R.id.step1Text);
        step1Text.setText(TranslationManager.translate(dailyContent.getPray()));
        TextView step2Verse = (TextView) findViewById(R.id.step2Verse);
        step2Verse.setText(TranslationManager.translate(dailyContent.getTodayBibleVerse()));
        noteEditText = (EditText) findViewById(R.id.step6EditText);

        verNstnUVIndicator = (TextView)findViewById(R.id.bible_nstrnuv_indicator);
        verRCUVIndicator = (TextView)findViewById(R.id.bible_rcuv_indicator);
        bibleWebView = (WebView) findViewById(R.id.step2Text);
        bibleWebView.setLongClickable(false);
        // Long presses are consumed so the verse WebView offers no text selection or context menu.
        bibleWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // JavaScript is needed for the jQuery and Bootstrap code in HTML_START that activates the
        // footnote popovers.
        bibleWebView.getSettings().setJavaScriptEnabled(true);

        DailyBreadPreferences pref = DailyBreadApplication.getInstance().getPreferences();

        // The preference stores the enum name. Any value other than RCUV, including a missing one,
        // shows NSTRNUV.
        String verName = pref.getString("com.dalletra.dailybread.display_bible_version", BIBLE_VERSION.NSTRNUV.name());
        if (verName.equals(BIBLE_VERSION.RCUV.name())) {
            printBible(BIBLE_VERSION.RCUV);
        } else {
            printBible(BIBLE_VERSION.NSTRNUV);
        }

        // Each tap reprints the passage and stores the choice, which is used again on the next
        // launch and when audio mode ends.
        LinearLayout bibleSelectionView1 = findViewById(R.id.bible_nstrnuv_selection);
        bibleSelectionView1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                printBible(BIBLE_VERSION.NSTRNUV);
                pref.setString("com.dalletra.dailybread.display_bible_version", BIBLE_VERSION.NSTRNUV.name());
            }
        });
        LinearLayout bibleSelectionView2 = findViewById(R.id.bible_rcuv_selection);
        bibleSelectionView2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                printBible(BIBLE_VERSION.RCUV);
                pref.setString("com.dalletra.dailybread.display_bible_version", BIBLE_VERSION.RCUV.name());
            }
        });

        /*
         *load reflection part
         */
        WebView step4Text = (WebView) findViewById(R.id.step4Text);
        // Joins the content paragraphs with two <br> tags and no separator before the first. For
        // example, ["A", "B"] becomes "A<br><br>B".
        String allsrcstep4Content = "";
        for (String srcstep4Content : dailyContent.getContentList()) {
            if (!allsrcstep4Content.equals("")) {
                allsrcstep4Content += "<br><br>";
            }
            allsrcstep4Content += srcstep4Content;
        }
        // Converts inline markers: a "\bd " and "\bd*" pair becomes <b> and </b>, and a "\it " and
        // "\it*" pair becomes <i> and </i>. The opening forms end in a space and the closing forms
        // in "*", so replacement order does not matter.
        allsrcstep4Content=allsrcstep4Content.replace("\\bd ","<b>");
        allsrcstep4Content=allsrcstep4Content.replace("\\bd*","</b>");
        allsrcstep4Content=allsrcstep4Content.replace("\\it ","<i>");
        allsrcstep4Content=allsrcstep4Content.replace("\\it*","</i>");
        // Translation is applied only to the displayed copy; dailyContentText keeps the source
        // text for the share button.
        String allStep4Content=HTML_START+TranslationManager.translate(allsrcstep4Content)+HTML_END;
        final String dailyContentText = allsrcstep4Content;
        // Use encoding UTF-8 to prevent Chinese characters from garbled
        step4Text.loadDataWithBaseURL("file:///android_asset/", allStep4Content, "text/html", "utf-8", null);

        /*
         *load contemplation part
         */
        WebView reflectionText = (WebView) findViewById(R.id.step4ReflectionText);
        String allReflectionText = "";
        for (String Content : dailyContent.getContentSupp()) {
            if (!allReflectionText.equals("")) {
                allReflectionText += "<br><br>";
            }
            allReflectionText += Content;
        }
        allReflectionText=allReflectionText.replace("\\bd ","<b>");
        allReflectionText=allReflectionText.replace("\\bd*","</b>");
        allReflectionText=allReflectionText.replace("\\it ","<i>");
        allReflectionText=allReflectionText.replace("\\it*","</i>");
        // The reflection uses REFLECT_START, so its page has the grey background and no popover
        // scripts.
        String allReflectionContent = REFLECT_START + TranslationManager.translate(allReflectionText) + HTML_END;
        final String reflectionTextText = allReflectionText;
        // Use encoding UTF-8 to prevent Chinese characters from garbled
        reflectionText.loadDataWithBaseURL("file:///android_asset/", allReflectionContent, "text/html", "utf-8", null);


        // Applies the stored size to the seven-step and introduction layouts, including WebViews
        // nested in them.
        changeFontSize(application.getDailyContextFontSize());

        facebookButtonLayout = findViewById(R.id.facebookButtonLayout);
        facebookButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String footerCopyright = getString(R.string.footer_copyright);
                // <br> tags become newlines before formatContentforTextView strips the remaining
                // tags, so paragraph breaks survive in the shared text.
                String content = formatContentforTextView(dailyContentText.replace("<br>", "\n"));
                String dailyText = content + "\n\n\n" + reflectionTextText;
                String clipboardText = dailyText + "\n\n\n\n" +footerCopyright;

                Spannable spannable = new SpannableString(clipboardText);
                // The alignment span covers exactly the footer. dailyText is followed by four
                // newlines, so the footer starts at dailyText.length() + 4. With a dailyText of
                // 100 characters and a footer of 20, the span covers characters 104 to 124.
                spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                        dailyText.length() + 2 + 2,
                        dailyText.length() + 2 + 2 + footerCopyright.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                Intent facebookIntent = new Intent(DailyActivity.this, FBShareActivity.class);
                // Passes the current note, the plain RCUV passage, the combined text, and the
                // verse reference and date info as tags. The edited note comes back through
                // onActivityResult under INTENT_FB_SHARE.
                facebookIntent.putExtra("INTENT_DATA_USER_NOTES", noteEditText.getText().toString());
                facebookIntent.putExtra("INTENT_DATA_BIBLE_VERSE", clipboardBibleVerse);
                facebookIntent.putExtra("INTENT_DATA_DAILY_TEXT", clipboardText);
                facebookIntent.putExtra("INTENT_DATA_BIBLE_VERSE_TAG", dailyContent.getTodayBibleVerse());
                facebookIntent.putExtra("INTENT_DATA_DAILY_TEXT_TAG", dailyContent.getDateInfo());
                startActivityForResult(facebookIntent, INTENT_FB_SHARE);
                return;
            }
        });
        // get meditation file name from reading schedule
        final String meditationFilename = todayReadingSchedule.meditationFile;
        // The meditation answers are loaded before any view is shown, because
        // showMeditationContext reads this cache when it builds its note fields.
        medNoteItemList = userData.getCurrentMedNoteItems(meditationFilename);

        // A restored INTRO or MEDIT step needs its own view; every other step goes through the
        // normal step views.
        if (currentStep == READING.INTRO) {
            showIntroductionContext();
        } else if (currentStep == READING.MEDIT) {
            showMeditationContext();
        } else {
            updateButtonView();
            updateContent();
        }
        // audio players: narration and background music
        player = new ExoPlayer.Builder(this).build();
        bgmPlayer = new ExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
                Log.d(AUD,"onMediaItemTransition");

                if (mediaItem == null) {
                    return;
                }
                TextView trackTitle = findViewById(R.id.trackTitle);
                trackTitle.setText(mediaItem.mediaMetadata.displayTitle);

                // scroll to the section of the current track, after the title is updated
                new Handler().post(new Runnable() {
                    public void run() {
                        ScrollView mainContentScroll = findViewById(R.id.daily_scroll_view);
                        if (mediaItem.mediaMetadata.discNumber != null ) {
                            // discNumber is set from the chapter label in ContentUpdateHandler.
                            // Each step target adds introductionLayout's bottom to the step's top,
                            // treating step tops as measured from just below the introduction.
                            switch (mediaItem.mediaMetadata.discNumber) {
                                case 1:
                                    mainContentScroll.smoothScrollTo(0, introductionLayout.getBottom() + step1Layout.getTop());
                                    break;
                                case 2:
                                    mainContentScroll.smoothScrollTo(0, introductionLayout.getBottom() + step2Layout.getTop());
                                    break;
                                case 3:
                                    mainContentScroll.smoothScrollTo(0, introductionLayout.getBottom() + step3Layout.getTop());
                                    break;
                                case 4:
                                    mainContentScroll.smoothScrollTo(0, introductionLayout.getBottom() + step4Layout.getTop());
                                    break;
                                case 5:
                                    // The reflection part sits inside step 4, so its own top is
                                    // added to step 4's top to reach it.
                                    mainContentScroll.smoothScrollTo(0, introductionLayout.getBottom() + step4Layout.getTop()+ step4ReflectionLayout.getTop());
                                    break;
                                case 6:
                                    mainContentScroll.smoothScrollTo(0, introductionLayout.getBottom() + step5Layout.getTop());
                                    break;
                                case 7:
                                    mainContentScroll.smoothScrollTo(0, introductionLayout.getBottom() + step6Layout.getTop());
                                    break;
                                case 8:
                                    mainContentScroll.smoothScrollTo(0, introductionLayout.getBottom() + step7Layout.getTop());
                                    break;
                                case 100:
                                    // first track special handling, scroll to title
                                    Log.d(TAG,"scroll to title");
                                    if (sevenStepsLayout != null) {
                                        mainContentScroll.smoothScrollTo(0, sevenStepsLayout.getTop());
                                    } else {
                                        TextView titleTextView = findViewById(R.id.title);
                                        if (titleTextView != null) {
                                            mainContentScroll.smoothScrollTo(0, titleTextView.getTop());
                                        }
                                    }
                                    break;
                                // Disc number 101 is given to the intro track and scrolls to the
                                // top of the introduction layout.
                                case 101:
                                    mainContentScroll.smoothScrollTo(0, introductionLayout.getTop());
                                    break;
                            }
                        }
                    }
                });

                if (bgmPlayer == null) {
                    Log.e(AUD,"bmgPlayer is null");
                } else {
                    if (mediaItem == null || mediaItem.mediaMetadata.albumTitle == null) {
                        // Don't switch player, do nothing
                    } else {
                        // albumTitle holds the background file's cache name. albumArtist "false"
                        // plays it once; any other value loops it. An item with no albumTitle
                        // leaves the current background music playing.
                        Uri uri = Uri.fromFile(new File(getCacheDir(), (String)mediaItem.mediaMetadata.albumTitle));
                        bgmPlayer.setMediaItem(new MediaItem.Builder().setUri(uri).build());
                        if (mediaItem.mediaMetadata.albumArtist.equals("false")) {
                            bgmPlayer.setRepeatMode(ExoPlayer.REPEAT_MODE_OFF);
                        } else {
                            bgmPlayer.setRepeatMode(ExoPlayer.REPEAT_MODE_ALL);
                        }
                        bgmPlayer.prepare();
                        // A new background item starts playing only if narration is already
                        // playing, so a paused queue stays silent.
                        if (player.isPlaying()) {
                            bgmPlayer.play();
                        } else {
                            bgmPlayer.pause();
                        }
                    }
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    bgmPlayer.play();
                } else {
                    bgmPlayer.pause();
                }
            }
        });

        FirebaseUser currentUser = null;
        mFirebaseAuth = FirebaseAuth.getInstance();
        currentUser = mFirebaseAuth.getCurrentUser();
        // A signed-in user starts the audio chain at once. dispatchMessage calls handleMessage
        // directly on the current thread and does not queue the message.
        if (currentUser != null) {
            // User is signed in
            Log.d(TAG, "constructor - Firebase already signed in Num:" + currentUser.getPhoneNumber() + "|Uid:" + currentUser.getUid());

            Message msg = new Message();
            msg.what = DAILY_FIREBASE_AUTH_SUCCESS;
            contentUpdateHandler.dispatchMessage(msg);
        } else {
            // Sign in Firebase anonymously
            Log.d(TAG,"constructor: Firebase Not sign in");
            // Anonymous sign-in runs asynchronously. Passing the activity to addOnCompleteListener
            // scopes the listener to it, so a result that arrives after the activity stops is not
            // delivered.
            mFirebaseAuth.signInAnonymously()
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success
                                Log.d(TAG, "signInAnonymously:success");
                                Message msg = new Message();
                                msg.what = DAILY_FIREBASE_AUTH_SUCCESS;
                                contentUpdateHandler.dispatchMessage(msg);
                            } else {
                                // Sign in failed, audio stays unavailable
                                Log.w(TAG, "signInAnonymously:failure", task.getException());
                                // Leaving the flag false keeps the audio menu item hidden, so
                                // audio mode cannot be entered for this visit.
                                isDownloadPlaylistOK = false;
                            }
                        }
                    });
        }

        // Obtain the shared Tracker instance for Google Analytics.
        mTracker = ((DailyBreadApplication) getApplication()).getDefaultTracker();
        Log.i(ANA, "Setting screen name: " + "靈修七式");
        mTracker.setScreenName("靈修七式");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    } // onCreate

    /**
     * Created from a field initializer on the thread that builds the activity. Every message in
     * this class is sent with dispatchMessage, so handling runs inline in the caller and not
     * through this handler's queue.
     */
    private Handler contentUpdateHandler = new ContentUpdateHandler();
    /**
     * Message codes for the audio chain: sign-in done, main playlist ready, intro playlist
     * handled, one file finished, all files finished, audio mode entered, audio mode left.
     */
    private final static int DAILY_FIREBASE_AUTH_SUCCESS     = 10011;
    private final static int DAILY_PLAYLIST_DOWNLOAD_SUCCESS = 10012;
    private final static int DAILY_INTRO_PLAYLIST_DOWNLOAD_SUCCESS = 10013;
    private final static int DAILY_INT_AUDIO_DOWNLOAD_SUCCESS = 10014;
    private final static int DAILY_AUDIO_DOWNLOAD_SUCCESS    = 10015;
    private final static int DAILY_AUDIO_MODE_TRIGGERED      = 10016;
    private final static int DAILY_AUDIO_MODE_EXIT      = 10017;


    /**
     * Runs the audio chain step by step, from sign-in to a filled player, and switches the screen
     * in and out of audio mode.
     */
    class ContentUpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ActionBar actionBar = getSupportActionBar();
            Resources res = getResources();
            switch(msg.what) {
                case DAILY_FIREBASE_AUTH_SUCCESS:
                    // A non-empty reference file means an intro playlist comes before the main
                    // one. Otherwise the main playlist is fetched directly.
                    if (!"".equals(todayReadingSchedule.referenceFile)) {
                        downloadAndParseIntro();
                    } else {
                        downloadAndParsePlaylist();
                    }
                    break;
                case DAILY_INTRO_PLAYLIST_DOWNLOAD_SUCCESS:
                    // arg1 carries the audio-mode flag from a language change through to the main
                    // playlist download, which then enters audio mode again.
                    if (msg.arg1 == 1) {
                        downloadAndParsePlaylist(true);
                    } else {
                        downloadAndParsePlaylist();
                    }
                    break;
                case DAILY_PLAYLIST_DOWNLOAD_SUCCESS:
                    // Rebuilding the menu lets onPrepareOptionsMenu show the audio item now that
                    // the playlist is ready.
                    if (isDownloadPlaylistOK) {
                        // refresh the options menu
                        invalidateOptionsMenu();
                    }
                    break;
                case DAILY_INT_AUDIO_DOWNLOAD_SUCCESS:
                    // continue only when no audio file is still pending
                    if (downloadStatusMap.containsValue(DOWNLOAD_PENDING)) {
                        // still pending
                    } else {
                        Message msgSuc = new Message();
                        msgSuc.what = DAILY_AUDIO_DOWNLOAD_SUCCESS;
                        contentUpdateHandler.dispatchMessage(msgSuc);
                    }
                    break;
                // Turns every playlist entry into a MediaItem pointing at its cached file. Each
                // item carries the chapter label as title, a display title, an optional disc
                // number for scrolling, and optional background music data.
                case DAILY_AUDIO_DOWNLOAD_SUCCESS: {
                    Log.d(AUD, "msg handler audio download success");
                    // Remove progressbar, bring up audioplayer
                    ProgressBar pb = findViewById(R.id.playerProgressBar);
                    pb.setVisibility(View.GONE);
                    TextView tv = findViewById(R.id.trackTitle);
                    tv.setVisibility(View.VISIBLE);
                    tv.bringToFront();

                    playerControlView = findViewById(R.id.playerView);
                    playerControlView.setVisibility(View.VISIBLE);
                    // hide the settings button of the player controller
                    if (playerControlView.findViewById(R.id.exo_settings) != null) {
                        playerControlView.findViewById(R.id.exo_settings).setVisibility(View.GONE);
                    }

                    Uri uri;
                    String fileNameLocal;
                    String displayTitle="";
                    String backgroundFileName;
                    String chapter="";
                    int discnum=0;

                    if (player == null) {
                        Log.e(AUD,"player is not initialized");
                        break;
                    }
                    // The queue is cleared first because this case can run again after a language
                    // change.
                    player.clearMediaItems();
                    for (MusicEntry musicEntry : audioPlaylist) {
                        backgroundFileName="";
                        fileNameLocal = constructLocalFileName(musicEntry.getFileNameWithPath());
                        if (musicEntry.getBackgroundMusic() != null) {
                            backgroundFileName = constructLocalFileName(musicEntry.getBackgroundMusic());
                        }
                        // chapter, displayTitle and discnum are declared outside the loop, so an
                        // entry with no "chapter" option keeps the values of the entry before it.
                        if (musicEntry.getInfOptions("chapter") != null ){
                            chapter = musicEntry.getInfOptions("chapter");
                            // The opening label shows the day's title. The two prayer labels
                            // ending in 1 and 2 share one translated prayer title. The scripture
                            // label joins a translated prefix with today's verse reference. Every
                            // other label shows its own translation.
                            if (chapter.equals("開場")) {
                                displayTitle = TranslationManager.translate(dailyContent.getTitle());
                            } else if (chapter.equals("禱告1")) {
                                displayTitle = TranslationManager.translate("祈禱");
                            } else if (chapter.equals("禱告2")) {
                                displayTitle = TranslationManager.translate("祈禱");
                            } else if (chapter.equals("經文")) {
                                displayTitle = TranslationManager.translate("讀經:") + TranslationManager.translate(dailyContent.getTodayBibleVerse());
                            } else if (chapter.equals("思想")) {
                                displayTitle = TranslationManager.translate(chapter);
                            } else if (chapter.equals("釋義內容")) {
                                displayTitle = TranslationManager.translate(chapter);
                            } else if (chapter.equals("釋義應用")) {
                                displayTitle = TranslationManager.translate(chapter);
                            } else if (chapter.equals("筆記")) {
                                displayTitle = TranslationManager.translate(chapter);
                            } else if (chapter.equals("行動")) {
                                displayTitle = TranslationManager.translate(chapter);
                            } else {
                                displayTitle = TranslationManager.translate(chapter);
                            }
                            // Disc numbers choose the scroll target in the player listener: 100
                            // for the opening, 101 for the intro, 1 to 8 for the sections in
                            // order, where 5 is the reflection inside step 4. 0 sets no disc
                            // number, so no scroll happens.
                            if (chapter.equals("開場")) {
                                discnum=100;
                            } else if (chapter.equals("簡介")) {
                                discnum=101;
                            } else if (chapter.equals("禱告1")) {
                                discnum=1;
                            } else if (chapter.equals("經文")) {
                                discnum=2;
                            } else if (chapter.equals("思想")) {
                                discnum=3;
                            } else if (chapter.equals("釋義內容")) {
                                discnum=4;
                            } else if (chapter.equals("釋義應用")) {
                                discnum=5;
                            } else if (chapter.equals("禱告2")) {
                                discnum=6;
                            } else if (chapter.equals("筆記")) {
                                discnum=7;
                            } else if (chapter.equals("行動")) {
                                discnum=8;
                            } else {
                                discnum=0;
                            }
                        }
                        MediaMetadata.Builder mediametadatabuilder = new MediaMetadata.Builder();
                        mediametadatabuilder.setTitle(chapter);
                        mediametadatabuilder.setDisplayTitle(displayTitle);
                        if (musicEntry.getBackgroundMusic() != null) {
                            // albumTitle holds the background file name, albumArtist the background looping flag
                            if (musicEntry.getBackgroundMusicOptions("loops") != null) {
                                mediametadatabuilder.setAlbumTitle(backgroundFileName)
                                        .setAlbumArtist(musicEntry.getBackgroundMusicOptions("loops")) ;
                            } else {
                                mediametadatabuilder.setAlbumTitle(backgroundFileName)
                                        .setAlbumArtist("true");
                            }
                        }
                        if (discnum != 0) {
                            mediametadatabuilder.setDiscNumber(discnum); // disc number marks the section to scroll to
                        }
                        MediaMetadata mediaMetadata = mediametadatabuilder.build();

                        uri = Uri.fromFile(new File(getCacheDir(), fileNameLocal));
                        Log.d(AUD,"audio uri:" + uri.toString() + "  display title:" + displayTitle);
                        ClippingConfiguration.Builder builder = new ClippingConfiguration.Builder();
                        // Start time is given in seconds as a string. For example, "12.5" becomes
                        // 12500 ms, and an offset option "0.3" adds 300 ms, giving 12800. The long
                        // cast drops any fraction of a millisecond.
                        if (musicEntry.getStartTime() != null) {

                                long startMs = (long)(Float.valueOf((musicEntry.getStartTime()))*1000);
                                if (musicEntry.getInfOptions("android-start-time-offset") != null) {
                                    Log.d(AUD,"special offset detected:" + musicEntry.getInfOptions("android-start-time-offset") );
                                    startMs += (long)(Float.valueOf((musicEntry.getInfOptions("android-start-time-offset"))) * 1000);
                                }

                                Log.d(AUD,"start ms value:" + startMs);
                                builder.setStartPositionMs(startMs);
                        }
                        // Stop time is converted the same way, for example "30" becomes an end
                        // position of 30000 ms, so one file can hold several clipped entries.
                        if (musicEntry.getStopTime() != null) {
                            Log.d(AUD,"stop ms value:" + (long)(Float.valueOf(musicEntry.getStopTime())*1000));
                            builder.setEndPositionMs((long)(Float.valueOf(musicEntry.getStopTime())*1000));
                        }
                        MediaItem mediaItem = new MediaItem.Builder()
                                .setMediaMetadata(mediaMetadata)
                                .setUri(uri)
                                .setMimeType(MimeTypes.AUDIO_MPEG)
                                .setClippingConfiguration(builder.build())
                                .build();

                        // Queue order follows audioPlaylist, so intro entries play first when they
                        // were prepended.
                        player.addMediaItem(mediaItem);
                    }
                    break;
                }
                // Gives the action bar the audio look and shows the progress bar over the player
                // area, then starts the downloads. The progress bar is hidden again once every
                // file has finished.
                case DAILY_AUDIO_MODE_TRIGGERED:
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setBackgroundDrawable(res.getDrawable(R.drawable.drawable_actionbar_audio_bg));
                    actionBar.setLogo(R.drawable.ic_action_audio_mode);
                    ProgressBar pb = findViewById(R.id.playerProgressBar);
                    pb.setVisibility(View.VISIBLE);
                    pb.bringToFront();
                    playerControlView = findViewById(R.id.playerView);
                    playerControlView.setVisibility(View.VISIBLE);
                    downloadAllAudioFiles();
                    break;
                // Restores the reading look and empties both players, so entering audio mode again
                // rebuilds the queue from scratch.
                case DAILY_AUDIO_MODE_EXIT:
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setBackgroundDrawable(res.getDrawable(R.drawable.drawable_actionbar_bg));
                    actionBar.setLogo(null);
                    TextView tv = findViewById(R.id.trackTitle);
                    tv.setVisibility(View.INVISIBLE);
                    playerControlView = findViewById(R.id.playerView);
                    playerControlView.setVisibility(View.INVISIBLE);
                    // reset the players
                    if (player != null) {
                        player.stop();
                        player.clearMediaItems();
                        bgmPlayer.stop();
                        bgmPlayer.clearMediaItems();
                    }
                    break;
            }
        }
    }

    /**
     * Status values for downloadStatusMap. The handler only asks whether any value is still
     * PENDING.
     */
    private static Integer DOWNLOAD_ENDED = 702;
    private static Integer DOWNLOAD_FAILED = 703;
    private static Integer DOWNLOAD_PENDING = 701;
    /**
     * Download state keyed by local cache file name, for narration and background files alike.
     * Entries with the same file name share one key.
     */
    private Hashtable<String,Integer> downloadStatusMap = new Hashtable<>();
    /**
     * Entry point used on sign-in, with no audio-mode request.
     */
    private void downloadAndParseIntro() {
        downloadAndParseIntro(false);
    }

    private void downloadAndParseIntro(boolean audioModeTriggered) {

        // The "".equals check comes first and is false for null, so a null referenceFile reaches
        // the second test without throwing.
        if ("".equals(todayReadingSchedule.referenceFile) || todayReadingSchedule.referenceFile == null) {
            Log.w(AUD,"referenceFile is empty. Skip download intro file");
            return;
        }
        // Dropped first, so an intro that fails for a new language leaves no old entries.
        introPlaylist = null;
        storage = FirebaseStorage.getInstance();

        //mandarin logic
        String filename;
        DailyBreadPreferences pref = DailyBreadApplication.getInstance().getPreferences();
        // au_lang 1 selects the Mandarin intro; any other value selects the Cantonese one. The
        // name is year, two-digit month, two-digit day and suffix, so month 3 and day 7 give the
        // year followed by 0307 and the suffix.
        if (pref != null && pref.getInt("au_lang", 0) == 1) {
            filename = theyear + String.format("%02d",Integer.valueOf(themonth))+ String.format("%02d",Integer.valueOf(theday)) + "_Mandarin_Intro.m3u";
        } else {
            filename = theyear + String.format("%02d",Integer.valueOf(themonth))+ String.format("%02d",Integer.valueOf(theday)) + "_Cantonese_Intro.m3u";
        }
        StringBuffer sb = new StringBuffer();
        // Remote path: base URL, then Playlists/, then the year and the two-digit month as
        // folders, then the file name.
        sb.append(firebaseBaseURL).append("Playlists/").append(theyear).append("/").append(String.format("%02d",Integer.valueOf(themonth))).append("/").append(filename);
        StorageReference fileReference = storage.getReferenceFromUrl(sb.toString());

        //Getting the file
        File localFile;
        int lastseparator = filename.lastIndexOf(".");
        String finPlaylistFilename = filename;

        // Requires a "." somewhere after the first character of the file name before anything is
        // downloaded.
        if (!(lastseparator > 0)) {
            Log.e(AUD,"cannot token the intro filename" + filename);
            return;
        }

        try {
            // createNewFile makes an empty file only when none exists; getFile then writes the
            // download into it, replacing any older copy.
            localFile = new File(getCacheDir(), filename);
            localFile.createNewFile();
        } catch (IOException e) {
            Log.e(AUD,"IOException of createTempFile" + e.toString());
            return;
        }

        fileReference.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                // parse the downloaded m3u playlist
                try {
                    // Reads the same cache file that localFile points to, built here from the
                    // cache directory and the file name.
                    BufferedReader br = new BufferedReader(new FileReader(getCacheDir() + "/" + finPlaylistFilename));
                    M3uParser parser = new M3uParser();
                    introPlaylist = parser.parse(br);
                    br.close();
                } catch (IOException e) {
                    Log.e(AUD,"IOEXception in m3u" + e.toString());
                } catch ( Exception e) {
                    Log.e(AUD,"Exception in m3u" + e.toString());
                }

                // Sent even when parsing failed, so the main playlist is always requested after a
                // successful intro download. introPlaylist then stays empty.
                Message msg = new Message();
                msg.what = DAILY_INTRO_PLAYLIST_DOWNLOAD_SUCCESS;
                // Passes the audio-mode flag on, so the main playlist download knows whether to
                // enter audio mode afterwards.
                msg.arg1 = audioModeTriggered ? 1 : 0;
                contentUpdateHandler.dispatchMessage(msg);
            }

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(AUD,"Failed to download Intro from server" + exception.toString());
                // continue with the main playlist even without the intro
                Message msg = new Message();
                // A failed intro download is reported with the same code as a success, so the main
                // playlist is still requested.
                msg.what = DAILY_INTRO_PLAYLIST_DOWNLOAD_SUCCESS;
                msg.arg1 = audioModeTriggered ? 1 : 0;
                contentUpdateHandler.dispatchMessage(msg);
            }
        });

    }

    /**
     * Entry point used when no audio-mode request is needed, such as after sign-in or after the
     * intro step.
     */
    private void downloadAndParsePlaylist() {
        downloadAndParsePlaylist(false);
    }

    private void downloadAndParsePlaylist(boolean audioModeTriggered) {
        storage = FirebaseStorage.getInstance();
        StorageReference storageReference = storage.getReference();
        // Cleared at the start so the audio menu item stays hidden while a new playlist is
        // loading.
        isDownloadPlaylistOK = false;
        String filename;

        //mandarin logic
        DailyBreadPreferences pref = DailyBreadApplication.getInstance().getPreferences();
        if (pref != null && pref.getInt("au_lang", 0) == 1) {
            // Same naming rule as the intro playlist without "_Intro": au_lang 1 selects Mandarin,
            // any other value Cantonese.
            filename = theyear + String.format("%02d",Integer.valueOf(themonth)) + String.format("%02d",Integer.valueOf(theday)) + "_Mandarin.m3u";
        } else {
            filename = theyear + String.format("%02d",Integer.valueOf(themonth)) + String.format("%02d",Integer.valueOf(theday)) + "_Cantonese.m3u";
        }
        // Create a storage reference from our app
        StringBuffer sb = new StringBuffer();
        sb.append(firebaseBaseURL).append("Playlists/").append(theyear).append("/").append(String.format("%02d",Integer.valueOf(themonth))).append("/").append(filename);
        StorageReference fileReference = storage.getReferenceFromUrl(sb.toString());

        //Getting the file
        File localFile;
        int lastseparator = filename.lastIndexOf(".");
        String finPlaylistFilename = filename;

        if (!(lastseparator > 0)) {
            Log.e(AUD,"cannot token the playlistFilename" + filename);
            isDownloadPlaylistOK = false;
            // refresh the options menu
            invalidateOptionsMenu();
            return;
        }

        try {
            localFile = new File(getCacheDir(), filename);
            localFile.createNewFile();
        } catch (IOException e) {
            isDownloadPlaylistOK = false;
            Log.e(AUD,"IOException of createTempFile" + e.toString());
            return;
        }

        fileReference.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                // Set before parsing; a parse error in the catch blocks below clears it again.
                isDownloadPlaylistOK = true;
                // parse the downloaded m3u playlist
                try {
                    BufferedReader br = new BufferedReader(new FileReader(getCacheDir() + "/" + finPlaylistFilename));
                    M3uParser parser = new M3uParser();
                    audioPlaylist = parser.parse(br);
                    br.close();

                    // prepend the intro playlist if there is a reference file and the intro playlist was loaded
                    if (!"".equals(todayReadingSchedule.referenceFile)) {
                        if (introPlaylist != null && introPlaylist.size() > 0 ) {
                            // put introPlaylist at the top
                            audioPlaylist.addAll(0,introPlaylist);
                        }
                        Log.d(AUD,"prepended with Intro, print overall playlist");
                    }

                    //Debug print out the playlist, and init the downloadStatus map
                    for (MusicEntry musicEntry : audioPlaylist) {
                        Log.i(AUD,musicEntry.toString());
                        // Every entry starts as PENDING under its local name.
                        // downloadAllAudioFiles clears the map again before it marks the files it
                        // actually fetches or checks.
                        downloadStatusMap.put(constructLocalFileName(musicEntry.getFileNameWithPath()), DOWNLOAD_PENDING);
                    }

                    // refresh the options menu
                    invalidateOptionsMenu();
                    Message msg = new Message();
                    msg.what = DAILY_PLAYLIST_DOWNLOAD_SUCCESS;
                    contentUpdateHandler.dispatchMessage(msg);

                } catch (IOException e) {
                    Log.e(AUD,"IOEXception in m3u" + e.toString());
                    isDownloadPlaylistOK = false;
                    return;
                } catch ( Exception e) {
                    Log.e(AUD,"Exception in m3u" + e.toString());
                    isDownloadPlaylistOK = false;
                    return;
                }
                // Reached only after a successful parse, because both catch blocks return. After a
                // language change this enters audio mode again, which starts the downloads.
                if (audioModeTriggered) {
                    Message msg = new Message();
                    msg.what = DAILY_AUDIO_MODE_TRIGGERED;
                    contentUpdateHandler.dispatchMessage(msg);
                    invalidateOptionsMenu();
                }
            }

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(AUD,"Failed to download the m3u playlist from server" + exception.toString());
                isDownloadPlaylistOK = false;
                // refresh the options menu
                invalidateOptionsMenu();
            }
        });

    }

    /**
     * For each playlist entry it fetches or checks the narration file and then its background
     * file. Each finished file sends DAILY_INT_AUDIO_DOWNLOAD_SUCCESS.
     */
    private void downloadAllAudioFiles() {
        if (!isDownloadPlaylistOK || audioPlaylist == null || audioPlaylist.size() == 0) {
            Log.d(TAG,"playlist download or parsing not success. skip download audio files");
            return;
        }
        storage = FirebaseStorage.getInstance();
        if (storage == null ) {
            Log.d(TAG,"Firebase Store is not ready");
            return;
        }
        File localFile;
        // Clears the marks set by the playlist parse, so only files handled in this batch can hold
        // the queue back.
        downloadStatusMap.clear();

        StringBuffer sb = new StringBuffer();
        for (MusicEntry musicEntry : audioPlaylist) {
            // audio content download here
            sb.setLength(0);
            sb.append(firebaseBaseURL).append(musicEntry.getFileNameWithPath().substring(9)); // drop the leading path prefix
            StorageReference fileReference = storage.getReferenceFromUrl(sb.toString());

            String fileNameLocal = constructLocalFileName(musicEntry.getFileNameWithPath());

            // check whether the file already exists locally
            try {
                localFile = new File(getCacheDir(), fileNameLocal);
                // A missing file gets an empty placeholder and is downloaded. An existing file is
                // first checked against the remote checksum.
                if (!localFile.exists()) {
                    localFile.createNewFile();
                    downloadAudioFile(fileReference,fileNameLocal,localFile);
                } else {
                    // compare md5 of the local file with the remote file
                    Log.d(AUD,"Audio file exists:" + getCacheDir() + fileNameLocal);
                    // The local MD5 is computed in Base64, the same form it is later compared with
                    // against the storage metadata hash.
                    final String localMd5sum = MD5Utils.calculateMD5Base64(localFile);
                    // PENDING until the checksum result, so the queue waits for this file too.
                    downloadStatusMap.put(fileNameLocal, DOWNLOAD_PENDING);
                    retrieveRemoteMd5(musicEntry.getFileNameWithPath(),fileReference, localFile, localMd5sum);
                }
            } catch (IOException e) {
                Log.e(TAG,"IOException of createTempFile" + e.toString());
                // An IOException ends the loop, so later entries are neither checked nor
                // downloaded.
                break;
            }

            // bgm content download here
            if (musicEntry.getBackgroundMusic() == null) {
                // there is no background music
                continue;
            }
            sb.setLength(0);
            sb.append(firebaseBaseURL).append(musicEntry.getBackgroundMusic().substring(9)); // drop the leading path prefix
            StorageReference fileReferenceBGM = storage.getReferenceFromUrl(sb.toString());
            // Background files are named by the same rule as narration files, so one background
            // file used by several entries maps to one cache file.
            String fileNameLocalBGM = constructLocalFileName(musicEntry.getBackgroundMusic());
            // Music shared by several entries is checked or fetched once per batch.
            if (downloadStatusMap.containsKey(fileNameLocalBGM)) {
                continue;
            }

            // check whether the file already exists locally
            try {
                localFile = new File(getCacheDir(), fileNameLocalBGM);
                if (localFile.exists() == false) {
                    localFile.createNewFile();
                    downloadAudioFile(fileReferenceBGM,fileNameLocalBGM,localFile);
                } else {
                    Log.d(AUD,"BGM file exists:" + getCacheDir() + fileNameLocalBGM);
                    // compare md5 of the local file with the remote file
                    final String localMd5sum = MD5Utils.calculateMD5Base64(localFile);
                    downloadStatusMap.put(fileNameLocalBGM, DOWNLOAD_PENDING);
                    retrieveRemoteMd5(musicEntry.getBackgroundMusic(),fileReferenceBGM, localFile, localMd5sum);
                }
            } catch (IOException e) {
                Log.e(TAG,"IOException of createTempFile" + e.toString());
                break;
            }
        } //for
    }

    /**
     * Drops the first nine characters and replaces each "/" with "_". For example,
     * "123456789x/y/z.mp3" becomes "x_y_z.mp3". A path shorter than nine characters throws
     * StringIndexOutOfBoundsException.
     */
    private String constructLocalFileName(String filenameWithPath) {
        return filenameWithPath.substring(9).replaceAll("/", "_"); // drop the leading path prefix and replace "/" with "_"
    }

    /**
     * Compares the cached file with the remote checksum and downloads it again only when the two
     * differ.
     */
    private void retrieveRemoteMd5(String filenameWithPath, StorageReference fileReference, final File localFile, final String localMd5sum) {

        Task<StorageMetadata> metaDataTask = fileReference.getMetadata();

        // Passing the activity scopes these listeners to it, so they are removed when the activity
        // stops. A result that arrives later is dropped, and the file then stays PENDING.
        metaDataTask.addOnSuccessListener(this, new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata storageMetadata) {
                // Rebuilt from the path, so it equals the key under which the file was marked
                // PENDING.
                final String localFileNametemp = constructLocalFileName(filenameWithPath);
                Log.d(AUD,"successfully retrieved remote md5:" + localFileNametemp);
                Log.d(AUD,"remote md5:" + storageMetadata.getMd5Hash());
                Log.d(AUD,"local md5:" + localMd5sum);
                final String remoteMd5sum = storageMetadata.getMd5Hash();
                // The comparison ignores case. A null local checksum always leads to a download.
                if (localMd5sum != null && localMd5sum.equalsIgnoreCase(remoteMd5sum)) {
                    // skip, do not need to download
                    Log.d(AUD,"skip download cos file exists and identical:" + getCacheDir() + localFileNametemp);
                    downloadStatusMap.put(localFileNametemp, DOWNLOAD_ENDED);
                    Message msg = new Message();
                    msg.what = DAILY_INT_AUDIO_DOWNLOAD_SUCCESS;
                    contentUpdateHandler.dispatchMessage(msg);
                } else {
                    Log.d(AUD,"proceed to download file");
                    // downloadAudioFile marks the file PENDING again and overwrites the existing
                    // cache file.
                    downloadAudioFile(fileReference, localFileNametemp, localFile);
                }
            }

        });
        metaDataTask.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.d(AUD,"failed to get remote md5 checksum");
                // When the checksum cannot be read the file is marked FAILED, so it does not hold
                // back the queue. The old cached copy stays on disk and the player still uses it.
                downloadStatusMap.put(constructLocalFileName(filenameWithPath), DOWNLOAD_FAILED);
                Message msg = new Message();
                msg.what = DAILY_INT_AUDIO_DOWNLOAD_SUCCESS;
                contentUpdateHandler.dispatchMessage(msg);
            }
        });
    }

    /**
     * The file is marked PENDING before the asynchronous download starts, so the completion check
     * cannot see the batch as finished while this file is still in flight.
     */
    private void downloadAudioFile(StorageReference fileReference, final String localFilename, File localFile) {
        downloadStatusMap.put(localFilename, DOWNLOAD_PENDING);
        fileReference.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                Log.d(TAG,"downloadAudioFile - success:" + localFilename );
                // Success and failure both notify the handler, which builds the queue once no
                // PENDING entries remain.
                downloadStatusMap.put(localFilename, DOWNLOAD_ENDED);
                Message msg = new Message();
                msg.what = DAILY_INT_AUDIO_DOWNLOAD_SUCCESS;
                contentUpdateHandler.dispatchMessage(msg);
            }

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(TAG,"downloadAudioFile - Failed to download audio file from server:" + localFilename );
                downloadStatusMap.put(localFilename, DOWNLOAD_FAILED);
                Message msg = new Message();
                msg.what = DAILY_INT_AUDIO_DOWNLOAD_SUCCESS;
                contentUpdateHandler.dispatchMessage(msg);
            }
        });
    }


    /**
     * Builds the whole menu here, because onCreateOptionsMenu adds no items. Each
     * invalidateOptionsMenu call brings the code back here to match the icons to the current
     * state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG,"onPrepareOptionMenu called");
        getMenuInflater().inflate(R.menu.menu_daily, menu);
        // In audio mode the bookmark and font items are hidden. The language item shows the icon
        // for the current au_lang value, and the audio item turns into a close icon.
        if (isAudioModeON) {
            menu.findItem(R.id.action_bookmark).setVisible(false);
            menu.findItem(R.id.action_fontsize).setVisible(false);
            DailyBreadPreferences pref = DailyBreadApplication.getInstance().getPreferences();
            if (pref.getInt("au_lang", 0) == 1 ) {
                menu.findItem(R.id.action_audio_lang).setIcon(R.mipmap.ic_action_audio_zh_cn).setVisible(true);
            } else {
                menu.findItem(R.id.action_audio_lang).setIcon(R.mipmap.ic_action_audio_zh_hk).setVisible(true);
            }
            menu.findItem(R.id.action_audio)
                    .setIcon(R.mipmap.ic_close_white_32dp);
        } else {
            menu.findItem(R.id.action_fontsize).setVisible(true);
            menu.findItem(R.id.action_audio_lang).setVisible(false);
            if (bookMarked) {
                menu.findItem(R.id.action_bookmark).setIcon(R.mipmap.ic_action_bookmark_on);
            } else {
                menu.findItem(R.id.action_bookmark).setIcon(R.mipmap.ic_action_bookmark_off);
            }
            // The audio item appears only once a playlist has downloaded and parsed.
            if (isDownloadPlaylistOK) {
                menu.findItem(R.id.action_audio)
                        .setIcon(R.mipmap.ic_action_audio_on)
                        .setVisible(true);
            } else {
                menu.findItem(R.id.action_audio).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built in onPrepareOptionsMenu.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final DailyBreadPreferences pref = DailyBreadApplication.getInstance().getPreferences();
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            case R.id.action_audio:
                // On entry the view switches to STEP_ALL so every section is laid out for
                // scrolling, the title line names the audio language, and the controller is set to
                // stay shown. The view is hidden here; the audio-mode handler case dispatched
                // below then shows it under the progress bar.
                isAudioModeON = !isAudioModeON;
                Message msg = new Message();
                TextView tv = findViewById(R.id.trackTitle);
                if (isAudioModeON ) {
                    msg.what = DAILY_AUDIO_MODE_TRIGGERED;
                    currentStep = READING.STEP_ALL;
                    updateButtonView();
                    updateContent();
                    // show the introduction in audio mode at the start of a book
                    if (isStartOfBook) {
                        showIntroductionInAudioMode();
                    }
                    DailyBreadPreferences preferences = DailyBreadApplication.getInstance().getPreferences();
                    if (preferences.getInt("au_lang", 0) == 1 ) {
                        tv.setText(TranslationManager.translate(R.string.audio_default_title)+"(" + TranslationManager.translate(R.string.audio_lang_cn) + ")");
                    } else {
                        tv.setText(TranslationManager.translate(R.string.audio_default_title)+"(" + TranslationManager.translate(R.string.audio_lang_hk) + ")");
                    }

                    tv.setVisibility(View.VISIBLE);

                    playerControlView = findViewById(R.id.playerView);
                    playerControlView.requestFocus();
                    playerControlView.setShowNextButton(true);
                    playerControlView.setShowPreviousButton(true);
                    // A negative timeout stops the controller from hiding itself, so the playback
                    // buttons stay on screen for the whole session.
                    playerControlView.setControllerShowTimeoutMs(-1);

                    playerControlView.setControllerHideOnTouch(false);
                    playerControlView.setControllerAutoShow(false);

                    playerControlView.showController();
                    playerControlView.setVisibility(View.INVISIBLE);

                    player.setPauseAtEndOfMediaItems(false);
                    // Foreground mode keeps the player's resources held while it is idle, so
                    // playback can resume without delay.
                    player.setForegroundMode(true);
                    player.setRepeatMode(ExoPlayer.REPEAT_MODE_OFF);
                    playerControlView.setPlayer(player);

                    findViewById(R.id.bible_selector).setVisibility(View.GONE);
                    findViewById(R.id.bible_selection_separator).setVisibility(View.GONE);
                    // The large bottom padding adds scroll room below the last section, so the
                    // scroll targets near the end can still be reached.
                    sevenStepsLayout.setPadding(40,40,40,1000);

                    // reload verses, always RCUV in audio mode
                    printBible(BIBLE_VERSION.RCUV);
                } else {
                    // Leaving audio mode hides the introduction only at the start of a book, since
                    // that is the only case where entering audio mode showed it.
                    msg.what = DAILY_AUDIO_MODE_EXIT;
                    if (isStartOfBook) {
                        introductionLayout.setVisibility(View.GONE);
                    }
                    findViewById(R.id.bible_selector).setVisibility(View.VISIBLE);
                    findViewById(R.id.bible_selection_separator).setVisibility(View.VISIBLE);
                    sevenStepsLayout.setPadding(40,40,40,40);

                    // reload verses, based on user's preference
                    String verName = pref.getString("com.dalletra.dailybread.display_bible_version", BIBLE_VERSION.NSTRNUV.name());
                    if (verName.equals(BIBLE_VERSION.RCUV.name())) {
                        printBible(BIBLE_VERSION.RCUV);
                    } else {
                        printBible(BIBLE_VERSION.NSTRNUV);
                    }
                }
                // The handler runs synchronously after the views are switched, and the menu is
                // then rebuilt to swap the icons.
                contentUpdateHandler.dispatchMessage(msg);
                invalidateOptionsMenu();
                return true;
            case R.id.action_audio_lang:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The item order matches the au_lang values: index 0 is Cantonese and index 1 is
                // Mandarin, as in the playlist naming.
                final CharSequence[] items = {TranslationManager.translate("粵語"), TranslationManager.translate("普通話")};
                builder.setTitle(TranslationManager.translate(R.string.audio_language_title));
                builder.setSingleChoiceItems(items, pref.getInt("au_lang", 0), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a real change reloads. Both players are emptied and the
                                // chain restarts with the audio-mode flag, so audio mode is
                                // entered again once the new playlist arrives.
                                if (which != pref.getInt("au_lang", 0)) {
                                    pref.setInt("au_lang", which);
                                    // trigger the loading again
                                    if (player != null) {
                                        player.stop();
                                        player.clearMediaItems();
                                        bgmPlayer.stop();
                                        bgmPlayer.clearMediaItems();
                                    }
                                    if (!"".equals(todayReadingSchedule.referenceFile)) {
                                        downloadAndParseIntro(true);
                                    } else {
                                        downloadAndParsePlaylist(true);
                                    }
                                }
                                // close the dialog after selection
                                dialog.dismiss();
                            }
                        }

                );
                builder.create().show();
                return true;
            case R.id.action_bookmark:
                // The bookmark stores the verse reference both as book and as verse, along with
                // the day's title and schedule color.
                boolean isAdded = false;
                if (bookMarked) {
                    userData.deleteBookmarkItem(parsedDate);
                    bookMarked = false;
                } else {
                    BookmarkItem bookmarkItem = new BookmarkItem();
                    bookmarkItem.date = parsedDate;
                    bookmarkItem.color = todayReadingSchedule.color;
                    bookmarkItem.book = dailyContent.getTodayBibleVerse();
                    bookmarkItem.title = dailyContent.getTitle();
                    bookmarkItem.verse = dailyContent.getTodayBibleVerse();
                    userData.saveBookmarkItem(bookmarkItem);
                    bookMarked = true;
                    isAdded = true;
                }
                // Marks the change for the bookmark sync in onPause, then shows a confirmation and
                // refreshes the bookmark icon.
                setBookmarkChange();
                showSnackBarForBookmark(isAdded);
                invalidateOptionsMenu();
                return true;
            case R.id.action_fontsize:
                AlertDialog.Builder fontSizeDialogBuilder = new AlertDialog.Builder(this);
                // Four size labels. The chosen index is stored under FONT_SIZE and mapped to a
                // size through R.array.FontSize, which must therefore hold at least four entries.
                final CharSequence[] fontSizes = {"小", "中", "大", "特大"};
                fontSizeDialogBuilder.setTitle(TranslationManager.translate(R.string.font_size_title));
                fontSizeDialogBuilder.setSingleChoiceItems(fontSizes, pref.getInt(FONT_SIZE, 1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pref.setInt(FONT_SIZE, which);
                        int[] FontSizes = getResources().getIntArray(R.array.FontSize);
                        changeFontSize(FontSizes[which]);
                        dialog.dismiss();
                    }
                });
                fontSizeDialogBuilder.create().show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case INTENT_FB_SHARE:
                String previousNotes = new String();
                CharSequence oldValue = noteEditText.getText();
                if ( oldValue!= null ) {
                    previousNotes = oldValue.toString();
                }

                if (data != null) {
                    final String result = data.getStringExtra(INTENT_RESULT_USER_NOTES);
                    if (result != null && !result.equals(previousNotes)) {
                        new Handler().post(new Runnable() {
                            public void run() {
                                noteEditText.setText(result);
                            }
                        });

                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        String previousNotes = new String();
        // With no parsedDate the stored note is taken as empty, so any text counts as a change.
        if (parsedDate != null) {
            previousNotes = userData.getNoteText(parsedDate);
        }
        String currentNotes = noteEditText.getText().toString();
        if (!currentNotes.equals(previousNotes)) {
            if (currentNotes.length() == 0) {
                userData.deleteNote(parsedDate);
            } else {
                // A result of 0 from updateNote is taken to mean no note exists yet, so a new
                // NoteItem is inserted with the verse reference and schedule color.
                if (userData.updateNote(parsedDate, currentNotes) == 0) {
                    NoteItem noteItem = new NoteItem();
                    noteItem.date = parsedDate;
                    noteItem.verse = dailyContent.getTodayBibleVerse();
                    noteItem.text = currentNotes;
                    noteItem.color = todayReadingSchedule.color;
                    userData.saveNote(noteItem);
                }
            }
            // sync journal data since there is a change
            isNotesChanged = true;
            DailyBreadApplication.getInstance().getSyncMan().syncNotesData(isNotesChanged);
            isNotesChanged = false;
        }

        DailyBreadApplication.getInstance().getSyncMan().syncBookmarkData(isBookmarkChanged);

        // update meditation notes in database
        String medNoteFileName = todayReadingSchedule.meditationFile;
        // Every cached meditation answer is written back under the day's meditation file name,
        // including answers that were not edited.
        for (MedNoteItem medNoteItem : medNoteItemList) {
            userData.saveMedNoteItem(medNoteFileName, medNoteItem);
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        if (DailyBreadApplication.getInstance().getDatabase() == null) {
            Log.d("Trace", "baseActivity onCreate initialize");
            DailyBreadApplication.getInstance().initialize();
        }
        TextView step1Title = (TextView) findViewById(R.id.step1Title);
        step1Title.setText(TranslationManager.translate(R.string.step1));
        TextView step2Title = (TextView) findViewById(R.id.step2Title);
        step2Title.setText(TranslationManager.translate(R.string.step2));
        TextView bible_nstrnuv = (TextView) findViewById(R.id.bible_nstrnuv);
        bible_nstrnuv.setText(TranslationManager.translate(R.string.bible_nstrnuv));
        TextView bible_rcuv = (TextView) findViewById(R.id.bible_rcuv);
        bible_rcuv.setText(TranslationManager.translate(R.string.bible_rcuv));
        TextView step3Title = (TextView) findViewById(R.id.step3Title);
        step3Title.setText(TranslationManager.translate(R.string.step3));
        TextView step3Textview = (TextView) findViewById(R.id.step3Text);
        step3Textview.setText(TranslationManager.translate(R.string.step3_content));
        TextView step4Title = (TextView) findViewById(R.id.step4Title);
        step4Title.setText(TranslationManager.translate(R.string.step4));
        TextView step5Title = (TextView) findViewById(R.id.step5Title);
        step5Title.setText(TranslationManager.translate(R.string.step5));
        TextView step5Text = (TextView) findViewById(R.id.step5Text);
        step5Text.setText(TranslationManager.translate(R.string.step5_content));
        TextView step6Title = (TextView) findViewById(R.id.step6Title);
        step6Title.setText(TranslationManager.translate(R.string.step6));
        TextView step6Text = (TextView) findViewById(R.id.step6Text);
        step6Text.setText(TranslationManager.translate(R.string.step6_content));
        TextView step7Title = (TextView) findViewById(R.id.step7Title);
        step7Title.setText(TranslationManager.translate(R.string.step7));
        TextView step7Text = (TextView) findViewById(R.id.step7Text);
        step7Text.setText(TranslationManager.translate(R.string.step7_content));
        TextView introductionTitle = (TextView) findViewById(R.id.introduction_title);
        introductionTitle.setText(TranslationManager.translate(R.string.introduction_title));
        String noteText = userData.getNoteText(parsedDate);
        noteEditText.setText(noteText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("currentStep", currentStep.ordinal());
        super.onSaveInstanceState(outState);
    }

    /**
     * Advances one step at a time. At STEP_7 or STEP_ALL it shows the checked icon, saves
     * completion and syncs it unless the day was already complete, and closes the activity.
     */
    public void onClick(View view) {
        switch (currentStep) {
            case STEP_1:
                currentStep = READING.STEP_2;
                updateContent();
                updateButtonView();
                break;
            case STEP_2:
                currentStep = READING.STEP_3;
                updateContent();
                updateButtonView();
                break;
            case STEP_3:
                currentStep = READING.STEP_4;
                updateContent();
                updateButtonView();
                break;
            case STEP_4:
                currentStep = READING.STEP_5;
                updateContent();
                updateButtonView();
                break;
            case STEP_5:
                currentStep = READING.STEP_6;
                updateContent();
                updateButtonView();
                break;
            case STEP_6:
                currentStep = READING.STEP_7;
                updateContent();
                updateButtonView();
                break;
            case STEP_7:
            case STEP_ALL:
                ImageView foot = (ImageView) findViewById(R.id.buttonIconView);
                foot.setBackgroundResource(R.mipmap.final_step_checked);
                if (!markCompleted) {
                    application.saveDailyCompelete(parsedDate);
                    DailyBreadApplication.getInstance().getSyncMan().syncProgressData(true);
                }
                finish();
                break;
        }
    }

    private Tracker mTracker;

    /**
     * The previous and next icons show the numbers of the neighbouring steps. STEP_1 leaves the
     * previous icon as it was because its layout is hidden. INTRO and MEDIT have no case.
     */
    private void updateButtonView() {
        ImageView prevBtnIconView = (ImageView) findViewById(R.id.prevButtonIconView);
        TextView textView = (TextView) findViewById(R.id.buttonTextView);
        ImageView imageView = (ImageView) findViewById(R.id.buttonIconView);

        switch (currentStep) {
            case STEP_1:
                textView.setText(TranslationManager.translate(R.string.next_step));
                imageView.setBackgroundResource(R.mipmap.step2_gray);
                break;
            case STEP_2:
                prevBtnIconView.setBackgroundResource(R.mipmap.step1_gray);
                textView.setText(TranslationManager.translate(R.string.next_step));
                imageView.setBackgroundResource(R.mipmap.step3_gray);
                break;
            case STEP_3:
                prevBtnIconView.setBackgroundResource(R.mipmap.step2_gray);
                textView.setText(TranslationManager.translate(R.string.next_step));
                imageView.setBackgroundResource(R.mipmap.step4_gray);
                break;
            case STEP_4:
                prevBtnIconView.setBackgroundResource(R.mipmap.step3_gray);
                textView.setText(TranslationManager.translate(R.string.next_step));
                imageView.setBackgroundResource(R.mipmap.step5_gray);
                break;
            case STEP_5:
                prevBtnIconView.setBackgroundResource(R.mipmap.step4_gray);
                textView.setText(TranslationManager.translate(R.string.next_step));
                imageView.setBackgroundResource(R.mipmap.step6_gray);
                break;
            case STEP_6:
                prevBtnIconView.setBackgroundResource(R.mipmap.step5_gray);
                textView.setText(TranslationManager.translate(R.string.next_step));
                imageView.setBackgroundResource(R.mipmap.step7_gray);
                break;
            case STEP_7:
            case STEP_ALL:
                prevBtnIconView.setBackgroundResource(R.mipmap.step6_gray);
                textView.setText(TranslationManager.translate(R.string.complete_step));
                if (markCompleted) {
                    imageView.setBackgroundResource(R.mipmap.final_step_checked);
                } else {
                    imageView.setBackgroundResource(R.mipmap.final_step);
                }
                break;
        }
    }

    /**
     * Brings back the seven-step layout and hides the introduction and meditation views, then
     * shows one step, or all of them for STEP_ALL. The share button is visible on steps 2, 4 and 6
     * and in STEP_ALL; elsewhere it is INVISIBLE so it keeps its space.
     */
    private void updateContent() {
        sevenStepsLayout.setVisibility(View.VISIBLE);
        introductionLayout.setVisibility(View.GONE);
        meditationLayout.setVisibility(View.GONE);

        switch (currentStep) {
            case STEP_1:
                step1Layout.setVisibility(View.VISIBLE);
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.GONE);
                step4Layout.setVisibility(View.GONE);
                step5Layout.setVisibility(View.GONE);
                step6Layout.setVisibility(View.GONE);
                step7Layout.setVisibility(View.GONE);
                prevBtnLayout.setVisibility(View.GONE);
                facebookButtonLayout.setVisibility(View.INVISIBLE);
                break;
            case STEP_2:
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);
                step3Layout.setVisibility(View.GONE);
                step4Layout.setVisibility(View.GONE);
                step5Layout.setVisibility(View.GONE);
                step6Layout.setVisibility(View.GONE);
                step7Layout.setVisibility(View.GONE);
                prevBtnLayout.setVisibility(View.VISIBLE);
                facebookButtonLayout.setVisibility(View.VISIBLE);
                break;
            case STEP_3:
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.VISIBLE);
                step4Layout.setVisibility(View.GONE);
                step5Layout.setVisibility(View.GONE);
                step6Layout.setVisibility(View.GONE);
                step7Layout.setVisibility(View.GONE);
                prevBtnLayout.setVisibility(View.VISIBLE);
                facebookButtonLayout.setVisibility(View.INVISIBLE);
                break;
            case STEP_4:
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.GONE);
                step4Layout.setVisibility(View.VISIBLE);
                step5Layout.setVisibility(View.GONE);
                step6Layout.setVisibility(View.GONE);
                step7Layout.setVisibility(View.GONE);
                prevBtnLayout.setVisibility(View.VISIBLE);
                facebookButtonLayout.setVisibility(View.VISIBLE);
                break;
            case STEP_5:
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.GONE);
                step4Layout.setVisibility(View.GONE);
                step5Layout.setVisibility(View.VISIBLE);
                step6Layout.setVisibility(View.GONE);
                step7Layout.setVisibility(View.GONE);
                prevBtnLayout.setVisibility(View.VISIBLE);
                facebookButtonLayout.setVisibility(View.INVISIBLE);
                break;
            case STEP_6:
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.GONE);
                step4Layout.setVisibility(View.GONE);
                step5Layout.setVisibility(View.GONE);
                step6Layout.setVisibility(View.VISIBLE);
                step7Layout.setVisibility(View.GONE);
                prevBtnLayout.setVisibility(View.VISIBLE);
                facebookButtonLayout.setVisibility(View.VISIBLE);
                break;
            case STEP_7:
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.GONE);
                step4Layout.setVisibility(View.GONE);
                step5Layout.setVisibility(View.GONE);
                step6Layout.setVisibility(View.GONE);
                step7Layout.setVisibility(View.VISIBLE);
                prevBtnLayout.setVisibility(View.VISIBLE);
                facebookButtonLayout.setVisibility(View.INVISIBLE);
                break;
            case STEP_ALL:
                step1Layout.setVisibility(View.VISIBLE);
                step2Layout.setVisibility(View.VISIBLE);
                step3Layout.setVisibility(View.VISIBLE);
                step4Layout.setVisibility(View.VISIBLE);
                step5Layout.setVisibility(View.VISIBLE);
                step6Layout.setVisibility(View.VISIBLE);
                step7Layout.setVisibility(View.VISIBLE);
                // In STEP_ALL the previous button is made INVISIBLE, so it keeps its space but
                // cannot be used.
                prevBtnLayout.setVisibility(View.INVISIBLE);
                facebookButtonLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Reloads the verse WebView with the chosen version, translating it on every call, and paints
     * that version's indicator black.
     */
    private void printBible(BIBLE_VERSION bibleVer) {
        switch(bibleVer) {
            case RCUV:
                bibleWebView.loadDataWithBaseURL(null,HTML_START+ TranslationManager.translate(verRCUV) + HTML_END, "text/html", "utf-8", null);
                verRCUVIndicator.setBackgroundColor(Color.BLACK);
                verNstnUVIndicator.setBackgroundColor(Color.WHITE);
                break;
            case NSTRNUV:
            default:
                bibleWebView.loadDataWithBaseURL(null,HTML_START+ TranslationManager.translate(verNstnUV) + HTML_END, "text/html", "utf-8", null);
                verNstnUVIndicator.setBackgroundColor(Color.BLACK);
                verRCUVIndicator.setBackgroundColor(Color.WHITE);
                break;
        }
    }

    /**
     * Turns footnote links into Bootstrap popovers. For each a.f link whose href contains
     * "footnote", the "#" is removed to form an id, such as "#x-footnote" becoming "x-footnote".
     * The first p.footnote inside the aside with that id then becomes the popover text, and the
     * focus trigger closes the popover when focus leaves. Null input gives an empty string.
     */
    private String editHintPopOver(String srcHtml,boolean isRCUV) {
        // turn footnote links into popovers
        if (srcHtml == null) {
            return "";
        }
        Document jsd = Jsoup.parse(srcHtml, "utf-8");
        Elements theEs = jsd.select("a[class=f]");

        for (Element el : theEs) {
            String aHref = el.attr("href").replace("#","");
            if (aHref.contains("footnote")) {
                Elements eAsides = jsd.select("aside[id=" + aHref + "]");
                if (eAsides == null || eAsides.size() <= 0) {
                    continue;
                }
                Elements eFootnotes = eAsides.get(0).select("p[class=footnote]");
                if (eFootnotes != null && eFootnotes.size() > 0) {
                    el.attr("href", "#");
                    el.attr("data-container", "body");
                    el.attr("data-toggle", "popover");
                    el.attr("data-trigger", "focus");
                    el.attr("data-placement", "bottom");
                    el.attr("data-content", eFootnotes.get(0).text());
                }
            }
        };

        // keep the plain RCUV text for sharing
        if (isRCUV) {
            // jsd.text() flattens the whole parsed document into one plain string for sharing.
            clipboardBibleVerse = jsd.text();
        }

        // Returns the whole document as serialized by Jsoup, including the html, head and body
        // wrappers that Jsoup.parse adds, before printBible wraps it again in HTML_START.
        return jsd.toString();
    }

    private void showIntroductionContext() {

        // displayedIntro is shared with showIntroductionInAudioMode, so whichever runs first
        // builds the single intro WebView. The supplementary button is set up on every visit,
        // since audio mode hides it.
        TextView supplementaryTextView = findViewById(R.id.supplmentory_button);
        supplementaryTextView.setText(TranslationManager.translate(getResources().getString(R.string.supplmentory)));

        // This local variable shadows the field of the same name and holds the schedule's
        // reference file for this day.
        String referenceFile = todayReadingSchedule.referenceFile;

        String allIntroduction = "";
        if (referenceFile.equals("") ) {
            supplementaryTextView.setVisibility(View.GONE);
        } else {
            supplementaryTextView.setVisibility(View.VISIBLE);
            // An html reference opens in BookSuppActivity. Anything else is loaded as a PDF
            // through FileUtils and handed to an outside viewer through FileProvider with read
            // permission. A missing viewer is only logged.
            final String refFilename = TranslationManager.translateResourceFile(referenceFile);
            supplementaryTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String url = refFilename;
                        if (url.endsWith("html")) {
                            Intent i = new Intent(DailyActivity.this, BookSuppActivity.class);
                            i.putExtra("filename", url);
                            startActivity(i);
                        } else {
                            File pdfFile = FileUtils.loadPdf(DailyActivity.this, refFilename);
                            Uri pdfUri = FileProvider.getUriForFile(DailyActivity.this, getString(R.string.file_provider_authority), pdfFile);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(pdfUri, "application/pdf");
                            startActivity(intent);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ActivityNotFoundException actEx) {
                        Log.e("DEBUG", "Activity not found: " + actEx);
                    }
                }
            });
        }

        if (!displayedIntro) {
            final String introFile = todayReadingSchedule.outlineFile;
            List<String> introList = ResourceFileParser.parseContentFile(this, introFile);
            // For .txt outlines, lines are joined with two <br> tags, and empty lines add no
            // separator. For example, ["A", "", "B"] becomes "A<br><br>B". Other outline files are
            // concatenated as they are.
            if (introFile.endsWith(".txt")) {
                for (String intro : introList) {
                    if (!allIntroduction.equals("") && !intro.equals("")) {
                        allIntroduction += "<br><br>";
                    }
                    allIntroduction += intro;
                }
            } else {
                for (String intro : introList) {
                    allIntroduction += intro;
                }
            }

            // The intro WebView is created in code with a default font size of 18. It keeps that
            // size until the next font-size change, which reaches it as a child of
            // introductionLayout.
            final WebView introWebView = new WebView(this, null);
            introWebView.setPadding(0,0,0,20);
            WebSettings wv = introWebView.getSettings();
            wv.setDefaultFontSize(18);

            String html = HTML_START+ TranslationManager.translate(allIntroduction) + HTML_END;
            introWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
            introductionLayout.addView(introWebView);
            displayedIntro = true;
        }
        // Shows only the introduction and hides the share button, which has no meaning on this
        // view.
        sevenStepsLayout.setVisibility(View.GONE);
        introductionLayout.setVisibility(View.VISIBLE);
        meditationLayout.setVisibility(View.GONE);
        facebookButtonLayout.setVisibility(View.GONE);
    }

    /**
     * The audio variant hides the supplementary button and leaves the seven-step layout visible,
     * so the introduction sits above the steps and track 101 can scroll to it.
     */
    private void showIntroductionInAudioMode() {

        TextView supplementaryTextView = findViewById(R.id.supplmentory_button);
        supplementaryTextView.setVisibility(View.GONE);
        if (!displayedIntro) {

            final String introFile = todayReadingSchedule.outlineFile;
            List<String> introList = ResourceFileParser.parseContentFile(this, introFile);
            String allIntroduction = "";
            if (introFile.endsWith(".txt")) {
                for (String intro : introList) {
                    if (!allIntroduction.equals("") && !intro.equals("")) {
                        allIntroduction += "<br><br>";
                    }
                    allIntroduction += intro;
                }
            } else {
                for (String intro : introList) {
                    allIntroduction += intro;
                }
            }

            final WebView introWebView = new WebView(this, null);

            introWebView.setPadding(0,0,0,20);
            WebSettings wv = introWebView.getSettings();
            wv.setDefaultFontSize(18);

            String html = HTML_START+ TranslationManager.translate(allIntroduction) + HTML_END;
            introWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
            introductionLayout.addView(introWebView);
            displayedIntro = true;
        }
        introductionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the meditation view from scratch on each visit. Note fields are numbered from 0 in
     * the order they appear, and that number must match the fieldNum of the cached answers.
     */
    private void showMeditationContext() {
        meditationLayout.removeAllViews();
        List<String> medList = ResourceFileParser.parseContentFile(this, todayReadingSchedule.meditationFile);
        int listsize = medList.size();
        int index = 0;
        int medNoteIndex = 0;
        boolean noteTrigger = false;

        for (String meditation : medList) {
            Log.d("MED", "Data: " + meditation);
            // a note field follows an entry whose next line is empty
            noteTrigger = index != listsize - 1 && medList.get(index + 1).equals("");
            index++;
            if (meditation.equals("")) {
                continue;
            }
            LinearLayout superLayout = new LinearLayout(this);
            superLayout.setPadding(0,0,0,20);
            superLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setPadding(0,0,0,5);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            AutoBreakTextView medTextView = new AutoBreakTextView(this, null);
            medTextView.setText(TranslationManager.translate(meditation));
            medTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            linearLayout.addView(medTextView);
            superLayout.addView(linearLayout);

            if (noteTrigger) {
                EditText edText = new EditText(this);
                edText.setBackgroundColor(Color.LTGRAY);
                edText.setMinLines(3);
                edText.setGravity(Gravity.TOP);
                // The cached answer is shown translated. Because the watcher is added after this
                // setText, loading the text does not write it back to the cache.
                String noteText = getMedNoteFromCache(medNoteIndex);
                if (noteText != null) {
                    edText.setText(TranslationManager.translate(noteText));
                }
                // A final copy of the index is needed so the watcher can use it. Each keystroke
                // stores the field's current text under this index.
                final int medNoteIndex_f = medNoteIndex;
                // keep the note cache in sync with the edit text
                edText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        setMedNoteCache(medNoteIndex_f, s.toString());
                    }
                });
                superLayout.addView(edText);
                noteTrigger = false;
                medNoteIndex++;
            }
            meditationLayout.addView(superLayout);
        }
        sevenStepsLayout.setVisibility(View.GONE);
        introductionLayout.setVisibility(View.GONE);
        meditationLayout.setVisibility(View.VISIBLE);
        facebookButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Returns the text of the first cached answer with this field number, or null when there is
     * none.
     */
    private String getMedNoteFromCache(int fieldNum) {
        for (MedNoteItem item : medNoteItemList) {
            if (item.fieldNum == fieldNum) {
                return item.text;
            }
        }
        return null;
    }

    /**
     * Updates every cached item with this field number, or appends a new one when none matches, so
     * the onPause save includes newly typed answers.
     */
    private void setMedNoteCache(int fieldNum, String text) {
        boolean found = false;

        for (MedNoteItem item : medNoteItemList) {
            if (item.fieldNum == fieldNum) {
                found = true;
                item.text = text;
            }
        }
        if (found == false) {
            MedNoteItem item = new MedNoteItem();
            item.fieldNum = fieldNum;
            item.text = text;
            medNoteItemList.add(item);
        }
    }

    /**
     * Same as the two-argument version, but it also stores the question text on a matching item or
     * on the new one.
     */
    private void setMedNoteCache(int fieldNum, String qText,String text) {
        boolean found = false;

        for (MedNoteItem item : medNoteItemList) {
            if (item.fieldNum == fieldNum) {
                found = true;
                item.questionText = qText;
                item.text = text;
            }
        }
        if (found == false) {
            MedNoteItem item = new MedNoteItem();
            item.questionText = qText;
            item.fieldNum = fieldNum;
            item.text = text;
            medNoteItemList.add(item);
        }
    }


    /**
     * Keeps only the text between the first and second "</h3>", for example "a</h3>b</h3>c" gives
     * "b". If the result still contains "</h4>", the original text is split on it and the second
     * piece is kept. Then all tags are removed and a newline is added.
     */
    private String formatContentforTextView(String content) {
        final String source = content;
        if (content.contains("</h3>")) {
            String[] contentArray = content.split("</h3>");
            if (contentArray.length > 1) {
                content = contentArray[1];
            }
        }
        if (content.contains("</h4>")) {
            String[] contentArray = source.split("</h4>");
            if (contentArray.length > 1) {
                content = contentArray[1];
            }
        }
        // Removes every tag, so "<b>x</b>" becomes "x".
        if (content.contains("<") && content.contains(">")) {
            content = content.replaceAll("<[^>]*>","");
        }
        content = content + "\n";
        return content;
    }

    /**
     * Walks the layout, recursing into nested LinearLayouts only. TextViews, which include
     * EditText fields, get the new text size, and WebViews get it as their default font size.
     */
    private void changeFontSize(LinearLayout layout, int size) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof AutoBreakTextView) {
                ((AutoBreakTextView) view).setTextSize(size);
            } else if (view instanceof TextView) {
                ((TextView) view).setTextSize(size);
            } else if (view instanceof LinearLayout) {
                changeFontSize((LinearLayout) view, size);
            } else if (view instanceof WebView) {
                ((WebView) view).getSettings().setDefaultFontSize(size);
            }
        }
    }

    /**
     * The message is made of three translated pieces: the "already" string, add or delete, and the
     * bookmark tab name.
     */
    private void showSnackBarForBookmark(boolean isAdded) {
        int messageResId = isAdded ? R.string.add : R.string.delete;
        String message = TranslationManager.translate(R.string.already) +
                TranslationManager.translate(messageResId) +
                TranslationManager.translate(R.string.tab_bookmark);
        Snackbar.make(sevenStepsLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    private void showSnackBar(String message) {
        // Anchored to sevenStepsLayout, like the bookmark confirmation.
        Snackbar.make(sevenStepsLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Applies one size to the seven-step and introduction layouts; the meditation layout is not
     * included.
     */
    private void changeFontSize(int fontSize) {
        changeFontSize(sevenStepsLayout, fontSize);
        changeFontSize(introductionLayout, fontSize);
    }

    /**
     * Returns true when every string in subset is found in superset; an empty subset gives true.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String str : subset) {
            if (!superset.contains(str)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces only the last match, for example replaceLast("a-b-c", "-", "+") gives "a-b+c". With
     * an empty toReplace, lastIndexOf returns the string length, so the replacement is appended.
     */
    private String replaceLast(String string, String toReplace, String replacement) {
        int pos = string.lastIndexOf(toReplace);
        if (pos > -1) {
            return string.substring(0, pos)
                    + replacement
                    + string.substring(pos + toReplace.length(), string.length());
        } else {
            return string;
        }
    }

    /**
     * The order of these constants matters, because onSaveInstanceState stores the ordinal and
     * onCreate maps it back.
     */
    private enum READING {
        INTRO, MEDIT, STEP_1, STEP_2, STEP_3, STEP_4, STEP_5, STEP_6, STEP_7, STEP_ALL;
    }
    /**
     * Set in onCreate before anything reads it, and then changed by the drawer, the step buttons
     * and the audio mode switch.
     */
    private READING currentStep;

    /**
     * The constant names are stored in preferences through name(), so renaming one would make a
     * saved choice fall back to NSTRNUV.
     */
    private enum BIBLE_VERSION {
        NSTRNUV, RCUV;
    }
}
