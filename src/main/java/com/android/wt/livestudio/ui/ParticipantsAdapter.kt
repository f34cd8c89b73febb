/*
 * Shows call participants as RecyclerView tiles and relays the SDK's state changes into them. The
 * adapter owns the participant list, and every mutating method notifies RecyclerView with the
 * changed index so the row is bound again. Binding attaches the tile's VideoRenderer and a stats
 * listener to the participant, then draws mic, camera, connection and type badges from the
 * participant's current flags. Index 0 is kept for the local participant: addLocalParticipant
 * fills or overwrites it, while remote participants are appended after it. Live stats later
 * repaint the mic and camera icons with a quality level.
 */
package com.android.wt.livestudio.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.android.wt.livestudio.R
import com.wt.sdk.VideoRenderer
import com.wt.sdk.data.participant.LocalParticipant
import com.wt.sdk.data.participant.OnParticipantStatsListener
import com.wt.sdk.data.participant.Participant
import com.wt.sdk.data.participant.ParticipantType
import com.wt.sdk.params.MediaConfiguration.MediaState
import com.wt.sdk.params.MediaConfiguration.MediaType

import org.json.JSONObject

/**
 * Camera switching is not done here; taps on the local tile's switch icon are passed to
 * mSwitchCamCallback.
 */
class ParticipantsAdapter(private val mSwitchCamCallback: SwitchCamCallback) : RecyclerView.Adapter<ParticipantsAdapter.ParticipantViewHolder>() {
    private val mParticipants = ArrayList<Participant>()
    /**
     * Read only while binding, so a change through setOrientation reaches rows only when they are
     * bound again.
     */
    private var isPortraitOrientation = false

