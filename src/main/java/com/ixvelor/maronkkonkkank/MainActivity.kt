/*
 * Lists the ringtones described in a bundled JSON asset, lets the user preview them through one
 * shared MediaPlayer, and can copy a chosen sound to external storage and make it the default
 * ringtone. onCreate fills ringtoneList before the list adapter is attached, and the adapter reads
 * that list for every row. A play tap works through the adapter's shared state: mediaPlayer,
 * isPlay, currentPosition and currentView. A use tap passes the write-settings check, the Dexter
 * storage permission request and a confirm dialog before initMediaData does the copy. The screen
 * also loads a banner ad and has buttons for the store and the privacy dialog.
 */
package com.ixvelor.maronkkonkkank

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONException

class MainActivity:BaseMainActivity() {

    /**
     * Name of the asset that readJSONDataFile reads. Only its first line is parsed, so the whole
     * JSON array must sit on that one line.
     */
    private val fileName = "file.json"
    private var lVIew: ListView? = null
    /**
     * Stays null until readJSONDataFile runs. After that call it always holds a list, which is
     * empty or partly filled if parsing failed, because getCount dereferences it with !!.
     */
    private var ringtoneList: ArrayList<RingtoneModel>? = null
    /**
     * This is lateinit, so it must be assigned in onCreate before loadAd is called on it.
     */
    lateinit var mAdView : AdView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // This must run before the adapter is set, because the ListView calls getCount, which
        // needs ringtoneList to be non-null.
        readJSONDataFile()
        lVIew = findViewById<ListView>(R.id.lVIew)
        lVIew?.adapter = RingtoneAdapter()
        initAdsService()

