package com.soltenia.speedx.legacy;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.Display;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLU;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.spritetext.LabelMaker;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.AdService;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.InGameMenu;
import com.soltenia.speedx.MainMenu;
import com.soltenia.speedx.Matrix;
import com.soltenia.speedx.RendererIf;
import com.soltenia.speedx.TorpedoEffect;
import com.soltenia.speedx.gamedata.GameConfig;
import com.norlania.speedx3d.R;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.CyclicBarrier;
import javax.microedition.khronos.opengles.GL10;

public final class FixedSpeedxRenderer extends FixedItemsManager implements RendererIf
{
  private static final int[] SPOT_TEXTURE_IDS = new int[] { R.drawable.spot1, R.drawable.spot2, R.drawable.spot3,
      R.drawable.spot4 };
  
  private static enum State {
    IN_PROGRESS, SPONSORS_DISPLAY, STARTING_NEW_GAME, GAME_OVER, MAIN_MENU, PAUSE
  }

  long lastTime = -1;
  long time = 0;
  long lastDelta = 0;
  float timeScale = 1.0f;
  
  private final GameActivity activity;
  private final GLSurfaceView surface;
  private final Display display;
  private CyclicBarrier outBarier = new CyclicBarrier(2);
  
  private GameConfig config;
  private float timePerSegment;
  private float movableAngularVelocity;
  private float bouncersSpeedCoeff;

  /**
   * Resuming restores the input listeners before the state returns to IN_PROGRESS and the ad is
   * hidden.
   */
  private Runnable unpauseAct = new Runnable() {

    public void run() {
      initInputAct.run();
      state = State.IN_PROGRESS;
      activity.hideAd();      
    }
    
  };
  
  private boolean doGC = true;
  private LabelMaker labels = new LabelMaker(true, 1024, 1024, true);
  private int width, height;
  private State state = State.MAIN_MENU;
  private int score = 0;
  private float position = 0.0625f;
  
  private ShortBuffer spotIndices;
  private FixedTunnelMesh tunnelMesh;
  private FixedObstaclesMeshManager obstaclesMeshManger = new FixedObstaclesMeshManager();
  
  private ShortBuffer movableIndices;
  private IntBuffer movableTexCoors;
  private int[] shieldIndCrop = new int[] {0, 64, 64, -64};
  private IntBuffer flashQuad;
  private IntBuffer rechargeClock;

  private InGameMenu menuGameOver, menuPause, menuFinishedRun, menuFinishedStage;
  private InGameMenu currentMenu;
  
  MainMenu mainMenu;
  private boolean fullScreenAd;
  private boolean exiting;
  
  private int crashesInRow;
  private boolean processGeometry, fadeToBlack;
  private IntBuffer bgStarsVertices;
  private GLVector currentEye = new GLVector();
  private final Random rng, secondaryRng = new Random();
  private short[] spotIndicesArray = new short[900];
  private GameConfig nextRunConfig, lastCrashCfg;
  private State nextState;
  private GLColor[] hueShiftFrom = new GLColor[16], hueShiftTo = new GLColor[16], hueShift = new GLColor[16];
  private float[] hueShiftCycle = new float[16];
  private TorpedoEffect torpedo;
  private GLColor tmpColor = new GLColor();
  private Matrix m = new Matrix();
  private GLVector tmp1 = new GLVector(), tmp2 = new GLVector(), tmp3 = new GLVector();
  private GLVector n1 = new GLVector(), n2 = new GLVector();
  private boolean bonusActivated;
  
  private long now;
  private long timestampStart = -1;
  private long timestampPause = -1;
  private long timestampLast = -1;
  private long timestampLastUpdate = -1;
  private long timestampShieldsChange = -1;
  private long timestampFreezed = -1;
  private long timestampBonusChanged = -1;
  private long timestampShieldsChangeLevel = -1;
  private long timestampFlash = -1;
  private long timestampFade = -1;
  private long timestampGameOver = -1;
  private long timestampZone = -1;
  private long timestampStomp = -1;
  private long timestampPhaseShift = -1;
  private long timestampTorpedo = -1;
  private long timestampTorpedoRecharged = -1;
  private long timestampLogo = -1;
  private long timestampAd = -1, timestampAdClose = -1;
  
