/*
 * Lets the user change the cub screen's background to one of five bundled drawables or to a photo
 * taken with the camera or picked from the gallery. onCreate inflates the layout, finds the six
 * image views and then wires their click listeners in setupButtonHandlers. Each drawable choice
 * writes the inherited background fields and calls setupCubActivityRelativeLayoutBackGround to
 * redraw. The photo route goes from a dialog through startActivityForResult to onActivityResult,
 * which decodes the image, turns landscape images upright and applies the result the same way.
 */
package com.mimevo.mamabear.view.cub;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.key.BackgroundKey;
import com.google.analytics.tracking.android.EasyTracker;

public class CubWallPaperView extends CubActivity {
	
    private ImageView paperImageButton5;
    private ImageView paperImageButton4;
    private ImageView paperImageButton3;
    private ImageView paperImageButton2;
    private ImageView paperImageButton1;
    private ImageView uploadImageButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cub_wall_paper_view);
        setupCubActivityRelativeLayout();

        // button objects
        uploadImageButton = (ImageButton) findViewById(R.id.uploadImageButton);
        // Each view is cast to ImageButton, so a view of another type under one of these ids would
        // throw ClassCastException during onCreate.
        paperImageButton1 = (ImageButton) findViewById(R.id.paperImageButton1);
        paperImageButton2 = (ImageButton) findViewById(R.id.paperImageButton2);
        paperImageButton3 = (ImageButton) findViewById(R.id.paperImageButton3);
        paperImageButton4 = (ImageButton) findViewById(R.id.paperImageButton4);
        paperImageButton5 = (ImageButton) findViewById(R.id.paperImageButton5);
        
        // This call must come after all six lookups, because setupButtonHandlers dereferences
        // every field and would throw NullPointerException on any that was still unset.
        setupButtonHandlers();

    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
       super.onStart();
       // activityStart here and activityStop in onStop are paired so EasyTracker sees when this
       // screen becomes visible and when it stops being visible.
       EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
       super.onStop();
       EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Attaches one listener to each of the six views. The upload view opens a two-choice dialog,
     * and the five paper views each set a fixed drawable background immediately.
     */
    protected void setupButtonHandlers() {
    	uploadImageButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			//trigger the image upload sequence...
    			// manually display the alert dialog
                AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(
                		CubWallPaperView.this);
                aDialogBuilder
                        .setMessage(getString(R.string.take_photo_message))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.take_photo),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface theDialog, int theId) {
                                    	 // run the camera...
                                    	  Intent aIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    	  // The camera writes the photo to a new media entry, which
                                    	  // onActivityResult decodes for TAKE_PICTURE; the picker
                                    	  // (BROWSE_LIBRARY) hands back its own URI.
                                    	  mImageCaptureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                                    	  // EXTRA_OUTPUT makes the camera write the full-size
                                    	  // photo to mImageCaptureUri rather than returning a
                                    	  // small thumbnail in the result intent.
                                    	  aIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                                    	  startActivityForResult(aIntent, ImageUtil.TAKE_PICTURE);
                                    }
                                })
                        .setNegativeButton(
                                getString(R.string.choose_from_library),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface theDialog, int theId) {
                                        // run the picture selector...
                                        Intent aIntent = new Intent();
                                        aIntent.setType("image/*");
                                        aIntent.setAction(Intent.ACTION_GET_CONTENT);
                                        aIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                        startActivityForResult(aIntent, ImageUtil.BROWSE_LIBRARY);
                                    }
                                });
                // The dialog is cancelable, so dismissing it starts neither activity and
                // onActivityResult is never called.
                AlertDialog aAlertDialog = aDialogBuilder.create();
                aAlertDialog.show();
    		}
    	});

    	paperImageButton1.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			// DRAWABLE is paired with backgroundDrawable, while the uploaded photo path uses
    			// PHOTO with backgroundBitmap. Both fields are assigned before the refresh call,
    			// which takes no arguments.
    			backgroundKey = BackgroundKey.DRAWABLE;
    			backgroundDrawable = R.drawable.blue_wall;
    			
    			setupCubActivityRelativeLayoutBackGround();
    		}
    	});
    	
    	paperImageButton2.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			backgroundKey = BackgroundKey.DRAWABLE;
    			backgroundDrawable = R.drawable.charcoal_bg;
    			setupCubActivityRelativeLayoutBackGround();
    		}
    	});

    	paperImageButton3.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			backgroundKey = BackgroundKey.DRAWABLE;
    			backgroundDrawable = R.drawable.orange_wall;
    			setupCubActivityRelativeLayoutBackGround();
    		}
    	});

    	paperImageButton4.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			backgroundKey = BackgroundKey.DRAWABLE;
    			backgroundDrawable = R.drawable.pink_bg;
    			setupCubActivityRelativeLayoutBackGround();
    		}
    	});

    	paperImageButton5.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			backgroundKey = BackgroundKey.DRAWABLE;
    			backgroundDrawable = R.drawable.upload_img;
    			setupCubActivityRelativeLayoutBackGround();
    		}
    	});
    }
    
    /**
     * Chooses the image source by request code. TAKE_PICTURE reads the URI saved before the camera
     * was launched, and any other code reads the URI in theData.
     */
    @Override
    protected void onActivityResult(int theRequestCode, int theResultCode, Intent theData) {
        super.onActivityResult(theRequestCode, theResultCode, theData);

        // The result code is not checked. A cancelled pick with null theData throws at getData(),
        // lands in the catch below and is only logged, with no toast.
        try {
            // Get the Image from the camera's media entry or the picked data
            Bitmap aBitMap = ImageUtil.getCompressedBitmapFromImagePath(theRequestCode == ImageUtil.TAKE_PICTURE ? mImageCaptureUri : theData.getData(), CubWallPaperView.this);

            // A null bitmap means ImageUtil could not decode the source, so the current background
            // is left unchanged.
            if (aBitMap == null) {
                ToastMsgUtil.showMessage("Failed to upload profile picture, please try again!", CubWallPaperView.this);

            } else {
            	
            	//rotate the image if it is in landscape mode...
            	int aImageWidth = aBitMap.getWidth();
            	int aImageHeight = aBitMap.getHeight();
            	// Only images wider than tall are rotated, and square ones are left as they are.
            	// For example, a 1600x1200 photo becomes 1200x1600 after the 90-degree turn.
            	if(aImageWidth > aImageHeight){
            		Matrix matrix = new Matrix();
            		matrix.postRotate(90);
            		aBitMap = Bitmap.createBitmap(aBitMap, 0, 0, aBitMap.getWidth(), aBitMap.getHeight(), matrix, true);
            	}
            	
                // The bitmap is stored before the key and the refresh call, so the redraw uses the
                // new photo.
                backgroundBitmap = aBitMap;
    			backgroundKey = BackgroundKey.PHOTO;
    			setupCubActivityRelativeLayoutBackGround();
            }
        } catch (Exception theException) {
        	// Any failure in decoding, rotating or applying the image ends here and is only
        	// logged, leaving the previous background in place.
        	Logger.e("Exception occurred while uploading a photo in Adding a Cub", theException);
        }
    }
    
}
