package com.ixnora.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixnora.remote.mycustom.PointPageView;

public class LaunchActivity extends Activity {

	/**
	 * CLOSE is -1 so it cannot clash with the page indexes 0 to 3 sent below.
	 */
	private PointPageView ppv;
	private Handler handler;
	private Thread thread;
	private int CLOSE = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);

		// The Handler is created in onCreate, so messages are handled on the UI thread, where the
		// view update and startActivity must run.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				int idx = msg.what;
				if (idx == CLOSE) {
					System.out.println("close!!");
					//跳转到下一个界面
					Intent intent = new Intent(LaunchActivity.this,RemoteMainActivity.class);
					startActivity(intent);
					finish();
				}else{
					ppv.setPageIndex(idx);
				}

				return false;
			}
		});

		ppv = (PointPageView) findViewById(R.id.pointPage);

		ppv.setPageSize(3);
		//SPAN
		ppv.setPointSpan(DipToPixels(this,20));
		//POINT SIZE
		ppv.setPointSize(DipToPixels(this, 5));

		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Four messages 500 ms apart, so the launch screen lasts about two seconds.
				for (int i = 0; i < 4; i++) {
					handler.sendEmptyMessage(i);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Interrupted by onDestroy: the screen was left, so nothing more is sent.
						return;
					}
				}
				handler.sendEmptyMessage(CLOSE);
			}

		});
		thread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving before the two seconds are up stops the thread and drops what it sent, so the
		// main screen doesn't open.
		thread.interrupt();
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * -- convert dp to px --
	 * @param context Context
	 * @param dip input dips
	 * @return pixels
	 */
	public int DipToPixels(Context context,int dip) {
		final float SCALE = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel. For example, 5 dp at density 1.5 is 8 px.
		return (int) (dip * SCALE + 0.5f);

	}

}
