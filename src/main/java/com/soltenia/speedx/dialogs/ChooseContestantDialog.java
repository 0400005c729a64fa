/*
 * Shows the player's friends in a dark list inside a fixed-size dialog and keeps the tapped friend
 * in the package-visible user field before closing. Every start runs requestFriends, which clears
 * the selection and the list and shows the progress view. fillList then fades the progress view
 * out and either fills the adapter or shows the empty message. handleError fades it out and shows
 * the error panel, whose retry button runs the same reset again. A caller reads user after
 * dismissal, and it is null unless an item was tapped since the last start.
 */
package com.soltenia.speedx.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.User;
import com.soltenia.speedx.utils.HideAfterAnimation;
import com.norlania.speedx3d.R;

import java.util.List;

public class ChooseContestantDialog extends SpeedxDialog implements AdapterView.OnItemClickListener {

    /**
     * Shared by requestFriends (clear), fillList (add) and onItemClick (lookup); the list view
     * draws each entry from its toString.
     */
    private ArrayAdapter<UserItem> items;
    
    private AlphaAnimation hideAnim;
    
    /**
     * Result read by the owner after dismissal; null means no friend was picked.
     */
    User user;
    
    public ChooseContestantDialog(GameActivity context) {
        super(context, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = new DisplayMetrics();
        gameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm); 

        setTitle(R.string.title_choose_contestant);
        setIcon(R.drawable.ic_challenges_dlg);
        setIconVisible(true);

        View content = LayoutInflater.from(gameActivity).inflate(R.layout.choose_contestant, null);

        ListView list = (ListView)content.findViewById(R.id.list);
        list.setBackgroundColor(Color.rgb(34, 34, 34));
        list.setAdapter(items = new ArrayAdapter<UserItem>(getContext(), R.layout.select_item));
        list.setOnItemClickListener(this);

        // Size is given in font-scaled units, e.g. scaledDensity 2.0 gives 840 × 400 pixels.
        setContent(content, (int)(420 * dm.scaledDensity), (int)(200 * dm.scaledDensity));

        // Fully opaque to transparent over 300 ms, reused on the progress view by fillList and
        // handleError.
        hideAnim = new AlphaAnimation(1.0f, 0.0f);
        hideAnim.setDuration(300);
        hideAnim.setAnimationListener(new HideAfterAnimation(findViewById(R.id.progress)));

        findViewById(R.id.error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestFriends();
            }
        });

        TextView emptyMessage = (TextView)findViewById(R.id.empty_message);
        emptyMessage.setText(R.string.no_friends);

        setTypeface();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every showing, so a pick from an earlier showing is discarded and the list is
        // rebuilt.
        requestFriends();
    }

    @Override     
    public void onItemClick(final AdapterView<?> list, View v, int position, long id)     
    {     
        // The position indexes the adapter, whose entries wrap the User objects.
        user = items.getItem(position).user;
        dismiss();
    }

    private void fillList(List<User> friends) {
        findViewById(R.id.progress).startAnimation(hideAnim);
        // An empty result leaves the adapter empty and reveals the no-friends text instead.
        if (friends.isEmpty()) {
            findViewById(R.id.empty_message).setVisibility(View.VISIBLE);
            return;
        }
        for (User u : friends)
            items.add(new UserItem(u));
    }

    private void handleError(String exceptionMessage) {
        findViewById(R.id.progress).startAnimation(hideAnim);
        findViewById(R.id.error).setVisibility(View.VISIBLE);
    }

    private void requestFriends() {
        // Cleared first so that closing without a tap reports no contestant.
        user = null;
        items.clear();
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        findViewById(R.id.error).setVisibility(View.GONE);
        findViewById(R.id.empty_message).setVisibility(View.GONE);
    }

    private void setTypeface() {
        ((TextView)findViewById(R.id.progress_text)).setTypeface(tf);
        ((TextView)findViewById(R.id.error_text)).setTypeface(tf);
        ((Button)findViewById(R.id.error_retry)).setTypeface(tf);
        ((TextView)findViewById(R.id.empty_message)).setTypeface(tf);
    }

    /**
     * Wrapper whose toString gives the friend's name, which is the text the adapter displays.
     */
    private static class UserItem {
        
        public UserItem(User user) {
            this.user = user;
        }
        
        public User user;
        @Override
        public String toString() {
            return user.name;
        }
    }
}
