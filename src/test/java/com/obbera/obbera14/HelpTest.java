/*
 * Covers the licence and the paged help screen. Accepting the licence opens the help pages, back
 * steps through the pages, and start opens the map only once the server login has finished. When
 * the help screen is opened from the drawer, start only closes it. With a closed session, the help
 * screen reports a failed login and finishes.
 */
package com.obbera.obbera14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbera.obbera14.activity.DemoActivity;
import com.obbera.obbera14.activity.EulaActivity;
import com.obbera.obbera14.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HelpTest extends AppTestBase {

    @Test
    public void afterTheLicenceStartOpensTheMapAndTheIndicatorFollowsThePages() {
        signIn("10", "Anna");
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        settle();
        eula.findViewById(R.id.eulaacceptbutton).performClick();
        DemoActivity demo = next(eula, DemoActivity.class);

        ViewPager pager = (ViewPager) demo.findViewById(R.id.pager);
        // The indicator image follows the page: page 1 shows page1, and going back to page 0 shows
        // page0.
        pager.setCurrentItem(1);
        assertEquals(R.drawable.page1, indicator(demo));
        // Back on a later page moves one page back instead of closing the screen.
        demo.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.page0, indicator(demo));
        assertFalse(demo.isFinishing());

        demo.findViewById(R.id.startbutton).performClick();
        assertNull(shadowOf(demo).getNextStartedActivity()); // not before the server login
        settle();
        // After settle the login has finished, so the same tap now starts MainActivity and
        // finishes the help screen.
        demo.findViewById(R.id.startbutton).performClick();
        next(demo, MainActivity.class);
        assertTrue(demo.isFinishing());
    }

    @Test
    public void fromTheDrawerStartJustCloses() {
        signIn("10", "Anna");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Builds row 4 from the adapter rather than reading a laid-out child of the list.
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().recreate().get(); // the pages come back, as after a turn of the screen
        assertTrue(((TextView) demo.findViewById(R.id.dummytext)).getText().length() > 0);
        demo.findViewById(R.id.startbutton).performClick();
        assertTrue(demo.isFinishing());
        assertNull(shadowOf(demo).getNextStartedActivity());
    }

    @Test
    public void afterTheLicenceAProfileThatCantBeHadSignsOut() {
        signIn("10", "Anna").close(); // the session ended: the profile can't be had
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        assertEquals(demo.getString(R.string.loginfailed), ShadowToast.getTextOfLatestToast());
        assertTrue(demo.isFinishing());
    }

    private static int indicator(DemoActivity demo) {
        ImageView view = (ImageView) demo.findViewById(R.id.pageindicator);
        // Compares drawables by the resource id each was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
