package fragments;

import static com.cylara.mobiaudit.InboxFixture.profileWithInbox;
import static com.cylara.mobiaudit.InboxFixture.rows;
import static com.cylara.mobiaudit.InboxFixture.snap;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.model.AppRestart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InboxFragmentTest {

    @Before
    public void freshStart() throws Exception {
        AppRestart.run();
    }

    /** A profile with nothing to do sees the empty message instead of the list, and a zero badge. */
    @Test
    public void emptyInboxShowsTheMessage() throws Exception {
        profileWithInbox("2580");
        MobiAudit activity = Robolectric.buildActivity(MobiAudit.class).setup().get();
        View list = rows(activity, 0);
        TextView empty = activity.findViewById(R.id.empty_view);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Your inbox is empty. Pull down to sync.", empty.getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.inboxBadge)).getText().toString());
        snap(activity.getWindow().getDecorView(), "empty");
    }
}
