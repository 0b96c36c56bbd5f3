/*
 * Holds what an account registration sends as plain public fields, filled either field by field
 * after the empty constructor or all at once by the full one.
 */
package unnamed;

public final class RegistrationInfo {

    public String login;

    public String password;

    public int countryIndex;

    public String answer;

    public String email;

    public String phone;

    public String nickname;

    /**
     * Both country arrays hold three entries, so a position from 0 to 2 picks a name and the code
     * at the same position.
     */
    public static final String[] countryNames = {"Russia", "Korea(South)", "Other"};

    public static final String[] countryCodes = {"RU", "KR", "AA"};

    public RegistrationInfo() {
    }

    public RegistrationInfo(String login, String password, int countryIndex, String answer, String email, String phone, String nickname) {
        this.login = login;
        this.password = password;
        this.countryIndex = countryIndex;
        this.answer = answer;
        this.email = email;
        this.phone = phone;
        this.nickname = nickname;
    }
}
