/*
 * Passes update requests to both home-screen widget providers, WidgetProvider4 and
 * WidgetProvider2. Each method asks AppWidgetManager for the placed widget ids of a provider and,
 * when there are any, builds a new provider object and calls its method directly. The class keeps
 * no state, so any Context and any call order will do. existType3 scans both providers' saved
 * settings, and updateAllTimers sets a WidgetTimer alarm for every placed widget.
 */
package jp.melvono.hiron.StudyManager;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import jp.melvono.hiron.StudyManager.util.WidgetTimer;

public class Widget {
    /**
     * Refreshes WidgetProvider4 widgets first, then WidgetProvider2. A provider with no placed
     * widgets is skipped.
     */
    public void updateAllWidgets(Context con) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(con);

        ComponentName provider4 = new ComponentName(con, WidgetProvider4.class);
        int[] appWidgetIds4 = widgetManager.getAppWidgetIds(provider4);
        if (appWidgetIds4.length > 0) {
            WidgetProvider4 w4 = new WidgetProvider4();
            w4.onUpdate(con, widgetManager, appWidgetIds4);
        }

        ComponentName provider = new ComponentName(con, WidgetProvider2.class);
        int[] appWidgetIds2 = widgetManager.getAppWidgetIds(provider);
        if (appWidgetIds2.length > 0) {
            WidgetProvider2 w2 = new WidgetProvider2();
            w2.onUpdate(con, widgetManager, appWidgetIds2);
        }
    }

    /**
     * The single appWidgetId and viewId go to each provider that has any widgets placed, along
     * with two fixed true arguments, whichever provider that id belongs to.
     */
    public void updateTimer(Context con, int appWidgetId, int viewId, long prevSplitTime, int transColor, int prevMin) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(con);

        ComponentName provider4 = new ComponentName(con, WidgetProvider4.class);
        int[] appWidgetIds4 = widgetManager.getAppWidgetIds(provider4);
        if (appWidgetIds4.length > 0) {
            WidgetProvider4 w4 = new WidgetProvider4();
            w4.onUpdateTimer(con, widgetManager, appWidgetId, viewId, prevSplitTime, true, true, transColor, prevMin);
        }

        ComponentName provider = new ComponentName(con, WidgetProvider2.class);
        int[] appWidgetIds2 = widgetManager.getAppWidgetIds(provider);
        if (appWidgetIds2.length > 0) {
            WidgetProvider2 w2 = new WidgetProvider2();
            w2.onUpdateTimer(con, widgetManager, appWidgetId, viewId, prevSplitTime, true, true, transColor, prevMin);
        }

    }

    /**
     * Same pattern as updateTimer, but through each provider's onUpdateSW.
     */
    public void updateStopwatch(Context con, int appWidgetId, int viewId, long prevSplitTime, int transColor, int prevMin) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(con);

        ComponentName provider4 = new ComponentName(con, WidgetProvider4.class);
        int[] appWidgetIds4 = widgetManager.getAppWidgetIds(provider4);
        if (appWidgetIds4.length > 0) {
            WidgetProvider4 w4 = new WidgetProvider4();
            w4.onUpdateSW(con, widgetManager, appWidgetId, viewId, prevSplitTime, true, true, transColor, prevMin);
        }

        ComponentName provider = new ComponentName(con, WidgetProvider2.class);
        int[] appWidgetIds2 = widgetManager.getAppWidgetIds(provider);
        if (appWidgetIds2.length > 0) {
            WidgetProvider2 w2 = new WidgetProvider2();
            w2.onUpdateSW(con, widgetManager, appWidgetId, viewId, prevSplitTime, true, true, transColor, prevMin);
        }

    }

    /**
     * Returns true at the first widget whose stored type from WidgetConfigure.loadSettings is 3,
     * checking WidgetProvider4 before WidgetProvider2. Returns false when none matches or no
     * widgets exist.
     */
    public Boolean existType3(Context con) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(con);

        ComponentName provider4 = new ComponentName(con, WidgetProvider4.class);
        int[] appWidgetIds4 = widgetManager.getAppWidgetIds(provider4);
        for (int appWidgetId : appWidgetIds4) {
            int type = WidgetConfigure.loadSettings(con, appWidgetId);
            if (type == 3) {
                return true;
            }
        }

        ComponentName provider = new ComponentName(con, WidgetProvider2.class);
        int[] appWidgetIds2 = widgetManager.getAppWidgetIds(provider);
        for (int appWidgetId : appWidgetIds2) {
            int type = WidgetConfigure.loadSettings(con, appWidgetId);
            if (type == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses a new WidgetTimer for each id, WidgetProvider2 widgets first. No alarm is set when
     * neither provider has widgets placed.
     */
    public void updateAllTimers(Context con) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(con);

        ComponentName provider = new ComponentName(con, WidgetProvider2.class);
        int[] appWidgetIds2 = widgetManager.getAppWidgetIds(provider);
        for (int appWidgetId : appWidgetIds2) {
            new WidgetTimer().setAlarm(con, appWidgetId);
        }

        ComponentName provider4 = new ComponentName(con, WidgetProvider4.class);
        int[] appWidgetIds4 = widgetManager.getAppWidgetIds(provider4);
        for (int appWidgetId : appWidgetIds4) {
            new WidgetTimer().setAlarm(con, appWidgetId);
        }
    }
}
