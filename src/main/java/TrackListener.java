/**
 * Something told when a track is rewound (RecordCache.resetTrack).
 */
public interface TrackListener {
}
