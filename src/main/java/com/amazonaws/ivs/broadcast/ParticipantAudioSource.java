/*
 * An audio source built from a descriptor that adds nothing to AudioSource.
 */
package com.amazonaws.ivs.broadcast;

/**
 * The audio of a remote stage participant, as a device of the local session.
 */
public class ParticipantAudioSource extends AudioSource {

    /** @hide */
    ParticipantAudioSource(Device.Descriptor descriptor, String tag, long handle) {
        super(descriptor, tag, handle);
    }
}
