package com.soltenia.speedx.legacy;
import android.util.FloatMath;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.spritetext.Digits;
import com.soltenia.glu.spritetext.LabelMaker;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.RendererIf;
import com.soltenia.speedx.gamedata.ChallengeModeConfig;
import com.soltenia.speedx.gamedata.GameConfig;
import com.soltenia.speedx.gamedata.Stages;
import com.soltenia.speedx.gamedata.StagesModeRaceConfig;
import java.nio.IntBuffer;
import javax.microedition.khronos.opengles.GL10;

public final class FixedSpeedxRenderer extends FixedItemsManager implements RendererIf {

	private static final GLColor SHIELD_SPOT_COLOR1 = new GLColor(1.0F, 0.7F, 0.2F, 0.6F);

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

	private static enum State {
		IN_PROGRESS,
		SPONSORS_DISPLAY,
		STARTING_NEW_GAME,
		GAME_OVER,
		MAIN_MENU,
		PAUSE
	}

	private final GameActivity activity;
	private GameConfig config;
	private int width;
	private int height;
	private long now;
	private boolean calibrationEnabled = true;
	private LabelMaker labels = new LabelMaker(true, 1024, 1024, true);
	private Digits digits;

	private Digits stageDisplayDigits;
	private State state = State.MAIN_MENU;
	private int score = 0;
	private long timestampStart;

	private int dispTex;
	private int hlTex;
	private int shieldTex;
	private int rechargerTex;
	private int torpedoTex;
	private int phaseShiftTex;
	private int ringTex;
	private int buttonTex;
	private int pauseTex;
	private int batteryTex;

	private int shieldsMax;
	private int shields;
	private int shieldsPrev;
	private float shieldLevel;
	private float prevShieldLevel;
	private int shieldsTimeout;
	private int[] shieldIndCrop;

	private IntBuffer rechargeClock;
	private boolean hasTorpedo;
	private boolean torpedoRecharing;
	private float torpedoRechargeLevel;
	private long timestampTorpedoRecharged;
	private boolean hasRecharger;
	private boolean hasPhaseShift;

	private int bonus;
	private long timestampBonusChanged;
	private long timestampShieldsChange;
	private long timestampShieldsChangeLevel;
	
	private int currentLogo;
	private long timestampLogo;

	private int labelRun;
	private int labelChallenge;
	private int labelSlash;
	private int labelStage;
	private int labelCalibratingSensor;
	private int labelZeemoteConnected;
	private int labelSponsors;
	private int[] logoTexList;
	
	private boolean zoneDisplayLTR;

	private int labelZoneChangeWarning;
	private int[] labelsZoneTimer;
	private int[] labelsZonePrefixes;
	private int zoneCountDown;
	private int targetZone;

