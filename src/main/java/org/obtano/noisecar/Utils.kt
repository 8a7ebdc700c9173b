/*
 * Checks whether a newer build of the app is on offer, downloads it in a coroutine and hands it to
 * the system package installer. It also has small string and list helpers. updateApp picks a
 * version and URL from GetLogin.newItems, then calls downloadAndInstall. That method stores its
 * job in loadApkJob before running downloadApk, which reads the same field to notice cancellation.
 * Errors in both stages are caught and reported with the same toast.
 */
package org.obtano.noisecar

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.obtano.noisecapture.MainActivity

/**
 * Holds loadApkJob, which is shared between starting a download and the download loop that polls
 * it for cancellation.
 */
class Utils {
    var loadApkJob: Job? = null

    companion object{
        val APK_NAME = "app-release.apk"

        @Throws(NumberFormatException::class)
        fun isDigit(s: String): Boolean{
            return try {
                s.toInt()
                true
            }catch (e:NumberFormatException){
                false
            }
        }
    }

    /**
     * Returns loadApkJob after any download has started. launch returns at once, so a job started
     * by this call is already stored in the field. When no update applies, the previous job or
     * null is returned.
     */
    fun updateApp(activity: Activity):Job?{
            try {
                var version_app: String? = GetLogin.newItems?.version_app
                var url_for_update:String? = GetLogin.newItems?.url_for_update
                if (GetLogin.newItems != null) {
                    // Below Android O the method stops before any download and returns the
                    // existing job.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
                        return loadApkJob
                    }
                    val version_name: String = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                    // The suffix of the installed versionName decides which channel's version and
                    // URL are compared. If no suffix matches, the plain version_app and
                    // url_for_update read above stay in use.
                    if (version_name.contains(" alfa")) {
                        version_app = GetLogin.newItems!!.version_app_alfa
                        url_for_update =GetLogin.newItems!!.url_for_update_alfa
                    } else if (version_name.contains(" beta")) {
                        version_app = GetLogin.newItems!!.version_app_beta
                        url_for_update =GetLogin.newItems!!.url_for_update_beta
                    } else if (version_name.contains(" relise")) {
                        version_app = GetLogin.newItems!!.version_app
                        url_for_update =GetLogin.newItems!!.url_for_update
                    }
                    // A user on the alfa build whose mail is not in alfa_testers is moved to the
                    // beta channel.
                    if (GetLogin.newItems!!.alfa_testers != null){
                        if (version_name.contains(" alfa")){
                            if (MainActivity.loggedUser != null){
                                if ((GetLogin.newItems!!.alfa_testers ?: "").contains(MainActivity.loggedUser.user_mail) == false){
                                    version_app = GetLogin.newItems!!.version_app_beta
                                    url_for_update =GetLogin.newItems!!.url_for_update_beta
                                }
                            }
                        }
                    }
                    if (version_app!=null && url_for_update!=null){
                        val version_app_here = version_app.split(".")
                        // Only a three-part version such as "1.2.3" is acted on. Any other shape
                        // skips the update.
                        if (version_app_here.size == 3){
                            val version_app_here_version = MainActivity.getVersionString(activity).split(" ")
                            // Compares against the second space-separated token of
                            // getVersionString. If that string has no space, indexing throws and
                            // the catch below shows the toast. An alfa build pointed at a beta URL
                            // is downloaded even when the versions are equal.
                            if (version_app != version_app_here_version[1] || (version_name.contains(" alfa") && url_for_update.contains("beta"))){
                                SpectrogramSave.deleteFiles(activity.cacheDir, APK_NAME)
                                downloadAndInstall(activity,url_for_update, activity.cacheDir.absolutePath + "/" + APK_NAME)
                            }
                        }
                    }

                }
            }catch (e:Exception){
                e.printStackTrace()
                activity.runOnUiThread {
                    Toast.makeText(activity, activity.getString(R.string.error_in_load_parameters), Toast.LENGTH_LONG).show()
                }
            }
        return loadApkJob
    }

    fun downloadAndInstall(activity:Activity,url:String,path:String){
        // launch returns before the download runs, so loadApkJob is set before downloadApk polls
        // it.
        loadApkJob = GlobalScope.launch {
            try {
                val fileSize = downloadApk(activity,url, path)
                // install only when the downloaded file is larger than about 9 MB
                // and is signed with the same certificates as the installed app
                if (fileSize > 9000000 && isSignedLikeInstalledApp(activity, path)) {
                    var uri = Uri.fromFile(File(path))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From Android N a content URI from the FileProvider replaces the file
                        // URI. FLAG_GRANT_READ_URI_PERMISSION lets the installer read it.
                        uri = FileProvider.getUriForFile(activity, "org.obtano.noisecar.fileprovider", File(path));
                    }
                    val  main = Intent(Intent.ACTION_INSTALL_PACKAGE);
                    main.setDataAndType(uri, "application/vnd.android.package-archive");
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    main.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    activity.startActivity(main);
                }

            }catch (e:Exception){
                e.printStackTrace()
                activity.runOnUiThread {
                    Toast.makeText(activity, activity.getString(R.string.error_in_load_parameters), Toast.LENGTH_LONG).show()
                }
            }
        }

    }

    /**
     * Streams url into path in 8192-byte blocks and shows the progress views while it runs. It
     * returns the number of bytes written. After an exception that count may be partial, since
     * errors are only printed. After cancellation it is 0.
     */
    fun downloadApk(activity:Activity,url:String,path:String):Long{
        var total: Long = 0
        var input: InputStream? = null
        var fileOutputStream: OutputStream? = null
        try {
            val url = URL(url)
            val connection = url.openConnection()
            connection.connect()
            // this will be useful so that you can show a typical 0-100%
            // progress bar
            val fileLength: Int = connection.contentLength
            // download the file
            input = BufferedInputStream(url.openStream())
            fileOutputStream = FileOutputStream(path)
            val data = ByteArray(8192)
            var count: Int

            activity.runOnUiThread {
                val progressBar = activity.findViewById<View>(R.id.progress_bar)
                if (progressBar != null) progressBar.visibility=View.VISIBLE;
                val tv = activity.findViewById<View>(R.id.stateAppUpdate)
                if (tv != null) tv.visibility=View.VISIBLE;
            }

            while (input.read(data).also { count = it } != -1) {
                // Cancelling loadApkJob stops the loop and resets total to 0, so the caller's size
                // check rejects the partial file.
                if(loadApkJob!=null){
                    if (loadApkJob!!.isCancelled) {
                        total = 0
                        break
                    }
                }
                fileOutputStream.write(data, 0, count)
                total += count
                // Percent done. For example, 4500000 of 9000000 bytes gives 50.
                // An unknown length (-1 or 0) shows 0.
                val progress = if (fileLength > 0) total * 100 / fileLength else 0
                activity.runOnUiThread {
                    val tv = activity.findViewById<TextView>(R.id.stateAppUpdate)
                    tv?.text = String.format(activity.getString(R.string.is_now_updated),progress)
                }
            }

            fileOutputStream.flush()
            fileOutputStream.close()
            input.close()
        }catch (e: Exception){
            e.printStackTrace()
        } finally {
            // These closes repeat the ones in the try block so that the streams are also closed
            // when an exception skips those lines.
            input?.close()
            fileOutputStream?.close()
        }
        // The progress views are hidden on every path, including after errors and cancellation.
        activity.runOnUiThread {
            val progressBar = activity.findViewById<View>(R.id.progress_bar)
            if (progressBar != null) progressBar.visibility=View.GONE;
            val tv = activity.findViewById<View>(R.id.stateAppUpdate)
            if (tv != null) tv.visibility=View.GONE;
        }
        println("Download APK= Ok")
        return total
    }

    /**
     * Returns false when either signature array is missing or empty. Otherwise it compares both as
     * sets, so order and duplicate entries do not matter.
     */
    private fun isSignedLikeInstalledApp(activity: Activity, path: String): Boolean {
        val pm = activity.packageManager
        val archiveSignatures = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES)?.signatures
        if (archiveSignatures == null || archiveSignatures.isEmpty()) return false
        val installedSignatures = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES).signatures
        if (installedSignatures == null || installedSignatures.isEmpty()) return false
        return archiveSignatures.toSet() == installedSignatures.toSet()
    }

    @Throws(IOException::class)
    private fun downloadToFile(url: URL, path: String) {
        val data = url.readBytes()
        val file = File(path)
        file.writeBytes(data)
    }

    fun deleteFile(fullName:String){
        val file = File(fullName)
        file.delete()
    }

    /**
     * Opens a plain-text ACTION_SEND with the send_text string, which is formatted with a fixed
     * download address.
     */
    fun sendLink(activity: Activity){
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.send_text),"https://download.apps.example/nma_release/beta/app-release_beta.apk"));
            type = "text/plain"
        }
        activity.startActivity(sendIntent)
    }

    /**
     * Drops only exact empty strings. Whitespace such as " " is kept. The order of the remaining
     * items is preserved.
     */
    fun notBlankList(list:List<String>):List<String>{
        val result = mutableListOf<String>()
        list.forEach {
            if (it != ""){
                result.add(it)
            }
        }
        return result
    }

    /**
     * Returns the index of the first element equal to what, so later duplicates are ignored. It
     * returns -1 when there is no match or the list is empty.
     */
    fun findIndex(list:List<String>, what:String):Int{
        list.forEachIndexed { index, s ->
            if (s == what){
                return index
            }
        }
        return -1
    }

}
