/*
 * Refreshes the audio download indicator (icon, icon tag, tint and status text) for the current
 * chapter. Under the media list's lock, it takes the streamer's current request or builds one from
 * the chapter's media entry. It then asks the streamer's Fetch instance for that download. A
 * completed download shows "offline". Otherwise the request's whole group is checked, and the
 * indicator falls back to "streaming online", possibly tinted orange. The first view update is
 * posted with MainThread.post.
 */
package com.raltetra.bible

import android.graphics.PorterDuff
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.raltetra.bible.model.MainThread
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.FetchGroup
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2.exception.FetchException
import com.tonyodev.fetch2core.Func2
import com.tonyodev.fetch2core.Func
import et.tigrinya.tigrigna.bible.R

internal class DownloadStatusRunnable(private val activity: MainActivity): Runnable{
    override fun run() {
        // Holding the list's monitor keeps the size check and the indexed read below consistent
        // with other code that locks the same list. The Fetch callbacks may run after this lock is
        // released.
        synchronized(activity.navigator.mediaList) {
            // The preference keys come only from the first entry. With an empty list, nothing is
            // updated.
            val data = activity.navigator.mediaList.firstOrNull()
            if (data != null) {
                val modeKey = data.downloadModeKey
                val requestedKey = data.downloadRequestedKey
                val streamer = activity.audioStreamer

                // Without an audio streamer there is no Fetch instance to query, so the indicator
                // keeps its current state.
                if (streamer!=null) {
                    // Uses the streamer's existing value if there is one; otherwise builds one
                    // from the entry at chapter - 1.
                    val request = if (streamer.currentRequest != null) {
                        streamer.currentRequest
                    } else {
                        // The size check keeps the index in range, and getOrNull covers a chapter
                        // of 0.
                        if (activity.navigator.mediaList.size>activity.navigator.chapter-1) {
                            // For example, with chapter 3 and five entries, 5 > 2 passes and index
                            // 2, the third entry, is used.
                            val audioData = activity.navigator.mediaList.getOrNull(activity.navigator.chapter - 1)

                            audioData?.let { streamer.createRequest(it, false) }
                        } else {
                            null
                        }
                    }



                    // With no request there is nothing to look up, and the indicator keeps its
                    // previous state.
                    if (request!=null) {


                        // A FetchException thrown while issuing the lookup is caught below and
                        // ignored, which leaves the indicator unchanged.
                        try {
                            // Looks up one download by its id. A null result, or any status other
                            // than COMPLETED, leads to the group check.
                            streamer.fetch.getDownload(request.id, object: Func2<Download?> {
                                override fun call(download: Download?) {
                                    // The view changes are posted, so they happen on the main
                                    // thread whatever thread delivers the callback.
                                    MainThread.post {
                                        if (download?.status === Status.COMPLETED) {
                                            // The tag repeats the drawable id so the current icon
                                            // can be read back from the view. Keep the image and
                                            // the tag in step when changing either.
                                            activity.findViewById<ImageView>(R.id.download_audio).setImageResource(R.drawable.ic_action_done_small)
                                            activity.findViewById<ImageView>(R.id.download_audio).setTag(R.id.id_attr_change_tag,R.drawable.ic_action_done_small)
                                            activity.findViewById<ImageView>(R.id.download_audio).clearColorFilter()
                                            activity.findViewById<TextView>(R.id.download_status).text="offline"
                                        } else {
                                            // Rechecks against the request's group, so a chapter
                                            // still shows "offline" when every download in that
                                            // group has finished.
                                            streamer.fetch.getFetchGroup(
                                                request.groupId,
                                                object : Func<FetchGroup> {
                                                    override fun call(group: FetchGroup) {

                                                        // Otherwise the state is "offline" only when the
                                                        // group has downloads and all are completed.
                                                        if (group.downloads.isNotEmpty() && group.downloads.size==group.completedDownloads.size){
                                                            activity.findViewById<ImageView>(R.id.download_audio).setImageResource(R.drawable.ic_action_done_small)
                                                            activity.findViewById<ImageView>(R.id.download_audio).setTag(R.id.id_attr_change_tag,R.drawable.ic_action_done_small)
                                                            activity.findViewById<ImageView>(R.id.download_audio).clearColorFilter()
                                                            activity.findViewById<TextView>(R.id.download_status).text="offline"
                                                        } else {
                                                            // The group is not fully downloaded, so this shows
                                                            // the download icon and the online status.
                                                            activity.findViewById<ImageView>(R.id.download_audio).setImageResource(R.drawable.ic_download_small)
                                                            activity.findViewById<ImageView>(R.id.download_audio).setTag(R.id.id_attr_change_tag,R.drawable.ic_download_small)
                                                            // Orange tint when the mode preference is 1 (the
                                                            // default is 2) or the download was requested.
                                                            val downloadMode =
                                                                (activity.preferences?.getInt(modeKey, 2) == 1 || App.instance.preferences.getBoolean(
                                                                    requestedKey,
                                                                    false
                                                                )
                                                                        )
                                                            if(downloadMode==true){
                                                                activity.findViewById<ImageView>(
                                                                    R.id.download_audio
                                                                ).setColorFilter(
                                                                    ContextCompat.getColor(App.instance, R.color.md_deep_orange_700),
                                                                    PorterDuff.Mode.SRC_IN)
                                                            } else {
                                                                // Clearing the filter matters here, because the same
                                                                // view may still carry the orange tint from an
                                                                // earlier run.
                                                                activity.findViewById<ImageView>(R.id.download_audio).clearColorFilter()
                                                            }
                                                            activity.findViewById<TextView>(R.id.download_status).text="streaming online"
                                                        }

                                                    }

                                                }

                                            )
                                        }
                                    }
                                }
                            }

                            )


                        } catch (ignored: FetchException) {
                        }








                    }
                }


            }
        }
    }
}
