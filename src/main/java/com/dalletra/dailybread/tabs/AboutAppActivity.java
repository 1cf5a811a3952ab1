/*
 * Shows the about screen. onCreate fills the page once from content files read as lines, plus an
 * HTML image table; each text is concatenated and translated before display. onResume sets the
 * action bar title and section headings through the translation manager each time the screen
 * returns. The two update callbacks required by the base activity do nothing here.
 */
package com.dalletra.dailybread.tabs;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalletra.dailybread.R;
import com.dalletra.dailybread.util.ResourceFileParser;
import com.dalletra.dailybread.util.TranslationManager;

import java.util.List;

public class AboutAppActivity extends BaseTabActivity {
	private final String FILE_ABOUT_APPS = "issues/2020Q1/About.txt";
	private final String FILE_EDITOR_WORDS = "issues/2023Q4/Q4_Editor.txt";
	private final String FILE_CORRECTION_NOTICE = "";
	
	/**
	 * Image markup for the version table. It is translated as a string, then wrapped between
	 * HTML_START and HTML_END, and its relative src resolves against the asset base URL used when
	 * loading.
	 */
	private final String BIBLE_VERSION_PNG = "<img src=\"bibleVersionTable-TC.png\" width=\"100%\"\\/>";
	
	/**
	 * Opens the page and defines inline CSS for sup, h3, h4 and a custom chapter element.
	 */
	private static final String HTML_START = 
			"<html>" +
			"<body>" +
			"<head>" +
			"<style>" +

								"sup { " +
								"vertical-align: super; " +
								"font-size: smaller; " +
								"color: red; " +
								"}" +

								"h3 { " +
								"display: block; " +
								"font-size: 120%; " +
								"margin-top: 1em;" +
								"margin-bottom: 1em; " +
								"margin-left: 0; " +
								"margin-right: 0;" +
								"font-weight: bold; " +
								"color: brown " +
								"}" +

								"h4 { " +
								"display: block; " +
								"margin-top: 1.33em; " +
								"margin-bottom: 1.33em; " +
								"margin-left: 0; " +
								"margin-right: 0; " +
								"font-weight: bold " +
								"}" +

								"chapter { font-size: 120%; font-weight: bold; color: brown }" +

			"</style>" +
			"</head>";

	private static final String HTML_END =
			"</body>" +
			"</html>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_app);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// Returns the toolbar installed just above, so it is non-null here.
		ActionBar actionBar = getSupportActionBar();

		//Enabling Up / Back navigation
		actionBar.setDisplayHomeAsUpEnabled(true);

		//Setting title in the ACTION BAR
        actionBar.setTitle(TranslationManager.translate(R.string.about_apps));

        TextView textAppIntro = (TextView) findViewById(R.id.intro_content);
		TextView textEditor = (TextView) findViewById(R.id.editor_content);
        TextView textNotice = (TextView) findViewById(R.id.notice_content);
        
        // print BIBLE version table
        WebView webView = (WebView) findViewById(R.id.bible_version_table);
        String translatedTCImage=TranslationManager.translate(BIBLE_VERSION_PNG);
        String htmlTxt = HTML_START + translatedTCImage+HTML_END;
        webView.loadDataWithBaseURL("file:///android_asset/", htmlTxt, "text/html", "utf-8", null);

        // print about apps
        String appIntro = "";
        // A blank line becomes a paragraph break of two newlines, and other lines are joined with
        // no separator. For example, the lines "A", "", "B" give "A\n\nB".
        List<String> textLines = ResourceFileParser.parseContentFile(this, FILE_ABOUT_APPS);
        for (String line : textLines) {
        	if(line.equals("")) {
        		appIntro += "\n\n";
        	}  else {
        		appIntro += line;
        	}
        }
        textAppIntro.setText(TranslationManager.translate(appIntro));
        
        String editorWords = "";
        textLines = ResourceFileParser.parseContentFile(this, FILE_EDITOR_WORDS);
        // Unlike the intro, a blank line here adds only one newline.
        for (String line : textLines) {
        	if(line.equals("")) {
        		editorWords += "\n";
        	}  else {
        		editorWords += line;
        	}
        }
        textEditor.setText(TranslationManager.translate(editorWords));
        
        // show correction notices if any
        textLines = ResourceFileParser.parseContentFile(this, FILE_CORRECTION_NOTICE);
        // The notice layout is made visible only when the parser returns a list rather than null;
        // nothing here hides it again.
        if (textLines != null) {
            findViewById(R.id.notice_layout).setVisibility(View.VISIBLE);;
        	
            String noticeText = "";
            for (String line : textLines) {
            	if(line.equals("")) {
            		noticeText += "\n\n";
            	}  else {
            		noticeText += line;
            	}
            }
            textNotice.setText(TranslationManager.translate(noticeText));
        }
	}

	@Override
	void notifiedUIUpdated() {
		
	}

	@Override
	void updateUI(String data) {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Title and headings are set again on every resume, so they follow the current translation
		// option when the screen returns.
		ActionBar actionBar = getSupportActionBar();
		//Enabling Up / Back navigation
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(TranslationManager.translate(R.string.about_apps));
        
        TextView textTitle;
        textTitle = (TextView) findViewById(R.id.intro_title);
        textTitle.setText(TranslationManager.translate(R.string.app_intro));
        
        textTitle = (TextView) findViewById(R.id.editor_title);
        textTitle.setText(TranslationManager.translate(R.string.editor_words));
        
        textTitle = (TextView) findViewById(R.id.signature_end);
        textTitle.setText(TranslationManager.translate(R.string.signature_end));
	}
}
