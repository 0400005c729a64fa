/*
 * Lets the player build a custom survival-mode difficulty across four swipeable pages: a speed
 * choice and checkboxes for obstacles, zones and bonuses. onCreate inflates the pages once and
 * wires them into the ViewFlow. onCreate also puts the four speed buttons into a ButtonGroup,
 * which keeps exactly one of them checked. onStart loads the stored SurvivalModeDifficultyConfig
 * and copies it into the widgets, and onStop reads the widgets back and saves a new config. Speed
 * is stored as timePerSegmentFinal, and speed2id and id2speed map it to and from a button id.
 */
package com.soltenia.speedx.dialogs;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.gamedata.SurvivalModeDifficultyConfig;
import com.soltenia.speedx.widget.CircleFlowIndicator;
import com.soltenia.speedx.widget.ViewFlow;
import com.norlania.speedx3d.R;

import java.util.ArrayList;

/**
 * A dialog whose state lives only in the widgets between onStart and onStop; nothing is saved
 * until the dialog stops.
 */
public class CustomConfigDialog extends SpeedxDialog {

	/**
	 * Created in onCreate; onStart sets its checked button and save reads it, so both rely on
	 * onCreate having run first.
	 */
	private ButtonGroup group;
	/**
	 * Held in the order speed, obstacles, zones, bonuses; onStart and save find checkboxes by
	 * index 1 to 3, so reordering this array means updating both methods.
	 */
	private View[] pages;
	
	public CustomConfigDialog(GameActivity context) {
		// isFullscreen is static because it is evaluated as an argument to the super constructor,
		// before this instance exists.
		super(context, isFullscreen(context));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater li = getLayoutInflater();
		DisplayMetrics dm = new DisplayMetrics();
		gameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// When not fullscreen (extra-large screens only), the content gets a fixed size of 640 by
		// 280 scaled pixels; otherwise it fills the dialog.
		if (!fullscreen) setContent(li.inflate(R.layout.custom_difficulty_config, null),
				(int)(640 * dm.scaledDensity), (int)(280 * dm.scaledDensity));
		else setContent(li.inflate(R.layout.custom_difficulty_config, null));
		setTitle(R.string.title_custom_config);
		setIconVisible(false);
		
		View pageSpeed = li.inflate(R.layout.page_speed, null);
		ViewFlow vf = (ViewFlow) findViewById(R.id.viewflow);
		CircleFlowIndicator ind = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		vf.setFlowIndicator(ind);
		// The pages are inflated once and kept, so the adapter hands back the same view instances
		// and checkbox states survive swiping between pages.
		pages = new View[] {
				pageSpeed, li.inflate(R.layout.page_obstacles, null), 
				li.inflate(R.layout.page_zones, null), li.inflate(R.layout.page_bonuses, null)
		};
		vf.setAdapter(new BaseAdapter() {
			public View getView(int pos, View view, ViewGroup arg2) {
				// convertView is ignored; the stored page for this position is always returned.
				return pages[pos];
			}
			public long getItemId(int id) { return id; }
			public Object getItem(int id) { return id; }
			public int getCount() { return pages.length; }
		});
		
		group = new ButtonGroup();
		group.addButton((CompoundButton) pageSpeed.findViewById(R.id.cc_speed_easy));
		group.addButton((CompoundButton) pageSpeed.findViewById(R.id.cc_speed_standard));
		group.addButton((CompoundButton) pageSpeed.findViewById(R.id.cc_speed_extreme));
		group.addButton((CompoundButton) pageSpeed.findViewById(R.id.cc_speed_casual));
		setTypeface();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		SurvivalModeDifficultyConfig config = SurvivalModeDifficultyConfig.load(getContext());
		// The config value is truncated to int before matching, e.g. 80.0 gives 80, which selects
		// the standard button; any unlisted value selects easy.
		group.setup(speed2id((int) config.timePerSegmentFinal));
		((CheckBox) pages[1].findViewById(R.id.cc_obstacles_bouncers)).setChecked(config.bouncers);
		((CheckBox) pages[1].findViewById(R.id.cc_obstacles_rollers)).setChecked(config.rollers);
		((CheckBox) pages[1].findViewById(R.id.cc_obstacles_spikes)).setChecked(config.spikes);
		((CheckBox) pages[2].findViewById(R.id.cc_zones_blackout)).setChecked(config.blackout);
		((CheckBox) pages[2].findViewById(R.id.cc_zones_gravity_well)).setChecked(config.gravity);
		((CheckBox) pages[2].findViewById(R.id.cc_zones_hue_shift)).setChecked(config.hueShift);
		((CheckBox) pages[2].findViewById(R.id.cc_zones_dark_nebula)).setChecked(config.darkNebula);
		((CheckBox) pages[2].findViewById(R.id.cc_zones_plasma_cloud)).setChecked(config.plasma);
		((CheckBox) pages[3].findViewById(R.id.cc_bonuses_quake)).setChecked(config.quake);
		((CheckBox) pages[3].findViewById(R.id.cc_bonuses_time_dilatation)).setChecked(config.dilatation);
		((CheckBox) pages[3].findViewById(R.id.cc_bonuses_space_fold)).setChecked(config.fold);
	}
	
