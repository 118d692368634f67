/*
 * Image helpers for the app: they load photos from the media store, files, resources or Base64
 * text, encode bitmaps as PNG bytes or Base64, scale, rotate, tint and round them, compose avatar
 * tiles over backgrounds or coloured squares, and write PNGs to external storage. Every member is
 * static and the only shared state is the final int constants, so calls need no set-up or order. A
 * typical path reads a bitmap, corrects its orientation with the EXIF helpers, shrinks it with one
 * of the scale methods, then encodes it for storage or transfer. Many methods catch their own
 * exceptions and log them, returning null, the input bitmap or -1 instead of throwing.
 */
package com.mimevo.mamabear.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.mimevo.mamabear.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtil {
	public final static int bitMapWidth = 500;
	public final static int bitMapHeight = 500;
	/**
	 * Width limit in scaleImage, which forces wider images to a square of this side; the _2 value
	 * caps width in scaleImageWithKeepProportion, which keeps the aspect ratio.
	 */
	public final static int MAX_BITMAP_HEIGHT_WIDTH = 256;
	public final static int MAX_BITMAP_HEIGHT_WIDTH_2 = 512;
	public final static int BROWSE_LIBRARY = 728;
	public final static int CROP_PICTURE = 729;
	public final static int TAKE_PICTURE = 730;
	public final static int TAKE_VIDEO = 731;

	public static Bitmap getCompressedBitmapFromImagePath(Uri aSelectedImageUri, Activity theActivity) {
		Bitmap aBitmap = null;
		try {
			// Asks the media store for the file path behind a content URI, then decodes that file
			// directly.
			String[] aProjection = { MediaStore.Images.Media.DATA }; // Which
																		// columns
																		// to
																		// return
			Cursor aCursor = theActivity.managedQuery(aSelectedImageUri, aProjection, null, null, null); // Which
																											// rows
																											// to
																											// return
			int aColumnIndex = aCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); // Let's read the first returned row
			aCursor.moveToFirst();
			String aPath = aCursor.getString(aColumnIndex);
			// Now we have the image's path
			FileInputStream aInputStream = new FileInputStream(aPath);
			BufferedInputStream aBufferedstream = new BufferedInputStream(aInputStream);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at one eighth of each side, so a 4000x3000 photo becomes 500x375 and uses
			// about 1/64 of the memory.
			options.inSampleSize = 8;
			aBitmap = BitmapFactory.decodeStream(aBufferedstream, null, options);     
	        if(aInputStream != null) {
	        	aInputStream.close();
	        }
	        if(aBufferedstream != null) {
	        	aBufferedstream.close();
	        }
		}
		catch (Exception theException) {
			Logger.e("Exception occurred while creating bitmap from the given file path", theException);
		}
		return aBitmap;
	}
	
	public static Bitmap getScaledAndCompressedBitmap(Bitmap aBitMap) {
		Bitmap resizedBitmap = null;
		try {
			byte[] picBytes = ImageUtil.convertBitmapImageToByteArray(aBitMap);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Any inSampleSize of 1 or less decodes at full size. The bitmap is therefore only
			// round-tripped through PNG bytes at its original dimensions, and a new bitmap
			// instance comes back.
			options.inSampleSize = 0;
			resizedBitmap = BitmapFactory.decodeByteArray(picBytes, 0, picBytes.length, options);
		}
		catch (Exception theException) {
			Logger.e("Exception occurred while creating bitmap from the given file path", theException);
		}
		return resizedBitmap;
	}	
	
	
	public static String saveProfilePicturesToSDCard(Bitmap aBitmap, String aPhoneNumber) {
		File imageFolder = new File(Environment.getExternalStorageDirectory().toString(), "Mamabear_profile_pics");
		imageFolder.mkdirs();
		// The file name holds the phone number, so each number maps to one file and a later save
		// for the same number overwrites it.
		File output = new File(imageFolder, "image_" + aPhoneNumber + ".png");
		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(output);
			// PNG is lossless, so the quality argument of 100 has no effect.
			aBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();			
		} catch (FileNotFoundException e) {
			Logger.e("File Not Found exception occured when writing image to file", e);
		} catch (IOException e) {
			Logger.e("I/O exception occured when writing image to file", e);
		}
		// The path is returned whether or not the write succeeded, so a caller that needs the file
		// must check that it exists.
		return output.getPath();
		
	}

	public static String saveMediaPicturesToSDCard(Bitmap aBitmap) {
		File imageFolder = new File(Environment.getExternalStorageDirectory().toString(), "Mamabear_Media");
		imageFolder.mkdirs();
		// Fixed file name, so each call replaces the image from the previous call.
		File output = new File(imageFolder, "image_media.png");
		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(output);
			aBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();			
		} catch (FileNotFoundException e) {
			Logger.e("File Not Found exception occured when writing image to file", e);
		} catch (IOException e) {
			Logger.e("I/O exception occured when writing image to file", e);
		}
		return output.getPath();
		
	}
	
	//takes the bitmap and the size it needs to be resized to as parameters.
	//landscape bitmaps are rotated to portrait, then halved until they fit the size.
	public static Bitmap processBitmap(Bitmap bitmap, int size) {
		if (bitmap.getWidth() > bitmap.getHeight()) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			// Rotating by 90 degrees swaps the sides, so a 1600x1200 bitmap comes back as
			// 1200x1600 before the halving loop runs.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}

		// Each pass halves both sides, rounding down, until both fit. With size 500, a 1200x1600
		// bitmap goes to 600x800, 300x400, then 150x200. A size below 1 eventually asks for a
		// zero-width bitmap, which throws.
		while (bitmap.getWidth() > size || bitmap.getHeight() > size) {
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2,
					bitmap.getHeight() / 2, false);
		}

		return bitmap;

	}	


	//Always returns null.
	public static Drawable getImagesFromSDCard(String aFilePath) {
		return null;
	}
	
	//returns the default avatar image as a Base64 encoded PNG string.
	public static String getDefaultImage(Context theContext) {
		Resources aRes = theContext.getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(aRes, R.drawable.icon_profile); 
		ByteArrayOutputStream  stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
		// Same PNG encoding as getDefaultImageByteArray, wrapped as text by MamaBase64.
		return MamaBase64.encodeBytes(stream.toByteArray());
	}
	
	//returns the default avatar Bitmap Image.
	public static Bitmap getDefaultImageBitmap(Context theContext) {
		Resources aRes = theContext.getResources();
		return BitmapFactory.decodeResource(aRes, R.drawable.icon_profile);
	}	
	
	//returns the Bitmap Image for the given drawable resource.
	public static Bitmap getImageBitmap(Context theContext, int resource) {
		Resources aRes = theContext.getResources();
		return BitmapFactory.decodeResource(aRes, resource);
	}		
	//returns the default avatar image as PNG bytes.
	public static byte[] getDefaultImageByteArray(Context theContext) {
		Resources aRes = theContext.getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(aRes, R.drawable.icon_profile); 
		ByteArrayOutputStream  stream = new ByteArrayOutputStream();
	    bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
		return stream.toByteArray();
	}
	
	//This method returns a String which'll have the Image data.
	public static String convertBitmapImageToString(Bitmap theImageBitmap) {
		ByteArrayOutputStream  stream = new ByteArrayOutputStream();
	    theImageBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
	    return MamaBase64.encodeBytes(stream.toByteArray());
	}
	
	
	//This method returns a byte array which'll have the Image data.
	public static byte[] convertBitmapImageToByteArray(Bitmap theImageBitmap) {
		ByteArrayOutputStream  stream = new ByteArrayOutputStream();
	    theImageBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
	    return stream.toByteArray();
	}	
	
	public static Bitmap convertByteArrayToBitmap(byte[] aAvatarArray) {
		// A null array throws a NullPointerException here. Bytes that do not form a decodable
		// image make BitmapFactory return null.
		return BitmapFactory.decodeByteArray(aAvatarArray, 0, aAvatarArray.length);
	}
	
	//this method draws the rounded foreground bitmap over the background bitmap.
	public static Bitmap mergeTwoBitmaps(Context aContext, Bitmap theBackgroundBitMap, Bitmap theForegroundBitMap) {
		Bitmap aCubsBitmap = null;
		try {
			// Wrapping the bitmaps in drawables lets setBounds stretch each one into a fixed box
			// on the canvas.
			Drawable aBgDrawable = new BitmapDrawable(aContext.getResources(),theBackgroundBitMap);
			Drawable aFgDrawable = new BitmapDrawable(aContext.getResources(),getRoundedCornerBitmap(theForegroundBitMap));
					

			// The tile is always 150x150 whatever the input sizes. The background fills 106x140
			// from the top-left and the rounded foreground is drawn after it, so it lies on top in
			// a 94x94 box inset by 3 pixels.
			aCubsBitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
			Canvas c=new Canvas(aCubsBitmap);
			aBgDrawable.setBounds(0, 0, 106, 140);
			aFgDrawable.setBounds(3, 3, 97, 97);
			aBgDrawable.draw(c);
			aFgDrawable.draw(c);
		}  
		catch (Exception theException) {
			theException.printStackTrace();
		}
		
		// The result is null only when an exception occurs before the tile bitmap is created.
		return aCubsBitmap == null ? null : Bitmap.createScaledBitmap(aCubsBitmap, aCubsBitmap.getWidth(), aCubsBitmap.getHeight(), true);
	}
	
	//this method makes the corners of the bitmap round. 
	public static Bitmap getRoundedCornerBitmap(Bitmap theBitmap) {
		Bitmap output = Bitmap.createBitmap(theBitmap.getWidth(), theBitmap.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
 
		final Paint paint = new Paint();
		// The source is sampled only up to 5 pixels short of the right and bottom edges. That
		// strip of the output stays transparent.
		final Rect rect = new Rect(0, 0, theBitmap.getWidth()-5, theBitmap.getHeight()-5);
		final RectF rectF = new RectF(rect);
		// The radius is far larger than typical avatar sides, so the rounded shape becomes a
		// circle for square input or a pill for oblong input.
		final float roundPx = 500;
 
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		// The grey shape acts only as an alpha mask: its colour never reaches the result.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
 
		// SRC_IN keeps each source pixel only where the mask is opaque, so everything outside the
		// rounded shape stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(theBitmap, rect, rect, paint);
 
		return output;
	}
	
	//set the border for the bitmap depending upon its color.
	public static Bitmap setBorderForBitmap(Context aContext, Bitmap theForegroundBitMap, CubColor cubColor) {
		Bitmap aCubsBitmap = null;
		try {
			Drawable squareDrawable = null;
			switch (cubColor) {
					case ORANGE :
						squareDrawable = aContext.getResources().getDrawable(R.drawable.orange_square);
						break;
					case BLUE :
						squareDrawable = aContext.getResources().getDrawable(R.drawable.blue_square);
						break;
					case GREEN :
						squareDrawable = aContext.getResources().getDrawable(R.drawable.green_square);
						break;
					case YELLOW :
						squareDrawable = aContext.getResources().getDrawable(R.drawable.yellow_square);
						break;
					case RED :
						squareDrawable = aContext.getResources().getDrawable(R.drawable.red_square);
						break;
					default :
						break;
			}
			Drawable aFgDrawable = new BitmapDrawable(aContext.getResources(), theForegroundBitMap);
					
			// The tile's width comes from the display height divided by 11 and its height from the
			// display width divided by 8. On a 1080x1920 portrait display that gives 174x135.
			// aContext must be an Activity, or the cast throws and the catch returns null.
			aCubsBitmap = Bitmap.createBitmap((((Activity) aContext).getWindowManager().getDefaultDisplay().getHeight()/11), (((Activity) aContext).getWindowManager().getDefaultDisplay().getWidth()/8), Bitmap.Config.ARGB_8888);
			Canvas c=new Canvas(aCubsBitmap);
			squareDrawable.setBounds(0, 0, (((Activity) aContext).getWindowManager().getDefaultDisplay().getHeight()/11), (((Activity) aContext).getWindowManager().getDefaultDisplay().getWidth()/8));
			// The photo is inset 3 pixels on each side, so the coloured square shows as a 3-pixel
			// border around it.
			aFgDrawable.setBounds(3, 3, (((Activity) aContext).getWindowManager().getDefaultDisplay().getHeight()/11)-3, (((Activity) aContext).getWindowManager().getDefaultDisplay().getWidth()/8)-3);
			squareDrawable.draw(c);
			aFgDrawable.draw(c);
		}  
		catch (Exception theException) {
			theException.printStackTrace();
		}
		
		return aCubsBitmap;
	}	

	public static Bitmap getBitMapFromString(String encodedString) {
		Bitmap aBitmap = null;
		try {
			// Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException, which is
			// logged, and null is returned.
			byte[] encodeByte = Base64.decode(encodedString, 0);
			aBitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
		}
		catch (IllegalArgumentException illExcept) {
			Logger.e("Illegal Argument Exception occurred while getting BitMap from string object.", illExcept);
		}
		catch (Exception theException) {
			Logger.e("Exception occurred while getting BitMap from string object.", theException);
		}
		return aBitmap;
	}
	
	public static void saveImageToSDCard(Context theContext) {
		String path = Environment.getExternalStorageDirectory().toString();
		OutputStream fOut = null;
		File folder = new File(path + "/.mamabear/.android");
		folder.mkdirs();
		
	 	// The leading dots on the folder names hide them from ordinary directory listings. The
	 	// file is rewritten with the default avatar on each call.
	 	File filename = new File(path + "/.mamabear/.android/testImage.png");
		Logger.d(filename.getAbsolutePath());
		Bitmap bitmap = BitmapFactory.decodeResource(theContext.getResources(), R.drawable.icon_profile); 
		ByteArrayOutputStream  stream = new ByteArrayOutputStream();
	    bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);

		try {
			fOut = new FileOutputStream(filename);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static Bitmap scaleImageWithKeepProportion(Bitmap oldImage) {
        Bitmap newImage = null;
        int imageHeight = 0;
        int imageWidth = 0;

        // A null or zero-sized input returns null without touching it.
        if (oldImage != null && oldImage.getWidth() != 0 && oldImage.getHeight() != 0) {
            try {
            	// If image size is greater than expected max width then scale image down to MAX_BITMAP_HEIGHT_WIDTH_2 and maintain the image 
            	// aspect ratio
            	if (oldImage.getWidth() > MAX_BITMAP_HEIGHT_WIDTH_2){
                	imageWidth = MAX_BITMAP_HEIGHT_WIDTH_2;
                	// Multiplying before dividing keeps precision. A 1024x768 image becomes
                	// 512x384, and the border below then makes it 532x404.
                	imageHeight = oldImage.getHeight() * imageWidth / oldImage.getWidth();
                	newImage = Bitmap.createScaledBitmap(oldImage,imageWidth,imageHeight, false);
                } else {
                	newImage = oldImage;
                }
            	
                int bitmapBorder = 10;
            	
            	// A 10-pixel white frame is added on every side, whether or not the image was
            	// scaled down. This happens even for small images, so a 300x200 input returns
            	// 320x220.
            	Bitmap resizedBitmap = Bitmap.createBitmap(newImage.getWidth() + (2 * bitmapBorder), newImage.getHeight() + (2 * bitmapBorder), newImage.getConfig());
            	Canvas canvas = new Canvas(resizedBitmap);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(newImage, bitmapBorder, bitmapBorder, null);
                
                newImage = resizedBitmap;
                
            } catch (Exception e) {
                Logger.e("Received an Exception while attempting to scale a bitmap", e);
                // On failure the unframed original is returned, not null.
                newImage = oldImage;
            }
        }
        return newImage;
    }  
	
	

	public static int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath){
	    // Stays -1 when the EXIF value is none of the four handled cases, such as flipped or
	    // undefined orientations, or when reading the file fails. A missing tag defaults to
	    // ORIENTATION_NORMAL and so gives 0.
	    int rotate = -1;
	    try {
	        File imageFile = new File(imagePath);

	        ExifInterface exif = new ExifInterface(
	                imageFile.getAbsolutePath());
	        int orientation = exif.getAttributeInt(
	                ExifInterface.TAG_ORIENTATION,
	                ExifInterface.ORIENTATION_NORMAL);

	        switch (orientation) {
	        case ExifInterface.ORIENTATION_ROTATE_270:
	            rotate = 270;
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_180:
	            rotate = 180;
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_90:
	            rotate = 90;
	            break;
	        case ExifInterface.ORIENTATION_NORMAL:
	            rotate = 0;
	            break;
	        }
	        Log.i("RotateImage", "Exif orientation: " + orientation);
	        Log.i("RotateImage", "Rotate value: " + rotate);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return rotate;
	}
	


	public static Bitmap scaleImage(Bitmap oldImage) {
		Bitmap newImage = null;
		if (oldImage != null && oldImage.getWidth() != 0
				&& oldImage.getHeight() != 0) {
			try {
				// Do not allow for upscaling - scale up or scale down should be equal to Max height and width 
				if (oldImage.getWidth() > MAX_BITMAP_HEIGHT_WIDTH){
					int imageWidth = MAX_BITMAP_HEIGHT_WIDTH;
					int imageHeight = MAX_BITMAP_HEIGHT_WIDTH;
					newImage = Bitmap.createScaledBitmap(oldImage, imageWidth,
							imageHeight, false);	
				} else {
					newImage = oldImage;
				}
			} catch (Exception e) {
				Logger.e(
						"Received an Exception while attempting to scale a bitmap",
						e);
				newImage = oldImage;
			}
		}
		return newImage;
	}

	public static Bitmap scaleImageForSize(Bitmap oldImage, int size) {
		Bitmap newImage = null;
		if (oldImage != null && oldImage.getWidth() != 0
				&& oldImage.getHeight() != 0) {
			try {
				// Scales up or down to a square of the given side. A size of 0 or less makes
				// createScaledBitmap throw, and the original is returned.
				int imageWidth = size;
				int imageHeight = size;
				newImage = Bitmap.createScaledBitmap(oldImage, imageWidth,
							imageHeight, false);	
			} catch (Exception e) {
				Logger.e(
						"Received an Exception while attempting to scale a bitmap",
						e);
				newImage = oldImage;
			}
		}
		return newImage;
	}
	
	/**
	 * options must already hold outWidth and outHeight, normally from a decode with
	 * inJustDecodeBounds set. The result is a power of two that keeps both decoded sides at least
	 * as large as requested.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // For a 4000x3000 image and 500x500 requested, the halves are 2000x1500. The loop
	        // doubles the factor to 2, then to 4. At 4 the halves give 500x375, and 500 is not
	        // above 500, so 4 is returned and the decode comes out at 1000x750.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	public static Bitmap changeBitmapColor(Bitmap originalImage, int color) {
	    Bitmap bmpGrayscale = Bitmap.createBitmap(originalImage.getWidth(), originalImage.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bmpGrayscale);
	    Paint paint = new Paint();
	    paint.setColor(Color.GRAY);
	    // With an opaque color, SRC_ATOP paints that color wherever the source has alpha while
	    // keeping the source's transparency, so an icon becomes a solid silhouette in the new
	    // color. The grey paint colour has no effect on a bitmap draw.
	    ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	    paint.setColorFilter(filter);
	    canvas.drawBitmap(originalImage, 0, 0, paint);
	    return bmpGrayscale;
	}
	// Utility function for converting the ExifInterface orientation to degrees
	private static int exifToDegrees(int exifOrientation) {        
	    // Flips, transposes and undefined values all map to 0, so those images are left unrotated.
	    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; } 
	    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; } 
	    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }            
	    return 0;    
	} 
	
	// Checks the orientation of the image and rotates it if necessary
	public static Bitmap rotateBitmapIfNecessary(Uri uri, Bitmap originalBitmap) {
	    Bitmap adjustedBitmap = null;
	    try {
	        // Read EXIF Data
	        ExifInterface exif = new ExifInterface(uri.getPath());
	        int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        int rotationInDegrees = exifToDegrees(rotation);
	        
	        // Rotate Bitmap if necessary
	        Matrix matrix = new Matrix();
	        if (rotation != 0f) {matrix.preRotate(rotationInDegrees);}
	        
	        // Create rotated bitmap
	        adjustedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);        
	    } catch (IOException e) {
	        Logger.e(e.getMessage(), e);
	        adjustedBitmap = originalBitmap;
	    }
	    
	    return adjustedBitmap;
	}	
}
