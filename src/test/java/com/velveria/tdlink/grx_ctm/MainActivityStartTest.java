package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Before
    public void setUp() {
        AppTestSupport.setUpPhone();
    }

    @Test
    public void appStarts() {
        MainActivity activity = AppTestSupport.startApp().get();
        assertNotNull(activity.findViewById(R.id.temperatureChart));
    }
}
