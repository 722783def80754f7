/*
 * Adds a contact for the given display name and number in the background, then shows the user a
 * dialog for the outcome. doInBackground asks ContactsHelper to add the contact. Only on Success
 * does it also try to download that contact's profile image. onPostExecute runs on the UI thread
 * and branches on the returned enum. Exist shows the custom dialog with a thumbnail. Success first
 * queues the number for a sync and then shows the custom dialog. NotExist shows a stock error
 * AlertDialog. All inputs are fixed in the constructor and read by both phases.
 */
package com.ixnovio.me.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncASAPAsyncTask extends AsyncTask<Void, Void, ContactsHelper.AddContactEnum> {

    private final static Logger logger = LoggerFactory.getLogger(SyncASAPAsyncTask.class);

    Activity mActivity = null;
    Tracker mTracker = null;
    /**
     * A no-argument Handler binds to the Looper of the thread that runs the constructor, so the
     * task must be created on a thread that has one; this handler is handed to ContactsHelper in
     * doInBackground.
     */
    Handler mHandler = new Handler();
    SharedPreferences mSharedPreferences = null;
    String mDisplayName = null;
    String mNumber = null;
    String mProfileId = null;

    public SyncASAPAsyncTask(Activity activity,
                             Tracker tracker,
                             String displayName,
                             String number,
                             String profileId){
        mActivity = activity;
        mTracker = tracker;
        mDisplayName = displayName;
        mNumber = number;
        mProfileId = profileId;
        // The same preferences object is passed to ContactsHelper and to the thumbnail builder, so
        // both read and write the same private store.
        mSharedPreferences = mActivity.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
    }

    @Override
    protected ContactsHelper.AddContactEnum doInBackground(Void... params) {
        ContactsHelper.AddContactEnum addContactResult;
        // Any exception from creating the helper or adding the contact is turned into NotExist
        // below, so onPostExecute always receives a result and shows the error dialog instead of
        // crashing.
        try {
            //create the new followme contact
            ContactsHelper contactsHelper = new ContactsHelper(mActivity, mTracker, mHandler, mSharedPreferences);
            // Exist and NotExist from the helper are returned unchanged; only Success continues on
            // to the image download.
            addContactResult = contactsHelper.AddFollowMeContact(mDisplayName, mNumber);
            if (addContactResult == ContactsHelper.AddContactEnum.Success) {
                //download the profile image of the new contact
                String selfMeAccountUsername = Helper.GetSelfMeAccountUsername(mActivity);
                String selfMeAccountPassword = Helper.GetSelfMeAccountPassword(mActivity);
                // The image lookup is keyed by mNumber only; the profile id is used only later, in
                // GetContactThumbnail, when the number is null.
                ContactObject contactObject = new ContactObject(Constants.ContactTypeEnum.none, mNumber);
                try {
                    // This inner try keeps a failed download from reaching the outer catch, which
                    // would otherwise change a Success result into NotExist.
                    Helper.DownloadProfileImage(mActivity, mTracker, selfMeAccountUsername, selfMeAccountPassword, contactObject, false, false, null);
                } catch (Exception e) {
                    // The contact is added; a missing photo does not undo that.
                    Helper.Error(logger, "EXCEPTION when downloading the followme contact's profile image", e);
                }
            }
        } catch (Exception e) {
            Helper.Error(logger, "EXCEPTION when trying to create followme contact", e);
            addContactResult = ContactsHelper.AddContactEnum.NotExist;
        }
        return addContactResult;
    }

    @Override
    protected void onPostExecute(ContactsHelper.AddContactEnum result) {
        // The icon starts null so that, after the thumbnail attempt, the null check can swap in
        // the platform alert icon.
        Drawable icon = null;
        String message;
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // This custom Dialog serves the Exist and Success branches; the NotExist branch builds its
        // own AlertDialog instead.
        final Dialog alertDialog = new Dialog(mActivity);
        //for hiding the title.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //for transparent background.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View dialogLayout;
        switch (result){
            case Exist:
                try {
                    // new BitmapDrawable returns an object even for a null bitmap, so the fallback
                    // below takes effect only when GetContactThumbnail throws before icon is
                    // assigned.
                    Bitmap iconBitmap = GetContactThumbnail();
                    icon = new BitmapDrawable(mActivity.getResources(),iconBitmap);
                } catch (Exception e){
                    Helper.Error(logger, String.format("Could not get image for '%s'", mNumber), e);
                }
                if (icon == null) {
                    icon = mActivity.getResources().getDrawable(android.R.drawable.ic_dialog_alert);
                }
                // The message resource is a format string that receives the display name, which
                // also becomes the dialog title below.
                message = String.format(mActivity.getString(R.string.contact_already_added), mDisplayName);
                dialogLayout = inflater.inflate(R.layout.dialog, null);
                alertDialog.setContentView(dialogLayout);
                TextView textViewTitle = (TextView) dialogLayout.findViewById(R.id.dialog_textview_title);
                textViewTitle.setText(mDisplayName);
                Helper.setTypeface(mActivity, textViewTitle, Helper.FontTypeEnum.normalFont);
                ImageView imageView = (ImageView) dialogLayout.findViewById(R.id.dialog_imageview_thumbnail);
                imageView.setImageDrawable(icon);
                TextView textViewMessage = (TextView) dialogLayout.findViewById(R.id.dialog_textview_message);
                textViewMessage.setText(message);
                Helper.setTypeface(mActivity, textViewMessage, Helper.FontTypeEnum.normalFont);
                Button buttonOK = (Button) dialogLayout.findViewById(R.id.dialog_button_OK);
                buttonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener closes over the final alertDialog, so the OK button
                        // dismisses the same dialog it belongs to.
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;
            case Success:
                // sync the current followme contact
                ArrayList<String> numbersToSyncASAPArray = new ArrayList<>();
                numbersToSyncASAPArray.add(mNumber);
                // The sync is queued before the thumbnail is read, so the image shown is whatever
                // was stored by the download in doInBackground.
                Helper.SyncContactList(mActivity, mTracker, numbersToSyncASAPArray);

                try {
                    Bitmap iconBitmap = GetContactThumbnail();
                    icon = new BitmapDrawable(mActivity.getResources(),iconBitmap);
                } catch (Exception e){
                    Helper.Error(logger, String.format("Could not get image for '%s'", mNumber), e);
                }
                if (icon == null) {
                    icon = mActivity.getResources().getDrawable(android.R.drawable.ic_dialog_alert);
                }
                // Unlike the Exist branch, the title here is a formatted string built from the
                // display name, not the raw name.
                String title = String.format(mActivity.getString(R.string.contact_added), mDisplayName);
                message = String.format(mActivity.getString(R.string.contact_added_message), mDisplayName);
                dialogLayout = inflater.inflate(R.layout.dialog, null);
                alertDialog.setContentView(dialogLayout);
                TextView textViewTitle1 = (TextView) dialogLayout.findViewById(R.id.dialog_textview_title);
                textViewTitle1.setText(title);
                Helper.setTypeface(mActivity, textViewTitle1, Helper.FontTypeEnum.normalFont);
                ImageView imageView1 = (ImageView) dialogLayout.findViewById(R.id.dialog_imageview_thumbnail);
                imageView1.setImageDrawable(icon);
                TextView textViewMessage1 = (TextView) dialogLayout.findViewById(R.id.dialog_textview_message);
                textViewMessage1.setText(message);
                Helper.setTypeface(mActivity, textViewMessage1, Helper.FontTypeEnum.normalFont);
                Button buttonOK1 = (Button) dialogLayout.findViewById(R.id.dialog_button_OK);
                buttonOK1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;
            case NotExist:
                message = String.format(mActivity.getString(R.string.error_contact_not_added), mDisplayName);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                alertDialogBuilder.setTitle(R.string.Error);
                // setCancelable(true) lets the back key close the error dialog; the OK button
                // cancels it the same way.
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(message).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog1 = alertDialogBuilder.create();
                alertDialog1.show();
                break;
        }
    }

    /**
     * Builds the thumbnail path from the stored photo path and returns the thumbnail bitmap; any
     * failure propagates to the caller's catch.
     */
    private Bitmap GetContactThumbnail() throws Exception{
        // The profile id is used only when no number was given; with a number present it is
        // ignored.
        String identifier = mNumber == null ? mProfileId : mNumber;
        String selfMeContactBitmapPath = Helper.GetResponseSelfMePhotoFilePath(mActivity, identifier);
        // String.replace changes every ".png" in the path, so for example "/files/5551234.png"
        // becomes "/files/5551234_0.png".
        String selfMeContactThumbnailPath = selfMeContactBitmapPath.replace(".png", String.format("_%d.png", 0));
        return Helper.CreateThumbnailBitmap(mActivity, mSharedPreferences, selfMeContactBitmapPath, selfMeContactThumbnailPath, -1, -1, -1, 40, 40);
    }
}
