package com.telveria.march.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import android.util.SizeF
import android.widget.RemoteViews
import com.telveria.march.MainActivity
import com.telveria.march.R

/**
 * A one-tap quick-launch widget. Tapping the widget opens March through
 * [MainActivity.startScreenIntent].
 *
 * The widget registers a [SizeF]-keyed [RemoteViews] map so launchers
 * with responsive widgets swap the small layout for a wide one as the
 * cell span grows.
 */
class MarchWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        ids.forEach { id ->
            manager.updateAppWidget(id, views(context))
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        newOptions: Bundle,
    ) {
        // A resize can move the widget into another size bucket, so the views are republished.
        manager.updateAppWidget(id, views(context))
    }

    companion object {
        private const val REQ_OPEN = 41

        /** Publish views for every registered SizeF bucket. */
        fun views(context: Context): RemoteViews {
            // Both layouts share one PendingIntent, so either size opens the same screen.
            val open = openIntent(context)
            val oneByOne = RemoteViews(context.packageName, R.layout.widget_small).apply {
                setOnClickPendingIntent(R.id.widget_root, open)
            }
            val twoByOne = RemoteViews(context.packageName, R.layout.widget_wide).apply {
                setOnClickPendingIntent(R.id.widget_root, open)
            }
            // SizeF keys are in dp; the system shows the largest entry that fits the widget's
            // current size.
            return RemoteViews(
                mapOf(
                    SizeF(40f, 40f) to oneByOne,
                    SizeF(120f, 40f) to twoByOne,
                )
            )
        }

        /**
         * A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
         * extras; FLAG_IMMUTABLE stops the launcher from altering it.
         */
        fun openIntent(context: Context): PendingIntent = PendingIntent.getActivity(
            context,
            REQ_OPEN,
            MainActivity.startScreenIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
