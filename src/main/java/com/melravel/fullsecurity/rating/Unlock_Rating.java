/*
 * Shows a rating dialog built from the rating layout, with a confirm button, a cancel button and
 * an animated hand image. The constructor only stores texts and the two button listeners; views
 * exist only after onCreate inflates the layout, so setupViews and then setClickListener run
 * there. onClick turns a click on either button into an action code for the Unlock_Rating_File
 * listener given to setListener.
 */
package com.melravel.fullsecurity.rating;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melravel.fullsecurity.R;

public class Unlock_Rating extends Dialog implements View.OnClickListener {
	private Context context;
	private String mTitle;
	private String mContent;
	private TextView mTitleView;
	private TextView mContentView;
	private Button mLeftButton;
	private Button mRightButton;
	private View.OnClickListener mLeftClickListener;
	private View.OnClickListener mRightClickListener;
	private Unlock_Rating_File listener;
	String leftName;
	String rightName;

	public Unlock_Rating(Context context,String title, String content,String leftName,String rightName,
			View.OnClickListener mLeftClickListener,
			View.OnClickListener mRightClickListener) {
		super(context);
		this.mTitle = title;
		this.mContent = content;
		this.mLeftClickListener = mLeftClickListener;
		this.mRightClickListener = mRightClickListener;
		this.leftName = leftName;
		this.rightName = rightName;
	}

	/**
	 * The right listener is attached only when both are given; with a null left listener neither
	 * button gets one.
	 */
	private void setClickListener(View.OnClickListener mLeftClickListener,
			View.OnClickListener mRightClickListener) {
		if (mLeftClickListener != null && mRightClickListener != null) {
			mLeftButton.setOnClickListener(mLeftClickListener);
			mRightButton.setOnClickListener(mRightClickListener);
		} else if (mLeftClickListener != null && mRightClickListener == null) {
			mLeftButton.setOnClickListener(mLeftClickListener);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.rating);
		this.setupViews();
		this.setClickListener(mLeftClickListener, mRightClickListener);

	}

	/**
	 * Must run after setContentView, since it looks up views in the inflated layout. A repeat
	 * count of -1 equals Animation.INFINITE, so the 500 ms animation loops, and the anticipate
	 * interpolator pulls back slightly before each forward move.
	 */
	public void setupViews() {
		mLeftButton = (Button) findViewById(R.id.btn_comment_confirm);
		mRightButton = (Button) findViewById(R.id.btn_comment_cancel);
		ImageView imageView = (ImageView) findViewById(R.id.iv_comment_hand);
		Unlock_Rating_Animation animation = new Unlock_Rating_Animation(this, imageView);
		animation.setDuration(500);
		animation.setInterpolator(new AnticipateInterpolator(1.0f));
		animation.setRepeatCount(-1);
		imageView.setAnimation(animation);
		imageView.startAnimation(animation);
	}

	public void setListener(Unlock_Rating_File listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Without a listener clicks are ignored; cancel maps to 2 and confirm to 1.
		if (listener != null) {
			switch (v.getId()) {
			case R.id.btn_comment_cancel:
				listener.onAction(2, this);
				break;
			case R.id.btn_comment_confirm:
				listener.onAction(1, this);
				break;
			}
		}
	}
}
