/*
 * Logs in, opens the Me tab's sixth cell and checks the About screen's title and version text,
 * then waits until Fresco has put its image in place.
 */
package com.garriro.paimai;

import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.garriro.paimai.ui.AboutActivity;
import com.garriro.paimai.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** The Me tab's "关于" cell opens About with its image and the version. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutJobTest extends AppTestBase {

    @Test
    public void aboutShowsImageAndVersion() {
        final MainActivity main = login(openHome(), "13800000002", "123456");
        tap(main, R.id.btn_me);
        waitFor("me tab", () -> main.findViewById(R.id.grid_me) != null);
        GridView grid = (GridView) main.findViewById(R.id.grid_me);
        // The label is checked before the click, so a reordered menu fails here and not on the
        // wrong screen.
        assertEquals("关于", ((TextView) grid.getChildAt(5).findViewById(R.id.tv)).getText().toString());
        // Arguments are the cell view, its position and its id; PhotoAdapter-style ids here equal
        // positions.
        grid.performItemClick(grid.getChildAt(5), 5, 5);

        AboutActivity about = follow(main, AboutActivity.class);
        assertEquals("版本简介", ((TextView) about.findViewById(R.id.base_title_text)).getText().toString());
        assertEquals("当前版本:1.8", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        final SimpleDraweeView img = (SimpleDraweeView) about.findViewById(R.id.sdv_img);
        // The image loads asynchronously, so the test polls until the hierarchy holds a final
        // image.
        waitFor("about image", () -> ((GenericDraweeHierarchy) img.getHierarchy()).hasImage());
    }
}
