/*
 * Robolectric tests start the app through its launcher intent and then work its ringtone list by
 * clicking row buttons. Between steps they drain the main looper. Media players, started
 * activities, dialogs, toasts and the ringtone setting are read back through Robolectric shadows.
 * A fake provider registered under the "media" authority collects media-store inserts. Each test
 * calls start first, because start sets the controller that the lifecycle steps use.
 */
package com.ixvelor.maronkkonkkank

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.karumi.dexter.DexterActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Robolectric's runner lets framework calls such as MediaPlayer, dialogs and app ops run on the
 * JVM and be inspected through shadows.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The application context, used for package lookups, resources and permission grants.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by start; a test must call start before touching it.
     */
    private lateinit var controller: ActivityController<Activity>

    /** Stands in for the device's media store, which takes the DATA column (see android-notes). */
    class MediaStoreProvider : ContentProvider() {
        // Every inserted ContentValues, in order; the test reads the DATA and TITLE columns from
        // here.
        val rows = ArrayList<ContentValues>()
        // The returned URIs, so the ringtone setting can be checked against the one the app got
        // back.
        val inserted = ArrayList<Uri>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            rows.add(values!!)
            // The appended id is the row count after the add, so the first insert gets id 1, the
            // second id 2.
            return ContentUris.withAppendedId(uri, rows.size.toLong()).also { inserted.add(it) }
        }
        // Turns the id back into an index by subtracting one: id 1 reads rows[0].
        override fun getType(uri: Uri) = rows[ContentUris.parseId(uri).toInt() - 1].getAsString(MediaStore.MediaColumns.MIME_TYPE)
        // Queries find nothing, so only inserts can be checked.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    /** Starts the app as the launcher would: the activity that the manifest names for MAIN/LAUNCHER. */
    private fun start(): MainActivity {
        // The !! fails the test if the manifest declares no MAIN/LAUNCHER activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // setup takes the activity through create, start, resume and visible, so the list is
        // built.
        controller = Robolectric.buildActivity(type, launch).setup()
        // The cast fails if the launcher activity is not MainActivity.
        val activity = controller.get() as MainActivity
        // Runs work the activity posted while starting, so the list rows exist before any test
        // looks them up.
        idle()
        return activity
    }

    /**
     * Clicks and dialog buttons post work to the main looper; this runs it before the next
     * assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * getChildAt indexes the rows that are on screen, so row n is list position n only while the
     * list sits unscrolled at the top.
     */
    private fun MainActivity.button(row: Int, id: Int) = findViewById<ListView>(R.id.lVIew).getChildAt(row).findViewById<ImageView>(id)

    private fun MainActivity.tap(row: Int, id: Int) {
        button(row, id).performClick()
        idle()
    }

    /**
     * The resource id of the drawable currently on the row's play button, compared against
     * btn_play and btn_pause.
     */
    private fun MainActivity.icon(row: Int) = shadowOf(button(row, R.id.btnPlay).drawable).createdFromResId

    /**
     * Builds the DataSource key for a raw resource's android.resource URI, so tests can compare it
     * with what a player was given.
     */
    private fun sound(id: Int) = DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/$id"))

    @Test
    fun startListsEveryRingtoneInOrder() {
        val list = start().findViewById<ListView>(R.id.lVIew)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txtName).text.toString() }
        assertEquals(listOf("Soft Chime", "Bright Beep", "Low Hum"), names)
    }

    @Test
    fun previewPlaysTheTappedRowAndSwitchesIcons() {
        // Gives the first two rows' sounds a 1000 ms duration and no preparation delay, so their
        // players can prepare and play; the third row is never tapped here.
        listOf(R.raw.soft_chime, R.raw.bright_beep).forEach { ShadowMediaPlayer.addMediaInfo(sound(it), ShadowMediaPlayer.MediaInfo(1000, 0)) }
        val activity = start()
        val adapter = activity.findViewById<ListView>(R.id.lVIew).adapter as MainActivity.RingtoneAdapter

        activity.tap(0, R.id.btnPlay)
        val first = adapter.mediaPlayer!!
        assertTrue(first.isPlaying)
        assertEquals(sound(R.raw.soft_chime), shadowOf(first).dataSource)
        assertEquals(R.drawable.btn_pause, activity.icon(0))

        activity.tap(1, R.id.btnPlay)
        // Tapping another row must release the player that was playing, not just pause it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        val second = adapter.mediaPlayer!!
        assertTrue(second.isPlaying)
        assertEquals(sound(R.raw.bright_beep), shadowOf(second).dataSource)
        assertEquals(R.drawable.btn_play, activity.icon(0))
        assertEquals(R.drawable.btn_pause, activity.icon(1))

        // A second tap on the playing row stops it and brings back the play icon.
        activity.tap(1, R.id.btnPlay)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).state)
        assertEquals(R.drawable.btn_play, activity.icon(1))

        activity.tap(1, R.id.btnPlay)
        val last = adapter.mediaPlayer!!
        // A player still held by the adapter must be released once the activity is torn down.
        controller.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).state)
    }

    /** Taps a button below the list and returns the page that it opened. */
    private fun MainActivity.opens(id: Int): String {
        findViewById<View>(id).performClick()
        // nextStartedActivity removes the intent from the queue, so each call sees a new one.
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    @Test
    fun moreAppsOpensTheDeveloperPage() {
        val page = "https://play.google.com/store/apps/developer?id=" + app.getString(R.string.developer_id)
        assertEquals(page, start().opens(R.id.btnMoreApp))
    }

    @Test
    fun rateOpensTheStorePage() {
        assertEquals("market://details?id=" + app.packageName, start().opens(R.id.btnRateApp))
    }

    @Test
    fun privacyShowsItsTextAndOkayClosesIt() {
        val activity = start()
        activity.findViewById<View>(R.id.btnPrivacy).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.privacy_text), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun useSetsTheTappedRowAsRingtoneAfterYes() {
        // Registered under the media store's authority, so the app's inserts land in rows.
        val store = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // With storage already granted, the tap goes straight to the confirm dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = start()
        val folder = File(Environment.getExternalStorageDirectory(), "MyRingtone")

        // Below API 23 the write-settings grant comes with the install.
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
        try {
            activity.tap(1, R.id.btnUse)
        } finally {
            // Restored in finally, so a failing tap cannot leave the faked SDK level in place for
            // later taps or tests.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        val no = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(no.isShowing)
        assertEquals(activity.getString(R.string.alert_confirm), shadowOf(no).message)
        no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(no.isShowing)
        // Saying no must copy nothing and insert nothing.
        assertFalse(folder.exists())
        assertTrue(store.rows.isEmpty())

        // A plain file at the folder's path makes the copy fail, so the error toast shows and
        // neither the store nor the ringtone setting changes.
        folder.writeText("a file where the folder should be")
        activity.tap(1, R.id.btnUse)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Error Copy", ShadowToast.getTextOfLatestToast())
        assertTrue(store.rows.isEmpty())
        assertNull(Settings.System.getString(activity.contentResolver, Settings.System.RINGTONE))
        // Removing the file lets the next attempt create the folder and succeed.
        folder.delete()

        activity.tap(1, R.id.btnUse)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Exactly one file was written, holding the raw resource's bytes.
        val saved = folder.listFiles()!!.single()
        assertArrayEquals(activity.resources.openRawResource(R.raw.bright_beep).readBytes(), saved.readBytes())
        val row = store.rows.single()
        assertEquals(saved.absolutePath, row.getAsString(MediaStore.MediaColumns.DATA))
        assertEquals("Bright Beep", row.getAsString(MediaStore.MediaColumns.TITLE))
        val ringtone = Uri.parse(Settings.System.getString(activity.contentResolver, Settings.System.RINGTONE))
        // Only the path is compared, so the test checks that the ringtone names the inserted row.
        assertEquals(store.inserted.single().path, ringtone.path)
        // The toast text is matched exactly as the app puts it together.
        assertEquals("Setup Ringtone Bright BeepSuccess", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusalsAskNothingMoreAndDoNotCrash() {
        val activity = start()
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // MODE_ERRORED makes the write-settings check fail, so the tap must open the system
        // write-settings screen for this package.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        activity.tap(0, R.id.btnUse)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
        // Nothing else is started after that screen, so no permission request follows the refusal.
        assertNull(shadowOf(activity).nextStartedActivity)

        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // With settings allowed and storage never granted, the tap starts Dexter's permission
        // activity.
        activity.tap(0, R.id.btnUse)
        // The Dexter activity is built from the intent the app started, so its own permission
        // request runs and can be answered.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        // Answers the request with a single denial; the app must then show a toast and no confirm
        // dialog.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
