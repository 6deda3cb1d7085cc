package com.jalrevik.android.app.common.util;

import android.content.Context;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.util.log.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validation operations on Jalrevik data like user name, email address, etc.
 * 
 */
public final class ValidationUtils
{
	/**
	 * Username length must be at least this size.
	 */
	private static final int USERNAME_MIN_LENGTH = 3;
	
	/**
	 * Username length must not exceed this size.
	 */
	private static final int USERNAME_MAX_LENGTH = 15;
	
	/**
	 * Password length must be at least this size.
	 */
	private static final int PASSWORD_MIN_LENGTH = 6;
	
	/**
	 * Password length must not exceed this size.
	 */
	private static final int PASSWORD_MAX_LENGTH = 15;
	
	/**
	 * Place name length must be at least this size.
	 */
	private static final int PLACE_NAME_MIN_LENGTH = 3;
	
	/**
	 * Place name length must not exceed this size.
	 */
	private static final int PLACE_NAME_MAX_LENGTH = 25;
	
	/**
	 * Regex pattern for matching a legal username: alphanumeric characters (including some non-Latin ranges), with
	 * '_' and '.' allowed anywhere except the first and last character.
	 */
	private static final String USERNAME_REGEX_STR = "[0-9a-zA-Z\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799]{1}[0-9a-zA-Z_.\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799]{1," + (USERNAME_MAX_LENGTH - 2) + "}[0-9a-zA-Z\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799]{1}";
	
	/**
	 * Regex pattern for matching a legal password: alphanumeric characters (including some non-Latin ranges) and
	 * special characters, of the allowed length.
	 */
	private static final String PASSWORD_REGEX_STR = "[!@#$%^&*-_,.0-9a-zA-Z\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799]{" + (PASSWORD_MIN_LENGTH) + "," + (PASSWORD_MAX_LENGTH) + "}";
	
	/**
	 * Regex pattern for matching a legal email address.
	 */
	private static final String EMAIL_REGEX_STR = "^[0-9a-zA-Z\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799\\._-]+@([0-9a-zA-Z\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799-]+\\.)+[a-zA-Z\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799]{2,}$";
	
	/**
	 * Regex pattern for matching a legal place name: alphanumeric characters (including some non-Latin ranges), with
	 * '-', ' ', ''', '_' and '.' allowed anywhere except the first and last character.
	 */
	private static final String PLACE_NAME_REGEX_STR = "[0-9a-zA-Z\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799]{1}[0-9a-zA-Z\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799- '_.]{1," + (PLACE_NAME_MAX_LENGTH - 2) + "}[0-9a-zA-Z\u00bf-\u017f\u0400-\u04ff\u3042-\u9f61\uac00-\ud799]{1}";
	
	/**
	 * Private constructor.
	 */
	private ValidationUtils()
	{
	}
	
	/**
	 * Validates the username. It is considered only valid if:
	 * <ul>
	 * <li>at least 3 characters long, and doesn't exceed 15 characters</li>
	 * <li>has no whitespace</li>
	 * <li>only contains alphanumeric, '_' and '.' characters, starting and ending with an alphanumeric one</li>
	 * </ul>
	 * 
	 * @param context
	 *            the invoking activity.
	 * @param username
	 *            the username.
	 * @return <code>null</code> if creadentials are valid, a descriptive error message otherwise.
	 */
	public static String validateUsername(final Context context, final String username)
	{
		StringBuilder errorMsg = new StringBuilder();
		
		if (isTooShort(username, USERNAME_MIN_LENGTH))
		{
			Log.i("Jalrevik-Common", "ValidationUtils.validateUsername - username: " + username + " - too short");
			errorMsg.append(context.getString(R.string.cred_username_label));
			errorMsg.append(context.getString(R.string.cred_invalid_too_short).replace("${1}", String.valueOf(USERNAME_MIN_LENGTH)));
		}
		else if (isTooLong(username, USERNAME_MAX_LENGTH))
		{
			Log.i("Jalrevik-Common", "ValidationUtils.validateUsername - username: " + username + " - too long");
			errorMsg.append(context.getString(R.string.cred_username_label));
			errorMsg.append(context.getString(R.string.cred_invalid_too_long).replace("${1}", String.valueOf(USERNAME_MAX_LENGTH)));
		}
		else if (containsWhitespace(username))
		{
			Log.i("Jalrevik-Common", "ValidationUtils.validateUsername - username: " + username + " - contains whitespace");
			errorMsg.append(context.getString(R.string.cred_username_label));
			errorMsg.append(context.getString(R.string.cred_invalid_contains_whitespace));
		}
		else if (hasInvalidCharacters(username, USERNAME_REGEX_STR))
		{
			Log.i("Jalrevik-Common", "ValidationUtils.validateUsername - username: " + username + " - has invalid characters");
			errorMsg.append(context.getString(R.string.cred_username_label));
			errorMsg.append(context.getString(R.string.cred_invalid_contains_illegal_chars));
		}
		
		// Constraints on the username must be met
		if (errorMsg.length() > 0)
		{
			return errorMsg.toString();
		}
		
		// Validation pass
		return null;
	}
	
