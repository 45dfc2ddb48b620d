package net.ixletro.android.tasker;

import android.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startShowsTheFourTabsOnTheProfileTab() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ActionBar bar = main.getActionBar();
        assertEquals(4, bar.getTabCount());
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertEquals(1, main.data.getProjectCount());
    }
}
