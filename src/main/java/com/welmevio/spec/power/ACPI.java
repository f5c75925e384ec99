package com.welmevio.spec.power;

public interface ACPI {
}
