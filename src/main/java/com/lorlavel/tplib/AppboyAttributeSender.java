/*
 * Copies the logged-in user's profile from UserPrefs into the Appboy SDK as standard and custom
 * user attributes. setAppboyAttributes reads each preference and turns missing values into empty
 * strings or false. It then calls changeUser with the member ID and writes every attribute through
 * getCurrentUser, so changeUser has to run first for the values to land on that member's profile.
 * Two private helpers shape the data: getFirstLastName splits the nickname and getPhoneNumber cuts
 * down the phone line. The public static lastCountryCalled is sent as it stands at the moment of
 * each call.
 */
package com.lorlavel.tplib;

import com.appboy.Appboy;
import com.appboy.enums.Gender;
import com.appboy.enums.Month;
import java.util.Locale;
import com.lorlavel.tplib.model.UserPrefs;

public class AppboyAttributeSender {
    /**
     * Sent as the tpCountryCalled custom attribute; as an uninitialised static it is null until
     * some code assigns it, and that null is passed through unchanged.
     */
    public static String lastCountryCalled;
    public static String lastNumCalled;

	/**
	 * Does nothing unless UserPrefs reports a logged-in user; otherwise it pushes the whole
	 * attribute set in one pass, so calling it again simply overwrites the previous values.
	 */
	public static void setAppboyAttributes() {
        if (BaseApp.getBaseApplication().getUserPrefs().isLoggedIn()) {
            UserPrefs userPrefs = BaseApp.getBaseApplication().getUserPrefs();
            // Defaulting to empty strings means every later setter receives a non-null value even
            // when the preference is unset, so empty values overwrite earlier ones on the profile.
            String fullName = "";
            String tpMemberID = "";
            String gender = "";
            String countryCode = "";
            String city = "";
            String tpAliasesSMS = "";
            String tpThemeSetting = "";
            String tpUsername = "";
            float tpAccountBalance;
            String tpAvatarURL;
            boolean tpHasAvatar;
            boolean tpHasAllowMTCalls = false;
            boolean hasMessageSignature = false;

            if (userPrefs.getNickname() != null) {
                fullName = userPrefs.getNickname();
            }

            //first name, last name
            String firstNameLastName[] = AppboyAttributeSender.getFirstLastName(fullName);

            if (userPrefs.getMemberId() != null) {
                tpMemberID = userPrefs.getMemberId();
            }

            //gender
            if (userPrefs.getGender() != null) {
                // Upper-casing lets Gender.valueOf match the enum constants MALE and FEMALE
                // directly.
                gender = userPrefs.getGender().toUpperCase();
            }

            //countrycode
            if (userPrefs.getCountryCode() != null) {
                countryCode = userPrefs.getCountryCode();
            }

            //city
            if (userPrefs.getCity() != null) {
                city = userPrefs.getCity();
            }

            //tpAliasesSMS
            if (userPrefs.getTptnPhoneNumber() != null) {
                String temp = userPrefs.getTptnPhoneNumber().toString();
                // Only the text after the last ": " of the number's string form is kept, e.g.
                // "Mobile: 5551234" becomes "5551234".
                tpAliasesSMS = AppboyAttributeSender.getPhoneNumber(temp);
            }

            int verifiedEmailCount;
            int unverifiedEmailCount;
            int verifiedPhoneNumberCount;
            int unverifiedPhoneNumberCount;

            // These size() calls require all four lists to be non-null; each count is sent as its
            // own custom attribute.
            verifiedEmailCount = userPrefs.getValidatedEmails().size();
            unverifiedEmailCount = userPrefs.getNonValidatedEmails().size();
            verifiedPhoneNumberCount = userPrefs.getValidatedPhones().size();
            unverifiedPhoneNumberCount = userPrefs.getNonValidatedPhones().size();

            //themeSetting
            if (userPrefs.getTheme() != null) {
                tpThemeSetting = userPrefs.getTheme();
            }

            //tpUsername
            if (userPrefs.getUsername() != null) {
                tpUsername = userPrefs.getUsername().toString();
            }

            //tpAccountBalance
            tpAccountBalance = userPrefs.getBalance();

            //tpHasAvatar
            tpAvatarURL = "";
            if (userPrefs.getAvatarURL() != null) {
                tpAvatarURL = userPrefs.getAvatarURL();
            }

            // Any non-empty avatar URL counts as having an avatar; an unset URL was already turned
            // into "" above.
            if (!tpAvatarURL.equalsIgnoreCase("")) {
                tpHasAvatar = true;
            } else {
                tpHasAvatar = false;
            }

            //tpHasIncomingCallsEnabled
            if (userPrefs.getIncomingCallsEnabled()) {
                tpHasAllowMTCalls = true;
            }

            //tpHasMsgSignatureEnabled
            String tpMessageSignature = "";
            if (userPrefs.getSignature() != null) {
                tpMessageSignature = userPrefs.getSignature();
            }

            if (!tpMessageSignature.equalsIgnoreCase("")) {
                hasMessageSignature = true;
            }

            // Switches the SDK's current user to this member ID before any attribute is written.
            Appboy.getInstance(BaseApp.getBaseApplication()).changeUser(tpMemberID);

            String profileEmail;
            if (userPrefs.getEmailAddress() == null) {
                if (userPrefs.getValidatedEmails().isEmpty()) {
                    profileEmail = "";
                } else {
                    profileEmail = (String) userPrefs.getValidatedEmails().get(0);
                }
            } else {
                profileEmail = userPrefs.getEmailAddress().toString();
            }

            // Month.valueOf throws IllegalArgumentException if the upper-cased name matches no
            // Month constant, which would stop the method before any of the later attributes are
            // sent.
            if (userPrefs.getDOB() != null) {
                // The full English month name is upper-cased in the English locale to match the
                // Month enum name.
                Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setDateOfBirth(userPrefs.getDOB().getYear(), Month.valueOf(userPrefs.getDOB().getMonthFull().toUpperCase(Locale.ENGLISH)), userPrefs.getDOB().getDay());
            }

            // Sets the gender for the values MALE and FEMALE, which are already upper-case, so
            // valueOf finds the constant.
            if (!(gender.length() == 0) && (gender.equalsIgnoreCase("male") || gender.equalsIgnoreCase("female"))) {
                Gender setGender = Gender.valueOf(gender);
                Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setGender(setGender);
            }
            // For MALE or FEMALE the same gender is set again. Any other non-empty value is
            // compared with the upper-cased localized gender_male string, and every value that
            // does not match it, unrelated text included, is sent as FEMALE.
            if (!(gender.length() == 0)) {
                if ((gender.equalsIgnoreCase("male") || gender.equalsIgnoreCase("female"))) {
                    Gender setGender = Gender.valueOf(gender);
                    Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setGender(setGender);
                } else {
                    if (gender.equals(BaseApp.getBaseApplication().getString(R.string.gender_male).toUpperCase())) {
                        Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setGender(Gender.MALE);
                    } else {
                        Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setGender(Gender.FEMALE);
                    }
                }
            }
            // The array has two entries only when the nickname was non-empty; an empty nickname
            // leaves the names unset rather than blank.
            if (firstNameLastName.length == 2) {
                Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setFirstName(firstNameLastName[0]);
                Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setLastName(firstNameLastName[1]);
            }
            // These standard fields are sent even when empty, because the defaults above are ""
            // rather than null.
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setCountry(countryCode);
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setHomeCity(city);
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setPhoneNumber(tpAliasesSMS);
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setEmail(profileEmail);
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setCustomUserAttribute("tpMemberID", tpMemberID);
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setCustomUserAttribute("tpAliasesEmailVerifiedCount", verifiedEmailCount);
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setCustomUserAttribute("tpAliasesEmailUnverifiedCount", unverifiedEmailCount);
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setCustomUserAttribute("tpAliasesSMSVerifiedCount", verifiedPhoneNumberCount);
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setCustomUserAttribute("tpAliasesSMSUnverifiedCount", unverifiedPhoneNumberCount);
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setCustomUserAttribute("tpThemeSetting", tpThemeSetting);
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setCustomUserAttribute("tpUsername", tpUsername);
            // The balance goes out as a float custom attribute, straight from getBalance with no
            // null handling.
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setCustomUserAttribute("tpAccountBalance", tpAccountBalance);
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setCustomUserAttribute("tpHasAvatar", tpHasAvatar);
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setCustomUserAttribute("tpCountryCalled", lastCountryCalled);
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setCustomUserAttribute("tpHasAllowMTCalls", tpHasAllowMTCalls);
            Appboy.getInstance(BaseApp.getBaseApplication()).getCurrentUser().setCustomUserAttribute("tpHasMsgSignatureEnabled", hasMessageSignature);
        }
	}

    /**
     * Splits at the last space and trims both halves. "Jo Ann Smith" gives ["Jo Ann", "Smith"],
     * "Cher" gives ["Cher", ""], "Ann " gives ["Ann", ""], and "" gives an empty array.
     */
    private static String[] getFirstLastName(String realName) {
        String[] result;
        if(realName.length() == 0) {
            result = new String[]{};
            return result;
        } else {
            int lastSpaceIndex = realName.lastIndexOf(' ');
            result = new String[2];
            if(lastSpaceIndex != -1) {
                result[0] = realName.substring(0, lastSpaceIndex).trim();
                result[1] = realName.substring(lastSpaceIndex + 1).trim();
            } else {
                result[0] = realName;
                result[1] = "";
            }
            return result;
        }
    }

    // take a phone number line and return the part after the last ": "
    private static String getPhoneNumber(String phoneNumberLine) {
        // split takes a regular expression and drops trailing empty strings. So "Mobile: " gives
        // ["Mobile"] and returns "Mobile", and a line with no ": " is returned whole.
        String[] separatedWords = phoneNumberLine.split(": ");
        String number = separatedWords[separatedWords.length - 1];
        return number;
    }
}
