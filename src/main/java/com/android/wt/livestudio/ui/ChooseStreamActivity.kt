/*
 * Shows three fixed video streams in a list and returns the one the user taps to the activity that
 * started this one. The tapped stream's name and URL go back as the result, and then this screen
 * closes.
 */
package com.android.wt.livestudio.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.wt.livestudio.R
import com.android.wt.livestudio.data.Stream
import com.android.wt.livestudio.util.showToast

class ChooseStreamActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private val mStreamAdapter: StreamsAdapter = StreamsAdapter()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_stream)

        recycler = findViewById(R.id.recycler_streams)
        // The adapter is attached before the list is added, so the RecyclerView is bound to the
        // same adapter instance that later receives the data and the listener.
        recycler.adapter = mStreamAdapter

        mStreamAdapter.addStreamList(streamList())

        mStreamAdapter.setStreamListener(object : OnStreamClickListener {

            override fun onStreamClick(stream: Stream) {
                showToast(this@ChooseStreamActivity, stream.name)
                val data = Intent()
                // The result carries the stream under the keys video_name and video_url, so
                // whoever reads this result has to use these exact keys.
                data.putExtra("video_name", stream.name)
                data.putExtra("video_url", stream.videoUrl)
                // The result is set before finish() so that it is delivered when the activity
                // closes.
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        })
    }

    /**
     * Builds a new list on each call, in a fixed order, where each entry pairs a display name with
     * an HLS playlist URL.
     */
    private fun streamList(): List<Stream> {
        val streams: ArrayList<Stream> = ArrayList()
        streams.add(
            Stream(
                "Barcelona - Real Madrid",
                "https://demo-app.example/football.m3u8"
            )
        )
        streams.add(
            Stream(
                "Bip bop 4X3",
                "https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_4x3/bipbop_4x3_variant.m3u8"
            )
        )
        streams.add(
            Stream(
                "Bip bop 16X9",
                "https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_16x9/bipbop_16x9_variant.m3u8"
            )
        )
        return streams
    }

}
