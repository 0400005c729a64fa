/*
 * Fetches a JSON ad configuration on a background thread at startup, stores its tuning values in
 * the fields of a process-wide singleton, and loads a one-time full-screen ad image from a private
 * file cache or the network. initialize(Context) must run first: it opens the preferences and
 * starts the Downloader, whose run method fills the fields that the getters, shouldDisplayCustomAd
 * and shoudDisplayInterstitial read. On the GL side, initialize(GL10) uploads the bitmap as a
 * texture and renderer draws it centred. end interrupts a running download by closing its live
 * connection under the AdService lock.
 */
package com.soltenia.speedx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.soltenia.glu.GLUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdService {
	private static final String TAG = "Speedx::AD";
	
	/**
	 * Milliseconds of uptime since initialize(Context) that must pass before an interstitial is
	 * allowed.
	 */
	private static final int DEFAULT_DISPLAY_AFTER = 60 * 1000;
	private static final int DEFAULT_DURATION = 5000;
	/**
	 * Percentage; getTapjoyBannerFill divides it by 100.
	 */
	private static final int DEFAULT_TAPJOY_BANNER_FILL = 10;
	private static final int DEFAULT_INTERSTITAL_FREQ = 2;
	private static final int DEFAULT_AD_FREE_COST = 100;
	
	/**
	 * Pixels kept free on each side of the screen when renderer scales the ad.
	 */
	private static final int MARGIN = 40;
	
	private static final String AD_SERVICE = "http://adserver.example/ads/speedx/fullscreen.json";
	/**
	 * Preference key for the run counter, which is incremented each time a configuration is
	 * parsed.
	 */
	private static final String CURRENT_RUN_KEY = "__current_run__";
	
	private int displayAfter = DEFAULT_DISPLAY_AFTER;
	private int displayDuration = DEFAULT_DURATION;
	private int bitmapWidth;
	private int bitmapHeight;
	private int[] crop;
	private int tex;
	private int tapjoyBannerFill = DEFAULT_TAPJOY_BANNER_FILL;
	/**
	 * Stays Integer.MAX_VALUE unless the configuration supplies "interstitialPeriod".
	 */
	private int interstitialPeriod = Integer.MAX_VALUE;
	private int interstitialFreq = DEFAULT_INTERSTITAL_FREQ;
	private int adFreeCost = DEFAULT_AD_FREE_COST;
	
	private boolean allowGS = true;
	private boolean allowMadvertise = true;
	
	private String id;
	private String href;
	private String moreAppsUrl;
	private SharedPreferences preferences;
	
	private int currentRun;
	
	/**
	 * Loaded from preferences under the ad id, so an ad shown in an earlier run is not shown
	 * again.
	 */
	private boolean alreadyDisplayed;
	
	private Downloader downloader;
	private Bitmap bitmap;
	
	private long inGameTimeStart;
	private BannerProvider[] bannerConfig;
	
	/**
	 * The holder class is initialized on first call, so the class loader creates the single
	 * instance once and without extra locking.
	 */
	public static AdService getInstance() {
		return Holder.INSTANCE;
	}
	
	public synchronized void openAd(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
		context.startActivity(intent);
	}
	
	public synchronized void initialize(Context context) {
		// This store holds the per-ad displayed flags, the run counter and the id of the cached
		// image.
		preferences = context.getSharedPreferences("fullscreen-ads", Context.MODE_PRIVATE);
		downloader = new Downloader(context);
		downloader.start();
		// Start point for the in-game time that shoudDisplayInterstitial compares with
		// displayAfter.
		inGameTimeStart = SystemClock.uptimeMillis();
	}
	
	public void dispose() {
		if(bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	public synchronized void end() {
		if(downloader != null) {
			downloader.end();
			downloader = null;
		}
	}
	
	public boolean shouldDisplayCustomAd() {
		// Returns true at most once per ad id, because markDisplayed sets the flag and recycles
		// the bitmap.
		boolean result = !alreadyDisplayed && bitmap != null;
		
		if(result) {
			markDisplayed();
		}
		
		return result;
	}
	
	public int getDuration() {
 		return displayDuration;
	}
	
	/**
	 * Must run on the GL thread before shouldDisplayCustomAd, which recycles the bitmap that this
	 * upload reads; once the ad is marked, nothing is uploaded.
	 */
	public void initialize(GL10 gl) {
		if(!alreadyDisplayed && bitmap != null) {
			tex = GLUtils.createGLTexture(gl);
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
			android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		}
	}
	
	public float getTapjoyBannerFill() {
		// For example, a fill of 10 gives 0.1.
		return ((float)tapjoyBannerFill) / 100f;
	}
	
	public BannerProvider[] getBannerConfig() {
		return bannerConfig;
	}
	
	public boolean shoudDisplayInterstitial() {
		boolean result = false;
		
		long ingame = SystemClock.uptimeMillis() - inGameTimeStart;
		
		// currentRun is the counter value read before it was incremented, so the first run is 0
		// and never qualifies. With frequency 2, run 4 and 70000 ms in game against 60000, the
		// result is true.
		if(currentRun > 0 && (currentRun % interstitialFreq) == 0 && ingame > displayAfter) {
			result = true;
		}
		
		if(!result) {
			Log.d(TAG, "currentRun = " + currentRun + " frequ = " + (currentRun % interstitialFreq) + " ingame = " + ingame);
		}
		
		return result;
	}
	
	public boolean isGreystripeAllowed() {
		return allowGS;
	}
	
	public boolean isMadvertiseAllowed() {
		return allowMadvertise;
	}
	
	public int getInterstitialPeriod() {
		return interstitialPeriod;
	}
	
	public int getAdFreeCost() {
		return adFreeCost;
	}
	
	public String getMoreAppsUrl() {
		return moreAppsUrl;
	}
	
	public void renderer(GL10 gl, int w, int h) {
		// The scale fits the bitmap inside the margins while keeping its aspect ratio. With an
		// 800x480 screen and a 400x300 image: sx is 1.8, sy is about 1.33, so the size is 533x400
		// at x 133, y 40.
		float sx = (w - 2 * MARGIN) / (float)bitmapWidth;
		float sy = (h - 2 * MARGIN) / (float)bitmapHeight;
		
		float s = Math.min(sx, sy);
		
		int tw = (int)(bitmapWidth * s);
		int th = (int)(bitmapHeight * s);
		
		int x = (w - tw) / 2;
		int y = (h - th) / 2;
		
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		GLUtils.drawTexOES(gl, tex, x, y, tw, th, crop);
		
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
	
	private void markDisplayed() {
		alreadyDisplayed = true;
		
		SharedPreferences.Editor editor = preferences.edit();
		// Persists the flag under the ad id so later runs skip this ad.
		editor.putBoolean(id, true);
		editor.commit();
		
		if(bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	/**
	 * Makes a single pass over configuration and image. The open connection and stream are kept in
	 * fields under the AdService lock so that end, called from another thread, can close them and
	 * unblock a pending read.
	 */
	private class Downloader extends Thread {
		private InputStream current;
		private HttpURLConnection currentConn;
		private Context context;
		
		public Downloader(Context context) {
			this.context = context;
		}
		
		public void run() {
			try {
				Log.d(TAG, "Worker started");
				// A system property, when set, replaces the built-in endpoint.
				URL config = new URL(System.getProperty("speedx.ad_service", AD_SERVICE));
				
				InputStream tmp = openStream(config);
				
				// Checking here covers an end that ran while the connection was opening. The
				// thrown exception is caught by the outer handler, which skips the rest of the
				// work.
				synchronized(AdService.this) {
					if(isInterrupted()) {
						throw new RuntimeException("break");
					}
					
					current = tmp;
				}
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(current, "US-ASCII"), 4096);
				StringBuilder sb = new StringBuilder();
				
				for(;;) {
					String line = reader.readLine();
					if(line == null) break;
					sb.append(line).append("\n");
				}
				
				closeCurrent();
				
				JSONObject json = new JSONObject(sb.toString());
				id = json.getString("id");
				href = json.getString("href");
				displayDuration = json.optInt("duration", DEFAULT_DURATION);
				
				// The display state and run counter can only be read once the ad id is known.
				alreadyDisplayed = preferences.getBoolean(id, false);
				currentRun = preferences.getInt(CURRENT_RUN_KEY, 0);
				
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(CURRENT_RUN_KEY, currentRun + 1);
				editor.commit();
				
				displayAfter = json.optInt("after", DEFAULT_DISPLAY_AFTER);
				tapjoyBannerFill = json.optInt("tapjoyBannerFill", DEFAULT_TAPJOY_BANNER_FILL);
				
				// "interstitialFreq" takes precedence, and the older "tapjoyFullscreenOfferFreq"
				// key is used only when it is absent.
				interstitialFreq = json.has("interstitialFreq") ? json.optInt("interstitialFreq", DEFAULT_INTERSTITAL_FREQ) : json.optInt("tapjoyFullscreenOfferFreq", DEFAULT_INTERSTITAL_FREQ);
				
				allowGS = json.optBoolean("greystripe", true);
				allowMadvertise = json.optBoolean("madvertise", true);
				interstitialPeriod = json.optInt("interstitialPeriod", Integer.MAX_VALUE);
				adFreeCost = json.optInt("adFreeCost", 100);
				
				// Keeps the modulo in shoudDisplayInterstitial away from zero or negative
				// divisors.
				if(interstitialFreq <= 0){
					interstitialFreq = DEFAULT_INTERSTITAL_FREQ;
				}
				
				moreAppsUrl = json.optString("moreAppsUrl", null);
				
				
				// Entries without "provider" are skipped, and an unknown provider name makes
				// valueOf throw, which ends the run. Fills are normalized to a total of 100: 30
				// and 50 become 50 and 50 because the first entry gets the remainder, while 70 and
				// 60 are both reset to 0 and the first entry then gets 100.
				JSONArray bannerArr = json.optJSONArray("bannerConfig");
				if(bannerArr != null) {
					ArrayList<BannerProvider> list = new ArrayList<BannerProvider>();
					int fill = 0;
					
					for(int i = 0, n = bannerArr.length(); i < n ; ++i) {
						JSONObject obj = bannerArr.getJSONObject(i);
						if(obj.has("provider")) {
							BannerProvider provider = new BannerProvider();
							provider.provider = Provider.valueOf(obj.getString("provider").toUpperCase());
							provider.fill = obj.optInt("fill", 0);
							fill += provider.fill;
							list.add(provider);
						}
					}			
					
					if(!list.isEmpty()) {
						bannerConfig = list.toArray(new BannerProvider[list.size()]);
						
						if(fill > 100) {
							fill = 0;
							for(BannerProvider p : bannerConfig) {
								p.fill = 0;
							}
						}
						
						if(fill < 100) {
							bannerConfig[0].fill += (100 - fill);
						}
					}
				}
				
				// Applies only when no usable list was given but the legacy fill key exists: a
				// fill of 10 becomes a 90/10 split between the two fixed providers.
				if(bannerConfig == null && json.has("tapjoyBannerFill")) {
					BannerProvider google = new BannerProvider();
					google.provider = Provider.GOOGLE;
					google.fill = 100 - tapjoyBannerFill;

					BannerProvider tapjoy = new BannerProvider();
					tapjoy.provider = Provider.TAPJOY;
					tapjoy.fill = tapjoyBannerFill;
					
					bannerConfig = new BannerProvider[] {
						google, tapjoy	
					};
				}
				
				Log.d(TAG, "Current ad: " + id);
				Log.d(TAG, "  target href: " + href);
				Log.d(TAG, "  display status: " + alreadyDisplayed);
				Log.d(TAG, "  duration: " + displayDuration);
				
				Log.d(TAG, "Ads config:");
				Log.d(TAG, "  current run: " + currentRun);
				Log.d(TAG, "  display after: " + displayAfter);
				Log.d(TAG, "  tapjoy offers frequency: " + interstitialFreq);
				Log.d(TAG, "  allow madvertise: " + allowMadvertise);
				Log.d(TAG, "  allow greystripe: " + allowGS);
				Log.d(TAG, "  interstitial period: " + interstitialPeriod);
				Log.d(TAG, "  adfree cost: " + adFreeCost);
				Log.d(TAG, "  more apps url: " + moreAppsUrl);
				
				if(bannerConfig == null) {
					Log.d(TAG, "  banner config: default");
				}
				else {
					Log.d(TAG, "  banner config:");
					
					for(BannerProvider p : bannerConfig) {
						Log.d(TAG, "    " + p.provider + " fill: " + p.fill + "%");
					}
				}
				
				// The image is only loaded when this ad has not been shown yet.
				if(!alreadyDisplayed) {
					InputStream cachedAdStream = null;
					
    				String adCacheKey = preferences.getString("cached.ad", null);
    				Log.d(TAG, "Ad cache key: " + adCacheKey);
    				
    				// The cached file is only trusted when the stored key matches the current ad
    				// id. A missing file just leaves the stream null.
    				if(id.equals(adCacheKey)) {
    					try {
    						Log.d(TAG, "Opening cache storage");
    						cachedAdStream = context.openFileInput("cached.ad");
    					} catch (IOException e) {
    					}
    				}
    				
    				if(cachedAdStream != null) {
    					try {
    						Log.d(TAG, "Retrieving ad image from local cache");
    						bitmap = BitmapFactory.decodeStream(cachedAdStream, null, SpeedxRenderer.NODPI_OPTS);
    						
    						// Removing the key makes the cache count as empty; bitmap stays null,
    						// so the download below runs in this same pass.
    						if(bitmap == null) {
    							Log.d(TAG, "Unable to decode ad from cache - deleting cache key");
    							SharedPreferences.Editor e = preferences.edit();
    							e.remove("cached.ad");
    							e.commit();
    						}
    						else {
    							Log.d(TAG, "Ad retrieved from cache");
    						}
    					}
    					finally {
    						cachedAdStream.close();
    					}
    				}
			
					
						
					if(bitmap == null) {
						URL adImage = new URL(json.getString("src"));
						Log.d(TAG, "Downloading ad image from url " + adImage);
						
						tmp = openStream(adImage);
						synchronized(AdService.this) {
							if(isInterrupted()) {
								throw new RuntimeException("break");
							}
							
							current = tmp;
						}
						
						// The whole image is buffered in memory so that the same bytes can be
						// written to the cache and decoded.
						ByteArrayOutputStream baos = new ByteArrayOutputStream(128 * 1024);
						byte[] buffer = new byte[32 * 1024];
						
						for(;;) {
							int read = current.read(buffer);
							if(-1 == read) break;
							baos.write(buffer, 0, read);
						}
						
						closeCurrent();
						
						Log.d(TAG, "Ad downloaded - storing to local cache");
						
						byte[] data = baos.toByteArray();
						OutputStream os = context.openFileOutput("cached.ad", Context.MODE_PRIVATE);
						os.write(data);
						os.flush();
						os.close();
						
						Log.d(TAG, "Marking local cache key");
						// The key is written only after the file write has completed, so an
						// interrupted write does not record this id.
						editor = preferences.edit();
						editor.putString("cached.ad", id);
						editor.commit();
						
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, SpeedxRenderer.NODPI_OPTS);
						Log.d(TAG, "Ad image downloaded, stored to cache and decoded");
					}
					
					bitmapWidth = bitmap.getWidth();
					bitmapHeight = bitmap.getHeight();
					
					Log.d(TAG, "Ad image size [" + bitmapWidth + "x" + bitmapHeight + "]");
					
					// negative height flips the texture vertically
					crop = new int[] { 0, bitmapHeight, bitmapWidth, -bitmapHeight};
				}
			}
			catch (Throwable e) {
				// Every failure lands here, including the abort thrown after end. Fields not yet
				// assigned keep their defaults.
				e.printStackTrace();
			}
			
			// Clearing the reference makes a later end do nothing for this finished thread.
			synchronized(AdService.this) {
				downloader = null;
			}
		}
		
		/**
		 * Interrupting alone would not stop a blocked read. Closing the connection makes that read
		 * throw, and the interrupt flag stops any later openStream.
		 */
		public void end() {
			synchronized(AdService.this) {
				interrupt();
				closeCurrent();
			}
		}
		
		/**
		 * Holding the AdService lock keeps this from racing with end. Both fields are always
		 * reset, even if closing fails.
		 */
		private void closeCurrent() {
			synchronized(AdService.this) {
				try {
					if(currentConn != null) {
						currentConn.disconnect();
					}
					
					if(current != null) {
						try{ current.close(); } catch(IOException e) {}
					}
				}
				catch(Throwable t){}
				finally {
					current = null;
					currentConn = null;
				}
			}
		}
		
		/**
		 * The connection is published before it connects so that end can disconnect it during
		 * connect. Timeouts are 10 s to connect and 5 s per read.
		 */
		private InputStream openStream(URL url) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			synchronized(AdService.this) {
				if(isInterrupted()) {
					throw new RuntimeException("break");
				}
				
				currentConn = conn;
			}
			
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(5000);
			
			return conn.getInputStream();
		};
	}
	
	private static class Holder {
		public static final AdService INSTANCE = new AdService();
	}
}
