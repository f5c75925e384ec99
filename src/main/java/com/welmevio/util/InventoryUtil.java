package com.welmevio.util;

public class InventoryUtil {
}
