/*
 * Sets up and handles a quick-settings tile. When the tile becomes visible, onStartListening fills
 * in its label, subtitle and icon, marks it inactive and pushes the change. A tap in onClick
 * builds MainActivity's start-screen intent and opens it while collapsing the shade, using a
 * PendingIntent on API 34+ and the plain Intent below that.
 */
package com.telveria.march.tile

import android.app.PendingIntent
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.telveria.march.MainActivity
import com.telveria.march.R

/**
 * Quick-settings tile: tapping it launches MainActivity's start screen intent
 * and collapses the shade.
 */
class MarchTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        // The tile object can be null, and then nothing is set.
        qsTile?.let {
            it.label = getString(R.string.app_name)
            it.subtitle = getString(R.string.tile_subtitle)
            it.icon = Icon.createWithResource(
                this, R.drawable.ic_stat_march
            )
            it.state = Tile.STATE_INACTIVE
            // The field changes reach the shade only after updateTile is called.
            it.updateTile()
        }
    }

    override fun onClick() {
        super.onClick()
        val intent = MainActivity.startScreenIntent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34+ the launch goes through a PendingIntent.
            val pi = PendingIntent.getActivity(
                this,
                42,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            startActivityAndCollapse(pi)
        } else {
            // Below API 34 the Intent overload is used, and the annotation hides its deprecation
            // warning.
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }
}
