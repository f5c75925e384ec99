package com.welmevio.spec.track;

public interface TrackedTag {
}
