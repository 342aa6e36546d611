/*
 * Checks that the quick settings tile and the home-screen widget both start MainActivity with
 * EXTRA_OPEN_START set to true. The tile test creates the service and starts listening so the tile
 * has its label, subtitle and icon. It then puts a dynamic proxy in place of the system's
 * IQSService, so a click's startActivity call sends the tile's PendingIntent. The widget test
 * clicks the widget's root view, then renders its views at two widths. Both tests end in
 * assertOpensStartScreen, which reads the activity start that Robolectric recorded.
 */
package com.telveria.march

import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.service.quicksettings.TileService
import android.util.SizeF
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.telveria.march.tile.MarchTileService
import com.telveria.march.widget.MarchWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** The quick settings tile and the home-screen widget: both open the start screen. */
@RunWith(RobolectricTestRunner::class)
class TileAndWidgetTest {

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * nextStartedActivity takes the oldest recorded start and removes it, so each check consumes
     * exactly one start.
     */
    private fun assertOpensStartScreen() {
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra(MainActivity.EXTRA_OPEN_START, false))
    }

    @Test
    fun tile_showsLabelSubtitleAndIconAndATapOpensTheStartScreen() {
        val tile = Robolectric.buildService(MarchTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals("M.A.R.C.H.", tile.qsTile.label)
        assertEquals("First aid coach", tile.qsTile.subtitle)
        assertEquals(R.drawable.ic_stat_march, tile.qsTile.icon.resId)
        // The system UI's part of a tap: it starts the PendingIntent the tile hands it.
        val qs = Class.forName("android.service.quicksettings.IQSService")
        // The proxy returns null for every call. Only startActivity acts, and it sends the
        // PendingIntent passed as its second argument.
        val systemUi = Proxy.newProxyInstance(qs.classLoader, arrayOf(qs)) { _, m, args ->
            if (m.name == "startActivity") (args[1] as PendingIntent).send(); null
        }
        // TileService reaches the system only through its private mService field; no system binds
        // the tile here, so the proxy is set by reflection.
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, systemUi)
        tile.onClick()
        assertOpensStartScreen()
    }

    @Test
    fun widget_smallAndWideLayoutsAndATapOpensTheStartScreen() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(MarchWidget::class.java, R.layout.widget_small)
        // Clicking the root fires the PendingIntent the widget set on it.
        widgets.getViewFor(id).findViewById<android.view.View>(R.id.widget_root).performClick()
        assertOpensStartScreen()
        // Renders the widget's views as they would appear at the given size in dp, 60 high;
        // sourceLayoutResId reports which layout was inflated.
        fun shown(width: Float) = MarchWidget.views(app).apply(app, FrameLayout(app), null, SizeF(width, 60f))
        assertEquals(R.layout.widget_small, shown(60f).sourceLayoutResId)
        // 60 dp wide picks the small layout; 200 dp picks the wide one.
        assertEquals(R.layout.widget_wide, shown(200f).sourceLayoutResId)
    }
}
