package com.zenravio.util;

import android.os.Handler;
import android.util.Log;

/**
 * 数据定时同步任务：按 synRate 周期重复执行定时任务。
 */
public class DeviceInfoSyn {
	public static final String TAG = "SdkIvoker";
	/**
	 * Uses the Looper of the thread that creates this object.
	 */
	Handler handler = new Handler();
	
	/**
	 * 2*60*1000 = 120000 ms, two minutes.
	 */
	public static int synRate =2*60*1000; ///同步时间
	/**
	 * @方法说明 : 初始化数据同步定时线程。
	 * @return void 【返回类型】
	 */
	public void init(){
		Log.i(TAG, "初始化数据同步");
		handler.postDelayed(runnable, 100);
	}
	
	/**
	 * @方法说明 ：定时执行的任务，记录日志后按 synRate 重新调度自身。
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "执行定时任务");
			// synRate is read on every run, so a change takes effect from the next interval.
			handler.postDelayed(this, synRate);
		}
	};
	
	/**
	 * @方法说明 : 停止数据的定时同步任务。
	 * @return void 【返回类型】
	 */
	public void stopTask(){
		handler.removeCallbacks(runnable);
	}
	
}
