/*
 * Bundles a context, resources, display metrics and a handler into public fields that stay null
 * until assigned.
 */
package com.ralteto.easyconnect;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;

/**
 * the context(Activity/Context, etc) for the views usage
 */
public class ActivityContext {
	public Context context = null;
	public Resources res = null;
	public DisplayMetrics dm = null;
	public Handler handler = null;
}
