/*
 * Moves the rating dialog's image along the Z axis on each frame, using a Camera to build a
 * translation matrix set as the image's matrix; save and restore keep one frame's translation from
 * adding onto the next.
 */
package com.melravel.fullsecurity.rating;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class Unlock_Rating_Animation extends Animation {
	final Unlock_Rating dialog;
	private float baseZ;
	private float depth = 100.0f;
	private Camera camera = new Camera();
	private Matrix matrix = new Matrix();
	private ImageView imageView;

	public Unlock_Rating_Animation(Unlock_Rating dialog, ImageView imageView) {
		this.dialog = dialog;
		this.imageView = imageView;
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		matrix.reset();
		camera.save();
		camera.translate(0, 0, (depth - baseZ) * interpolatedTime);
		camera.getMatrix(matrix);
		imageView.setImageMatrix(matrix);
		camera.restore();

	}
}
