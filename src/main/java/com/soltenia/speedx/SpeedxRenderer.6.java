package com.soltenia.speedx;

import android.util.FloatMath;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.spritetext.Digits;
import com.soltenia.glu.spritetext.LabelMaker;
import com.soltenia.speedx.gamedata.ChallengeModeConfig;
import com.soltenia.speedx.gamedata.GameConfig;
import com.soltenia.speedx.gamedata.Stages;
import com.soltenia.speedx.gamedata.StagesModeRaceConfig;
import javax.microedition.khronos.opengles.GL10;

final class SpeedxRenderer extends ItemsManager implements RendererIf {
	private static final int[] TEX256_CROP;
	private static final int[] TEX64_CROP;
	private static final int[] RDISP_CROP_LEFT;
	private static final int[] RDISP_CROP_CENTER;
	private static final int[] LDISP_CROP_RIGHT;
	private static final int[] LDISP_CROP_CENTER;
	
	private static final int[] HL_CROP_LEFT;
	private static final int[] HL_CROP_CENTER;
	private static final int[] HL_CROP_RIGHT;
	private static final int[] SPONSOR_LOGO_CROP;
	private static final GLColor[] BONUSES_COLORS;
	
	private int targetZone;
	private int[] labelsZonePrefixes;

	private State state = State.MAIN_MENU;
	private int score = 0;
	private int displayedScore = -1;
	private boolean isChallengeMode = false;
	private float dt = 0.0f;
	private GameConfig config;
	private boolean calibrationEnabled = true;
	
	private boolean exiting;
	
	private long timestampStart;
	private long timestampShieldsChange, timestampBonusChanged;
	private long timestampShieldsChangeLevel;
	private float prevShieldLevel, shieldLevel;
	private int  shields, shieldsMax, shieldsPrev, shieldsTimeout;
	private int bonus;
	private int batteryTex, dispTex, hlTex, buttonTex, focusTex, pauseTex, ringTex;
	
	private float labelHighScorePosY;
	private boolean addHighScore;
	private int labelHighScore, labelBestScore, labelSponsors;
	private int labelRun, labelStage, labelChallenge, labelSlash;
	private int labelBeatScore, labelChallengeCompleted, labelCalibratingSensor, labelZeemoteConnected;
	private int labelZoneChangeWarning;
	private boolean zoneDisplayLTR;
	private int[] labelsZoneTimer;
	private int zoneCountDown;
	private Digits digits, stageDisplayDigits;
	
	private long timestampLogo;
	private int[] logoTexList;
	private int currentLogo;
	
	private enum State { IN_PROGRESS, SPONSORS_DISPLAY, STARTING_NEW_GAME, GAME_OVER, MAIN_MENU, CRASH, PAUSE }
	
