package com.calroren.deformerplus;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void grantedStorageShowsTheDemoProjects() {
        StartActivity activity = AppSteps.startApp();

        GridView grid = (GridView) activity.findViewById(R.id.projects);
        assertEquals(2, grid.getAdapter().getCount());
    }
}
