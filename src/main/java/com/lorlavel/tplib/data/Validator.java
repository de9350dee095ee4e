/*
 * Collects application-wide flags, limits, intent keys and type codes, together with static string
 * checks that walk a string character by character. Username uses letterCount and
 * containsSpecialCharacters. Each valid* method returns false for null and combines the private
 * helpers with the length limits declared here.
 */
package com.lorlavel.tplib.data;

public class Validator {
	public static final boolean DISABLE_KEYBOARD_HIDING = false;
	public static final boolean DISABLE_CREATE_COMMUNITIES = true; 
	public static final boolean DISABLE_VOICEMAIL = true; 
	public static final boolean DISABLE_VIDEO_AND_PICK_AUDIO = true; 
	public static final boolean DISABLE_PORTRAIT_PHOTOS = true;
	public static final boolean DISABLE_VOICE_NOTE = false;
	
	public static final int HTTP_CONNECT_TIMEOUT = 15000; // Milliseconds
	public static final int HTTP_SOCKET_TIMEOUT = 20000; // Milliseconds
	public static final int HTTP_SOCKET_BUFFER = 8192; // Bytes
	public static final int MAX_DOWNLOAD_QUEUE_RETRIES = 3; // connection tries

	public static final String NOTIFICATION_INTENT = "fromNotification";
    public static final String EXTRA_SHOW_EMERGENCY_DIALOG = "showEmergencyDialog";
    public static final String EXTRA_REGISTER_USERNAME = "registeractivity.username";
    public static final String EXTRA_REGISTER_PROFILE_USERNAME = "registeraddprofileinfoactivity.username";
    public static final String EXTRA_REGISTER_PASSWORD = "password";
    public static final String EXTRA_REGISTER_EMAIL = "email";
    public static final String EXTRA_REGISTER_BIRTHDATE = "birthDate";
	public static final String EXTRA_CURRENCY_CONVERTED = "currencyConverted";
	
    public static final String SOLO_CHAT_TYPE = "s";
    public static final String EMPTY_CHAT_TYPE = "e";
    public static final String CHAT_TYPE = "c";
    public static final String CHAT_INVITE_TYPE = "n";
    public static final String PICTURE_MESSAGE_TINY_URL_PATH = "c";
    public static final String PICTURE_MESSAGE_MEDIA_TYPE = "p";
    public static final String VIDEO_MESSAGE_MEDIA_TYPE = "v";
    public static final String AUDIO_MESSAGE_MEDIA_TYPE = "a";

    public static final int SEARCH_RESULTS_PER_PAGE = 25;
    public static final int NAG_DEFAULT_FREQUENCY = 4;
    public static final int MAX_USERS_PER_COMMUNITY = 100;
    public static final int MAX_USERS_PER_CONVERSATION = 50;
    public static final int MAX_INVITE_USERS = 20;
    
    public static final int MIN_POST = 0;
    public static final int MIN_POST_WALKIE_TALKIE = 1;
    public static final int MAX_POST = 250; //max limit
    public static final int TP_CHARACTER_COUNT = 250; //max limit
    public static final int SMS_CHARACTER_COUNT = 160; //max limit
    public static final long MAX_POST_VIDEO_SIZE = 500000L;  //in bytes
    public static final long MAX_POST_AUDIO_SIZE = 100000L;  //in bytes
    public static final long MAX_MMS_IMAGE_SIZE = 4000000L;  //in bytes
    public static final long MAX_POST_IMAGE_SIZE = 4000000L; //in bytes
    public static final int MAX_POST_IMAGE_WIDTH = 800;
    public static final int MAX_POST_IMAGE_HEIGHT = 800;
    public static final int MAX_AVATAR_WIDTH = 768;
    public static final int MAX_AVATAR_HEIGHT = 768;
    public static final int MAX_MMS_IMAGE_WIDTH = 720;
    public static final int MAX_MMS_IMAGE_HEIGHT = 720;
    public static final int MAX_POST_VIDEO_DURATION = 30; //in seconds
    public static final int MIN_NICKNAME = 3;
    public static final int MAX_NICKNAME_COMBINED = 40;
    public static final int MAX_NICKNAME_SEPARATE = 19;
    public static final int MIN_PASSWORD = 6;
    public static final int MAX_PASSWORD = 12;
    public static final int MAX_DESCRIPTION = 300;
    public static final int POST_READ_BUFFER = 4096;
    public static final double PHOTO_ASPECT_RATIO = 1.3333333333333333d;

