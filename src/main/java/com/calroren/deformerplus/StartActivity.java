package com.calroren.deformerplus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The launcher: asks for the storage permission, then offers the camera, Facebook and the saved
 * projects. Holds the state that the other screens share.
 */
public class StartActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static DeformerDoc deformerDoc;
	public static TempManager tempManager;

	public static boolean showAds = true;
	public static boolean noAdsOnDeformScreen = false;
	public static boolean showTooltips = true;
	/**
	 * Set when a project was saved, so the grid is read again on return.
	 */
	public static boolean needLoadProjects = false;
	public static boolean notLoadFromShareMenu = false;
	/**
	 * 0 turns the in-app question off; canInapp tells whether the store can be asked.
	 */
	public static int inAppMethod = 1;
	public static boolean canInapp = true;
	/**
	 * Set by the editor's in-app question, so this screen opens the store when it shows again.
	 */
	public static boolean callInAppOnStart = false;

	static final int REQUEST_CAMERA = 10;
	static final int REQUEST_FACEBOOK = 11;

	private String cameraFileName;
	private GridView projectsView;
	private final ArrayList<String> projects = new ArrayList<String>();
	private final ArrayList<Bitmap> thumbs = new ArrayList<Bitmap>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		RequestPermissions.requestStoragePermission(this, findViewById(R.id.start_root));
	}

	/**
	 * Runs once the storage permission is granted.
	 */
	void onCreateInternal() {
		deformerDoc = DeformerDocFactory.getDoc();
		deformerDoc.prepare(this);
		tempManager = new TempManager();

		findViewById(R.id.camera).setOnClickListener(this);
		findViewById(R.id.facebook).setOnClickListener(this);
		projectsView = (GridView) findViewById(R.id.projects);
		projectsView.setAdapter(new ProjectsAdapter());
		projectsView.setOnItemClickListener(this);
		loadProjects();
	}

	private void loadProjects() {
		projects.clear();
		thumbs.clear();
		File[] files = new File(deformerDoc.getDeformationsPath()).listFiles();
		if (files != null) {
			Arrays.sort(files);
			// a document of its own, as reading thumbnails frees the reader's images
			DeformerDoc reader = new DeformerDoc();
			Bitmap[] bitmaps = new Bitmap[2];
			for (File f : files) {
				if (!f.getName().endsWith(DeformerDoc.FTYPE))
					continue;
				if (reader.readThumbsBitmaps(f.getPath(), bitmaps) && bitmaps[1] != null) {
					projects.add(f.getPath());
					thumbs.add(bitmaps[1]);
				}
			}
		}
		((BaseAdapter) projectsView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// nothing to refresh before the storage permission is granted
		if (projectsView == null)
			return;
		if (needLoadProjects) {
			needLoadProjects = false;
			loadProjects();
		}
		if (callInAppOnStart) {
			callInAppOnStart = false;
			inapp();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera:
			RequestPermissions.requestCameraPermission(this, v);
			break;
		case R.id.facebook:
			startActivityForResult(new Intent(this, FbLoad.class), REQUEST_FACEBOOK);
			break;
		}
	}

	/**
	 * Runs once the camera permission is granted: the photo is taken into a temp file.
	 */
	void camera() {
		cameraFileName = tempManager.getFileName("Camera", "", ".jpg");
		if (cameraFileName == null) {
			Toast.makeText(this, getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraFileName)));
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		RequestPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_CAMERA)
			openImage(cameraFileName);
		else if (requestCode == REQUEST_FACEBOOK && data != null)
			openImage(data.getStringExtra(FbLoad.KEY_FILE_NAME));
	}

	private void openImage(String fileName) {
		if (fileName != null && deformerDoc.loadImage(fileName))
			startActivity(new Intent(this, DeformScreen.class));
		else
			Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (deformerDoc.readFromFile(projects.get(position)))
			startActivity(new Intent(this, DeformScreen.class));
		else
			Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onBackPressed() {
		AdsManager.showWallAdd(this, true, true);
	}

	/**
	 * Opens the app's page in the store, where the ads can be bought away.
	 */
	void inapp() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}

	private class ProjectsAdapter extends BaseAdapter {
		public int getCount() {
			return thumbs.size();
		}

		public Object getItem(int position) {
			return projects.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(StartActivity.this);
				int size = (int) (100 * getResources().getDisplayMetrics().density);
				imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setPadding(4, 4, 4, 4);
			}
			imageView.setImageBitmap(thumbs.get(position));
			return imageView;
		}
	}
}
