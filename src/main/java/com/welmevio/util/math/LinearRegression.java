package com.welmevio.util.math;

public class LinearRegression {
}
