/*
 * Collects the settings for a new challenge or a rematch. Difficulty comes from a row of buttons
 * where the disabled button marks the choice. The stake comes from a six-step seek bar, and the
 * dialog shows it against the pouch balance. setRematchChallenge or setNormalChallenge must be
 * called before the dialog starts, because onStart reads those fields to lock the difficulty and
 * to raise the stake to a minimum. The action button passes contestant, difficulty index and stake
 * to the game activity, or opens the get-credits screen when the balance is too low. Pouch updates
 * refresh the credit text on the UI thread, and a nested contestant dialog hands back its pick
 * through its dismiss listener.
 */
package com.soltenia.speedx.dialogs;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.User;
import com.soltenia.speedx.gamedata.Pouch;
import com.soltenia.speedx.gamedata.Storage;
import com.norlania.speedx3d.R;

public class CreateChallengeDialog extends SpeedxDialog implements Pouch.UpdateListener {

    /**
     * When true, the difficulty row is locked to rematchDifficulty and the stake cannot drop below
     * minStake.
     */
    private boolean rematch = false;
    
    private int rematchDifficulty;
    private long rematchId;

    private int minStake = 0;
    private User contestant = null;
    
    private ChooseContestantDialog chooseContestantDlg;
    
    public CreateChallengeDialog(GameActivity context) {
        
        super(context, false);
        
        chooseContestantDlg = new ChooseContestantDialog(context);
        // After the picker closes, its user field becomes the contestant; a pick also rewrites the
        // first radio button's label to include the name.
        chooseContestantDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {     
            @Override            
            public void onDismiss(DialogInterface dialog) {     
                contestant = chooseContestantDlg.user;
                if (contestant == null)
                    resetMode();
                else {
                    String desc = CreateChallengeDialog.this.gameActivity.getResources().getString(                
                            R.string.create_challenge_mode_direct_with_name, contestant.name);
                    RadioButton directGame = (RadioButton)CreateChallengeDialog.this.findViewById(R.id.radio1);
                    directGame.setText(desc);
                }
            }
        });
        chooseContestantDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetMode();
            }
        });
    }

    /**
     * Pouch callbacks are sent through runOnUiThread because updateCredits changes views, which is
     * only allowed on the UI thread.
     */
    private void handlePouchUpdate() {
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCredits();
            }
        });
    }

    /**
     * rematchDifficulty is an index into the difficulty row's children, and stake is a credit
     * amount (1–50), not a seek bar position.
     */
    public void setRematchChallenge(final User contestant, final long originalChallengeId, final int diffculty, final int stake) {
        this.rematch = true;
        this.rematchDifficulty = diffculty;
        this.rematchId = originalChallengeId;
        this.contestant = contestant;
        this.minStake = stake;
    }

    /**
     * rematchId, rematchDifficulty and minStake keep their old values but are only read while
     * rematch is true.
     */
    public void setNormalChallenge() {
        this.rematch = false;
        this.contestant = null;
    }

    @Override
    public void onUpdate(Pouch old, Pouch pouch) {
        handlePouchUpdate();
    }

    @Override
    public void onSync(Pouch pouch) {
        handlePouchUpdate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        DisplayMetrics dm = new DisplayMetrics();
        gameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);         
        
        // Width is in raw pixels, e.g. 1280 × 800 counts as large; a 1024 × 768 screen has ratio
        // 1.33 ≤ 1.5 and counts as small.
        boolean largeScreen = dm.widthPixels > 1100;        
        boolean smallScreen = (dm.widthPixels / (float)dm.heightPixels <= 1.5f) || (dm.scaledDensity < 1.0f);    

        super.onCreate(savedInstanceState);

        if (largeScreen) {
            // Passing -1 as the height leaves it unset, while the width scales with font density,
            // e.g. 570 × 1.5 = 855 pixels.
            setContent(getLayoutInflater().inflate(R.layout.new_challenge, null), (int)(570 * dm.scaledDensity), -1);
        } else if (smallScreen) {
            if (dm.scaledDensity < 1.0f)
                setContent(getLayoutInflater().inflate(R.layout.new_challenge, null), (int)(400 * dm.scaledDensity), -1);
            else
                setContent(getLayoutInflater().inflate(R.layout.new_challenge, null), (int)(450 * dm.scaledDensity), -1);
        } else 
            setContent(getLayoutInflater().inflate(R.layout.new_challenge, null), (int)(476 * dm.scaledDensity), (int)(224 * dm.scaledDensity));        
        
        setTitle(R.string.title_create_challenge);
        setIconVisible(false);

        final ViewGroup diffbar = (ViewGroup)findViewById(R.id.diffbar);        
        // Tapping a button disables it and re-enables the others, so exactly one disabled child
        // marks the chosen difficulty; in a rematch taps are ignored.
        View.OnClickListener diffbarListener = new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                if (rematch) return;
                int count = diffbar.getChildCount();
                for (int i = 0; i < count; i++) {
                    View btn = diffbar.getChildAt(i);
                    btn.setEnabled(btn != button);
                }
            }
        };

        // A button disabled in the layout is kept as the default; if none is, the first button
        // becomes the default.
        int disabledNdx = -1;
        int count = diffbar.getChildCount();
        for (int i = 0; i < count; i++) {
            View btn = diffbar.getChildAt(i);
            if (!btn.isEnabled()) disabledNdx = i;
            btn.setOnClickListener(diffbarListener);
        }
        if (disabledNdx < 0)
            diffbar.getChildAt(0).setEnabled(false);
        
        ((SeekBar)findViewById(R.id.seekbar_stake)).setThumbOffset(14);
        ((SeekBar)findViewById(R.id.seekbar_stake)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {     
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A drag below the rematch minimum snaps back, e.g. minStake 10 returns to
                // progress 3; the resulting callback has fromUser false, so it does not loop.
                if (rematch && fromUser && getStake() < minStake)
                    seekBar.setProgress(progressFromStake(minStake));
                updateCredits();     
            }     
        });

        findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Affordability is checked again at tap time because the balance can change while
                // the dialog is open.
                int currentStake = getStake();
                int currentBalance = Storage.getPouch().getBalance();                
                boolean canAfford = currentStake <= currentBalance;
                if (canAfford) {
                    dismiss();
                    // The index of the first disabled button is the difficulty, falling back to 0.
                    int disabledNdx = 0;
                    int count = diffbar.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View btn = diffbar.getChildAt(i);
                        if (!btn.isEnabled()) {
                            disabledNdx = i;
                            break;
                        }
                    }
                    if (rematch)
                        gameActivity.createRematch(contestant, rematchId, disabledNdx, currentStake);
                    else                        
                        gameActivity.createChallenge(contestant, disabledNdx, currentStake);                                                
                } else {
                    dismiss();
                    gameActivity.showGetCredits(false);
                }
            }
        });

        setTypeface();
        
        // Registered once per dialog creation; each pouch change then refreshes the stake and
        // balance text.
        Storage.getPouch().addUpdateListener(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        int currentStake = getStake();
        int currentBalance = Storage.getPouch().getBalance();
        
        // A rematch stake starts at least at the original stake.
        if (rematch && currentStake < minStake) {
            currentStake = minStake;
            ((SeekBar)findViewById(R.id.seekbar_stake)).setProgress(progressFromStake(currentStake));
        }
        
        updateCredits();
        
        // In a normal challenge, a stake above the balance falls back to the lowest step, e.g.
        // balance 4 with stake 5 resets to 1cr.
        if (!rematch && (currentStake + 1) > currentBalance) {
            ((SeekBar)findViewById(R.id.seekbar_stake)).setProgress(0);
            updateCredits();
        }
                
        // In a rematch only the original difficulty's button is disabled, so it is both the locked
        // choice and the one read on submit.
        if (rematch) {
            setTitle(R.string.title_create_challenge_rematch);
            ViewGroup diffbar = (ViewGroup)findViewById(R.id.diffbar);
            int count = diffbar.getChildCount();
            for (int i = 0; i < count; i++)
                ((Button)diffbar.getChildAt(i)).setEnabled(i != rematchDifficulty);
        } else {
            setTitle(R.string.title_create_challenge);
            resetMode();
        }
        
        
        // Runs after the enable states are set, with the rematch color list giving locked buttons
        // their own text color.
        setDiffBarButtonsColor();
    }
    
    private void setTypeface() {
        ViewGroup diffbar = (ViewGroup)findViewById(R.id.diffbar);
        
        int count = diffbar.getChildCount();
        for (int i = 0; i < count; i++)
            ((Button)diffbar.getChildAt(i)).setTypeface(tf);

        ((TextView)findViewById(R.id.header_diff)).setTypeface(tf);
        ((TextView)findViewById(R.id.header_stake)).setTypeface(tf);
        ((TextView)findViewById(R.id.stake_display)).setTypeface(tf);
        ((TextView)findViewById(R.id.balance)).setTypeface(tf);
        ((Button)findViewById(R.id.btn_action)).setTypeface(tf);
    }
        
    private void setDiffBarButtonsColor() {
        ColorStateList c;
        if(rematch)
            c = gameActivity.getResources().getColorStateList(R.color.disabled_toggle_button_text_color);
        else
            c = gameActivity.getResources().getColorStateList(R.color.toggle_button_text_color);
        ViewGroup diffbar = (ViewGroup)findViewById(R.id.diffbar);
        int count = diffbar.getChildCount();
        for (int i = 0; i < count; i++)
            ((Button)diffbar.getChildAt(i)).setTextColor(c);
    }
        
    /**
     * An unaffordable stake turns red and changes the action button to the get-credits label,
     * matching what the button's click does.
     */
    private void updateCredits() {     
        int currentStake = getStake();     
        int currentBalance = Storage.getPouch().getBalance();                
        ((TextView)findViewById(R.id.stake_display)).setText(currentStake + "cr");     
        boolean canAfford = currentStake <= currentBalance;                
        ((TextView)findViewById(R.id.stake_display)).setTextColor(canAfford ? Color.rgb(238, 238, 238) : Color.rgb(170, 34, 34));     
        ((TextView)findViewById(R.id.balance)).setText(getContext().getResources().getString(R.string.current_balance, currentBalance));     
        ((Button)findViewById(R.id.btn_action)).setText(canAfford ? R.string.create_challenge : R.string.title_get_credits);    
    }

    private void resetMode() {
    }
    
    /**
     * Maps progress 0–5 to 1, 2, 5, 10, 20 or 50 credits; any other progress throws, so the seek
     * bar's range must stay 0–5.
     */
    private int getStake() {
        switch (((SeekBar)findViewById(R.id.seekbar_stake)).getProgress()) {
        case 0:
            return 1;
        case 1:
            return 2;
        case 2:
            return 5;
        case 3:
            return 10;
        case 4:
            return 20;
        case 5:
            return 50;
        }        
        throw new RuntimeException();
    }
    
    /**
     * Inverse of getStake that rounds up to the next step, e.g. stake 3 gives progress 2 (5cr),
     * and anything above 20 gives 5.
     */
    private int progressFromStake(int stake) {
        if (stake <= 1) return 0;
        if (stake <= 2) return 1;
        if (stake <= 5) return 2;
        if (stake <= 10) return 3;
        if (stake <= 20) return 4;
        return 5;
    }
}
