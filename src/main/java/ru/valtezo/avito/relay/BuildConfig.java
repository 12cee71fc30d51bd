package ru.valtezo.avito.relay;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.valtezo.avito.relay";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0";
  public static final String AVITO_SIGNER_SHA256_LIST = "daacf92a79e66ecb221976ff4f0c06441608461826717dc593925c18a3268f9a";
  public static final String VALTEZO_API_BASE_URL = "https://api.relay-service.example";
}
