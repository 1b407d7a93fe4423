/*
 * Validates user ids, plain-text passwords and email addresses. The boolean predicates test one
 * rule each, and every check method runs blank, length and then pattern tests in that order,
 * throwing an APIException whose code (211–233) names the field and the rule that failed.
 * checkUserIdAndHashPwdAndEmail runs the id, plain-password and mail checks in sequence, so only
 * the first failing field is reported.
 */
package com.zallenor.utils;

import com.zallenor.http.api.APIException;

public class UidPasswordUtils {

	/**
	 * The limit is inclusive and checkMail applies it to the trimmed address, so 50 characters
	 * pass and 51 fail.
	 */
	public static final int MAIL_MAX_LENGTH = 50;

	// present error code of userId, pwd and mail
	// 200-300
	public static final int EUSER_ID_NULL = 211;
	public static final int EUSER_ID_LENGTH = 212;
	public static final int EUSER_ID_FORMAT = 213;
	public static final int EHASHPWD_NULL = 221;
	public static final int EHASHPWD_LENGTH = 222;
	public static final int EHASHPWD_FORMAT = 223;
	public static final int EEMAIL_NULL = 231;
	public static final int EEMAIL_LENGTH = 232;
	public static final int EEMAIL_FORMAT = 233;

	public static boolean isAllowedUidLength(String userId) {
		if (userId == null) {
			return false;
		}
		// Both bounds are inclusive: "abc" (3) and a 250-character id pass, "ab" fails.
		if (userId.length() >= 3 && userId.length() <= 250) {
			return true;
		} else {
			return false;
		}
	}

	@Deprecated
	public static boolean isAllowedUseridPattern(String userId) {
		if (userId == null) {
			return false;
		}
		// letters, digits, space and . @ - _ without leading or trailing whitespace
		if (userId.matches("[ .@\\-_a-zA-Z0-9]+") && userId.trim().length() == userId.length()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isAllowedUidPrefix(String userId) {
		// An all-whitespace or empty id returns false here, so substring(0, 1) below always has a
		// character to take.
		if (userId == null || userId.trim().length() == 0) {
			return false;
		}
		String firstChar = userId.substring(0, 1);
		if (firstChar.matches("[a-zA-Z0-9]")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isAllowedUidPattern(String userId) {
		if (userId == null) {
			return false;
		}
		// 如果字串是以@開頭就不合法
		if (userId.matches("[ .@\\-_a-zA-Z0-9]+") && userId.trim().length() == userId.length()) {
			// Every character of "@bob" is allowed, but it is rejected by this leading '@' test; "
			// bob" is already rejected above because trimming changes its length.
			if (userId.startsWith("@")) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	public static boolean isAllowedPasswordLength(String hashPwd) {
		if (hashPwd == null) {
			return false;
		}
		// Inclusive range of 8 to 25 characters, so "abcd1234" passes and "abc123" fails.
		if (hashPwd.length() >= 8 && hashPwd.length() <= 25) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isAllowedPasswordPattern(String hashPwd) {
		if (hashPwd == null) {
			return false;
		}
		// 數字、大小寫英文、空白之外的所有標點符號
		if (hashPwd.matches("[0-9a-zA-Z\\p{Punct}&&[^ ]]+") && hashPwd.trim().length() == hashPwd.length()) {
			return true;
		} else {
			return false;
		}
	}

	@Deprecated
	public static boolean isAllowedDeprecatedPasswordLength(String hashPwd) {
		if (hashPwd == null) {
			return false;
		}
		if (hashPwd.length() >= 6 && hashPwd.length() <= 12) {
			return true;
		} else {
			return false;
		}
	}

	@Deprecated
	public static boolean isAllowedDeprecatedPasswordPattern(String hashPwd) {
		if (hashPwd == null) {
			return false;
		}
		// letters, digits, space and . - _ without leading or trailing whitespace
		if (hashPwd.matches("[ .\\-_a-zA-Z0-9]+") && hashPwd.trim().length() == hashPwd.length()) {
			return true;
		} else {
			return false;
		}
	}

	public static void checkUserIdAndHashPwdAndEmail(String userId, String hashPwd, String email) throws APIException {

		checkUserId(userId);
		// The password check used here is the plain-text one (8–25 characters), not the deprecated
		// hash check.
		checkPlainPwd(hashPwd);
		checkMail(email);

	}

	public static void checkMail(String email) throws APIException {

		if (org.apache.commons.lang.StringUtils.isBlank(email)) {
			throw new APIException(EEMAIL_NULL, "Email is null!");
		}

		// Trimming happens before the length and format tests, so surrounding spaces neither count
		// toward the limit nor break the pattern.
		email = email.trim();

		if (email.length() > MAIL_MAX_LENGTH) {
			throw new APIException(EEMAIL_LENGTH, StringUtils.objcat("Email's length over ", String.valueOf(MAIL_MAX_LENGTH), " characters!"));
		}

		if (!email.matches("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}\\b")) { 
			throw new APIException(EEMAIL_FORMAT, "email: illegal format!");
		}

	}

	public static void checkUserId(String userId) throws APIException {
		if (org.apache.commons.lang.StringUtils.isBlank(userId)) {
			throw new APIException(EUSER_ID_NULL, "UserId is null!");
		}
		// Blank ids were already rejected, so a failure here is only a length outside 3 to 250.
		if (!UidPasswordUtils.isAllowedUidLength(userId)) {
			throw new APIException(EUSER_ID_LENGTH, StringUtils.objcat("UserId's length cann't fulfill system's constraints! -> ", userId));
		}
		if (!UidPasswordUtils.isAllowedUidPattern(userId)) {
			throw new APIException(EUSER_ID_FORMAT, StringUtils.objcat("UserId: illegal format! -> ", userId));
		}

	}

	@Deprecated
	public static void checkHashPwd(String hashPwd) throws APIException {
		if (org.apache.commons.lang.StringUtils.isBlank(hashPwd)) {
			throw new APIException(EHASHPWD_NULL, "HashPwd = null!");
		}
		if (!UidPasswordUtils.isAllowedDeprecatedPasswordLength(hashPwd)) {
			throw new APIException(EHASHPWD_LENGTH, "HashPwd's length is illegal!");
		} else if (!UidPasswordUtils.isAllowedDeprecatedPasswordPattern(hashPwd)) {
			throw new APIException(EHASHPWD_FORMAT, "HashPwd's format is wrong!");
		}
	}

	public static void checkPlainPwd(String plainTextPwd) throws APIException {
		if (org.apache.commons.lang.StringUtils.isBlank(plainTextPwd)) {
			throw new APIException(EHASHPWD_NULL, "plain text password is null!");
		}
		// Length is tested before pattern, so a short password with bad characters reports
		// EHASHPWD_LENGTH, not EHASHPWD_FORMAT.
		if (!UidPasswordUtils.isAllowedPasswordLength(plainTextPwd)) {
			throw new APIException(EHASHPWD_LENGTH, "length of plain text password is illegal!");
		} else if (!UidPasswordUtils.isAllowedPasswordPattern(plainTextPwd)) {
			throw new APIException(EHASHPWD_FORMAT, "format of plain text password is wrong!");
		}
	}
}
