package com.melsavel.sann;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private AudioService service;

	private void handOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String cls = intent.getComponent().getClassName();
			System.out.println("STARTED " + cls + " " + intent.getAction());
			if (cls.equals(AudioService.class.getName())) {
				if (!"com.melsavel.sann.audio.action.START".equals(intent.getAction())) service.onStartCommand(intent, 0, 1);
			} else {
				Class<?> c = Class.forName(cls);
				if (IntentService.class.isAssignableFrom(c)) {
					Robolectric.buildService((Class<IntentService>) c, intent).create().startCommand(0, 1);
					for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void explore() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		Audio283310 activity = Robolectric.buildActivity(Audio283310.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		app.bindService(new Intent("com.melsavel.sann.audio.action.START", null, app, AudioService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName n, IBinder b) { service = (AudioService) ((ServiceBinder) b).serviceReference.get(); }
			public void onServiceDisconnected(ComponentName n) {}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		handOn();
		RecyclerView list = activity.findViewById(R.id.recycler);
		System.out.println("rows " + list.getChildCount() + " items " + list.getAdapter().getItemCount());
		list.getChildAt(0).performClick();
		handOn();
		System.out.println("state " + service.getState() + " title " + ((TextView) activity.findViewById(R.id.track_title)).getText());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		System.out.println("state " + service.getState() + " title " + ((TextView) activity.findViewById(R.id.track_title)).getText()
			+ " total " + ((TextView) activity.findViewById(R.id.time_total)).getText());
	}
}