  private int zoneCountDown = -1;
  private boolean zoneDisplayLTR = true, phaseShift = false, phaseShift_2 = false;
  private int[] labelsZoneTimer = new int[3];
  private int[] labelsZonePrefixes = new int[6];
  
  private float flatBandsAlpha = 0;
  private int flashType = -1;
  
  private boolean[] lightSoundPlayed = new boolean[3];
  
  private FixedParticleSystem particles = new FixedParticleSystem(1000);
  private int[] spotTex = new int[SPOT_TEXTURE_IDS.length];
  
  private int foldsCount = 0;
  private int quakeCount = 0;
  private int freezCount = 0;
  private int crashCount = 0;
  private int zonesCount = 0;
  
  private Listener l = new Listener();

  private Runnable initInputAct = new Runnable() {
    public void run() {
      surface.requestFocus();
      surface.setOnTouchListener(l);
      surface.setOnKeyListener(l);
    }
  };
  
  private HashSet<String> extensions = new HashSet<String>();
  private boolean showSponsors = false;
  
  @SuppressLint("FloatMath")
	public FixedSpeedxRenderer(final GLSurfaceView surface, final GameActivity activity)
  {    
    this.activity = activity;
    this.surface = surface;
    display = activity.getWindowManager().getDefaultDisplay();
    obstaclesMeshManger.initialize();
    
    spotIndices = GLUtils.allocateShortBufferCount(900);
    movableIndices = GLUtils.allocateShortBufferCount(36);
    movableTexCoors = GLUtils.allocateIntBufferCount(48);
        
    // two triangles per face, six faces
    int n = 0; 
    short[] movableIndicesTmp = new short[36];
    // Six faces each get two triangles, giving 36 indices in total.
    for (int i = 0; i < 6; ++i)
    {
      // Each face owns 4 consecutive vertices. The triangles (0,1,2) and (1,2,3) cover them as a
      // quad.
      int b = i * 4;
      movableIndicesTmp[n++] = (short) (b + 0);
      movableIndicesTmp[n++] = (short) (b + 1);
      movableIndicesTmp[n++] = (short) (b + 2);
      movableIndicesTmp[n++] = (short) (b + 1);
      movableIndicesTmp[n++] = (short) (b + 2);
      movableIndicesTmp[n++] = (short) (b + 3);
    }
    movableIndices.position(0);
    movableIndices.put(movableIndicesTmp, 0, 36);
    movableIndices.position(0);

    n = 0;
    int[] texCoords = new int[48];
    for (int i = 0; i < 6; ++i)
    {
      // The same corner texture coordinates repeat for all 6 faces: 4 corners times 2 coordinates
      // times 6 faces gives 48 values.
      texCoords[n++] = GLUtils.FIXED_ZERO; texCoords[n++] = GLUtils.FIXED_ZERO;
      texCoords[n++] = GLUtils.FIXED_ONE;  texCoords[n++] = GLUtils.FIXED_ZERO;
      texCoords[n++] = GLUtils.FIXED_ZERO; texCoords[n++] = GLUtils.FIXED_ONE;
      texCoords[n++] = GLUtils.FIXED_ONE;  texCoords[n++] = GLUtils.FIXED_ONE;
    }    
    movableTexCoors.position(0);
    movableTexCoors.put(texCoords, 0, 48);
    movableTexCoors.position(0);
    
    flashQuad = GLUtils.allocateIntBufferCount(12);
    // The four corners span the whole -1..1 range, which matches the ortho projection used for
    // full-screen overlays.
    new GLVector(-1, -1, 0).put(flashQuad);
    new GLVector(-1,  1, 0).put(flashQuad);
    new GLVector( 1,  1, 0).put(flashQuad);
    new GLVector( 1, -1, 0).put(flashQuad);
    flashQuad.position(0);
    
    // ring strip: inner and outer vertex for each of 21 steps
    rechargeClock = GLUtils.allocateIntBufferCount(126);
    GLVector v = new GLVector();
    // The loop uses i <= 20, so it makes 21 steps and step 20 repeats step 0, which closes the
    // ring. That gives 42 vertices of 3 ints each, 126 in total, matching the allocation.
    for (int i = 0; i <= 20; ++i)
    {
      // The angle starts at the top, since sin gives x and cos gives y, and moves clockwise. The
      // inner radius is 8.4 and the outer radius is 12.
      v.set(8.4f * (float) Math.sin(2 * Math.PI * i / 20.0),
            8.4f * (float) Math.cos(2 * Math.PI * i / 20.0), 0);
      v.put(rechargeClock);
      v.set(12.0f * (float) Math.sin(2 * Math.PI * i / 20.0),
            12.0f * (float) Math.cos(2 * Math.PI * i / 20.0), 0);
      v.put(rechargeClock);
    }
    rechargeClock.position(0);
    
    final Resources r = activity.getResources();
    menuGameOver = new InGameMenu(surface, 
        r.getString(R.string.game_over), 
        new String[] { r.getString(R.string.new_game), r.getString(R.string.return_to_menu) }, 
        new InGameMenu.ActionCallback() {
    
      public void doAction(int ndx) {
        // Touch input is detached so that the dialog cannot be clicked again while the fade or
        // transition is under way.
        surface.setOnTouchListener(null);
        if (0 == ndx) 
        {
          fadeToBlack = true;
          nextState = State.STARTING_NEW_GAME;
          activity.fadeOutAd();
        }
        else 
        {
          goToMenuAct.run();
        }
      }
      
    }, activity.areAdsEnabled());
    
    menuPause = new InGameMenu(surface, 
        r.getString(R.string.pause), 
        new String[] { r.getString(R.string.resume_game), r.getString(R.string.restart_game), r.getString(R.string.return_to_menu) }, 
            new InGameMenu.ActionCallback() {
      
      public void doAction(int ndx) {
        // The listeners are restored for every choice, because the pause dialog held input while
        // it was open.
        initInput();
        if (0 == ndx)
        {
          state = State.IN_PROGRESS;
          currentMenu = null;
          activity.hideAd();
        }
        else if (1 == ndx)
        {
          fadeToBlack = true;
          nextState = State.STARTING_NEW_GAME;
          activity.fadeOutAd();
        }
        else if (2 == ndx) goToMenuAct.run();
      }
      
    }, activity.areAdsEnabled());
    
    menuFinishedRun = new InGameMenu(surface, 
        r.getString(R.string.run_finished), 
        new String[] { r.getString(R.string.next_run), r.getString(R.string.menu_upgrades), r.getString(R.string.return_to_menu) }, 
        new InGameMenu.ActionCallback() {
    
      public void doAction(int ndx) {
        surface.setOnTouchListener(null);
        if (0 == ndx) 
        {
          // Before the next run starts, the run config switches to the one prepared for it.
          config = nextRunConfig;
          fadeToBlack = true;
          nextState = State.STARTING_NEW_GAME;
          activity.fadeOutAd();
        }
        else if (1 == ndx) activity.showBuyUpgrades();
        else if (2 == ndx) goToMenuAct.run();
      }
      
    }, activity.areAdsEnabled());
    
    menuFinishedStage = new InGameMenu(surface, 
        r.getString(R.string.stage_finished), 
        new String[] { r.getString(R.string.menu_upgrades), r.getString(R.string.return_to_menu) }, 
        new InGameMenu.ActionCallback() {
    
      public void doAction(int ndx) {
        surface.setOnTouchListener(null);
        if (0 == ndx) activity.showBuyUpgrades();
        else if (1 == ndx) goToMenuAct.run();
      }
      
    }, activity.areAdsEnabled());
    
    mainMenu = new MainMenu(surface, activity, this, labels);
    surface.setOnTouchListener(mainMenu);

    // random points inside the unit sphere, pushed out to radius 4 or 5
    bgStarsVertices = GLUtils.allocateIntBuffer(200 * 12);
    Random rand = new Random();
    for (int i = 0; i < 200; ++i)
    {
      float x = -1 + 2 * rand.nextFloat(), 
            y = -1 + 2 * rand.nextFloat(), 
            z = -1 + 2 * rand.nextFloat();
      v.set(x, y, z);
      // This is rejection sampling. Points outside the unit sphere are retried by undoing the
      // increment, so exactly 200 stars are written and the directions stay uniform rather than
      // bunching toward the cube corners.
      if (v.length() > 1) { --i; continue; }
      // Each star is normalised and scaled to radius 4 or radius 5, chosen at random, which places
      // the stars on two shells.
      GLVector.mul(rand.nextBoolean() ? 4 : 5, GLVector.normalize(v), v);
      v.put(bgStarsVertices);
    }
    bgStarsVertices.position(0);
    
    geometryProcessor.start();

    for (int i = 0; i < 16; ++i) hueShift[i] = new GLColor();
    rng = new Random();
    tunnelMesh = new FixedTunnelMesh(rng, false);
    torpedo = new TorpedoEffect();
  }