	private boolean exiting;

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		// Dithering and perspective correction add nothing to this flat sprite HUD, so they are
		// set for speed.
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
	}

	private void renderHud(GL10 gl, long now) {
		final int dispSize = width / 15;
		// The score panel is four cells wide plus 8 px border; the shields panel is one cell per
		// maximum shield plus 8 px.
		final int ldispWidth = dispSize * 4 + 8;
		final int rdispWidth = shieldsMax * dispSize + 8;
		// HUD sizes are authored for a 320 px tall screen and scaled to the real height.
		final float customScale = height / 320.0F;
		if (State.IN_PROGRESS == state) { // gather shields info
			// Level falls linearly from 1 to 0 over shieldsTimeout ms since the last reset; a zero
			// timeout makes the division infinite or NaN.
			shieldLevel = 1.0F -
					(now - timestampShieldsChangeLevel) / (float)(shieldsTimeout);
			if (shieldLevel < 0.0F) {
				if (shields > 0) {
					--shields;
				}
				timestampShieldsChangeLevel = now;
			}
		}
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		if (activity.isZeemoteEnabled() && activity.getZeemoteBatteryWarning()) {
			gl.glColor4f(1.0F, 1.0F, 1.0F, 0.6F + 0.4F * FloatMath.sin(4.5F * now / 1000.0F));
			if (State.IN_PROGRESS == state || State.STARTING_NEW_GAME == state) {
				GLUtils.drawTexOES(gl, batteryTex, (int)(width - 99.0F * customScale),
						(int)(height - 54.0F * customScale), (int)(54.0F * customScale),
						(int)(54.0F * customScale), TEX64_CROP);
			} else {
				GLUtils.drawTexOES(gl, batteryTex, (int)(width - 54.0F * customScale),
						(int)(height - 54.0F * customScale), (int)(54.0F * customScale),
						(int)(54.0F * customScale), TEX64_CROP);
			}
		}
		if (State.IN_PROGRESS == state || State.STARTING_NEW_GAME == state) {
			int ldIll = 0;
			final int rdIll;
			if (State.STARTING_NEW_GAME == state) {
				// The shields panel slides in from the right edge over the first second, clamped
				// between -8 and rdispWidth px; the pause button fades in from 2.8 s to 3.8 s.
				final float coeff = (now - timestampStart) / 1000.0F;
				rdIll = width - Math.min(Math.max(-8,
					(int)(coeff * rdispWidth - 8.0F)), rdispWidth);
				gl.glColor4f(1.0F, 1.0F, 1.0F, 0.8F * Math.min(1.0F, Math.max(0.0F, coeff - 2.8F)));
				GLUtils.drawTexOES(gl, pauseTex, (int)(width - 40.0F * customScale),
						(int)(height - 40.0F * customScale), (int)(40.0F * customScale),
						(int)(40.0F * customScale), TEX64_CROP);
			} else {
				rdIll = width - rdispWidth;
				gl.glColor4f(1.0F, 1.0F, 1.0F, 0.8F);
				GLUtils.drawTexOES(gl, pauseTex, (int)(width - 40.0F * customScale),
						(int)(height - 40.0F * customScale), (int)(40.0F * customScale),
						(int)(40.0F * customScale), TEX64_CROP);
			}
			renderUpgrades(gl, customScale);
			gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
			// shields display
			GLUtils.drawTexOES(gl, dispTex, rdIll - 8, dispSize / 2 - 8, 16, dispSize + 16, RDISP_CROP_LEFT);
			GLUtils.drawTexOES(gl, dispTex, rdIll + 8, dispSize / 2 - 8, width - 8, dispSize + 16, RDISP_CROP_CENTER);
			//score display
			if (State.STARTING_NEW_GAME == state) {
				final float part = (now - timestampStart) / 1000.0F;
				// The score panel slides in from the left over the first second: part 0 puts it
				// fully offscreen, part 1 or more puts it at x 0.
				ldIll = -(int)(Math.max((ldispWidth + 8) * (1.0F - part), 0.0F));
			}
			GLUtils.drawTexOES(gl, dispTex, ldIll, dispSize / 2 - 8, ldispWidth - 8, dispSize + 16, LDISP_CROP_CENTER);
			GLUtils.drawTexOES(gl, dispTex, ldIll + ldispWidth - 8, dispSize / 2 - 8, 16, dispSize + 16, LDISP_CROP_RIGHT);
			if (hasBonus()) {
				// bonus button
				float coeff1 = (now - timestampBonusChanged) / 250.0F;
				float coeff2 = (now - timestampBonusChanged) / 750.0F;
				coeff2 -= FloatMath.floor(coeff2);
				coeff2 = FloatMath.cos((float)(Math.PI) * coeff2 / 2.0F);
				coeff1 = (coeff1 > 1.0F) ? 1.0F : coeff1;
				final GLColor c = BONUSES_COLORS[bonus];
				gl.glColor4f(c.getRed(), c.getGreen(), c.getBlue(), 0.8F * coeff1);
				final float bonusSize = 64.0F * customScale;
				GLUtils.drawTexOES(gl, buttonTex, (int)(bonusSize / 4.0F),
						(int)(height - 3.0F * (bonusSize / 4.0F)),
						(int)(bonusSize / 2.0F), (int)(bonusSize / 2.0F), TEX64_CROP);

				gl.glColor4f(c.getRed(), c.getGreen(), c.getBlue(), 0.8F * coeff2);
				final float coeff3 = 0.5F * (1.0F - coeff2) + 0.5F;
				final float ringSize = coeff3 * customScale * 64.0F;
				final float ringMargin = (64.0F * customScale - ringSize) / 2.0F;
				// The +0.375 offset nudges the float position before truncation to the integer
				// pixel.
				GLUtils.drawTexOES(gl, ringTex, (int)(ringMargin + 0.375F),
						(int) (height - ringSize - ringMargin + 0.375F),
						(int)(FloatMath.ceil(ringSize)), (int)(FloatMath.ceil(ringSize)), TEX64_CROP);
				gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
			}
			// calibration / controller label background
			if (State.STARTING_NEW_GAME == state &&
					(calibrationEnabled || activity.isZeemoteEnabled())) {
				final int calibrationLabel = activity.isZeemoteEnabled() ?
						labelZeemoteConnected : labelCalibratingSensor;
				final float width1 = customScale * (30.0F + labels.getWidth(calibrationLabel));
				final float height1 = customScale * (10.0F + labels.getHeight(calibrationLabel));
				final float left = width / 2 - width1 / 2.0F;
				final float bottom = height / 3 - height1 / 2.0F;
				int someWidth = (int)(10.0F * customScale);
				// The label fades in over 0.5 s and fades out from 2.2 s to 3.2 s after the start;
				// it is the same timing as the text pass below.
				final float coeff1 = Math.max(0.0F, 1.0F - Math.max(0.0F, ((now - timestampStart) / 1000.0F - 2.2F)));
				final float coeff2 = Math.min(1.0F, (now - timestampStart) / 500.0F);
				// render background
				gl.glColor4f(0.0F, 0.0F, 0.0F, 0.7F * coeff1 * coeff2);
				GLUtils.drawTexOES(gl, hlTex, (int)left + someWidth, (int)bottom, (int)(width1 - someWidth * 2), (int)height1, HL_CROP_CENTER);
			}
		}
		final float zoneTimerTop = 0.88F * height;
		if (State.IN_PROGRESS == state) {
			// shields indicator rendering
			if (now - timestampShieldsChange < 250) {
				final long delta = now - timestampShieldsChange;
				final float coeff1 = delta / 250.0F;
				// Gaining shields: already-held spots finish filling and new spots grow in over
				// 250 ms. Losing: lost spots fade and swell to 1.5x while the rest show the
				// current level.
				if (shieldsPrev < shields) {
					renderShieldInd(gl, 0, shieldsPrev, 0.75F, 1.0F, Math.min(1.0F, prevShieldLevel + coeff1));
					renderShieldInd(gl, shieldsPrev, shields, 0.75F, 1.0F, coeff1);
				} else {
					renderShieldInd(gl, 0, shields, 0.75F, 1.0F, shieldLevel);
					renderShieldInd(gl, shields, shieldsPrev, 0.75F * (1.0F - coeff1), 1.0F + 0.5F * coeff1, prevShieldLevel);
				}
			} else if (shields > 0) {
				renderShieldInd(gl, 0, shields, 0.75F, 1.0F, shieldLevel);
			}
			
			// render zone text timer background
			if (zoneCountDown > 0) {
				final float width1 = 0.8F * width;
				final float height1 = 1.2F * customScale * labels.getHeight(labelZoneChangeWarning) +
						labels.getHeight(labelsZonePrefixes[targetZone]) * customScale +
						20.0F * customScale;
				final float left = width / 2 - width1 / 2.0F;
				final float bottom = (zoneTimerTop + labels.getHeight(labelZoneChangeWarning) * customScale / 2.0F +
						10.0F * customScale) - height1;
				int someWidth = (int)(30.0F * customScale);
				gl.glColor4f(0.0F, 0.0F, 0.0F, 0.3F);
				GLUtils.drawTexOES(gl, hlTex, (int)left, (int)bottom, someWidth, (int)height1, HL_CROP_LEFT);
				GLUtils.drawTexOES(gl, hlTex, (int)left + someWidth, (int)bottom, (int)(width1 - someWidth * 2), (int)height1, HL_CROP_CENTER);
				GLUtils.drawTexOES(gl, hlTex, (int)left + (int)(width1 - someWidth), (int)bottom, someWidth, (int)height1, HL_CROP_RIGHT);
			}

			gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
			final float scale = height / 480.0F;
			// All label and digit draws must sit between beginDrawing and endDrawing.
			labels.beginDrawing(gl, width, height);
			digits.draw(gl, ldispWidth - 4, dispSize, scale,
					LabelMaker.Anchor.CENTER_RIGHT, score);
			
			// render zone change warning
			if (zoneCountDown > 0) {
				gl.glColor4f(1.0F, 0.2F, 0.2F, 0.8F);
				labels.draw(gl, width / 2, zoneTimerTop, customScale, LabelMaker.Anchor.CENTER, labelZoneChangeWarning);
				// labelsZoneTimer is indexed by zoneCountDown-1, so the countdown must not exceed
				// the array length.
				final float timerWidth = 1.05F * customScale * labels.getWidth(labelsZoneTimer[zoneCountDown - 1]);
				final float zoneNameWidth = customScale * labels.getWidth(labelsZonePrefixes[targetZone]);
				final float total = timerWidth + zoneNameWidth;
				// In LTR order the pair is right-anchored and laid out right to left so it stays
				// centred; the other branch lays it out left to right from the left edge.
				if (zoneDisplayLTR) {
					final float roff = width - (width - total) / 2.0F;
					labels.draw(gl, roff, zoneTimerTop - 1.2F * customScale * labels.getHeight(labelZoneChangeWarning), customScale, LabelMaker.Anchor.CENTER_RIGHT, labelsZoneTimer[zoneCountDown - 1]);
					labels.draw(gl, roff - timerWidth, zoneTimerTop - 1.2F * customScale * labels.getHeight(labelZoneChangeWarning), customScale, LabelMaker.Anchor.CENTER_RIGHT, labelsZonePrefixes[targetZone]);
				} else {
					final float loff = (width - total) / 2.0F;
					labels.draw(gl, loff, zoneTimerTop - 1.2F * customScale * labels.getHeight(labelZoneChangeWarning), customScale, LabelMaker.Anchor.CENTER_LEFT, labelsZoneTimer[zoneCountDown - 1]);
					labels.draw(gl, loff + timerWidth, zoneTimerTop - 1.2F * customScale * labels.getHeight(labelZoneChangeWarning), customScale, LabelMaker.Anchor.CENTER_LEFT, labelsZonePrefixes[targetZone]);
				}
			}

			labels.endDrawing(gl);
		}
		if (State.STARTING_NEW_GAME == state) {
			// rendering text
			final float coeff1 = Math.max(0.0F, 1.0F - Math.max(0.0F, ((now - timestampStart) / 1000.0F - 2.2F)));
			final float coeff2 = Math.min(1.0F, (now - timestampStart) / 500.0F);
			gl.glColor4f(0.9F, 0.9F, 0.9F, 0.9F * coeff1 * coeff2);
			labels.beginDrawing(gl, width, height);
			if (calibrationEnabled || activity.isZeemoteEnabled()) {
				final int calibrationLabel = activity.isZeemoteEnabled() ?
						labelZeemoteConnected : labelCalibratingSensor;
				labels.draw(gl, width / 2, height / 3, customScale, LabelMaker.Anchor.CENTER,
						calibrationLabel);
			}

			if (config instanceof StagesModeRaceConfig) {
				final int stage = Stages.getRaceStage(config);
				final int run = Stages.getCurrentRaceNumber(stage);

				final float labelStageWidth = customScale * labels.getWidth(labelStage);
				final float labelRunWidth = customScale * labels.getWidth(labelRun);
				final float labelSlashWidth = customScale * labels.getWidth(labelSlash);
				final float digitAdvX = customScale * stageDisplayDigits.getMaxDigitWidth();
				final float widthStage = 2 * customScale * stageDisplayDigits.getMaxDigitWidth();
				final float widthRun = 2 * customScale * stageDisplayDigits.getMaxDigitWidth();
				final float total = labelStageWidth + labelRunWidth + labelSlashWidth + widthStage +
						widthRun + digitAdvX;
				float left = (width - total) / 2.0F;
				final float ypos = height * 3 / 5;

				labels.draw(gl, left, ypos, customScale, LabelMaker.Anchor.CENTER_LEFT, labelStage);
				// Stage and run numbers are padded to two digits, each given two max-digit widths,
				// plus half a digit of gap after each label.
				left += digitAdvX / 2.0F + labelStageWidth;
				// Stage and run are zero-based, so 1 is added for display.
				stageDisplayDigits.draw(gl, left, ypos, customScale, LabelMaker.Anchor.CENTER_LEFT, stage + 1, 2);
				left += widthStage;
				labels.draw(gl, left, ypos, customScale, LabelMaker.Anchor.CENTER_LEFT, labelSlash);
				left += labelSlashWidth;
				labels.draw(gl, left, ypos, customScale, LabelMaker.Anchor.CENTER_LEFT, labelRun);
				left += digitAdvX / 2.0F + labelRunWidth;
				stageDisplayDigits.draw(gl, left, ypos, customScale, LabelMaker.Anchor.CENTER_LEFT, run + 1, 2);
			} else if (config instanceof ChallengeModeConfig) {
				final float ypos = height * 3 / 5;
				labels.draw(gl, width / 2, ypos, customScale, LabelMaker.Anchor.CENTER, labelChallenge);
			}

			labels.endDrawing(gl);
		}
		// Each logo lasts 3 s: 0.5 s fade-in, 2 s hold, 0.5 s fade-out. After the last one the
		// state moves to STARTING_NEW_GAME and the start time is reset.
		if (State.SPONSORS_DISPLAY == state && !exiting) { // rendering sponsor logo
			final float t = (now - timestampLogo) / 1000.0F;
			float coeff1 = 1.0F;
			if (t < 0.5F) {
				coeff1 = t / 0.5F;
			} else if (t > 2.5F && t < 3.0F) {
				coeff1 = 1.0F - (t - 2.5F) / 0.5F;
			} else if (t >= 3.0F) {
				++currentLogo;
				timestampLogo = now;
				coeff1 = 0.0F;
			}
			// Checked after the increment so the index into logoTexList stays in range; an empty
			// list starts the game at once.
			if (currentLogo >= logoTexList.length) {
				state = State.STARTING_NEW_GAME;
				timestampStart = now;
			} else {
				final float scale = height / 480.0F;
				// The "sponsors" label fades over the whole sequence (3 s per logo). This assumes
				// timestampStart was set when the sequence began.
				final float dur = logoTexList.length * 3.0F;
				final float sinceStart = (now - timestampStart) / 1000.0F;
				gl.glColor4f(1.0F, 0.7F, 0.17F, 0.99F);
				if (sinceStart < 0.5F) {
					gl.glColor4f(1.0F, 0.7F, 0.17F, 0.8F * (sinceStart / 0.5F));
				} else if (sinceStart > dur - 0.5F) {
					gl.glColor4f(1.0F, 0.7F, 0.17F, 0.99F * (1.0F - ((sinceStart - (dur - 0.5F)) / 0.5F)));
				}
				labels.beginDrawing(gl, width, height);
				labels.draw(gl, width / 2, 0.85F * height, customScale, LabelMaker.Anchor.CENTER, labelSponsors);
				labels.endDrawing(gl);
				
				gl.glEnable(GL10.GL_BLEND);
				gl.glColor4f(1.0F, 1.0F, 1.0F, coeff1);
				// coeff1 scales only the width, so the logo squeezes horizontally about its centre
				// as it fades.
				GLUtils.drawTexOES(gl, logoTexList[currentLogo],
						(int)((width - 440.0F * scale * coeff1) / 2.0F),
						(int)((height - 220.0F * scale) / 2.0F),
						(int)(440.0F * scale * coeff1), (int)(220.0F * scale), SPONSOR_LOGO_CROP);
			}
		}
		// Blend is disabled on every path, even when this method did not enable it.
		gl.glDisable(GL10.GL_BLEND);
	}

	private void renderUpgrades(GL10 gl, float scale) {
		final int margin = (int)(12.0F * scale / 2.0F);
		if (hasRecharger) {
			GLUtils.drawTexOES(gl, rechargerTex, margin, (int)(height - (112.0F + margin) * scale),
					(int)(48.0F * scale), (int)(48.0F * scale), TEX256_CROP);
		}
		if (hasTorpedo) {
			if (now - timestampTorpedoRecharged < 250L) {
				final float coeff = (now - timestampTorpedoRecharged) / 250.0F;
				gl.glColor4f(1.0F, 1.0F, 1.0F, 0.8F * (1.0F - coeff));
				renderRechargeClock(gl, 1.0F, margin + 48.0F * scale / 2.0F, height - (172.0F + margin) * scale + 48.0F * scale / 2.0F, scale, 1.0F * (1.0F - coeff));
				gl.glColor4f(1.0F, 1.0F, 1.0F, 0.2F + 0.6F * coeff);
				GLUtils.drawTexOES(gl, torpedoTex, margin, (int)(height - (172.0F + margin) * scale),
					(int)(48.0F * scale), (int)(48.0F * scale), TEX256_CROP);
			} else {
				GLUtils.drawTexOES(gl, torpedoTex, margin, (int)(height - (172.0F + margin) * scale),
					(int)(48.0F * scale), (int)(48.0F * scale), TEX256_CROP);
			}
		} else if (torpedoRecharing) {
			gl.glColor4f(1.0F, 1.0F, 1.0F, 0.2F);
			GLUtils.drawTexOES(gl, torpedoTex, margin, (int)(height - (172.0F + margin) * scale),
				(int)(48.0F * scale), (int)(48.0F * scale), TEX256_CROP);
			gl.glColor4f(1.0F, 1.0F, 1.0F, 0.8F);
			renderRechargeClock(gl, torpedoRechargeLevel, margin + 48.0F * scale / 2.0F, height - (172.0F + margin) * scale + 48.0F * scale / 2.0F, scale, 1.0F);
		}
		if (hasPhaseShift) {
			GLUtils.drawTexOES(gl, phaseShiftTex, margin, (int)(height - (232.0F + margin) * scale),
					(int)(48.0F * scale), (int)(48.0F * scale), TEX256_CROP);
		}
	}

	private void renderRechargeClock(GL10 gl, float level, float x, float y, float scale, float alpha) {
		// Vertex count is always even and grows in pairs: level 0.5 gives 20*0.5=10, so 10*2+2=22
		// vertices. Below 0.05 the count is 2, too few for a strip, so nothing is drawn.
		final int count = ((int)(20.0F * level)) * 2 + 2;
		if (count >= 4) {
			// Texturing is off for the untextured strip and must be restored afterwards, or later
			// sprite draws would be affected.
			gl.glDisable(GL10.GL_TEXTURE_2D);

			gl.glMatrixMode(GL10.GL_PROJECTION);
			// Both matrices are pushed and popped in pairs so the caller's projection and
			// modelview survive; the order of pops mirrors the pushes.
			gl.glPushMatrix();
			gl.glLoadIdentity();
			// Pixel-space ortho projection, so x, y and scale are in screen pixels like the
			// drawTexOES calls.
			gl.glOrthof(0.0F, width, 0.0F, height, 0.0F, 1.0F);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glTranslatef(x, y, 0.0F);
			gl.glScalef(scale, scale, 1.0F);
			// rechargeClock holds 16.16 fixed-point xyz triples, read with GL_FIXED.
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, rechargeClock);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, count);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPopMatrix();
			
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
	}

	private void renderShieldInd(GL10 gl, int from, int to, float alpha, float zoom, float level) {
		final float cellSize = width / 15;
		final float margin = 0.05F * cellSize;
		final float zoomedSize = zoom * cellSize;
		final float zoomOffset = (zoomedSize - cellSize) / 2.0F;
		// Starts at the same left edge as the shields display (width - rdispWidth), then steps one
		// cell per shield index.
		float xpos = width - (shieldsMax * cellSize + 8.0F) + from * cellSize;

		gl.glColor4f(SHIELD_SPOT_COLOR1.getRed(), SHIELD_SPOT_COLOR1.getGreen(), SHIELD_SPOT_COLOR1.getBlue(), alpha);
		
		for (int i = from; i < to; ++i) {
			final float sx;
			if (i == to - 1) {
				// last spot is cropped to the current level
				shieldIndCrop[2] = (int)(64.0F * level);
				sx = zoomedSize * level;
			} else {
				shieldIndCrop[2] = 64;
				sx = zoomedSize;
			}

			GLUtils.drawTexOES(gl, shieldTex, (int)(xpos - zoomOffset + margin / 2.0F),
				(int)(cellSize / 2.0F - zoomOffset + margin),
				(int)(0.9F * sx), (int)(0.9F * zoomedSize), shieldIndCrop);

			xpos += cellSize;
		}
	}
}
