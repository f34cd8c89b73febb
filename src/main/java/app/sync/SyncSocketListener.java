/*
 * Callbacks for a sync socket. They cover lifecycle events (open, close, error, reconnecting) and
 * replies to client-list, frequency, timestamp and synchronize requests. They also cover play,
 * pause and position events for a sync group, each tagged with the sender's id.
 */
package app.sync;

import com.wtsync.sdk.data.SyncClient;

import app.frequency.Frequency;
import app.frequency.SyncTimestamp;
import app.headers.ValueSource;

import java.util.List;

public interface SyncSocketListener {
    void onClose(int code, String reason, boolean remote);

    void onClientListResponse(List<SyncClient> clients);

    void onError(Exception exception);

    void onFrequencyResponse(Frequency frequency);

    void onOpen(ValueSource openInfo);

    void onReconnecting();

    void onSyncGroupPause(String senderId);

    void onSyncGroupPlay(String senderId);

    void onSyncGroupPosition(String senderId, Long position);

    void onSyncTimestampResponse(long timestamp);

    void onSynchronizeResponse(SyncTimestamp syncTimestamp);
}