    public static final int AVATAR_REFRESH_DELAY = 1000; //in milliseconds


	/**
	 * Returns true at the first whitespace character, and false for an empty string. The input
	 * must not be null.
	 */
	private static boolean containsWhitespace(String string) {
		boolean result = false;
		
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			
			if (Character.isWhitespace(c)) {
				result = true;
				break;
			} else {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Allows only ASCII letters, digits and the space. Any other character, including a tab or an
	 * accented letter, makes the result true.
	 */
	private static boolean containsInvalidNameCharacter(String value) {
		boolean result = false;
		
		String validCharString = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";
		
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			
			int index = validCharString.indexOf(c);
			
			if (index == -1) {
			    result = true;
				break;
			} else {
			    result = false;
			}
		}
		
		return result;
	}	
	
	/**
	 * Uses Character.isLetterOrDigit, so non-ASCII letters and digits count as ordinary, while
	 * spaces, underscores and punctuation count as special. An empty string gives false, and the
	 * input must not be null.
	 */
	public static boolean containsSpecialCharacters(String string) {
		boolean result = false;
		
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);

			if (!Character.isLetterOrDigit(c)) {
				result = true;
				break;
			} else {
			    result = false;
			}
		}
		
		return result;
	}
	
	/* *********************** Validators *********************** */

    public static int letterCount(String s) {
        int count = 0;

        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);

                if (Character.isLetter(c)) {
                    count++;
                }
            }
        }

        return count;
    }

	/**
	 * The loop stops at the first non-digit, so true means every character is a digit. An empty
	 * string also gives true, because i and the length are both 0.
	 */
	public static boolean validNumber(String string) {
		boolean result = false;
		
		if (string != null) {
		    int i = 0;
		    
		    for (; i < string.length(); i++) {
		        char c = string.charAt(i);
		        
		        if (!Character.isDigit(c)) {
		            break;
		        }
		    }
		    
		    if (i == string.length()) {
		        result = true;
		    }
		}
		
		return result;
	}
	
	/**
	 * The length must be 6 to 12 inclusive, and every character must be a letter or digit. For
	 * example abc123 passes, while abc 123 and abc_12 fail.
	 */
	public static boolean validPassword(String string) {
		boolean result = false;
		
		if (string != null) {
			int len = string.length();

			if (len < MIN_PASSWORD || len > MAX_PASSWORD) {
				result = false;
			
			} else {
				result = !containsWhitespace(string) &&
				          !containsSpecialCharacters(string);
			}
		}
		
		return result;
	}
	
	/**
	 * The length is measured after trimming, but the characters are checked on the original
	 * string, where only ASCII letters, digits and spaces are allowed. "  Al " has a trimmed
	 * length of 2 and fails, while "Al Bo" passes.
	 */
	public static boolean validNickname(String string) {
		boolean result = false;
		
		if (string != null) {
			int len = string.trim().length();
			
			if (len < MIN_NICKNAME || len > MAX_NICKNAME_COMBINED) {
				result = false;
			
			} else {
				result = !containsInvalidNameCharacter(string);
			}
		}
		
		return result;
	}
	
    /**
     * Only checks that a comma is present, so a single handle without one returns false.
     */
    public static boolean validListOfHandles(String handles) {
        return (handles != null) && (handles.indexOf(",") != -1);
    }

}