  public int getScore() { return score; }

  public void setGameConfig(GameConfig run)
  {
    config = run;
    timePerSegment = run.timePerSegment;
    // For example, timePerSegment 133 gives an angular velocity of 157.
    movableAngularVelocity = 290.0f - run.timePerSegment;
    // For example, timePerSegment 100 gives a coefficient of 1000, and 150 gives 800. Longer
    // segments mean slower bouncers.
    bouncersSpeedCoeff = 1000.0f - 4 * (run.timePerSegment - 100.0f);
    // The emitter count steps down as segments get shorter: 133 and above gives 7, 100 to 132
    // gives 6, 80 to 99 gives 4, anything lower gives 3.
    if (timePerSegment >= 133) setupEmiters(7);
    else if (timePerSegment >= 100) setupEmiters(6);
    else if (timePerSegment >= 80) setupEmiters(4);
    else setupEmiters(3);
  }

  public HashSet<String> getExtensions() {
    return extensions;
  }

  public MainMenu getMainMenu() { return mainMenu; }

  public void setShowSponsors(boolean show) {
    showSponsors = show;
  }

  public GameConfig getGameConfig() { return config; }
  
  public void shutdown()
  {
    geometryProcessor.interrupt();
  }

  public void fadeToMenu(int toffset)
  {
    surface.setOnTouchListener(null);
    fadeToBlack = true;
    // The fade timestamp is shifted by toffset, so the fade can be scheduled to start later than
    // now.
    timestampFade = now + toffset;
    nextState = State.MAIN_MENU;
    mainMenu.restart(false);
  }

