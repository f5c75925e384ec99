package com.welmevio.util.cache;

public class FastHardLRUCache<K,V> {
}
