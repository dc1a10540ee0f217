/*
 * Keeps one photo-deformation document: a cropped working bitmap (scaledBitmap), a per-pixel
 * displacement array (repers) and a deformed output bitmap (curBitmap) that native routines render
 * from the first two at a strength called power, on a 0 to 64 scale. Touch events become tool
 * strokes. Untimed tools queue events for a worker thread, timed tools are driven by a Timer, and
 * both write into repers and then rerender only the touched rectangle. Undo either rotates three
 * repers arrays or, in the old style, steps power by 8. Projects are saved as two JPEG blocks
 * followed by the displacements and the source path. The class can also export JPEG and animated
 * GIF files, build demo projects and render preset icons on a background thread.
 */
package com.calroren.deformerplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Timer;

@SuppressLint("NewApi")
public class DeformerDoc {
	/**
	 * Undeformed working image that the native render reads from. curBitmap has the same size and
	 * receives the deformed result, and both are RGB_565 after scaleBitmap or readFromFile.
	 */
	public Bitmap scaledBitmap;
	/**
	 * Force usage of slow undo / redo version
	 */
	public boolean oldStyleUndo = false;
	/**
	 * Stays null for the documents built in createDemoProject and createTemplateIcons, which is
	 * why the drawing paths check it before calling into it.
	 */
	private ViewHolder viewHolder;
	/**
	 * When set, a second finger starts a pinch that changes power instead of applying the tool at
	 * a second point.
	 */
	public boolean zoomPower = false;
	
	
	// pinch state used to change the deformation power
	PointF mid = new PointF();
	/**
	 * Finger spacing at pinch start. Each move computes its scale as newDist / oldDist.
	 */
	float oldDist = 1f;
	/**
	 * ZOOM only between a pinch start wider than 10 pixels and the next pointer-up or up event.
	 */
	int mode = NONE;
	/**
	 * Power when the pinch began. Each move recomputes from this value rather than from the last
	 * one, so the result depends only on the current finger spacing.
	 */
	private int oldPower;

	static final int NONE = 0;
	static final int ZOOM = 1;
	String initialFileName = "";

	/**
	 * Decoded source before cropping. scaleBitmap recycles it and readFromFile nulls it once the
	 * working bitmaps exist, so it is only valid between a load and the next scale.
	 */
	public Bitmap initialImage;
	private Bitmap curBitmap;
	/**
	 * Filtered copy of curBitmap, returned by getCurBitmap instead of curBitmap while effectsMode
	 * is on. effectType -1 means no filter; any other value is passed to the native filter
	 * routine.
	 */
	private Bitmap effectBitmap;
	private boolean effectsMode = false;
	private int effectType = -1;  

	

	/**
	 * Set by readFromFile. It turns scaleBitmap into a no-op, so a loaded project keeps its saved
	 * size and displacements.
	 */
	private boolean fromFile = false;

	int imageWidth, imageHeight; // working (scaled) image width/height
	int imageWidthInitial, imageHeightInitial; // inital image width/height
	
	/**
	 * One x, y int pair per working pixel, row by row, so its length is imageWidth * 2 *
	 * imageHeight. For example, a 640x480 image gives 614,400 ints. Once allocated it is always
	 * one of the repersBU arrays.
	 */
	public int[] repers;
	/**
	 * Three arrays of repers size. After updateBU, slot 0 is the live array and slot 1 holds a
	 * copy taken just before the stroke. Slot 2 becomes the cleared state that a second undo
	 * reaches. Slots 1 and 2 stay null with old-style undo or noBU.
	 */
	private int[] repersBU[] = new int[3][];
	
	/**
	 * Snapshots taken minus undos performed. undo clears canUndo when this count drops to zero or
	 * below.
	 */
	private int numUpdateBU = 0;
	
	// undo redo flags
	public boolean isModified() { return modified; }
	private boolean modified = false;
	
	/**
	 * Shared by the tool timer and playback. stopToolTimer and stopPlay both cancel whatever this
	 * field holds at the time.
	 */
	Timer timer;
	
	/**
	 * Checked between GIF frames, so pause or stopThreads ends saveAnimatedGif early.
	 */
	boolean stopThreadsSignaled = false;

	/**
	 * tool[0] follows the first pointer. tool[1] is set only for the move tool and follows the
	 * second pointer.
	 */
	public Tool tool[] = new Tool[2];
	
	/**
	 * Work buffer from tool[0].allocWorkRep, refilled by every applyTool call. applyTool does
	 * nothing while it is null.
	 */
	public int[] tool_rep;
	public boolean canUndo() {
		return canUndo;
	}
	boolean canUndo = false;
	
	public boolean canRedo() {
		return canRedo;
	}
	boolean canRedo = false;


	/**
	 * Must run before any image loads, because decodeFile returns null while heapSize is still 0.
	 */
	void prepare(Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Memory class in megabytes. getLargeMemoryClass is missing on older API levels and then
		// throws NoSuchMethodError, which is caught and treated as 0.
		heapSize = am.getMemoryClass();
		try {
			heapSizeLarge = am.getLargeMemoryClass();
		} 
		catch (NoSuchMethodError ex) {
			heapSizeLarge = 0;
		}
		
		// Small heaps force power-step undo so the two extra repers arrays are never allocated.
		if ((heapSizeLarge == 0) && (heapSize < 32)) {
			smallHeap = true;
			oldStyleUndo = true;
		}
		else
			smallHeap = false;
    	
        // Project thumbnails are 160 pixels on their longer side without a large memory class,
        // otherwise 320.
        if (heapSizeLarge == 0) 
        	projectPreviewSize = 160;
        else
        	projectPreviewSize = 320;
		
		
		
    	createDemoProjects(activity);
    	// This assignment replaces the oldStyleUndo value set by the small-heap test above.
    	oldStyleUndo = Prefs.oldStyleUndo(activity);
    	createTemplateIcons(activity);
	}

	
	public final static String MAIN_FOLDER_NAME = "Deformer2";
	
	// thumb preview size at project selection
	public static int projectPreviewSize = 160; 
	
	

	public final static String FTYPE = ".dfm2";
	public final static String FTYPEOLD = ".dfm";
	
	public final static String PROJECTS_FOLDER_NAME = "/Deformations"; // path to Deformations

	
	
	public static boolean smallHeap = false;
	
	
	
	/**
	 * Allocate repers and first undo buffer
	 */
	private void allocRepers(boolean noBU) {

		// Dropping all references and collecting before allocating lets old arrays of a different
		// size be freed first. If the first allocation fails, repers is null and most operations
		// return early. If a later one fails, undo and redo stay off, because both require
		// repersBU[1].
		repersBU[0] = null;
		repersBU[1] = null;
		repersBU[2] = null;
		System.gc();
		System.runFinalization();
		System.gc();
		
		
		try {
			repersBU[0] = new int[imageWidth * 2 * imageHeight];
			repers = repersBU[0];
		}
		catch (OutOfMemoryError err) {
			repers = null;
			repersBU[0] = null;
			return;
		}
		
		// Only the live array is needed when undo works through power steps or when the caller
		// asked for no undo buffers.
		if (oldStyleUndo || noBU) {
			return;
		}
		
		// allocate buffers for undo/redo

		try {
			repersBU[1] = new int[imageWidth * 2 * imageHeight];
		}
		catch (OutOfMemoryError err) {
			repersBU[1] = null;
			return;
		}
		try {
			repersBU[2] = new int[imageWidth * 2 * imageHeight];
		}
		catch (OutOfMemoryError err) {
			repersBU[2] = null;
			return;
		}
	}
	
		
	
	
	
	/*
	
	mouseEvents - list of pending mouse events
	ProcessMouseEvent (main thread) pushes a mouse event and notifies the mouse thread
	the mouse thread waits in getMouseEvent and processes the events
	
	On pause the waiting mouse thread is notified and exits.
	
	*/
	
	ToolTimerTask toolTimerTask = null; 
	
	/**
	 * Runs on the touch thread. MouseEvent converts the points to image coordinates at once, and
	 * notify wakes the worker if it is blocked in getMouseEvent.
	 */
	synchronized void AddMouseEvent(MotionEvent event) {
		mouseEvents.add(new MouseEvent(event));
		notify();
	}

