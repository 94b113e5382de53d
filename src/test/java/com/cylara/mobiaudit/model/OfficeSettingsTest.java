package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.OfficeChooser;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class OfficeSettingsTest {

    @Before
    public void freshStart() throws Exception {
        AppRestart.run();
    }

    /**
     * On the first start the chooser lists the offices of offices.json by name, each with its
     * flag; the office picked is kept across a restart.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void officePickedOnFirstStartIsKept() throws Exception {
        MobiAudit main = Robolectric.buildActivity(MobiAudit.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OfficeChooser.class.getName(), next.getComponent().getClassName());
        OfficeChooser chooser = Robolectric.buildActivity(OfficeChooser.class, next).setup().get();
        View root = chooser.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("/tmp/office-chooser.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ListView list = chooser.findViewById(android.R.id.list);
        String[] names = { "France", "Germany", "OTHER", "Worldwide" };
        assertEquals(names.length, list.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
            assertNotNull(names[i], ((ImageView) list.getChildAt(i).findViewById(R.id.image)).getDrawable());
        }
        shadowOf(list).performItemClick(1);
        assertEquals(MobiAudit.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());

        AppRestart.run();
        assertEquals("Germany", OfficeSettings.getInstance().getOffice().getName());
        assertTrue(OfficeSettings.getInstance().isFieldworkOffice());
    }

    /**
     * A fresh install keeps asking until an office is picked; an install from before the chooser
     * gets the default office.
     */
    @Test
    public void onlyAnOlderInstallGetsTheDefaultOffice() throws Exception {
        assertNull(OfficeSettings.getInstance().getOffice());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove("PREFERENCE_SHOULD_NOT_SET_OFFICE_TO_DEFAULT").commit();

        AppRestart.run();

        assertEquals("OTHER", OfficeSettings.getInstance().getOffice().getName());
        assertTrue(OfficeSettings.getInstance().usesWorldwideUrl());
    }
}
