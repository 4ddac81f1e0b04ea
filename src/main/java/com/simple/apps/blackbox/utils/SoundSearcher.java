package com.simple.apps.blackbox.utils;

/**
 * Search by Hangul initial consonants: "ㄱㄴ" finds "가나".
 */
public class SoundSearcher {
	private static final char HANGUL_BEGIN = 0xAC00;
	private static final char HANGUL_END = 0xD7A3;
	// Initial consonants in syllable order (each block of 21 * 28 syllables shares one).
	private static final String CHOSUNG = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

	/** Whether search occurs in value; an initial consonant in search matches any syllable starting with it. */
	public static boolean matchString(String value, String search) {
		int len = search.length();
		for (int i = 0; i + len <= value.length(); i++) {
			int j = 0;
			while (j < len && matchChar(value.charAt(i + j), search.charAt(j))) j++;
			if (j == len) return true;
		}
		return false;
	}

	private static boolean matchChar(char value, char search) {
		if (value == search) return true;
		if (value < HANGUL_BEGIN || value > HANGUL_END) return false;
		return CHOSUNG.charAt((value - HANGUL_BEGIN) / (21 * 28)) == search;
	}
}
