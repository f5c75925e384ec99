package com.welmevio.spec.track;

public interface TagDirectionTracker {
	public interface TagDirectionTrackerEvent {
		public enum Type {
		}
	}

	public interface TagDirectionTrackerListener {
	}

	public interface TagStatus {
	}
}
