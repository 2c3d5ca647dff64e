/*
 * A RelativeLayout that places each child by a horizontal and a vertical position, turning them
 * into alignment rules on the child's layout params. The nested enums map strings or small
 * integers to those positions and log each choice, falling back to CENTER horizontally and BOTTOM
 * vertically. A plain addView(View) goes to bottom center, and a child without params of its own
 * fills the parent.
 */
package com.mirorix.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class Substrate extends RelativeLayout {

	public static final String TAG = "SSDLOG-utils-substrate";
	

	public Substrate(Context context) {
		super(context);
	}

	public void addView (View view, HPosition hpos, VPosition vpos) {
		// The view must carry RelativeLayout.LayoutParams or none, which gets this layout's default
		// params; any other type fails this cast. Rules are added to that same object, so a view
		// added again keeps its earlier rules.
		RelativeLayout.LayoutParams lparams = view.getLayoutParams() == null ? new RelativeLayout.LayoutParams(generateDefaultLayoutParams())
				: (RelativeLayout.LayoutParams)view.getLayoutParams();

		// Each switch adds exactly one rule; a null position throws NullPointerException at the
		// switch.
		switch(hpos) {
		case LEFT:
			lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;
		case CENTER:
			lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		case RIGHT:
			lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		}

		switch (vpos) {
		case TOP:
			lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			break;
		case CENTER:
			lparams.addRule(RelativeLayout.CENTER_VERTICAL);
			break;
		case BOTTOM:
			lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			break;
		}

		super.addView(view, lparams);
	}

	@Override
	public void addView(View v) {
		addView(v, HPosition.CENTER, VPosition.BOTTOM);
	}

	@Override
	public ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// addView uses this for views with no params, so such views are sized to fill this layout
		// both ways.
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public enum HPosition {
		LEFT ("left"),
		CENTER ("center"),
		RIGHT ("right");

		/**
		 * value is the lowercase name that toString returns and detectPosition(String) matches.
		 */
		private HPosition(String value) {
			this.value = value;
		}

		private String value;

		@Override
		public String toString() {
			return value;
		}

		/**
		 * pos must be non-null, since pos.equals would throw; unknown strings, including other
		 * casings such as "Left", give CENTER.
		 */
		public static HPosition detectPosition(String pos) {
			if(pos.equals("left")) {
				Logger.d(TAG, "horizontal banner position is LEFT");
				return LEFT;
			} else if (pos.equals("center")) {
				Logger.d(TAG, "horizontal banner position is CENTER");
				return CENTER;
			} else if (pos.equals("right")) {
				Logger.d(TAG, "horizontal banner position is RIGHT");
				return RIGHT;
			}
			Logger.d(TAG, "horizontal banner position is CENTER");
			return CENTER;
		}

		/**
		 * -1, 0 and 1 map to LEFT, CENTER and RIGHT; any other number, e.g. 5, gives CENTER.
		 */
		public static HPosition detectPosition(int pos) {
			switch(pos) {
			case -1:
				Logger.d(TAG, "horizontal banner position is LEFT");
				return LEFT;
			case 0:
				Logger.d(TAG, "horizontal banner position is CENTER");
				return CENTER;
			case 1:
				Logger.d(TAG, "horizontal banner position is RIGHT");
				return RIGHT;
			}
			Logger.d(TAG, "horizontal banner position is CENTER");
			return CENTER;
		}
	}

	public enum VPosition {
		TOP ("top"),
		CENTER ("center"),
		BOTTOM ("bottom");

		private VPosition(String value) {
			this.value = value;
		}

		private String value;

		@Override
		public String toString() {
			return value;
		}

		/**
		 * pos must be non-null; any unmatched string, e.g. "middle", gives BOTTOM, the same as
		 * addView(View) uses.
		 */
		public static VPosition detectPosition(String pos) {
			if(pos.equals("top")) {
				Logger.d(TAG, "vertical banner position is TOP");
				return TOP;
			} else if (pos.equals("center")) {
				Logger.d(TAG, "vertical banner position is CENTER");
				return CENTER;
			} else if (pos.equals("bottom")) {
				Logger.d(TAG, "vertical banner position is BOTTOM");
				return BOTTOM;
			}
			Logger.d(TAG, "vertical banner position is BOTTOM");
			return BOTTOM;
		}

		/**
		 * -1 is TOP and 0 is CENTER; every other value, such as 1 or 7, falls to BOTTOM.
		 */
		public static VPosition detectPosition(int pos) {
			switch(pos) {
			case -1:
				Logger.d(TAG, "vertical banner position is TOP");
				return TOP;
			case 0:
				Logger.d(TAG, "vertical banner position is CENTER");
				return CENTER;
			default: 
				Logger.d(TAG, "vertical banner position is BOTTOM");
				return BOTTOM;
			}
		}
	}
}