	private int width, height;
	private final GameActivity activity;
	private LabelMaker labels = new LabelMaker(true, 1024, 1024, true);

	
	private void renderHud(GL10 gl, long timestamp) {
		
		int digitsWidth = width / 15;
		int RDISP_WIDTH = digitsWidth*4 + 8;
		int SHIELDS_DISP_WIDTH = shieldsMax*digitsWidth + 8;
		float scale = height / (float)320;
		float scaleTextLabel = height / (float)385;
		
		if (State.IN_PROGRESS == state) {
			// Shield level falls linearly from 1 to 0 over shieldsTimeout ms since the last level
			// reset; e.g. timeout 5000 and 2500 ms elapsed gives 0.5. A zero timeout divides by
			// zero in float and yields infinity or NaN, never an exception.
			shieldLevel = 1.0f - (timestamp - timestampShieldsChangeLevel) / (float)(shieldsTimeout);
			if (shieldLevel < 0.0f) {
				// When the level runs out, one shield is lost and the clock restarts, so the level
				// refills to 1 on the next frame; at zero shields only the clock restarts.
				if (shields > 0)
					--shields;
				timestampShieldsChangeLevel = timestamp;
			}
		}
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		
		// Draw "focus" overlay
		GLUtils.drawTexOES(gl, focusTex, 0, 0, width, height, TEX256_CROP);
		
		if (activity.isZeemoteEnabled() && activity.getZeemoteBatteryWarning()) {
			gl.glColor4f(1, 1, 1, 0.6f + 0.4f * FloatMath.sin(4.5f * timestamp/1000));
			if (State.IN_PROGRESS == state || State.STARTING_NEW_GAME == state)
				GLUtils.drawTexOES(gl, batteryTex, (int)(width-  99*scale), (int)(height-54*scale), (int)(54*scale), (int)(54*scale), TEX64_CROP);
			else
				GLUtils.drawTexOES(gl, batteryTex, (int)(width-54*scale), (int)(height-54*scale), (int)(54*scale), (int)(54*scale), TEX64_CROP);
		}			
		
		if (State.IN_PROGRESS == state || State.STARTING_NEW_GAME == state) {
			
			int xpos;
			if (State.STARTING_NEW_GAME == state) {
				float coeff = (timestamp - timestampStart) / (float)(1000);
				// During the start animation the shields panel slides in from the right edge over
				// one second: coeff 0 puts it at width+8, coeff 1 or more stops it at
				// width-SHIELDS_DISP_WIDTH.
				xpos = width - Math.min(Math.max(-8, (int)(coeff*(SHIELDS_DISP_WIDTH) - 8.0f)), SHIELDS_DISP_WIDTH);
				// The pause button stays invisible until 2.8 s after start, then fades to 0.8
				// alpha over the next second.
				gl.glColor4f(1, 1, 1, 0.8F * Math.min(1, Math.max(0, coeff-2.8f)));
			} else {
				xpos = width - SHIELDS_DISP_WIDTH;
				gl.glColor4f(1, 1, 1, 0.8f);
			}
			
			// Draw pause button
			GLUtils.drawTexOES(gl, pauseTex, (int)(width-40*scale), (int)(height-40*scale), (int)(40*scale), (int)(40*scale), TEX64_CROP);
			
			renderUpgrades(gl, scale);
			
			gl.glColor4f(1,1,1,1);
			// Draw shields display base
			GLUtils.drawTexOES(gl, dispTex, xpos - 8 + 0, digitsWidth/2 - 8, 16, digitsWidth + 16, RDISP_CROP_LEFT);
			GLUtils.drawTexOES(gl, dispTex, xpos - 8 + 16, digitsWidth/2 - 8, width - 8, digitsWidth + 16, RDISP_CROP_CENTER);
		
			int xposr;
			if (State.STARTING_NEW_GAME == state) {
				float coeff = (timestamp - timestampStart) / (float)(1000);
				// The score panel slides in from the left, shrinking its offset from RDISP_WIDTH+8
				// toward the resting -3 during the first second.
				xposr = -(int)Math.max((RDISP_WIDTH + 8)*(1.0f - coeff), 3);
			} else {
				xposr = -3;
			}
			GLUtils.drawTexOES(gl, dispTex, xposr, digitsWidth/2 - 8, RDISP_WIDTH - 8, digitsWidth + 16, LDISP_CROP_CENTER);
			GLUtils.drawTexOES(gl, dispTex, xposr + RDISP_WIDTH - 8, digitsWidth/2 - 8, 16, digitsWidth + 16, LDISP_CROP_RIGHT);
		
			// Display bonus
			if (hasBonus()) {
				float coeff1 = (timestamp - timestampBonusChanged)/(float)(250);
				float coeff2 = (timestamp - timestampBonusChanged)/(float)(750);
				// The ring phase repeats every 750 ms: the fractional part maps through
				// cos(pi*x/2), so coeff2 goes from 1 down to 0 and jumps back to 1.
				coeff2 = FloatMath.cos((float)Math.PI*(coeff2 - FloatMath.floor(coeff2)) / 2);
				// The bonus button fades in over 250 ms after the bonus changes and then stays at
				// full strength.
				if (coeff1 > 1)
					coeff1 = 1;
				// bonus is used directly as an index, so it must lie within BONUSES_COLORS
				// whenever hasBonus() is true.
				GLColor c = BONUSES_COLORS[bonus];
				gl.glColor4f(c.getRed(), c.getGreen(), c.getBlue(), 0.8F*coeff1);
				float bonusSize = 64*scale;
				GLUtils.drawTexOES(gl, buttonTex, (int)(bonusSize/4), (int)(height-3*bonusSize/4), (int)(bonusSize/2), (int)(bonusSize/2), TEX64_CROP);
				gl.glColor4f(c.getRed(), c.getGreen(), c.getBlue(), 0.8F*coeff2);
				// The ring grows from half size at coeff2 = 1 to full 64*scale at coeff2 = 0; the
				// margin keeps it centred in the 64*scale square.
				final float ringSize = (0.50f*(1-coeff2) + 0.50f)*scale*64;
				final float ringMaring = (64*scale - ringSize) / 2;
				// 0.375 is added before truncation and the size is rounded up so the ring is not
				// clipped by pixel snapping.
				GLUtils.drawTexOES(gl, ringTex, (int)(ringMaring+0.375f), (int)(height-ringSize-ringMaring+0.375f), (int)FloatMath.ceil(ringSize), (int)FloatMath.ceil(ringSize), TEX64_CROP);
				gl.glColor4f(1,1,1,1);
			}
			
			if ((State.STARTING_NEW_GAME == state) && (calibrationEnabled || activity.isZeemoteEnabled())) {
				int labelId;
				if (activity.isZeemoteEnabled()) {
					labelId = labelZeemoteConnected;
				} else
					labelId = labelCalibratingSensor;
				float lWidth = scaleTextLabel*(30+labels.getWidth(labelId));
				float lHeight = scaleTextLabel*(10+labels.getHeight(labelId));
				float lLeft = width / 2 - lWidth/2;
				float lBottom = height / 3 - lHeight/2;
				int side = (int)(10*scaleTextLabel);
				// Fades out between 2.2 s and 3.2 s after start while scoeff fades in over the
				// first 0.5 s; the background uses both so it appears and leaves together with its
				// label.
				float coeff = Math.max(0, 1.0f - Math.max(0, (timestamp-timestampStart)/(float)1000 - 2.2f));
				float scoeff = Math.min(1, (timestamp-timestampStart)/(float)500);
				gl.glColor4f(0F, 0F, 0F, 0.7F*coeff*scoeff);
				GLUtils.drawTexOES(gl, hlTex, (int)lLeft+side, (int)lBottom, (int)(lWidth-side*2), (int)lHeight, HL_CROP_CENTER);
			}		
			// Draw scores with high score (if any) label
			if ((State.IN_PROGRESS == state) || (State.STARTING_NEW_GAME == state)) {
					
				// A local copy shadows the field; the label chosen here must match the one chosen
				// when the text is drawn further down, or the backdrop and text will differ in
				// width.
				int labelHighScore = this.labelHighScore;
				int labelId = labelHighScore;  
				// A challenge config outside challenge mode keeps the high score label.
				if (config instanceof ChallengeModeConfig) {
					if (isChallengeMode)
						if (score < ((ChallengeModeConfig)config).GetContenderResult())
							labelId = labelBeatScore;
						else
							labelId = labelChallengeCompleted;
				} else {
					labelId = labelBestScore;
				}
			
				float scoreWidth = 0.0f;
				// Room for the score digits is only reserved for labels followed by a number, and
				// only after a score has been loaded (displayedScore starts at -1).
				if ((labelId == labelBeatScore || labelId == labelBestScore) && (displayedScore >= 0))
					scoreWidth = (30 + digits.getWidth(displayedScore))*scaleTextLabel/2.8f;
				float lWidth = scaleTextLabel*(30+labels.getWidth(labelId)) + scoreWidth;
				float lHeight = scaleTextLabel*(10+labels.getHeight(labelId));
				float lLeft = width / 2 - lWidth/2;
				float lBottom = height / 2.3f - lHeight/2;
				int side = (int)(10*scaleTextLabel);
				float coeff = Math.max(0, 1.0f - Math.max(0, (timestamp-timestampStart)/(float)1000 - 2.2f));
				float scoeff = Math.min(1, (timestamp-timestampStart)/(float)500);
				gl.glColor4f(0, 0, 0, 0.7f*scoeff);
				GLUtils.drawTexOES(gl, hlTex, (int)lLeft+side, (int)(lBottom-labelHighScorePosY), (int)(lWidth-side*2), (int)lHeight, HL_CROP_CENTER);
			}
		}
		
		if (State.IN_PROGRESS == state) {
			// Draw shields indicators
			float zoneWarningTop = height*0.88f;
			// For 250 ms after a shield count change the indicators animate: gained shields grow
			// in, lost ones fade out while expanding by up to half.
			if (timestamp - timestampShieldsChange < 250) {
				float coeff = (timestamp - timestampShieldsChange) / (float)(250);
				if (shieldsPrev < shields) {
					renderShieldInd(gl, 0, shieldsPrev, 0.75f, 1.0f, Math.min(1.0f, prevShieldLevel + coeff));
					renderShieldInd(gl, shieldsPrev, shields, 0.75f, 1.0f, coeff);
				} else {
					renderShieldInd(gl, 0, shields, 0.75f, 1, shieldLevel);
					renderShieldInd(gl, shields, shieldsPrev, 0.75f * (1.0f - coeff), 1.0f + 0.5f*coeff, prevShieldLevel);
				}
			} else if (shields > 0) {
				renderShieldInd(gl, 0, shields, 0.75f, 1.0f, shieldLevel);
			}
			
			if (zoneCountDown > 0) {
				float lWidth = 0.8f * width;
				float lHeight = 1.2f*scale*labels.getHeight(labelZoneChangeWarning) + labels.getHeight(labelsZonePrefixes[targetZone])*scale + 20*scale;
				float lLeft = width / 2 - lWidth/2;
				float lBottom = zoneWarningTop + labels.getHeight(labelZoneChangeWarning)*scale/2 + 10*scale - lHeight;
				int side = (int)(30*scale);
				gl.glColor4f(0F, 0F, 0F, 0.3F);
				GLUtils.drawTexOES(gl, hlTex, (int)lLeft, (int)lBottom, side, (int)lHeight, HL_CROP_LEFT);
				GLUtils.drawTexOES(gl, hlTex, (int)lLeft+side, (int)lBottom, (int)(lWidth-side*2), (int)lHeight, HL_CROP_CENTER);
				GLUtils.drawTexOES(gl, hlTex, (int)lLeft+(int)(lWidth-side), (int)lBottom, side, (int)lHeight, HL_CROP_RIGHT);
			}
			gl.glColor4f(1,1,1,1);
			// Draw scores
			float scale2 = height / (float)480;
			labels.beginDrawing(gl, width, height);
			digits.draw(gl, RDISP_WIDTH-4, digitsWidth, scale2, LabelMaker.Anchor.CENTER_RIGHT, score);
			if (zoneCountDown > 0) {
				// Draw zone change warning
				gl.glColor4f(1, 1, 1, 0.8f);
				labels.draw(gl, width/2, zoneWarningTop, scale, LabelMaker.Anchor.CENTER, labelZoneChangeWarning);
				// zoneCountDown is used as a 1-based index into labelsZoneTimer, so it must not
				// exceed that array's length.
				float timerWidth = 1.05f*scale*labels.getWidth(labelsZoneTimer[zoneCountDown - 1]);
				float zoneNameWidth = scale*labels.getWidth(labelsZonePrefixes[targetZone]);
				float total = (timerWidth + zoneNameWidth);
				// In left-to-right order the timer sits at the right and the zone name is placed
				// before it; otherwise the order is reversed from the left. Both cases centre the
				// pair using their total width.
				if (zoneDisplayLTR) {
					float roff = width - (width - total)/2; 
					labels.draw(gl, roff, zoneWarningTop - 1.2f*scale*labels.getHeight(labelZoneChangeWarning), scale, LabelMaker.Anchor.CENTER_RIGHT, labelsZoneTimer[zoneCountDown - 1]);
					labels.draw(gl, roff - timerWidth, zoneWarningTop - 1.2f*scale*labels.getHeight(labelZoneChangeWarning), scale, LabelMaker.Anchor.CENTER_RIGHT, labelsZonePrefixes[targetZone]);
				} else {
					float loff = (width - total)/2; 
					labels.draw(gl, loff, zoneWarningTop - 1.2f*scale*labels.getHeight(labelZoneChangeWarning), scale, LabelMaker.Anchor.CENTER_LEFT, labelsZoneTimer[zoneCountDown - 1]);
					labels.draw(gl, loff + timerWidth, zoneWarningTop - 1.2f*scale*labels.getHeight(labelZoneChangeWarning), scale, LabelMaker.Anchor.CENTER_LEFT, labelsZonePrefixes[targetZone]);
				}
			}
			labels.endDrawing(gl);
		}
		
		if ((State.STARTING_NEW_GAME == state) || (State.IN_PROGRESS == state)) {
			float coeff = Math.max(0, 1.0f - Math.max(0, (timestamp-timestampStart)/(float)1000-2.2f));
			float scoeff = Math.min(1, (timestamp-timestampStart)/(float)500);
			gl.glColor4f(0.9f, 0.9f, 0.9f, 0.9f*scoeff);
			labels.beginDrawing(gl, width, height);
			// The score is refreshed once per round, on the first frame in which this block draws.
			if (!addHighScore) {
				this.refreshScore();
				addHighScore = true;
			}
			
			int labelHighScore = this.labelHighScore;
			int pointsLabelId = labelHighScore;  
			if (config instanceof ChallengeModeConfig) {
				if (isChallengeMode)
					if (score < ((ChallengeModeConfig)config).GetContenderResult())
						pointsLabelId = labelBeatScore;
					else
						pointsLabelId = labelChallengeCompleted;
			} else {
				pointsLabelId = labelBestScore;
			}
			
			float scoreWidth = 0.0f;
			if ((displayedScore >= 0) && (pointsLabelId == labelBeatScore || pointsLabelId == labelBestScore)) {
				scoreWidth = digits.getWidth(displayedScore)*scaleTextLabel / (float)2.8;
				// Digits are drawn at 1/2.8 of the label scale just after the label's right half,
				// and the label itself is moved left by half the digit width so the pair is
				// centred.
				digits.draw(gl, width/2 - scoreWidth/2 + labels.getWidth(pointsLabelId)*scaleTextLabel / (float)2, height / (float)2.295 - labelHighScorePosY, scaleTextLabel / (float)2.8, LabelMaker.Anchor.CENTER_LEFT, displayedScore);
			}
			labels.draw(gl, width/2 - scoreWidth/2, height / (float)2.3 - labelHighScorePosY, scaleTextLabel, LabelMaker.Anchor.CENTER, pointsLabelId);
			// After the game starts, the best score label moves up by half the screen height per
			// second until it is one third of the height away from its start.
			if ((State.IN_PROGRESS == state) && (labelHighScorePosY < height / (float)3.0))
				labelHighScorePosY += (height / 2.0f)*dt;
			
			if (State.STARTING_NEW_GAME == state) {
				gl.glColor4f(0.9f, 0.9f, 0.9f, 0.9f*coeff*scoeff);
				
				if (calibrationEnabled || activity.isZeemoteEnabled()) {
					int i;
					if (activity.isZeemoteEnabled()) {
						i = labelZeemoteConnected;
					} else
						i = labelCalibratingSensor;
					labels.draw(gl, width/2, height / 3, scaleTextLabel, LabelMaker.Anchor.CENTER, i);
				}
				if (config instanceof StagesModeRaceConfig) {
					int stage = Stages.getRaceStage(config);
					int run = Stages.getCurrentRaceNumber(stage);
					float stagesWidth = scale*labels.getWidth(labelStage);
					float runWidth = scale*labels.getWidth(labelRun);
					float slashWidth = scale*labels.getWidth(labelSlash);
					float digitWidth = scale*stageDisplayDigits.getMaxDigitWidth();
					float stageNumberWidth = 2*scale*stageDisplayDigits.getMaxDigitWidth();
					float runNumberWidth = 2*scale*stageDisplayDigits.getMaxDigitWidth();
					// The width includes room for two digits of each number plus one extra digit
					// that is split as half-digit gaps before each number, so the whole line is
					// centred.
					float total = stagesWidth + runWidth + slashWidth + stageNumberWidth + runNumberWidth + digitWidth;
					float left = (width - total) / 2;
					float ypos = (height*3)/5;
					labels.draw(gl, left, ypos, scale, LabelMaker.Anchor.CENTER_LEFT, labelStage);
					left += digitWidth/2 + stagesWidth;
					// Stage and run are stored 0-based and shown 1-based with two digits.
					stageDisplayDigits.draw(gl, left, ypos, scale, LabelMaker.Anchor.CENTER_LEFT, stage + 1, 2);
					left += stageNumberWidth;
					labels.draw(gl, left, ypos, scale, LabelMaker.Anchor.CENTER_LEFT, labelSlash);
					left += slashWidth;
					labels.draw(gl, left, ypos, scale, LabelMaker.Anchor.CENTER_LEFT, labelRun);
					left += digitWidth/2 + runWidth;
					stageDisplayDigits.draw(gl, left, ypos, scale, LabelMaker.Anchor.CENTER_LEFT, run + 1, 2);
				} else if (config instanceof ChallengeModeConfig) {
					float ypos = (height*3)/5;
					labels.draw(gl, width/2, ypos, scale, LabelMaker.Anchor.CENTER, labelChallenge);
				}
			}
			labels.endDrawing(gl);
		}
		
		if ((State.SPONSORS_DISPLAY == state) && (!exiting)) {
			// Each logo gets 3 s: a fade in during the first 0.5 s, full visibility until 2.5 s,
			// and a fade out until 3 s, after which the next logo starts at zero.
			float logoT = (timestamp - timestampLogo) / (float)1000;
			float coeff = 1.0F;
			if (logoT < 0.5f)
				coeff = logoT / 0.5f;
			else if ((logoT > 2.5f) && (logoT < 3.0f))
				coeff = 1 - (logoT - 2.5f)/0.5f;
			else if (logoT >= 3.0f) {
				++currentLogo;
				timestampLogo = timestamp;
				coeff = 0.0f;
			}
			// Once every logo has been shown, the game start sequence begins and its clock is
			// reset here, so the start animations count from this frame.
			if (currentLogo >= logoTexList.length) {
				state = State.STARTING_NEW_GAME;
				timestampStart = timestamp;
			} else {
				float scale2 = height / (float)480;
				final float totalDuration = 3.0f*logoTexList.length;			
				// The sponsor caption timing uses timestampStart across all logos, fading in
				// during the first 0.5 s and out during the last 0.5 s of 3 s per logo.
				float t = (timestamp - timestampStart) / (float)1000;
				gl.glColor4f(1.0f, 0.7f, 0.17f, 0.99f);
				if (t < 0.5f) {
					gl.glColor4f(1.0f, 0.7f, 0.17f, 0.8f*(t / 0.5f));
				} else if (t > totalDuration - 0.5f) {
					gl.glColor4f(1.0f, 0.7f, 0.17f, 0.99f*(1.0f - (t - (totalDuration-0.5f)) / (float)(0.5f)));
				}
				labels.beginDrawing(gl, width, height);
				labels.draw(gl, width/2, 0.85f*height, scale, LabelMaker.Anchor.CENTER, labelSponsors);
				labels.endDrawing(gl);
				gl.glEnable(GL10.GL_BLEND);
				gl.glColor4f(1,1,1,coeff);
				// The logo squeezes horizontally about its centre in step with its fade, so at
				// coeff 0 it has zero width.
				GLUtils.drawTexOES(gl, logoTexList[currentLogo], (int)((width - (440*scale2*coeff))/2), (int)((height-220*scale2)/2), (int)(440*scale2*coeff), (int)(220*scale2), SPONSOR_LOGO_CROP);
			}
		}
		// Blending is turned off at the end of every HUD frame, including frames where the logo
		// code enabled it.
		gl.glDisable(GL10.GL_BLEND);
	}
}
