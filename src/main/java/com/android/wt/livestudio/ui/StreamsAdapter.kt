/*
 * Lists available streams by name and reports which one the user taps. addStreamList replaces the
 * whole list at once, and each row's click forwards that row's Stream to the listener registered
 * through setStreamListener.
 */
package com.android.wt.livestudio.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.android.wt.livestudio.R
import com.android.wt.livestudio.data.Stream

class StreamsAdapter : RecyclerView.Adapter<StreamsAdapter.StreamViewHolder>() {
    private val mStreamList = ArrayList<Stream>()
    /**
     * Read at click time rather than bind time, so a listener set later also applies to rows
     * already shown; taps before any listener is set are ignored.
     */
    private var mListener: OnStreamClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_streams, parent, false)
        return StreamViewHolder(view)
    }

    override fun onBindViewHolder(holder: StreamViewHolder, position: Int) {
        val stream = mStreamList[position]
        holder.name.text = stream.name
        holder.itemView.setOnClickListener {
            mListener?.onStreamClick(stream)
        }
    }

    override fun getItemCount(): Int {
        return mStreamList.size
    }

    /**
     * Replaces the previous contents rather than appending, then redraws every row; an empty list
     * clears the view.
     */
    fun addStreamList(streams: List<Stream>) {
        mStreamList.clear()
        mStreamList.addAll(streams)
        notifyDataSetChanged()
    }

    fun setStreamListener(listener: OnStreamClickListener) {
        mListener = listener
    }

    class StreamViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val name: AppCompatTextView = v.findViewById(R.id.txt_item_stream)
    }

}
