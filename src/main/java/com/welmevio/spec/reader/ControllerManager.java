package com.welmevio.spec.reader;

public class ControllerManager {
}
