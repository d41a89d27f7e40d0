package com.raltetra.bible

import android.graphics.PorterDuff
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.raltetra.bible.model.MainThread
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.FetchGroup
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2.t.a
import com.tonyodev.fetch2core.k_2
import com.tonyodev.fetch2core.Func
import et.tigrinya.tigrigna.bible.R

internal class DownloadStatusRunnable(private val activity: MainActivity): Runnable{
    override fun run() {
        // Holds the media list lock for the whole check, so the list cannot change during it.
        synchronized(activity.navigator.mediaList) {
            val data = activity.navigator.mediaList.firstOrNull()
            // An empty media list leaves the status views unchanged.
            if (data != null) {
                val modeKey = data.f
                val streamKey = data.g
                val streamer = activity.audioStreamer

                if (streamer!=null) {
                    // Uses the streamer's existing value if there is one; otherwise builds one
                    // from the entry at chapter - 1.
                    val request = if (streamer.e != null) {
                        streamer.e
                    } else {
                        // The size check keeps the index in range, and getOrNull covers a chapter
                        // of 0.
                        if (activity.navigator.mediaList.size>activity.navigator.chapter-1) {
                            val audioData = activity.navigator.mediaList.getOrNull(activity.navigator.chapter - 1)

                            audioData?.let { streamer.a(it, false) }
                        } else {
                            null
                        }
                    }



                    // With no request, the status views are left as they are.
                    if (request!=null) {


                        try {
                            streamer.d.a(request.id, object: k_2<Download?> {
                                override fun a(download: Download?) {
                                    // The result can come back off the main thread, so view
                                    // updates are posted to it.
                                    MainThread.post {
                                        // A completed download shows the done icon and "offline"
                                        // with no tint.
                                        if (download?.status === Status.COMPLETED) {
                                            activity.findViewById<ImageView>(R.id.download_audio).setImageResource(R.drawable.ic_action_done_small)
                                            activity.findViewById<ImageView>(R.id.download_audio).setTag(R.id.id_attr_change_tag,R.drawable.ic_action_done_small)
                                            activity.findViewById<ImageView>(R.id.download_audio).clearColorFilter()
                                            activity.findViewById<TextView>(R.id.download_status).text="offline"
                                        } else {
                                            streamer.d.a(
                                                request.a(),
                                                object : Func<FetchGroup> {
                                                    override fun a(group: FetchGroup) {

                                                        // Otherwise the state is "offline" only when the
                                                        // group has downloads and all are completed.
                                                        if (group.g().isNotEmpty() && group.g().size==group.f().size){
                                                            activity.findViewById<ImageView>(R.id.download_audio).setImageResource(R.drawable.ic_action_done_small)
                                                            activity.findViewById<ImageView>(R.id.download_audio).setTag(R.id.id_attr_change_tag,R.drawable.ic_action_done_small)
                                                            activity.findViewById<ImageView>(R.id.download_audio).clearColorFilter()
                                                            activity.findViewById<TextView>(R.id.download_status).text="offline"
                                                        } else {
                                                            activity.findViewById<ImageView>(R.id.download_audio).setImageResource(R.drawable.ic_download_small)
                                                            activity.findViewById<ImageView>(R.id.download_audio).setTag(R.id.id_attr_change_tag,R.drawable.ic_download_small)
                                                            // Orange tint when the mode preference is 1 (the
                                                            // default is 2) or the stream flag is set.
                                                            val downloadMode =
                                                                (activity.preferences?.getInt(modeKey, 2) == 1 || App.instance.preferences.getBoolean(
                                                                    streamKey,
                                                                    false
                                                                )
                                                                        )
                                                            // Without either setting, the download icon is shown
                                                            // untinted.
                                                            if(downloadMode==true){
                                                                activity.findViewById<ImageView>(
                                                                    R.id.download_audio
                                                                ).setColorFilter(
                                                                    ContextCompat.getColor(App.instance, R.color.md_deep_orange_700),
                                                                    PorterDuff.Mode.SRC_IN)
                                                            } else {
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


                        } catch (ignored: a) {
                        }








                    }
                }


            }
        }
    }
}
