package com.calralia.office.tools.doc;

/**
 * The default page size (in 1/100 mm) of a language: US Letter in the countries that use it, A4 elsewhere.
 */
public class PaperSize {

    public static final PaperSize A4 = new PaperSize(21000, 29700);

    public static final PaperSize LETTER = new PaperSize(21590, 27940);

    private static final String[] LETTER_COUNTRIES = { "US", "CA", "MX", "PH", "CL", "CO", "VE", "PR", "GT", "CR", "PA", "SV", "DO", "NI" };

    private final int width;

    private final int height;

    private PaperSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * @param langCode a language code like "en-US" or "en_US"
     */
    public static PaperSize getPageSize(String langCode) {
        if (null != langCode && langCode.length() >= 5) {
            final String country = langCode.substring(langCode.length() - 2).toUpperCase();
            for (String letterCountry : LETTER_COUNTRIES) {
                if (letterCountry.equals(country)) {
                    return LETTER;
                }
            }
        }
        return A4;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
