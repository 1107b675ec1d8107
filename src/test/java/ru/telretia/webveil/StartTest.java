package ru.telretia.webveil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsConnectButtonProfilesAndStatus() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.connectView.isShown());
        assertEquals("Подключиться", activity.connectView.getContentDescription());
        assertEquals("Отключено", activity.statusView.getText().toString());
        assertTrue(activity.profileList.getChildCount() > 0);
        assertTrue(activity.importButton.isShown());
    }
}
