package com.ixnovio.me.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ixnovio.me.app.common.Helper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the home-screen widget, picking one of four layouts from the widget's current minimum
 * size and filling it with the profile image and like counts.
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * Declared from largest to smallest; DoUpdate picks the value from the widget's minimum width
     * and height.
     */
    private enum WidgetSizeEnum {
        Large, Medium, Small, Tiny
    }

    private static final Logger logger = LoggerFactory.getLogger(WidgetProvider.class);

    /*************************************************************************************
     * member functions
     *************************************************************************************/

    /**
     * This function gets called after onReceive() method and is what actually does the widget
     * update work to update the Widget image and label
     *
     * @param context          the context of the calling class
     * @param appWidgetManager the widget manager
     * @param appWidgetIds     the ids of the appwidgets to update
     */
    @Override
    @SuppressLint("NewApi")
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        logger.debug("onUpdate(...) Invoked");

        SharedPreferences sharedPreferences = context.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);

        // Get all ids

        ComponentName thisWidget = new ComponentName(context,
                WidgetProvider.class);
        // Every instance of this provider is refreshed, not just the ids passed in, so one
        // broadcast brings all placed widgets up to date.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        logger.info(String.format("onUpdate: Found %d widgets", allWidgetIds.length));

        for (int widgetId : allWidgetIds) {
            // Fallback size used when the options cannot be read; 140 by 140 falls into the Medium
            // layout.
            int minWidth = 140;
            int minHeight = 140;

            // Size options exist only from Jelly Bean on. Older devices keep the 140 fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
                    minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
                    minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
                } catch (Exception ex) {
                    // If reading the options fails, the fallback size, or whatever was read before
                    // the failure, is used and the update still goes ahead.
                    Helper.Error(logger, "EXCEPTION: when getting App Widget Options", ex);
                }
            }

            DoUpdate(context, sharedPreferences, appWidgetManager, widgetId, minWidth, minHeight);
        }
    }

    /**
     * This function gets called when a widget is resized
     *
     * @param context          the context of the caller
     * @param appWidgetManager reference to the App Widget Manager
     * @param appWidgetId      the Id of the app widget being resized
     * @param newOptions       new options
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        logger.debug("onAppWidgetOptionsChanged(....) Invoked");

        SharedPreferences sharedPreferences = context.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);

        // Resizing reports a new size, so the layout is chosen again from these values right away.
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        DoUpdate(context, sharedPreferences, appWidgetManager, appWidgetId, minWidth, minHeight);

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * To update the widget layout, image and show the number of likes for Type 1, Type 2 and Type 3
     *
     * @param context          the Context of the caller
     * @param preferences      shared preferences object
     * @param appWidgetManager the Widget Manager
     * @param appWidgetId      the id of the app widget to update
     * @param widgetWidth      the current minimum width of the widget
     * @param widgetHeight     the current minimum height of the widget
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    private void DoUpdate(final Context context, SharedPreferences preferences, AppWidgetManager appWidgetManager, int appWidgetId, int widgetWidth, int widgetHeight) {
        logger.debug("DoUpdate(.....) Invoked");

        // Construct the RemoteViews object.  It takes the package name (in our case, it's our
        // package, but it needs this because on the other side it's the widget host inflating
        // the layout from our package).
        // ToDo: Picture size of number of likes depending on widget dimensions

        WidgetSizeEnum widgetSize = WidgetSizeEnum.Large;

        // The checks run from largest to smallest and a later match overrides an earlier one, so
        // their order matters. For example, 150x200 is Medium, 100x200 is Small, 60x60 is Tiny and
        // 60x100 is Small, because Tiny needs both sides at or below 65.
        if (widgetWidth <= 160) {
            widgetSize = WidgetSizeEnum.Medium;
        }
        if (widgetWidth <= 120 || widgetHeight <= 120) {
            widgetSize = WidgetSizeEnum.Small;
        }
        if (widgetWidth <= 65 && widgetHeight <= 65) {
            widgetSize = WidgetSizeEnum.Tiny;
        }

        int widgetLayoutId = R.layout.widget_layout;
        switch (widgetSize) {
            case Large:
                logger.info("DoUpdate: Widget size = large");
                break;
            case Medium:
                logger.info("DoUpdate: Widget size = Medium");
                widgetLayoutId = R.layout.widget_layout_medium;
                break;
            case Small:
                logger.info("DoUpdate: Widget size = Small");
                widgetLayoutId = R.layout.widget_layout_small;
                break;
            case Tiny:
                logger.info("DoUpdate: Widget size = Tiny");
                widgetLayoutId = R.layout.widget_layout_tiny;
                break;
        }

        // The host inflates this layout from our package, which is why the package name is passed.
        RemoteViews views = new RemoteViews(context.getPackageName(), widgetLayoutId);

        // Load the Widget Profile image from the "Widget" file

        File widgetFile = null;

        try {
            widgetFile = new File(Helper.GetWidgetFilePath(context));
        } catch (Exception ex) {
            Helper.Error(logger, "EXCEPTION: when trying to load widget image file", ex);
        }

        // A missing file, or a path that could not be resolved, shows the bundled avatar instead.
        if (widgetFile == null || !widgetFile.exists()) {
            // set the resource back to the base application logo image

            views.setImageViewResource(R.id.widget_image_profile, R.drawable.avatar01);

        } else {
            // Create the ContentProvider URI for the Profile file

            final String imageUriString = Helper.GetWidgetImageContentUri(preferences);

            // Setting a different URI first makes the next call a change from the previous value,
            // even when the content URI string is the same as last time.
            views.setImageViewUri(R.id.widget_image_profile, Uri.parse(""));
            views.setImageViewUri(R.id.widget_image_profile, Uri.parse(imageUriString));
        }

        // ToDo: Spin through dynamically like types to update all numbers

        int likeType1 = preferences.getInt("NumberOfLikesType1", 0);
        int likeType2 = preferences.getInt("NumberOfLikesType2", 0);
        int likeType3 = preferences.getInt("NumberOfLikesType3", 0);

        // Before Jelly Bean the like-count text is left as the layout defines it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            switch (widgetSize) {
                case Small:
                case Medium:
                case Large:
                    views.setTextViewText(R.id.widget_textview_liketype1, Helper.GetFormattedNumberStr(likeType1));
                    views.setTextViewText(R.id.widget_textview_liketype2, Helper.GetFormattedNumberStr(likeType2));
                    views.setTextViewText(R.id.widget_textview_liketype3, Helper.GetFormattedNumberStr(likeType3));
                    break;

                // The tiny layout has room for one number, so it shows the sum of all three types,
                // e.g. 3 + 4 + 5 shows 12.
                case Tiny:
                    views.setTextViewText(R.id.widget_textview_liketype1, Helper.GetFormattedNumberStr(likeType1 + likeType2 + likeType3));
                    break;
            }
        }

        // Register an onClickListener

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("Widget", "crop");
        // NEW_TASK is needed because the widget starts the activity from outside any activity.
        // CLEAR_TASK drops whatever was in that task so the activity starts fresh.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 is used for every widget id, so all widgets share one pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        views.setOnClickPendingIntent(R.id.widget_image_profile, pendingIntent);

        // Tell the AppWidgetManager to perform an update on the current app widget

        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

}
