package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for the Play services vision multi-processor (not served here): one tracker per
 * detected id, made by the factory. A tracker whose item is gone from a frame gets onMissing and
 * onDone and is dropped.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    private final Factory<T> factory;
    private final SparseArray<Tracker<T>> trackers = new SparseArray<>();

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            Tracker<T> tracker = trackers.get(items.keyAt(i));
            if (tracker == null) {
                tracker = factory.create(items.valueAt(i));
                trackers.put(items.keyAt(i), tracker);
                tracker.onNewItem(items.keyAt(i), items.valueAt(i));
            }
            tracker.onUpdate(detections, items.valueAt(i));
        }
        for (int i = trackers.size() - 1; i >= 0; i--) {
            if (items.indexOfKey(trackers.keyAt(i)) >= 0) continue;
            trackers.valueAt(i).onMissing(detections);
            trackers.valueAt(i).onDone();
            trackers.removeAt(i);
        }
    }

    public static class Builder<T> {

        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }
}
