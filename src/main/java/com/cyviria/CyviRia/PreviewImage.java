/*
 * Lets the user take a camera photo or pick a gallery image, shows a downsampled preview, and
 * passes the file path to ProductForm. onCreate opens a chooser dialog whose Gallery and Camera
 * buttons start other activities. Their results arrive in onActivityResult, which settles
 * imageFilePath and calls bitmapOption to decode it into bm. A declined camera shot or an empty
 * gallery result reopens the chooser. The menu sends the path on or reopens the chooser. bm is
 * recycled on pause, decoded again on resume and released on destroy.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import java.io.File;

/*
 * Preview feature for the image that the user has taken or picked from the phone gallery
 */
public class PreviewImage extends Activity{

	/**
	 * Request codes that let onActivityResult tell camera results from gallery results.
	 */
	private static final int REQUEST_CODE_CAMERA = 90;
	private static final int REQUEST_CODE_GALLERY = 79;
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_CHOOSE_IMAGE_METHOD = 98;
	private static final int CHOOSETIHS = Menu.FIRST;
	private static final int TAKEANOTHER = (Menu.FIRST + 1);
	ImageView previewImage;
	String imageFilePath;
	/**
	 * The current decoded preview, shared by bitmapOption and the lifecycle methods that recycle
	 * and reload it.
	 */
	Bitmap bm = null;
	BitmapFactory.Options options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_image);
		
		// Prepare for the image path
		imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp_image.jpg";
		
		// Showing the dialog
		showDialog(DIALOG_CHOOSE_IMAGE_METHOD);
		
		// Setup the UI
		previewImage = (ImageView)findViewById(R.id.ImageView01);
	}
	
	// Menu for it
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(0, CHOOSETIHS, 0, "Choose This").setIcon(android.R.drawable.ic_menu_set_as);
		menu.add(0, TAKEANOTHER, 0, "Take Another").setIcon(android.R.drawable.ic_menu_revert);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	// The dialog of choosing the method
	protected Dialog onCreateDialog(int id){
		
		// Stays null for any id other than DIALOG_CHOOSE_IMAGE_METHOD.
		Dialog dialog = null;
		
		switch(id){
		case DIALOG_CHOOSE_IMAGE_METHOD:
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Choose Image");
			alertDialog.setMessage("Take a picture of what you are selling");
			alertDialog.setCancelable(false);
			// setButton, setButton2 and setButton3 fill the dialog's positive, negative and
			// neutral buttons.
			alertDialog.setButton("Gallery", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					Intent galleryIntent = new Intent();
					galleryIntent.setAction(Intent.ACTION_PICK);
					// Picking from EXTERNAL_CONTENT_URI returns a content URI, which
					// onActivityResult resolves to a file path.
					galleryIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
					startActivityForResult(galleryIntent, REQUEST_CODE_GALLERY);
					dialog.dismiss();
				}
			});
			
			alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		              PreviewImage.this.finish();
		              dialog.dismiss();
		              return;
		           }
		     });
			
			alertDialog.setButton3("Camera", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
		              imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp_image.jpg";
		              File imageFile = new File(imageFilePath);
		              Uri imageFileUri = Uri.fromFile(imageFile);
		              Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
		              // EXTRA_OUTPUT makes the camera write the full image to imageFilePath, so
		              // the camera result only needs resultCode checked.
		              i.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
		              PreviewImage.this.startActivityForResult(i, REQUEST_CODE_CAMERA);
		              dialog.dismiss();
		              return;
		         }
		      });

			alertDialog.setCancelable(false);
			dialog = alertDialog;
			break;
		}
		
		return dialog;
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item){
		switch(item.getItemId()){
		case CHOOSETIHS:
			Intent i = new Intent(PreviewImage.this, ProductForm.class);
            // Only the path string is sent on; ProductForm must load the image itself.
            i.putExtra("path", imageFilePath);
            startActivity(i);
            finish();
            break;
		case TAKEANOTHER:
			showDialog(DIALOG_CHOOSE_IMAGE_METHOD);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
         if (requestCode == REQUEST_CODE_GALLERY){
            if (data != null){
               Uri _uri = data.getData();
               if (_uri != null){
                  // Only the DATA column is requested, so column 0 of the first row holds the file
                  // path.
                  Cursor cursor = this.getContentResolver().query(_uri,new String[] {
                     android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
                  cursor.moveToFirst();
                  imageFilePath = cursor.getString(0);
                  cursor.close();
                  bitmapOption();
               }
            } else {
            	showDialog(DIALOG_CHOOSE_IMAGE_METHOD);
            }
         }else if(requestCode == REQUEST_CODE_CAMERA){
            if(resultCode == Activity.RESULT_OK){
               bitmapOption();
            }else{
            	showDialog(DIALOG_CHOOSE_IMAGE_METHOD);
            }
         }
	}
	
	/**
	 * Decodes in two passes: the first reads only the dimensions, the second decodes with a sample
	 * size chosen from them. Both branches do the same except that the first recycles the previous
	 * bitmap.
	 */
	private void bitmapOption(){
	    options = new BitmapFactory.Options();
        if(bm != null){
        	bm.recycle();
       	 options.inJustDecodeBounds = true;//only read the image size, don't decode the pixels yet
       	 BitmapFactory.decodeFile(imageFilePath, options);
       	 // The size is estimated at 2 bytes per pixel. For example, 1000x800 gives 1,600,000,
       	 // which is at least 400,000; the 800 side is not above 900, so the sample size is 2 and
       	 // the result is 500x400. 2000x1500 takes 4, giving 500x375. 400x300 gives 240,000 and
       	 // stays at full size.
       	 if( (options.outHeight * options.outWidth * 2) >= 400000){
        	if(options.outHeight > 900 && options.outWidth > 900)
        		options.inSampleSize = 4;
        	else
        		options.inSampleSize = 2;
       	 }
       	 options.inJustDecodeBounds = false;
       	 // A 16 KB scratch buffer for the decoder to use while reading the file.
       	 options.inTempStorage = new byte[16 * 1024];
       	 bm = BitmapFactory.decodeFile(imageFilePath, options);
       	 previewImage.setImageBitmap(bm);
        }else{
       	 options.inJustDecodeBounds = true;//only read the image size, don't decode the pixels yet
       	 BitmapFactory.decodeFile(imageFilePath, options);
       	 if( (options.outHeight * options.outWidth * 2) >= 400000){
        	if(options.outHeight > 900 && options.outWidth > 900)
        		options.inSampleSize = 4;
        	else
        		options.inSampleSize = 2;
       	 }
       	 options.inJustDecodeBounds = false;
       	 options.inTempStorage = new byte[16 * 1024];
       	 bm = BitmapFactory.decodeFile(imageFilePath, options);
       	 previewImage.setImageBitmap(bm);
        }
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	    if(bm != null)
	    {
	      // bm is recycled but not cleared, so onResume can see isRecycled() and decode the file
	      // again.
	      bm.recycle();
	    }
	}

	@Override
	protected void onResume()
	{
	    super.onResume();
	    if(bm != null && bm.isRecycled())
	    {
	      bitmapOption();
	    }
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(bm != null)
		{
			bm.recycle();
			bm = null;
		}
		previewImage.destroyDrawingCache();
		previewImage = null;
		imageFilePath = null;
		options = null;
		// Only a hint to the runtime to collect the released bitmap and views.
		System.gc();		
	}
}
