package com.wt.sdk.data.participant;

/**
 * The participant of this device. SHELL: the call work (issue 5) gives it its behaviour.
 */
public class LocalParticipant extends Participant {
}
