/*
 * Loads an image from a path or a resource id into an ImageView with Glide and shows a placeholder
 * while loading. The type code picks a plain, circular or rounded-corner result; the getters
 * expose those codes to callers.
 */
package com.evrodor.dingbox.util.dingbox;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.evrodor.dingbox.view.GlideCircleTransform;
import com.evrodor.dingbox.view.GlideRoundTransform;

public class GlideUtil {

	/**
	 * Type codes compared in glideLoader; a value that matches none of them loads nothing.
	 */
	private static final int TYPE_NORMAL = 0;
	
	private static final int TYPE_CIRCLE = 1;
	
	private static final int TYPE_ROUND = 2;
	
	public static int getTypeNormal() {
		return TYPE_NORMAL;
	}

	public static int getTypeCircle() {
		return TYPE_CIRCLE;
	}

	public static int getTypeRound() {
		return TYPE_ROUND;
	}

	/**
	 * Each branch sets the same placeholder and differs only in the transform applied before
	 * display.
	 */
	public static void glideLoader(Context context, String path,
			int defaultId, ImageView view, int type) {
		if (type == TYPE_NORMAL) {
			Glide.with(context).load(path).placeholder(defaultId).into(view);
		} else if (TYPE_CIRCLE == type) {
			Glide.with(context).load(path).placeholder(defaultId).transform(new BitmapTransformation[]{new GlideCircleTransform(context)}).into(view);
		} else if (TYPE_ROUND == type) {
			// Corners are rounded with a radius of 10, passed to GlideRoundTransform.
			Glide.with(context).load(path).placeholder(defaultId).transform(new BitmapTransformation[]{new GlideRoundTransform(context, 10)}).into(view);
		}
	}

	// 加载本地资源
	public static void glideLoader(Context context, int path,
			int defaultId, ImageView view, int type) {
		if (type == TYPE_NORMAL) {
			// Boxing the id as an Integer makes Glide load it as a drawable resource rather than
			// as a path string.
			Glide.with(context).load(Integer.valueOf(path)).placeholder(defaultId).into(view);
		} else if (TYPE_CIRCLE == type) {
			Glide.with(context).load(Integer.valueOf(path)).placeholder(defaultId).transform(new BitmapTransformation[]{new GlideCircleTransform(context)}).into(view);
		} else if (TYPE_ROUND == type) {
			Glide.with(context).load(Integer.valueOf(path)).placeholder(defaultId).transform(new BitmapTransformation[]{new GlideRoundTransform(context, 10)}).into(view);
		}
	}
}