	/**
	 * Waits at most once. It returns null on interrupt or when woken with an empty queue, as pause
	 * does. That ends the worker's inner loop so it can recheck stopMouseThread.
	 */
	synchronized MouseEvent getMouseEvent() {
		MouseEvent ret = null;
		if (mouseEvents.size() == 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				return ret;
			}
		}
		if (mouseEvents.size() != 0) {
			ret = mouseEvents.remove(0);
		}
		return ret;
	}

	ArrayList<MouseEvent> mouseEvents = new ArrayList<MouseEvent>(); 
	ProcessMouseThread mouseThread = new ProcessMouseThread(); 
	
	/**
	 * A finished Thread cannot be started again, so a TERMINATED worker is replaced by a new one.
	 * A worker that is still running or waiting is left alone and keeps the same queue.
	 */
	public synchronized void resume() {
		stopThreadsSignaled = false;
		if (mouseThread != null)
			mouseThread.stopMouseThread = false;
		Thread.State state = mouseThread.getState();
		switch (state) {
		case NEW:
			mouseThread.start();
			break;
		case TERMINATED:
			if (mouseThread != null)
				mouseThread.stopMouseThread = false;
			
			mouseThread = new ProcessMouseThread();
			mouseThread.start();
			break;
		}
	}

	/**
	 * Notifies only when the worker is waiting; otherwise it sees the flag after its current
	 * event. stopPlay also rerenders the still image if playback was on.
	 */
	public synchronized void pause() {
		stopThreadsSignaled = true;
		if (mouseThread != null) {
			mouseThread.stopMouseThread = true;
			if (mouseThread.getState() == Thread.State.WAITING)
				notify();
		}
		stopPlay();
	}
	
	/**
	 * Creates the folder on every call and returns its path even if mkdirs fails.
	 */
	public String getDeformationsPath() {
		File deformationsPath;
		String extr = Environment.getExternalStorageDirectory().toString();
		deformationsPath = new File(extr + "/" + MAIN_FOLDER_NAME + PROJECTS_FOLDER_NAME);
		deformationsPath.mkdirs();
		return deformationsPath.toString();
	}

	/**
	 * Picks the first free name. For example, if Deformation.dfm2 and Deformation 1.dfm2 both
	 * exist, it returns Deformation 2.dfm2.
	 */
	private String getDeformationPath() {
		String folderdir = getDeformationsPath();

		String name = "Deformation";
		String fname;

		fname = getDeformationsPath() + "/" + name + FTYPE;
		File f = new File(fname);
		if (f.exists()) {
			int n = 1;
			do {
				name = "Deformation " + Integer.toString(n);
				f = new File(folderdir + "/" + name + FTYPE);
				n++;
			} while (f.exists());
		}

		return folderdir + "/" + name + FTYPE;
	}


	/**
	 * modified is cleared only when the whole file was written.
	 */
	public void saveDeformation() {
		String str = getDeformationPath();
		if (writeToFile(str))
			modified = false;
	}

	/**
	 * Lowers power by one step of 8, clamped at 0, for example from 64 to 56. Reaching 0 disables
	 * undo. The whole image is rerendered at the new power.
	 */
	private void undoOld() {
		if (power <= 0)
			return;
		power -= 8;
		if (power < 0)
			power = 0;
		if (power == 0)
			canUndo = false;
		canRedo = true;
		Rect rc = new Rect(0, 0, imageWidth, imageHeight);
		calcImageRect(rc, power, true);
		if (viewHolder != null) {
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
	}

	/**
	 * Raises power by 8 up to 64, where redo is disabled. repers itself is never touched in this
	 * mode.
	 */
	private void redoOld() {
		if (power >= 64)
			return;
		power += 8;
		if (power > 64)
			power = 64;
		if (power == 64)
			canRedo = false;
		canUndo = true;
		Rect rc = new Rect(0, 0, imageWidth, imageHeight);
		calcImageRect(rc, power, true);
		if (viewHolder != null) {
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
	}

	/**
	 * Undo
	 */
	public void undo() {
		if (oldStyleUndo) {
			undoOld();
			return;
		}
		
		// Array-rotation undo needs the live array and at least the snapshot slot.
		if (repers == null)
			return;
		if (repersBU[1] == null)
			return;
		// The first undo switches the live reference to the pre-stroke snapshot. Slot 0 keeps the
		// undone state for redo.
		if (repers == repersBU[0]  &&  repersBU[1] != null) {
			repers = repersBU[1];
			canRedo = true;
		} else if (repers == repersBU[1]  &&  repersBU[2] != null) {
			repers = repersBU[2];
			int l = repersBU[2].length;
			for (int i = 0; i < l; i++)
				repersBU[2][i] = 0;
			canUndo = false;
			canRedo = true;
		} else
			return;
		
		numUpdateBU--;
		if (numUpdateBU <= 0)
			canUndo = false;

		Rect rc = new Rect(0, 0, imageWidth, imageHeight);
		calcImageRect(rc, power, true);
		if (viewHolder != null) {
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
	}

	/**
	 * Redo
	 */
	public void redo() {
		if (oldStyleUndo) {
			redoOld();
			return;
		}

		if (repers == null)
			return;

		if (repersBU[1] == null)
			return;

		// Already at slot 0, so there is nothing to redo; this branch only refreshes the view.
		if (repers == repersBU[0]) {
			canRedo = false;
			if (viewHolder != null) {
				viewHolder.updateImage();
				viewHolder.updateUndoRedo();
			}
			return;
		} else if (repers == repersBU[1] && repersBU[0] != null) {
			repers = repersBU[0];
			canRedo = false;
		} else if (repers == repersBU[2] && repersBU[1] != null) {
			repers = repersBU[1];
		}

		numUpdateBU++;

		Rect rc = new Rect(0, 0, imageWidth, imageHeight);
		calcImageRect(rc, power, true);
		canUndo = true;
		if (viewHolder != null) {
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
	}
	

	/**
	 * All available presets
	 */
	public String[] presets; 
	
	/**
	 * template file from assets
	 */
	public void presetFile(Activity activity, String strFile) {
		// updateBU snapshots repers before the face process changes it in place. The returned
		// rectangle limits the rerender. faceProcess comes from scaleBitmap or readFromFile.
		updateBU();

		FaceTool ftool = new FileFaceTool(activity, strFile);
		Rect rres = faceProcess.process(repers, imageWidth, imageHeight, ftool);		
		calcImageRect(rres, 64, true);
		modified = true;
		
		if (viewHolder != null) {
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
	}

	
	
	/**
	 * Same flow as presetFile with a built-in face tool. The other presets below differ only in
	 * the tool.
	 */
	public void presetNose() {
		updateBU();

		FaceTool ftool = new BigNoseTool();
		Rect rres = faceProcess.process(repers, imageWidth, imageHeight, ftool);		
		calcImageRect(rres, 64, true);
		modified = true;
		
		if (viewHolder != null) {
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
	}

	public void presetEyes() {
		updateBU();

		FaceTool ftool = new BigEyesTool();
		Rect rres = faceProcess.process(repers, imageWidth, imageHeight, ftool);		
		calcImageRect(rres, 64, true);
		modified = true;
		
		if (viewHolder!= null) {
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
	}

	public void presetSmile() {
		updateBU();

		FaceTool ftool = new SmileTool();
		Rect rres = faceProcess.process(repers, imageWidth, imageHeight, ftool);	
		calcImageRect(rres, 64, true);
		modified = true;
		
		if (viewHolder != null) {
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
	}
	
	public void presetChin() {
		updateBU();

		FaceTool ftool = new ChinTool();
		Rect rres = faceProcess.process(repers, imageWidth, imageHeight, ftool);	
		calcImageRect(rres, 64, true);
		modified = true;
		
		if (viewHolder != null) {
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
	}
	
	
	
	
	private FaceProcess faceProcess;
	
	
	void setViewHolder(ViewHolder viewHolder) {
		this.viewHolder = viewHolder;
		stopThreadsSignaled = false;
	}

	/**
	 * Zero until a working image has built faceProcess.
	 */
	int getNumFaces() {
		return faceProcess != null ? faceProcess.numFaces() : 0;
	}

	/**
	 * The asset is copied to storage first because decodeFile reads EXIF and pixels through a file
	 * path.
	 */
	public boolean loadImageFromAssets(Activity activity, String strFileName) {
		if (!CopyFromAssets(activity, strFileName))
			return false;
		
		return loadImage(Environment.getExternalStorageDirectory().toString() + "/" + MAIN_FOLDER_NAME + "/Samples/" + strFileName);
	}
	
	
	/**
	 * Copies assets/samples/<name> into the Samples folder in 4 KB chunks. Any exception closes
	 * both streams and returns false.
	 */
	boolean CopyFromAssets(Activity activity, String strFileName) {
	    String strPath = Environment.getExternalStorageDirectory().toString();
	    strPath += "/" + MAIN_FOLDER_NAME;
	    strPath += "/Samples/";
	    
	    File dir = new File(strPath);
	    dir.mkdirs();
	
	    strPath += strFileName;
	    InputStream is = null;
	    OutputStream os = null;
	    try {
	    	is = activity.getAssets().open("samples/" + strFileName);
	    	os = new FileOutputStream(strPath);
	    	byte[] buffer = new byte[4096];
	    	while (true) {
	    		int nbr = is.read(buffer);
	    		if (nbr == -1)
	    			break;
	    		os.write(buffer, 0, nbr);
	    	}
	    	is.close();
	    	os.close();
	    } catch (Exception ex) {
	    	try { if (is != null) is.close(); if (os != null) os.close(); } catch (IOException e) {}
	    	return false;
	    }
	    return true;
	}
	

	
	

	/**
	 * Drops the working bitmap references without recycling them. fromFile is cleared so the next
	 * scaleBitmap builds a new working set and new repers.
	 */
	public boolean loadImage(String strFileName) {
		fromFile = false;
		initialFileName = strFileName;
		initialImage = decodeFile(strFileName);
		if (initialImage != null) {
			imageWidthInitial = initialImage.getWidth();
			imageHeightInitial = initialImage.getHeight();
		}
		scaledBitmap = null;
		curBitmap = null;
		return initialImage != null;
	}

	/**
	 * Resource images carry no EXIF path, so this skips rotation and the size limit and records an
	 * empty source name.
	 */
	public boolean loadImage(Activity activity, int idResource) {
		
		fromFile = false;
		initialFileName = "";
		
		initialImage = BitmapFactory.decodeResource(activity.getResources(),
				idResource);

		if (initialImage != null) {
			imageWidthInitial = initialImage.getWidth();
			imageHeightInitial = initialImage.getHeight();
		}
		
		scaledBitmap = null;
		curBitmap = null;
		return initialImage != null;
	}
	
	
	/**
	 * Memory classes in megabytes, filled by prepare. heapSize also sets the pixel limit in
	 * decodeFile.
	 */
	private static int heapSize = 0;
	private static int heapSizeLarge = 0;
	
    /**
     * Decodes a file and fits it to the heap: subsample on decode, shrink further on allocation
     * failure, convert to RGB_565, then rotate by the EXIF orientation. It returns null if prepare
     * never ran or if decoding fails.
     */
    Bitmap decodeFile(String fname) {
    	Bitmap bm1 = null;
    	
    	if (heapSize == 0)
    		return null;
    	
    	// Stays 0 when the EXIF data cannot be read or shows no rotation.
    	float rotation = 0;
    	
    	try {
	    	ExifInterface exif = new ExifInterface(fname);
	    	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	    	
	    	
	    	switch (orientation) {
	    	case ExifInterface.ORIENTATION_ROTATE_90 :
	    		rotation = 90;
	    		break;
	    	case ExifInterface.ORIENTATION_ROTATE_180:
	    		rotation = 180;
	    		break;
	    	case ExifInterface.ORIENTATION_ROTATE_270:
	    		rotation = 270;
	    		break;
	    	}
    	}
    	catch (Exception ex) {
    	}
    	catch (OutOfMemoryError err) {
    	}
    	
    	int maxSize;
    	
    	// The pixel limit scales with the heap. For example, heapSize 32 gives 2,457,600 pixels
    	// and 64 gives 4,915,200.
    	maxSize = heapSize * 2560 * 1920 / 64;
    	

		BitmapFactory.Options opt = new BitmapFactory.Options();
    	opt.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(fname, opt);
    	int w = opt.outWidth;
    	int h = opt.outHeight;
    	opt.inJustDecodeBounds = false;

    	
    	if (w * h > maxSize) {
        	
    		double coef = (double)maxSize / (w * h);
    		coef = Math.sqrt(coef);

    		int subsample = 1;
    		
    		// Finds the smallest power of two up to 16 whose half scale is below coef. For
    		// example, 4000x3000 with a limit of 2,457,600 gives coef = sqrt(0.2048) ≈ 0.45. A
    		// subsample of 1 fails (0.5 is not below 0.45), and 2 passes (0.25), so the image
    		// decodes at 2000x1500.
    		for (subsample = 1; subsample < 16; subsample *= 2) {
    			if (1f / (subsample * 2) < coef)
    				break;
    		}
    		
            Bitmap bm = null;
    		boolean good = false;
    		
    		// On OutOfMemoryError, subsample goes up by one and the decode is retried, up to 16.
    		do {
    			if (good)
    				break;
    			try {
    				if (subsample == 1)
    					bm = BitmapFactory.decodeFile(fname);
    				else {
    					opt.inSampleSize = subsample;
    					bm = BitmapFactory.decodeFile(fname, opt);
    				}
    				good = true;
    			}
    			catch (OutOfMemoryError err) {
    			}
    			subsample++;
    		} while (subsample <= 16);
    		
    		if (!good)
    			return null;
    		if (bm == null)
    			return null;
    		
    		w = bm.getWidth();
    		h = bm.getHeight();
    		
    		bm1 = null;
    		
    		boolean cont = true;
    		
    		Matrix matr = new Matrix();
    		
    		// The first copy is at full decoded size. Each OutOfMemoryError shrinks the scale by
    		// 0.8 (1, 0.8, 0.64, …) for up to six tries.
    		coef = 1;
    		
    		for (int i = 0; ; i++) {
    			if (!cont)
    				break;
    			if (i >= 6)
    				break;
    			
    			matr.reset();
    			matr.postScale((float)coef, (float)coef);
    			
    			try {
    				bm1 = Bitmap.createBitmap(bm, 0, 0, w, h, matr, true);
    				cont = false;
    			}
    			catch (OutOfMemoryError err) {
    				System.gc();
    				System.runFinalization();
    				System.gc();
    				cont = true;
    				coef *= 0.8;
    				bm1 = null;
    				continue;
    			}
    		}
    		
    		// createBitmap can return its source unchanged, so the source is recycled only when a
    		// new bitmap came back.
    		if (bm1 != bm)
    			bm.recycle();
    		
    		// RGB_565 stores two bytes per pixel instead of four, which halves the memory for
    		// every later copy.
    		if (bm1.getConfig() != Bitmap.Config.RGB_565) {
    		    bm = bm1.copy(Bitmap.Config.RGB_565, true);
    		    bm1.recycle();
    		    bm1 = bm;
    		}     
    		
    		if (rotation == 0) {
        		System.gc();
        		System.runFinalization();
        		System.gc();
        		return bm1;
    		}
    		// If rotation fails, the unrotated bitmap is returned.
    		try {
    			Matrix m = new Matrix();
    			m.postRotate(rotation, 0, 0);
    			w = bm1.getWidth();
    			h = bm1.getHeight();
    			bm = Bitmap.createBitmap(bm1, 0, 0, w, h, m, true);
    			bm1.recycle();
    			bm1 = bm;
    			m = null;
    		}
    		catch (Exception ex) {
    		}
    		catch (OutOfMemoryError err) {
    		}
    		System.gc();
    		System.runFinalization();
    		System.gc();
    		return bm1;
    	}
    	else {
	    	// The loop body always runs once; it ends at the break after the try.
	    	boolean fExiting = false;
	    	
	    	while (!fExiting) {
	    		try {
	    			bm1 = BitmapFactory.decodeFile(fname);
	    			if (bm1 == null)
	    				bm1 = null;
	    			else {
	    	    		if (bm1.getConfig() != Bitmap.Config.RGB_565) {
	    	    		    Bitmap bm = bm1.copy(Bitmap.Config.RGB_565, true);
	    	    		    bm1.recycle();
	    	    		    bm1 = bm;
	    	    		}     
	    			}
	    		}
	    		catch (OutOfMemoryError err) {
	    			return null;
	    		}
	    		catch (Exception ex) {
	    			return null;
	    		}
	    		break;
	    	}
    		if (bm1 == null)
    			return null;
    		if (rotation == 0) {
        		System.gc();
        		System.runFinalization();
        		System.gc();
    			return bm1;
    		}
    		
    		try {
    			Matrix m = new Matrix();
    			m.postRotate(rotation, 0, 0);
    			w = bm1.getWidth();
    			h = bm1.getHeight();
    			Bitmap bm = Bitmap.createBitmap(bm1, 0, 0, w, h, m, true);
    			bm1.recycle();
    			bm1 = bm;
    			m = null;
    		}
    		catch (Exception ex) {
    		}
    		catch (OutOfMemoryError err) {
    		}
    		System.gc();
    		System.runFinalization();
    		System.gc();
    		
    		return bm1;
    	}
    }


	/**
	 * Crops the center of the image to 4:3, or 3:4 for portrait images, then scales it to fit wDst
	 * x hDst. For example, 1000x800 is cropped to 1000x750 starting 25 rows down. With an 800x480
	 * target, 1000*480 is not more than 750*800, so c = 480/750 = 0.64, giving 640x480.
	 */
	public void scaleBitmap(int wDst, int hDst, boolean noBU) {
		if (initialImage == null)
			return;
		
		if (initialImage.isRecycled())
			return;
		
		modified = false;
		
		if (!fromFile) {
			int w = initialImage.getWidth();
			int h = initialImage.getHeight();
			
			int ww = 4;
			int hh = 3;
			
			if (w < h) {
				ww = 3;
				hh = 4;
			}
			
			int neww, newh;
			
			if (w * hh > h * ww) {
				newh = h;
				neww = newh * ww / hh;
			}
			else {
				neww = w;
				newh = neww * hh / ww;
			}
			
			// Returns early when the current scaledBitmap already has the cropped width and
			// height.
			if (scaledBitmap != null)
				if (!scaledBitmap.isRecycled())
					if (neww == scaledBitmap.getWidth())
						if (newh == scaledBitmap.getHeight())
							return;

			float c;
			if (neww * hDst > newh * wDst) 
				c = (float)wDst / neww;
			else
				c = (float)hDst / newh;

			Matrix matrix = new Matrix();
			matrix.postScale(c, c);

			try {
				scaledBitmap = Bitmap.createBitmap(initialImage, 
						(w - neww) / 2, (h - newh) / 2, 
						neww, newh, 
						matrix, 
						true);
				
				imageWidth = scaledBitmap.getWidth();
				imageHeight = scaledBitmap.getHeight();

				// New repers start at zero, so undo state is reset along with them.
				allocRepers(noBU);
				
				numUpdateBU = 0;
				canUndo = false;
				canRedo = false;
				if (viewHolder != null)
					viewHolder.updateUndoRedo();
			}
			catch (OutOfMemoryError err) {
				return;
			}
			catch (Exception ex) {
				return;
			}
			
			
			matrix = null;
			
			// The source is recycled unless createBitmap returned it as is; after this,
			// initialImage is null and later calls return at the first check.
			if (initialImage != scaledBitmap) 
				initialImage.recycle();
			initialImage = null;
			
			Bitmap.Config config = scaledBitmap.getConfig();
			
			if (config != Bitmap.Config.RGB_565) {				
			    Bitmap bm = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
			    scaledBitmap.recycle();
			    scaledBitmap = bm;
			}
			
			// curBitmap is a separate copy so the native render can write into it while
			// scaledBitmap stays the undeformed source.
			curBitmap =	scaledBitmap.copy(Bitmap.Config.RGB_565, false);
			
			
			if (curBitmap != null) {
				faceProcess = new FaceProcess(scaledBitmap);
			}
		}
	}

	
	public void setSelectedTool(int tool, int toolSize, int strength) {
		toolIndex = tool;
		this.tool[1] = null;
		// toolSize 0, 1 and 2 map to radii 6, 12 and 25; any other value keeps the medium size. An
		// unknown tool index leaves tool[0] unchanged.
		int toolSizeval = TOOL_SIZE_MEDIUM;
		switch (toolSize) {
		case 0:
			toolSizeval = TOOL_SIZE_SMALL;
			break;
		case 1:
			toolSizeval = TOOL_SIZE_MEDIUM;
			break;
		case 2:
			toolSizeval = TOOL_SIZE_LARGE;
			break;
		}
		switch (tool) {
		case TOOL_MOVE:
			this.tool[0] = new ToolMove(toolSizeval, 1, strength);
			this.tool[1] = new ToolMove(toolSizeval, 1, strength);
			break;
		case TOOL_ZOOMIN:
			this.tool[0] = new ToolZoomIn(toolSizeval, 1, strength);
			break;
		case TOOL_ZOOMOUT:
			this.tool[0] = new ToolZoomOut(toolSizeval, 1, strength);
			break;
		case TOOL_ANTI_CLOCK:
			this.tool[0] = new ToolRotate(toolSizeval, -1, strength);
			break;
		case TOOL_CLOCK:
			this.tool[0] = new ToolRotate(toolSizeval, 1, strength);
			break;
		case TOOL_EXPLOSION:
			this.tool[0] = new ToolExplosion(toolSizeval, 1, strength);
			break;
		case TOOL_UNDO:
			this.tool[0] = new ToolUndo(toolSizeval, 1, strength);
			break;
		}
	}

	private static final int TOOL_MOVE = 0;
	private static final int TOOL_ZOOMIN = 1;
	private static final int TOOL_ZOOMOUT = 2;
	private static final int TOOL_ANTI_CLOCK = 3;
	private static final int TOOL_CLOCK = 4;
	private static final int TOOL_EXPLOSION = 5;
	private static final int TOOL_UNDO = 6;
	
	int toolIndex = 0;
	
	
	/**
	 * Returns false while playing and for touches outside the image, except for the up event,
	 * which must still finish the stroke. The result reports whether the event was used.
	 */
	public boolean ProcessMouseEvent(MotionEvent event) {
		boolean bres = false;

		if (onPlay) {
			return false;
		}

		Point pt = getImagePoint(new PointF(event.getX(),
				(int) event.getY()));

		if ((pt == null)  && 
				(MotionEvent.ACTION_UP != (event.getAction() & MotionEvent.ACTION_MASK)))
			return false;
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			bres = true;
			stopToolTimer();
			
			// Bakes any reduced power into repers first, so the new stroke edits the displacements
			// the user currently sees.
			if (power != 64)
				applyPower();
			
			if (tool[0].timed()) {
				toolPoint = pt;
				initTimedTool(pt);
			}
			else {
				initNotTimedTool(pt);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			bres = true;
			stopToolTimer();
			
			// Pinch mode starts only if the fingers are more than 10 pixels apart.
			if (zoomPower) {
				oldPower = power;
				oldDist = spacing(event);
				if (oldDist > 10f) {
					midPoint(mid, event);
					mode = ZOOM;
				}
			} else {
				if (power != 64)
					applyPower();
			
				// second finger
				Point pt1 = getImagePoint(new PointF(event.getX(1), event.getY(1)));

				if (tool[0].timed()) {
					if (pt != null) {
						if (pt1 != null) {
							toolPoint.x = (pt.x + pt1.x) / 2;
							toolPoint.y = (pt.y + pt1.y) / 2;
						}
						else {
							toolPoint.x = pt.x;
							toolPoint.y = pt.y;
						}
					
						initTimedTool(toolPoint);
					}
				}
				else {
					initNotTimedTool(pt, pt1);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (zoomPower)
				mode = NONE;
			bres = true;
			break;
		case MotionEvent.ACTION_UP:
			mode = NONE;
			if (tool[0].timed()) {
				stopToolTimer();
			}
			tool[0].terminateTool();
			bres = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// If scale is below 1, power shrinks in proportion; otherwise it moves toward 64. For
			// example, with oldPower 32, spreading from 100 to 150 pixels gives 32 + 0.5 * 32 =
			// 48, and pinching to 50 pixels gives 16.
			if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					float scale = newDist / oldDist;
					if (scale < 1)
						power = (int) (oldPower * scale + 0.5f);
					else
						power = (int) (oldPower + (scale - 1) * (64 - oldPower));
					if (power > 64)
						power = 64;
					Rect rc = new Rect(0, 0, imageWidth, imageHeight);
					calcImageRect(rc, power, true);
					if (viewHolder != null) {
						viewHolder.updateImage();
					}
				}
				bres = true;
			} else {
				// Untimed tools are applied on the worker thread. Timed tools only move toolPoint,
				// which the timer then applies.
				if (!tool[0].timed()) {
					AddMouseEvent(event);
				}
				else {
					processTimedMove(event);
				}
				bres = true;
			}
			break;
		}

		return bres;
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Maps a view position through viewHolder.viewToImage. It returns null outside 0..w-1 by
	 * 0..h-1, or when there is no view or working bitmap.
	 */
	private Point getImagePoint(PointF ptScreen) {
		Point ptImage;
		if (viewHolder != null) {
			if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
				int w = scaledBitmap.getWidth();
				int h = scaledBitmap.getHeight();
	
				// Convert screen touch postion into image position
				PointF ptInternal = viewHolder.viewToImage(ptScreen);
	
				ptImage = new Point((int) ptInternal.x, (int)ptInternal.y);
				
				if (ptImage.x < 0 || ptImage.x >= w)
					ptImage = null;
				else if (ptImage.y < 0 || ptImage.y >= h)
					ptImage = null;
			}

			else
				ptImage = null;
		} else
			ptImage = null;

		return ptImage;
	}
	
	private final static int TOOL_SIZE_SMALL = 6;
	private final static int TOOL_SIZE_MEDIUM = 12;
	private final static int TOOL_SIZE_LARGE = 25;
	
	private boolean onWork = false;

	/**
	 * onWork prevents a second Timer. The task first runs at once and then every 100 ms.
	 */
	protected void startToolTimer() {
		if (!onWork) {
			onWork = true;
			toolTimerTask = new ToolTimerTask(this);
	    	
			timer = new Timer();
			timer.schedule(toolTimerTask, 0, 100);
		}
	}


	protected void stopToolTimer() {
		if (!onWork)
			return;
		onWork = false;
		if (timer != null)
			timer.cancel();
	}
	
	
	// touch point on not timed tool initialization 
	private synchronized void initNotTimedTool(Point pt) {
		mouseEvents.clear();
		tool[0].initTool(pt.x, pt.y, imageWidth, imageHeight);
		tool_rep = tool[0].allocWorkRep();
		updateBU();
	}
	
	// two touch points on not timed tool initialization 
	private synchronized void initNotTimedTool(Point pt0, Point pt1) {
		mouseEvents.clear();
		tool[0].initTool(pt0.x, pt0.y, imageWidth, imageHeight);
		tool_rep = tool[0].allocWorkRep();
		
		// The second point is used only when a second tool exists and the finger is on the image.
		if (tool[1] != null && pt1 != null) {
			tool[1].initTool(pt1.x, pt1.y, imageWidth, imageHeight);
		}

		updateBU();
	}
	
	
	
	// touch point on timed tool initialization 
	private synchronized void initTimedTool(Point pt) {
		// Marks the document modified here. Untimed strokes set modified in the worker for each
		// processed event instead.
		mouseEvents.clear();
		tool[0].initTool(pt.x, pt.y, imageWidth, imageHeight);
		tool_rep = tool[0].allocWorkRep();
		startToolTimer();
		modified = true;
		updateBU();
	}
	
	// touch point move on timed tool processing 
	private synchronized void processTimedMove(MotionEvent event) {
		// With two fingers, the tool works at their midpoint. It keeps the old point if the second
		// finger is off the image, and ignores the move if the first finger is off.
		Point pt = getImagePoint(new PointF(event.getX(0), event.getY(0)));
		if (pt == null)
			return;
		if (event.getPointerCount() > 1) {
			Point pt1 = getImagePoint(new PointF(event.getX(1), event.getY(1)));
			if (pt1 != null) {
				toolPoint.x = (pt.x + pt1.x) / 2;
				toolPoint.y = (pt.y + pt1.y) / 2;
			}
		} else {
			toolPoint.x = pt.x;
			toolPoint.y = pt.y;
		}
	}

	
	
	
	

	Point toolPoint = new Point(0,0); 
	
	
	/**
	 * Process timed tool at the current tool point (called on timer)
	 */
	public synchronized void processToolTimer() {
		applyTool(toolPoint.x, toolPoint.y, 0); 
		Rect rc = tool[0].getToolRect(toolPoint.x, toolPoint.y);
		calcImageRect(rc, 64, true);
		redrawImage();
	}




	/**
	 * Scales every displacement by power/64 and then sets power to 64. For example, at power 32 a
	 * displacement of 10 becomes 5, and integer division truncates toward zero.
	 */
	private void applyPower() {
		if (repers != null) {
			int l = repers.length;
			for (int i = 0; i < l; i++) {
				repers[i] = repers[i] * power / 64;
			}
			power = 64;
			if (viewHolder != null)
				viewHolder.updatePower(power);
		}
	}

	private void redrawImage() {
		if (viewHolder != null) {
			viewHolder.updateImage();
		}
	}

	/**
	 * Bakes power, then copies the live array into slot 1 before an edit. Array references rotate
	 * instead of allocating.
	 */
	private void updateBU() {
		
		if (repers == null)
			return;
		
		applyPower();
		
		canUndo = true;
		canRedo = false;

		numUpdateBU++;
		
		
		int size = repers.length;

		// After an undo the live array is slot 1 or slot 2. It becomes slot 0, and the old slot 0
		// takes its place, so the redo state is given up.
		if (repersBU[0] != repers) {
			if (repers == repersBU[1])
				repersBU[1] = repersBU[0];
			else
				repersBU[2] = repersBU[0];
			repersBU[0] = repers;
		}
		
		if (repersBU[1] != null && repers != null)
			System.arraycopy(repers, 0, repersBU[1], 0, size);

		if (viewHolder != null) {
			viewHolder.updateUndoRedo();
		}
	}

	/**
	 * tool.apply fills only the even rows and even columns of tool_rep. The two passes below fill
	 * the odd entries by averaging neighbors, and the result is copied row by row into repers,
	 * clipped to the image.
	 */
	protected synchronized void applyTool(int xImage, int yImage, int index) {
		if (tool_rep == null)
			return;
		if (repers == null)
			return;
		
		tool[index].initTool(xImage, yImage, imageWidth, imageHeight);
		Rect rc = tool[index].getToolRect(xImage, yImage);
		// tool_rep size 2 * radius + 1
		// rc width = radius * 2
		int tool_rad = rc.width() / 2;
		
		int end, end1;
		
		// last valid column
		int w = imageWidth;
		int w1 = w - 1;
		
		// last valid row
		int h = imageHeight;
		int h1 = h - 1;
		
		
		// zero tool reps
		int len = tool_rep.length;
		// Entries the tool does not write must read as zero displacement.
		for (int i = 0; i < len; i++) 
			tool_rep[i] = 0;

		// compute tool displacements
		try {
			tool[index].apply(repers, tool_rep, xImage, yImage);
		}
		catch (Exception ex) {
			return;
		}
		
		
		int d = tool_rad * 2 + 1;
		

		// buffer width multiplied by 2 (each point is an x, y pair)
		
		int rad_len = d * 2; 
		

		// interpolate between 2 points
		
		int dd = 2; // dx in points reps  

		// Each even row is filled at its odd columns with the mean of the points to the left and
		// right. For example, with radius 12, d = 25 and each row holds 50 ints.
		int offset_pts = 2;
		for (int y = 0; y < d; y += 2) {
			int offset = offset_pts;
			for (int x = 1; x < d; x += 2) {
				int p0x = tool_rep[offset - dd], 
				    p0y = tool_rep[offset - dd + 1];
				int p1x = tool_rep[offset + dd], 
					p1y = tool_rep[offset + dd + 1];
				tool_rep[offset + 0] = (p0x + p1x) / 2;  
				tool_rep[offset + 1] = (p0y + p1y) / 2;
				offset += 2 * dd;
			}
			offset_pts += 2 * rad_len;
		}
		
		// interpolate between 2 lines

		dd = rad_len; // dx in points reps  

		// Each odd row takes the mean of the rows above and below, one rad_len apart, at every
		// column.
		offset_pts = rad_len;
		for (int y = 1; y < d; y += 2) {
			int offset = offset_pts;
			for (int x = 0; x < d; x++) {
				int p0x = tool_rep[offset - dd], 
				    p0y = tool_rep[offset - dd + 1];
				int p1x = tool_rep[offset + dd], 
					p1y = tool_rep[offset + dd + 1];
				tool_rep[offset + 0] = (p0x + p1x) / 2;  
				tool_rep[offset + 1] = (p0y + p1y) / 2;
				offset += 2;
			}
			offset_pts += 2 * rad_len;
		}
		
		
		

		int ipix = rc.top * w + rc.left; // pixels cursor 
		
		// clip the copied span at the image borders
		int tool_index = 0;
		// Copies d - 2 points per row. Near the left edge the tool's start column shifts. For
		// example, with rc.left = -5 and d = 25, tool_index is 5 and 18 points are copied. Near
		// the right edge the overhang past w1 is cut off.
		int cnt = (d - 2); 

		
		
		if (rc.right <= 0) {
			cnt = 0;  
		}
		else if (rc.left < 0) {
			ipix = rc.top * w;
			tool_index = -rc.left;
			cnt = (d - 2) - tool_index;
		}
		else if (rc.right >= w1) {
			cnt = (d - 2) - (rc.right - w1);
		}
		
		tool_index *= 2;
		ipix *= 2;
		cnt *= 2;

		// copy tool rows into repers
		end = rc.bottom - 2;
		end1 = h1;

		// Rows above the image or at and below row h1 are skipped, but the cursors still advance
		// so later rows stay aligned.
		if (cnt > 0)
			for (int y = rc.top; y < end; y++) {
				if (y >= 0 && y < end1) {
					System.arraycopy(tool_rep, tool_index, repers, ipix, cnt);
				}
				ipix += w * 2;
				tool_index += rad_len;
			}
	}

	/**
	 * Does nothing without repers. The interpolating path is used for still images and the other
	 * path for playback and slider previews.
	 */
	protected synchronized void calcImageRect(Rect rc, int _power, boolean interpolate) {
		if (repers == null)
			return;
		if (interpolate)
			calcImageRectInterpolate(rc, _power);
		else
			calcImageRectNoInterpolate(rc, _power);
	}

	protected void calcImageRectNoInterpolate(Rect rc, int _power) {
		com.zenvetec.deformer.DeformerDoc.calcImgRectNoInterpolate(scaledBitmap, curBitmap, rc.left, rc.top, rc.right, rc.bottom,
				repers, _power);
	}

	protected void calcImageRectInterpolate(Rect rc, int _power) {
		com.zenvetec.deformer.DeformerDoc.calcImgRectInterpolate(scaledBitmap, curBitmap, rc.left, rc.top, rc.right, rc.bottom,
				repers, _power);
	}
	
	/**
	 * Playback runs at 10 frames per second, and one sweep from 0 to power lasts playDur seconds.
	 */
	private static final int FPS = 10;
	private boolean onPlay = false;
	private int playDir;
	private int frame;
	
	/**
	 * Rerenders at the stored power, since the frames shown during playback used other values.
	 */
	void stopPlay() {
		if (onPlay) {
			if (timer != null)
				timer.cancel();
			onPlay = false;
			Rect rc = new Rect(0, 0, imageWidth, imageHeight);
			calcImageRect(rc, power, true);
			if (viewHolder != null) {
				viewHolder.updatePlayState();
				viewHolder.updateImage();
				viewHolder.updatePower(power);
			}
		}
	}
	
	
	void startPlay() {
		playDir = 1;
		onPlay = true;
		frame = 0;
    	PlayTimerTask playTimerTask = new PlayTimerTask(this);
    	
		timer = new Timer();
		timer.schedule(playTimerTask, 0, 1000 / FPS);
		if (viewHolder != null) {
			viewHolder.updatePlayState();
		}
	}
	
	
	public boolean isOnPlay() {
		return onPlay;
	}

	private static final int playDur = 1;
	/**
	 * Frames ping-pong between 0 and power. For example, with power 64, frame 5 gives 32. Frame 11
	 * gives 70, which reverses direction and clamps to 64, and frame -1 gives -6, which reverses
	 * and clamps to 0.
	 */
	public void processPlayTimer() {
		int _power = frame * power / playDur / FPS;
		
		if (_power < 0) {
			playDir = -playDir;
			_power = 0;
		}
		if (_power > power) {
			playDir = -playDir;
			_power = power;
		}
		
		if (repers == null)
			return;
		if (scaledBitmap == null)
			return;
		Rect rc = new Rect(0, 0, imageWidth, imageHeight);
		calcImageRect(rc, _power, false);
		frame += playDir;
		if (viewHolder != null) {
			viewHolder.updateImage();
			viewHolder.updatePower(_power);
		}
	}
	
	
	
	
	/**
	 * 64 means displacements are applied in full, and lower values scale them down proportionally
	 * in the native render.
	 */
	private int power = 64;

	/**
	 * Stores the argument directly as power and renders a faster preview without interpolation.
	 * stopPowerPercent redraws with interpolation.
	 */
	public void setPowerPercent(int percent) {
		int _power = percent;
		Rect rc = new Rect(0, 0, imageWidth, imageHeight);
		power = _power;
		calcImageRect(rc, power, false);
		if (viewHolder != null) {
			viewHolder.updateImage();
		}
	}

	public void stopPowerPercent() {
		Rect rc = new Rect(0, 0, imageWidth, imageHeight);
		calcImageRect(rc, power, true);
		if (viewHolder != null) {
			viewHolder.updateImage();
		}
	}

	public int getPower() {
		return power;
	}
	
	public Bitmap getCurBitmap() {
		return effectsMode ? effectBitmap : curBitmap;
	}
	
	
	/**
	 * Writes whatever getCurBitmap returns, so the filtered image is saved while effects mode is
	 * on. JPEG quality is 85.
	 */
	public boolean savePhoto(String strFileName) {
		OutputStream fout = null;
		try {
			File f = new File(strFileName);
			fout = new FileOutputStream(f);
			getCurBitmap().compress(Bitmap.CompressFormat.JPEG, 85, fout);
			fout.flush();
			fout.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			if (fout != null)
				try { fout.close(); } catch (IOException e) {}
		}
		return false;
	}
	
	

	/**
	 * Refreshes effectBitmap after every render so GIF frames include the selected filter.
	 */
	private void recalcAllImage(int p) {
		Rect rc = new Rect(0, 0, imageWidth, imageHeight);
		calcImageRect(rc, p, true);
		if (effectType != -1)
			com.zenvetec.deformer.DeformerDoc.HandDrawNDK(curBitmap, effectBitmap, effectType);
		else
			effectBitmap = curBitmap.copy(Bitmap.Config.RGB_565, true);
	}
	
	/**
	 * Writes 19 frames. The first 10 rise at power * fr / 10 (0, 6, 12 … 57 for power 64), then 9
	 * fall back toward 0. Progress goes from 0 to 45 and then from 55 to 95. The last step
	 * restores the image at the stored power.
	 */
	public boolean saveAnimatedGif(String strFileName, Handler handler) {
		try {
			AnimatedGifEncoder anim = new AnimatedGifEncoder();

			if (!anim.start(strFileName)) {
				handler.sendEmptyMessage(0);
				return false;
			}

			anim.setFrameRate(10);
			anim.setRepeat(0);
			int max_frame = 10;

			int[] buffer = new int[imageWidth * imageHeight];
			int fr;
			for (fr = 0; fr < max_frame; fr++) {
				int p = (power * fr / max_frame);
				if (stopThreadsSignaled) {
					break;
				}
				recalcAllImage(p);
				getCurBitmap().getPixels(buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
				anim.addFrame(buffer, imageWidth, imageHeight);
				Message msg = handler.obtainMessage();
				msg.arg1 = fr * 50 / max_frame;
				if (stopThreadsSignaled) {
					break;
				}
				handler.sendMessage(msg);
			}
			for (fr = max_frame - 1; fr > 0; fr--) {
				int p = (power * fr / max_frame);
				if (stopThreadsSignaled) {
					break;
				}
				recalcAllImage(p);
				getCurBitmap().getPixels(buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
				anim.addFrame(buffer, imageWidth, imageHeight);
				Message msg = handler.obtainMessage();
				msg.arg1 = 100 - fr * 50 / max_frame;
				if (stopThreadsSignaled) {
					break;
				}
				handler.sendMessage(msg);
			}

			anim.finish();
			recalcAllImage(power);
			
			if (stopThreadsSignaled)
				return false;
			
			return true;
		} catch (Exception ex) {
		} catch (OutOfMemoryError err) {
		}
		return false;
	}

	/**
	 * Also returns true when repers is null.
	 */
	public boolean zeroRepers() {
		boolean b = true;
		if (repers != null) {
			int ll = repers.length;
			for (int i = 0; i < ll; i++) {
				if (repers[i] != 0) {
					b = false;
					break;
				}
			}
		}
		return b;
	}
	
	public void realocateRepers() {
		
		// In old-style mode, only the live array is kept, moved to slot 0, and the other slots are
		// released.
		if (oldStyleUndo) {
			int num = 0;
			
			for (int i = 0; i < 3; i++) {
				if (repers != repersBU[i])
					if (repersBU[i] != null)
						repersBU[i] = null;
				if (repers == repersBU[i])
					num = i;
			}
			if (num != 0) {
				repersBU[0] = repersBU[num];
				repersBU[num] = null;
			}
			
			canRedo = false;
			if (viewHolder != null)
				viewHolder.updateUndoRedo();
			System.gc();
			System.runFinalization();
			System.gc();
			return;
		}
		
		// Otherwise the undo slots are allocated again and history is reset, with the live array
		// unchanged.
		try {
			repersBU[1] = new int[imageWidth * 2 * imageHeight];
		}
		catch (OutOfMemoryError err) {
			repersBU[1] = null;
			return;
		}
		try {
			repersBU[2] = new int[imageWidth * 2 * imageHeight];
		}
		catch (OutOfMemoryError err) {
			repersBU[2] = null;
			return;
		}

		numUpdateBU = 0;
		
		canUndo = false;
		canRedo = false;
		if (viewHolder != null)
			viewHolder.updateUndoRedo();
	}

	
	public boolean saveFullSize(String strFileName, Bitmap bmSrc, int[] yieldVal) {
		OutputStream fout = null;
		try {
			
			Bitmap.Config config = bmSrc.getConfig();
			if (config == null)
				config = Bitmap.Config.RGB_565;
			
			Bitmap bitmap = bmSrc.copy(config, false);
			
			// The native call applies the working-size displacements at power to the full-size
			// source bmSrc. yieldVal is passed through, and a nonzero result fails the save.
			int ires = com.zenvetec.deformer.DeformerDoc.calcImgFullSize(bmSrc, bitmap, repers, imageWidth, imageHeight, power, yieldVal);
			
			if (ires != 0)
				return false;
			
			// If the filter fails, the unfiltered full-size image is saved instead.
			if (effectType != -1) {
				
				Bitmap bm3 = null;
				try {
					bm3 = bitmap.copy(config, false);
					com.zenvetec.deformer.DeformerDoc.HandDrawNDK(bitmap, bm3, effectType);
					bitmap = bm3;
					bm3 = null;
				}
				catch (Exception ex) {}
				catch (OutOfMemoryError err) {}
			}
			
			File f = new File(strFileName);
			fout = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fout);
			fout.flush();
			fout.close();
		} catch (Exception ex) {
			if (fout != null)
				try { fout.close(); } catch (IOException e) {}
			return false;
		} catch (OutOfMemoryError err) {
			return false;
		}

		return true;
	}
	
	
	/**
	 * True only when the document was loaded from the copied woman sample path.
	 */
	public boolean isWomanSample() {
		String strFileName = Environment.getExternalStorageDirectory().toString() + "/" + DeformerDoc.MAIN_FOLDER_NAME;
	    
		strFileName += "/Samples/";
	    strFileName += "sample_woman.jpg";
	    
		if (strFileName.equals(initialFileName))
			return true;
		
		
		return false;
    }

	public void stopThreads() {
		stopThreadsSignaled = true;
	}

	/**
	 * Enabling starts from an unfiltered copy of curBitmap. Disabling drops the filter and its
	 * bitmap.
	 */
	public void setEffectsMode(boolean en) {
		effectsMode = en;
		if (effectsMode)
			effectBitmap = curBitmap.copy(Bitmap.Config.RGB_565, true);
		else {
			effectType = -1;
			effectBitmap = null;
			viewHolder.updateImage();
		}
	}

	/**
	 * -1 draws the plain curBitmap back into effectBitmap; other types go through the native
	 * filter.
	 */
	public void applyEffect(int effectType) {
		this.effectType = effectType;
		if (this.effectType == -1) {
			Canvas canvas = new Canvas(effectBitmap);
			Rect rc = new Rect(0, 0, curBitmap.getWidth(), curBitmap.getHeight());
			canvas.drawBitmap(curBitmap, rc, rc, null);
		}
		else
			com.zenvetec.deformer.DeformerDoc.HandDrawNDK(curBitmap, effectBitmap, effectType);
		if (viewHolder != null)
			viewHolder.updateImage();
	}
	

	/**
	 * Builds presets from the four built-in names followed by each asset template name without its
	 * .msk suffix. It then starts a thread that renders any missing icon into the external cache
	 * directory as <name>_ico.jpg.
	 */
	public void createTemplateIcons(Activity activity) {
		final Activity ac = activity;
		final File dir = ac.getExternalCacheDir();
		
		
        String[] files = null;
        try {
        	AssetManager assetManager = ac.getAssets();
            files = assetManager.list("templates");

        } catch (IOException e) {
            return;
        }
        final String[] templates = files;
        
        presets = new String[templates.length + 4];
        presets[0] = "nose";
        presets[1] = "eyes";
        presets[2] = "smile";
        presets[3] = "chin";
        
        for (int i = 0; i < templates.length; i++) {
        	presets[i + 4] = templates[i].replace(".msk", "");
        }
        
        // A separate document, so icon rendering never touches this document's bitmaps or repers.
        final DeformerDoc doc = new DeformerDoc();
        

        Thread th = new Thread() {
        	public void run() {
        		// The loop runs once; the final break exits it. The inner breaks stop early when
        		// the icon base image could not be copied.
        		for(;;) {
        			try {
    	        		File fIcon;
    	        		Bitmap bmIcon = null;
    	        		String fname;
    	        		
	        	        fname = dir.toString() + "/" + "nose_ico.jpg";
	        	    	fIcon = new File(fname);
	        	    	
	        	    	if (!fIcon.exists()) {
	        	    		
	        	    		// The base drawable is decoded only when some icon is missing, and it
	        	    		// is shared by every icon.
	        	    		if (bmIcon == null) {
	            	    		bmIcon = BitmapFactory.decodeResource(ac.getResources(), R.drawable.template_icon);
	            	        	if (bmIcon.getConfig() != Bitmap.Config.RGB_565) {				
	        					    Bitmap bm = bmIcon.copy(Bitmap.Config.RGB_565, false);
	        					    bmIcon.recycle();
	        					    bmIcon = bm;
	        					    bm = null;
	        					}
	            	    		
	            	    		doc.setScaledBitmap(bmIcon);
	            	    		
	            	    		if (doc.curBitmap == null)
	            	    			break;
	            	    		
	        	    		}

	        	    		FaceTool ftool = new BigNoseTool();
	        	    		
	        	    		doc.createTemplateIcon(ac, ftool, "nose");
	       	    		}
	        	    	
	        	        fname = dir.toString() + "/" + "eyes_ico.jpg";
	        	    	fIcon = new File(fname);
	        	    	
	        	    	if (!fIcon.exists()) {
	        	    		
	        	    		if (bmIcon == null) {
	            	    		bmIcon = BitmapFactory.decodeResource(ac.getResources(), R.drawable.template_icon);
	            	        	if (bmIcon.getConfig() != Bitmap.Config.RGB_565) {				
	        					    Bitmap bm = bmIcon.copy(Bitmap.Config.RGB_565, false);
	        					    bmIcon.recycle();
	        					    bmIcon = bm;
	        					    bm = null;
	        					}
	            	    		
	            	    		doc.setScaledBitmap(bmIcon);
	            	    		
	            	    		if (doc.curBitmap == null)
	            	    			break;
	            	    		
	        	    		}

	        	    		FaceTool ftool = new BigEyesTool();
	        	    		
	        	    		doc.createTemplateIcon(ac, ftool, "eyes");
	       	    		}

	        	        fname = dir.toString() + "/" + "smile_ico.jpg";
	        	    	fIcon = new File(fname);
	        	    	
	        	    	if (!fIcon.exists()) {
	        	    		
	        	    		if (bmIcon == null) {
	            	    		bmIcon = BitmapFactory.decodeResource(ac.getResources(), R.drawable.template_icon);
	            	        	if (bmIcon.getConfig() != Bitmap.Config.RGB_565) {				
	        					    Bitmap bm = bmIcon.copy(Bitmap.Config.RGB_565, false);
	        					    bmIcon.recycle();
	        					    bmIcon = bm;
	        					    bm = null;
	        					}
	            	    		
	            	    		doc.setScaledBitmap(bmIcon);
	            	    		
	            	    		if (doc.curBitmap == null)
	            	    			break;
	            	    		
	        	    		}

	        	    		FaceTool ftool = new SmileTool();
	        	    		
	        	    		doc.createTemplateIcon(ac, ftool, "smile");
	       	    		}
	        	    	
	        	        fname = dir.toString() + "/" + "chin_ico.jpg";
	        	    	fIcon = new File(fname);
	        	    	
	        	    	if (!fIcon.exists()) {
	        	    		
	        	    		if (bmIcon == null) {
	            	    		bmIcon = BitmapFactory.decodeResource(ac.getResources(), R.drawable.template_icon);
	            	        	if (bmIcon.getConfig() != Bitmap.Config.RGB_565) {				
	        					    Bitmap bm = bmIcon.copy(Bitmap.Config.RGB_565, false);
	        					    bmIcon.recycle();
	        					    bmIcon = bm;
	        					    bm = null;
	        					}
	            	    		
	            	    		doc.setScaledBitmap(bmIcon);
	            	    		
	            	    		if (doc.curBitmap == null)
	            	    			break;
	            	    		
	        	    		}

	        	    		FaceTool ftool = new ChinTool();
	        	    		
	        	    		doc.createTemplateIcon(ac, ftool, "chin");
	       	    		}
        				
	        			int ll = templates.length;
	        			for (int i = 0; i < ll; i++) {
	        				fname = dir.toString() + "/" + templates[i].replace(".msk", "_ico.jpg");
	        	        	fIcon = new File(fname);
	        	        	
	        	        	if (fIcon.exists())
	        	        		continue;
	        	        	
	        	        	if (bmIcon == null) {
	        	        		bmIcon = BitmapFactory.decodeResource(ac.getResources(), R.drawable.template_icon);
	        	        		
	        	        		if (bmIcon.getConfig() != Bitmap.Config.RGB_565) {				
	        					    Bitmap bm = bmIcon.copy(Bitmap.Config.RGB_565, false);
	        					    bmIcon.recycle();
	        					    bmIcon = bm;
	        					    bm = null;
	        					}
	        	        		
	        	        		doc.setScaledBitmap(bmIcon);
	        	        		if (doc.curBitmap == null)
	        	        			break;
	        	        	}
	        	    		
	        	    		FaceTool ftool1 = new FileFaceTool(ac, templates[i]);
	        	    		doc.createTemplateIcon(ac, ftool1, templates[i].replace(".msk", ""));
	        			}
        			}
        			catch (Exception ex) {
        			}
        			catch (OutOfMemoryError err) {
        			}
                    break;
        		}
            }
        };
        
        th.start();
        
	}
	
	/**
	 * Renders one preset on the undeformed image and saves it as an icon. repers and curBitmap are
	 * reset first, so each icon starts clean.
	 */
	public void createTemplateIcon(Activity activity, FaceTool ftool, String name) {
		if (repers == null)
			return;
		if (scaledBitmap == null)
			return;
		
		// A face is assumed at fixed fractions of the image. For example, at 320x320 the midpoint
		// is (160, 147.2) and the eye distance is 89.6.
		final float MIDPOINTX = 0.5f;
		final float MIDPOINTY = 0.46f;
		final float EYESDIST = 0.28f;
		
        PointF pt25 = new PointF(imageWidth * MIDPOINTX, imageHeight * MIDPOINTY);
        float dst = imageWidth * EYESDIST;
        
		int l = repers.length;
		for (int i = 0; i < l; i++)
			repers[i] = 0;

		curBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);

		if (curBitmap == null) {
			return;
		}

		Rect rres = ftool.process(dst, pt25, repers, imageWidth, imageHeight);
		calcImageRect(rres, 64, true);
		
        File dir = activity.getExternalCacheDir();
        String fname = dir.toString() + "/" + name + "_ico.jpg";
        savePhoto(fname);
		return;
	}

	/**
	 * Mouse event. Used in DeformerDoc
	 *
	 */
	private class MouseEvent {
		/**
		 * -4000 marks a pointer that was off the image, and the worker skips that point.
		 */
		private int pt0x, pt0y, pt1x, pt1y;
		private boolean doubleTap;
	
		/**
		 * doubleTap is set whenever the event has more than one pointer, even if the second point
		 * is off the image.
		 */
		public MouseEvent (MotionEvent event) {
			Point pt;
			
			pt = getImagePoint(new PointF(event.getX(), event.getY()));
			if (pt != null) {
				pt0x = pt.x;
				pt0y = pt.y;
			}
			else
				pt0x = pt0y = -4000;
			doubleTap = false;
			
			if (event.getPointerCount() > 1) { 
				pt = getImagePoint(new PointF(event.getX(1), event.getY(1)));
				if (pt != null) {
					pt1x = pt.x;
					pt1y = pt.y;
				}
				else
					pt1x = pt1y = -4000;
			
				doubleTap = true;
			}

		}

		
	}
	
	/**
	 * Its Handler binds to the Looper of the thread that constructs this object, so redraw
	 * messages run there instead of on the worker.
	 */
	private class ProcessMouseThread extends Thread {
		boolean stopMouseThread = false;
		// Handles messages from mouse thread - redraw image
    	Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				redrawImage();
	        }
	    };

		/**
		 * The outer loop keeps the worker alive when getMouseEvent returns null for a spurious
		 * wake. The loops end only when stopMouseThread is set.
		 */
		public void run() {
			
			for (; !stopMouseThread; ) {
				for (; !stopMouseThread; ) {
					MouseEvent mouseEvent = getMouseEvent();
					if (mouseEvent == null)
						break;
					

					boolean interpolate = true;
					// Power was baked to 64 at touch-down, so strokes are always applied and
					// rendered at full strength.
					int power = 64;
					
					if (mouseEvent.pt0x != -4000) {
						applyTool(mouseEvent.pt0x, mouseEvent.pt0y, 0); 
						Rect rc = tool[0].getToolRect(mouseEvent.pt0x, mouseEvent.pt0y);
						calcImageRect(rc, power, interpolate);
					}
					
					if (mouseEvent.doubleTap && 
							tool[1] != null && 
							mouseEvent.pt1x != -4000) {
						applyTool(mouseEvent.pt1x, mouseEvent.pt1y, 1); 
						Rect rc = tool[1].getToolRect(mouseEvent.pt1x, mouseEvent.pt1y);
						calcImageRect(rc, power, interpolate);
					}
					
					mHandler.sendEmptyMessage(0);
					
					modified = true;
				}
					
			}
		}
	}


	/**
	 * Used for icon rendering. It skips cropping and allocates repers without undo slots.
	 */
	private void setScaledBitmap(Bitmap bm) {
		scaledBitmap = bm;
		curBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
		imageWidth = scaledBitmap.getWidth();
		imageHeight = scaledBitmap.getHeight();
		
		allocRepers(true);
	}


	
	/**
	 * Layout: an int block size, the scaledBitmap JPEG at quality 85, another size, the curBitmap
	 * JPEG at quality 60, then width, height, power and count. The count repers ints follow, then
	 * the name length and name chars. All ints and chars are big-endian, the ByteBuffer default.
	 */
	public boolean writeToFile(String fileName) {

		FileOutputStream fOut = null;
		try {
			File myFile = new File(fileName);
			fOut = new FileOutputStream(myFile);
		} catch (Exception ex) {
			return false;
		} catch (OutOfMemoryError err) {
			return false;
		}

		try {

			// The channel and fOut share one file position, so the channel's seeks decide where
			// compress writes.
			FileChannel fileChannel = fOut.getChannel();
			// leave room for the block size
			fileChannel.position(4);

			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);

			// write size of the first block (size field + jpeg bytes)
			
			int pos = (int) fileChannel.position();
			ByteBuffer lBuffer = ByteBuffer.allocateDirect(4);
			lBuffer.putInt(pos);
			fileChannel.position(0);
			lBuffer.position(0);	
			fileChannel.write(lBuffer);
						
			fileChannel.position(pos + 4);
			curBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOut);

			// write size of the second block (size field + jpeg bytes)
			
			int pos1 = (int) fileChannel.position();
			lBuffer.position(0);	
			lBuffer.putInt(pos1 - pos);
			fileChannel.position(pos);
			lBuffer.position(0);	
			fileChannel.write(lBuffer);
			
			fileChannel.position(pos1);
			
			// write data
			
			ByteBuffer intsBuffer = ByteBuffer.allocateDirect(
					  4 + 4 + 4 + 4 + repers.length * 4);

			// Width and height let readFromFile check that the count matches imageWidth * 2 *
			// imageHeight.
			intsBuffer.putInt(imageWidth);
			intsBuffer.putInt(imageHeight);
			intsBuffer.putInt(power);
			intsBuffer.putInt(repers.length);
			

			IntBuffer intBuffer = intsBuffer.asIntBuffer();
			intBuffer.put(repers);
			
			intsBuffer.position(0);
			fileChannel.write(intsBuffer);
			
			// write file name
			int ll = initialFileName.length();
			// Two bytes per char plus the int length. An empty name writes only a length of 0.
			ByteBuffer bbuf = ByteBuffer.allocateDirect(ll * 2 + 4);
			bbuf.putInt(ll);
			if (ll > 0) {
				char[] buff = new char[ll];
				initialFileName.getChars(0, ll, buff, 0);
				for (int i = 0; i < ll; i++)
					bbuf.putChar(buff[i]);
			}
			bbuf.position(0);
			fileChannel.write(bbuf);
			
			//close
			
			fileChannel.force(false);
			fileChannel.close();
			fOut.flush();
			fOut.close();
		}
		catch (Exception ex) {
			try { fOut.close(); } catch (IOException e) {}
			return false;
		}
		catch (OutOfMemoryError err) {
			return false;
		}
		
		return true;
	}

	/**
	 * Releases every bitmap and all repers slots; the undo flags are left for the caller to reset.
	 */
	void freeAll() {
		if (initialImage != null && !initialImage.isRecycled()) {
			initialImage.recycle();
		}
		initialImage = null;
		if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
			scaledBitmap.recycle();
		}
		scaledBitmap = null;
		if (curBitmap != null && !curBitmap.isRecycled()) {
			curBitmap.recycle();
		}
		curBitmap = null;
		
		repersBU[0] = null;
		repersBU[1] = null;
		repersBU[2] = null;		
		repers = null;
		System.gc();
		System.runFinalization();
		System.gc();
	}
		
	/**
	 * Reads one block written by writeToFile. If the block does not start with the marker, it
	 * rewinds to initpos and returns null. Otherwise it returns the decoded bitmap, positioned
	 * just after the block.
	 */
	Bitmap readBm(FileInputStream fIn, FileChannel fileChannel) {
		try {

			long initpos = fileChannel.position();

			ByteBuffer lBuffer = ByteBuffer.allocate(4);
			for (;;) {
				if (lBuffer.remaining() <= 0)
					break;
				if (fileChannel.read(lBuffer) <= 0) {
					throw new IOException();
				}
			}
			lBuffer.position(0);
			int size = lBuffer.getInt();

			// The next 4 bytes are read only to test the marker, then the position goes back to
			// the JPEG start.
			fileChannel.position(initpos + 4);
			
			lBuffer.position(0);
			for (;;) {
				if (lBuffer.remaining() <= 0)
					break;
				if (fileChannel.read(lBuffer) <= 0) {
					throw new IOException();
				}
			}

			byte[] buf = new byte[4];

			lBuffer.position(0);
			for (int i = 0; i < 4; i++) {
				buf[i] = lBuffer.get();
			}
			
			// block must start with the JPEG marker
			if (buf[0] != (byte)0xFF ||
				buf[1] != (byte)0xD8) {
				fileChannel.position(initpos);
				return null;
			}

			fileChannel.position(initpos + 4);
			
			Bitmap bm = BitmapFactory.decodeStream(fIn);

			// decodeStream may read past the block, so the position is set explicitly from the
			// stored size.
			fileChannel.position(initpos + size);
			return bm;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Calls freeAll first, so it also clears this document's current image and displacements.
	 */
	public boolean readBitmaps(String fileName, Bitmap [] bitmaps) {

		FileChannel fileChannel;
		FileInputStream fIn = null;
		File myFile;

		try {
			freeAll();
			
			myFile = new File(fileName);
			fIn = new FileInputStream(myFile);
			fileChannel = fIn.getChannel();

			bitmaps[0] = readBm(fIn, fileChannel); 
			bitmaps[1] = readBm(fIn, fileChannel); 
			
			fileChannel.close();
			fIn.close();
		} catch (Exception ex) {
			if (fIn != null)
				try { fIn.close(); } catch (IOException e) {}
			return false;
		}

		return true;
	}

	/**
	 * Scales both images so the longer side equals projectPreviewSize. For example, 640x480 with
	 * 160 gives a ratio of 0.25 and a 160x120 result.
	 */
	public boolean readThumbsBitmaps(String fileName, Bitmap[] bitmaps) {

		FileChannel fileChannel;
		FileInputStream fIn = null;
		File myFile;

		try {
			freeAll();
			
			myFile = new File(fileName);
			fIn = new FileInputStream(myFile);
			fileChannel = fIn.getChannel();

			Bitmap bitmap0 = readBm(fIn, fileChannel); 
			Bitmap bitmap1 = readBm(fIn, fileChannel); 
			
			fileChannel.close();
			fIn.close();
			int w = bitmap0.getWidth();
			int h = bitmap0.getHeight();
			if (w <= DeformerDoc.projectPreviewSize && h <= projectPreviewSize) {
				bitmaps[0] = bitmap0;
				bitmaps[1] = bitmap1;
				return true;
			}

			float wRatio = (float) projectPreviewSize / Math.max(w, h);

			Matrix matrix = new Matrix();
			matrix.postScale(wRatio, wRatio);

			bitmaps[0] = Bitmap.createBitmap(bitmap0, 0, 0, w, h, matrix, true);
			bitmaps[1] = Bitmap.createBitmap(bitmap1, 0, 0, w, h, matrix, true);
			return true;
		}
		catch (Exception ex) {
			if (fIn != null)
				try { fIn.close(); } catch (IOException e) {}
		}
		catch (OutOfMemoryError err) {
		}

		return false;
	}

	/**
	 * Replaces the whole document with a saved project. freeAll runs first, so a failure leaves
	 * the document empty. On success, fromFile is set, which blocks scaleBitmap.
	 */
	public boolean readFromFile(String fileName) {

		FileChannel fileChannel;
		FileInputStream fIn = null;
		File myFile;

		try {
			freeAll();
			
			myFile = new File(fileName);
			fIn = new FileInputStream(myFile);
			fileChannel = fIn.getChannel();

			initialImage = readBm(fIn, fileChannel); 

			ByteBuffer lBuffer = ByteBuffer.allocate(4);
			curBitmap = readBm(fIn, fileChannel); 

			ByteBuffer intsBuffer = ByteBuffer.allocate(4 + 4 + 4 + 4);
			for (;;) {
				if (intsBuffer.remaining() <= 0)
					break;
				if (fileChannel.read(intsBuffer) <= 0) {
					throw new IOException();
				}
			}
			imageWidth = intsBuffer.getInt(0);
			imageHeight = intsBuffer.getInt(4);
			power = intsBuffer.getInt(8);
			
			// For 640x480, num must be 614,400, and at least 2,457,600 bytes must remain in the
			// file.
			int num = intsBuffer.getInt(12);
			
			// dimensions and displacement count must agree with each other and with the stored images
			if (imageWidth <= 0 || imageHeight <= 0 || num < 0
					|| (long) imageWidth * 2 * imageHeight != num
					|| (long) num * 4 > myFile.length() - fileChannel.position()) {
				throw new IOException();
			}
			if (initialImage == null
					|| initialImage.getWidth() != imageWidth
					|| initialImage.getHeight() != imageHeight) {
				throw new IOException();
			}
			if (curBitmap != null
					&& (curBitmap.getWidth() != imageWidth
					|| curBitmap.getHeight() != imageHeight)) {
				throw new IOException();
			}
			
			ByteBuffer repersBuffer = ByteBuffer.allocate(num * 4);
			for (;;) {
				if (repersBuffer.remaining() <= 0)
					break;
				if (fileChannel.read(repersBuffer) <= 0) {
					throw new IOException();
				}
			}
			repersBuffer.flip();
			// Allocates with the dimensions just read, which sets repers to slot 0 before the bulk
			// copy.
			allocRepers(false);
			
			repersBuffer.asIntBuffer().get(repers);

			// read initial file name, if present
			if (fileChannel.position() >= myFile.length()) {
				// Projects without a trailing name block load with an empty source name.
				initialFileName = "";
			}
			else {
				try {
					//read file name
					lBuffer = ByteBuffer.allocate(4);
					for (;;) {
						if (lBuffer.remaining() <= 0)
							break;
						if (fileChannel.read(lBuffer) <= 0) {
							throw new IOException();
						}
					}
					
					lBuffer.position(0);
					int ll = lBuffer.getInt();
					
					if (ll > 0) {
						if ((long) ll * 2 > myFile.length() - fileChannel.position()) {
							throw new IOException();
						}
						ByteBuffer bbuf = ByteBuffer.allocate(ll * 2);
	
						for (;;) {
							if (bbuf.remaining() <= 0)
								break;
							if (fileChannel.read(bbuf) <= 0) {
								throw new IOException();
							}
						}
						bbuf.position(0);
						char[] buff = new char[ll];
						for (int i = 0; i < ll; i++)
							buff[i] = bbuf.getChar();
						initialFileName = new String(buff);
					}
					else {
						initialFileName = "";
					}
				}
				catch (Exception ex) {
					initialFileName = "";
				}
			}
			
			fileChannel.close();
			fIn.close();

			if (initialImage.getConfig() != Bitmap.Config.RGB_565) {
			    Bitmap bm = initialImage.copy(Bitmap.Config.RGB_565, false);
			    initialImage.recycle();
			    initialImage = bm;
			}     
			if (curBitmap != null) 
				if (curBitmap.getConfig() != Bitmap.Config.RGB_565) {
				    Bitmap bm = curBitmap.copy(Bitmap.Config.RGB_565, false);
				    curBitmap.recycle();
				    curBitmap = bm;
			}     
			
			imageWidthInitial = initialImage.getWidth();
			imageHeightInitial = initialImage.getHeight();
			// The stored image is already at working size, so it becomes scaledBitmap without
			// cropping.
			scaledBitmap = Bitmap.createBitmap(initialImage);
			if (curBitmap == null)
				curBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, imageWidth, imageHeight);
			faceProcess = new FaceProcess(scaledBitmap);
			initialImage = null;
		} catch (Exception ex) {
			if (fIn != null)
				try { fIn.close(); } catch (IOException e) {}
			return false;
		} catch (OutOfMemoryError err) {
			return false;
		}

		// Undo is offered only when the loaded displacements are not all zero.
		fromFile = true;
		
		numUpdateBU = 1;
		canUndo = !zeroRepers();
		canRedo = false;

		return true;
	}

	/**
	 * Screen width and height are swapped to match the image's orientation before scaling. The
	 * document is scaled without undo slots, gets all four face presets, and is written as
	 * prname.dfm2.
	 */
	private void createDemoProject(Activity activity, String fname, String prname) {
    	DisplayMetrics displaymetrics = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    	int h = displaymetrics.heightPixels; 
    	int w = displaymetrics.widthPixels;
		
		
		
		
		DeformerDoc doc = new DeformerDoc();
		doc.loadImageFromAssets(activity, fname);

		if (doc.initialImage != null) {

	    	if (doc.initialImage.getWidth() > doc.initialImage.getHeight()) {
	    		if (w < h) {
	    			int t = w;
	    			w = h;
	    			h = t;
	    		}
	    	}
	    	else {
	    		if (w > h) {
	    			int t = w;
	    			w = h;
	    			h = t;
	    		}
	    	}

			doc.scaleBitmap(w, h, true);
			 
			
			doc.presetNose();
			doc.presetEyes();
			doc.presetSmile();
			doc.presetChin();
			
			String strDeformations = getDeformationsPath();
			
			String strFileName = strDeformations + "/" + prname + FTYPE;
			doc.writeToFile(strFileName);

			doc.freeAll();
			doc = null;
		}
	}

	/**
	 * Runs only when the projects folder does not exist yet, so the demos are created once per
	 * storage location.
	 */
	private void createDemoProjects(Activity activity) {
    	
	    String extr = Environment.getExternalStorageDirectory().toString();
	    File file = new File(extr + "/" + MAIN_FOLDER_NAME + PROJECTS_FOLDER_NAME);
	    if(!file.exists()) {
	    	createDemoProject(activity, "sample2.jpg", "sample2");
	    	createDemoProject(activity, "sample1.jpg", "sample1");
	    }
	}

	/**
	 * Reads sample.dfm2 from the projects folder, replacing the current document.
	 */
	public boolean loadSample() {
		
		String folderdir = getDeformationsPath();
		
		String fname;
		
		fname = folderdir + "/sample" + FTYPE;
		return readFromFile(fname);
	}

}
