/*
 * Runs an update screen that either downloads and unpacks a chain of resource zip packages into a
 * local game folder or sends the player to the app store page for a new build. onCreate reads a
 * JSON extra, checks free space and shows either the update dialog or a tip that blocks further
 * action. Confirming starts DownloadAPK, whose zip path downloads each package on its own thread,
 * resuming from a recorded byte offset, then unzips, records the version and moves on. Worker
 * threads report through two main-thread handlers: handler for results and errors, txtHandler for
 * the rotating tip text driven by txtTimer every four seconds.
 */
package com.lorletra.queen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends Activity {

	/**
	 * What codes for txtHandler: rotate the tip, switch to the unzipping text, show
	 * curErrorContent.
	 */
	private static final int REFRESH_TXT = 0x110007;
	private static final int UNZIP_ING = 0x110008;
	private static final int GO_TO_GAME = 0x110009;

	private Button cancelBtn;
	private Button ensureBtn;
	private Button updateBtn;
	/**
	 * Set only in getDownloadData, which also runs showDownloadLayer; both are skipped on the
	 * early returns there.
	 */
	private TextView apkSizeTxt;//下载大小的文本
	private TextView gxjdTxt;
	private TextView progressTxt;//显示下载进度的百分数
	private TextView noticeTxt;//显示描述文本
	private MyProgress updateProgressBar;
	private RelativeLayout downloadLayer;

	private String gameDownloadUrl;
	private File file;
	private Context context;
	private String packName;
	/**
	 * versionList and zipDownloadList are read in parallel by curDownloadIdx, so entry i of each
	 * must describe the same package.
	 */
	private List<String> versionList;
	private List<String> zipDownloadList;
	/**
	 * Collects paths from every package's up.json across the whole chain; they are deleted once,
	 * after the last package unpacks.
	 */
	private List<String> deleteList;

	/**
	 * Starts from StartActivity's current index and is advanced by unzip after each successful
	 * package.
	 */
	private int curDownloadIdx = 0;
	private int downloadType;//0是资源包,非0跳转应用市场,10086时url为提示文本

	/**
	 * What codes for handler; SHOW_TIP_STR shares EXCEPTION_ERROR's value but only goes to
	 * txtHandler, so the two switches never see each other's code.
	 */
	private final static int SUCCESS = 0x110000;//下载成功
	private final static int INSTALL_APK = 0x110001;//跳转应用市场
	private final static int IO_EXCEPTION = 0x110002;//文件读写错误
	private final static int CONN_SERVER_FAIL = 0x110003;//连接网络错误
	private final static int DOWNLOAD_RES_FAIL = 0x110004;//下载资源错误，网络不稳定
	private final static int UN_ZIP_FAIL = 0x110005;//解压文件损坏
	private final static int EXCEPTION_ERROR = 0x110010;//其他错误
	private final static int DELETE_JSON_ERROR = 0x110006;//解析文件
	private final static int SHOW_TIP_STR = 0x110010;//给出提示框文本

	/**
	 * Size in bytes of every read and write buffer used by both download paths and the unzip loop.
	 */
	private int BUFFER = 4096;
	private Timer txtTimer = new Timer();
	
	public static final String gameUrl = "http://res.game.example/gong3_micro/index.html";
	/**
	 * Root under which the zip packages are stored and extracted; DownloadAPK appends a folder
	 * derived from gameUrl.
	 */
	public static final String preloadPath = "/sdcard/.hdyxnddhg/gameres/";
	private Handler errorTipHandler = new Handler();
	private String downloadErrorTip = "";
	
	/**
	 * While true, timer ticks post no tip refresh; set by stopTxtTimer and showTipError, cleared
	 * when each package download starts.
	 */
	private boolean isStop = false;
	private String[] txt = {"陛下，說來您不信，我昨晚夢到您騎著壹條龍上天了...", 
			"俺剛從去了趟京城街市，車水馬龍的，四海升平，大家都挺好的~", 
			"陛下，那個您知道嗎，攝政王其實喜歡養小烏龜，噗嗤...",
			"陛下，我給您唱支歌吧~您看這西瓜圓又圓，吃上壹口甜又甜~",
			"【認真臉】俺不是個喜歡八卦的人！哎，您知道嗎就是那個...",
			"陛下，俗話說心急吃不了熱呼呼香噴噴的鐵板豆腐吼，別著急~",
			"陛下，做做主線任務既可以提高等級也可以賺點小錢錢哦~",
			"陛下，您說和齊如玉青梅竹馬...但您為啥又到處沾花惹草呢...",
			"陛下，皇嗣出生後要好好培養哦，這樣才會有好的能力呢~",
			"陛下，咱現在也是兵強馬壯，有空去競技場試試斤兩吧！",
			"陛下，您說您當年是看上俺哪點才選俺來伺候您的吶？",
			"陛下，聽說攝政王最近又有小動作，咱壹定要當心啊！",
			"陛下，為皇嗣們挑選對象的時候壹定要看看對方人品啊~",
			"陛下，俺最近還能夢到小野寺谷和李準基呢...哎...", 
			"陛下,俺肚子有點疼...能不能請假幾天啊，讓小凳子伺候您幾日"};
	
	/**
	 * Posted instead of called directly, so the tip is shown on the main thread after onCreate has
	 * returned.
	 */
	Runnable showErrorRunnable = new Runnable() {
		
		@Override
		public void run() {
			showTipError(downloadErrorTip);
		}
	};

	/**
	 * 提示错误消息
	 */
	private Handler handler = new Handler(){
		// Any code not listed keeps isError true with empty text, so it still stops the timer and
		// hides progress; SUCCESS does nothing, and INSTALL_APK returns before that step.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			boolean isError = true;
			String errorContent = "";
			switch (msg.what) {
			case SUCCESS:
				isError = false;
				break;
			case INSTALL_APK:
				installApk();
				return;
			case IO_EXCEPTION:
				isError = true;
				errorContent = "讀取文件失敗,請檢查您的存儲權限";
				break;
			case CONN_SERVER_FAIL:
				isError = true;
				errorContent = "鏈接服務器失敗,請檢查您的網絡";
				break;
			case DOWNLOAD_RES_FAIL:
				isError = true;
				errorContent = "由於當前網路不穩定,下載失敗..,請重新下載";
				break;
			case UN_ZIP_FAIL:
				isError = true;
				errorContent = "異常錯誤,錯誤碼-1004";
				break;
			case DELETE_JSON_ERROR:
				isError = true;
				errorContent = "異常錯誤,錯誤碼-1005";
				break;
			case EXCEPTION_ERROR:
				isError = true;
				errorContent = "異常錯誤,錯誤碼-1006";
				break;
			case GO_TO_GAME:
				isError = false;
				// The timer is cancelled and nulled here, so the later null checks in stopTxtTimer
				// and onDestroy skip it.
				if(txtTimer!=null){
					txtTimer.cancel();
					txtTimer = null;
				}
				startGame();
				break;
			}
			if(isError)stopTxtTimer(true,errorContent);
		};
	};
	
	private String curErrorContent = "";
	/**
	 * Runs on the main thread, so txtTimer's background ticks only reach noticeTxt through this
	 * handler.
	 */
	private Handler txtHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REFRESH_TXT:
				Random random = new Random();
				// nextInt(txt.length) yields 0 to length-1, always a valid index into txt.
				int txt_random = random.nextInt(txt.length);
				noticeTxt.setText(txt[txt_random]);
				break;
			case UNZIP_ING:
				stopTxtTimer(false,"");
				break;
			case SHOW_TIP_STR:
				noticeTxt.setText(curErrorContent);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getApplication();
		Tools.getInstance().hideSystemBars(this);
		setContentView(R.layout.activity_download);
		// Cleared so the first timer tick, scheduled with zero delay, can show a tip.
		isStop = false;
		initComponent();
		// getDownloadData must follow initComponent, because its error path and showDownloadLayer
		// write to views found there.
		getDownloadData();
		registerBtnClick();
	}
	
	private void getDownloadData(){
		// On JSONException the fields parsed so far keep their values; downloadType left unset
		// stays 0, so the dialog falls back to the resource package path.
		String apkData = this.getIntent().getStringExtra("apkData");
		String apkSize = "";
		try {
			JSONObject jsonData = new JSONObject(apkData);
			gameDownloadUrl = jsonData.getString("url");
			apkSize = jsonData.getString("apkSize");
			downloadType = jsonData.getInt("downloadType");
			if(!jsonData.isNull("downloadTotalSize")){
				// The declared total is multiplied by ten before the check; with downloadTotalSize
				// 50, totalSize is 500, and 400 free megabytes (counted as 1000*1000 bytes) gives
				// 500>=400, so the full-storage tip is shown.
				long totalSize = jsonData.getLong("downloadTotalSize")*10;//总大小X10
				long freeSizeMB =Environment.getExternalStorageDirectory().getFreeSpace()/1000/1000;
				if(totalSize>=freeSizeMB){
					downloadErrorTip = "陛下,您的存儲空間已經不夠存儲我們這次更新的資源了哦..";
					errorTipHandler.post(showErrorRunnable);
					return;
				}
			}
			// For this type the url field carries the tip text, not an address, and no download
			// dialog is shown.
			if(downloadType==10086){
				downloadErrorTip = gameDownloadUrl;
				errorTipHandler.post(showErrorRunnable);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		apkSizeTxt = findViewById(R.id.apkSizeTxt);
		String txt = "（约"+apkSize+"M,建议wifi环境下下载）";
		apkSizeTxt.setText(txt);
		showDownloadLayer();
	}
	
	/**
	 * Sets isStop and hides every button and progress view, leaving only the text, so the player
	 * has no way forward from this screen.
	 */
	private void showTipError(String content){
		isStop = true;
		noticeTxt.setText(content);
		updateProgressBar.setVisibility(View.GONE);
		progressTxt.setVisibility(View.GONE);
		gxjdTxt.setVisibility(View.GONE);
		updateBtn.setVisibility(View.GONE);
		cancelBtn.setVisibility(View.GONE);
		ensureBtn.setVisibility(View.GONE);
	}

	/**
	 * 初始化页面组件
	 */
	private void initComponent(){
		updateProgressBar = findViewById(R.id.updateProgress);
		updateBtn = findViewById(R.id.updateBtn);
		cancelBtn = findViewById(R.id.cancelBtn);
		ensureBtn = findViewById(R.id.ensureBtn);
		gxjdTxt = findViewById(R.id.gxjdTxt);
		progressTxt = findViewById(R.id.progressTxt);
		noticeTxt = findViewById(R.id.noticeTxt);
		downloadLayer = findViewById(R.id.downloadLayer);
		packName = this.getPackageName();
		deleteList = new ArrayList<String>();
	}

	/**
	 * 显示下载对话框
	 */
	private void showDownloadLayer(){
		if(downloadType==0){//资源包
			noticeTxt.setText("启禀陛下,可以更新咯,咱们更新一下吧~");
			// These lists and the starting index come from StartActivity's static getters and must
			// be ready before this activity opens.
			versionList = StartActivity.getVersionList();
			zipDownloadList = StartActivity.getZipDownList();
			curDownloadIdx = StartActivity.getCurVersionIdx();
		}else{
			updateBtn.setVisibility(View.VISIBLE);
			String txt = "(即將前往google play下載)";
			apkSizeTxt.setText(txt);
			cancelBtn.setVisibility(View.GONE);
			ensureBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * 屏蔽返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super stops the Activity's default back handling from
		// running.
		if(keyCode==KeyEvent.KEYCODE_BACK)return false;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * isException true cancels the timer and hides progress, showing txt; false only sets isStop,
	 * so the timer keeps running idle and the unzipping text appears until the next package clears
	 * isStop.
	 */
	private void stopTxtTimer(boolean isException,String txt){
		isStop = true;
		if(isException){
			if(txtTimer!=null){
				txtTimer.cancel();
				txtTimer = null;
			}
			updateProgressBar.setVisibility(View.GONE);
			progressTxt.setVisibility(View.GONE);
			gxjdTxt.setVisibility(View.GONE);
		}
		curErrorContent = !isException ? "正在解壓中...請稍後":txt;
		Message mes = Message.obtain();
		mes.what = SHOW_TIP_STR;
		txtHandler.sendMessage(mes);
	}
	
	/**
	 * 设置提示文字
	 */
	private void refreshTxtLayer(){
		// Called from the Timer's own thread, so it only posts a message and never touches views.
		if(!isStop){
			Message msg = new Message();
			msg.what = REFRESH_TXT;
			txtHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 注册按钮的点击事件
	 */
	private void registerBtnClick(){
		// Visible only when downloadType is non-zero, per showDownloadLayer.
		updateBtn.setOnClickListener(new OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				installApk();
			}
		});

		cancelBtn.setOnClickListener(new OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				exitGame();	
			}
		});
		
		ensureBtn.setOnClickListener(new OnClickListener(){

			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {

				updateProgressBar.setVisibility(View.VISIBLE);
				gxjdTxt.setVisibility(View.VISIBLE);
				progressTxt.setVisibility(View.VISIBLE);
				cancelBtn.setVisibility(View.GONE);
				ensureBtn.setVisibility(View.GONE);
				apkSizeTxt.setVisibility(View.GONE);
				// A new DownloadAPK is made per click because an AsyncTask runs once; the button
				// is hidden right away, so one click starts one chain.
				DownloadAPK dapk = new DownloadAPK(updateProgressBar);
				dapk.execute("");
				if(txtTimer!=null){
					// First tick fires at once, then every 4000 ms; the null check matters because
					// an error or GO_TO_GAME may already have cancelled and nulled the timer.
					txtTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							refreshTxtLayer();
						}
					},0,4000);
				}
			}

		});
	}

	/**
	 * 开始游戏
	 */
	private void startGame(){
		// Hides the layer, then hands off to StartActivity.goToInitSDK; this activity is not
		// finished here.
		if(downloadLayer!=null){
			downloadLayer.setVisibility(View.GONE);
		}
		StartActivity.goToInitSDK();
	}

	/**
	 * 关闭游戏
	 */
	private void exitGame(){
		StartActivity.destroySelf();
		finish();
	}

	/**
	 * 跳转应用市场的应用页面
	 */
	private void installApk(){
		// Tries the market scheme first, then the web store page, and shows a toast only when no
		// installed app can handle either.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id="+getPackageName()));
		if(intent.resolveActivity(getPackageManager())!=null){
			startActivity(intent);
		}else{
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()));
			if(intent.resolveActivity(getPackageManager())!=null){
				startActivity(intent);
			}else{
				Toast.makeText(DownloadActivity.this, "陛下,您沒安裝應用市場，連瀏覽器也沒有", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 从内存卡中获取文件
	 * @param context
	 * @param uniqueName 文件名
	 * @return 文件路径
	 */
	@SuppressLint("NewApi")
	private File getDiskCacheDir(Context context, String uniqueName) {
		String cachePath;
		// Uses the external cache when storage is mounted or built in, else the internal cache; a
		// uniqueName of nddhg yields nddhg.apk in that folder.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			cachePath = context.getExternalCacheDir().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		return new File(cachePath + File.separator+uniqueName + ".apk");
	}

	/**
	 * Removes pending messages so none reach views after destroy; cancelling the timer stops
	 * further tip ticks.
	 */
	@Override
	protected void onDestroy() {
		//下载线程在页面销毁后仍会继续，并通过两个handler回报，所以handler不置空
		if(handler!=null){
			handler.removeCallbacksAndMessages(null);
		}
		if(txtHandler!=null){
			txtHandler.removeCallbacksAndMessages(null);
		}
		if(txtTimer!=null){
			txtTimer.cancel();
			txtTimer = null;
		}
		super.onDestroy();
	}

	/**
	 * 异步下载资源包或apk
	 */
	private class DownloadAPK extends AsyncTask<String,Integer,String>{

		/**
		 * Set from the activity's updateProgressBar; updated only in onProgressUpdate.
		 */
		MyProgress progressBar;
		String folderPath;

		public DownloadAPK(MyProgress progressBar){
			this.progressBar = progressBar;

			// folderPath is fixed once per task and shared by the download, extraction and up.json
			// steps.
			String fileDir = getFileDirByUrl(gameUrl);
			folderPath = preloadPath+fileDir;
		}

		/**
		 * On the zip path downloadZip only starts a thread and returns, so onPostExecute runs
		 * while the download is still going on.
		 */
		@Override
		protected String doInBackground(String... params) {
			if(downloadType == 0){
				downloadZip();
			}else{
				downloadApk(params[0]);
			}
			return null;
		}

		/**
		 * 下载 .apk
		 * @param params
		 */
		private void downloadApk(String params){
			// Streams the response into the cache file from getDiskCacheDir and publishes percent;
			// it reports to handler only on failure, while success is reported by onPostExecute
			// through openFile.
			HttpURLConnection conn = null;
			InputStream inStream = null;
			FileOutputStream fileOut = null;
			BufferedInputStream bis = null;
			Message mes = Message.obtain();
			boolean isError = false;
			try {
				URL url = new URL(params);
				conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(5000);
				int code = conn.getResponseCode();
				if(code==200){//文件加载成功

					// getContentLength is the divisor for percent; 2048 of 8192 bytes read
					// publishes 25.
					int fileLength = conn.getContentLength();
					inStream = conn.getInputStream();
					bis = new BufferedInputStream(inStream);
					file = getDiskCacheDir(context,"nddhg");
					if(!file.exists()){
						if(!file.getParentFile().exists()) file.getParentFile().mkdirs();
						file.createNewFile();
					}
					fileOut = new FileOutputStream(file);
					byte[] byteBuff = new byte[BUFFER];//缓冲区
					int byteLength = -1;//每次读取文件的字节 （如果不是-1代表每次读取多少字节）
					long readLength = 0L;
					while ((byteLength = bis.read(byteBuff)) != -1) {
						readLength+=byteLength;
						publishProgress((int) (readLength*100/fileLength));
						fileOut.write(byteBuff, 0, byteLength);
						fileOut.flush();
					}
					fileOut.flush();
				}else{
					mes.what = CONN_SERVER_FAIL;
					isError = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				mes.what = IO_EXCEPTION;
				isError = true;
			}finally{
				try {
					if(fileOut!=null) fileOut.close();
					if(bis!=null) bis.close();
				} catch (IOException e) {
					e.printStackTrace();
					mes.what = IO_EXCEPTION;
					isError = true;
				}
			}
			if(isError)handler.sendMessage(mes);
		}
		
		/**
		 * 下载zip包
		 */
		private void downloadZip(){
			// Takes the package at curDownloadIdx; unzip calls this again after each success until
			// the last index.
			String zipUrl = zipDownloadList.get(curDownloadIdx);
			String zipName = getZipName(zipUrl);
			preloadGame(zipUrl, zipName);
		}
		
		/**
		 * 创建资源目录并开始下载资源
		 * @param zipDownloadUrl
		 * @param zipName
		 */
		private void preloadGame(String zipDownloadUrl,String zipName){
			// Creates folderPath and any missing parents before the download writes the zip inside
			// it.
			File file = new File(folderPath);
			if(!file.exists()){
				file.mkdirs();
			}
			downloadGameRes(zipDownloadUrl, folderPath, zipName);
		}

		/**
		 * 下载远程资源文件
		 * @param zipDownloadUrl
		 * @param targetDir
		 * @param zipName
		 */
		private void downloadGameRes(String zipDownloadUrl,String targetDir,String zipName){
			// Reads any saved progress for this package; a JSON record gives the resume offset and
			// total, while error or downloadSuccess leaves both at 0, so the download starts from
			// byte 0.
			isStop = false;
			String tempZipFileName = targetDir+zipName;
			File file=new File(tempZipFileName);//压缩包路径
			long lastProgress = 0;
			long totalLen = 0;
			String data = curDownloadProgress(zipName);
			if(!data.equals("error")&&!data.equals("downloadSuccess")){
				try {
					JSONObject obj = new JSONObject(data);
					lastProgress = obj.getLong("lastProgress");
					totalLen = obj.getLong("totalLength");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Runnable runnable = new DownloadRunnable(zipDownloadUrl, file, lastProgress, totalLen, zipName);
			new Thread(runnable).start();
		}
		
		/**
		 * Downloads one zip into its file with a RandomAccessFile, resuming from lastProgress by
		 * Range request, saves progress to Tools on failure, and on full success marks it done and
		 * unzips; it always ends by sending one result to handler.
		 */
		private class DownloadRunnable implements Runnable{

			private String zipDownloadUrl;
			private File file;
			private long totalLen;
			private long lastProgress;
			private String zipName;
			
			public DownloadRunnable(String zipDownloadUrl,File file,long lastProgress,long totalLen,String zipName){
				this.zipDownloadUrl = zipDownloadUrl;
				this.file = file;
				this.totalLen = totalLen;
				this.lastProgress = lastProgress;
				this.zipName = zipName;
			}
			
			/**
			 * The "rwd" mode makes each content write reach storage at once, so the saved offset
			 * after a failure matches the bytes on disk.
			 */
			@Override
			public void run() {
				InputStream inputStream = null;
				FileOutputStream outputStream = null;
				HttpURLConnection connection = null;
				long fileProgress = 0;//已下载的进度
				long fileLength = 0;//文件总长度
				boolean finish = false;
				Message msg = Message.obtain();
				RandomAccessFile randomAccessFile = null;
				try {
					randomAccessFile = new RandomAccessFile(file, "rwd");
					connection = (HttpURLConnection) new URL(zipDownloadUrl).openConnection();
					connection.setConnectTimeout(10000);
					if(lastProgress>0){
						// Asks for bytes from lastProgress to totalLen; with lastProgress 1000 and
						// totalLen 5000 the header is bytes=1000-5000.
						connection.setRequestProperty("Range", "bytes="+lastProgress+"-"+totalLen);
						fileProgress = lastProgress;
						randomAccessFile.seek(lastProgress);
					}
					connection.connect();
					long contentLength = connection.getContentLength();
					int code = connection.getResponseCode();
					if(code==200||code==206){//注意:当指定Range后请求返回的code值为：206
						inputStream = connection.getInputStream();
						BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
						byte[] buffer = new byte[BUFFER];
						/**
						 * 如果上次进度大于0，说明不是第一次下载
						 * Range下载时返回的长度只是剩余部分的长度
						 * 最后的显示值应该是文件总大小
						 */
						int length = 0;
						// Only a 206 confirms the Range was honoured; a 200 resends the whole
						// file, so progress resets and writing restarts at offset 0.
						if(lastProgress>0&&code==206){
							fileLength = totalLen;
						}else{//服务器忽略Range时返回整个文件，从头写
							fileLength = contentLength;
							fileProgress = 0;
							randomAccessFile.seek(0);
						}
						// Percent is based on the whole file, so resuming at 3000 of 6000 bytes
						// starts reporting at 50.
						while((length=bufferedInputStream.read(buffer))!=-1){
							fileProgress+=length;
							Log.d("DownloadActivity",fileProgress+"");
							randomAccessFile.write(buffer, 0, length);
							publishProgress((int)(fileProgress*100/fileLength));
						}
						finish = true;
						msg.what = SUCCESS;
					}else{
						msg.what = CONN_SERVER_FAIL;
						// Saved with the finish flag true, which curDownloadProgress reads as no
						// resumable record, so the next try starts at byte 0.
						Tools.getInstance().saveDownloadResProgress(zipName, fileProgress, fileLength, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Saved with finish false, so the next try resumes from the bytes already
					// written.
					Tools.getInstance().saveDownloadResProgress(zipName, fileProgress, fileLength, false);
					msg.what = DOWNLOAD_RES_FAIL;
				}finally{
					try {
						if(outputStream!=null) outputStream.close();
						if(randomAccessFile!=null) randomAccessFile.close();
						if(inputStream!=null) inputStream.close();
						if(connection!=null) connection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
						msg.what = EXCEPTION_ERROR;
						// A close failure returns before the unzip step, so even a finished
						// package is not extracted.
						handler.sendMessage(msg);
						return;
					}
				}
				//只有百分百下载才解压文件
				if(finish){
					//文件下载完毕，保存完成标识
					Tools.getInstance().saveDownloadResProgress(zipName, fileProgress, fileLength, true);
					//开始解压文件
					unzip(file);
				}
				// Sent after unzip returns; unzip may already have started the next package's
				// thread.
				handler.sendMessage(msg);
			}
			
		}
		
		/**
		 * 获取当前下载资源的状况（返回加载时候的进度和加载的状况）
		 * @param filename
		 * @return
		 */
		private String curDownloadProgress(String filename){
			// Maps the stored record to a resume point: error and downloadSuccess pass through, a
			// record with finish true also becomes error, and any other record yields lastProgress
			// and totalLength.
			String content = Tools.getInstance().getDownloadContent(filename);
			//当前文件的下载记录没有读取到
			if(content.equals("error"))return "error";
			//当前文件已经下载完毕
			if(content.equals("downloadSuccess"))return "downloadSuccess";
			JSONObject data = new JSONObject();
			try {
				JSONObject jsonObject = new JSONObject(content);
				boolean isFinish = jsonObject.getBoolean("finish");
				if(isFinish){//当前文件下载完毕
					return "error";
				}
				long lastProgress = jsonObject.getLong("fileProgress");
				long totalLength = jsonObject.getLong("totalLength");
				data.put("lastProgress", lastProgress);
				data.put("totalLength", totalLength);
			} catch (JSONException e) {
				e.printStackTrace();
				return "error";
			}
			return data.toString();
		}

		
		/**
		 * 解压资源目录包
		 * @param file
		 */
		@SuppressWarnings("resource")
		private void unzip(File file) {
			// UNZIP_ING goes first, so the unzipping text shows before extraction; targetDir is
			// the zip's own folder.
			Message stopRefresh = Message.obtain();
			stopRefresh.what = UNZIP_ING;
			txtHandler.sendMessage(stopRefresh);
			String targetDir = file.getParent()+"/";
			
			ZipInputStream zipInputStream = null;
			BufferedOutputStream dest = null;
			Message msg = Message.obtain();
			try {
				FileInputStream fis = new FileInputStream(file.getAbsolutePath());
				zipInputStream = new ZipInputStream(new BufferedInputStream(fis));
				// Each entry's canonical path must start with this prefix, so a name like ../x
				// aborts the whole extraction as UN_ZIP_FAIL.
				String targetCanonical = new File(targetDir).getCanonicalPath()+File.separator;

				ZipEntry zipEntry = null;
				while ((zipEntry=zipInputStream.getNextEntry())!=null) {
					byte[] data = new byte[BUFFER];
					String strEntry = zipEntry.getName();
					File entryFile = new File(targetDir+strEntry);
					//不允许解压到目标目录之外
					if(!entryFile.getCanonicalPath().startsWith(targetCanonical)){
						throw new IOException("Illegal zip entry: "+strEntry);
					}
					// A name ending in a slash is a folder; file entries get their parent folders
					// created before writing.
					if(strEntry.endsWith("/")){//判断是不是文件夹
						entryFile.mkdirs();
					}else{
						File entryDir = new File(entryFile.getParent());
						if(!entryDir.exists()){
							entryDir.mkdirs();
						}
						FileOutputStream fos = new FileOutputStream(entryFile);
						dest = new BufferedOutputStream(fos, BUFFER);
						int count = -1;
						while ((count=zipInputStream.read(data, 0, BUFFER))!=-1) {
							dest.write(data, 0, count);
						}
						dest.flush();
						dest.close();
					}
				}
				zipInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if(zipInputStream!=null) zipInputStream.close();
					if(dest!=null) dest.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
				msg.what = UN_ZIP_FAIL;
				//删除错误的数据包
				file.delete();
				handler.sendMessage(msg);
				return;
			}
			//删除解析成功的数据包
			file.delete();
			//进行版本记录,表示当前文件下载完毕
			String version = versionList.get(curDownloadIdx);
			Tools.getInstance().writeVersionToFile(version);
			addDeleteFile();
			// Moves to the next package on this same thread; after the last, GO_TO_GAME is sent
			// before the queued files are deleted, so the two steps run concurrently.
			if(curDownloadIdx!=(versionList.size()-1)){
				curDownloadIdx++;
				downloadZip();
			}else{//下载完毕，开始游戏
				goToGame();
				Tools.getInstance().deleteFile(deleteList);
			}
		}
		
		/**
		 * 下载完毕以后，跳转游戏
		 */
		private void goToGame(){
			// The game starts on the main thread when handler gets this code.
			Message message = Message.obtain();
			message.what = GO_TO_GAME;
			handler.sendMessage(message);
		}

		/**
		 * 根据游戏url获取下载后存储在本地的文件夹地址
		 * @param url
		 * @return
		 */
		private String getFileDirByUrl(String url){
			String dir = url.substring(0,url.lastIndexOf("/")+1);
			dir = dir.replaceFirst("://", "/");
			dir = dir.replace(":","#0A");
			return dir;
		}
		
		/**
		 * 依据一个文件路径获取文件名称
		 * @param url
		 * @return
		 */
		private String getZipName(String url){
			// Returns the text after the last slash, or the whole string when there is none.
			int lastSlash = url.lastIndexOf("/");
			return url.substring(lastSlash+1, url.length());
		}

		/**
		 * 收集需要删除文件的路径并添加到集合
		 */
		private void addDeleteFile(){
			// Reads up.json from the extracted folder and queues each del entry lying inside
			// folderPath; a missing file sends no message.
			String updateJsonPath = folderPath+"/up.json";

			File file = new File(updateJsonPath);
			StringBuilder sbInput = null;
			Message mes = Message.obtain();
			if(file.exists()){
				BufferedReader bfr;
				try {
					bfr = new BufferedReader(new FileReader(file));
					// If the reader fails before this first line is read, sbInput stays null and
					// no message is sent; a later failure keeps IO_EXCEPTION and still parses the
					// partial text.
					String data = bfr.readLine();
					sbInput = new StringBuilder();
					while(data!=null){
						sbInput.append(data);
						sbInput.append("\n");
						data = bfr.readLine();
					}
					bfr.close();
					mes.what = SUCCESS;
				} catch (IOException e) {
					e.printStackTrace();
					mes.what = IO_EXCEPTION;
				}
				if(sbInput!=null){
					String content = sbInput.toString();
					try {
						JSONObject data = new JSONObject(content);
						if(!data.isNull("del")){
							JSONArray del = data.getJSONArray("del");
							for(int i=0;i<del.length();i++){
								String filePath = folderPath+(String)del.get(i);
								if(isInsideDir(folderPath, filePath)){
									deleteList.add(filePath);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mes.what = DELETE_JSON_ERROR;
					}finally{
						// Sends SUCCESS, IO_EXCEPTION or DELETE_JSON_ERROR; the handler ignores
						// SUCCESS.
						handler.sendMessage(mes);
					}
				}
			}
		}

		/**
		 * 判断文件路径是否位于指定目录之内
		 * @param baseDir
		 * @param path
		 * @return
		 */
		private boolean isInsideDir(String baseDir, String path){
			// Compares canonical paths against baseDir plus a separator, so a sibling folder
			// sharing a name prefix does not match; any IOException counts as outside.
			try {
				String base = new File(baseDir).getCanonicalPath()+File.separator;
				return new File(path).getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Runs on the main thread, taking the percent from either download path.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressBar.setProgress(values[0]);
			progressTxt.setText(values[0]+"%");
		}

		/**
		 * Only downloadType 1 leads on to the store page here.
		 */
		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if(downloadType==1)
				openFile(file);
		}

		/**
		 * 文件存在时通知跳转应用市场
		 * @param file
		 */
		private void openFile(File file){
			// file is non-null only once downloadApk has got a 200 response and created its cache
			// file.
			if(file != null){
				Message msg = Message.obtain();
				msg.what = INSTALL_APK;
				handler.sendMessage(msg);
			}
		}

	}

}