  /**
   * The pause is queued onto the GL thread rather than run here, so the state changes on the same
   * thread that renders.
   */
  public void pauseGame() { if (State.IN_PROGRESS == state) surface.queueEvent(pauseAct); }
  public void enableCurrentDialog()
  {
    if (State.GAME_OVER == state || State.PAUSE == state) surface.setOnTouchListener(currentMenu);
  }

  public boolean handleBack(boolean fromZeemote)
  {
    boolean result = true;
    // While a full-screen ad is showing, back presses are consumed and do nothing.
    if (!fullScreenAd)
    {
      if (State.MAIN_MENU == state) result = mainMenu.handleBack(fromZeemote);
      else if (State.GAME_OVER == state || State.STARTING_NEW_GAME == state || State.SPONSORS_DISPLAY == state)
      {
        // Events from Zeemote and events arriving while exiting do not leave these screens.
        if (!fromZeemote && !exiting) surface.queueEvent(goToMenuAct);
      }
      else if (State.IN_PROGRESS == state)
      {
        surface.queueEvent(pauseAct);
      }
      else if (State.PAUSE == state)
      {
        if (!exiting) surface.queueEvent(unpauseAct);
      }
      else throw new RuntimeException("Unknow state !");
    }
    return result;
  }

  public void handleUp()
  {
    if (State.GAME_OVER == state || State.PAUSE == state) { if (!exiting) currentMenu.moveUp(); }
    else if (State.MAIN_MENU == state) mainMenu.moveUp();
  }
  
  public void handleDown()
  {
    if (State.GAME_OVER == state || State.PAUSE == state) { if (!exiting) currentMenu.moveDown(); }
    else if (State.MAIN_MENU == state) mainMenu.moveDown();
  }

  public void handleLeft() { if (State.MAIN_MENU == state) mainMenu.moveLeft(); }
  public void handleRight() { if (State.MAIN_MENU == state) mainMenu.moveRight(); }

  public void handleClick()
  {
    if (State.GAME_OVER == state || State.PAUSE == state) { if (!exiting) currentMenu.click(); }
    else if (State.MAIN_MENU == state) mainMenu.click();
    else if (State.IN_PROGRESS == state) bonusActivated = hasBonus();
  }

