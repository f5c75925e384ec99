package com.welmevio.util.pool;

public class PoolableUtil {
}
