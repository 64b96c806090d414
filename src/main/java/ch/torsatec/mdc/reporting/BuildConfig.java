package ch.torsatec.mdc.reporting;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ch.torsatec.mdc.reporting.ics";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ics";
    public static final int VERSION_CODE = 100004;
    public static final String VERSION_NAME = "8.9.6-ics";
    public static final String AMACOS_HOST = "service.example";
    public static final long SYNC_CONFIG_PERIOD = 1800L;
    public static final long SYNC_CONTACTS_PERIOD = 7200L;
    public static final long SYNC_PRODUCTS_PERIOD = 7200L;
    public static final long SYNC_CONTRACTS_PERIOD = 1800L;
    public static final String UPDATE_URL = "https://test.service.example/mobile/reporting-ics-release.apk";
    public static final boolean USE_GOOGLE_SIGNIN = false;
}
