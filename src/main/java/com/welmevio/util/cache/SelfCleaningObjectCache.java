package com.welmevio.util.cache;

public class SelfCleaningObjectCache<K,V> {
}
