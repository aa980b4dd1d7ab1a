/*
 * Downloads one image from the "ImageURL" extra on a background thread and shows it. The thread
 * reports back to a Handler on the main thread through the shared flag field and the message's
 * obj. The handler then does one of three things. If the download failed, it shows an error dialog
 * that closes the activity. If the image is both taller and wider than the screen, it replaces the
 * layout with a view that pans over the image by dragging. Otherwise it puts the image in an
 * ImageView. isActivityRunnig stops the handler from touching views once onDestroy has run.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ViewFullProductImage extends Activity {

	ProgressBar progBar;

	ImageView prodImage;

	private Bitmap bmLargeImage;

	/**
	 * These are static and shared with SampleView, whose rectangles are sized from them. The
	 * handler sets them before it builds SampleView.
	 */
	private static int displayWidth = 0;
	private static int displayHeight = 0;

	Thread imageThread;

	/**
	 * Written by the download thread and read by the handler: 0 means a decoded bitmap is in
	 * msg.obj, and 1 means the URL, the connection or the decoding failed.
	 */
	int flag = 0;

	private static int DIALOG_CONC_ERROR = 67;

	boolean isActivityRunnig = false;
	
	

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			imageThread.interrupt();
			if (isActivityRunnig) {
				progBar.setVisibility(View.GONE);
				if (flag == 0) {
					bmLargeImage = (Bitmap) msg.obj;

					Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

					displayWidth = display.getWidth();
					displayHeight = display.getHeight();

					// The pan view is used only when both sides exceed the screen. For example, a
					// 2000x600 image on a 480x800 screen goes to the ImageView, because 600 is not
					// above 800.
					if (bmLargeImage.getHeight() > displayHeight
							&& bmLargeImage.getWidth() > displayWidth) {
						setContentView(new SampleView(ViewFullProductImage.this));
					} else {
						prodImage.setImageBitmap(bmLargeImage);
					}

				} else
					showDialog(DIALOG_CONC_ERROR);
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_prod_img);

		isActivityRunnig = true;

		// The launching intent must carry extras, since getExtras() returns null when there are
		// none and the call here would then throw.
		final String imageUrl = this.getIntent().getExtras().getString(
				"ImageURL");

		progBar = (ProgressBar) findViewById(R.id.ProgressBar01);
		prodImage = (ImageView) findViewById(R.id.ImageView01);

		imageThread = new Thread() {
			public void run() {
				showImage(imageUrl);
			}
		};
		imageThread.start();

	}

		
	private void showImage(String url) {
		URL myFileUrl = null;

		// A single message serves every outcome, and its obj stays null on the failure paths.
		Message msg = new Message();

		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {

			e.printStackTrace();
			flag = 1;
			handler.sendMessage(msg);
			return;
		}

		try {

			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();

			Bitmap bmImg = BitmapFactory.decodeStream(is);

			// flag is set before sendMessage so the handler reads the matching outcome; data that
			// is no picture counts as a failed download.
			flag = bmImg == null ? 1 : 0;

			msg.obj = bmImg;
			handler.sendMessage(msg);

		} catch (IOException e) {
			e.printStackTrace();

			flag = 1;
			handler.sendMessage(msg);

		}
	

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_CONC_ERROR) {

			dialog = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_alert)
					.setTitle("Attention").setMessage(
							"A network error has occurred."
									+ "Try again later").setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

							finish();
						}
					}).create();

		}

		return dialog;
	}
	
	/**
	 * Draws a display-sized window of bmLargeImage at offset (scrollRectX, scrollRectY) and moves
	 * that window as the finger drags.
	 */
	private class SampleView extends View {

		float x, y;

		private Rect displayRect = null;
		private Rect scrollRect = null;

		private int scrollRectX = 0;
		private int scrollRectY = 0;

		private float scrollByX = 0;
		private float scrollByY = 0;

		private float startX = 0;
		private float startY = 0;

		public SampleView(Context context) {
			super(context);
			displayRect = new Rect(0, 0, displayWidth, displayHeight);

			scrollRect = new Rect(0, 0, displayWidth, displayHeight);
		}

		public boolean onTouchEvent(MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = event.getRawX();
				startY = event.getRawY();

				break;

			case MotionEvent.ACTION_MOVE:
				x = event.getRawX();
				y = event.getRawY();

				// This is the movement since the previous event, not since touch-down, because
				// startX and startY are advanced just below.
				scrollByX = x - startX;
				scrollByY = y - startY;

				startX = x;
				startY = y;

				invalidate();
				break;
			}

			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {

			// The drag delta is subtracted, so dragging right moves the window left and the
			// picture follows the finger.
			int mScrollRectX = scrollRectX - (int) scrollByX;
			int mScrollRectY = scrollRectY - (int) scrollByY;

			// Clamps the offset to the range 0 to imageWidth - displayWidth. For example, with an
			// image 1200 wide and a display 480 wide, an offset of 800 becomes 720 and an offset
			// of -30 becomes 0.
			if (mScrollRectX < 0) {
				mScrollRectX = 0;
			} else if (mScrollRectX > bmLargeImage.getWidth() - displayWidth) {
				mScrollRectX = bmLargeImage.getWidth() - displayWidth;
			}
			if (mScrollRectY < 0) {
				mScrollRectY = 0;
			} else if (mScrollRectY > bmLargeImage.getHeight() - displayHeight) {
				mScrollRectY = bmLargeImage.getHeight() - displayHeight;
			}

			scrollRect.set(mScrollRectX, mScrollRectY, mScrollRectX
					+ displayWidth, mScrollRectY + displayHeight);

			Paint paint = new Paint();
			
			// The source window and displayRect are both displayWidth by displayHeight, so the
			// image is copied 1:1 with no scaling.
			canvas.drawBitmap(bmLargeImage, scrollRect, displayRect, paint);
			// The clamped offset is stored as the base for the next drag.
			scrollRectX = mScrollRectX;
			scrollRectY = mScrollRectY;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so that a download message handled after this point leaves the views alone.
		isActivityRunnig = false;
		handler.removeCallbacks(imageThread);
		if (bmLargeImage != null){
			bmLargeImage.recycle();
			bmLargeImage=null;
		}
		System.gc();
		
		
	}

}
