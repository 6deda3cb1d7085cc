package com.jalrevik.android.app.util;

import android.content.Context;
import android.util.Log;

import com.jalrevik.android.app.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to validate String data
 */
public final class ValidationUtils {
	/** BEGIN: Constants */
	// Username starts and ends with a letter or number; in between it may also
	// contain underscores (_) and full-stops (.).
	private static final String USERNAME_REGEX_STR = "[0-9a-zA-Z\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799]{1}[0-9a-zA-Z_.\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799]{1,13}[0-9a-zA-Z\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799]{1}";
	// Require at least 6 and no more than 15 characters for password; letters,
	// numbers and some punctuation are allowed, spaces are not.
	private static final String PASSWORD_REGEX_STR = "[!@#$%^&*-_,.0-9a-zA-Z\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799]{6,15}";
	// Local part, "@", one or more domain labels and a top level domain of 2-4
	// letters.
	private static final String EMAIL_REGEX_STR = "^[0-9a-zA-Z\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799\\.\\-_]+@([0-9a-zA-Z\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799-]+\\.)+[a-zA-Z\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799]{2,4}$";
	private static final int USERNAME_MIN_LENGTH = 3;
	private static final int USERNAME_MAX_LENGTH = 15;
	private static final int PASSWORD_MIN_LENGTH = 6;
	private static final int PASSWORD_MAX_LENGTH = 15;

	/** END: Constants */

	/**
	 * Prevents instantiation of ValidationUtils.
	 */
	private ValidationUtils() {
		super();
	}

	/**
	 * Validates the given username and returns a String describing the error if
	 * invalid, null if valid.
	 * 
	 * @param context
	 * @param username
	 * @return error determining context if invalid, null if valid.
	 */
	public static String validateUsername(final Context context, final String username) {
		String error = null;

		if (ValidationUtils.isTooShort(username, ValidationUtils.USERNAME_MIN_LENGTH)) {
			Log.d("Jalrevik-App", "ValidationUtils.validateUsername - username: " + username + " - too short");
			error = context.getString(R.string.username_label)
					+ context.getString(R.string.invalid_too_short).replace("${1}",
							Integer.toString(ValidationUtils.USERNAME_MIN_LENGTH));
		} else if (ValidationUtils.isTooLong(username, ValidationUtils.USERNAME_MAX_LENGTH)) {
			Log.d("Jalrevik-App", "ValidationUtils.validateUsername - username: " + username + " - too long");
			error = context.getString(R.string.username_label)
					+ context.getString(R.string.invalid_too_long).replace("${1}",
							Integer.toString(ValidationUtils.USERNAME_MAX_LENGTH));
		} else if (ValidationUtils.containsWhitespace(username)) {
			Log.d("Jalrevik-App", "ValidationUtils.validateUsername - username: " + username
					+ " - contains whitespace");
			error = context.getString(R.string.username_label)
					+ context.getString(R.string.invalid_contains_whitespace);
		} else if (ValidationUtils.hasInvalidCharacters(username, ValidationUtils.USERNAME_REGEX_STR)) {
			Log.d("Jalrevik-App", "ValidationUtils.validateUsername - username: " + username
					+ " - has invalid characters");
			error = context.getString(R.string.username_label)
					+ context.getString(R.string.invalid_contains_illegal_chars);
		}

		return error;
	}

	/**
	 * Validates the given password and passwordRepeat. Firstly the 2 passwords
	 * are checked for equality. If they are the same then the validation of the
	 * password is defered to passing the single password to
	 * validatePassword(Context, String, String), returning its result.
	 * 
	 * @param context
	 * @param username
	 * @param password
	 * @param passwordRepeat
	 * @return error determining context if invalid, null if valid.
	 */
	public static String validatePassword(final Context context, final String username, final String password,
			final String passwordRepeat) {
		String error = null;

		if (!password.matches(Pattern.quote(passwordRepeat))) {
			Log.d("Jalrevik-App", "ValidationUtils.validatePassword - password and passwordRepeat are different");
			error = context.getString(R.string.password_label)
					+ context.getString(R.string.invalid_password_different);
		} else {
			error = ValidationUtils.validatePassword(context, username, password);
		}

		return error;
	}