	@Override
	protected void onStop() {
		// Saved before super.onStop so the widgets are still in their final state when read.
		save();
		super.onStop();
	}
	
	private void save() {
		// Arguments go in constructor order: speed first, then the eleven flags grouped as
		// obstacles, zones, bonuses.
		SurvivalModeDifficultyConfig config = new SurvivalModeDifficultyConfig(id2speed(group.getCheckedId()),
			((CheckBox) pages[1].findViewById(R.id.cc_obstacles_bouncers)).isChecked(), 
			((CheckBox) pages[1].findViewById(R.id.cc_obstacles_rollers)).isChecked(), 
			((CheckBox) pages[1].findViewById(R.id.cc_obstacles_spikes)).isChecked(), 
			((CheckBox) pages[2].findViewById(R.id.cc_zones_blackout)).isChecked(),
			((CheckBox) pages[2].findViewById(R.id.cc_zones_gravity_well)).isChecked(), 
			((CheckBox) pages[2].findViewById(R.id.cc_zones_hue_shift)).isChecked(), 
			((CheckBox) pages[2].findViewById(R.id.cc_zones_dark_nebula)).isChecked(), 
			((CheckBox) pages[2].findViewById(R.id.cc_zones_plasma_cloud)).isChecked(), 
			((CheckBox) pages[3].findViewById(R.id.cc_bonuses_quake)).isChecked(), 
			((CheckBox) pages[3].findViewById(R.id.cc_bonuses_time_dilatation)).isChecked(), 
			((CheckBox) pages[3].findViewById(R.id.cc_bonuses_space_fold)).isChecked()
		);
		SurvivalModeDifficultyConfig.save(getContext(), config);
	}
	
	private int speed2id(int speed) {
		// Default for any speed not listed below, e.g. 90 maps to the easy button.
		int result = R.id.cc_speed_easy;
		if (100 == speed) result = R.id.cc_speed_easy;
		else if (80 == speed) result = R.id.cc_speed_standard;
		else if (67 == speed) result = R.id.cc_speed_extreme;
		else if (133 == speed) result = R.id.cc_speed_casual;
		return result;
	}
	
	private int id2speed(int id) {
		// Also covers getCheckedId returning -1 when no button is checked, which saves 100.
		int result = 100;
		if (R.id.cc_speed_easy == id) result = 100;
		else if (R.id.cc_speed_standard == id) result = 80;
		else if (R.id.cc_speed_extreme == id) result = 67;
		else if (R.id.cc_speed_casual == id) result = 133;
		return result;
	}
	
