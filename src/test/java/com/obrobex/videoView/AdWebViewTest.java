/*
 * Checks that AdWebView loads its linkUrl extra, and that Back starts the activity held in the
 * static toActivity field and finishes the page. The field is set first because it is shared
 * static state, which the video view in AdVideoViewTest also writes.
 */
package com.obrobex.videoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdWebViewTest {

	@Test
	public void showsTheLinkAndLeadsToTheNextScreenWhenLeft() {
		AdWebView.toActivity = AdVideoViewTest.NextScreen.class;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdWebView.class)
				.putExtra("linkUrl", "http://127.0.0.1/landing");
		AdWebView page = Robolectric.buildActivity(AdWebView.class, intent).setup().get();
		// The WebView is the first child of the content frame.
		WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://127.0.0.1/landing", shadowOf(webView).getLastLoadedUrl());

		page.onBackPressed();
		assertEquals(AdVideoViewTest.NextScreen.class.getName(),
				shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}
}
