package com.elredor.core.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;

import com.elredor.core.framework.NativeApplication;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

//The start: Robolectric is the host, this class does the host's and the engine's part and prints what the engine saw
@RunWith(RobolectricTestRunner.class)
public class WebViewExample
{
	private WebView webView;
	
	@Test
	public void run() throws Exception
	{
		Context context=RuntimeEnvironment.getApplication();
		Intent intent=context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		final NativeApplication app=(NativeApplication)Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		final ViewGroup layout=(ViewGroup)app.getGLSurfaceView().getParent();
		
		//The engine creates the web view and loads a page
		onEngineThread(app, () ->
		{
			webView=new WebView(app, layout, 1);
			webView.init();
			webView.loadURL("data:text/html,<html><body>Hello</body></html>");
		});
		onEngineThread(app, () ->
		{
			webView.setRectangle(new Rect(0, 0, 320, 240));
			webView.show();
		});
		
		//The page's script calls the bridge
		android.webkit.WebView page=(android.webkit.WebView)layout.getChildAt(layout.getChildCount()-1);
		WebView.JSCallbackObject bridge=(WebView.JSCallbackObject)shadowOf(page).getJavascriptInterface("CocoonJSWebViewCallbackObject");
		bridge.CocoonJSMessage("cocoonjs://hello");
		onEngineThread(app, () -> {});
		String answer=bridge.CocoonJSMessageForResult("cocoonjs://question");
		
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
		{
			System.out.println("Engine: " + item.msg);
		}
		System.out.println("Page: loaded " + shadowOf(page).getLastLoadedUrl() + ", visible " + webView.isVisible() + ", rectangle " + webView.getRectangle());
		System.out.println("Page: answer to the message for result: " + answer);
	}
	
	//Runs the job on the engine thread, waits for it, then runs what it posted to the UI thread
	private static void onEngineThread(NativeApplication app, Runnable job) throws InterruptedException
	{
		final CountDownLatch done=new CountDownLatch(1);
		app.processEvent(job);
		app.processEvent(done::countDown);
		done.await();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
