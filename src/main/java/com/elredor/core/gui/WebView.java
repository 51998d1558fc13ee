/*
 * Wraps an Android WebView for native code, doing all view work on the activity's UI thread and
 * passing page events and JavaScript messages to native methods through
 * NativeApplication.processEvent with the nativePtr handle. JavaScript calls into Java through a
 * JSCallbackObject registered as "CocoonJSWebViewCallbackObject". evaluateJSScriptForResult blocks
 * its caller on a Condition until that object's CocoonJSResult fills cocoonJSResult and sets it.
 * The rect, scale and visibility fields keep the last requested layout and visibility, so loadURL
 * and loadFromPath can build a fresh view and give it the same state.
 */
package com.elredor.core.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.elredor.core.framework.NativeApplication;
import com.elredor.core.util.Condition;
import com.elredor.core.util.GLSurfaceView;
import com.elredor.core.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebView
{
	private class IDTKWebChromeClient extends WebChromeClient
	{
		//Database quota is granted up to 100MB per request.
		private long MAX_QUOTA=1*1024*1024*100;
		   
		@Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
	    {
	    	// An estimate strictly below the limit is granted in full, for example 5,000,000
	    	// bytes. An estimate at or above 104,857,600 bytes is answered with currentQuota,
	    	// which leaves the quota unchanged.
	    	if(estimatedSize < MAX_QUOTA)
	    	{
	    		quotaUpdater.updateQuota(estimatedSize);
	    	}
	    	else
	    	{
	    		quotaUpdater.updateQuota(currentQuota);
	    	}
	   }
	}
	
	public class JSCallbackObject
	{
		@JavascriptInterface 
	    public void log(String msg)
		{
	        Log.log(Log.LogLevel.IDTK_LOG_DEBUG,"CocoonJSWebViewCallbackObject.log: " + msg);
	    }
		
		@JavascriptInterface 
	    public void CocoonJSResult(String ret)
		{
			// The result is stored before the condition is set, so the thread woken in
			// evaluateJSScriptForResult reads the new value and not null.
			cocoonJSResult=ret;
			condition.set_true();
	    }
		
		@JavascriptInterface 
	    public void CocoonJSMessageBinary(final String message, final String data)
	    {
			if(message!=null && message.length()>"cocoonjb://".length() && message.substring(0,"cocoonjb://".length()).equalsIgnoreCase("cocoonjb://"))
			{
				NativeApplication.getInstance().processEvent
				(
	        	    new Runnable()
	        	    {
					   @Override
					   public void run()
					   {
						   //Each UTF-16 char carries two bytes, high byte first
						   char[] chars = data.toCharArray(); 
   						   // Output is twice the input length: a 3-char string gives 6 bytes. data
   						   // must not be null, because toCharArray is called on it inside the
   						   // runnable.
   						   byte[] bytes = new byte[chars.length*2];
   						   for(int i=0;i<chars.length;i++)
   						   {
   							   int c=chars[i];
   							   // Example: char 0x0141 becomes bytes 0x01 then 0x41; the (byte)
   							   // casts keep only the low 8 bits of each shift.
   							   bytes[i*2]=(byte)(c>>8);
   							   bytes[(i*2)+1]=(byte)c;
   						   }
						   nativeWebViewProcessMessageBinary(nativePtr, message, bytes);
					   }
					}	  
				);
			}
	    }
		
		@JavascriptInterface 
	    public void CocoonJSMessage(final String message)
	    {
			if(message!=null && message.length()>"cocoonjs://".length() && message.substring(0,"cocoonjs://".length()).equalsIgnoreCase("cocoonjs://"))
			{
				NativeApplication.getInstance().processEvent
				(
	        	    new Runnable()
	        	    {
					   @Override
					   public void run()
					   {
						   nativeWebViewProcessMessage(nativePtr, message);
					   }
					}	  
				);
			}
	    }
		
		/**
		 * Kept as a field and reset to null on every call, so a rejected message returns null and
		 * never the previous call's value.
		 */
		private String cocoonJSMessageForResultResult;
		
		@JavascriptInterface 
	    public String CocoonJSMessageForResult(String message)
	    {
			cocoonJSMessageForResultResult=null;
			if(message!=null && message.length()>"cocoonjs://".length() && message.substring(0,"cocoonjs://".length()).equalsIgnoreCase("cocoonjs://"))
			{
				// Unlike the other message methods, this calls native code directly on the calling
				// thread instead of posting it, because the value has to be returned to
				// JavaScript.
				cocoonJSMessageForResultResult=nativeWebViewProcessMessageForResult(nativePtr, message);
			}
			if(cocoonJSMessageForResultResult!=null)
			{
				//Strip the surrounding quotes of a string result
				Pattern p=Pattern.compile ("^\"(.*)\"$");
				// Example: a native result "\"abc\"" is returned as abc. A result such as 42, or
				// one with a quote at one end only, is returned unchanged. Because '.' does not
				// match line breaks, a quoted value that spans lines keeps its quotes.
				Matcher m=p.matcher(cocoonJSMessageForResultResult);
				if(m.find()==true)
				{
					cocoonJSMessageForResultResult=m.group(1);
				}
			}
			return cocoonJSMessageForResultResult;
	    }
	}	
	
	private class IDTKWebViewClient extends WebViewClient
    {
       	IDTKWebViewClient()
        {
    	   
        }
    	
		// Load the URLs inside the WebView, not in the external web browser
		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url)
		{
		    return false;
		}
		
		@Override
		public void onLoadResource(android.webkit.WebView view, String url)
		{
		}
				
		@Override
		public void onPageStarted (android.webkit.WebView view, String url, Bitmap favicon)
		{
			// Each page start is posted to native code. Unlike onPageFinished, there is no check
			// here for '#' in the URL.
			NativeApplication.getInstance().processEvent
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						nativeWebViewOnPageStarted(nativePtr);
					}
				}
			);
		}
		
        @Override
        public void onPageFinished(android.webkit.WebView view, String url)
        {
			//WebView URLs containing "#" are not reloading the page, just the anchor data. 
			//So we will not call the callbacks. 
			if(url.contains("#")==false && webView!=null)
			{
				if(webView!=null)
				{
					// These two settings are applied again after every full page load, not only
					// once in the IDTKWebView constructor.
					webView.getSettings().setLoadWithOverviewMode(true);
					webView.getSettings().setUseWideViewPort(true);
					
					NativeApplication.getInstance().processEvent
	        	    (
	        	    	new Runnable()
	                    {
	   					   @Override
	   					   public void run()
	   					   {
	   						   nativeWebViewOnPageLoaded(nativePtr);
	   					   }
	   					}	  
	   				);
				}
			}        
        }
		
		@Override
		public void onReceivedError(final android.webkit.WebView view, final int errorCode, final String description, final String failingUrl)
		{
			NativeApplication.getInstance().processEvent
    	    (
    	    	new Runnable()
                {
				   @Override
				   public void run()
				   {
					   // The error arguments are final so the posted runnable can capture them and
					   // pass them to native code later.
					   nativeWebViewOnPageFailed(nativePtr,errorCode,description,failingUrl);
				   }
				}	  
			);
		}
		
	}

	/**
	 * Builds a configured WebView: transparent background, no scrollbars, JavaScript and
	 * DOM/database storage enabled, and the bridge object attached. Its touch handling passes
	 * every event on to the GL surface, and the handling in the view itself can be switched off.
	 * The hardware-acceleration helpers add a SurfaceView at child index 1 of parentLayout and
	 * remove it again.
	 */
	public class IDTKWebView extends android.webkit.WebView
	{
		/**
		 * When false, onTouchEvent skips the WebView's own handling, but the GL view still gets
		 * the event.
		 */
		private boolean touchEnabled=true; 
		
		public IDTKWebView(Context context)
		{
		    super(context);
    	    	
    	   	// Clears the cache, disk files included, whenever a view is built. loadURL and
    	   	// loadFromPath build a new view for every load.
    	   	clearCache(true);
    	  	    	
    	    setScrollbarFadingEnabled(true);
    	    setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    	    
    	    setVerticalScrollBarEnabled(false);
    	    setHorizontalScrollBarEnabled(false);
    	    
    	    // On API levels 11 to 15 the background is black with alpha 1 out of 255, almost but
    	    // not fully transparent. Every other level uses full transparency.
    	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				setBackgroundColor(Color.argb(1, 0, 0, 0));
			}
			else
			{
				setBackgroundColor(Color.TRANSPARENT);
			}
	      
    	    setNetworkAvailable(true);
    	    setWebViewClient(new IDTKWebViewClient());
    	    setWebChromeClient(new IDTKWebChromeClient());
    	    // jsCallbackObject is created in the outer constructor before any UI runnable is
    	    // posted, so it is already non-null here.
    	    addJavascriptInterface(jsCallbackObject,"CocoonJSWebViewCallbackObject");
	      
    	    WebSettings settings = getSettings();
    	    settings.setJavaScriptEnabled(true);
    	    settings.setAllowFileAccess(true);
    	    settings.setLoadsImagesAutomatically(true);
    	    settings.setBlockNetworkImage(false);
    	    settings.setBlockNetworkLoads(false);
    	    settings.setBuiltInZoomControls(false);
    	    settings.setLoadWithOverviewMode(true);
    	    settings.setUseWideViewPort(true);
    	    
    	    //HTML5 DB support
    	    settings.setDomStorageEnabled(true);
    	    settings.setDatabaseEnabled(true);
    	    
    	    // The private app directory "database" is used both for HTML5 databases and for
    	    // geolocation data.
    	    String path = context.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
    	 
    	    settings.setDatabasePath(path);
    	    settings.setGeolocationDatabasePath(path);
    	    
    	    // The test is "greater than 15", so it covers JELLY_BEAN (API 16) and every later
    	    // level.
    	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    	    {
    	    	fixJellyBeanIssues(settings);
    	    }
	            
            requestFocus(View.FOCUS_DOWN);
            
    	    this.setOnTouchListener
    	    (
    	        new OnTouchListener() 
	    	    {
	                @Override
	                public boolean onTouch(View v, MotionEvent event)
	                {    
	                    // Returning false leaves the event unconsumed, so onTouchEvent still gets
	                    // it after focus has been requested.
	                    switch (event.getAction()) 
	                    {
	    	                case MotionEvent.ACTION_DOWN:
	                        case MotionEvent.ACTION_UP:
	                             if (!v.hasFocus()) 
	                             {
	                                v.requestFocus();
	                             }
	                             break;
	                    }
	                    return false;
	                }
	            }
    	    );
    	}
		
		public void setTouchEnabled(boolean touchEnabled)
		{
			this.touchEnabled=touchEnabled;
		}
		
	    @Override
	    public boolean onTouchEvent(MotionEvent motionEvent)
	    {
	    	// Always returns true, so the event counts as consumed whether or not touch is
	    	// enabled, and whether or not a GL view exists.
	    	if(this.touchEnabled)
	    	{
	    		super.onTouchEvent(motionEvent);
	    	}
	    	//Touches are always forwarded to the GL view as well
	    	GLSurfaceView glView=NativeApplication.getInstance().getGLSurfaceView();
	    	if(glView!=null)
	    	{
	    		glView.dispatchTouchEvent(motionEvent);
	    	}
	    	return true;
	 	}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	    private void fixJellyBeanIssues(WebSettings settings)
	    {
			try
			{
				Log.log(Log.LogLevel.IDTK_LOG_INFO,"Applying JellyBean fixes!");
				// Only a NullPointerException is caught; any other exception from this call
				// propagates to the constructor.
				settings.setAllowUniversalAccessFromFileURLs(false);
			}
			catch (NullPointerException exception)
			{
				Log.log(Log.LogLevel.IDTK_LOG_ERROR,"Jellybean issues exception",exception);
			}
	    }
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void disableWebViewHardwareAcceleration()
		{
			// Adds a full-size SurfaceView drawn on top at child index 1 of the outer
			// parentLayout, red with alpha 1 of 255. enableWebViewHardwareAcceleration removes
			// whatever child is at index 1, so the two must be called as a pair in that order.
			SurfaceView surfaceView = new SurfaceView(getContext());
		      
	        surfaceView.setBackgroundColor(Color.argb(1, 255, 0, 0));
	        surfaceView.setZOrderOnTop(true);
	         
	        parentLayout.addView(surfaceView, 1, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void enableWebViewHardwareAcceleration()
		{
	        parentLayout.removeViewAt(1);
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		private void buildWebViewLayer()
		{
			buildLayer();
		}
	}
	
	private Activity activity;
	/**
	 * Set and replaced only inside UI-thread runnables. It stays null until the constructor's
	 * runnable has run, and after end().
	 */
	private IDTKWebView webView=null;
	private Rect rect=null;
	/**
	 * Last visibility asked for through show, hide or setFullScreen. Starts as GONE and is applied
	 * to each rebuilt view.
	 */
	private int visibility;
	private String currentURL="";
	/**
	 * Display density. Multiplies rect width and height, but not its left/top margins.
	 */
	private float scale;
	private ViewGroup parentLayout;
	/**
	 * Opaque handle passed unchanged to every native call.
	 */
	private long nativePtr;
	private JSCallbackObject jsCallbackObject;
	
	/**
	 * Starts false. It is reset before each synchronous evaluation and set by the CocoonJSResult
	 * callback.
	 */
	private Condition condition=new Condition(false);
	private String cocoonJSResult;
	
	/**
	 * Saves its arguments, creates the bridge object and reads the display density at once. It
	 * then posts the creation of a hidden, blank view to the UI thread, so webView may still be
	 * null when the constructor returns. Methods that test webView for null do nothing until that
	 * runnable has run.
	 */
	public WebView(Activity activity, ViewGroup parentLayout, long nativePtr)
	{
		this.parentLayout=parentLayout;
		this.activity=activity;
		this.nativePtr=nativePtr;
		
		jsCallbackObject=new JSCallbackObject();
        
        scale=activity.getResources().getDisplayMetrics().density;
		
		visibility=View.GONE;
		
		activity.runOnUiThread
		(
           	new Runnable()
           	{
	              @Override
	              public void run()
	              {
	            	  webView=new IDTKWebView(WebView.this.activity);
	            	  webView.loadData("<html></html>", "text/html", "UTF-8");
	            	  webView.setVisibility(View.GONE);
	            	  WebView.this.parentLayout.addView(webView);
	             }
	          }      
		);
	}
	
	public void init()
	{
		activity.runOnUiThread
		(
           	new Runnable()
           	{
	              @Override
	              public void run()
	              {
	            	  // A new view takes the place of the field; the view from the constructor is
	            	  // not removed from parentLayout here.
	            	  webView=new IDTKWebView(WebView.this.activity);
	         	
	         	     if(rect!=null)
	         	     {
		            	  // Example: rect (10,20,110,70) at density 1.5 gives 150x75 pixels with
		            	  // margins 10 and 20. The (int) casts truncate, so 101*1.5 = 151.5
		            	  // becomes 151.
		            	  int width=(int)(rect.width()*scale);
		          		  int height=(int)(rect.height()*scale);
		            
		            	  RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(width,height);
		            	  params.leftMargin=rect.left;
		            	  params.topMargin=rect.top;
		            	  webView.setLayoutParams(params);
	         	     }
	         	     else
	         	     {
				           RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
				           webView.setLayoutParams(params);
	         	     }
	         	     webView.loadData("<html></html>", "text/html", "UTF-8");
	            	 webView.setVisibility(View.GONE); //Start invisible
	     	    	 WebView.this.parentLayout.addView(webView);
	             }
	          }
	    );
	}
	
	public void end()
	{
		activity.runOnUiThread
		(
           	new Runnable()
           	{
	              @Override
	              public void run()
	              {
	            	  // webView is set to null even when it was already null, so later calls to
	            	  // show, hide and the other null-checked methods do nothing.
	            	  if(webView!=null)
	            	  {
	            		  WebView.this.parentLayout.removeView(webView);
		  				  webView.destroy();
	            	  }
	            	  webView=null;
	             }
	          }   
		);
	}
	
	public void setHwAccelerationEnabled(final boolean enabled)
	{
		activity.runOnUiThread
		(
           	new Runnable()
           	{
	              @Override
	              public void run()
	              {
	            	  // Only on API 11 and later. On older levels, and when no view exists, the
	            	  // call is ignored.
	            	  if(webView!=null && android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB)
	            	  {
	            		  if(enabled==true)
	            			  webView.enableWebViewHardwareAcceleration();
	            		  else
	            			  webView.disableWebViewHardwareAcceleration();
	            	  }
	             }
	          }
		);          
	}
	
	public void loadURL(final String url)
	{
		// Set at once on the caller's thread, so getURL returns the new value before the load has
		// run.
		this.currentURL=url;
		
		activity.runOnUiThread
		(
           	new Runnable()
           	{
	              @Override
	              public void run()
	              {
		         	// The old view is removed and destroyed before a new one is built. This
		         	// assumes webView is non-null, that is, neither before the constructor's
		         	// runnable has run nor after end().
		         	WebView.this.parentLayout.removeView(webView);
					webView.destroy();
		            	 
					webView=new IDTKWebView(WebView.this.activity);
		            	     
		            if(rect!=null)
		            {
		            	 int width=(int)(rect.width()*scale);
		     	         int height=(int)(rect.height()*scale);
					            
					     RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(width,height);
					     params.leftMargin=rect.left;
					     params.topMargin=rect.top;
					     webView.setLayoutParams(params);
		            }
		            else
		            {
		            	 RelativeLayout.LayoutParams 
		            	 params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
		          					RelativeLayout.LayoutParams.MATCH_PARENT);
			          	 webView.setLayoutParams(params);		         	 
		            }
	                     
	            	// Posted to native code before loadUrl is called on the new view, because a
	            	// new view starts without the bindings the old one had.
	            	NativeApplication.getInstance().processEvent
	         	    (
	         	    	new Runnable()
	                    {
		   			   	   @Override
		   			   	   public void run()
		   			   	   {
					           nativeWebViewRestoreAllJSBindingsAndDependencies(nativePtr);
		   		           }
		   				}
		   			);
	            	     
	               //Load the URL into the real web client        	
	               webView.loadUrl(url);
					
	               //Apply the last requested visibility
	               webView.setVisibility(visibility);
	               // Added last, after its layout, load and visibility are set, so the view first
	               // shows in its final state.
	               WebView.this.parentLayout.addView(webView);
	            }
     	    }
		);
	}
	
	public void loadFromPath(final String path)
	{
		// Same rebuild steps as loadURL; the path goes straight to loadUrl, so it must already be
		// in a form loadUrl accepts.
		this.currentURL=path;
		
		activity.runOnUiThread
		(
           	new Runnable()
           	{
	              @Override
	              public void run()
	              {
		         	WebView.this.parentLayout.removeView(webView);
					webView.destroy();
		            	 
					webView=new IDTKWebView(WebView.this.activity);
		            	     
		            if(rect!=null)
		            {
		            	 int width=(int)(rect.width()*scale);
		     	         int height=(int)(rect.height()*scale);
					            
					     RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(width,height);
					     params.leftMargin=rect.left;
					     params.topMargin=rect.top;
					     webView.setLayoutParams(params);
		            }
		            else
		            {
		            	 RelativeLayout.LayoutParams 
		            	 params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
		          					RelativeLayout.LayoutParams.MATCH_PARENT);
			          	 webView.setLayoutParams(params);		         	 
		            }
	                     
	            	NativeApplication.getInstance().processEvent
	         	    (
	         	    	new Runnable()
	                    {
		   			   	   @Override
		   			   	   public void run()
		   			   	   {
					           nativeWebViewRestoreAllJSBindingsAndDependencies(nativePtr);
		   		           }
		   				}
		   			);
	            	     
	               //Load the URL into the real web client        	
	               webView.loadUrl(path);
					
	               //Apply the last requested visibility
	               webView.setVisibility(visibility);
	               WebView.this.parentLayout.addView(webView);
	            }
     	    }
		);
	}
	
	public String getURL()
	{
		return currentURL;
	}
	
	public void show()
	{
		// The null test runs on the caller's thread. If it fails, the request is not even stored
		// in visibility, so a later rebuild will not show the view.
		if(webView!=null)
		{
			activity.runOnUiThread
			(
	           	new Runnable()
	           	{
		              @Override
		              public void run()
		              {
		            	  visibility=android.view.View.VISIBLE;
		            	  webView.setVisibility(visibility);
		              }
		         }
			);
		}
	}
	
	public void hide()
	{
		if(webView!=null)
		{
			activity.runOnUiThread
			(
	           	new Runnable()
	           	{
		              @Override
		              public void run()
		              {
		            	  visibility=android.view.View.GONE;
		            	  webView.setVisibility(visibility);
		              }
		         }
			);
		}
	}
	
	public boolean isVisible()
	{
		if(webView!=null)
		{
			// Reads the current view state directly, so a show or hide that is still queued for
			// the UI thread is not yet reflected.
			return (webView.getVisibility()==android.view.View.VISIBLE);
		}
		else
		{
			return false;
		}
	}
	
	public void setFullScreen()
	{
		if(webView!=null)
		{
			activity.runOnUiThread
			(
	           	new Runnable()
	           	{
		              @Override
		              public void run()
		              {
		            	  // The view fills the parent, but rect is kept, so the next loadURL or
		            	  // loadFromPath builds the view at the stored rectangle again.
		            	  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		            	  visibility=android.view.View.VISIBLE;
		            	  webView.setVisibility(visibility);
		                  webView.setLayoutParams(params);
		              }
		         }
			);
		}
	}
	
	public void setRectangle(final Rect rect)
	{		
		if(webView!=null)
		{
			activity.runOnUiThread
			(
		    	new Runnable()
		        {
		            @Override
		            public void run()
		            {
		            	  // The rectangle is stored only when a view exists and only on the UI
		            	  // thread; getRectangle can return the old value until this runs.
		            	  WebView.this.rect=rect;
		       	          int width=(int)(rect.width()*scale);
		       	          int height=(int)(rect.height()*scale);
		            
				          RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(width,height);
				          params.leftMargin=rect.left;
				          params.topMargin=rect.top;
				          webView.setLayoutParams(params);	
				          
				          // Called from the UI thread, show posts one more runnable, so the view
				          // becomes visible on a later UI pass.
				          show();
		            }
		     	}
			);
		}
	}
	
	public Rect getRectangle()
	{
		return rect;
	}
	
	public void evaluateJSScript(final String js)
	{
		if(webView!=null)
		{
		    activity.runOnUiThread
		    (
		    	new Runnable()
		        {
		            @Override
		            public void run()
		            {
		            	// The return value of the script is dropped; evaluateJSScriptForResult
		            	// handles scripts whose result is needed.
		            	webView.loadUrl("javascript:" + js);
		            }
		     	}
		    );
		}
	}
	
	public String evaluateJSScriptForResult(final String js)
	{
		if(webView!=null)
		{
			// Resetting first means a true left over from an earlier evaluation cannot wake this
			// wait early.
			condition.reset();
			cocoonJSResult=null;
			
		    activity.runOnUiThread
		    (
		    	new Runnable()
		        {
		            @Override
		            public void run()
		            {
		            	// js must be an expression. For example "1+2" becomes "var __ret=1+2;
		            	// …CocoonJSResult(__ret);", and the callback gets the value converted to a
		            	// Java String.
		            	webView.loadUrl("javascript:" + "var __ret=" + js + "; window.CocoonJSWebViewCallbackObject.CocoonJSResult(__ret);");
		            }
		     	}
		    );
			
		    try
			{
		    	// Blocks the caller for up to 10000 ms. On timeout or interruption, cocoonJSResult
		    	// stays null unless the callback has already run.
		    	condition.wait_for_true(10000L);
			}
		    catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			catch (Condition.Timed_out e)
			{
				Log.log(Log.LogLevel.IDTK_LOG_ERROR,"Javascript code evaluation took more than 2secs to complete: "+js);
			}
		}
		// A null result is returned as "". This covers no view, a timeout, and a script that
		// passed null.
		return cocoonJSResult==null?"":cocoonJSResult;
	}
	
	/**
	 * Implemented in native code. Each method takes the nativePtr handle given to the constructor.
	 */
	native void nativeWebViewOnPageLoaded(long nativePtr);
	native void nativeWebViewOnPageStarted(long nativePtr);
	native void nativeWebViewOnPageFailed(long nativePtr, int errorCode, String description, String failingUrl);
	native void nativeWebViewProcessMessage(long nativePtr, String message);
	native void nativeWebViewProcessMessageBinary(long nativePtr, String message, byte[] data);
	native String nativeWebViewProcessMessageForResult(long nativePtr, String message);
	native void nativeWebViewRestoreAllJSBindingsAndDependencies(long nativePtr);
}
