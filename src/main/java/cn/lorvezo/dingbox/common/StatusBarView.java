/*
 * Declares a plain View subclass with only the Context constructor.
 */
package cn.lorvezo.dingbox.common;

import android.content.Context;
import android.view.View;

public class StatusBarView extends View
{

	public StatusBarView(Context context)
	{
		super(context);
	}

}
