/*
 * Resolves the manifest's single launcher activity and checks that it is the dashboard. Its
 * recycler must show one card per entry of the parallel title and class arrays, each card with a
 * 16:9 image, and clicking a card must start the named class with its title. A second test checks
 * that the manifest declares exactly one Glide module. The fixed screen qualifiers make the card
 * sizes and the number of cards laid out repeatable.
 */
package com.GalbeNia.ViralSong.Free2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
        // Exactly one activity may answer the launcher intent.
        assertEquals(1, launchers.size());
        Class<?> launcher = Class.forName(launchers.get(0).activityInfo.name);
        // The cast fails if the launcher activity is not Dashboard_000.
        Dashboard_000 dashboard = (Dashboard_000) Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), launch).setup().get();

        assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), dashboard.toolbar.getTitle());
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView recycler = dashboard.findViewById(R.id.recycler);
        // Three children means all cards fit on the 411x891dp screen; the loop below walks
        // classes.length, so the arrays must also have three entries.
        assertEquals(3, recycler.getChildCount());
        for (int i = 0; i < classes.length; i++) {
            android.view.View card = recycler.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) card.findViewById(R.id.item_title)).getText().toString());
            ImageView image = card.findViewById(R.id.item_image);
            assertNotNull(image.getDrawable());
            // AspectRatioImageView fills the card's width and keeps the image's 16:9 ratio.
            assertEquals(image.getWidth() * 9 / 16, image.getHeight(), 1);
            card.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent its own card started.
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
            assertEquals(titles[i], started.getStringExtra(Intent.EXTRA_TITLE));
        }

        // A reference view that is not an ancestor: the walk stops at the window's root.
        AspectRatioImageView image = new AspectRatioImageView(dashboard, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        ((android.view.ViewGroup) recycler.getParent()).addView(image);
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // Only the width is checked, and it stays the exact 400 passed in; the height is not
        // asserted.
        assertEquals(400, image.getMeasuredWidth());
    }

    @Test
    public void glideConfigurationIsTheRegisteredGlideModule() {
        // ManifestParser collects the GlideModule meta-data entries declared in the manifest.
        List<com.bumptech.glide.module.GlideModule> modules = new com.bumptech.glide.module.ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());
    }
}
