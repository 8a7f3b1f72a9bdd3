/*
 * Saves an SOS message under the emergency that was active at the message's timestamp. Live
 * messages (timestamp 0) go straight to addMessageToDB with the full event list and the caller's
 * locked flag. For older messages, the start and end events in the database are folded into one
 * EventTimeline per GUID, and the timestamp is matched against those intervals. If no emergency
 * matches, createEmergencyForNewMessage or createPatrolAndEmergencyForNewMessage is called first,
 * and its emergencyGuid callback saves the message. onCompleted is passed through to that final
 * save.
 */
package ch.jallevik.alpinepro.utils

import android.content.Context
import ch.jallevik.alpinepro.models.SOSEventType
import ch.jallevik.alpinepro.models.SOSMessageFormat
import ch.jallevik.alpinepro.utils.SOSEventsHelper.EventTimeline
import com.google.android.gms.maps.model.LatLng

fun addMessage(timestamp: Long, context: Context, message: SOSMessageFormat?, location: LatLng?, locked: Boolean, onCompleted: () -> Unit) {
        val allEvents = SOSEventsHelper.sosDatabase?.getAll()

        if (timestamp == 0L) {
            // handle live messages: no timestamp, so they get the time of saving.
            SOSEventsHelper.addMessageToDB(context, allEvents, message, location, null, null, locked, onCompleted)
        } else {
            // handle old messages.

            val eventTimelineList: ArrayList<EventTimeline> = arrayListOf()

           // Only start and end markers build the timeline; all other event types are skipped.
           allEvents?.forEach { event ->
                if (event.type == SOSEventType.StartPatrol.value || event.type == SOSEventType.EndPatrol.value
                    || event.type == SOSEventType.StartEmergency.value || event.type == SOSEventType.EndEmergency.value
                ) {
                    val existing =
                        eventTimelineList.find { timepart -> timepart.guid == event.guid }

                    // The first marker seen for a GUID creates its entry. A start marker sets
                    // startTime and leaves endTime at 0, and an end marker does the reverse, so 0
                    // means that side has not been seen yet.
                    if (existing == null) {

                        eventTimelineList.add(
                            EventTimeline(
                                event.guid,
                                if (event.type == SOSEventType.StartPatrol.value || event.type == SOSEventType.EndPatrol.value) SOSEventType.Patrol else SOSEventType.Emergency,
                                if (event.type == SOSEventType.StartPatrol.value || event.type == SOSEventType.StartEmergency.value) event.eventData?.timestamp
                                    ?: 0L else 0L,
                                if (event.type == SOSEventType.EndPatrol.value || event.type == SOSEventType.EndEmergency.value) event.eventData?.timestamp
                                    ?: 0L else 0L
                            )
                        )

                    } else {
                        // Later markers for the same GUID fill in the missing side, and a repeated
                        // marker of the same kind overwrites it.
                        if (event.type == SOSEventType.StartPatrol.value || event.type == SOSEventType.StartEmergency.value) {
                            existing.startTime = event.eventData?.timestamp ?: 0L
                        }

                        if (event.type == SOSEventType.EndPatrol.value || event.type == SOSEventType.EndEmergency.value) {
                            existing.endTime = event.eventData?.timestamp ?: 0L
                        }
                    }
                }
            }

            var foundEmergency: EventTimeline? = null
            var foundPatrol: EventTimeline? = null

            // An interval matches when it started at or before the timestamp and either ended at
            // or after it or has no end (endTime 0). For example, start 1000 with end 0 matches
            // timestamp 1500, and start 1000 with end 1200 does not. If several intervals of one
            // type match, the last one in list order is kept.
            eventTimelineList.forEach { eventTimeline ->
                if ((eventTimeline.startTime <= timestamp) && (eventTimeline.endTime >= timestamp || eventTimeline.endTime == 0L)) {
                    if (eventTimeline.eventType == SOSEventType.Patrol) {
                        foundPatrol = eventTimeline
                    }

                    if (eventTimeline.eventType == SOSEventType.Emergency) {
                        foundEmergency = eventTimeline
                    }
                }
            }

            // An emergency match takes priority over a patrol match. The message keeps its own
            // timestamp, is saved with locked set to false, and gets no event list.
            if (foundEmergency != null) {
                SOSEventsHelper.addMessageToDB(context, null, message, location, foundEmergency?.guid, timestamp, false, onCompleted)
            } else if (foundPatrol != null) {
                // A patrol covers the time but no emergency does, so an emergency is created first
                // and its GUID is used for the save.
                SOSEventsHelper.createEmergencyForNewMessage(context, timestamp) { emergencyGuid ->
                    SOSEventsHelper.addMessageToDB(context, null, message, location, emergencyGuid, timestamp, false, onCompleted)
                }
            } else {
                SOSEventsHelper.createPatrolAndEmergencyForNewMessage(context, timestamp) { emergencyGuid ->
                    SOSEventsHelper.addMessageToDB(context, null, message, location, emergencyGuid, timestamp, false, onCompleted)
                }
            }
        }
    }
