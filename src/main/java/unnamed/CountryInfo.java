package unnamed;

public final class CountryInfo {

    public String name;

    public String code;

    public int index;

    public String title;

    public String subtitle;

    public String description;

    public String footer;

    /**
     * countryNames and countryCodes are parallel: entry i of one pairs with entry i of the other,
     * so both must keep the same length and order.
     */
    public static final String[] countryNames = {"Russia", "Korea(South)", "Other"};

    public static final String[] countryCodes = {"RU", "KR", "AA"};

    public CountryInfo() {
    }

    public CountryInfo(String name, String code, int index, String title, String subtitle, String description, String footer) {
        this.name = name;
        this.code = code;
        this.index = index;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.footer = footer;
    }
}
