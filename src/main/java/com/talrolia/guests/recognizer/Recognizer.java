/*
 * Smooths per-block keys by voting over the last four values and holds the previous result until a
 * key repeats.
 */
package com.talrolia.guests.recognizer;

import java.util.ArrayList;

public class Recognizer {

	char acctualVaue;
	ArrayList<Character> history;

	public Recognizer() {

		clear();
	}

	private void clear() {
		history = new ArrayList<Character>();
		acctualVaue = ' ';

	}

	public char getRecognizedKey(char value) {

		history.add(value);

		if (history.size() > 4) {

			int count = 0;

			history.remove(0);

			for (Character elem : history) {

				if (elem.equals(value))

					count++;
			}

			// For example, with inputs A, B, A, C, A the history becomes B, A, C, A and A counts
			// 2, so A is returned. The first four calls return blank.
			if (count >= 2)
				acctualVaue = value;

		} else
			return ' ';

		return acctualVaue;

	}
}
