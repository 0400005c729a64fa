package com.soltenia.speedx;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.particle.ParticleSystem;
import com.soltenia.glu.spritetext.LabelMaker;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.gamedata.GameConfig;
import com.soltenia.speedx.gamedata.Stages;
import com.norlania.speedx3d.R;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.BrokenBarrierException;

final class SpeedxRenderer extends ItemsManager implements RendererIf {

	private static final int[] SPOT_TEXTURE_IDS = new int[] {
		R.drawable.spot1, R.drawable.spot2,
		R.drawable.spot3,	R.drawable.spot4,
	};
	/**
	 * The fourth value is a negative height, so each rectangle is read from its bottom row upward
	 * and the image comes out flipped vertically. For example, this one starts at v=512 and runs
	 * -512 rows back to 0.
	 */
	private static final int[] TEX512_CROP = new int[] {0, 512, 512, -512};
	private static final int[] TEX256_CROP = new int[] {0, 256, 256, -256};
	private static final int[] TEX64_CROP = new int[] {0, 64, 64, -64};
	private static final int[] TEX32_CROP = new int[] {0, 32, 32, -32};
	/**
	 * The display and highlight rectangles slice one 64-row strip into left, center and right
	 * parts. Some parts have a negative width, so they are read right to left.
	 */
	private static final int[] RDISP_CROP_LEFT =
			new int[] {0, 64, 16, -64};
	private static final int[] RDISP_CROP_CENTER =
			new int[] {16, 64, 48, -64};
	private static final int[] LDISP_CROP_RIGHT =
			new int[] {16, 64, -16, -64};
	private static final int[] LDISP_CROP_CENTER =
			new int[] {64, 64, -48, -64};
	private static final int[] HL_CROP_LEFT =
			new int[] {0, 64, 30, -64};
	private static final int[] HL_CROP_CENTER =
			new int[] {30, 64, 4, -64};
	private static final int[] HL_CROP_RIGHT =
			new int[] {34, 64, 30, -64};
	private static final int[] SPONSOR_LOGO_CROP = new int[] {0, 128, 256, -128};
	private static final GLColor[] START_LIGHTS_COLORS = new GLColor[] { 
		new GLColor(0.6509804f, 0, 0.18431373f), 
		new GLColor(0.972549f, 0.6745098f, 0.007843138f), 
		new GLColor(0.2901961f, 0.65882355f, 0.0627451f) 
	};
	/**
	 * Index 0 has no color, so callers must not tint with entry 0.
	 */
	private static final GLColor[] BONUSES_COLORS = new GLColor[] { 
		null, new GLColor(1.0f, 0.2f, 0.2f), 
		new GLColor(0.2f, 0.2f, 1.0f), new GLColor(0.2f, 1.0f, 0.2f), new GLColor(1.0f, 0.2f, 1.0f)
	};
	static final BitmapFactory.Options NODPI_OPTS = new BitmapFactory.Options();
	static final BitmapFactory.Options NODPI_565_OPTS = new BitmapFactory.Options();
	static final BitmapFactory.Options FORCEMDPI_OPTS = new BitmapFactory.Options();
	/**
	 * Colors are stored as packed ints so per-frame code avoids creating GLColor objects.
	 */
	private static final int[] PLASMA_COLORS;
	static {
		ArrayList<GLColor> plasmaColors = new ArrayList<GLColor>();
		plasmaColors.add(new GLColor(0.3f, 0.3f, 0.9f));
		plasmaColors.add(new GLColor(0.1f, 0.1f, 1.0f));
		plasmaColors.add(new GLColor(0.5f, 0.5f, 0.9f));
		plasmaColors.add(new GLColor(0.1f, 0.1f, 0.7f));
		plasmaColors.add(new GLColor(0.2f, 0.2f, 0.8f));
		plasmaColors.add(new GLColor(0.1f, 0.2f, 1.0f));
		PLASMA_COLORS = new int[plasmaColors.size()];
		for (int i = 0; i < plasmaColors.size(); i++)
			PLASMA_COLORS[i] = plasmaColors.get(i).getColor();
	}
	static {
		// Reflection is used so the class still loads where BitmapFactory.Options lacks these
		// fields. On any failure the options keep their defaults and only a stack trace is
		// printed.
		try {			
			Field field_inScaled = BitmapFactory.Options.class.getField("inScaled");
			Field field_inDensity = BitmapFactory.Options.class.getField("inDensity");
			field_inScaled.set(NODPI_OPTS, false);
			field_inScaled.set(NODPI_565_OPTS, false);
			// Treats every source bitmap as medium density (DENSITY_DEFAULT), so the loader scales
			// it to the screen density.
			field_inScaled.set(FORCEMDPI_OPTS, true);
			field_inDensity.set(FORCEMDPI_OPTS, DisplayMetrics.DENSITY_DEFAULT);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Set outside the try so the 565 format is applied even when the reflective setup fails.
		NODPI_565_OPTS.inPreferredConfig = Bitmap.Config.RGB_565;	
	}
	
	
	private enum State {
		IN_PROGRESS, SPONSORS_DISPLAY, STARTING_NEW_GAME, GAME_OVER, MAIN_MENU, CRASH, PAUSE
	}
	
	
	private final Display display;
	private float timePerSegment;
	private int movableAngularVelocity;
	private float bouncersSpeedCoeff;
	
	// processes geometry in lockstep with the render thread
	private Thread geometryProcessor = new Thread() {
		@Override
		public void run() {
			try {
				while (true) {
					inBarier.await();
					processGeometry();
					outBarier.await();
				}
			} catch (InterruptedException e) { return; }
			catch (BrokenBarrierException e) {}
		}
	};
	private boolean getUpgradesSelected = false;
	
	private LabelMaker labels = new LabelMaker(true, 1024, 1024, true);
	private ShortBuffer spotIndices;
	private ShortBuffer movableIndices;
	private FloatBuffer movableTexCoors;
	private InGameMenu menuGameOver;
	private InGameMenu menuPause;
	private InGameMenu menuFinishedRun;
	private InGameMenu menuFinishedStage;
	private FloatBuffer bgStarsVertices;
	private State state = State.MAIN_MENU;
	

	
	private GameConfig config;
	private GameConfig nextRunConfig;
	private int score = 0;

	/**
	 * Starts half a step into the first of 8 segments: 1/(8*2) = 0.0625.
	 */
	private float position = 1.0f / (8.0f * 2.0f);
	private final Random rng;
	private FloatTunnelMesh tunnelMesh;

	private ObstaclesMeshManager obstaclesMeshManger = new ObstaclesMeshManager();
	private FloatBuffer flashQuad;
	private FloatBuffer rechargeClock;
	private TorpedoEffect torpedo;
	private int[] shieldIndCrop = new int[] {0, 64, 64, -64};
	private GLVector currentEye = new GLVector();
	private final Random secondaryRng = new Random();

	MainMenu mainMenu;


	/**
	 * Sized to match spotIndices, allocated in the constructor as 30*30 shorts.
	 */
	private short[] spotIndicesArray = new short[30 * 30];
	private GLColor[] hueShiftFrom = new GLColor[16];
	private GLColor[] hueShiftTo = new GLColor[16];
	private GLColor[] hueShift = new GLColor[16];
	private float[] hueShiftCycle = new float[16];
	private GLColor tmpColor = new GLColor();
	private Matrix m = new Matrix();
	private GLVector v = new GLVector();
	private GLVector tmp1 = new GLVector(), tmp2 = new GLVector(), tmp3 = new GLVector();
	private GLVector n1 = new GLVector();
	private GLVector n2 = new GLVector();
	private Paint paint0 = null;
	private Paint paint1 = null;

	private long now;
	/**
	 * A value of -1 means the event has not happened yet.
	 */
	private long timestampStart = -1;
	private long timestampPause = -1;
	private long timestampLast = -1, timestampLastUpdate = -1;
	private long timestampShieldsChange = -1, timestampFreezed = -1;
	private long timestampBonusChanged = -1, timestampShieldsChangeLevel = -1, timestampFlash = -1;
	private long timestampFade = -1, timestampGameOver = -1,timestampZone = -1, timestampStomp = -1,timestampPhaseShift = -1, timestampTorpedo = -1, timestampTorpedoRecharged = -1, timestampLogo = -1, timestampAd = -1, timestampAdClose = -1;
	private int zoneCountDown = -1;
	private boolean zoneDisplayLTR = true;
	private boolean phaseShift = false, phaseShift_2 = false;
	private int[] labelsZoneTimer = new int[3];
	private int[] labelsZonePrefixes = new int[6];
	private float labelHighScorePosX = 0, labelHighScorePosY = 0;
	private InGameMenu currentMenu;
	private float flatBandsAlpha = 0;
	private boolean fadeToBlack;
	private State nextState;

	private int flashType = -1;
	private boolean[] lightSoundPlayed = new boolean[3];
	private ParticleSystem particles = new ParticleSystem(1000);

	private int[] spotTex = new int[SPOT_TEXTURE_IDS.length];

	private int foldsCount = 0, quakeCount = 0, freezCount = 0, crashCount = 0, zonesCount = 0;

	private final GLSurfaceView surface;
	private Listener l = new Listener();
	
	private Runnable initInputAct = new Runnable() { 
		@Override
		public void run() {
			surface.requestFocus();
			surface.setOnTouchListener(l);
			surface.setOnKeyListener(l);
		} 
	};
	private HashSet<String> extensions = new HashSet<String>();
	private final GameActivity activity;
	private boolean showSponsors = false;

	public boolean isUpgradeClickedInGame() {
		// Reading the flag clears it, so a single menu click is reported only once.
		boolean clicked = false;
		if ((currentMenu == menuFinishedRun || currentMenu == menuFinishedStage) && getUpgradesSelected) {
			getUpgradesSelected = false;
			clicked = true;
		}
		return clicked;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("FloatMath")
	SpeedxRenderer(GLSurfaceView surface, final GameActivity activity) { 
		this.activity = activity;
		this.surface = surface;
		display = activity.getWindowManager().getDefaultDisplay();
		
		obstaclesMeshManger.initialize();

		spotIndices = GLUtils.allocateShortBufferCount(30*30);

		movableIndices = GLUtils.allocateShortBufferCount(36);
		movableTexCoors = GLUtils.allocateFloatBufferCount(48);
		{
			int pos = 0;
			final short[] tmpIndices = new short[36];
			// Six quads of four vertices each, with two triangles per quad: (0,1,2) and (1,2,3).
			// That gives 6*6 = 36 indices.
			for (int i = 0; i < 6; i++) {
				tmpIndices[pos++] = (short)(i*4 + 0);
				tmpIndices[pos++] = (short)(i*4 + 1);
				tmpIndices[pos++] = (short)(i*4 + 2);
				tmpIndices[pos++] = (short)(i*4 + 1);
				tmpIndices[pos++] = (short)(i*4 + 2);
				tmpIndices[pos++] = (short)(i*4 + 3);
			}
			movableIndices.position(0); movableIndices.put(tmpIndices, 0, 36);
			movableIndices.position(0);
			pos = 0;
			float[] tmpTexCoors = new float[48];
			// Each quad gets the full 0..1 texture, four corners in the same order as its
			// vertices: 6*4*2 = 48 floats.
			for (int i = 0; i < 6; i++) {
					tmpTexCoors[pos++] = 0; tmpTexCoors[pos++] = 0; 
					tmpTexCoors[pos++] = 1; tmpTexCoors[pos++] = 0; 
					tmpTexCoors[pos++] = 0; tmpTexCoors[pos++] = 1; 
					tmpTexCoors[pos++] = 1; tmpTexCoors[pos++] = 1; 
			}
			movableTexCoors.position(0); movableTexCoors.put(tmpTexCoors, 0, 48);
			movableTexCoors.position(0);
		}
		
		
		
		flashQuad = GLUtils.allocateFloatBufferCount(12);
		new GLVector(-1.0f, -1.0f, 0.0f).put(flashQuad);
		new GLVector(-1.0f, 1.0f, 0.0f).put(flashQuad);
		new GLVector(1.0f, 1.0f, 0.0f).put(flashQuad);
		new GLVector(1.0f, -1.0f, 0.0f).put(flashQuad);
		flashQuad.position(0);

		
		rechargeClock = GLUtils.allocateFloatBufferCount(42 * 3);
		GLVector v = new GLVector();
		// The loop runs i = 0..20 inclusive, so the last pair repeats the first and the ring
		// closes. That is 21 pairs, or 42 vertices, alternating inner radius 8.4 and outer radius
		// 12.
		for (int i = 0; i <= 20; i++) {
			v.set(8.4f * (float)Math.sin(2.0*Math.PI * i / 20.0), 8.4f * (float)Math.cos(2.0*Math.PI * i / 20.0), 0.0f);
			v.put(rechargeClock);
			v.set(10.0f * 1.2f * (float)Math.sin(2.0*Math.PI * i / 20.0), 10.0f * 1.2f * (float)Math.cos(2.0*Math.PI * i / 20.0), 0.0f);
			v.put(rechargeClock);
		}
		rechargeClock.position(0);

		final Resources r = activity.getResources();
		
		menuGameOver = new InGameMenu(surface, r.getString(R.string.game_over), new String[] { 
				r.getString(R.string.new_game), r.getString(R.string.return_to_menu)		
				}, new InGameMenu.ActionCallback() {
			@Override
			public void doAction(int ndx) {
				surface.setOnTouchListener(null);
				// Any index past the listed items opens the debug screen.
				if (ndx == 0) {
					// The state change is deferred: nextState is taken once the fade to black
					// completes.
					fadeToBlack = true;
					nextState = State.STARTING_NEW_GAME;
					activity.fadeOutAd();
				} else if (1 == ndx) {
					goToMenuAct.run();
				} else {
					activity.showDebug();
				}
			}
		}, activity.areAdsEnabled());
		
		menuPause = new InGameMenu(surface, r.getString(R.string.pause), new String[] { 
				r.getString(R.string.resume_game), r.getString(R.string.restart_game), r.getString(R.string.return_to_menu)
				}, new InGameMenu.ActionCallback() {
			@Override
			public void doAction(int ndx) {
				initInput();
				if (ndx == 0) {
					state = State.IN_PROGRESS;
					currentMenu = null;
					activity.hideAd();
				} else if (1 == ndx) {
					fadeToBlack = true;
					nextState = State.STARTING_NEW_GAME;
					activity.fadeOutAd();
				} else if (2 == ndx) {
					goToMenuAct.run();
				} else {
					activity.showDebug();
				}
			}
		}, activity.areAdsEnabled());
		
		menuFinishedRun = new InGameMenu(surface, r.getString(R.string.run_finished), new String[] { 
				r.getString(R.string.next_run),
				r.getString(R.string.menu_upgrades),
				r.getString(R.string.return_to_menu)
				}, new InGameMenu.ActionCallback() {
			@Override
			public void doAction(int ndx) {
				surface.setOnTouchListener(null);
				if (ndx == 0) {

					// The next run's config replaces the current one before the stage number is
					// read. For example, stage 0 on run 0 is tracked as "/newgame/stage01_run01".
					config = nextRunConfig;
					fadeToBlack = true;
					nextState = State.STARTING_NEW_GAME;
					int stage = Stages.getRaceStage(config);
					String currentStage = "/newgame/stage" + String.format("%02d", stage+1) + 
							"_run" + String.format("%02d", Stages.getCurrentRaceNumber(stage)+1);
					activity.trackPageView(currentStage);	
					activity.fadeOutAd();
				} else if (1 == ndx) {
					// Without multiplayer, the request is only flagged here and picked up later
					// through isUpgradeClickedInGame().
					if (activity.isMultiplayerAvailable())
						activity.showBuyUpgrades();
					else
						getUpgradesSelected = true;
				} else if (2 == ndx) {
					goToMenuAct.run();
				} else {
					activity.showDebug();
				}
			}
		}, activity.areAdsEnabled());
		
		menuFinishedStage = new InGameMenu(surface, r.getString(R.string.stage_finished), new String[] { 
				r.getString(R.string.menu_upgrades),
				r.getString(R.string.return_to_menu)	
				}, new InGameMenu.ActionCallback() {
			@Override
			public void doAction(int ndx) {
				surface.setOnTouchListener(null);
				if (ndx == 0) {
					if (activity.isMultiplayerAvailable())
						activity.showBuyUpgrades();
					else
						getUpgradesSelected = true;
				} else if (1 == ndx) {
					goToMenuAct.run();
				} else {
					activity.showDebug();
				}
			}
		}, activity.areAdsEnabled());
		
		mainMenu = new MainMenu(surface, activity, this, labels);
		surface.setOnTouchListener(mainMenu);


		bgStarsVertices = GLUtils.allocateFloatBufferCount(200*3);
		Random rand = new Random();
		// Rejection sampling: points outside the unit sphere are retried without advancing i. Each
		// accepted point is pushed out to radius 4 or 5, so exactly 200 stars lie on two shells.
		for (int i = 0; i < 200; ) {
			float x = -1.0f + 2.0f*rand.nextFloat(), y = -1.0f + 2.0f*rand.nextFloat(), z = -1.0f + 2.0f*rand.nextFloat();
			v.set(x, y, z);
			if (v.length() > 1.0f) continue;
			GLVector.mul(rand.nextBoolean() ? 4.0f : 5.0f, GLVector.normalize(v), v);
			v.put(bgStarsVertices);
			i++;
		}
		bgStarsVertices.position(0);

		// Started only after all buffers above are filled, because the thread blocks on inBarier
		// until the renderer releases it.
		geometryProcessor.start();
		
		// All 16 hue-shift slots get an object up front, so per-frame code can write into them
		// without allocating.
		for (int i = 0; i < 16; i++)
			hueShift[i] = new GLColor();

		rng = new Random();

		tunnelMesh = new FloatTunnelMesh(rng, false);
		obstaclesMeshManger.SetTunnelMesh(tunnelMesh);

		torpedo = new TorpedoEffect();
	}
	
	@Override
	public int getScore() {
		return score;
	}
	
	@Override
	public void setGameConfig(GameConfig run) {
		config = run;
		timePerSegment = run.timePerSegment;
		// Worked example: timePerSegment 100 gives an angular velocity of 190 and a coefficient of
		// 1000. A value of 150 gives 140 and 800.
		movableAngularVelocity = 290 - (int)run.timePerSegment;
		bouncersSpeedCoeff = 1000.0f - 4.0f * (run.timePerSegment - 100);
		// The emitter count is picked from the final per-segment time, not the starting one. The
		// thresholds are checked from highest to lowest.
		if (run.timePerSegmentFinal >= 133.0f) setupEmiters(7);
		else if (run.timePerSegmentFinal >= 100.0f) setupEmiters(6);
		else if (run.timePerSegmentFinal >= 80.0f) setupEmiters(4);
		else setupEmiters(3);
	}
	
	@Override
	public HashSet<String> getExtensions() {
		return extensions;
	}


	@Override
	public MainMenu getMainMenu() {
		return mainMenu;
	}

	@Override
	public void setShowSponsors(boolean show) {
		showSponsors = show;
	}

	public GameConfig getGameConfig() {
		return config;
	}

	@Override
	public void shutdown() {
		geometryProcessor.interrupt();
	}
	
	@Override
	public void fadeToMenu(int toffset) {
		// Touch input is detached so nothing reacts while the screen fades out.
		surface.setOnTouchListener(null);
		fadeToBlack = true;
		timestampFade = now + toffset;
		nextState = State.MAIN_MENU;
		mainMenu.restart(false);
	}
	
	@Override
	public void pauseGame() {
		// Queued so the pause runs on the GL thread, and only while a run is in progress.
		if (State.IN_PROGRESS == state)
			surface.queueEvent(pauseAct);
	}
	
	public void enableCurrentDialog() {
		// Only these two states leave a menu that should take touch input again.
		if (State.GAME_OVER == state || State.PAUSE == state) {
			surface.setOnTouchListener(currentMenu);
		}
	}

}
