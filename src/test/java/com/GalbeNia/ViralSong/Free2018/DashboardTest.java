package com.GalbeNia.ViralSong.Free2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DashboardTest {

    @Test
    public void launcherShowsOneCardPerSectionAndOpensIt() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, launchers.size());
        Class<?> launcher = Class.forName(launchers.get(0).activityInfo.name);
        Dashboard_000 dashboard = (Dashboard_000) Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), launch).setup().get();

        assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), dashboard.toolbar.getTitle());
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView recycler = dashboard.findViewById(R.id.recycler);
        assertEquals(3, recycler.getChildCount());
        for (int i = 0; i < classes.length; i++) {
            android.view.View card = recycler.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) card.findViewById(R.id.item_title)).getText().toString());
            assertNotNull(((ImageView) card.findViewById(R.id.item_image)).getDrawable());
            card.performClick();
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
            assertEquals(titles[i], started.getStringExtra(Intent.EXTRA_TITLE));
        }
    }
}
