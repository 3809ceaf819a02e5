// Stand-in for the Mobclix ad service's rectangle ad: a plain empty view.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MobclixIABRectangleMAdView extends View {

	public MobclixIABRectangleMAdView(Context context, AttributeSet set) {
		super(context, set);
	}
}
