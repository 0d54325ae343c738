package pl.meldetro.securephone.inapp;

/**
 * The application a licence is for, known by the application code the licence server and the
 * key store service give with a licence.
 */
public enum ApplicationType {
    SECURE_PHONE("ASP"),
    SECURE_MAIL("ASMF");

    public final String applicationCode;

    ApplicationType(String applicationCode) {
        this.applicationCode = applicationCode;
    }

    /** The type with the given code, or null when no type has it. */
    public static ApplicationType forApplicationCode(String code) {
        for (ApplicationType type : values()) {
            if (type.applicationCode.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
