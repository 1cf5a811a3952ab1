/*
 * Lets the user build a share card from their own notes plus an optional Bible verse and daily
 * content excerpt, then post it to Facebook through the Graph API. The verse and content panels
 * start as grey prompts. Tapping one opens ClipboardActivity with the source text and a word
 * limit, and onActivityResult fills the panel with the chosen text, a right-aligned footer and a
 * fitted font size. On share, the whole layout is saved as a PNG in the cache directory. After
 * confirmation, publishFacebook4 uploads that file as a photo, or posts the notes alone to the
 * feed when neither panel was filled. Login state lives in the SDK's current access token, and the
 * estimated font size is kept in application preferences across calls.
 */
package com.dalletra.dailybread.daily;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.ProfilePictureView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.DailyBreadPreferences;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.util.TranslationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Screen for composing and publishing a share card; it returns the user's notes to its caller when
 * closed with Back.
 */
public class FBShareActivity extends AppCompatActivity {
	/**
	 * Request codes that onActivityResult uses to tell which panel a ClipboardActivity result
	 * belongs to.
	 */
	public static final int INTENT_BIBLE_VERSE = 10001;
	public static final int INTENT_DAILY_TEXT = 10002;
	/**
	 * Extra keys read from the launching intent in onCreate; a missing key yields null text.
	 */
	public static final String INTENT_DATA_BIBLE_VERSE = "INTENT_DATA_BIBLE_VERSE";
	public static final String INTENT_DATA_BIBLE_VERSE_TAG ="INTENT_DATA_BIBLE_VERSE_TAG";
	public static final String INTENT_DATA_DAILY_TEXT = "INTENT_DATA_DAILY_TEXT";
	public static final String INTENT_DATA_DAILY_TEXT_TAG ="INTENT_DATA_DAILY_TEXT_TAG";
	public static final String INTENT_DATA_USER_NOTES = "INTENT_DATA_USER_NOTES";
	/**
	 * Key under which ClipboardActivity's result intent carries the chosen text.
	 */
	public static final String INTENT_RESULT_TEXT = "INTENT_RESULT_TEXT";
    private static final String ANA = "Google Analytics";
    /**
     * Line height divided by text size of the verse view, measured once on first layout; for
     * example, a 48 px line over 40 px text gives 1.2. It stays 0 until measured.
     */
    protected float fontSpacingRatio;

    private static final String TAG = "FBShareActivity";
    private Tracker mTracker;
	private CallbackManager callbackManager ;
	private Toolbar toolbar;
	private TextView bibleVerseTextView;
	private TextView dailyContentTextView;
	private TextView userNotesTextView;
	private LinearLayout shareLayout;
	private TextView fbCancel;
    /**
     * Reference tags appended after the chosen text in each panel's footer.
     */
    private String bibleVerseFooterTag;
    private String dailyContentFooterTag;

