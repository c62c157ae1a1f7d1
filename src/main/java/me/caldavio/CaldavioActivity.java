/*
 * Hosts the chat screen. It inflates the activity layout, places a CaldavioFragment in the
 * caldavio_chat container, and offers an info menu item that opens the CaldavioPres dialog.
 */
package me.caldavio;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import me.caldavio.fragments.CaldavioFragment;
import me.caldavio.fragments.CaldavioPres;

public class CaldavioActivity extends FragmentActivity {
    @Override // android.support.v4.app.FragmentActivity, android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caldavio);
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            CaldavioFragment fragment = new CaldavioFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.caldavio_chat, fragment).commit();
        }
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_caldavio, menu);
        return true;
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.caldavio_action_info) {
            CaldavioPres dialog = new CaldavioPres();
            // Returning true marks the info item as handled; other items go to the default
            // handling.
            dialog.show(getSupportFragmentManager().beginTransaction(), "caldavio_presentation");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