	/**
	 * Validates the password, with a separate repeated password for a last ditch effort to double-check password
	 * entry. It is considered only valid if:
	 * <ul>
	 * <li>it isn't the same as the username</li>
	 * <li>at least 6 characters long, and doesn't exceed 15 characters</li>
	 * <li>has no whitespace</li>
	 * <li>only contains alphanumeric, '!', '@', '#', '$', '%', '^', '&', '*', '-', '_', ',' and '.' characters</li>
	 * <li>exactly similar to the repeated password</li>
	 * </ul>
	 * 
	 * @param context
	 *            the invoking activity.
	 * @param username
	 *            the username to match against.
	 * @param password
	 *            the password.
	 * @param passwordRepeat
	 *            a repeat of the password for confirmation.
	 * @return <code>null</code> if creadentials are valid, a descriptive error message otherwise.
	 */
	public static String validatePassword(final Context context, final String username, final String password, final String passwordRepeat)
	{
		// Repeat password check?
		if (!password.matches(Pattern.quote(passwordRepeat)))
		{
			Log.i("Jalrevik-Common", "ValidationUtils.validatePassword - password and passwordRepeat are different");
			return context.getString(R.string.cred_password_label) + context.getString(R.string.cred_invalid_password_different);
		}
		else
		{
			// Validate the password
			return validatePassword(context, username, password);
		}
	}
	
	/**
	 * Validates the password. It is considered only valid if:
	 * <ul>
	 * <li>it isn't the same as the username</li>
	 * <li>at least 6 characters long, and doesn't exceed 15 characters</li>
	 * <li>has no whitespace</li>
	 * <li>only contains alphanumeric, '!', '@', '#', '$', '%', '^', '&', '*', '-', '_', ',' and '.' characters</li>
	 * </ul>
	 * 
	 * @param context
	 *            the invoking activity.
	 * @param username
	 *            the username to match against.
	 * @param password
	 *            the password.
	 * @return <code>null</code> if creadentials are valid, a descriptive error message otherwise.
	 */
	public static String validatePassword(final Context context, final String username, final String password)
	{
		StringBuilder errorMsg = new StringBuilder();
		
		if (isTooShort(password, PASSWORD_MIN_LENGTH))
		{
			Log.i("Jalrevik-Common", "ValidationUtils.validatePassword - password too short");
			errorMsg.append(context.getString(R.string.cred_password_label));
			errorMsg.append(context.getString(R.string.cred_invalid_too_short).replace("${1}", String.valueOf(PASSWORD_MIN_LENGTH)));
		}
		else if (isTooLong(password, PASSWORD_MAX_LENGTH))
		{
			Log.i("Jalrevik-Common", "ValidationUtils.validatePassword - password too long");
			errorMsg.append(context.getString(R.string.cred_password_label));
			errorMsg.append(context.getString(R.string.cred_invalid_too_long).replace("${1}", String.valueOf(PASSWORD_MAX_LENGTH)));
		}
		else if (containsWhitespace(password))
		{
			Log.i("Jalrevik-Common", "ValidationUtils.validatePassword - password contains whitespace");
			errorMsg.append(context.getString(R.string.cred_password_label));
			errorMsg.append(context.getString(R.string.cred_invalid_contains_whitespace));
		}
		else if (hasInvalidCharacters(password, PASSWORD_REGEX_STR))
		{
			Log.i("Jalrevik-Common", "ValidationUtils.validatePassword - password has invalid characters");
			errorMsg.append(context.getString(R.string.cred_password_label));
			errorMsg.append(context.getString(R.string.cred_invalid_contains_illegal_chars));
		}
		else if (username.matches(Pattern.quote(password)))
		{
			Log.i("Jalrevik-Common", "ValidationUtils.validatePassword - password same as username");
			errorMsg.append(context.getString(R.string.cred_password_label));
			errorMsg.append(context.getString(R.string.cred_invalid_password_matches_username));
		}
		
		// Constraints on the password must be met
		if (errorMsg.length() > 0)
		{
			return errorMsg.toString();
		}
		
		// Validation pass
		return null;
	}
	
