package com.gardelor.buysellxch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.gardelor.buysellxch.fragments.MainScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void startShowsHomeListAndDrawer() throws InterruptedException {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView home = (ListView) launcher.findViewById(R.id.mainlistview);
        // The home list is filled by an AsyncTask on a real background thread.
        for (int i = 0; i < 250 && home.getAdapter() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainScreenFragment);
        assertNotNull("home list has its adapter", home.getAdapter());
        assertEquals(1, home.getHeaderViewsCount());

        ListView drawer = (ListView) launcher.findViewById(R.id.left_drawer);
        assertEquals(7, drawer.getAdapter().getCount());
        TextView first = (TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.drawer_itemName);
        assertEquals("Home", first.getText().toString());
        TextView last = (TextView) drawer.getAdapter().getView(6, null, drawer).findViewById(R.id.drawer_itemName);
        assertEquals("Login/Register", last.getText().toString());
    }
}
