package com.soltenia.speedx;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.spritetext.Digits;
import com.soltenia.glu.spritetext.LabelMaker;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.utils.GlobalSoundPool;
import com.norlania.speedx3d.R;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * InGameMenu class. Options can be selected by finger or by keys, and each option
 * can be disabled or hidden.
 */
public class InGameMenu implements View.OnTouchListener {

    /**
     * Logic callback. The way InGameMenu tells which menu option was selected.
     */
    public static interface ActionCallback {
        /**
         * User has selected menu option with specified ndx (menu item index).
         * @param ndx Index of the selected option
         */
        public void doAction(int ndx);
    }
        
    /**
     * Dialog title label string
     */
    private String title;
    
    /**
     * Options to select from
     */
    private Option[] options;

    /**
     * Logic callback
     */
    private ActionCallback callback;

    /**
     * Current score
     */
    private int currentScore;
    
    /**
     * Your personal best score
     */
    private int personalBest;
    
    /**
     * Score "Current" label ID
     */
    private int currentScoreLabelId;
    
    /**
     * Score "Personal Best" label ID
     */
    private int personalBestLabelId;
    
    /**
     * Dialog title label ID
     */
    private int titleLabelId;
    
    /**
     * Score digits
     */
    private Digits digits;
    
    /**
     * Target surface for option actions
     */
    private GLSurfaceView surface;

    /**
     * Finger state flag
     */
    private boolean fingerDown;
    
    /**
     * Menu rectangle
     */
    private IntBuffer quad;
    
    /**
     * When set, touch events are ignored.
     */
    private static boolean lockFalg = false;


    private boolean hasAd;

    /**
     * One menu option corresponds to one object of this class.
     */
    private class Option implements Runnable {
        /**
         * Index of that option
         */
        private int ndx;
        
        /**
         * Label description
         */
        private String desc;
        
        /**
         * LabelMaker ID of the option's label
         */
        private int labelId;
        
        /**
         * Flag indicates if that option has been selected by button
         */
        private boolean selectedByKey;
        
        /**
         * Flag indicates if that option has been selected by finger
         */
        private boolean selectedByTouch;
        
        /**
         * Dynamic color
         */
        private GLColor out = new GLColor();

        /**
         * Timestamp when select effect started
         */
        private long selectTimestamp;
        
        /**
         * Timestamp when this option was unselected
         */
        private long unselectTimestamp;

        private boolean disabled;

        private boolean hidden;
        
        /**
         * Creates new Option with specified index and label description
         * @param ndx Index of the option
         * @param desc Label description
         */
        public Option(int ndx, String desc) {
            this.ndx = ndx;
            this.desc = desc;
        }

        @Override
        public void run() {
            if (null != callback) {
                callback.doAction(ndx);
            }
        }

        /**
         * Initializes menu label
         * @param gl GL context
         * @param labels Labels
         * @param textPaint Paint
         */
        public void initialize(GL10 gl, LabelMaker labels, Paint textPaint) {
            labelId = labels.add(gl, desc, textPaint, Color.BLACK);
        }
        
        /**
         * Sets color in designated GL context
         * @param gl GL context
         * @param now Current System time (msecs)
         */
        public void setupColor(GL10 gl, long now) {
            // Highlight takes priority over the disabled color. A key selection never lands on a
            // disabled option, but setOptionEnabled can disable an option that is already
            // selected.
            if (selectedByTouch || selectedByKey) {
                gl.glColor4f(MainMenu.HIGHLIGHTED_COLOR.getRed(), 
                             MainMenu.HIGHLIGHTED_COLOR.getGreen(), 
                             MainMenu.HIGHLIGHTED_COLOR.getBlue(), 
                             MainMenu.HIGHLIGHTED_COLOR.getAlpha());
            } else {
                if (disabled) 
                {
                    gl.glColor4f(MainMenu.DISABLED_COLOR.getRed(), 
                                 MainMenu.DISABLED_COLOR.getGreen(), 
                                 MainMenu.DISABLED_COLOR.getBlue(), 
                                 MainMenu.DISABLED_COLOR.getAlpha());                    
                } else {
                    // Fades from highlighted to normal over 300 ms after unselect. For example,
                    // 150 ms after unselect coeff is 0.5.
                    if (now - unselectTimestamp < 300) {
                        float coeff = (float)(now - unselectTimestamp) / 300.0f;
                        
                        GLColor.interpolate(MainMenu.HIGHLIGHTED_COLOR, 
                                            MainMenu.NORMAL_COLOR, coeff, out);
                        gl.glColor4f(out.getRed(), out.getGreen(), out.getBlue(), out.getAlpha());                    
                    } else {
                        gl.glColor4f(MainMenu.NORMAL_COLOR.getRed(), 
                                     MainMenu.NORMAL_COLOR.getGreen(), 
                                     MainMenu.NORMAL_COLOR.getBlue(), 
                                     MainMenu.NORMAL_COLOR.getAlpha());                
                    }
                }
            }
        } // setupColor
        
    } // class Option

