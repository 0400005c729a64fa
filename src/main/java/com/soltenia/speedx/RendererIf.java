package com.soltenia.speedx;

import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.gamedata.GameConfig;

import java.util.HashSet;

/**
 * Renderer contract: besides drawing it takes navigation input, sensor callbacks and game
 * lifecycle calls from the activity.
 */
public interface RendererIf extends GLSurfaceView.Renderer2, GameActivity.SensorListenerDelegate
{
   public void handleUp();
   public void handleDown();
   public void handleLeft();
   public void handleRight();
   public void handleClick();
   
   /**
    * The renderer will be notified about the back pressed event
    * just before it is stopped. Game (or other states) may choose
    * to handle it differently (ie: move to another state).
    * @param windowInFocus
    * @return true if handled; false otherwise
    */
   public boolean handleBack(boolean windowInFocus);
   
   /**
    * When the game is paused, this renderer won't be rendered anymore
    */
   public void pauseGame();
   
   /**
    * Shutdowns the game engine
    */
   public void shutdown();
   
   public HashSet<String> getExtensions();
   
   public int getScore();
   
   public void setGameConfig(final GameConfig config);
   
   public MainMenu getMainMenu();
   
   public void setShowSponsors(final boolean showSponsors);
   
   public void fadeToMenu(final int pauseBackId);
   
   public void closeFullscreenAd();
   
}