	private void setTypeface() {
		// The font is created from assets on each call, and it is applied to every page title and
		// checkbox.
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/quer.ttf");
		((TextView) findViewById(R.id.cc_page1_title)).setTypeface(tf);
		((TextView) findViewById(R.id.cc_page2_title)).setTypeface(tf);
		((TextView) findViewById(R.id.cc_page3_title)).setTypeface(tf);
		((TextView) findViewById(R.id.cc_page4_title)).setTypeface(tf);
		
		((CheckBox) findViewById(R.id.cc_speed_easy)).setTypeface(tf);
		((CheckBox) findViewById(R.id.cc_speed_standard)).setTypeface(tf);
		((CheckBox) findViewById(R.id.cc_speed_extreme)).setTypeface(tf);
		((CheckBox) findViewById(R.id.cc_speed_casual)).setTypeface(tf);
		
		((CheckBox) findViewById(R.id.cc_obstacles_bouncers)).setTypeface(tf);
		((CheckBox) findViewById(R.id.cc_obstacles_rollers)).setTypeface(tf);
		((CheckBox) findViewById(R.id.cc_obstacles_spikes)).setTypeface(tf);
		
		((CheckBox) findViewById(R.id.cc_zones_blackout)).setTypeface(tf);
		((CheckBox) findViewById(R.id.cc_zones_gravity_well)).setTypeface(tf);
		((CheckBox) findViewById(R.id.cc_zones_hue_shift)).setTypeface(tf);
		((CheckBox) findViewById(R.id.cc_zones_dark_nebula)).setTypeface(tf);
		((CheckBox) findViewById(R.id.cc_zones_plasma_cloud)).setTypeface(tf);
		
		((CheckBox) findViewById(R.id.cc_bonuses_quake)).setTypeface(tf);
		((CheckBox) findViewById(R.id.cc_bonuses_time_dilatation)).setTypeface(tf);
		((CheckBox) findViewById(R.id.cc_bonuses_space_fold)).setTypeface(tf);
	}
	
	private static boolean isFullscreen(Activity context) {
		// The mask keeps only the size bits of screenLayout, dropping the other layout flags.
		int screensize = context.getResources().getConfiguration().screenLayout & 
				 	 			 Configuration.SCREENLAYOUT_SIZE_MASK;
		// True for every screen size except extra-large.
		return Configuration.SCREENLAYOUT_SIZE_XLARGE != screensize;
	}
	
	@Override
	protected View getFirstView() {
		// The easy speed button is reported as the dialog's first view.
		return findViewById(R.id.cc_speed_easy);
	}
	
	/**
	 * Makes a set of compound buttons act like radio buttons: checking one unchecks the rest. The
	 * checked button is made unclickable, so tapping it cannot leave none checked.
	 */
	private static class ButtonGroup implements CompoundButton.OnCheckedChangeListener {
		
		private ArrayList<CompoundButton> buttons = new ArrayList<CompoundButton>();
		
		public void addButton(CompoundButton button) {
			buttons.add(button);
		}
		
		public void setup(int id) {
			// Listeners are removed first so that the setChecked calls below do not re-enter
			// onCheckedChanged and call setup recursively.
			detachListener();
			int count = buttons.size();
			for (int i = 0; i < count; i++) {
				buttons.get(i).setChecked(buttons.get(i).getId() == id);
				// Only the checked button is unclickable; every other button stays clickable so it
				// can be chosen.
				buttons.get(i).setClickable(buttons.get(i).getId() != id);
			}
			attachListener();
		}
		
		public int getCheckedId() {
			int count = buttons.size();
			for (int i = 0; i < count; i++) {
				if (buttons.get(i).isChecked()) return buttons.get(i).getId();
			}
			// Returned when no button is checked, e.g. before setup has ever been called.
			return -1;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			// Unchecking is ignored; only a newly checked button triggers setup, which clears the
			// others.
			if (checked) setup(button.getId());
		}
		
		private void detachListener() {
			int count = buttons.size();
			for (int i = 0 ; i < count; i++) {
				buttons.get(i).setOnCheckedChangeListener(null);
			}
		}
		
		private void attachListener() {
			int count = buttons.size();
			for (int i = 0; i < count; i++) {
				buttons.get(i).setOnCheckedChangeListener(this);
			}
		}
	}
}
