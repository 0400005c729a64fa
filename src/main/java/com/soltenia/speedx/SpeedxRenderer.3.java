package com.soltenia.speedx;
import android.os.SystemClock;
import com.soltenia.glu.GLU;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.gamedata.GameConfig;
import java.util.concurrent.CyclicBarrier;
import javax.microedition.khronos.opengles.GL10;

final class SpeedxRenderer extends ItemsManager implements
		RendererIf {
	
	private boolean bonusActivated;
	private int count;
	private int crashesInRow;
	private InGameMenu currentMenu;
	private boolean exiting;
	private float fps;
	private boolean fullScreenAd;
	private int height;
	private GameConfig lastCrashCfg;
	private boolean processGeometry;
	private int width;
	private CyclicBarrier outBarier = new CyclicBarrier(2);
	private Runnable unpauseAct = new Runnable() {
		@Override
		public void run() {
			SpeedxRenderer.this.initInputAct.run();
			SpeedxRenderer.this.state = State.IN_PROGRESS;
			SpeedxRenderer.this.activity.hideAd();
		}
	};
	private boolean doGC = true;
	private Listener l;
	private boolean showSponsors;
	private final GameActivity activity;
	private final GLSurfaceView surface;
	MainMenu mainMenu;
	
	private enum State {
		IN_PROGRESS, SPONSORS_DISPLAY, STARTING_NEW_GAME, GAME_OVER, MAIN_MENU, 
		CRASH, PAUSE;
	}
	
	@Override
	public boolean handleBack(boolean fromZeemote) {
		// While a full-screen ad is showing, back is consumed and nothing else happens.
		if (fullScreenAd) {
			return true;
		}

		if (State.MAIN_MENU == state) {
			return mainMenu.handleBack(fromZeemote);
		}

		if (State.GAME_OVER == state || State.STARTING_NEW_GAME == state || State.SPONSORS_DISPLAY == state) {
			if (!fromZeemote && !exiting)
				surface.queueEvent(goToMenuAct);
			return true;
		}

		if (State.IN_PROGRESS == state) {
			surface.queueEvent(pauseAct);
			return true;
		}
		
		if (State.CRASH == state) {
			surface.queueEvent(goToMenuAct);
			return true;
		}
		
		if (State.PAUSE == state) {
			if (!exiting)
				surface.queueEvent(unpauseAct);
			return true;
		}

		// Every enum state is handled above, so reaching this means state holds an unexpected
		// value.
		throw new RuntimeException("Unknow state !");
	}

	@Override
	public void handleUp() {
		if (State.GAME_OVER == state || State.PAUSE == state) {
			if (!exiting)
				currentMenu.moveUp();
			return;
		}
		
		if (State.MAIN_MENU == state)
			mainMenu.moveUp();
	}

	@Override
	public void handleDown() {
		if (State.GAME_OVER == state || State.PAUSE == state) {
			if (!exiting)
				currentMenu.moveDown();
			return;
		}

		if (State.MAIN_MENU == state)
			mainMenu.moveDown();
	}

	@Override
	public void handleLeft() {
		if (State.MAIN_MENU == state)
			mainMenu.moveLeft();
	}

	@Override
	public void handleRight() {
		if (State.MAIN_MENU == state)
			mainMenu.moveRight();
	}

	@Override
	public void handleClick() {
		if (State.GAME_OVER == state || State.PAUSE == state) {
			if (!exiting)
				currentMenu.click();
			return;
		}
		
		if (State.IN_PROGRESS == state) {
			bonusActivated = hasBonus();
			return;
		}
			
		if (State.MAIN_MENU == state)
			mainMenu.click();
	}

	long lastTime = -1;
	long time = 0;
	long lastDelta = 0;
	float timeScale = 1.0f;

	private long getTime() {
		long now = SystemClock.uptimeMillis();
		// The first call counts a zero delta.
		if (lastTime < 0)
			lastTime = now;
		// frame gaps of 200 ms or more keep the previous delta
		if (now - lastTime >= 0 && now - lastTime < 200)
			lastDelta = (now - lastTime);
		lastTime = now;
		// Each frame adds the last accepted delta scaled by timeScale, truncated to whole
		// milliseconds: a 16 ms delta at timeScale 0.5 adds 8, so game time runs slower than
		// uptime and never steps back.
		time += (int) (lastDelta*timeScale);
		return time;
	}


	private State state = State.MAIN_MENU;

	@Override
	public void onDrawFrame(GL10 gl) {
		processGeometry = false;
		try {
			activity.loader.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (doGC) {
			System.gc();
			doGC = false;
		}

		long now = getTime();
		activity.bgPlayer.update(lastDelta/1000f);

		surface.setSafeModeEnabled(height >= 480);

		if (fullScreenAd) {
			doFullScreenAd(gl, now);
			// The ad has just finished fading out, so touch input and the main menu are handed
			// back.
			if (!fullScreenAd) {
				surface.setOnTouchListener(mainMenu);
				mainMenu.unlock();
			}
			return;
		}

		if (State.MAIN_MENU == state) {
			if (mainMenu.render(gl, now, width, height)) {
				// The sponsors screen is shown at most once, since showSponsors is cleared as soon
				// as it is used.
				state = showSponsors ? State.SPONSORS_DISPLAY : State.STARTING_NEW_GAME;
				showSponsors = false;
				initNative(activity);
				prepareNewGame(true);
				loadPrefs();
				fps = 0f;
				count = 0;
			}
			return;
		}
		
		surface.setSafeModeEnabled(false);
		doGameFrame(gl, now);

		// The game frame has switched back to the menu, so the crash streak is reset before an
		// interstitial may be shown.
		if (State.MAIN_MENU == state) {
			crashesInRow = 0;
			lastCrashCfg = null;
			activity.showInterstitial("main_menu");
			if (fullScreenAd) {
				surface.setOnTouchListener(l);
				// Long.MAX_VALUE keeps the fade-out branch from starting until closeFullscreenAd
				// copies in the last frame time.
				timestampAdClose = Long.MAX_VALUE;
			}
		}
	}

	@Override
	public void onPreSwap() {
		// The barrier has two parties, so this await blocks until one other thread also reaches
		// it; it is only awaited when processGeometry is set, which onDrawFrame clears at the
		// start of each frame.
		if (processGeometry) {
			try {
				outBarier.await();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void closeFullscreenAd() {
		// Uses the time of the last ad frame so the fade-out is measured on the same clock as
		// doFullScreenAd.
		timestampAdClose = timestampLast;
	}

	
	private long timestampLast;
	private long timestampAd;
	private long timestampAdClose;

	private void doFullScreenAd(GL10 gl, long now) {

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluOrtho2D(gl, -1.0f, 1.0f, -1.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		if (timestampAd < 0)
			timestampAd = now;
		timestampLast = now;
		// fade in for 500 ms, fade out for 500 ms after close
		float const1 = 1.0f;
		// The alpha ramps from 0 to 1 over the first 500 ms, e.g. 250 ms after timestampAd it is
		// 0.5; after close it falls back to 0, and reaching 0 clears fullScreenAd.
		if (now - timestampAd < 500)
			const1 = ((float) (now - timestampAd)) / 500f;
		else if (now - timestampAdClose > 0) {
			const1 = 1f - ((float) (now - timestampAdClose)) / 500f;
			if (const1 <= 0)
				fullScreenAd = false;
		}
		gl.glColor4f(1f, 1f, 1f, const1);
	}
}
