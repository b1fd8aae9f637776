/*
 * Builds random passwords from a SecureRandom under one of four character policies. Each loop pass
 * adds exactly one character, so the result has exactly numberOfCharacters characters, and an
 * unknown policy or a count of zero or less returns an empty string.
 */
package com.melravel.fullsecurity.util;

import java.security.SecureRandom;

public class PasswordGenerator {

	public static final int POLICY_ONE = 1;
	public static final int POLICY_TWO = 2;
	public static final int POLICY_THREE = 3;
	public static final int POLICY_FOUR = 4;

	private static final SecureRandom random = new SecureRandom();

	public static String generatePW(int generatorPolicy, int numberOfCharacters) {

		String str = "";
		switch (generatorPolicy) {

		// All printable characters
		case POLICY_ONE:
			while (str.length() < numberOfCharacters) {
				// floor(x * 94) + 33 spans codes 33 to 126, the printable ASCII characters without
				// space.
				char chartoadd = (char) (Math.floor(random.nextDouble() * 94) + 33);
				String char2str = "" + chartoadd;
				str += char2str;
			}
		break;
		
		// Random mixed alphanumeric
		case POLICY_TWO:
			while (str.length() < numberOfCharacters) {
				// About half the picks are a digit 0 to 9; letters come from codes 97 to 122 (a to
				// z) and are uppercased with even odds.
				boolean isNum = (int) (random.nextDouble() * 10) % 2 == 0;
				if (isNum) {
					str = str + (int) (random.nextDouble() * 10);
				} else {
					boolean isupp = (int) (random.nextDouble() * 10) % 2 == 0;
					char chartoadd = (char) (Math.floor(random.nextDouble() * 26) + 97);
					String char2str = "" + chartoadd;
					str += (isupp) ? char2str.toUpperCase() : char2str;
				}
			}
		break;
		
		// Only letters, mixed case
		case POLICY_THREE:
			while (str.length() < numberOfCharacters) {
				boolean isupp = (int) (random.nextDouble() * 10) % 2 == 0;
				char chartoadd = (char) (Math.floor(random.nextDouble() * 26) + 97);
					String char2str = "" + chartoadd;
					char2str = (isupp) ? char2str.toUpperCase() : char2str;

					str = str + char2str;
				
			}
		break;
		
		// Only Numbers
		case POLICY_FOUR:
			while (str.length() < numberOfCharacters) {
					str = str + (int) (random.nextDouble() * 10);
			}
        break;
		}

		return str;
	}
}
