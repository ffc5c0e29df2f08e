/*
 * Downloads a file from a given address into a .tmp file under external storage, then renames it
 * to .apk and opens InstallActivity. onHandleIntent runs on the service's worker thread and calls
 * startDownload, which blocks in run while run posts progress through mHandler. The handler
 * switches among three notifications, each cancelling the other two. On failure the offsets
 * reached are saved into mInfo and put into the failure notification, and tapping it restarts this
 * service in retry mode so run resumes with an HTTP Range request. Requests that arrive while the
 * static isDownloading flag is set are skipped.
 */
package com.raltenia.order;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadApkService extends IntentService {
	private static final int WHAT_DOWNLOADING = 6;// 下载中
	private static final int WHAT_INSTALL = 5;// 启动安装页面
	private static final int WHAT_ERROR = 4;// 下载失败
	private static final int WHAT_DOWNLOAD_INIT = 7;
	/**
	 * Static, so it spans service instances; set at the start of startDownload and cleared when it
	 * ends or when onHandleIntent catches an exception.
	 */
	private static boolean isDownloading = false;
	/**
	 * Notification ids for the downloading, failed and finished states.
	 */
	private int id_ing = 0;
	private int id_failure = 1;
	private int id_success = 2;
	// 新下载
	private static final int TYPE_DOWNLOAD_INIT = 0;
	// 失败后重新下载
	private static final int TYPE_DOWNLOAD_RETRY = 1;
	// 下载完成
	private static final int TYPE_DOWNLOAD_SUCCESS = 2;

	private NotificationManager notificationManager;
	private Notification notification;
	FileInfo mInfo;
	/**
	 * Built when the framework constructs the service on the main thread, so messages posted from
	 * the worker thread are handled on the main looper.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == WHAT_INSTALL) {

				String name = (String) msg.obj;

				showDownloadingSuccess();
			} else if (msg.what == WHAT_ERROR) {

				mHandler.removeMessages(WHAT_DOWNLOADING);
				showDownloadingFailure();
			} else if (msg.what == WHAT_DOWNLOADING) {
				showDownloadingProgress(msg.arg1);
			} else if (msg.what == WHAT_DOWNLOAD_INIT) {
				showDownloadStart();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		notification = new Notification(R.drawable.ic_launcher,
				getString(R.string.download_ing), System.currentTimeMillis());

		// 正在下载中显示的最新消息
		RemoteViews notify_view = new RemoteViews(getPackageName(),
				R.layout.notification_download);


		notification.contentView = notify_view;

		// 这里定义的是 通知消息 点击的时候需要触发的intent
		PendingIntent pendIntent = PendingIntent.getActivity(this,
				R.string.app_name, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		// Tapping this first notification fires an intent with no target.
		notification.contentIntent = pendIntent;
	}

	/**
	 * 程序安装失败或不完整 也就是下载失败
	 */
	private void showDownloadingFailure() {
		// 点击通知重新进入下载流程，从已下载的进度继续
		int progress = 0;
		if (totalLength > 0) {
			// Percentage from bytes reached, e.g. 512000 of 2048000 bytes gives 25.
			progress = (int) (currentOffset * 100.0f / totalLength);
		}
		// /失败的notification
		notification = new Notification(R.drawable.ic_launcher,
				getString(R.string.download_failure), System.currentTimeMillis());

		RemoteViews notify_view = new RemoteViews(getPackageName(),
				R.layout.notification_download);
		notification.contentView = notify_view;
		notification.contentView
				.setTextViewText(R.id.noti_tv, getString(R.string.download_failure));

		Intent fileIntent = new Intent(this, DownloadApkService.class);
		fileIntent.putExtra("type", TYPE_DOWNLOAD_RETRY);

		if (mInfo != null) {
			// Saving the offsets lets the retry seek to where writing stopped and ask the server
			// only for the rest.
			mInfo.currentLenght = currentOffset;
			mInfo.totalLenght = totalLength;
		}
		fileIntent.putExtra("info", mInfo);
		// FLAG_ONE_SHOT lets this retry intent be sent only once.
		PendingIntent pendIntent = PendingIntent.getService(this,
				R.string.app_name, fileIntent, PendingIntent.FLAG_ONE_SHOT);

		notification.contentIntent = pendIntent;
		notification.contentView.setProgressBar(R.id.noti_pd, 100, progress, false);// 进度
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.cancel(id_ing);
		notificationManager.cancel(id_success);
		Log.i("huadebug","dispatchMessage showDownloadingFailure");
		notificationManager.notify(id_failure, notification);


	}

	/**
	 * 下载完成之后 处理的事件
	 */
	private void showDownloadingSuccess() {
		// 将已经下载成功的apk地址复制给info
		try {
			File f = new File(mInfo.filePath);
			// The temporary name set in onHandleIntent ends in ".tmp", so the finished file ends
			// in ".apk"; replace changes every ".tmp" in the path, not only the suffix.
			String name  =  mInfo.filePath.replace(".tmp",".apk");
			f.renameTo(new File(name));
			mInfo.filePath = name;
		} catch (Exception e) {
		}
		notification = new Notification(R.drawable.ic_launcher,
				getString(R.string.download_success), System.currentTimeMillis());
		RemoteViews notify_view = new RemoteViews(getPackageName(),
				R.layout.notification_download);

		notification.contentView = notify_view;
		notification.contentView
				.setTextViewText(R.id.noti_tv, getString(R.string.download_success));

		Intent fileIntent = new Intent(this, InstallActivity.class);
		fileIntent.putExtra("type", TYPE_DOWNLOAD_SUCCESS);
		fileIntent.putExtra("info", mInfo);
		// 点击通知打开安装页面
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0,
				fileIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.contentIntent = pendIntent;

		notification.contentView.setProgressBar(R.id.noti_pd, 100, 100, false);// 进度
		notificationManager.cancel(id_ing);
		notificationManager.cancel(id_failure);
		notificationManager.notify(id_success, notification);
		// 执行安装页面
		Intent intent = new Intent(this, InstallActivity.class);
		intent.putExtra("type", TYPE_DOWNLOAD_SUCCESS);
		intent.putExtra("info", mInfo);
		// A service has no task of its own, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * 进行下载进度的页面显示
	 * 
	 * @param lenght
	 */
	private void showDownloadingProgress(int lenght) {
		int progress = 0 ;
		if (totalLength > 0) {

			// The argument is a byte offset, not a percentage: 1024000 of 4096000 bytes shows 25%.
			// While totalLength is still 0 the bar stays at 0.
			progress = (int) (lenght * 100.0f / totalLength);
		}
		notification.contentView
				.setTextViewText(
						R.id.noti_tv,
						getString(R.string.download_ing_percent,
								progress + "%"));
		// 进度
		notification.contentView.setProgressBar(R.id.noti_pd, 100, progress,
				false);
		// 常驻通知的flag
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// 发送消息
		notificationManager.cancel(id_failure);
		notificationManager.cancel(id_success);
		notificationManager.notify(id_ing, notification);

	}

	/**
	 * 显示下载开始时的进度
	 */
	private void showDownloadStart() {
		// Shows the starting offset right away, so a retry opens at its saved percentage and a new
		// download at 0.
		showDownloadingProgress(currentOffset);
	}

	public DownloadApkService(String name) {
		super(name);
	}

	public DownloadApkService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (intent != null && !isDownloading) {// 如果没有正在下载 就可以进行另外的下载
													// 避免重复下载
				int type = intent.getIntExtra("type", TYPE_DOWNLOAD_INIT);

				// An intent without a type extra is treated as a new download.
				switch (type) {
				case TYPE_DOWNLOAD_INIT:

					String fullUrl = intent.getStringExtra("url");

					// 将文件下载到sd卡中
					File apkDir = new File(Environment.getExternalStorageDirectory(),
							"hua/apk");
					if (!apkDir.exists()) {
						apkDir.mkdirs();
					}
					String mFilePath = apkDir.getAbsolutePath();
					// The millisecond timestamp gives each new download its own temporary file
					// name.
					String mFileName = "hua_" + System.currentTimeMillis()+".tmp";
					mInfo = new FileInfo();
					mInfo.filePath = mFilePath + "/" + mFileName;
					mInfo.url = fullUrl;
					startDownload();
					break;

				case TYPE_DOWNLOAD_RETRY:
					// 根据保存的进度进行断点续传
					mInfo = (FileInfo) intent.getSerializableExtra("info");
					if (mInfo != null) {
						startDownload();
					}
					break;

				default:
					break;
				}

			}
		} catch (Exception e) {
			isDownloading = false;

			e.printStackTrace();
		}

		this.stopSelf();
	}

	private void startDownload() {
		isDownloading = true;
		try {
			// A new FileInfo has both lengths at 0, so run starts at byte 0 and learns the total
			// from the response.
			currentOffset = mInfo.currentLenght;
			totalLength = mInfo.totalLenght;
			// Posted before run blocks, so the notification appears as soon as work starts.
			mHandler.sendEmptyMessage(WHAT_DOWNLOAD_INIT);
			String filePath = run(mInfo.url, mInfo.filePath);
			Message msg = new Message();
			// 文件不存在 下载失败等
			mHandler.removeMessages(WHAT_DOWNLOADING);
			// run returns null on any failure and the written file's path on success.
			if (filePath == null) {
				msg.what = WHAT_ERROR;
			} else {
				msg.what = WHAT_INSTALL;
			}
			// Cleared before the outcome is posted, so a new request can start as soon as this one
			// ends.
			isDownloading = false;
			mHandler.sendMessage(msg);
		} catch (Exception e) {

		}
	}

	/**
	 * 进行下载过程中 进度
	 * 
	 * @param lenght
	 */
	private void onDownloading(int lenght) {
		Message msg = Message.obtain();
		msg.what = WHAT_DOWNLOADING;
		msg.arg1 = lenght;
		mHandler.sendMessage(msg);
	}

	/**
	 * Bytes written so far and the expected total, written by run on the worker thread and read by
	 * the handler on the main thread.
	 */
	int currentOffset = 0;
	int totalLength = 0;

	public String run(String fileDownUrl, String filePath) {
		String fullName = null;
		InputStream fis = null;
		RandomAccessFile raf = null;
		try {
			URL url = new URL(fileDownUrl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			//        网络连接超时设置
			connection.setConnectTimeout(10000);
			// 网络读取超时设置
			connection.setReadTimeout(10000);
			connection.addRequestProperty("Connection", "Keep-Alive");
			// 设置断点续传
			if (totalLength > 0) {
				// Resumes from the saved offset, e.g. offset 1000 with total 5000 asks for
				// "bytes=1000-5000".
				connection.setRequestProperty("Range", "bytes=" + currentOffset
						+ "-" + totalLength);
			}
			connection.connect();

			if (totalLength == 0) {
				// Only on a new download is the total taken from the response; a length of 0
				// counts as failure.
				totalLength = connection.getContentLength();
				if (totalLength == 0) {

					return null;
				}
			}
			// Accepts codes 200 to 300 inclusive, so a 206 partial response to a Range request
			// passes.
			if (connection.getResponseCode() < 200
					|| connection.getResponseCode() > 300) {

				return null;
			}
			fis = connection.getInputStream();

			// 创建临时文件和文件夹
			File file = new File(filePath);
			File parent = new File(file.getParentFile().getPath());
			if (!parent.exists()) {
				parent.mkdir();
			}

			// Writing starts at the resume offset, so bytes kept from an earlier try stay in place
			// and new data follows them.
			raf = new RandomAccessFile(file, "rw");
			// 从断点的位置进行文件写的操作
			raf.seek(currentOffset);
			byte[] buffer = new byte[1024];
			long lastTime = 0;
			int length;
			long currentTime = 0;

			while (true) {
				// read returns -1 at end of stream; that ends the loop and marks success with the
				// file's absolute path.
				if ((length = fis.read(buffer)) <= 0) {
					fullName = file.getAbsolutePath();
					break;
				}
				raf.write(buffer, 0, length);
				currentOffset = currentOffset + length;
				// lastTime starts at 0, so the first chunk reports at once and later ones at most
				// about once a second.
				currentTime = System.currentTimeMillis();
				// 下载进度控制
				if ((currentTime - lastTime) > 1000) {
					onDownloading(currentOffset);
					lastTime = currentTime;

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			// Running out of memory also counts as failure; both streams are still closed in
			// finally.
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
				}
			}

		}
		return fullName;
	}

	/**
	 * Serializable so it can travel in intent extras to the retry call and to InstallActivity; the
	 * two lengths are byte counts saved when a download fails.
	 */
	public static class FileInfo implements Serializable{
		public String filePath;
		public String url;
		public int currentLenght;
		public int totalLenght;
	}

}
