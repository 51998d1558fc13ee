/*
 * Platform GL surface view with only a context constructor added.
 */
package com.elredor.core.util;

import android.content.Context;

public class GLSurfaceView extends android.opengl.GLSurfaceView
{
	public GLSurfaceView(Context context)
	{
		super(context);
	}
}