    /**
     * Initializes the menu
     * @param surface Callback surface for option actions 
     */
    public InGameMenu(GLSurfaceView surface, String title, String[] options, ActionCallback callback, boolean hasAd) {
        this.surface = surface;
        this.title = title;
        this.callback = callback;
        // The options array must not be empty: render() and getPrev/getNext index the last element
        // directly.
        this.options = new Option[options.length];
        this.hasAd = hasAd;
        for (int i = 0; i < options.length; i++) {
            this.options[i] = new Option(i, options[i]);
        }

        // Four vertices of three coordinates each, in GL_FIXED format. A 16.16 fixed-point value
        // is assumed here, as glVertexPointer uses GL_FIXED.
        quad = GLUtils.allocateIntBufferCount(4 * 3);
        new GLVector(-1.0f, -1.0f, 0.0f).put(quad);
        new GLVector(-1.0f, 1.0f, 0.0f).put(quad);
        new GLVector(1.0f, 1.0f, 0.0f).put(quad);
        new GLVector(1.0f, -1.0f, 0.0f).put(quad);
        // Rewinds so GL reads from the first vertex.
        quad.position(0);
    }

    /**
     * Initializes title, option and score labels and score digits
     * @param gl GL context
     * @param ctx Android context
     * @param labels Labels
     */
    public void initialize(GL10 gl, Context ctx, LabelMaker labels) {

        Paint paint = new Paint();

        // Title
        
        paint.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/quer.ttf"));
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setSubpixelText(true);
        paint.setTextSize(32);
        paint.setColor(0xffffffff);
        // Options and scores reuse this Paint. Only the size and bold setting are changed below,
        // so they keep this typeface and color.
        titleLabelId = labels.add(gl, title, paint, Color.BLACK);

        // Items
        
        paint.setTextSize(22);
        paint.setFakeBoldText(false);
        for (int i = 0; i < options.length; i++) {
            options[i].initialize(gl, labels, paint);
        }

        // Score
        
        paint.setTextSize(9);
        currentScoreLabelId = labels.add(gl, ctx.getResources(), R.string.current_score_label, paint);
        personalBestLabelId = labels.add(gl, ctx.getResources(), R.string.personal_best_label, paint);
        digits = new Digits(gl, labels, paint);

    }

    /**
     * Sets Option enabled or disabled
     * @param ndx Index of that Option
     * @param enabled Option's enabled state
     */
    public void setOptionEnabled(int ndx, boolean enabled) {
        options[ndx].disabled = !enabled;
    }
    
    /**
     * Sets Option hidden or visible
     * @param ndx Index of that Option
     * @param visible Option's visible state
     */
    public void setOptionVisible(int ndx, boolean visible) {
        options[ndx].hidden = !visible;
    }
    
    /**
     * Sets the scores and resets menu state (enables options, clears key selection)
     */
    public void setup(int currentScore, int personalBest) {
        this.currentScore = currentScore;
        this.personalBest = personalBest;
        for (int i = 0; i < options.length; i++) {
            // Clears disabled flags but not hidden flags, so visibility set by setOptionVisible
            // survives across calls.
            options[i].disabled = false;
            options[i].selectedByKey = false;
        }
    }
    
