package ru.valtezo.avito.relay;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int connectionStatus = 0x7f080047;

    public static int notificationAccessStatus = 0x7f08006b;

    public static int openNotificationAccess = 0x7f080071;

    public static int pairingCode = 0x7f080072;

    public static int previewStatus = 0x7f080074;

    public static int sendTest = 0x7f08008a;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c001c;

    public static int connection_required = 0x7f0c0024;

    public static int notification_access_unknown = 0x7f0c0025;

    public static int open_notification_access = 0x7f0c0026;

    public static int send_test = 0x7f0c0028;
  }

  public static final class style {
    private style() {}

    public static int Theme_ValtezoRelay = 0x7f0d010a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0f0000;

    public static int data_extraction_rules = 0x7f0f0001;
  }
}