  private long getTime() {
    long now = SystemClock.uptimeMillis();
    if (lastTime < 0) lastTime = now;
    // ignore backward jumps and long stalls, reuse previous delta instead
    if (now - lastTime >= 0 && now - lastTime < 200) lastDelta = now - lastTime;
    lastTime = now;
    // The game clock moves by the real delta scaled by timeScale, truncated to whole milliseconds.
    // For example, a 16 ms delta at scale 0.5 adds 8 ms, and 15 ms at scale 0.5 adds 7.
    time += (int) (lastDelta * timeScale);
    return time;
  }

  public void onDrawFrame(GL10 gl) {
    processGeometry = false;
    // This call blocks until the activity's loader has finished before anything is drawn. A
    // failure is only printed, and the frame still goes ahead.
    try { activity.loader.get(); } catch (Exception e) { e.printStackTrace(); }
    // Garbage collection is forced once, on the first frame, so the collection pause is not taken
    // during play.
    if (doGC) { System.gc(); doGC = false; }
    final long now = getTime();
    activity.bgPlayer.update(lastDelta / 1000.0f);
    // Safe mode is enabled only on surfaces at least 480 pixels high, and in-game frames always
    // turn it off.
    surface.setSafeModeEnabled(height >= 480);
    if (fullScreenAd) {
      doFullScreenAd(gl, now);
      // The ad has just finished fading out, so input goes back to the main menu.
      if (!fullScreenAd) {
        surface.setOnTouchListener(mainMenu);
        mainMenu.unlock();
      }
    }
    else if (State.MAIN_MENU == state) {
      if (mainMenu.render(gl, now, width, height))
      {
        // Leaving the main menu shows sponsors only once, because the flag is cleared right away.
        state = showSponsors ? State.SPONSORS_DISPLAY : State.STARTING_NEW_GAME;
        showSponsors = false;
        prepareNewGame(true);
        loadPrefs();
      }
    }
    else {
      surface.setSafeModeEnabled(false);
      doGameFrame(gl, now);
      // If the game frame switched the state to the main menu, the crash streak is reset and an
      // interstitial may be shown.
      if (State.MAIN_MENU == state) {
        crashesInRow = 0;
        lastCrashCfg = null;
        fullScreenAd = activity.showInterstitial("main_menu");
        if (fullScreenAd) {
          surface.setOnTouchListener(l);
          // Setting the close time to Long.MAX_VALUE keeps the ad fully opaque until
          // closeFullscreenAd supplies a real close time.
          timestampAdClose = Long.MAX_VALUE;
        }
      }
    }
  }
  
  public void onPreSwap() {
    // The barrier has two parties. It is waited on only when this frame handed work to the
    // geometry thread, so the buffer swap waits for that thread to finish.
    if (processGeometry) {
      try { outBarier.await(); } catch (Exception e) {}
    }
  }
  
  public void closeFullscreenAd() {
    // The fade-out starts from the last frame time the ad was drawn, because `now` is not updated
    // while the ad is showing.
    timestampAdClose = timestampLast;
  }
  
  private void doFullScreenAd(GL10 gl, final long now) {
    gl.glViewport(0, 0, width, height);

    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();
    GLU.gluOrtho2D(gl, -1, 1, -1, 1);

    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glLoadIdentity();

    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    // The clear colour set here takes effect from the next glClear call onward.
    gl.glClearColor(0, 0, 0, 0);
    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    gl.glEnable(GL10.GL_BLEND);
    gl.glDisable(GL10.GL_DEPTH_TEST);

    if (timestampAd < 0) timestampAd = now;
    timestampLast = now;

    // fade in over 500 ms, fade out for 500 ms after close
    float alpha = 1.0f;
    // For example, 250 ms after the ad appears its alpha is 0.5. 250 ms after close the alpha is
    // also 0.5, and once alpha reaches 0 the ad ends.
    if (now - timestampAd < 500) {
      alpha = (now - timestampAd) / 500.0f;
    }
    else if (now - timestampAdClose > 0) {
      alpha = 1.0f - (now - timestampAdClose) / 500.0f;
      if (alpha <= 0) fullScreenAd = false;
    }
    gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
    AdService.getInstance().renderer(gl, width, height);
  }
  
}