    interface SwitchCamCallback {
        fun onSwitchCameraClicked()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_participant, parent, false)
        return ParticipantViewHolder(view)
    }

    /**
     * No payload-aware overload is defined, so each notifyItemChanged below, payload or not, runs
     * this full bind.
     */
    override fun onBindViewHolder(viewHolder: ParticipantViewHolder, position: Int) {
        val participant = mParticipants[position]
        viewHolder.participant = participant
        with(participant) {
            setRenderer(viewHolder.videoRenderer)
            enableStats()

            setParticipantStatsListener(object : OnParticipantStatsListener {
                override fun onStats(stats: JSONObject?, participant: Participant) {
                    stats?.let { updateStats(viewHolder, it, participant) }
                }
            })

            val participantConstraintSet = ConstraintSet()
            participantConstraintSet.clone(viewHolder.constraintViewer)
            // Portrait tiles get a 30:27 width-to-height ratio, landscape tiles 4:3.
            participantConstraintSet.setDimensionRatio(viewHolder.videoRenderer.id, if (isPortraitOrientation) "30:27" else "4:3")
            participantConstraintSet.applyTo(viewHolder.constraintViewer)

            // After toggling, the row is rebound at its current index so the mic icon matches the
            // new audio state.
            viewHolder.mic.setOnClickListener {
                if (isAudioEnabled) {
                    disableAudio()
                } else {
                    enableAudio()
                }
                notifyItemChanged(mParticipants.indexOf(this), this)
            }

            viewHolder.cam.setOnClickListener {
                if (isVideoEnabled) {
                    disableVideo()
                } else {
                    enableVideo()
                }
                notifyItemChanged(mParticipants.indexOf(this), this)
            }

            viewHolder.connectionState.visibility = if (isConnectionLost) View.VISIBLE else View.GONE
            viewHolder.layoutProgress.visibility = if (isProgressReconnection) View.VISIBLE else View.GONE
            viewHolder.mic.setBackgroundResource(if (isAudioEnabled) R.drawable.ic_mic_on else R.drawable.ic_mic_off)
            viewHolder.cam.setBackgroundResource(if (isVideoEnabled) R.drawable.ic_video_on else R.drawable.ic_video_off)

            // Audio-only broadcasters and viewers have their renderer cleared and show a badge
            // instead; every other type hides the badge and maps to 0.
            val participantTypeRes = when (participantType) {
                ParticipantType.FULL_PARTICIPANT -> {
                    viewHolder.ivViewerType.visibility = View.GONE
                    0
                }
                ParticipantType.AV_BROADCASTER -> {
                    viewHolder.ivViewerType.visibility = View.GONE
                    0
                }
                ParticipantType.A_BROADCASTER -> {
                    viewHolder.videoRenderer.clearImage()
                    viewHolder.ivViewerType.visibility = View.VISIBLE
                    R.drawable.ic_microphone
                }
                ParticipantType.VIEWER -> {
                    viewHolder.videoRenderer.clearImage()
                    viewHolder.ivViewerType.visibility = View.VISIBLE
                    R.drawable.ic_viewer
                }
                else -> {
                    viewHolder.ivViewerType.visibility = View.GONE
                    0
                }
            }

            // A resource id of 0 leaves the badge with no image.
            viewHolder.ivViewerType.setImageResource(participantTypeRes)
            viewHolder.name.text = this.name
            viewHolder.switchCam.visibility = if (participant is LocalParticipant) View.VISIBLE else View.GONE
            viewHolder.volumeLevel.visibility = if (participant is LocalParticipant) View.GONE else View.VISIBLE

            // The first item holds the local participant
            if (position == 0) {
                viewHolder.switchCam.visibility = View.VISIBLE
                viewHolder.volumeLevel.visibility = View.GONE

                viewHolder.switchCam.setOnClickListener {
                    mSwitchCamCallback.onSwitchCameraClicked()
                }
            } else {
                viewHolder.volumeLevel.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        // Only drags by the user change the volume; progress set from code is
                        // ignored.
                        if (fromUser) {
                            setVolumeLevel(progress)
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar) {}

                })
            }
        }
    }

    /**
     * The participant last bound here stops rendering into this tile and sending it stats. A later
     * bind attaches it again wherever it is shown.
     */
    override fun onViewRecycled(holder: ParticipantViewHolder) {
        holder.participant?.dispose()
    }

    override fun getItemCount(): Int {
        return mParticipants.size
    }

    fun setOrientation(isPortrait: Boolean){
        isPortraitOrientation = isPortrait
    }

    /**
     * Matches on the current id only, and marks every row with that id, not just the first.
     */
    fun remoteParticipantConnectionLost(participantId: String?) {
        for (participant in mParticipants) {
            if (participant.id == participantId) {
                val itemIndex: Int = mParticipants.indexOf(participant)
                participant.setConnectionLost(true)
                notifyItemChanged(itemIndex, participant)
            }
        }
    }

    /**
     * A participant is matched by its current id or its old id; when neither matches, it is
     * appended as a new remote row. Only the first matching row is updated in place, so the
     * existing object and its row position are kept.
     */
    fun updateParticipant(participantId: String, participant: Participant) {
        if (!isParticipantExist(participantId)) {
            addRemoteParticipant(participant)
        } else {
            for (i in 0 until mParticipants.size) {
                val existingParticipant = mParticipants[i]
                if (existingParticipant.id == participantId || existingParticipant.getOldParticipantId() == participantId) {
                    existingParticipant.update(participant)
                    notifyItemChanged(i, existingParticipant)
                    break
                }
            }
        }
    }

    /**
     * Matches on the current id or old id and flags every matching row; writing the same object
     * back into its slot leaves the list unchanged.
     */
    fun progressConnection(participantId: String?, isProgress: Boolean) {
        mParticipants.forEachIndexed { index, participant ->
            if (participant.id == participantId || participant.getOldParticipantId() == participantId) {
                participant.setProgressReconnection(isProgress)
                mParticipants[index] = participant
                notifyItemChanged(index, participant)
            }
        }
    }

    /**
     * With a non-empty list, slot 0 is overwritten in place whatever it currently holds; with an
     * empty list the participant goes to index 0, since itemCount - 1 is 0 after the add.
     */
    fun addLocalParticipant(participant: Participant) {
        if (mParticipants.size > 0) {
            mParticipants[0].update(participant)
            notifyItemChanged(0, participant)
        } else {
            mParticipants.add(participant)
            notifyItemInserted(itemCount - 1)
        }
    }

    /**
     * Appended at the end, so itemCount - 1 is the new index: with two rows already shown, the new
     * row lands at 2.
     */
    fun addRemoteParticipant(participant: Participant) {
        mParticipants.add(participant)
        notifyItemInserted(itemCount - 1)
    }

    /**
     * Only the first row with this id is removed; breaking out right after removing is required,
     * because the index range was fixed before the list shrank.
     */
    fun removeParticipant(participantId: String) {
        for (i in 0 until mParticipants.size) {
            val participant = mParticipants[i]
            if (participant.id == participantId) {
                participant.dispose()
                mParticipants.remove(participant)
                notifyItemRemoved(i)
                break
            }
        }
    }

    /**
     * Each participant is disposed before the list is emptied, and the whole list is refreshed at
     * once.
     */
    fun clearParticipants() {
        for (participant in mParticipants) {
            participant.dispose()
        }
        mParticipants.clear()
        notifyDataSetChanged()
    }

    /**
     * A null mediaState counts as disabled; a null or other mediaType changes no flag, but the row
     * is still rebound.
     */
    fun updateParticipantState(participantId: String, mediaType: MediaType?, mediaState: MediaState?) {
        if (!mParticipants.isEmpty()) {
            for (i in 0 until mParticipants.size) {
                val participant = mParticipants[i]
                if (participant.id == participantId) {
                    val isEnabled = mediaState == MediaState.ENABLED
                    when (mediaType) {
                        MediaType.AUDIO -> {
                            participant.setAudioEnabled(isEnabled)
                        }
                        MediaType.VIDEO -> {
                            participant.setVideoEnabled(isEnabled)
                        }
                        else -> {}
                    }
                    notifyItemChanged(i, participant)
                }
            }
        }
    }

    /**
     * Also matches the old id, which keeps updateParticipant updating a participant whose id has
     * changed instead of adding it again.
     */
    private fun isParticipantExist(participantId: String): Boolean {
        var isParticipantExist = false
        for (participant in mParticipants) {
            if (participant.getOldParticipantId() == participantId || participant.id == participantId) {
                isParticipantExist = true
            }
        }
        return isParticipantExist
    }

    /**
     * Runs on each stats callback and overwrites the plain mic and camera icons drawn at bind
     * time. Each quality key must be present, because JSONObject.get throws when it is missing.
     */
    private fun updateStats(participantViewHolder: ParticipantViewHolder, jsonStats: JSONObject, participant: Participant) {
        // Any value other than EXCELLENT or GOOD, including a null value turned into text, falls
        // through to the bad-quality icon.
        val micStateResources = when {
            "${jsonStats.get("audioQosMos")}" == "EXCELLENT" -> {
                if (participant.isAudioEnabled) R.drawable.ic_audio_mos_excellent else R.drawable.ic_audio_off_mos_excellent
            }
            "${jsonStats.get("audioQosMos")}" == "GOOD" -> {
                if (participant.isAudioEnabled) R.drawable.ic_audio_mos_good else R.drawable.ic_audio_off_mos_good
            }
            else -> {
                if (participant.isAudioEnabled) R.drawable.ic_audio_mos_bad else R.drawable.ic_audio_off_mos_bad
            }
        }

        participantViewHolder.mic.setBackgroundResource(micStateResources)

        val camStateResources = when {
            "${jsonStats.get("videoQosMos")}" == "EXCELLENT" -> {
                if (participant.isVideoEnabled) R.drawable.ic_video_mos_excellent else R.drawable.ic_video_off_mos_excellent
            }
            "${jsonStats.get("videoQosMos")}" == "GOOD" -> {
                if (participant.isVideoEnabled) R.drawable.ic_video_mos_good else R.drawable.ic_video_off_mos_good
            }
            else -> {
                if (participant.isVideoEnabled) R.drawable.ic_video_mos_bad else R.drawable.ic_video_off_mos_bad
            }
        }

        participantViewHolder.cam.setBackgroundResource(camStateResources)
    }

    class ParticipantViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val constraintViewer: ConstraintLayout = v.findViewById(R.id.constraint_viewer)
        val ivViewerType: AppCompatImageView = v.findViewById(R.id.iv_viewer_type)
        val layoutProgress: View = v.findViewById(R.id.layout_progress)
        val videoRenderer: VideoRenderer = v.findViewById(R.id.videoRenderer)
        val name: AppCompatTextView = v.findViewById(R.id.viewer_name)
        val connectionState: AppCompatTextView = v.findViewById(R.id.txt_connection_state)
        val mic: AppCompatImageView = v.findViewById(R.id.mic)
        val cam: AppCompatImageView = v.findViewById(R.id.cam)
        val switchCam: AppCompatImageView = v.findViewById(R.id.switch_cam)
        val volumeLevel: SeekBar = v.findViewById(R.id.volume_level)
        /**
         * Set on each bind, so onViewRecycled can find the participant that last used this tile.
         */
        var participant: Participant? = null
    }
}
