/*
 * Robolectric tests that start the launcher activity, attach a WebView wrapper with handle 7 to
 * its layout, and check visibility, sizing, loading, the JavaScript bridge, touch routing and
 * teardown. Engine calls are checked as log lines under the tag Engine, which engine() reads only
 * after the single engine thread has emptied its queue. page() and bridge() look up the layout's
 * last child on every call, because loading replaces the view. Condition's timeout and wakeup are
 * also tested here.
 */
package com.elredor.core.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;
import android.widget.RelativeLayout;

import com.elredor.core.framework.NativeApplication;
import com.elredor.core.util.Condition;
import com.elredor.core.util.GLSurfaceView;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest
{
	private NativeApplication app;
	private ViewGroup layout;
	private WebView webView;
	
	@Before
	public void setUp() throws Exception
	{
		Context context=RuntimeEnvironment.getApplication();
		Intent intent=context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class comes from the launcher intent, so the test starts whatever activity
		// the manifest launches and casts it to NativeApplication.
		app=(NativeApplication)Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		layout=(ViewGroup)app.getGLSurfaceView().getParent();
		// 7 is the handle that the engine log lines echo as ptr=7.
		webView=new WebView(app, layout, 7);
		webView.init();
	}
	
	private android.webkit.WebView page()
	{
		// The wrapper's view is expected to be the layout's last child, after the GL view at index
		// 0.
		return (android.webkit.WebView)layout.getChildAt(layout.getChildCount()-1);
	}
	
	private WebView.JSCallbackObject bridge()
	{
		return (WebView.JSCallbackObject)shadowOf(page()).getJavascriptInterface("CocoonJSWebViewCallbackObject");
	}
	
	//What reached the stand-in engine, once the engine thread has run all that was queued
	private String engine() throws InterruptedException
	{
		// The countdown is queued behind every earlier event on the single engine thread, so once
		// await returns all of those events have run and logged.
		final CountDownLatch done=new CountDownLatch(1);
		app.processEvent(done::countDown);
		done.await();
		StringBuilder lines=new StringBuilder();
		// ShadowLog keeps every line from the current test, so lines add up across calls.
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
		{
			lines.append(item.msg).append('\n');
		}
		return lines.toString();
	}
	
	@Test
	public void startsFromTheLauncherWithTheGLViewAndTheEngineThread() throws Exception
	{
		assertSame(app, NativeApplication.getInstance());
		assertTrue(layout.getChildAt(0) instanceof GLSurfaceView);
		assertSame(layout, ((ViewGroup)app.findViewById(android.R.id.content)).getChildAt(0));
		final StringBuilder order=new StringBuilder();
		// This appends "a" only when the event runs off the main thread, so "ab" shows both a
		// separate thread and first-in order.
		app.processEvent(() -> order.append(Thread.currentThread()==Looper.getMainLooper().getThread()?"main":"a"));
		app.processEvent(() -> order.append("b"));
		engine();
		assertEquals("ab", order.toString());
	}
	
	@Test
	public void initPutsAHiddenWebViewWithTheBridgeSizedByTheLastRectangle() throws Exception
	{
		// A fresh init hides the view and makes it fill the parent until a rectangle is set.
		assertEquals(View.GONE, page().getVisibility());
		assertNotNull(bridge());
		assertFalse(page().getSettings().getAllowUniversalAccessFromFileURLs());
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, page().getLayoutParams().width);
		webView.setRectangle(new Rect(10, 20, 110, 70));
		// A second init rebuilds the view from the stored rectangle: 110-10=100 pixels wide,
		// doubled to 200, and still hidden.
		webView.init();
		assertEquals(View.GONE, page().getVisibility());
		assertEquals(200, page().getLayoutParams().width);
	}
	
	@Test
	public void loadReplacesTheWebViewRestoresTheBindingsAndKeepsTheVisibility() throws Exception
	{
		int children=layout.getChildCount();
		webView.setRectangle(new Rect(10, 20, 110, 70));
		// Loading swaps in a new view but keeps the child count, the last rectangle and the
		// visible state that setRectangle turned on.
		webView.loadURL("http://localhost/page.html");
		assertEquals("http://localhost/page.html", shadowOf(page()).getLastLoadedUrl());
		assertEquals("http://localhost/page.html", webView.getURL());
		assertEquals(View.VISIBLE, page().getVisibility());
		assertEquals(200, page().getLayoutParams().width);
		assertEquals(children, layout.getChildCount());
		// Each load asks the engine once to restore its JS bindings.
		assertEquals("nativeWebViewRestoreAllJSBindingsAndDependencies ptr=7\n", engine());
		webView.hide();
		// The view is hidden before this load, so the new view stays GONE.
		webView.loadFromPath("file:///android_asset/index.html");
		assertEquals("file:///android_asset/index.html", shadowOf(page()).getLastLoadedUrl());
		assertEquals("file:///android_asset/index.html", webView.getURL());
		assertEquals(View.GONE, page().getVisibility());
		assertEquals(children, layout.getChildCount());
		// Log lines add up, so two lines mean the second load added exactly one.
		assertEquals(2, engine().split("\n").length);
	}
	
	@Test
	public void pageEventsReachTheEngineButAnchorsDoNotFinish() throws Exception
	{
		WebViewClient client=shadowOf(page()).getWebViewClient();
		client.onPageStarted(page(), "http://localhost/", null);
		// A finish for a URL with a fragment is not passed on; only the plain URL yields
		// OnPageLoaded.
		client.onPageFinished(page(), "http://localhost/#anchor");
		client.onPageFinished(page(), "http://localhost/");
		// The error code, description and failing URL are passed on unchanged.
		client.onReceivedError(page(), -2, "host lookup", "http://localhost/x");
		assertEquals("nativeWebViewOnPageStarted ptr=7\nnativeWebViewOnPageLoaded ptr=7\n"
			+ "nativeWebViewOnPageFailed ptr=7 errorCode=-2 description=host lookup failingUrl=http://localhost/x\n", engine());
	}
	
	@Test
	public void showAndHide()
	{
		webView.show();
		assertTrue(webView.isVisible());
		webView.hide();
		assertFalse(webView.isVisible());
	}
	
	@Test
	public void rectangleIsScaledByDensityAndShownThenFullScreen()
	{
		// A 100x50 rectangle: width and height double to 200x100, while the margins keep the left
		// of 10 and the top of 20.
		Rect rect=new Rect(10, 20, 110, 70);
		webView.setRectangle(rect);
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)page().getLayoutParams();
		assertEquals(200, params.width);
		assertEquals(100, params.height);
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertTrue(webView.isVisible());
		// The same Rect object is kept, not a copy.
		assertSame(rect, webView.getRectangle());
		webView.hide();
		// Full screen makes the hidden view visible again and makes it fill the parent.
		webView.setFullScreen();
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, page().getLayoutParams().height);
		assertTrue(webView.isVisible());
	}
	
	@Test
	public void evaluateJSScriptLoadsItIntoThePage()
	{
		// The script runs by being loaded as a javascript: URL.
		webView.evaluateJSScript("go()");
		assertEquals("javascript:go()", shadowOf(page()).getLastLoadedUrl());
	}
	
	@Test
	public void evaluateJSScriptForResultWaitsForTheBridgeResult() throws Exception
	{
		final String[] result=new String[1];
		final CountDownLatch done=new CountDownLatch(1);
		// Runs on the engine thread because the call blocks until the page reports back through
		// the bridge.
		app.processEvent(() ->
		{
			result[0]=webView.evaluateJSScriptForResult("1+1");
			done.countDown();
		});
		// The main looper must run for the UI-thread load to happen; this polls up to 100 times at
		// 20 ms, about two seconds.
		for(int i=0;i<100 && shadowOf(page()).getLastLoadedUrl()==null;i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The script is wrapped so that its value is kept in __ret before it is reported.
		assertTrue(shadowOf(page()).getLastLoadedUrl().startsWith("javascript:var __ret=1+1;"));
		// Delivering the result through the bridge releases the waiting engine thread.
		bridge().CocoonJSResult("2");
		done.await();
		assertEquals("2", result[0]);
		// When no result is reported, the call returns an empty string.
		assertEquals("", webView.evaluateJSScriptForResult("fail()"));
	}
	
	@Test
	public void conditionTimesOutAndWakesOnSetTrue() throws Exception
	{
		final Condition condition=new Condition(false);
		try
		{
			// The flag is false and never set, so 50 ms pass and Timed_out is thrown.
			condition.wait_for_true(50);
			fail();
		}
		catch(Condition.Timed_out expected)
		{
		}
		final Thread waiter=Thread.currentThread();
		new Thread(() ->
		{
			// set_true is called only once the main thread is parked in wait(left), so the test
			// checks a real wakeup rather than a flag that was already set.
			while(waiter.getState()!=Thread.State.TIMED_WAITING)
			{
				Thread.yield();
			}
			condition.set_true();
		}).start();
		long start=System.currentTimeMillis();
		condition.wait_for_true(5000);
		// The waiter wakes well before the 5000 ms deadline.
		assertTrue(System.currentTimeMillis()-start<4000);
	}
	
	@Test
	public void bridgeHandsOnlyPrefixedMessagesToTheEngine() throws Exception
	{
		WebView.JSCallbackObject bridge=bridge();
		bridge.CocoonJSMessage("cocoonjs://hello");
		bridge.CocoonJSMessage("hello");
		bridge.CocoonJSMessage(null);
		// Each char becomes two bytes, high byte first: U+0102 gives 01 02 and A gives 00 41.
		bridge.CocoonJSMessageBinary("cocoonjb://data", "\u0102A");
		bridge.CocoonJSMessageBinary("cocoonjs://data", "A");
		assertEquals("nativeWebViewProcessMessage ptr=7 message=cocoonjs://hello\n"
			+ "nativeWebViewProcessMessageBinary ptr=7 message=cocoonjb://data data=01 02 00 41\n", engine());
		// A prefixed message for result is answered with the message itself; an unprefixed one
		// gets null.
		assertEquals("cocoonjs://say \"hi\"", bridge.CocoonJSMessageForResult("cocoonjs://say \"hi\""));
		assertNull(bridge.CocoonJSMessageForResult("say"));
		// The bridge's log call reaches the Android log as a message ending in ".log: hi".
		bridge.log("hi");
		assertTrue(ShadowLog.getLogs().get(ShadowLog.getLogs().size()-1).msg.endsWith(".log: hi"));
	}
	
	@Test
	public void hardwareAccelerationOffCoversTheLayoutAndOnUncoversIt()
	{
		int children=layout.getChildCount();
		// Turning acceleration off inserts a plain SurfaceView at index 1, just above the GL view;
		// turning it back on removes it and restores the child count.
		webView.setHwAccelerationEnabled(false);
		assertEquals(SurfaceView.class, layout.getChildAt(1).getClass());
		webView.setHwAccelerationEnabled(true);
		assertEquals(children, layout.getChildCount());
		assertNotEquals(SurfaceView.class, layout.getChildAt(1).getClass());
	}
	
	@Test
	public void touchesGoToTheWebViewUnlessDisabledAndAlwaysToTheGLView()
	{
		final int[] touches=new int[1];
		//The page's provider counts the touches that reach it
		ReflectionHelpers.setField(page(), "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewProvider.class, WebViewProvider.ViewDelegate.class},
			(proxy, method, args) -> method.getName().equals("onTouchEvent")?++touches[0]>0:method.getReturnType()==boolean.class?false:proxy));
		MotionEvent touch=MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		// The proxy returns true for onTouchEvent and counts the call, false for other boolean
		// calls and itself otherwise, so the dispatch is true only through onTouchEvent; the GL
		// view gets the same event object.
		assertTrue(page().dispatchTouchEvent(touch));
		assertEquals(1, touches[0]);
		assertSame(touch, shadowOf(app.getGLSurfaceView()).getLastTouchEvent());
		((WebView.IDTKWebView)page()).setTouchEnabled(false);
		MotionEvent second=MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0);
		// With touch disabled the provider count stays at 1, but the GL view still receives the
		// event.
		page().dispatchTouchEvent(second);
		assertEquals(1, touches[0]);
		assertSame(second, shadowOf(app.getGLSurfaceView()).getLastTouchEvent());
	}
	
	@Test
	public void databaseQuotaIsGrantedUnder100MB()
	{
		final long[] quota=new long[1];
		WebChromeClient client=shadowOf(page()).getWebChromeClient();
		// A 1000-byte estimate is granted as asked; at 100 MB the current quota of 5 is kept
		// instead.
		client.onExceededDatabaseQuota("http://localhost/", "db", 5, 1000, 0, newQuota -> quota[0]=newQuota);
		assertEquals(1000, quota[0]);
		client.onExceededDatabaseQuota("http://localhost/", "db", 5, 100*1024*1024, 0, newQuota -> quota[0]=newQuota);
		assertEquals(5, quota[0]);
	}
	
	@Test
	public void endRemovesAndDestroysTheWebView()
	{
		android.webkit.WebView page=page();
		// end detaches and destroys the view and leaves the wrapper reporting not visible.
		webView.end();
		assertNull(page.getParent());
		assertTrue(shadowOf(page).wasDestroyCalled());
		assertFalse(webView.isVisible());
	}
}