    /**
     * PNG name set each time share is tapped with changes; publishFacebook4 rebuilds the path from
     * it. It is null until the first snapshot.
     */
    private String currentSharedFileName;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the application's database before the screen is used again if it is absent.
        if (DailyBreadApplication.getInstance().getDatabase() == null) {
            DailyBreadApplication.getInstance().initialize();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// get the data from intent
		String userNotesText = getIntent().getExtras().getString(INTENT_DATA_USER_NOTES);
		// Declared final so the click listeners below can capture them and hand them to
		// ClipboardActivity.
		final String bibleVerseText = getIntent().getExtras().getString(INTENT_DATA_BIBLE_VERSE);
		final String dailyContentText = getIntent().getExtras().getString(INTENT_DATA_DAILY_TEXT);
		bibleVerseFooterTag = getIntent().getExtras().getString(INTENT_DATA_BIBLE_VERSE_TAG);
		dailyContentFooterTag = getIntent().getExtras().getString(INTENT_DATA_DAILY_TEXT_TAG);


        setContentView(R.layout.activity_fbshare);
		// setup the action bar (title bar)
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeAsUpIndicator(R.mipmap.actionbar_icon);
		ab.setTitle(TranslationManager.translate(R.string.facebook_title));

		shareLayout = (LinearLayout)findViewById(R.id.share_layout);

		// setup the User notes
		shareLayout.setDrawingCacheEnabled(true);
		userNotesTextView = (TextView)findViewById(R.id.user_notes);
		userNotesTextView.setText(userNotesText);

		// setup the Add Bible verse button
		bibleVerseTextView = (TextView)findViewById(R.id.share_bible_verse);
		bibleVerseTextView.setText(TranslationManager.translate(R.string.add_bible_verse));
		bibleVerseTextView.setTextColor(Color.GRAY);
		bibleVerseTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(FBShareActivity.this,ClipboardActivity.class);
				intent.putExtra("INTENT_DATA_TEXT", bibleVerseText);
				intent.putExtra("INTENT_TITLE_TEXT", getString(R.string.clipboard_title_bible_verse));
				// maxWordAllowed is the 150-word field declared further down.
				intent.putExtra("INTENT_MAX_WORD_ALLOWED",maxWordAllowed);
				startActivityForResult(intent, INTENT_BIBLE_VERSE);
			}
		});
		// estimate the font size once the view has been laid out
		bibleVerseTextView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			       // The setMaxWord guard makes the estimate run only on this view's first layout
			       // in each activity instance; later resizes are ignored.
			       if (v.equals(bibleVerseTextView)&&!setMaxWord) {
						TextView  testView = (TextView)v;
						Log.d("DailyBread",">>> Font size: "+(int)testView.getTextSize()+" lineHeight: "+testView.getLineHeight()+" font ScaleX:"+testView.getTextScaleX());
						Log.d("DailyBread",">>> View width: "+v.getWidth()+" height: "+v.getHeight());
						setMaxWord = true;
						// lineHeight is an int and getTextSize a float, so this is a float
						// division.
						fontSpacingRatio = bibleVerseTextView.getLineHeight() / bibleVerseTextView.getTextSize() ;
						// estimate the font size
				        int estimatedFontSize = estimateFontSize(bibleVerseTextView.getWidth(), bibleVerseTextView.getHeight());
						// estimateFontSize already stores this value, so this write repeats the
						// same number.
						DailyBreadApplication.getInstance().getPreferences().setInt("com.dalletra.dailybread.fb_font_size", estimatedFontSize);
				}
			}
		});

		// setup the Add daily content button
		dailyContentTextView = (TextView)findViewById(R.id.share_daily_content);
		dailyContentTextView.setText(TranslationManager.translate(R.string.add_daily_content));
		dailyContentTextView.setTextColor(Color.GRAY);
		dailyContentTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(FBShareActivity.this,ClipboardActivity.class);
				intent.putExtra("INTENT_DATA_TEXT", dailyContentText);
				intent.putExtra("INTENT_TITLE_TEXT", getString(R.string.clipboard_title_daily_content));
				intent.putExtra("INTENT_MAX_WORD_ALLOWED",maxWordAllowed);
				startActivityForResult(intent, INTENT_DAILY_TEXT);
			}
		});

		// setup the FB Cancel/Connect
		fbCancel = (TextView)findViewById(R.id.fbCancel);
		fbCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // The label text doubles as the connection state: the disconnect label means a
                // logged-in user, anything else starts a login.
                if (fbCancel.getText().toString().equals(TranslationManager.translate(R.string.facebook_disconnect))) {
                    //  log out the user here
                    disconnectYesNoAlert(TranslationManager.translate(R.string.facebook_logout_heading),
                            TranslationManager.translate(R.string.facebook_logout));
                } else {
                    // connect to the Facebook
                    connectFaceBook4();
                }
			}
		});

       // connect to the Facebook
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // Login results reach this callback only because onActivityResult forwards every result to
        // callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
        new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG,"onSuccess: "+ loginResult.getAccessToken().getUserId());
                if (AccessToken.getCurrentAccessToken() != null) {
                    Profile profile = Profile.getCurrentProfile();
                    // After a fresh login the profile may still be loading.
                    String name = profile != null ? profile.getName() : "";
                    String welcomeMessage = "Hello " + name + "!";
                    Log.d(TAG,welcomeMessage);
                    fbCancel.setText(TranslationManager.translate(R.string.facebook_disconnect));
                    TextView usernameText = (TextView)findViewById(R.id.fbUsername);
                    usernameText.setText(name);
                    ProfilePictureView profilePictureView;
                    profilePictureView = (ProfilePictureView) findViewById(R.id.fbImageView);
                    // The picture is keyed by the user id from the new token, not by the profile,
                    // which may still be null.
                    profilePictureView.setProfileId(loginResult.getAccessToken().getUserId());
                }
            }

            @Override
            public void onCancel() {
                Log.d(TAG,"onCancel");
                fbCancel.setText(TranslationManager.translate(R.string.facebook_connect));
            }

            @Override
            public void onError(FacebookException e) {
                Log.d(TAG,"onError: "+ e.toString());
                fbCancel.setText(TranslationManager.translate(R.string.facebook_connect));
            }
        });
        // With an existing token this starts the publish-permission login flow again on every
        // creation, which refreshes the label and profile views through the callback.
        if (AccessToken.getCurrentAccessToken() != null) {
            // reconnect if the user is already logged in
            connectFaceBook4();
        }

        // Obtain the shared Tracker instance.
        mTracker = DailyBreadApplication.getInstance().getDefaultTracker();
        Log.i(ANA, "Setting screen name: " + getString(R.string.facebook_button));
        mTracker.setScreenName(getString(R.string.facebook_button));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Publish permission requested at login; it is needed for the posts made in publishFacebook4.
     */
    private static final List<String> PERMISSIONS =Arrays.asList("publish_actions");
    private boolean pendingPublishReauthorization = false;
    /**
     * Same value as wordLimit in estimateFontSize, but the two are separate constants.
     */
    private int maxWordAllowed = 150;
	private boolean setMaxWord = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_share, menu);
        final MenuItem addItem = menu.findItem(R.id.action_share);
        addItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == R.id.action_share)
        {
            // create the image including user notes, bible verse and text
            if (haveChanges()) {
                // run() is called directly, so the snapshot and file write finish on the UI thread
                // before the confirm dialog appears.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // create the bitmap file
                        shareLayout.buildDrawingCache();
                        // Captures the layout exactly as drawn now, including the notes, panels
                        // and footers.
                        Bitmap bitmap = Bitmap.createBitmap(shareLayout.getDrawingCache());
                        // save the image to cache dir
                        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                        // The name has second resolution, and it is kept in the field so
                        // publishFacebook4 can find this file later.
                        currentSharedFileName = "FBShared_"+timeStamp + ".png";
                        storeImage(bitmap,new File(DailyBreadPreferences.DEFAULT_CACHE_DIR + File.separator
                                        + currentSharedFileName));
                        // recycle the bitmap resource
                        bitmap.recycle();
                    }
                };
                runnable.run();
            }
            // The dialog is shown even without changes; in that case publishing posts the notes
            // text only.
            postYesNoAlert(getString(R.string.facebook_post_heading), getString(R.string.facebook_post));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onBackPressed() {
		// remember user's input text notes
		String userNotesText = userNotesTextView.getText() == null ? new String() :
                userNotesTextView.getText().toString();

		// create the return intent
		Intent intent = new Intent();
		// The caller receives the notes under this key, so edits survive leaving the screen.
		intent.putExtra("INTENT_RESULT_USER_NOTES", userNotesText);
		// set the return intent
		setResult(RESULT_OK,intent);
		// end current activity and return to last activity
		finish();
	}

	private boolean haveChanges() {
		// A panel counts as changed once its text no longer equals its translated prompt; either
		// panel changing is enough.
		return !bibleVerseTextView.getText().toString().equals(TranslationManager.translate(R.string.add_bible_verse)) ||
				!dailyContentTextView.getText().toString().equals(TranslationManager.translate(R.string.add_daily_content));
	}

    /**
     * Saves the bitmap, resized to 800 pixels wide, as a PNG file.
     */
    private void storeImage(Bitmap mBitmap,final File mediaFile) {
        // A null file ends the save early; the share then finds no image on disk.
        if (mediaFile == null) {
            Log.d(TAG, "Error creating media file, check storage permissions: ");
            return;
        }

        Log.d(TAG,"storeImage to "+mediaFile.getAbsolutePath());

        try {
            FileOutputStream fos = new FileOutputStream(mediaFile);
            // resize the image to 800 width
            int widthOrig = mBitmap.getWidth();
            int heightOrig = mBitmap.getHeight();
            int width = 800; // default width
            // Keeps the aspect ratio; for example, a 1080x1500 snapshot becomes 800 wide and
            // 1500*800/1080 = 1111 high after truncation.
            int height = (int)((float)(heightOrig * width) / (float)widthOrig); // default height
            Bitmap mBitmapResized = Bitmap.createScaledBitmap(mBitmap, width, height, true);
            // PNG is lossless, so the quality value 80 has no effect.
            mBitmapResized.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.close();
            mBitmapResized.recycle();
            // Registers the new file with the media scanner; the listener only logs the resulting
            // path and URI.
            MediaScannerConnection.scanFile(this,
                    new String[] { mediaFile.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
    }

	/**
	 * Searches for a pixel font size at which a width x height box holds 150 to 170 words. It
	 * starts from the last stored size and moves it up or down by one each pass.
	 */
	private int estimateFontSize(int width, int height) {
        // Starts from the stored size, or 6 if none was stored yet.
        int fontSize = DailyBreadApplication.getInstance().getPreferences().getInt("com.dalletra.dailybread.fb_font_size",6);
		int wordLimit = 150;
        int maxLoop = 50;
        int wordCount = 0;
        // At most 50 steps; the first step always decreases because wordCount starts at 0.
        while ( maxLoop > 0) {
            if (wordCount > wordLimit) {
                fontSize++;
            } else {
                fontSize--;
            }
            // Rough number of words per line, with integer division.
            int wordCountWidth = width / fontSize - 1 ;
            // Multiplies words per line by the lines that fit in the height minus one. Trace for
            // width 600, height 400, ratio 1.2, starting at 40: size 39 gives 14 per line times
            // 7.38 lines, or 103 words. The size keeps dropping through 38 (106), 37 (117), 36
            // (121), 35 (133) and 34 (138) to 33, which gives 17 times 8.93, or 151.
            wordCount = (int)(wordCountWidth
                  *  ((height - fontSize*(fontSpacingRatio-1))
                  / (fontSize*fontSpacingRatio) -1)  // -1 to reduce the word count
            );

            Log.d("FBShareActivity"," word count width:" + wordCountWidth  + "word count height" + (height / ( fontSize*fontSpacingRatio) -1));
            Log.d("FBShareActivity"," font size:" + fontSize + " wordcount:" + wordCount);
            maxLoop--;
            // Stops once the count lands in the 150 to 170 window, so the example above returns
            // 33.
            if (wordCount <= wordLimit + 20  && wordCount >= wordLimit){
                break;
            }
        }
        // The size is stored even when all 50 steps pass without reaching the window.
        DailyBreadApplication.getInstance().getPreferences().setInt("com.dalletra.dailybread.fb_font_size",fontSize);
        return fontSize;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the SDK so login results reach the registered callback; the
        // request code checks below then handle the panel results.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INTENT_BIBLE_VERSE) {
			String textResult = data.getStringExtra(INTENT_RESULT_TEXT);
			if (textResult != null && textResult.length() > 0) {
                // A stored 0 means no estimate has been saved yet, so one is made now from the
                // verse view's size.
                int fontSize = DailyBreadApplication.getInstance().getPreferences().getInt("com.dalletra.dailybread.fb_font_size",0);
                if (fontSize == 0) {
                    // do the estimation again in case the user didn't go through font size calculation step before
                    fontSize = estimateFontSize(bibleVerseTextView.getWidth(), bibleVerseTextView.getHeight());
                }
                // set the bible verse
				String footer = getString(R.string.footer_share_bible_verse) + " " + bibleVerseFooterTag  + getString(R.string.bible_verse_part);
                String text = textResult + "\n" + footer;
				SpannableString spanText = new SpannableString(TranslationManager.translate(text));
				// The span starts just after the newline, at textResult.length() + 1, so only the
				// footer line is right-aligned.
				spanText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), textResult.length() + 1, textResult.length() + 1 + footer.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The estimate is in pixels, so the size is applied in px units rather than sp.
				bibleVerseTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				bibleVerseTextView.setText(spanText);
				bibleVerseTextView.setTextColor(Color.BLACK);
			}
		} else if (requestCode == INTENT_DAILY_TEXT) {
			String textResult = data.getStringExtra(INTENT_RESULT_TEXT);
			if (textResult != null && textResult.length() > 0) {
                int fontSize = DailyBreadApplication.getInstance().getPreferences().getInt("com.dalletra.dailybread.fb_font_size",0);
                if (fontSize == 0) {
                    // do the estimation again in case the user didn't go through font size calculation step before
                    fontSize = estimateFontSize(bibleVerseTextView.getWidth(), bibleVerseTextView.getHeight());
                }
                // set the daily content
				String footer = getString(R.string.footer_share_daily_content) +" "+ dailyContentFooterTag;
				String text = textResult + "\n" + footer;
				SpannableString spanText = new SpannableString(TranslationManager.translate(text));
				spanText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), textResult.length() + 1, textResult.length() + 1 + footer.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        		dailyContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				dailyContentTextView.setText(spanText);
				dailyContentTextView.setTextColor(Color.BLACK);
			}
		}
	}

    protected void connectFaceBook4() {
        // Starts the SDK login flow; the result returns through onActivityResult to the registered
        // callback.
        LoginManager.getInstance().logInWithPublishPermissions(this, PERMISSIONS);
    }

    protected void publishFacebook4(){
        // The notes view is an EditText in the layout; its current text becomes the post message.
        EditText mEditText = (EditText)findViewById(R.id.user_notes);
        Bundle params = new Bundle();
        params.putString("message",mEditText.getText().toString());
        params.putBoolean("no_story", false);
        String mediaFile = (DailyBreadPreferences.DEFAULT_CACHE_DIR + File.separator
              + currentSharedFileName);
        // The image is attached only when a panel was filled, matching the endpoint chosen below.
        if (haveChanges()) {
        	// prepare the photo file to be published
            Log.d("FBShare", "clipboard text is selected");

            // Reads the PNG saved by the last share tap; decodeFile returns null if the file is
            // missing or unreadable.
            Bitmap clipTxt = BitmapFactory.decodeFile(mediaFile);
            if (clipTxt != null) {
                Log.d("FBShare", "size:" + clipTxt.getWidth() + "x" + clipTxt.getHeight());
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Re-encodes the decoded image to PNG bytes, which the Graph request uploads as
                // the photo source.
                clipTxt.compress(Bitmap.CompressFormat.PNG,90,byteArrayOutputStream );
                params.putByteArray("source", byteArrayOutputStream.toByteArray());
            }
        }
        GraphRequest.Callback callback= new GraphRequest.Callback() {

            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error =response.getError();
                if(error != null){
                    // On failure the toast shows a fixed prefix followed by the server's error
                    // message.
                    Toast.makeText(FBShareActivity.this.getApplicationContext(), TranslationManager.translate("未能分享靈修筆記到Facebook\n"+error.getErrorMessage()), Toast.LENGTH_SHORT)
                            .show();
                }else{
                    Toast.makeText(FBShareActivity.this.getApplicationContext(), TranslationManager.translate(R.string.facebook_success), Toast.LENGTH_LONG)
                            .show();

                }


            }
        };
        // Filled panels post to the photo endpoint with the notes as the caption; otherwise the
        // notes go to the feed as a text post.
        if (haveChanges()) {
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/photos", params, HttpMethod.POST, callback);
            request.executeAsync();
        } else {
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", params, HttpMethod.POST, callback);
            request.executeAsync();
        }
    }
    /**
     * Returns true if every element of subset is in superset, so an empty subset always yields
     * true.
     */
    private boolean isSubsetOf(Collection<String> subset,Collection<String> superset){

        for(String string:subset){
            if (!superset.contains(string)){
                return false;
            }
        }
        return  true;
    }
    private void disconnectYesNoAlert(String title,String msg) {
        AlertDialog.Builder adb=new AlertDialog.Builder(this);

        adb.setMessage(msg).setTitle(title)

                .setPositiveButton(TranslationManager.translate(R.string.logout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Logging out clears the SDK token and resets the label, so the next tap
                        // on it starts a login.
                        LoginManager.getInstance().logOut();
                        fbCancel.setText(TranslationManager.translate(R.string.facebook_connect));
                        TextView usernameText = (TextView) findViewById(R.id.fbUsername);
                        usernameText.setText("");
                        ProfilePictureView profilePictureView;
                        profilePictureView = (ProfilePictureView) findViewById(R.id.fbImageView);
                        // A null id clears the displayed profile picture.
                        profilePictureView.setProfileId(null);



                    }
                })

                .setNegativeButton(TranslationManager.translate("取消"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    private void postYesNoAlert(String title,String msg) {
        AlertDialog.Builder adb=new AlertDialog.Builder(this);

        adb.setMessage(TranslationManager.translate(msg)).setTitle(TranslationManager.translate(title))

                .setPositiveButton(TranslationManager.translate(R.string.facebook_post_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                            // The token is checked when the user confirms, so a logout after the
                            // dialog opened shows the alert instead of posting.
                            if (AccessToken.getCurrentAccessToken() != null) {
                                publishFacebook4();
                            } else {
                                // show alert
                                AlertDialog.Builder alert = new AlertDialog.Builder(FBShareActivity.this);
                                alert.setTitle(TranslationManager.translate(R.string.facebook_alert_header));
                                alert.setMessage(TranslationManager.translate(R.string.facebook_alert_message));
                                alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                                alert.show();
                            }


                    }
                })

                .setNegativeButton(TranslationManager.translate("取消"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }
}