	/**
	 * Validates the given password and returns a String describing the error if
	 * invalid, null if valid.
	 * 
	 * @param context
	 * @param username
	 * @param password
	 * @return error determining context if invalid, null if valid.
	 */
	public static String validatePassword(final Context context, final String username, final String password) {
		String error = null;

		if (ValidationUtils.isTooShort(password, ValidationUtils.PASSWORD_MIN_LENGTH)) {
			Log.d("Jalrevik-App", "ValidationUtils.validatePassword - password too short");
			error = context.getString(R.string.password_label)
					+ context.getString(R.string.invalid_too_short).replace("${1}",
							Integer.toString(ValidationUtils.PASSWORD_MIN_LENGTH));
		} else if (ValidationUtils.isTooLong(password, ValidationUtils.PASSWORD_MAX_LENGTH)) {
			Log.d("Jalrevik-App", "ValidationUtils.validatePassword - password too long");
			error = context.getString(R.string.password_label)
					+ context.getString(R.string.invalid_too_long).replace("${1}",
							Integer.toString(ValidationUtils.PASSWORD_MAX_LENGTH));
		} else if (ValidationUtils.containsWhitespace(password)) {
			Log.d("Jalrevik-App", "ValidationUtils.validatePassword - password contains whitespace");
			error = context.getString(R.string.password_label)
					+ context.getString(R.string.invalid_contains_whitespace);
		} else if (ValidationUtils.hasInvalidCharacters(password, ValidationUtils.PASSWORD_REGEX_STR)) {
			Log.d("Jalrevik-App", "ValidationUtils.validatePassword - password has invalid characters");
			error = context.getString(R.string.password_label)
					+ context.getString(R.string.invalid_contains_illegal_chars);
		} else if (username.matches(Pattern.quote(password))) {
			Log.d("Jalrevik-App", "ValidationUtils.validatePassword - password same as username");
			error = context.getString(R.string.password_label)
					+ context.getString(R.string.invalid_password_matches_username);
		}

		return error;
	}

	/**
	 * Validates the given emailAddress and returns a String describing the
	 * error if invalid, null if valid.
	 * 
	 * @param context
	 * @param emailAddress
	 * @return error determining context if invalid, null if valid.
	 */
	public static String validateEmailAddress(final Context context, final String emailAddress) {
		String error = null;

		// Check for whitespace using the ValidationUtils, so output is
		// consistent
		if (ValidationUtils.containsWhitespace(emailAddress)) {
			Log.d("Jalrevik-App", "ValidationUtils.isValidPassword - emailAddress: " + emailAddress
					+ " - contains whitespace");
			error = context.getString(R.string.emailAddress_label)
					+ context.getString(R.string.invalid_contains_whitespace);
		} else if (ValidationUtils.hasInvalidCharacters(emailAddress, ValidationUtils.EMAIL_REGEX_STR)) {
			Log.d("Jalrevik-App", "ValidationUtils.isValidPassword - emailAddress: " + emailAddress
					+ " - has invalid characters");
			error = context.getString(R.string.emailAddress_label)
					+ context.getString(R.string.invalid_email_address_format);
		}

		return error;
	}

	/**
	 * Checks if the given String is too short, that is it's shorter than the
	 * given minLength.
	 * 
	 * @param testStr
	 * @param minLength
	 * @return true if testStr is too short, false otherwise
	 */
	private static boolean isTooShort(final String testStr, final int minLength) {
		return (testStr.trim().length() < minLength);
	}

	/**
	 * Checks if the given String is too long, that is it's longer than the
	 * given maxLength.
	 * 
	 * @param testStr
	 * @param maxLength
	 * @return true if testStr is too long, false otherwise
	 */
	private static boolean isTooLong(final String testStr, final int maxLength) {
		return (testStr.trim().length() > maxLength);
	}

	/**
	 * Checks if the given String contains any whitespace.
	 * 
	 * @param testStr
	 * @return true if testStr contains any whitespace, false otherwise
	 */
	private static boolean containsWhitespace(final String testStr) {
		int strLen = testStr.length();
		boolean containsWhitespace = false;

		for (int i = 0; i < strLen; i++) {
			if (Character.isWhitespace(testStr.charAt(i))) {
				containsWhitespace = true;
				break;
			}
		}

		return containsWhitespace;
	}

	/**
	 * Checks if the given String contains any characters specified not to be
	 * allowed as valid within the given regex string.
	 * 
	 * @param testStr
	 * @param regexPattern
	 * @return true if testStr contains any invalid characters, false otherwise
	 */
	private static boolean hasInvalidCharacters(final String testStr, final String regexPattern) {
		final Pattern pattern = Pattern.compile(regexPattern);
		final Matcher matcher = pattern.matcher(testStr);

		return !matcher.matches();
	}
}
