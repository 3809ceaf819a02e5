// Stand-in for the Mobclix ad service's banner: a plain empty view that fetches no ads.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MobclixMMABannerXLAdView extends View {

	public MobclixMMABannerXLAdView(Context context, AttributeSet set) {
		super(context, set);
	}

	public void setRefreshTime(long time) {
	}

	public void getAd() {
	}
}
