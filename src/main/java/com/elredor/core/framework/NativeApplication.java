/*
 * Android activity that loads the native engine library when the class is loaded, shows one GL
 * surface view inside a relative layout, and owns a single-thread executor for engine events.
 * onCreate stores the activity in the static instance and creates that executor, so getInstance
 * and processEvent only work after onCreate has run.
 */
package com.elredor.core.framework;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.elredor.core.util.GLSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeApplication extends Activity
{
	static
	{
		System.loadLibrary("engine");
	}
	
	private static NativeApplication instance;
	private GLSurfaceView glSurfaceView;
	/**
	 * One worker thread, so queued events never overlap.
	 */
	private ExecutorService engineThread;
	
	public static NativeApplication getInstance()
	{
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance=this;
		glSurfaceView=new GLSurfaceView(this);
		RelativeLayout layout=new RelativeLayout(this);
		layout.addView(glSurfaceView);
		setContentView(layout);
		engineThread=Executors.newSingleThreadExecutor();
	}
	
	//Events run on the engine thread, in the order they come
	public void processEvent(Runnable event)
	{
		engineThread.execute(event);
	}
	
	public GLSurfaceView getGLSurfaceView()
	{
		return glSurfaceView;
	}
}
