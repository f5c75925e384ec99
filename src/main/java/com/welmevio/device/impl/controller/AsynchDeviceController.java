package com.welmevio.device.impl.controller;

/**
 * Has no members, so it holds no state and no behavior.
 */
public class AsynchDeviceController {
}