        mAdView  = findViewById(R.id.adView)
        var adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        findViewById<RelativeLayout>(R.id.btnMoreApp).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                var intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/apps/developer?id="+getString(R.string.developer_id))
                startActivity(intent)
            }
        })

        findViewById<RelativeLayout>(R.id.btnRateApp).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                try {
                    // The market scheme is tried first. If no app handles it,
                    // ActivityNotFoundException sends the user to the same page over http instead.
                    val uri = Uri.parse("market://details?id="+packageName)
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    startActivity( Intent(Intent.ACTION_VIEW,            Uri.parse("http://play.google.com/store/apps/details?id="+packageName)))
                }
            }
        })

        findViewById<RelativeLayout>(R.id.btnPrivacy).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                PrivacyDialog.onShowPrivacy(this@MainActivity,object : PrivacyDialog.OnPrivacyListenter{
                    override fun OnPrivacyReadOkayListener() {

                    }
                })
            }
        })

    }

    override fun onDestroy() {
        (lVIew?.adapter as RingtoneAdapter?)?.mediaPlayer?.release()
        super.onDestroy()
    }

    /**
     * Each array element becomes a RingtoneModel with an id and a name, and the id is later used
     * as a raw resource name. JSON and IO errors are swallowed, so the list keeps whatever was
     * added before the failure. The reader is closed in finally on every path.
     */
    private fun readJSONDataFile() {
        var reader: BufferedReader? = null
        // The list is created before parsing, so it is non-null even if opening or parsing the
        // asset fails.
        ringtoneList = ArrayList()
        try {
            reader = BufferedReader(InputStreamReader(this.assets.open(fileName), "UTF-8"))
            var mLine = reader.readLine()
            val array = JSONArray(mLine)
            (0 until array.length()).forEach {
                val jsonObject = array.getJSONObject(it)
                val ringtoneModel =  RingtoneModel()
                ringtoneModel.id = jsonObject.optString("id")
                ringtoneModel.name = jsonObject.optString("name")
                ringtoneList?.add(ringtoneModel)
            }
            Log.i("","Size Of Data : ${ringtoneList?.size}")

        } catch (e: JSONException) {
        } catch (e: IOException) {
        } finally {
            if (reader != null) {
                try {
                    reader.close()
                } catch (e: IOException) {
                }

            }
        }

    }

    /**
     * Playback state lives in this single adapter instance and is shared by all rows, so only one
     * row plays at a time.
     */
    inner class RingtoneAdapter: BaseAdapter(){
        /**
         * Holds the play button of the last tapped row. Its icon is reset to play when another row
         * starts.
         */
        var currentView: ImageView? = null

        var mediaPlayer: MediaPlayer? = null
        /**
         * Tells whether the row at currentPosition counts as playing. It is only consulted when
         * the same row is tapped again.
         */
        var isPlay: Boolean = false
        /**
         * Starts at 0. For example, a first tap on row 0 takes the same-row branch, finds isPlay
         * false, and starts playback. A first tap on any other row takes the new-row branch.
         */
        var currentPosition = 0

        override fun getCount(): Int {
            return ringtoneList!!.size
        }

        /**
         * Rows are read straight from ringtoneList by position, so no item object or id is
         * supplied.
         */
        override fun getItem(p0: Int): Any? {
            return null
        }

        override fun getItemId(p0: Int): Long {
            return 0
        }

        /**
         * Rows are recycled, with their views cached in a ViewHolderItem kept in the tag. Both
         * click listeners are bound again on each call, so they capture the position currently
         * shown by the row.
         */
        override fun getView(position: Int, cView: View?, parent: ViewGroup): View {
            var convertView = cView
            val item: ViewHolderItem
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_ringtone, parent, false)
                item = ViewHolderItem()
                item.textViewItem = convertView.findViewById<TextView>(R.id.txtName)
                item.btnPlay = convertView.findViewById<ImageView>(R.id.btnPlay)
                item.btnUse = convertView.findViewById<ImageView>(R.id.btnUse)
                convertView.tag = item
            } else {
                item = convertView.tag as ViewHolderItem
            }
            item.textViewItem!!.text =  ringtoneList?.get(position)?.name
            item.btnPlay!!.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    // Finds the raw resource whose name is this row's id from the JSON.
                    val id = resources.getIdentifier(ringtoneList?.get(position)?.id, "raw", packageName);
                    // Any running player is stopped and released before switching rows or pausing.
                    // It is never resumed: every later play creates a new one from the start.
                    if(mediaPlayer != null){
                        mediaPlayer?.stop()
                        mediaPlayer?.release()
                        mediaPlayer = null
                    }
                    // Tapping a different row always starts fresh. For example, if row 2 is
                    // playing and row 5 is tapped, row 2's player has already been released above,
                    // row 5 starts, and row 2's button goes back to the play icon through
                    // currentView.
                    if (position != currentPosition) {
                        isPlay = true
                        mediaPlayer = MediaPlayer.create(this@MainActivity, id);
                        mediaPlayer!!.start()
                        mediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener{
                            override fun onCompletion(p0: MediaPlayer?) {
                                isPlay =false
                                item.btnPlay!!.setImageResource(R.drawable.btn_play);
                            }

                        });
                        isPlay = true
                        (view as ImageView).setImageResource(R.drawable.btn_pause)
                        if (currentView != null) {
                            currentView!!.setImageResource(R.drawable.btn_play);
                        }
                    } else {
                        // Same row as last time. The sound starts if it was marked stopped,
                        // otherwise it is marked stopped.
                        if (!isPlay) {
                            mediaPlayer = MediaPlayer.create(this@MainActivity, id);
                            mediaPlayer!!.start()
                            mediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener{
                                override fun onCompletion(p0: MediaPlayer?) {
                                    isPlay =false
                                    item.btnPlay!!.setImageResource(R.drawable.btn_play);
                                }

                            })
                            isPlay = true
                            (view as ImageView).setImageResource(R.drawable.btn_pause)
                        } else {
                            // The player was already released above, so this only flips the state
                            // and icon. The next tap on this row starts the sound from the
                            // beginning.
                            isPlay = false
                            (view as ImageView).setImageResource(R.drawable.btn_play);
                        }
                    }
                    // Recorded after either branch, so the next tap is compared against this row
                    // and its button.
                    currentPosition = position
                    currentView = view as ImageView?
                }
            })

            item.btnUse!!.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    // If write settings are not yet allowed, this opens the system settings screen
                    // and makes no storage request on this tap. The user has to tap again after
                    // granting it.
                    if(checkSystemWritePermission()){
                        Dexter.withActivity(this@MainActivity)
                            .withPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(object : PermissionListener {
                                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                                    showDialog(position)
                                }
                                override fun onPermissionRationaleShouldBeShown(request: PermissionRequest?, token: PermissionToken?) {
                                    // Continuing lets Dexter show the system permission prompt
                                    // again instead of stopping at the rationale.
                                    token?.continuePermissionRequest()
                                }

                                override fun onPermissionDenied(p0: PermissionDeniedResponse?) {
                                    Toast.makeText(this@MainActivity, "Permission Denied", Toast.LENGTH_SHORT).show()
                                }
                            })
                            .check()

                    }
                }
            })

            return convertView!!
        }

        /**
         * On API 23 and above this returns Settings.System.canWrite and opens the settings screen
         * when it is false. Below 23 the grant comes with the manifest, so it returns true.
         */
        fun checkSystemWritePermission(): Boolean {
            // Defaults to true, so versions below M skip the runtime check.
            var retVal = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                retVal = Settings.System.canWrite(this@MainActivity)
                if(!retVal) openAndroidPermissionsMenu()
            }
            return retVal
        }

        private fun openAndroidPermissionsMenu() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Opens the write-settings screen for this package, where the user can grant
                // Settings.System write access.
                val i = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                i.data = Uri.parse("package:" + packageName)
                startActivity(i)
            }
        }

        /**
         * Only the positive button goes on to initMediaData. Dismissing the dialog does nothing
         * else.
         */
        fun showDialog(position : Int){
            val dialogClickListener =
                DialogInterface.OnClickListener { di, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> initMediaData(position)
                        DialogInterface.BUTTON_NEGATIVE -> di.dismiss()
                    }
                }
            val builder = AlertDialog.Builder(this@MainActivity)
            builder.setMessage(getString(R.string.alert_confirm)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show()
        }




        /**
         * Copies the row's raw resource into MyRingtone under a timestamp file name. It then
         * registers the copy in MediaStore and sets the new entry as the default ringtone.
         */
        fun initMediaData(position: Int) {
            val extr = Environment.getExternalStorageDirectory()
            val folder = extr.absolutePath + "/MyRingtone/"
            val f = File(folder)
            if (!f.exists()) {
                // mkdir creates only the last folder level, under the external storage root.
                f.mkdir()
            }
            // File names have a resolution of one second. Two copies made within the same second
            // share a name, and FileOutputStream overwrites the earlier one.
            val sdf = SimpleDateFormat("yyyyMMdd_HH_mm_ss")
            val filePath = sdf.format(Date())
            val file = File(folder, filePath)
            var inVal: InputStream? = null
            var out: FileOutputStream? = null
            var assetFD: AssetFileDescriptor? = null
            try {
                val uri = Uri.parse("android.resource://$packageName/raw/${ringtoneList?.get(position)?.id}")
                // The raw resource is opened read-only through the resource URI built from the
                // row's id.
                assetFD = contentResolver.openAssetFileDescriptor(uri, "r")
            } catch (e: FileNotFoundException) {
            }

            try {

                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                val buffer = ByteArray(1024)
                var read: Int

                inVal = assetFD!!.createInputStream()
                out = FileOutputStream(file)
                read = inVal.read(buffer)
                while (read != -1) {
                    out.write(buffer, 0, read)
                    read = inVal.read(buffer)
                }

                out.close()
            } catch (e: IOException) {
                Toast.makeText(this@MainActivity, "Error Copy", Toast.LENGTH_SHORT)
                    .show()
                // A failed copy returns here, so nothing is inserted into MediaStore and the
                // ringtone is not changed.
                return
            } finally {
                out?.close()
                inVal?.close()
                assetFD?.close()
            }

            // The copy is tagged as a ringtone, notification and alarm but not music, with the
            // row's name as title and artist. SIZE is read after the copy, so it matches the
            // written file.
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
            values.put(MediaStore.MediaColumns.TITLE, ringtoneList?.get(position)?.name)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3")
            values.put(MediaStore.MediaColumns.SIZE, file.length())
            values.put(MediaStore.Audio.Media.ARTIST, ringtoneList?.get(position)?.name)
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true)
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
            values.put(MediaStore.Audio.Media.IS_ALARM, true)
            values.put(MediaStore.Audio.Media.IS_MUSIC, false)


            //Insert it into the database
            val uri = MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)
            val newUri = this@MainActivity.contentResolver.insert(uri, values)
            try{
                // This needs the write-settings access that checkSystemWritePermission confirmed.
                // Any failure here is only logged, and no success toast is shown.
                RingtoneManager.setActualDefaultRingtoneUri(
                    this@MainActivity,
                    RingtoneManager.TYPE_RINGTONE,
                    newUri
                )
                Toast.makeText(this@MainActivity, "Setup Ringtone ${ringtoneList?.get(position)?.name}Success", Toast.LENGTH_SHORT).show()
            }catch (ex:Throwable){
                Log.e("",ex.localizedMessage)
            }

    }

    }

    /**
     * Caches the three child views of a row so that getView does not look them up again when the
     * row is reused.
     */
    class ViewHolderItem {
        var textViewItem: TextView? = null
        var btnPlay : ImageView? = null
        var btnUse : ImageView? = null
    }
}
