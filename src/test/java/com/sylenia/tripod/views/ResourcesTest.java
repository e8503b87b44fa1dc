/*
 * Robolectric tests of the app's Android resources. One checks that a TripodTextView given the
 * fontName attribute gets a typeface other than the default. The other checks that each of a set
 * of layouts inflates and contains every view id listed with it. One activity per test instance
 * supplies the context, the inflater and the resources.
 */
package com.sylenia.tripod.views;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;

import com.sylenia.tripod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Built and taken through setup so the tests have a live context for constructing views and
     * inflating layouts. JUnit creates a new instance for each test method, so each test gets its
     * own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void fontNameLoadsTheTypefaceFromTheAssets() {
        TripodTextView view = new TripodTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fontName, "pen.ttf").build());
        assertNotNull(view.getTypeface());
        // A non-null typeface alone could still be the default, so this second check is what shows
        // the asset font was applied.
        assertNotSame(Typeface.DEFAULT, view.getTypeface());
    }

    @Test
    public void eachScreenInflatesWithItsPinnedIds() {
        // In each row, element 0 is a layout and elements 1 onward are ids that must exist in it.
        // For example, the pen-settings row checks two ids.
        int[][] screens = {
                {R.layout.back_bone_home_main_layout, R.id.backbone_container},
                {R.layout.backbone_fragment_screen_capture_layout, R.id.attribute_captured_image,
                        R.id.backbone_pen_settings, R.id.current_color, R.id.backbone_send_image},
                {R.layout.backbone_pensettings_layout, R.id.backbone_color_picker,
                        R.id.backbone_pensettings_pen_width},
                {R.layout.backbone_picture_summary, R.id.backbone_picture_details_summary},
                {R.layout.backbone_fragment_application_data_layout, R.id.backbone_nono_serverip,
                        R.id.backbone_stop_nano},
                {R.layout.backbone_fragment_no_action_layout, R.id.textView1},
                {in.calvelio.rummyvilla.R.layout.fragment_more, in.calvelio.rummyvilla.R.id.more_user_name},
                {in.calvelio.rummyvilla.R.layout.meld_card_view, in.calvelio.rummyvilla.R.id.meld_yes_btn},
                {in.calvelio.rummyvilla.R.layout.dialog_winner, in.calvelio.rummyvilla.R.id.winner_name},
        };
        for (int[] screen : screens) {
            // Inflated with a null parent, so no container's layout params apply; only the view
            // tree is checked.
            View root = LayoutInflater.from(activity).inflate(screen[0], null);
            for (int i = 1; i < screen.length; i++) {
                // The resource name is the failure message, so a missing id is reported by name
                // rather than as a bare integer.
                assertNotNull(activity.getResources().getResourceName(screen[i]), root.findViewById(screen[i]));
            }
        }
    }
}
