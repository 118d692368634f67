/*
 * Paints a cub screen's root layout with a drawable, a photo bitmap or plain white, chosen by the
 * static backgroundKey. setupCubActivityRelativeLayout looks the layout up by id, so it must run
 * after the content view is set. The BackGround method can be called again later to repaint after
 * the static choice changes.
 */
package com.mimevo.mamabear.view.cub;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.key.BackgroundKey;

/**
 * Base of the cub's home, check-in and wallpaper screens. BaseActivity loads the fonts; this class
 * puts the chosen wallpaper on the screen's root RelativeLayout. The choice is static, so it is
 * shared by every cub screen.
 */
class CubActivity extends BaseActivity {
	static int backgroundKey = BackgroundKey.NOTHING;
	static int backgroundDrawable;
	static Bitmap backgroundBitmap;

	private RelativeLayout cubActivityRelativeLayout;

	void setupCubActivityRelativeLayout() {
		cubActivityRelativeLayout = (RelativeLayout) findViewById(R.id.cubActivityRelativeLayout);
		setupCubActivityRelativeLayoutBackGround();
	}

	void setupCubActivityRelativeLayoutBackGround() {
		if (backgroundKey == BackgroundKey.DRAWABLE) {
			cubActivityRelativeLayout.setBackgroundResource(backgroundDrawable);
		} else if (backgroundKey == BackgroundKey.PHOTO && backgroundBitmap != null) {
			cubActivityRelativeLayout.setBackground(new BitmapDrawable(getResources(), backgroundBitmap));
		} else {
			// PHOTO with a null bitmap also falls through to here, so the screen shows opaque
			// white.
			cubActivityRelativeLayout.setBackgroundColor(0xFFFFFFFF);
		}
	}
}