	/**
	 * Validates the email address. It is considered only valid if:
	 * <ul>
	 * <li>has no whitespace</li>
	 * <li>something exists before the '@' and after the '.'</li>
	 * <li>domain name structure is correct</li>
	 * <li>top level domain name structure is correct</li>
	 * <li>only contains alphanumeric, '-', '_' and '.' characters besides the '@'</li>
	 * </ul>
	 * 
	 * @param context
	 *            the invoking activity.
	 * @param emailAddress
	 *            the email address.
	 * @return <code>null</code> if creadentials are valid, a descriptive error message otherwise.
	 */
	public static String validateEmailAddress(final Context context, final String emailAddress)
	{
		StringBuilder errorMsg = new StringBuilder();
		
		if (containsWhitespace(emailAddress))
		{
			Log.i("Jalrevik-Common", "ValidationUtils.validateEmailAddress - emailAddress: " + emailAddress + " - contains whitespace");
			errorMsg.append(context.getString(R.string.cred_email_address_label));
			errorMsg.append(context.getString(R.string.cred_invalid_contains_whitespace));
		}
		else if (hasInvalidCharacters(emailAddress, EMAIL_REGEX_STR))
		{
			Log.i("Jalrevik-Common", "ValidationUtils.validateEmailAddress - emailAddress: " + emailAddress + " - has invalid characters");
			errorMsg.append(context.getString(R.string.cred_email_address_label));
			errorMsg.append(context.getString(R.string.cred_invalid_email_address_format));
		}
		
		// Constraints on the email address must be met
		if (errorMsg.length() > 0)
		{
			return errorMsg.toString();
		}
		
		// Validation pass
		return null;
	}
	
	/**
	 * Validates the place name. It is considered only valid if:
	 * <ul>
	 * <li>at least 3 characters long, and doesn't exceed 25 characters</li>
	 * <li>only contains alphanumeric, '-', ' ', '_', ''' and '.' characters, starting and ending with an alphanumeric
	 * one</li>
	 * </ul>
	 * 
	 * @param context
	 *            the invoking activity.
	 * @param placeName
	 *            the place name.
	 * @return <code>null</code> if the place name is valid, a descriptive error message otherwise.
	 */
	public static String validatePlaceName(final Context context, final String placeName)
	{
		StringBuilder errorMsg = new StringBuilder();
		
		if (isTooShort(placeName, PLACE_NAME_MIN_LENGTH))
		{
			Log.i("Jalrevik-Common", "ValidationUtils.validatePlaceName - placeName: " + placeName + " - too short");
			errorMsg.append(context.getString(R.string.cred_place_name_label));
			errorMsg.append(context.getString(R.string.cred_invalid_too_short).replace("${1}", String.valueOf(PLACE_NAME_MIN_LENGTH)));
		}
		else if (isTooLong(placeName, PLACE_NAME_MAX_LENGTH))
		{
			Log.i("Jalrevik-Common", "ValidationUtils.validatePlaceName - placeName: " + placeName + " - too long");
			errorMsg.append(context.getString(R.string.cred_place_name_label));
			errorMsg.append(context.getString(R.string.cred_invalid_too_long).replace("${1}", String.valueOf(PLACE_NAME_MAX_LENGTH)));
		}
		else if (hasInvalidCharacters(placeName, PLACE_NAME_REGEX_STR))
		{
			Log.i("Jalrevik-Common", "ValidationUtils.validatePlaceName - placeName: " + placeName + " - has invalid characters");
			errorMsg.append(context.getString(R.string.cred_place_name_label));
			errorMsg.append(context.getString(R.string.cred_invalid_contains_illegal_chars));
		}
		
		// Constraints on the place name must be met
		if (errorMsg.length() > 0)
		{
			return errorMsg.toString();
		}
		
		// Validation pass
		return null;
	}
	
	/**
	 * Whether the given string is too short.
	 * 
	 * @param testStr
	 *            the string to be checked.
	 * @param minLength
	 *            the minimum accepted length.
	 * @return <code>true</code> if given string is too short.
	 */
	private static boolean isTooShort(final String testStr, final int minLength)
	{
		return (testStr.trim().length() < minLength);
	}
	
	/**
	 * Whether the given string is too long.
	 * 
	 * @param testStr
	 *            the string to be checked.
	 * @param maxLength
	 *            the maximum accepted length.
	 * @return <code>true</code> if given string is too long.
	 */
	private static boolean isTooLong(final String testStr, final int maxLength)
	{
		return (testStr.trim().length() > maxLength);
	}
	
	/**
	 * Whether the given string contains whitespace.
	 * 
	 * @param testStr
	 *            the string to be checked.
	 * @return <code>true</code> if given string contains whitespace.
	 */
	private static boolean containsWhitespace(final String testStr)
	{
		boolean flag = false;
		
		int strLen = testStr.length();
		for (int i = 0; i < strLen; i++)
		{
			if (Character.isWhitespace(testStr.charAt(i)) == true)
			{
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * Whether the given string contains invalid (ie: not matching the given pattern, typically used to contain legal
	 * characters) characters.
	 * 
	 * @param testStr
	 *            the string to be checked.
	 * @param regexPattern
	 *            the pattern to be matched against.
	 * @return <code>true</code> if given string contains invalid characters.
	 */
	private static boolean hasInvalidCharacters(final String testStr, final String regexPattern)
	{
		Pattern pattern = Pattern.compile(regexPattern);
		Matcher matcher = pattern.matcher(testStr);
		return !matcher.matches();
	}
}
