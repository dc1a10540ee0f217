/*
 * Runs the editing screen for the image document held in StartActivity.deformerDoc. It wires the
 * toolbar buttons and the slide-in bars (tools with size and strength, presets, and the power seek
 * bar), and it forwards touches to the document. The document calls back through the ViewHolder
 * methods to refresh the image, the undo and redo buttons, and the play state. Send mode swaps the
 * editing buttons for four effect previews plus save and send. Saves run on worker threads that
 * report to UI-thread Handlers through msg.arg1 codes: up to 100 is a percent, 101 means done and
 * 1000 means error. onCreate finishes at once unless the document holds a live initial or scaled
 * bitmap.
 */
package com.calroren.deformerplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DeformScreen extends Activity implements View.OnClickListener, ViewHolder,TmpSaver ,SeekBar.OnSeekBarChangeListener, AsyncFacebookRunner.RequestListener {

	/**
	 * Static so code outside this instance can reach the view. It is assigned in onCreate, and
	 * viewToImage falls back to the input point while it is null.
	 */
	public static DeformScreenView imageView;


	/**
	 * The button arrays in initBtns are sized from these counts and filled by exactly that many
	 * findViewById calls, so adding a button means changing both.
	 */
	private static int NUM_TOOLS = 7;
	private static int NUM_SIZES = 3;
	private static int NUM_PRESETS = 4;
	private static int NUM_STRENGTH = 3;
	/**
	 * Refreshed from Prefs.darkBckg each time play or hideShowButtons runs, and read by
	 * updatePlayState to pick the dark or light icons.
	 */
	public static boolean useBlackBckg = false;
	/**
	 * Static, so onCreate can restore the mode through setSendMode(sendMode) when a new instance
	 * of the screen is created.
	 */
	private static boolean sendMode = false;
	
	// ---- tool select ---
	private ImageButton btnTools,btnUndo, btnRedo, btnPresets,btnHide, btnLevel,btnSave,btnPlay;
	private View barTools;
	private RelativeLayout  barStrength, barSizes;
	private RelativeLayout barPresets;
	private RelativeLayout barShare;
	private boolean showToolTips = false;
	/**
	 * Set by SaveTmpPhoto and SaveTmpAnimation, reset to null by their worker thread on failure,
	 * and returned by GetTmpSavedFileName.
	 */
	String tmpSavedFileName;

	private View adsView;
	// ---- end ----
	private ImageButton btnNext,btnSend,btnEffectNo, btnEffect1, btnEffect2, btnEffect3;
	private View barEffects;

	private SharedPreferences mPrefs;

	private RelativeLayout barPower;
	private View bannerView = null;

	/**
	 * These flags mirror bar visibility; ProcessMouseEvent and onBackPressed test them to decide
	 * whether a touch or back press only closes a bar.
	 */
	private boolean barToolsOnScreen = false;
	private boolean barPresetsOnScreen = false;
	private boolean barShareOnScreen = false;
	/**
	 * Flipped only at the end of hideShowButtons; while false, updateUndoRedo leaves the undo and
	 * redo buttons alone.
	 */
	private boolean buttonsOnScreen = true;
	/**
	 * True while the power bar is open; DontProcessMouseEvent returns false whenever this is
	 * false.
	 */
	private boolean seekBarOnScreen = false;
	/**
	 * Index 0 holds the plain square crop and indexes 1 to 3 hold the processed previews;
	 * setSendMode(false) drops all four.
	 */
	private Bitmap[] effectsBMs = new Bitmap[4];
	private ImageButton[] toolBtns;
	private ImageButton[] sizeBtns;
	private ImageButton[] strengthBtns;
	private ImageButton[] presetBtns;
	private HorizontalScrollView presetGallery;
	private SeekBar seekBar;
	
	/**
	 * Side of the square preview bitmaps in pixels, so each preview is 72×72.
	 */
	private final int EFFECT_BTN_SIZE = 72;
	/**
	 * Index into toolBtns, in the order move, zoom in, zoom out, rotate left, rotate right, bomb,
	 * undo; setTools switches on the same numbers.
	 */
	int curToolID;
	/**
	 * Index into sizeBtns, where 0 is small, 1 is mid and 2 is large; onCreate starts it at 1.
	 */
	int curToolSize;
	/**
	 * Index into strengthBtns, where 0 is strength_h, 1 is strength_m and 2 is strength_l;
	 * onCreate starts it at 0.
	 */
	int curToolStrength;

	/**
	 * Fills the four button arrays and registers this activity as their click listener. Tool, size
	 * and strength buttons come from the layout; preset buttons are built in code, one per name in
	 * deformerDoc.presets. It finishes by highlighting the current selections.
	 */
	private void initBtns() {
		toolBtns = new ImageButton[NUM_TOOLS];
		sizeBtns = new ImageButton[NUM_SIZES];
		// Sized from the document's preset list rather than from a fixed count, so getPreset and
		// preset follow whatever names the document holds.
		presetBtns = new ImageButton[StartActivity.deformerDoc.presets.length];
		strengthBtns = new ImageButton[NUM_STRENGTH];

		int i = 0;
		toolBtns[i++] = (ImageButton) findViewById(R.id.tool_move);
		toolBtns[i++] = (ImageButton) findViewById(R.id.tool_zoomin);
		toolBtns[i++] = (ImageButton) findViewById(R.id.tool_zoomout);
		toolBtns[i++] = (ImageButton) findViewById(R.id.tool_rotleft);
		toolBtns[i++] = (ImageButton) findViewById(R.id.tool_rotright);
		toolBtns[i++] = (ImageButton) findViewById(R.id.tool_bomb);
		toolBtns[i++] = (ImageButton) findViewById(R.id.tool_undo);
		for (i = 0; i < NUM_TOOLS; i++) {
			toolBtns[i].setOnClickListener(this);
		}

		i = 0;
		sizeBtns[i++] = (ImageButton) findViewById(R.id.tool_small);
		sizeBtns[i++] = (ImageButton) findViewById(R.id.tool_mid);
		sizeBtns[i++] = (ImageButton) findViewById(R.id.tool_large);
		for (i = 0; i < NUM_SIZES; i++) {
			sizeBtns[i].setOnClickListener(this);
		}

		presetGallery = (HorizontalScrollView) findViewById(R.id.gallery_presets);
		
		LinearLayout topLinearLayout = new LinearLayout(this);
		topLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		int len = StartActivity.deformerDoc.presets.length;
		
		// Can return null when external storage is not available; the decode below checks for
		// this.
		File dir = getExternalCacheDir();
		
		for (i = 0; i < len; i++) {
			presetBtns[i] = new ImageButton(this);
			presetBtns[i].setOnClickListener(this);
			// Icons are read from the external cache as <preset>_ico.jpg. A missing file, or no
			// external cache (storage unmounted), leaves the button with no image.
			String path =dir+"/"+StartActivity.deformerDoc.presets[i]+"_ico.jpg";
            Bitmap bm = dir == null ? null : BitmapFactory.decodeFile(path);
			presetBtns[i].setImageBitmap(bm);
			
			topLinearLayout.addView(presetBtns[i]);
		}
		// All preset buttons go into one horizontal LinearLayout, because a HorizontalScrollView
		// holds a single child and scrolls it.
		presetGallery.addView(topLinearLayout);
		

		i = 0;
		// The order is high, mid, low, so index 0 is the strong setting that onCreate selects by
		// default.
		strengthBtns[i++] = (ImageButton) findViewById(R.id.strength_h);
		strengthBtns[i++] = (ImageButton) findViewById(R.id.strength_m);
		strengthBtns[i++] = (ImageButton) findViewById(R.id.strength_l);
		
		for (i = 0; i < NUM_STRENGTH; i++) {
			strengthBtns[i].setOnClickListener(this);
		}

		setBtnStatus();
	}

	/**
	 * Gives exactly one button per group the selected background, by comparing each index with the
	 * matching cur field. An index outside a group's range leaves every button in that group
	 * unselected.
	 */
	private void setBtnStatus() {
		int i;
		for (i = 0; i < NUM_TOOLS; i++) {
			if (i == curToolID)
				toolBtns[i].setBackgroundResource(R.drawable.btn_bkg_sel);
			else
				toolBtns[i].setBackgroundResource(R.drawable.btn_bkg);
		}
		for (i = 0; i < NUM_SIZES; i++) {
			if (i == curToolSize)
				sizeBtns[i].setBackgroundResource(R.drawable.btn_bkg_sel);
			else
				sizeBtns[i].setBackgroundResource(R.drawable.btn_bkg);
		}
		for (i = 0; i < NUM_STRENGTH; i++) {
			if (i == curToolStrength)
				strengthBtns[i].setBackgroundResource(R.drawable.btn_bkg_sel);
			else
				strengthBtns[i].setBackgroundResource(R.drawable.btn_bkg);
		}
	}

	/**
	 * Builds the four 72×72 previews from a centered square crop of the current bitmap. For an
	 * 800×600 image, s = 600 and dx = 100, so src is (100, 0, 700, 600) scaled into 72×72; a
	 * 600×800 image gives dy = 100 instead.
	 */
	private void createEffectsBMs() {
		int w = EFFECT_BTN_SIZE;
		int h = EFFECT_BTN_SIZE;

		// RGB_565 has no alpha channel and uses two bytes per pixel.
		Bitmap.Config conf = Bitmap.Config.RGB_565; // see other conf types
		effectsBMs[0] = Bitmap.createBitmap(w, h, conf); // this creates a MUTABLE bitmap
		effectsBMs[1] = Bitmap.createBitmap(w, h, conf); // this creates a MUTABLE bitmap
		effectsBMs[2] = Bitmap.createBitmap(w, h, conf); // this creates a MUTABLE bitmap
		effectsBMs[3] = Bitmap.createBitmap(w, h, conf); // this creates a MUTABLE bitmap
		
		// Only effectsBMs[0] is drawn through a Canvas; the other three are written by HandDrawNDK
		// from it.
		Canvas canvas = new Canvas(effectsBMs[0]);

		int wI = StartActivity.deformerDoc.getCurBitmap().getWidth();
		int hI = StartActivity.deformerDoc.getCurBitmap().getHeight();

		int s = 0;
		int dx = 0;
		int dy = 0;
		if (wI > hI) {
			s = hI;
			dx = (wI - hI) / 2;
		} else {
			s = wI;
			dy = (hI - wI) / 2;
		}

		Rect src = new Rect(dx, dy, dx+s, dy+s);
		RectF dst = new RectF(0, 0, w, h);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		canvas.drawBitmap(StartActivity.deformerDoc.getCurBitmap(), src, dst, paint);
		
		// render the effect previews from the centered square crop
		com.zenvetec.deformer.DeformerDoc.HandDrawNDK(effectsBMs[0],effectsBMs[1],0);
		// Effect numbers 0 to 2 here match applyEffect(0) to applyEffect(2) on effect1 to effect3,
		// while effectNo shows the unprocessed crop.
		com.zenvetec.deformer.DeformerDoc.HandDrawNDK(effectsBMs[0],effectsBMs[2],1);
		com.zenvetec.deformer.DeformerDoc.HandDrawNDK(effectsBMs[0],effectsBMs[3],2);
	}

	/**
	 * Switches between editing and send mode, toggling button visibility to match, and then tells
	 * the document through setEffectsMode. Entering send mode rebuilds the previews from the
	 * current bitmap each time.
	 */
	private void setSendMode(boolean b) {
		sendMode = b;

		if (sendMode == false) {

			// Drops the preview references so the next switch into send mode renders them again
			// from the current image.
			for(int i=0; i<4; i++)
				effectsBMs[i] = null;

			btnTools.setVisibility(View.VISIBLE);
			// Undo and redo are not simply made visible; updateUndoRedo shows each one only if the
			// document can undo or redo.
			updateUndoRedo();
			btnPresets.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.VISIBLE);
			btnPlay.setVisibility(View.VISIBLE);
			btnLevel.setVisibility(View.VISIBLE);
			btnHide.setVisibility(View.VISIBLE);
			btnSave.setVisibility(View.INVISIBLE);
			btnSend.setVisibility(View.INVISIBLE);
			barEffects.setVisibility(View.INVISIBLE);
		} else {
			// Open bars are closed first so their on-screen flags do not keep capturing touches in
			// send mode.
			hideBarPresets();
			hideBarTools();
			hideBarPower();

			// create btn effects icons
			createEffectsBMs();

			btnEffectNo.setImageBitmap(effectsBMs[0]);
			btnEffect1.setImageBitmap(effectsBMs[1]);
			btnEffect2.setImageBitmap(effectsBMs[2]);
			btnEffect3.setImageBitmap(effectsBMs[3]);

			btnTools.setVisibility(View.INVISIBLE);
			btnUndo.setVisibility(View.INVISIBLE);
			btnRedo.setVisibility(View.INVISIBLE);
			btnPresets.setVisibility(View.INVISIBLE);
			btnNext.setVisibility(View.INVISIBLE);
			btnPlay.setVisibility(View.INVISIBLE);
			btnLevel.setVisibility(View.INVISIBLE);
			btnHide.setVisibility(View.INVISIBLE);
			btnSave.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.VISIBLE);
			barEffects.setVisibility(View.VISIBLE);
		}

		StartActivity.deformerDoc.setEffectsMode(b);
	}

	/**
	 * Requests landscape when width is at least height, so a 1000×1000 image is landscape and
	 * 600×800 is portrait. It uses initialImage when present, otherwise scaledBitmap, and requests
	 * nothing when both are null.
	 */
	private void correctOrientation() {
		if (StartActivity.deformerDoc.initialImage != null) {
			if(StartActivity.deformerDoc.initialImage.getWidth()>=StartActivity.deformerDoc.initialImage.getHeight())
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			if(StartActivity.deformerDoc.scaledBitmap != null)
				if(StartActivity.deformerDoc.scaledBitmap.getWidth()>=StartActivity.deformerDoc.scaledBitmap.getHeight())
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default selection is tool 0 (move), size 1 (mid) and strength 0 (high).
		curToolID = 0;
		curToolSize = 1;
		curToolStrength = 0;


		// Registered first so the document can call back into this screen as soon as it starts
		// working.
		StartActivity.deformerDoc.setViewHolder(this);

		// The screen closes only when both the initial image and the scaled bitmap are missing or
		// recycled; either one alone is enough to continue.
		if (StartActivity.deformerDoc.initialImage == null || StartActivity.deformerDoc.initialImage.isRecycled())
			if (StartActivity.deformerDoc.scaledBitmap == null || StartActivity.deformerDoc.scaledBitmap.isRecycled()) {
				finish();
				return;
			}

		// Preferences are read on every create, and onActivityResult reads them again after the
		// settings screen returns.
		StartActivity.deformerDoc.oldStyleUndo = Prefs.oldStyleUndo(this);
		StartActivity.showTooltips = Prefs.showToolTips(this);

		// Correct screen orientation
		correctOrientation();

		// If inflating the layout throws, only a toast is shown and the rest of setup is skipped.
		try {
			setContentView(R.layout.deformscreen);
		} catch (Exception ex) {
			Toast.makeText(this, getString(R.string.cantload),Toast.LENGTH_LONG).show();
			return;
		}

		imageView = (DeformScreenView) findViewById(R.id.image_view);

		barTools = findViewById(R.id.bar_tools);
		barSizes = (RelativeLayout)findViewById(R.id.bar_sizes);
		barStrength = (RelativeLayout)findViewById(R.id.bar_strength);
		barPresets = (RelativeLayout) findViewById(R.id.bar_presets);
		barPower = (RelativeLayout) findViewById(R.id.bar_power);
        // Lets showBarPower move focus onto the power bar through requestFocus while the device is
        // in touch mode.
        barPower.setFocusableInTouchMode(true);

		barEffects = findViewById(R.id.bar_effects);

		btnEffectNo = (ImageButton) findViewById(R.id.effectNo);
		btnEffectNo.setOnClickListener(this);

		btnEffect1 = (ImageButton) findViewById(R.id.effect1);
		btnEffect1.setOnClickListener(this);

		btnEffect2 = (ImageButton) findViewById(R.id.effect2);
		btnEffect2.setOnClickListener(this);

		btnEffect3 = (ImageButton) findViewById(R.id.effect3);
		btnEffect3.setOnClickListener(this);

		btnNext = (ImageButton)findViewById(R.id.next);
		btnNext.setOnClickListener(this);

		btnSend = (ImageButton)findViewById(R.id.send);
		btnSend.setOnClickListener(this);

		btnTools = (ImageButton)findViewById(R.id.tools);
		btnTools.setOnClickListener(this);

		btnUndo = (ImageButton)findViewById(R.id.undo);
		btnUndo.setOnClickListener(this);

		btnRedo = (ImageButton)findViewById(R.id.redo);
		btnRedo.setOnClickListener(this);

		btnPresets = (ImageButton)findViewById(R.id.presets);
		btnPresets.setOnClickListener(this);

		btnHide = (ImageButton)findViewById(R.id.hide);
		btnHide.setOnClickListener(this);

		btnLevel = (ImageButton)findViewById(R.id.level);
		btnLevel.setOnClickListener(this);

		btnSave = (ImageButton)findViewById(R.id.save);
		btnSave.setOnClickListener(this);

		btnPlay = (ImageButton)findViewById(R.id.play);
		btnPlay.setOnClickListener(this);

        seekBar = (SeekBar)findViewById(R.id.power);
        seekBar.setOnSeekBarChangeListener(this);

		adsView = findViewById(R.id.adsplace);

		initBtns();
		hideBarTools();

		// The document learns the default tool before any touch reaches it.
		StartActivity.deformerDoc.setSelectedTool(curToolID, curToolSize, curToolStrength);

		updateUndoRedo();
		updatePower(StartActivity.deformerDoc.getPower());

		// A private preferences file that holds the Facebook access token and expiry, read by
		// faceBook and deleteFacebook.
		mPrefs = getSharedPreferences("com.zenvetec.fb", Context.MODE_PRIVATE);
		
		// onDestroy tests the same flag before calling stopAdsInView, so starting and stopping the
		// banner stay paired.
		if (StartActivity.noAdsOnDeformScreen == false) {
			//start ads view
			bannerView = AdsManager.startAdsInView(this);
		}

		// Reapplies the static mode, so a new instance opens in send mode if the previous one was
		// in it.
		setSendMode(sendMode);

	}

	/**
	 * Scales the document to w×h and shows the result. The presets button is hidden when the
	 * document finds no faces.
	 */
	public void InitialScaleBitmap(int w, int h) {
		StartActivity.deformerDoc.scaleBitmap(w, h, false);

		if (StartActivity.deformerDoc.getNumFaces() == 0)
			btnPresets.setVisibility(View.INVISIBLE);
		else
			btnPresets.setVisibility(View.VISIBLE);

		imageView.setImageBitmap(StartActivity.deformerDoc.getCurBitmap());

		// tooltip only while enabled in prefs and for the first few launches
		showToolTips = StartActivity.showTooltips;
		if (showToolTips) {
			final SharedPreferences sPrefs = this.getSharedPreferences("tooltip", 0);
			SharedPreferences.Editor editor = sPrefs.edit();
			// The counter grows by one on each call while tooltips are enabled, and the tip shows
			// only for counts 1 to 3. For example, the fourth call stores 4 and shows nothing.
			long launch_count = sPrefs.getLong("tooltip_count", 0) + 1;
			editor.putLong("tooltip_count", launch_count);
			editor.commit();

			if (launch_count < 4)
				ToolTip.show(this, R.string.movetip);
		}
	}

	/**
	 * Returns the document's result for the touch, or true when the touch is not forwarded. In
	 * send mode every touch is swallowed. An open tools bar closes and the same event still
	 * reaches the document. An open presets or share bar closes on finger up, and its touches are
	 * not forwarded.
	 */
	public boolean ProcessMouseEvent(MotionEvent ev) {
		boolean newAction = true;

		if (sendMode == true)
			return true;

		if (barToolsOnScreen) {
			hideBarTools();
			newAction = StartActivity.deformerDoc.ProcessMouseEvent(ev);
		} else {
			if (barPresetsOnScreen) {
				// ACTION_MASK strips the pointer index bits, so multi-touch events compare
				// correctly with ACTION_UP.
				if ((ev.getAction() & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_UP)
					hideBarPresets();
			} else if (barShareOnScreen) {
				if ((ev.getAction() & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_UP)
					hideBarShare();
			} else 
				newAction = StartActivity.deformerDoc.ProcessMouseEvent(ev);
		} 
		return newAction;
	}

	@Override
	public PointF viewToImage(PointF pt) {
		// Without a view the point is returned unchanged.
		if(imageView==null) return pt;
		return imageView.viewToImage(pt);
	}

	@Override
	public void updateImage() {
        // Posted to the UI thread so the document can call this from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                imageView.setImageBitmap(null);
                imageView.setImageBitmap(StartActivity.deformerDoc.getCurBitmap());
            }
        });
	}

	@Override
	public void updateUndoRedo() {
		// While the buttons are hidden, callbacks from the document must not make undo or redo
		// reappear.
		if (buttonsOnScreen) {
			if (StartActivity.deformerDoc.canUndo())
				btnUndo.setVisibility(View.VISIBLE);
			else
				btnUndo.setVisibility(View.INVISIBLE);
			if (StartActivity.deformerDoc.canRedo())
				btnRedo.setVisibility(View.VISIBLE);
			else
				btnRedo.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void updatePlayState() {
		// While playing, the pause icon is dark or light according to useBlackBckg. While stopped
		// with the dark setting, play_dark is used only when the buttons are hidden.
		if (StartActivity.deformerDoc.isOnPlay()) {
			if (useBlackBckg)
            {
                btnPlay.setImageResource(R.drawable.pause_dark);
            }
			else
            {
                btnPlay.setImageResource(R.drawable.pause);
            }
		} else {
			if (useBlackBckg)
				btnPlay.setImageResource((!buttonsOnScreen)?R.drawable.play_dark:R.drawable.play);
			else {
                btnPlay.setImageResource(R.drawable.play);
            }

		}
	}

	@Override
	public void updatePower(int v) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pause and resume are forwarded so the document can stop and restart its own work with
		// the activity.
		StartActivity.deformerDoc.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StartActivity.deformerDoc.pause();
	}

	/**
	 * Finds the pressed button by identity among the tool buttons. A view from another group
	 * leaves n at -1 and changes nothing. Otherwise it pushes the new choice to the document and
	 * redraws the highlights.
	 */
	private void selectTool(View v) {
		int n = -1;
		for (int i = 0; i < NUM_TOOLS; i++)
			if (toolBtns[i] == v) {
				n = i;
				break;
			}
		if (n != -1) {
			curToolID = n;

			setTools();
			setBtnStatus();

		}
	}

	/**
	 * Same lookup as selectTool, applied to the size buttons, so tool icons and the document pick
	 * up the new size.
	 */
	private void selectToolSize(View v) {
		int n = -1;
		for (int i = 0; i < NUM_SIZES; i++)
			if (sizeBtns[i] == v) {
				n = i;
				break;
			}
		if (n != -1) {
			curToolSize = n;

			setTools();
			setBtnStatus();
		}
	}

	/**
	 * Same lookup for the strength buttons; setTools passes the new strength to the document.
	 */
	private void selectToolStrength(View v) {
		int n = -1;
		for (int i = 0; i < NUM_STRENGTH; i++)
			if (strengthBtns[i] == v) {
				n = i;
				break;
			}
		if (n != -1) {
			curToolStrength = n;

			setTools();
			setBtnStatus();
		}
	}

	/**
	 * Returns the preset index or -1. onClick checks this before switching on ids because preset
	 * buttons are made in code with no id set.
	 */
	private int getPreset(View v) {
		int len = presetBtns.length;
		for (int i=0; i<len; i++) {
			if (v == presetBtns[i])
				return i;
		}
		return -1;
	}

	
	public void onClick(View v) {
		
		// Preset buttons are matched by identity first, and everything else is dispatched by view
		// id.
		int presetID = getPreset(v);
		
		if(presetID != -1) {
			preset(presetID);
		}else {
			switch (v.getId()) {
			case R.id.play:
				if (useBlackBckg)
					FlurryAgent.logEvent("Deformer2:Play button (black bckg)");
				else
					FlurryAgent.logEvent("Deformer2:Play button (pattern bckg)");
				play();
				break;
			case R.id.hide:
				hideShowButtons();
				break;
			case R.id.tools:
				// The tools, presets and level buttons each close the other bars first, so at most
				// one bar is open at a time.
				hideBarPresets();
				hideBarShare();
				hideBarPower();
				if (barToolsOnScreen)
					hideBarTools();
				else
					showBarTools();

				FlurryAgent.logEvent("Deformer2:Select tool button");
				break;
			case R.id.presets:
				hideBarTools();
				hideBarShare();
				hideBarPower();
				if (barPresetsOnScreen)
					hideBarPresets();
				else
					showBarPresets();
				FlurryAgent.logEvent("Deformer2:Presets button");
				break;
			case R.id.level:
				hideBarPresets();
				hideBarTools();
				hideBarShare();
				if (seekBarOnScreen)
					hideBarPower();
				else
					showBarPower();
				break;

			case R.id.redo:
				FlurryAgent.logEvent("Deformer2:Redo button");
				hideBarPresets();
				hideBarTools();
				hideBarShare();
				hideBarPower();
				StartActivity.deformerDoc.redo();
				break;
			case R.id.undo:
				hideBarPresets();
				hideBarTools();
				hideBarShare();
				hideBarPower();
				StartActivity.deformerDoc.undo();
				if (StartActivity.deformerDoc.oldStyleUndo)
					FlurryAgent.logEvent("Deformer2:Undo button old style");
				else
					FlurryAgent.logEvent("Deformer2:Undo button new style");
				break;
			case R.id.next:
				setSendMode(true);
				break;
			case R.id.send:
				FlurryAgent.logEvent("Deformer2:Send button");
				hideBarShare();
				new SendPicture(this,this);
				break;
			case R.id.save:
				hideBarShare();
				save();
				break;

			// effectNo passes -1, and effect1 to effect3 pass 0 to 2, the same numbers used to
			// render their previews.
			case R.id.effectNo:
				StartActivity.deformerDoc.applyEffect(-1);
				break;
			case R.id.effect1:
				StartActivity.deformerDoc.applyEffect(0);
				break;
			case R.id.effect2:
				StartActivity.deformerDoc.applyEffect(1);
				break;
			case R.id.effect3:
				StartActivity.deformerDoc.applyEffect(2);
				break;

			case R.id.tool_move:
			case R.id.tool_zoomin:
			case R.id.tool_zoomout:
			case R.id.tool_rotleft:
			case R.id.tool_rotright:
			case R.id.tool_bomb:
			case R.id.tool_undo:
				selectTool(v);
				break;
			case R.id.tool_large:
			case R.id.tool_mid:
			case R.id.tool_small:
				selectToolSize(v);
				break;
			case R.id.strength_h:
			case R.id.strength_m:
			case R.id.strength_l:
				selectToolStrength(v);

				break;
			}
		}
	}

	/**
	 * Toggles between the full toolbar and a bare view of the image. v is the root of the inflated
	 * layout: it gets the pattern background back when showing and becomes fully transparent when
	 * hiding with the dark setting. The hide icon follows the button's shape, using the _up
	 * variants when it is wider than tall and the _right variants otherwise.
	 */
	void hideShowButtons() {

		useBlackBckg = Prefs.darkBckg(this);

		View v =	((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

		if (buttonsOnScreen == false) {
			
			btnTools.setVisibility(View.VISIBLE);
			if (StartActivity.deformerDoc.canUndo())
				btnUndo.setVisibility(View.VISIBLE);
			if (StartActivity.deformerDoc.canRedo())
				btnRedo.setVisibility(View.VISIBLE);
			if (StartActivity.deformerDoc.getNumFaces() != 0)
				btnPresets.setVisibility(View.VISIBLE);

			btnPlay.setImageResource(R.drawable.play);

			Drawable d = getResources().getDrawable(R.drawable.bakgdeform);
			v.setBackgroundDrawable(d);

			if (btnHide.getWidth() > btnHide.getHeight())
				btnHide.setImageResource(R.drawable.hide_up);
			else
				btnHide.setImageResource(R.drawable.hide_right);

			btnLevel.setVisibility(View.VISIBLE);

			showAds();
		} else {
			btnTools.setVisibility(View.INVISIBLE);
			btnUndo.setVisibility(View.INVISIBLE);
			btnRedo.setVisibility(View.INVISIBLE);
			btnPresets.setVisibility(View.INVISIBLE);

			if (useBlackBckg) {
				btnPlay.setImageResource(R.drawable.play_dark);
				v.setBackgroundColor(0x00000000);
			}

			if (btnHide.getWidth() > btnHide.getHeight())
				btnHide.setImageResource(R.drawable.unhide_up);
			else
				btnHide.setImageResource(R.drawable.unhide_right);

			btnLevel.setVisibility(View.INVISIBLE);

			hideAds();
		}
		// Flipped after the branch, so the test above saw the old state.
		buttonsOnScreen = !buttonsOnScreen;
	}

	/**
	 * Shows a list of four save options; the clicked position indexes the actions array, so the
	 * array order and the switch cases must change together.
	 */
	private void save() {
		final Dialog dialog = new Dialog(DeformScreen.this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.saveselector);

		ListView listView = (ListView)dialog.findViewById(R.id.listview);

		String[] actions = { 	getString(R.string.saveasimage),getString(R.string.saveasgif),getString(R.string.saveasfullimage),getString(R.string.saveasdeformation)			
		};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.saveselectoritem, actions);
		listView.setAdapter(adapter); 

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View lv, int position, long id) {

				dialog.dismiss();

				switch(position) {
				case 0:
					FlurryAgent.logEvent("Deformer2:Save photo");
					savePhoto();
					break;
				case 1:
					FlurryAgent.logEvent("Deformer2:Save animation");
					saveGIFAnimation();
					break;
				case 2:
					FlurryAgent.logEvent("Deformer2:Save full size photo");
					saveFullPhoto();
					break;
				case 3:
					FlurryAgent.logEvent("Deformer2:Save deformation (by button)");
					// Set before saving so the start screen knows to reload its project list.
					StartActivity.needLoadProjects = true;
					StartActivity.deformerDoc.saveDeformation();
					break;
				} 
				
			}
		});

		dialog.show();
	}



	/**
	 * Starts or stops playback and swaps the UI for it. Stopping restores the editing buttons only
	 * if they were showing before. Starting hides everything except level and play.
	 */
	private void play() {


		useBlackBckg = Prefs.darkBckg(this);

		View v =	((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

		if (StartActivity.deformerDoc.isOnPlay()) {
			if (buttonsOnScreen) {
				btnTools.setVisibility(View.VISIBLE);
				if (StartActivity.deformerDoc.canUndo())
					btnUndo.setVisibility(View.VISIBLE);
				if (StartActivity.deformerDoc.canRedo())
					btnRedo.setVisibility(View.VISIBLE);
				if (StartActivity.deformerDoc.getNumFaces() != 0)
					btnPresets.setVisibility(View.VISIBLE);
				btnLevel.setVisibility(View.VISIBLE);
				btnPlay.setImageResource(R.drawable.play);

				showAds();

				Drawable d = getResources().getDrawable(R.drawable.bakgdeform);
				v.setBackgroundDrawable(d);
			} else
				btnPlay.setImageResource(useBlackBckg?R.drawable.play_dark:R.drawable.play);

			btnHide.setVisibility(View.VISIBLE);
			StartActivity.deformerDoc.stopPlay();
		} else {
			// With no repers yet and at least one face, the four face presets are applied in this
			// order before playback starts.
			if (StartActivity.deformerDoc.zeroRepers() && StartActivity.deformerDoc.getNumFaces() != 0) {
				StartActivity.deformerDoc.presetNose();
				StartActivity.deformerDoc.presetEyes();
				StartActivity.deformerDoc.presetSmile();
				StartActivity.deformerDoc.presetChin();
			}
			btnTools.setVisibility(View.INVISIBLE);
			btnUndo.setVisibility(View.INVISIBLE);
			btnRedo.setVisibility(View.INVISIBLE);
			btnPresets.setVisibility(View.INVISIBLE);
			btnHide.setVisibility(View.INVISIBLE);
			btnLevel.setVisibility(View.VISIBLE);

			hideAds();

			if (useBlackBckg) {
				v.setBackgroundColor(0x00000000);
				btnPlay.setImageResource(R.drawable.pause_dark);
			}

			StartActivity.deformerDoc.startPlay();
		}

	}

	/**
	 * Indexes 0 to 3 run the built-in nose, eyes, smile and chin presets. Higher indexes load
	 * presets[n] + ".msk" through presetFile. Any exception or OutOfMemoryError is swallowed
	 * without a message.
	 */
	private void preset(int n) {
		hideBarPresets();
		if (n < 4) {
			switch (n) {
			case 0:
				try {
					StartActivity.deformerDoc.presetNose();
				} catch (Exception ex) {
				} catch (OutOfMemoryError ex) {
				}
				break;
			case 1:
				try {
					StartActivity.deformerDoc.presetEyes();
				} catch (Exception ex) {
				} catch (OutOfMemoryError ex) {
				}
				break;
			case 2:
				try {
					StartActivity.deformerDoc.presetSmile();
				} catch (Exception ex) {
				} catch (OutOfMemoryError ex) {
				}
				break;
			case 3:
				try {
					StartActivity.deformerDoc.presetChin();
				} catch (Exception ex) {
				} catch (OutOfMemoryError ex) {
				}
				break;

			}
		} else {
			try {
				StartActivity.deformerDoc.presetFile(this, StartActivity.deformerDoc.presets[n]+".msk");
			} catch (Exception ex) {
			} catch (OutOfMemoryError ex) {
			}
		}
	}

	
	private void showBarPresets() {
		barPresets.setVisibility(View.VISIBLE);
		barPresetsOnScreen = true;
		btnPresets.setBackgroundResource(R.drawable.btn_bkg_sel);
	}

	/**
	 * The background resets along with the flag, so the presets button no longer looks selected.
	 */
	private void hideBarPresets() {
		barPresets.setVisibility(View.INVISIBLE);
		barPresetsOnScreen = false;
		btnPresets.setBackgroundResource(R.drawable.btn_bkg);
	}

	private void showBarShare() {
		barShare.setVisibility(View.VISIBLE);
		barShareOnScreen = true;
	}

	private void hideBarShare() {
		// Acts only once barShare has been assigned.
		if (barShare != null) {
			barShare.setVisibility(View.INVISIBLE);
			barShareOnScreen = false;
		}
	}

	/**
	 * Sets the tools button icon from the current tool and size, then sends tool, size and
	 * strength to the document. Size numbering runs the opposite way from the icon suffix: size 0
	 * (small) uses the ...3 image and size 2 (large) uses ...1. For example, zoom out at size 0
	 * gives zoom_out3. Unknown indexes leave resID at 0.
	 */
	private void setTools() {
		int resID = 0;
		int a = curToolSize;
		switch (curToolID) {
		case 0:
			switch (a) {
			case 0:
				resID = R.drawable.move3;
				break;
			case 1:
				resID = R.drawable.move2;
				break;
			case 2:
				resID = R.drawable.move1;
				break;
			}
			break;
		case 1:
			switch (a) {
			case 0:
				resID = R.drawable.zoom_in3;
				break;
			case 1:
				resID = R.drawable.zoom_in2;
				break;
			case 2:
				resID = R.drawable.zoom_in1;
				break;
			}
			break;
		case 2:
			switch (a) {
			case 0:
				resID = R.drawable.zoom_out3;
				break;
			case 1:
				resID = R.drawable.zoom_out2;
				break;
			case 2:
				resID = R.drawable.zoom_out1;
				break;
			}

			break;

		case 3:
			switch (a) {
			case 0:
				resID = R.drawable.rot_l3;
				break;
			case 1:
				resID = R.drawable.rot_l2;
				break;
			case 2:
				resID = R.drawable.rot_l1;
				break;
			}
			break;
		case 4:
			switch (a) {
			case 0:
				resID = R.drawable.rot_r3;
				break;
			case 1:
				resID = R.drawable.rot_r2;
				break;
			case 2:
				resID = R.drawable.rot_r1;
				break;
			}
			break;

		case 5:
			switch (a) {
			case 0:
				resID = R.drawable.bomb3;
				break;
			case 1:
				resID = R.drawable.bomb2;
				break;
			case 2:
				resID = R.drawable.bomb1;
				break;
			}

			break;
		case 6:
			switch (a) {
			case 0:
				resID = R.drawable.undo3;
				break;
			case 1:
				resID = R.drawable.undo2;
				break;
			case 2:
				resID = R.drawable.undo1;
				break;
			}
			break;
		}
		btnTools.setImageResource(resID);
		setSizesIcones();

		StartActivity.deformerDoc.setSelectedTool(curToolID, curToolSize, curToolStrength);
	}

	/**
	 * Fades the strength bar in over 500 ms, decelerating toward the end.
	 */
	private void showBarStrength() {
		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(500);
		barStrength.setVisibility(View.VISIBLE);
		barStrength.setAnimation(fadeIn);
	}


	/**
	 * The bar is made invisible first and the fade-out animation is attached after.
	 */
	private void hideBarStrength() {
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new DecelerateInterpolator());
		fadeOut.setDuration(500);
		barStrength.setVisibility(View.INVISIBLE);
		barStrength.setAnimation(fadeOut);
	}


	/**
	 * Fetches the three size buttons by id again; these are the same views held in sizeBtns. Large
	 * gets the ...1 icon and small gets ...3, matching setTools.
	 */
	private void setSizesIcones() {
		ImageButton btnLarge = (ImageButton) findViewById(R.id.tool_large);
		ImageButton btnMid = (ImageButton) findViewById(R.id.tool_mid);
		ImageButton btnSmall = (ImageButton) findViewById(R.id.tool_small);

		switch (curToolID) {
		case 0:
			btnLarge.setImageResource(R.drawable.move1);
			btnMid.setImageResource(R.drawable.move2);
			btnSmall.setImageResource(R.drawable.move3);
			break;
		case 1:
			btnLarge.setImageResource(R.drawable.zoom_in1);
			btnMid.setImageResource(R.drawable.zoom_in2);
			btnSmall.setImageResource(R.drawable.zoom_in3);
			break;
		case 2:
			btnLarge.setImageResource(R.drawable.zoom_out1);
			btnMid.setImageResource(R.drawable.zoom_out2);
			btnSmall.setImageResource(R.drawable.zoom_out3);
			break;
		case 3:
			btnLarge.setImageResource(R.drawable.rot_l1);	
			btnMid.setImageResource(R.drawable.rot_l2);
			btnSmall.setImageResource(R.drawable.rot_l3);
			break;

		case 4:
			btnLarge.setImageResource(R.drawable.rot_r1);	
			btnMid.setImageResource(R.drawable.rot_r2);
			btnSmall.setImageResource(R.drawable.rot_r3);
			break;

		case 5:
			btnLarge.setImageResource(R.drawable.bomb1);	
			btnMid.setImageResource(R.drawable.bomb2);
			btnSmall.setImageResource(R.drawable.bomb3);
			break;
		case 6:
			btnLarge.setImageResource(R.drawable.undo1);	
			btnMid.setImageResource(R.drawable.undo2);
			btnSmall.setImageResource(R.drawable.undo3);
			break;
		}		
	}

	private void showBarSizes() {
		// Icons are refreshed first so the sizes shown match the tool that is selected now.
		setSizesIcones();
		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(500);
		barSizes.setVisibility(View.VISIBLE);
		barSizes.setAnimation(fadeIn);
		barSizes.startAnimation(fadeIn);
	}


	/**
	 * Opens the tools, sizes and strength bars together and hides undo, redo, presets and level
	 * while they are open; hideBarTools restores those buttons.
	 */
	private void showBarTools() {
		btnUndo.setVisibility(View.INVISIBLE);
		btnRedo.setVisibility(View.INVISIBLE);
		btnPresets.setVisibility(View.INVISIBLE);
		btnLevel.setVisibility(View.INVISIBLE);



		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(500);
		barTools.setVisibility(View.VISIBLE);
		barTools.startAnimation(fadeIn);


		showBarSizes();
		showBarStrength();
		barToolsOnScreen = true;

		btnTools.setBackgroundResource(R.drawable.btn_bkg_sel);
	}


	/**
	 * Does nothing while the flag is false, which lets onClick and ProcessMouseEvent call it
	 * without checking first. Undo, redo and presets reappear only if the document allows them.
	 */
	private void hideBarTools() {
		if (barToolsOnScreen) {
			btnTools.setVisibility(View.VISIBLE);
			if (StartActivity.deformerDoc.canUndo())
				btnUndo.setVisibility(View.VISIBLE);
			if (StartActivity.deformerDoc.canRedo())
				btnRedo.setVisibility(View.VISIBLE);
			if (StartActivity.deformerDoc.getNumFaces() != 0)
				btnPresets.setVisibility(View.VISIBLE);
			btnLevel.setVisibility(View.VISIBLE);

			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setInterpolator(new DecelerateInterpolator());
			fadeOut.setDuration(500);
			barSizes.setVisibility(View.INVISIBLE);
			barStrength.setVisibility(View.INVISIBLE);
			barTools.setVisibility(View.INVISIBLE);
			barSizes.setAnimation(fadeOut);
			barStrength.setAnimation(fadeOut);
			barTools.setAnimation(fadeOut);
			barToolsOnScreen = false;

			btnTools.setBackgroundResource(R.drawable.btn_bkg);
		}
	}


	private void showBarPower() {
		// Ads are hidden while the power bar is open and shown again by hideBarPower.
		hideAds();
		// The seek bar range is 0 to 64, and it starts at the document's current power.
		seekBar.setMax(64);
		seekBar.setProgress(StartActivity.deformerDoc.getPower());
		

		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(500);
		barPower.setVisibility(View.VISIBLE);
		barPower.startAnimation(fadeIn);
        barPower.requestFocus();

		seekBarOnScreen = true;

		btnLevel.setBackgroundResource(R.drawable.btn_bkg_sel);
	}

	private void hideBarPower() {
		// Guarded by the flag, so closing an already closed bar does not call showAds again.
		if (seekBarOnScreen) {
			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setInterpolator(new DecelerateInterpolator());
			fadeOut.setDuration(500);
			barPower.setVisibility(View.INVISIBLE);
			barPower.setAnimation(fadeOut);
			seekBarOnScreen = false;
			showAds();

			btnLevel.setBackgroundResource(R.drawable.btn_bkg);
		}
	}


	/**
	 * Handles back in priority order: leave send mode, then close the tools, presets or share bar,
	 * and only then leave the screen. Before leaving, it hides the banner and, if the document is
	 * modified, asks whether to save. Leaving goes through AdsManager.showWallAdd when ads are on,
	 * otherwise through the default back handling.
	 */
	public void onBackPressed() {
		if (sendMode == true) {
			setSendMode(false);
		} else {
		if (barToolsOnScreen) {
			hideBarTools();
		} else {
			if (barPresetsOnScreen) {
				hideBarPresets();
			} else {
				if (barShareOnScreen) {
					hideBarShare();
				} else {

					if (bannerView != null && StartActivity.noAdsOnDeformScreen == false) {
						bannerView.setVisibility(View.INVISIBLE);
					}

					StartActivity.notLoadFromShareMenu = true;

					if (StartActivity.deformerDoc.isModified()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						String str = getString(R.string.asksave);
						String strYes = getString(R.string.yes);
						String strNo = getString(R.string.no);
						builder.setMessage(str)
						.setCancelable(false)
						.setPositiveButton(strYes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								StartActivity.needLoadProjects = true;
								FlurryAgent.logEvent("Deformer2:Save deformation (by suggestion)");
								StartActivity.deformerDoc.saveDeformation();
								if (StartActivity.showAds == true)
									AdsManager.showWallAdd(DeformScreen.this, false,true);
								else {
									DeformScreen.super.onBackPressed();
								}
							}
						})
						.setNegativeButton(strNo, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								if (StartActivity.showAds == true)
									AdsManager.showWallAdd(DeformScreen.this, false,true);
								else {
									DeformScreen.super.onBackPressed();
								}
							}
						});
						AlertDialog alert = builder.create();

						alert.show();
					} else {
						AdsManager.showWallAdd(DeformScreen.this, false,true);
					}
				}
			}
		} // else tool on screen
		} //else sendMode
	}

	/**
	 * Only drags made by the user reach the document, so the setProgress call in showBarPower does
	 * not send the value back.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		if (fromTouch == true) {
			StartActivity.deformerDoc.setPowerPercent(progress);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// Called once the finger lifts, which ends the power change the drag began.
		StartActivity.deformerDoc.stopPowerPercent();
	}


	/**
	 * Returns false at once when no temporary name can be made. Otherwise it returns true and
	 * saves on a worker thread, which always sends arg1 = 101 when finished. After 101, a null
	 * GetTmpSavedFileName means the save failed.
	 */
	@Override
	public boolean SaveTmpPhoto(final Handler h) {
		tmpSavedFileName = null;

		String prefix = getString(R.string.sendprefix);
		tmpSavedFileName = StartActivity.tempManager.getFileName(prefix,"",".jpg");
		if (tmpSavedFileName == null)
			return false;
		
		new Thread() {
			public void run() {
				try {
					
					if (StartActivity.deformerDoc.savePhoto(tmpSavedFileName) == false)
						tmpSavedFileName = null;
				} catch (Exception ex) {
					tmpSavedFileName = null;
				}
				
				Message msg = h.obtainMessage();
				// 101 signals that saving has finished
				msg.arg1 = 101;
				h.sendMessage(msg);
			}
		}.start();

		return true;
	}

	/**
	 * Same contract as SaveTmpPhoto, but writes a GIF, and h is also handed to saveAnimatedGif.
	 */
	public boolean SaveTmpAnimation(final Handler h) {
		tmpSavedFileName = null;

		String prefix = getString(R.string.sendprefix);
		tmpSavedFileName = StartActivity.tempManager.getFileName(prefix,"",".gif");

		if (tmpSavedFileName == null)
			return false;
		
		new Thread() {
			public void run() {
				try {
					if (StartActivity.deformerDoc.saveAnimatedGif(tmpSavedFileName,h) == false)
						tmpSavedFileName = null;
				}
				catch( Exception ex) {
					tmpSavedFileName = null;
				}
				Message msg = h.obtainMessage();
				// 101 signals that saving has finished
				msg.arg1 = 101;
				h.sendMessage(msg);
			}
		}.start();
		return true;
	}

	@Override
	public String GetTmpSavedFileName() { 

		return tmpSavedFileName;
	}

	/**
	 * Saves the current image as a JPEG into the album folder on external storage, and shows a
	 * toast on failure or with the saved name. The file name is a 12-digit timestamp with two
	 * digits each for year, month, day, hour, minute and second, so two saves within one second
	 * get the same name.
	 */
	private void savePhoto() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			String str = getString(R.string.cantsdcard);
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();

		} else {

			Date dateNow = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
			String filename = formatter.format(dateNow);

			String path = Environment.getExternalStorageDirectory().toString();
			File d = new File(path + "/" +  "Deformer2" + "/" +getString(R.string.albumname));
			d.mkdirs();

			String fileName = path + "/" +  "Deformer2" + "/" +getString(R.string.albumname)+ "/"+filename+".jpg";

			if (StartActivity.deformerDoc.savePhoto(fileName) == false) {
				String str = getString(R.string.cantsdcard);
				Toast.makeText(this,str, Toast.LENGTH_LONG).show();
			} else {

				File filePhoto = new File(fileName);
				// The saved file is handed to SingleMediaScanner.
				new SingleMediaScanner(this, filePhoto); 

				String str = getString(R.string.savedas)+" "+"Deformer2"+"/"+getString(R.string.albumname) +" "+ getString(R.string.savedas1) + " "+ filename+".jpg";
				Toast.makeText(this,str, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Renders the animation to a timestamped GIF on a worker thread while a horizontal progress
	 * dialog shows progress. Pressing back in the dialog calls stopThreads on the document.
	 */
	private void saveGIFAnimation() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			String str = getString(R.string.cantsdcard);
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();

		} else {

			Date dateNow = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
			final String filename = formatter.format(dateNow);

			String path = Environment.getExternalStorageDirectory().toString();
			File d = new File(path + "/" +  "Deformer2" + "/" +getString(R.string.albumname));
			d.mkdirs();

			final String fileName = path + "/" +  "Deformer2" + "/" +getString(R.string.albumname)+ "/"+filename+".gif";


			final ProgressDialog progress = new ProgressDialog(this) {
				@Override 
				public void onBackPressed() { 
					super.onBackPressed(); 
					StartActivity.deformerDoc.stopThreads();
				}
			};

			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMessage(getString(R.string.render));
			progress.setCanceledOnTouchOutside(false);
			progress.show();

			final Handler handler = new Handler(){ 
				public void handleMessage(Message msg){
					// values up to 100 are progress percents
					if (msg.arg1 <= 100) {
						try {
							progress.setProgress(msg.arg1);
						} catch (Exception ex) { }
					} else {
						// finish save
						try {
							if (progress.isShowing())
								progress.dismiss();
						} catch (Exception ex) {};

						if (msg.arg1 == 1000) {
							// save error
							if (StartActivity.deformerDoc.stopThreadsSignaled == false) {
								String str = getString(R.string.cantsdcard);
								Toast.makeText(DeformScreen.this,str, Toast.LENGTH_LONG).show();
							} 

							StartActivity.deformerDoc.stopThreadsSignaled = false;
							return;
						}

						File filePhoto = new File(fileName);
						new SingleMediaScanner(DeformScreen.this, filePhoto); 

						String str = getString(R.string.gifsavedas)+" "+"Deformer2"+"/"+getString(R.string.albumname) +" "+ getString(R.string.savedas1) + " "+ filename+".gif";
						Toast.makeText(DeformScreen.this,str, Toast.LENGTH_LONG).show();
					}
				}
			};

			new Thread() {
				public void run() {
					try {
						// Failure and exceptions both send 1000, and only a full run sends 101.
						if (StartActivity.deformerDoc.saveAnimatedGif(fileName,handler) == false) {
							Message msg = handler.obtainMessage();
							msg.arg1 = 1000;
							handler.sendMessage(msg);
							return;
						}
					} catch (Exception ex) {
						Message msg = handler.obtainMessage();
						msg.arg1 = 1000;
						handler.sendMessage(msg);
						return;
					}

					Message msg = handler.obtainMessage();
					msg.arg1 = 101;
					handler.sendMessage(msg);
				}
			}.start();
		}
	}


	/**
	 * Re-applies the deformation to the original file at full size. It needs a non-empty
	 * initialFileName that exists and decodes; each missing step shows a toast and returns.
	 */
	private void saveFullPhoto() {
		String strInitial = StartActivity.deformerDoc.initialFileName;
		if (strInitial.length()==0) {
			Toast.makeText(this, getString(R.string.nofullfile),Toast.LENGTH_LONG).show();
			return;
		}

		File fileTest = new File(strInitial);	    
		if (!fileTest.exists()) {
			Toast.makeText(DeformScreen.this, getString(R.string.nofullfile), Toast.LENGTH_LONG).show();
			return;
		}

		final Bitmap bmSrc = StartActivity.deformerDoc.decodeFile(strInitial);

		if (bmSrc == null) {
			Toast.makeText(this, getString(R.string.cantload),Toast.LENGTH_LONG).show();
			return;
		}

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			String str = getString(R.string.cantsdcard);
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
			return;
		}
		Date dateNow = new Date();

		SimpleDateFormat   formatter= new SimpleDateFormat("yyMMddHHmmss"); 
		final String filename = formatter.format(dateNow)+"_big";

		String path = Environment.getExternalStorageDirectory().toString();
		File d = new File(path+"/"+"Deformer2"+"/"+getString(R.string.albumname));
		d.mkdirs();

		final String fileName = path + "/" +  "Deformer2" + "/" +getString(R.string.albumname)+ "/"+filename+".jpg";

		// A one-element box shared with saveFullSize, which writes the percent into it; the timer
		// below copies it into the dialog.
		final int[] percent = new int[1];
		percent[0] = 0;

		final ProgressDialog progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage(getString(R.string.render));
		// Unlike the GIF save, this dialog cannot be cancelled, so the save always runs to the
		// end.
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);

		progress.show();

		final Timer timer = new Timer();

		TimerTask tt = new TimerTask() {
			@Override
			public void run()  {
				runOnUiThread(new Runnable() { public void run() {
					progress.setProgress(percent[0]);
				}});
			} 
		};
		// Updates the dialog every 500 ms from the start; the handler cancels the timer when the
		// worker reports.
		timer.schedule(tt, 0, 500);

		final Handler handler = new Handler(){ 
			public void handleMessage(Message msg){
				progress.dismiss();

				timer.cancel();

				// Any code other than 1000 counts as success.
				if (msg.arg1 == 1000) {
					String str = getString(R.string.cantsdcard);
					Toast.makeText(DeformScreen.this,str, Toast.LENGTH_LONG).show();
				} else {
					File filePhoto = new File(fileName);
					new SingleMediaScanner(DeformScreen.this, filePhoto); 

					String str=getString(R.string.savedas)+" "+"Deformer2"+"/"+getString(R.string.albumname) +" "+getString(R.string.savedas1)+" "+ filename+".jpg";
					Toast.makeText(DeformScreen.this, str, Toast.LENGTH_LONG).show();
				}
			}
		};

		new Thread() {
			public void run() {
				try {
					if (StartActivity.deformerDoc.saveFullSize(fileName,bmSrc,percent) == false) {
						Message msg = handler.obtainMessage();
						msg.arg1 = 1000;
						handler.sendMessage(msg);
						return;
					}
				} catch (Exception ex) {
					Message msg = handler.obtainMessage();
					msg.arg1 = 1000;
					handler.sendMessage(msg);
					return;
				}
				Message msg = handler.obtainMessage();
				msg.arg1 = 101;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	
	// ---- Facebook --------------------------------------------------------------

	Facebook facebook = new Facebook("FACEBOOK_APP_ID"); 
	/**
	 * Shared by the upload and logout paths; each of their callbacks dismisses it.
	 */
	ProgressDialog progressFb;

	/**
	 * Restores the saved token and expiry into the Facebook object. When the session is still
	 * valid it posts straight away; otherwise it authorizes first, stores the new token in
	 * preferences and then posts. The permissions are passed as one comma-joined string.
	 */
	private void faceBook() {

		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);

		if(access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if(expires != 0) {
			facebook.setAccessExpires(expires);
		}

		if (!facebook.isSessionValid()) {
			facebook.authorize(this, new String[]{"user_photos,publish_checkins,publish_actions,publish_stream"},
					new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("access_token",facebook.getAccessToken());
					editor.putLong("access_expires",facebook.getAccessExpires());
					editor.commit();

					postImageonWall();
				}

				@Override
				public void onFacebookError(FacebookError e) {

					Toast.makeText(getApplicationContext(), getString(R.string.fb_error) + e.getMessage(), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onError(DialogError e) {
					Toast.makeText(getApplicationContext(), getString(R.string.fb_error) + e.getMessage(), Toast.LENGTH_LONG).show();

				}

				@Override
				public void onCancel() {

				}
			});
		} else {
			postImageonWall();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Gives the Facebook SDK the login result. The same method also receives the return from
		// the settings screen, so preferences are reloaded here.
		facebook.authorizeCallback(requestCode, resultCode, data);

		StartActivity.deformerDoc.oldStyleUndo = Prefs.oldStyleUndo(this);
		StartActivity.deformerDoc.realocateRepers();

		StartActivity.showTooltips = Prefs.showToolTips(this);
		showToolTips = StartActivity.showTooltips;
	}


	/**
	 * Writes the current image to a temporary JPEG and decodes it. It then re-encodes it as JPEG
	 * at quality 100 and uploads it with the photos.upload method and a caption. The request runs
	 * asynchronously, with this activity as listener.
	 */
	public  void postImageonWall() {

		progressFb = ProgressDialog.show(this, "", getString(R.string.fb_progress), true);

		String file = saveImageToTmp();
		if (file == null) {
			progressFb.dismiss();
			Toast.makeText(this, getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
			return;
		}

		Bitmap bi = BitmapFactory.decodeFile(file);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bi.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] data = baos.toByteArray();

		Bundle params = new Bundle();
		params.putString("access_token", facebook.getAccessToken());
		params.putString("method", "photos.upload");
		params.putString("caption",getString(R.string.fb_caption));
		params.putByteArray("picture", data);
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		mAsyncRunner.request(null, params, "POST", this, null);
	}

	/**
	 * Returns the temporary file path, or null when no name is available, savePhoto fails, or an
	 * exception occurs. The stream is opened on the same path before savePhoto writes there, and
	 * it is closed with nothing written to it.
	 */
	private String saveImageToTmp() {
		OutputStream fOut = null;
		try {
			String prefix = getString(R.string.sendprefix);
			String fileName = StartActivity.tempManager.getFileName(prefix,"",".jpg");
			if (fileName == null)
				return null;
			
			File file = new File(fileName);
			fOut = new FileOutputStream(file);

			if (StartActivity.deformerDoc.savePhoto(fileName) == false)
				fileName = null;

			fOut.flush();
			fOut.close();
			return fileName;

		} catch (Exception e) {
			e.printStackTrace();
			if (fOut != null)
				try { fOut.close(); } catch (IOException e1) {}
			return null;
		}
	}

	@Override
	public void onComplete(String response, Object state) {
		// A response that fails to parse, or that has no src field, is dropped after the dialog is
		// dismissed, and no toast is shown.
		try{
			progressFb.dismiss();
			JSONObject jsonobjectID = Util.parseJson(response);
			final String srcID = jsonobjectID.getString("src");

			// Listener callbacks may arrive off the UI thread, so toasts are posted through
			// runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					Toast.makeText(getApplicationContext(),getString(R.string.fb_ok), Toast.LENGTH_LONG).show(); 	    		  

				}    		  
			});
		}catch (JSONException e)
		{
		} catch (FacebookError e) {   
		}  
	}

	@Override
	public void onFacebookError(final FacebookError e, Object state) {
		progressFb.dismiss();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),getString(R.string.fb_error) + e.getMessage(),Toast.LENGTH_LONG).show(); 	    		  

			}    		  
		});
	}

	@Override
	public void onIOException(final IOException e, Object state) {    	  
		progressFb.dismiss();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Toast.makeText(getApplicationContext(),getString(R.string.fb_error) + e.getMessage(),Toast.LENGTH_LONG).show(); 	    		  
			}    		  
		});	    	  
	}

	@Override
	public void onFileNotFoundException(final FileNotFoundException e,
			Object state) {
		progressFb.dismiss();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),getString(R.string.fb_error) + e.getMessage(),Toast.LENGTH_LONG).show(); 	    		  

			}    		  
		});
	}

	@Override
	public void onMalformedURLException(final MalformedURLException e, Object state) {
		progressFb.dismiss();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Toast.makeText(getApplicationContext(),getString(R.string.fb_error) + e.getMessage(),Toast.LENGTH_LONG).show(); 	    		  
			}    		  
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Playback stops whenever the menu is first created.
		StartActivity.deformerDoc.stopPlay();
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) { 
		super.onPrepareOptionsMenu(menu);

		// Removed on every prepare, so the delete_fb item is not shown in this menu.
		menu.removeItem(R.id.delete_fb);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.delete_fb:
			deleteFacebook();
			break;
		case R.id.settings:
			// Request code 1; the result lands in onActivityResult, which reloads the settings.
			startActivityForResult(new Intent(this, Prefs.class),1);
			break;
		case  R.id.about:
			Intent i = new Intent(this,About.class);
			startActivity(i);
			break;
		}

		return true;
	}
	//------------------------------------------------------------------------------------------

	private void deleteFacebook() {
		// The stored token and expiry are read, then removed from preferences. The values read
		// beforehand are loaded into the Facebook object so a still-valid session can be logged
		// out.
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);

		if (access_token != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.remove("access_token");
			editor.remove("access_expires");
			editor.commit();
		}  

		if(access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if(expires != 0) {
			facebook.setAccessExpires(expires);
		}

		if (facebook.isSessionValid()) {
			progressFb = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
			AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
			mAsyncRunner.logout(this, new LogoutListener());
		}
	}
	/**
	 * An inner class so its callbacks can reach progressFb and runOnUiThread; each one dismisses
	 * the dialog and reports errors in a toast.
	 */
	public class LogoutListener implements AsyncFacebookRunner.RequestListener {
		@Override
		public void onComplete(String response, Object state) {
			progressFb.dismiss();
		}

		@Override
		public void onIOException(final IOException e, Object state) {
			progressFb.dismiss();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),getString(R.string.fb_error) + e.getMessage(),Toast.LENGTH_LONG).show();     		  
				}    		  
			});

		}

		@Override
		public void onFileNotFoundException(final FileNotFoundException e, Object state) {
			progressFb.dismiss();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					Toast.makeText(getApplicationContext(),getString(R.string.fb_error) + e.getMessage(),Toast.LENGTH_LONG).show(); 	    		  

				}    		  
			});
		}

		@Override
		public void onMalformedURLException(final MalformedURLException e, Object state) {
			progressFb.dismiss();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),getString(R.string.fb_error) + e.getMessage(),Toast.LENGTH_LONG).show();     		  
				}    		  
			});				
		}

		@Override
		public void onFacebookError(final FacebookError e, Object state) {
			progressFb.dismiss();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),getString(R.string.fb_error) + e.getMessage(),Toast.LENGTH_LONG).show();     		  
				}    		  
			});
		} 
	}   
	//--------------------------------------------------------------------------------------------



	@Override
	public void onDestroy() {
		// Stops the banner only under the same condition onCreate used to start it.
		if (StartActivity.noAdsOnDeformScreen == false) {
			AdsManager.stopAdsInView(this,bannerView);
		}
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Analytics session start, paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	public void onStop()
	{
		// Document threads are stopped before the activity stops.
		StartActivity.deformerDoc.stopThreads();
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * True when the power bar is open and the touch lands at or below half a bar height above the
	 * bar's top, both in screen coordinates. For example, with the bar top at 1000 px and a height
	 * of 40, the threshold is 980, so y = 990 gives true and y = 970 gives false.
	 */
	public boolean DontProcessMouseEvent(MotionEvent event) {
		if (seekBarOnScreen == false)
			return false;

		int y = (int)event.getRawY();
		int []pos = new int[2];

		seekBar.getLocationOnScreen(pos);

		int h = seekBar.getHeight();
		if (y> pos[1] - h/2)
			return true;
		else
			return false;
	} 

	/**
	 * Shows the ad area only when ads are enabled, while hideAds hides it unconditionally.
	 */
	private void showAds() {
		if (adsView != null)
			if (StartActivity.showAds == true)
				adsView.setVisibility(View.VISIBLE);
	}

	private void hideAds() {
		if (adsView != null)
			adsView.setVisibility(View.INVISIBLE);
	}


}
