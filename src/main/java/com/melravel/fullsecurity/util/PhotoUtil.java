/*
 * Helpers for camera photos. They create a file to capture into, map its EXIF orientation to a
 * rotation, rotate the bitmap, scale it to its container's width and recycle it.
 */
package com.melravel.fullsecurity.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoUtil {
	public static Bitmap createThumbnail(Bitmap bmp, ViewGroup layout){
		// Width-to-height ratio. For 4000×3000 it is 1.333, so a 1080-pixel width gives a height
		// of 810.
		double scale = (double)bmp.getWidth() / (double)bmp.getHeight();

		// a screen made again while the camera was open is not laid out yet: the container
		// fills the screen's width
		int width_new = layout.getWidth() > 0 ? layout.getWidth() : layout.getResources().getDisplayMetrics().widthPixels;
		int height_new = (int) (width_new / scale);

		// extractThumbnail scales and centre-crops to exactly width_new by height_new.
		return ThumbnailUtils.extractThumbnail(bmp, width_new, height_new);

	}

	public static Bitmap rotateImage(Bitmap bitmap, int rotation)
	{
		// A zero rotation still turns a portrait or square bitmap by 90 degrees. Only a
		// wider-than-tall bitmap is returned as the same object, unrotated.
		if(rotation == 0){
			if(bitmap.getHeight() < bitmap.getWidth()){
				return bitmap;
			}
			rotation = 90;
		}
		Matrix rotateMatrix = new Matrix();
		rotateMatrix.postRotate(rotation);

		bitmap=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),rotateMatrix,true);
		return bitmap;
	}

	public static int getPictureRotation(String photoPath){
		ExifInterface exif;
		int orientation = ExifInterface.ORIENTATION_NORMAL;

		try {
			exif = new ExifInterface(photoPath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			Log.e("PhotoUtil","open temporary picture file failed");
		}
		// Only 180 and 270 give 180 degrees. Every other orientation, including 90, gives 0, as
		// does a failed read, which leaves orientation at normal.
		switch(orientation){
			case ExifInterface.ORIENTATION_ROTATE_180:
			case ExifInterface.ORIENTATION_ROTATE_270:
				return  180;
			default:
				return  0;

		}
	}

	public static File createImageFileForCamera(File storageDir) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_ " + timeStamp + "_";
		// createTempFile adds a generated part before the suffix, so two shots in the same second
		// still get distinct names.
		File image = File.createTempFile(imageFileName,  ".jpg",storageDir);

		return image;
	}

	public static Bitmap clearBitmap(Bitmap bitmap){
		if(bitmap != null){
			bitmap.recycle();
			bitmap = null;
		}
		// Returns null for any input, so assigning the result drops the caller's reference.
		return bitmap;
	}
}