    /**
     * Touch event arrived, stores touch position and finger state
     * @param v Touched view
     * @param event Touch event
     * @return True if event not locked, false otherwise
     */
    public synchronized boolean onTouch(View v, MotionEvent event) {
        boolean res = true;
        // lockFalg is static, so locking affects every InGameMenu instance.
        if (!lockFalg) {
            x = event.getX();
            y = event.getY();
            // Any other action, such as UP or CANCEL, counts as the finger lifting. render() then
            // fires the touched option.
            fingerDown = (event.getAction() == MotionEvent.ACTION_DOWN) || 
                         (MotionEvent.ACTION_MOVE == event.getAction());
        } else    
            res = false;
        // Returning false while locked lets the event go to other listeners.
        return res;        
    }    

    /**
     * Returns currently selected menu option or -1
     * @return Currently selected menu option or -1
     */
    private int getCurrent() {
        // Only key selection counts here; a touch selection is not reported.
        for (int i = options.length - 1; i >= 0; i--) {
            Option o = options[i];
            if (o.selectedByKey) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns prev enabled key selectable option (going up and rolling over the bottom)
     * @param start Starting point
     * @return Previous enabled option or -1 in case we have traversed past starting element
     */
    private int getPrev(int start) {
        int ndx = start;
        // Skips hidden or disabled options, wrapping around. It returns -1 only when every option
        // is skipped. If start itself is selectable, it is returned as is.
        while (options[ndx].hidden || options[ndx].disabled) {
            ndx--;
            if (ndx < 0) {
                ndx = options.length - 1;
            }
            if (ndx == start) {
                ndx = -1;
                break;
            }
        }
        return ndx;
    }

    /**
     * Returns next enabled key selectable option (going down and rolling over the top)
     * @param start Starting point
     * @return Next enabled option or -1 in case we have traversed past starting element
     */
    private int getNext(int start) {
        int ndx = start;
        while (options[ndx].hidden || options[ndx].disabled) {
            ndx++;
            if (ndx > options.length - 1) {
                ndx = 0;
            }
            if (ndx == start) {
                ndx = -1;
                break;
            }
        }
        return ndx;
    }        
    
    /**
     * Move up or down
     */
    private void move(boolean dir) {
        // Key navigation is ignored while a finger is down, since a touch owns the selection.
        if (!fingerDown) {
            int newNdx;
            int current = getCurrent();
            // With nothing selected, moving up starts from the last option and moving down from
            // the first.
            if (-1 == current) {
                if (dir) {
                    newNdx = getPrev(options.length - 1);
                } else {
                    newNdx = getNext(0);
                }                                        
            } else {
                options[current].selectedByKey = false;
                // lastUpdate is the time of the last render(), so key-driven fades use the render
                // clock rather than the system clock.
                options[current].unselectTimestamp = lastUpdate;
                if (dir) {
                    // Step past the option that was just unselected before searching; otherwise
                    // getPrev/getNext would return it again.
                    current--;
                    if (current < 0) {
                        current = options.length - 1;
                    }
                    newNdx = getPrev(current);
                } else {
                    current++;
                    if (current > options.length - 1) {
                        current = 0;
                    }
                    newNdx = getNext(current);
                }
            }
            if (-1 != newNdx) {
                options[newNdx].selectedByKey = true;
                options[newNdx].selectTimestamp = lastUpdate;
                GlobalSoundPool.getInstance().play(R.raw.click, 0.8f, 0.8f);                        
            }
        }
    }
    
    /**
     * Moves up within the list (rolling over the top). Only works with enabled options.
     */
    public synchronized void moveUp() {
        move(true);
    }

    /**
     * Moves down within the list (rolling over the bottom). Only works with enabled options.
     */
    public synchronized void moveDown() {
        move(false);
    }
    
    /**
     * Click current menu option
     */
    public synchronized void click() {
        if (!fingerDown) {
            int current = getCurrent();
            if (-1 != current) {
                GlobalSoundPool.getInstance().play(R.raw.click, 0.8f, 0.8f);                        
                // The action runs on the GL thread via queueEvent, not on the caller's thread.
                surface.queueEvent(options[current]);
            }
        }
    }
    
    /**
     * Locks touch input: touch events are ignored until unlock() is called.
     */
    public static void lock() {
        lockFalg = true;
    }
    
    /**
     * Unlocks touch input. See lock() above.
     */
    public static void unlock() {
        lockFalg = false;
    }
    
    /**
     * Horizontal and vertical location of the touch point
     */
    private float x, y;
    
    /**
     * Time of previous render()
     */
    private long lastUpdate;
    
    /**
     * Renders menu with Finger/Button listeners support.
     * @param gl GL context
     * @param labels Labels
     * @param now Current System time (msecs)
     */
    public synchronized void render(GL10 gl, LabelMaker labels, long now, int w, int h) {
    
        int visibleCount = 0;
        for (int i = options.length - 1; i >= 0; i--) {
            Option o = options[i];
            if (!o.hidden)
                visibleCount++;
        }

        lastUpdate = now;

        // All sizes are designed for a 320-pixel-high screen; k scales labels and offsets to the
        // real height.
        float k = (float)h / 320.0f;
        int o = 0;
        // Menu height is the fraction (0.3 + 0.15 * visibleCount) of the screen; y0 is the gap
        // above it. Example: h=320, 2 visible options, no ad gives 0.6 of the height, so y0 = 320
        // * 0.4 / 2 = 64 pixels.
        int y0 = (int)((float)h * (1 - (0.3f + 0.15f * visibleCount)) / 2.0f) - (int)(getOffset() * k);
        // y1 is the same gap below the menu. The ad offset moves y0 down and y1 up by the same
        // amount, so the layout shifts upward by getOffset() * k pixels.
        int y1 = (int)((float)h * (1 - (0.3f + 0.15f * visibleCount)) / 2.0f) + (int)(getOffset() * k);
        gl.glViewport(0, 0, w, h);

        // Menu background and frame
        
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        // Moves the quad up by the ad offset in normalized device units. The factor 2 is there
        // because the viewport spans 2 units across h pixels, so this matches the pixel shift
        // applied to y0 and y1.
        gl.glTranslatef(0, 2.0f * getOffset() * k / (float)(h), 0);

        // The quad spans -1..1, so scaling by 0.3 + 0.15 * visibleCount gives the same screen
        // fraction as the height used for y0 and y1. Keep the two formulas in step.
        gl.glScalef(0.8f, 0.3f + 0.15f * visibleCount, 1);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        
        gl.glColor4f(0, 0, 0, 0.6f);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, quad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        gl.glDisable(GL10.GL_BLEND);

        gl.glColor4f(1, 0.7f, 0.2f, 0.8f);
        gl.glLineWidth(3);
        gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 4);

        gl.glPopMatrix();
        
        // Labels, laid out downwards from the top of the menu
        
        labels.beginDrawing(gl, w, h);
        gl.glColor4f(1, 0.7f, 0.2f, 0.8f);

        o = h - y0;
        o -= k * labels.getHeight(titleLabelId) / 2.0f + h / 30;
        labels.draw(gl, w / 2, o, k, LabelMaker.Anchor.CENTER, titleLabelId);
        o -= k * labels.getHeight(titleLabelId) / 2.0f;

        gl.glColor4f(1, 1, 1, 1);
        renderScore(gl, labels, w, k, o, currentScoreLabelId, currentScore);
        o -= k * labels.getHeight(currentScoreLabelId);
        // The personal best line is skipped until a positive best exists. The score label row was
        // already advanced, so the option layout does not depend on it.
        if (personalBest > 0) {
            renderScore(gl, labels, w, k, o, personalBestLabelId, personalBest);
        }
        
        gl.glColor4f(1, 1, 1, 0.8f);

        int selectedNdx = -1;
        o = y1;
        
        // A touch overrides key navigation, so any key selection is cleared while the finger is
        // down.
        if (fingerDown) {
            for (int i = options.length - 1; i >= 0; i--) {
                Option option = options[i];
                option.selectedByKey = false;
            }
        }
        
        // Options are laid out upwards from the bottom of the menu
        o += k * labels.getHeight(options[options.length - 1].labelId) / 2.0f + h / 30;
        for (int i = options.length - 1; i >= 0; i--) {
            Option option = options[i];
            if (!option.hidden) {
                if (fingerDown) {
                    // Geometric coordinates of label; touch Y is flipped to GL coordinates
                    float labelX = w / 2;
                    float labelY = o;
                    float labelWidth = k * labels.getWidth(option.labelId);
                    float labelHeight = k * labels.getHeight(option.labelId);
                    // MotionEvent Y grows downward, while the label layout Y grows upward from the
                    // bottom.
                    float newy = h - y;
                    if ((x >= labelX - labelWidth / 2) && (x <= labelX + labelWidth / 2) && 
                        (newy >= labelY - labelHeight / 2) && (newy <= labelY + labelHeight / 2)) {
                        // A disabled option still sets selectedNdx but never becomes
                        // touch-selected, so it is never queued. selectTimestamp is set only on
                        // the first frame of a touch, so the select effect is not restarted while
                        // the finger stays on the option.
                        if (!option.selectedByTouch && !option.disabled) {
                            option.selectedByTouch = true;
                            option.selectTimestamp = now;
                        }
                        selectedNdx = i;
                    }
                } else {
                    // Lifting the finger over a touch-selected option fires it. Its touch
                    // selection is cleared by the loop below, because selectedNdx stays -1 when
                    // the finger is up, so it fires only once.
                    if (option.selectedByTouch) {
                        GlobalSoundPool.getInstance().play(R.raw.click, 0.8f, 0.8f);                        
                        surface.queueEvent(option);
                    }
                }
                o += 1.0f * k * labels.getHeight(option.labelId);
            }
        }
        
        // Anything no longer under the finger is unselected and starts the 300 ms fade back to the
        // normal color in setupColor.
        for (int i = options.length - 1; i >= 0; i--) {
            Option option = options[i];
           if (selectedNdx != i) {
                if (option.selectedByTouch) {
                    option.selectedByTouch = false;
                    option.unselectTimestamp = now;
                }
            }
        }

        o = y1;

        // Option labels, with a fading magnified copy for freshly selected options

        o += k * labels.getHeight(options[options.length - 1].labelId) / 2.0f + h / 30;
        for (int i = options.length - 1; i >= 0; i--) {
            Option option = options[i];
            if (!option.hidden) {
                boolean flag = false;
                float coeff2 = 1.0f;
                float alpha = 1.0f;

                // For 350 ms after selection, a second copy is drawn on top and grows from 1x to
                // 3x scale while its alpha fades to 0. At half time that is 2x scale and alpha 0.5
                // * 0.8.
                if (now - option.selectTimestamp < 350) {
                    flag = true;
                    float coeff1 = (float)(now - option.selectTimestamp) / 350.0f;
                    alpha *= 1.0f - coeff1;
                    coeff2 += 2.0f * coeff1;
                }

                option.setupColor(gl, now);
                labels.draw(gl, w / 2, o, k, LabelMaker.Anchor.CENTER, option.labelId);

                if (flag) {
                    gl.glColor4f(1, 1, 1, alpha * 0.8f);
                    labels.draw(gl, w / 2, o, k, k * coeff2, LabelMaker.Anchor.CENTER, option.labelId);
                }

                o += 1.0f * k * labels.getHeight(option.labelId);
            }

        }

        labels.endDrawing(gl);
        
    }

    /**
     * Renders score label
     * @param gl GL context
     * @param labels Labels
     * @param w Width
     * @param k Scale factor
     * @param top Y coord to render score (top)
     * @param labelId Label ID
     * @param score Score to render
     */
    private void renderScore(GL10 gl, LabelMaker labels, int w, float k, float top, int labelId,
            int score) {
        float dispWidth = k * digits.getWidth(score);
        float sepWidth = k * digits.getWidth(0);
        float labWidth = k * labels.getWidth(labelId);
        float labHeight = k * labels.getHeight(labelId);
        // Centers the row label + one digit-width gap + digits horizontally; the gap is the width
        // of the score 0.
        float xoff = (w - dispWidth  - sepWidth - labWidth) / 2;
        labels.draw(gl, xoff + labWidth / 2, top - labHeight / 2, k, LabelMaker.Anchor.CENTER, labelId);
        xoff += labWidth + sepWidth;
        digits.draw(gl, xoff, top - labHeight / 2, k, LabelMaker.Anchor.CENTER_LEFT, score);
    }

    private float getOffset()
    {
        // Extra space in 320-high units reserved for an ad; it shifts the whole menu up.
        return hasAd ? 20.0f : 0.0f;
    }

}
