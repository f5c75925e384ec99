package com.welmevio.spec.hid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keyboard layout of the host that receives the HID emulator's keys. The emulator types with US
 * key codes; to get a character on another layout it must type the US character found on the same
 * key, with shift or AltGr where that layout needs it.
 */
public enum KeyboardLayout {
	US(""),
	// AZERTY: each entry is the wanted character, the US character on its key, and S for shift or
	// A for AltGr (right alt).
	FR("aq-qa-zw-wz-AQ-QA-ZW-WZ-m;-M:-00S11S22S33S44S55S66S77S88S99S,m-;,-:.-!/-?mS.,S/.S&1-\"3-'4-(5--6-_8-)--+=S%'S@0A#3A"),
	// Italian QWERTY.
	IT("/7S:.S?-S-/-_/S=0S&6S;,S\"2S'--(8S)9S+]-*]S@;A#'A");

	private final Map<Character, Character> keys = new HashMap<Character, Character>();
	private final Map<Character, List<Sendable.Modifiers>> modifiers = new HashMap<Character, List<Sendable.Modifiers>>();

	KeyboardLayout(String table) {
		for (int i = 0; i + 2 < table.length(); i += 3) {
			char ch = table.charAt(i);
			keys.put(ch, table.charAt(i + 1));
			if (table.charAt(i + 2) == 'S') {
				modifiers.put(ch, Collections.singletonList(Sendable.Modifiers.SHIFT_LEFT));
			} else if (table.charAt(i + 2) == 'A') {
				modifiers.put(ch, Collections.singletonList(Sendable.Modifiers.ALT_RIGHT));
			}
		}
	}

	/** The US character to type to get ch on this layout. */
	public char getKey(char ch) {
		Character c = keys.get(ch);
		return c != null ? c : ch;
	}

	/** The modifiers needed to get ch on this layout; empty when none. */
	public List<Sendable.Modifiers> getModifiers(char ch) {
		List<Sendable.Modifiers> l = modifiers.get(ch);
		return l != null ? new ArrayList<Sendable.Modifiers>(l) : new ArrayList<Sendable.Modifiers>();
	}
}
