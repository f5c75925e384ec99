package com.welmevio.util.alias;

public interface TypeDefinition {
}
